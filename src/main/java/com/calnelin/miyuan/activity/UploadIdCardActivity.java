/*
 * Lets the user submit an identity-card photo. The authenticate button opens a chooser, the chosen
 * camera shot or gallery image is cropped to a square, the crop is uploaded to OSS storage, and
 * the returned object key is then sent through IdCardUploader. Each step starts the next from
 * onActivityResult, under request code 201 (camera), 202 (gallery) or UCrop.REQUEST_CROP. One
 * LoadingDialog instance is shown when the upload begins and dismissed on every success or failure
 * branch of both callbacks. On final success the cached user's idCardStatus is set to 1 and the
 * screen closes.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.IdCardUploader;
import com.calnelin.miyuan.api.OssUploadTask;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.LogoutNotifier;
import com.calnelin.miyuan.network.OssConfig;
import com.calnelin.miyuan.network.OssPaths;
import com.calnelin.miyuan.preference.FileUtils;
import com.calnelin.miyuan.preference.StorageDirs;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

public class UploadIdCardActivity extends BaseActivity implements View.OnClickListener {
    private FancyButton authenticateButton;
    /**
     * Holds the destination of the most recent crop; each startCrop call replaces it with a new
     * file.
     */
    public File outputFile;

    private void initViews() {
        authenticateButton = (FancyButton) findViewById(R.id.authenticate);
    }

    /**
     * fileUri is the crop output, a file Uri, so getPath gives the local path handed to the OSS
     * upload; the loading dialog stays up until one of the callbacks below dismisses it.
     */
    private void uploadImage(Uri fileUri) {
        LoadingDialog.getInstance(UploadIdCardActivity.this).showMessage(R.string.dialog_in_upload);
        new ImageUploadCallback().uploadToOss(OssConfig.bucketName, OssPaths.getIdCardPath(), fileUri.getPath());
    }

    /**
     * First step of the upload chain: on success the OSS object key is forwarded to the id-card
     * submission, and on failure the chain stops here with a toast.
     */
    class ImageUploadCallback extends OssUploadTask {
        @Override
        public void onSuccess(String key) {
            uploadIdCardInfo(key);
        }

        @Override
        public void onFailure(String errorInfo) {
            ToastUtil.showToast(R.string.upload_failure);
            LoadingDialog.getInstance(UploadIdCardActivity.this).dismiss();
        }

        /**
         * Submits the uploaded image key, or closes the loading dialog when there is none.
         */
        public void uploadIdCardInfo(String uploadPath) {
            if (uploadPath != null) {
                new IdCardUploadResultCallback().uploadIdCard(uploadPath);
            } else {
                LoadingDialog.getInstance(UploadIdCardActivity.this).dismiss();
            }
        }
    }

    /**
     * Second step of the chain; the Boolean payload is not inspected, so any success callback
     * counts as accepted.
     */
    class IdCardUploadResultCallback extends IdCardUploader {
        @Override
        public void onSuccess(Boolean response) {
            LoadingDialog.getInstance(UploadIdCardActivity.this).dismiss();
            ToastUtil.showToast(R.string.upload_success);
            // Updates the user object cached in AppConfig directly rather than fetching it again,
            // before notifyLogout runs and the screen finishes.
            AppConfig.getUser().idCardStatus = 1;
            LogoutNotifier.getInstance().notifyLogout();
            UploadIdCardActivity.this.finish();
        }

        @Override
        public void onFailure(String errorInfo) {
            ToastUtil.showToast(errorInfo);
            LoadingDialog.getInstance(UploadIdCardActivity.this).dismiss();
        }
    }

    private void setListeners() {
        authenticateButton.setOnClickListener(this);
    }

    /**
     * The crop result is written to a fresh empty file named by a generated uuid in the root
     * storage dir. The crop is fixed at 1:1 and capped at 800x800. The result returns through
     * onActivityResult under UCrop.REQUEST_CROP. Any exception means no crop starts, and the user
     * is told the crop failed.
     */
    private void startCrop(Uri uri) {
        try {
            outputFile = new File(StorageDirs.ensureRootDir(), AppConfig.generateUuid());
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            UCrop.of(uri, Uri.fromFile(outputFile))
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(800, 800)
                    .start(UploadIdCardActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(R.string.img_crop_failure);
        }
    }

    private void showPickImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UploadIdCardActivity.this);
        builder.setTitle(getResources().getString(R.string.image_from));
        builder.setPositiveButton(getResources().getString(R.string.cancel), null);
        // The item index picks the source: 0 opens the camera and 1 the gallery, matching the
        // order of this array; the positive button labelled cancel has no listener and only closes
        // the dialog.
        builder.setItems(new String[]{getResources().getString(R.string.photograph), getResources().getString(R.string.gallery)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                takePhoto();
                                break;
                            case 1:
                                pickFromGallery();
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * photoUri must persist between takePhoto and onActivityResult, because the result handler
     * reads the capture location from this field, not from the returned intent.
     */
    private Uri photoUri;
    private String imagePath;
    private File photoFile;

    /**
     * The camera writes straight into the file named by EXTRA_OUTPUT, so the file is created first
     * in the image cache dir; if creating it fails this is only logged and the capture still
     * launches, while any other exception aborts silently.
     */
    private void takePhoto() {
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            imagePath = StorageDirs.ensureImageCacheDir() + createImageFileName();
            photoFile = new File(imagePath);
            if (!photoFile.exists()) {
                try {
                    photoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            photoUri = Uri.fromFile(photoFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(i, 201);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the literal IMG, an underscore, the eight-digit date, an underscore, the six-digit
     * time and .jpg, so two captures in the same second map to one name, and takePhoto reuses that
     * file since it already exists.
     */
    private String createImageFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateformat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateformat.format(date) + ".jpg";
    }

    /**
     * The chosen image comes back through onActivityResult under request code 202.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(intent, 202);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Camera result: the photo is announced to the media scanner before cropping, and
            // nothing happens if photoUri was never set.
            if (resultCode == RESULT_OK && requestCode == 201) {
                if (photoUri != null) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                    startCrop(photoUri);
                }
            } else if (resultCode == RESULT_OK && requestCode == 202) {
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri != null) {
                    startCrop(Uri.parse("file://" + FileUtils.getPathFromUri(this, uri)));
                }
            } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                Uri cropUri = UCrop.getOutput(data);
                if (cropUri != null) {
                    uploadImage(cropUri);
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                ToastUtil.showToast(R.string.img_crop_failure);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the authenticate button is registered with this listener, in setListeners.
        switch (v.getId()) {
            case R.id.authenticate:
                showPickImageDialog();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_id_card);
        Toolbar mToolbar = initToolbar();
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initViews();
        setListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }
}
