/*
 * Shows device images from ImagesLoader in a three-column grid and lets the user mark up to a
 * limit, then returns the marked paths. The caller's earlier picks ("sel_img_path") and the limit
 * ("max_picture_sel_num") come from the intent. When the loader finishes, loaded images whose
 * paths match an earlier pick are marked. The adapter asks canSelect and canDeselect before
 * toggling, and both keep selectedCount and the counter view in step with the marked flags. A
 * camera tap captures into a new file in the image cache dir, and the result is put at the front
 * of the list. The OK menu item returns the marked paths in "photo_paths".
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.PublishPhotoAdapter;
import com.calnelin.miyuan.event.ImageSelectCallback;
import com.calnelin.miyuan.content.ImagesLoader;
import com.calnelin.miyuan.im.model.ImageBean;
import com.calnelin.miyuan.preference.StorageDirs;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoChoserActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        PublishPhotoAdapter.CameraClickListener, ImageSelectCallback {
    /**
     * Matched in onActivityResult to recognise the camera capture result.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 101;

    private RecyclerView recyclerView;
    private PublishPhotoAdapter adapter;
    private List<ImageBean> images;
    private TextView selectNumberView;
    /**
     * Paths chosen earlier by the caller, used only to pre-mark loaded images. The returned list
     * is rebuilt from the ImageBean flags, not from this list.
     */
    private ArrayList<String> selectedPaths;
    /**
     * photoUri and photoFile are set in onCameraClick and read back in onActivityResult when the
     * capture returns.
     */
    private Uri photoUri;
    private File photoFile;

    /**
     * The running count of marked images, checked against maxSelectCount. It is recounted in
     * onImagesLoaded and adjusted one at a time in canSelect, canDeselect and onActivityResult.
     */
    private int selectedCount = 0;
    private String photoPath;

    /**
     * Static, so the value is shared by all instances of this activity; initData overwrites it on
     * each creation.
     */
    private static int maxSelectCount = 9;

    private void initViews() {
        selectNumberView = (TextView) findViewById(R.id.select_number);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
    }

    private void initData() {
        // If the extra is absent, the limit is 9, whatever an earlier caller asked for.
        maxSelectCount = getIntent().getIntExtra("max_picture_sel_num", 9);

        selectedPaths = getIntent().getStringArrayListExtra("sel_img_path");
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<String>();
        }

        // Shows the caller's count until loading ends. onImagesLoaded then replaces it with the
        // number of paths actually found; for example, 3 passed paths with only 2 found among the
        // loaded images makes the counter go from 3 to 2.
        selectNumberView.setText(selectedPaths == null ? "0" : "" + selectedPaths.size());

        // This list is handed to the adapter and later changed in place. Each change is followed
        // by a notify call.
        images = new ArrayList<>();
        adapter = new PublishPhotoAdapter(images);

        recyclerView.setAdapter(adapter);
        adapter.setSelectListener(this);
        adapter.setCameraListener(this);

        // Loader id 0 with this activity as callbacks. The result arrives through onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * The counter is disabled at zero and enabled otherwise, so its enabled state follows
     * selectedCount.
     */
    private void updateSelectCountView() {
        if (selectedCount > 0) {
            selectNumberView.setText(String.valueOf(selectedCount));
            selectNumberView.setEnabled(true);
        } else {
            selectNumberView.setText(String.valueOf(0));
            selectNumberView.setEnabled(false);
        }
    }

    /**
     * Collects paths in grid order from the beans' selected flags. The local list shadows the
     * selectedPaths field.
     */
    private List<String> getSelectedPaths() {
        List<String> selectedPaths = new ArrayList<>();
        for (ImageBean image : images) {
            if (image.isSeleted()) {
                selectedPaths.add(image.getPath());
            }
        }

        return selectedPaths;
    }

    /**
     * The pattern gives the literal IMG, an underscore and the capture time to the second, plus
     * ".jpg", in the default locale and time zone. Two shots within the same second produce the
     * same name.
     */
    private String createImageFileName() {
        long dateTaken = System.currentTimeMillis();
        Date date = new Date(dateTaken);

        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return format.format(date) + ".jpg";
    }

    @Override
    public void onCameraClick() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            photoPath = StorageDirs.ensureImageCacheDir() + createImageFileName();

            photoFile = new File(photoPath);
            // The file is created empty ahead of time for the camera to write into. If creation
            // fails, the error is only printed and the capture is still launched.
            if(!photoFile.exists()){
                try {
                    photoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            photoUri = Uri.fromFile(photoFile);

            // The camera writes to the file Uri. photoUri is kept so onActivityResult can find the
            // photo.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * An image is pre-marked only when its path exactly equals a previously chosen path, with no
     * normalisation. The whole list is then replaced by the loaded data, and selectedCount counts
     * its marked images.
     */
    public void onImagesLoaded(Loader<List<ImageBean>> loader, List<ImageBean> data) {
        // Counting restarts from zero. Flags already set on the loaded beans are counted too, not
        // only those matched here.
        selectedCount = 0;
        for (ImageBean image : data) {
            // Compares each loaded image against every earlier path, so the cost grows with the
            // product of the two list sizes.
            for (int i = 0; i < selectedPaths.size(); i++) {
                if (image.getPath().equals(selectedPaths.get(i))) {
                    image.setSeleted(true);
                    break;
                }
            }
            if (image.isSeleted()) {
                selectedCount ++;
            }
        }

        // The loaded data replaces the whole list, including any photo that was added from the
        // camera before this load.
        images.clear();
        images.addAll(data);

        adapter.notifyDataSetChanged();
        updateSelectCountView();
    }

    @Override
    public Loader<List<ImageBean>> onCreateLoader(int id, Bundle args) {
        return new ImagesLoader(this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onImagesLoaded(loader, (List<ImageBean>) data);
    }

    @Override
    public boolean canSelect(ImageBean imageBean) {
        boolean canSelect = true;

        if (selectedCount >= maxSelectCount) {
            ToastUtil.showToast(R.string.arrive_limit_count);
            canSelect = false;
        } else {
            imageBean.setSeleted(true);
            selectedCount ++;

            updateSelectCountView();
        }

        return canSelect;
    }

    @Override
    public boolean canDeselect(ImageBean imageBean) {
        imageBean.setSeleted(false);
        selectedCount --;

        updateSelectCountView();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture is handled. A cancelled capture adds nothing to the list.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                if (photoUri != null) {
                    //表示有拍照的文件
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));

                    String path = photoUri.getPath();
                    ImageBean bean = new ImageBean();
                    bean.setPath(path);
                    bean.setSeleted(true);

                    // At the limit the photo is still added to the grid, but unmarked, and
                    // selectedCount is unchanged.
                    if (selectedCount >= maxSelectCount) {
                        ToastUtil.showToast(R.string.arrive_limit_count);
                        bean.setSeleted(false);
                    } else {
                        selectedCount ++;
                    }

                    images.add(0, bean);
                    adapter.notifyItemInserted(1);

                    updateSelectCountView();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_choser);

        Toolbar toolBar = initToolbar();
        if (toolBar != null) {
            toolBar.setNavigationIcon(R.mipmap.ic_up);
        }

        initViews();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the OK item handled below.
        getMenuInflater().inflate(R.menu.define_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.ok) {
            // The cast below works because getSelectedPaths builds an ArrayList.
            List<String> selectedPaths = getSelectedPaths();

            Intent intent = new Intent();
            intent.putStringArrayListExtra("photo_paths", (ArrayList<String>) selectedPaths);
            setResult(RESULT_OK, intent);
            finish();

            handled = true;
        } else {
            // Other items, including the up arrow, go to the base class.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume under the same class-name key.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }
}
