/*
 * Shows the signed-in user's profile from AppConfig.getUser() and lets the user change the cover
 * image and add or delete gallery pictures. A cover change runs a source dialog, then the camera
 * (201) or the gallery (202), then a UCrop step, then an OSS upload whose object key is passed to
 * a second request before the loading dialog closes. A new picture comes from a chooser (101) and
 * is compressed on AppConfig's executor. It returns to the UI thread through ProfileHandler as
 * message 102, is uploaded to OSS and registered with the server, and is then put at the front of
 * the list before the grid refreshes. The activity listens to UserNotifier from onCreate to
 * onDestroy and redraws when the signed-in uid changes.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.ProfilePictureAdapter;
import com.calnelin.miyuan.api.DeletePictureApi;
import com.calnelin.miyuan.api.FrontCoverFetcher;
import com.calnelin.miyuan.api.OssUploadTask;
import com.calnelin.miyuan.api.PictureAdd;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.UserNotifier;
import com.calnelin.miyuan.model.Picture;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.network.OssConfig;
import com.calnelin.miyuan.network.OssPaths;
import com.calnelin.miyuan.preference.BitmapUtils;
import com.calnelin.miyuan.preference.CompressedImage;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.preference.FileUtils;
import com.calnelin.miyuan.preference.StorageDirs;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import pl.charmas.android.tagview.TagView;

/**
 * Acts as its own click, grid-click, long-click and UserNotifier listener, so each callback below
 * dispatches on view ids or grid positions.
 */
public class MyProfileActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, UserNotifier.UserListener {
	private SimpleDraweeView backdropView;
	private SimpleDraweeView headPortraitView;
	private GridView picturesGrid;
	private TextView editInfoView;
	private TextView pictureCountView;
	private TextView barNicknameView;
	private TextView userIdView;
	private TextView nicknameView;
	private TextView hometownView;
	private TextView jobView;
	private TextView emotionStatusView;
	private TextView eduLevelView;
	private TextView signatureView;
	private TextView wechatView;
	private TextView qqView;
	private TextView vipTagView;
	private SimpleDraweeView locationImageView;
	private LinearLayout addressLayout;
	private TextView addressView;
	private TagView personalityTagView;
	private TagView interestTagView;
	private LinearLayout myTagLayout;
	private LinearLayout interestTagLayout;
	private User user;
	/**
	 * The camera capture target. takePhoto sets path, file and file URI together, and tempImageUri
	 * is read back when result 201 arrives so the shot can be scanned and cropped.
	 */
	private String tempImagePath;
	private Uri tempImageUri;
	private File tempImageFile;
	private ProfilePictureAdapter pictureAdapter;
	/**
	 * Output file of the current crop; each cropImage call replaces it.
	 */
	public File cropFile;
	/**
	 * Built during field initialisation on the activity's thread, so messages sent from the
	 * executor are handled on that thread.
	 */
	private Handler handler = new ProfileHandler(this);

	/**
	 * Static and holding only a weak reference, so a message still queued after the activity ends
	 * does not keep it alive. Such a message is dropped once the reference is cleared.
	 */
	private static class ProfileHandler extends Handler {
		private final WeakReference<MyProfileActivity> activityRef;

		public ProfileHandler(MyProfileActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyProfileActivity activity = this.activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				// 102 is posted by PictureCompressTask when compression ends. The handler is created
				// with the activity on the UI thread, so the upload starts there. A null or
				// non-CompressedImage result skips the upload and closes the loading dialog.
				case 102: {
					Object obj = msg.obj;
					if (obj != null && obj instanceof CompressedImage) {
						activity.uploadLocalPicture((CompressedImage) obj);
					} else {
						LoadingDialog.getInstance(activity).dismiss();
					}
					break;
				}
			}
		}
	}

	/**
	 * First step of a cover change: the OSS upload started in uploadFrontCover. A failure shows a
	 * toast and closes the loading dialog that uploadFrontCover opened.
	 */
	class FrontCoverUploadCallback extends OssUploadTask {
		@Override
		public void onSuccess(String result) {
			onFrontCoverUploaded(result);
		}

		@Override
		public void onFailure(String error) {
			ToastUtil.showToast(R.string.uoload_failure);
			LoadingDialog.getInstance(MyProfileActivity.this).dismiss();
		}

		/**
		 * Stores the returned key on the user. Only a non-null key goes on to the second request,
		 * which is what closes the dialog on success.
		 */
		public void onFrontCoverUploaded(String frontCover) {
			user.frontCover = frontCover;
			if (frontCover != null) {
				new PortraitUploadCallback().fetchFrontCover(frontCover);
			}
		}
	}

	/**
	 * Second step of a cover change. Its success handler ignores the response body, closes the
	 * dialog and reports success.
	 */
	class PortraitUploadCallback extends FrontCoverFetcher {
		@Override
		public void onSuccess(String result) {
			handleResponse(result);
		}

		@Override
		public void onFailure(String error) {
			ToastUtil.showToast(R.string.portrait_upload_failure);
			LoadingDialog.getInstance(MyProfileActivity.this).dismiss();
		}

		public void handleResponse(String response) {
			LoadingDialog.getInstance(MyProfileActivity.this).dismiss();
			ToastUtil.showToast(R.string.modify_success);
		}
	}

	// 图片文件上传到OSS的回调
	class PictureUploadCallback extends OssUploadTask {
		/**
		 * The Picture records built in uploadLocalPicture, kept so they can be sent to the server
		 * once the file is in OSS.
		 */
		public List<Picture> pictures;

		public PictureUploadCallback(List<Picture> pictures) {
			this.pictures = pictures;
		}

		@Override
		public void onSuccess(String result) {
			onPicturesUploaded(result);
		}

		@Override
		public void onFailure(String error) {
			ToastUtil.showToast(R.string.photo_upload_failure);
			LoadingDialog.getInstance(MyProfileActivity.this).dismiss();
		}

		/**
		 * The returned key is not used here, because each Picture already carries the key it was
		 * uploaded under.
		 */
		public void onPicturesUploaded(String objectKey) {
			// 请求服务器，添加图片数据
			new PictureAddCallback().uploadPictures(pictures);
		}
	}

	// 添加图片的回调
	class PictureAddCallback extends PictureAdd {
		@Override
		public void onFailure(String error) {
			LoadingDialog.getInstance(MyProfileActivity.this).dismiss();
			ToastUtil.showToast(error);
		}

		@Override
		public void onSuccess(List<Picture> pictures) {
			LoadingDialog.getInstance(MyProfileActivity.this).dismiss();
			if (pictures != null && pictures.size() > 0) {
				if (AppConfig.getUser().pictures == null) {
					AppConfig.getUser().pictures = pictures;
				} else {
					AppConfig.getUser().pictures.addAll(0, pictures);
				}
				user.pictures = AppConfig.getUser().pictures;
				pictureCountView.setText(String.format(getString(R.string.picture_num_format),
						user.pictures == null ? 0 : user.pictures.size()));
				pictureAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		Toolbar toolbar = initToolbar();
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.mipmap.ic_up);
		}
		bindViews();
		bindListeners();
		showUserInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_profile_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
			case R.id.update_personal_info: {
				intent.setClass(this, SettingPersonalInfoActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.update_front_cover_photos: {
				// 请求图片
				showImageSourceDialog();
				break;
			}
			case R.id.send_feedback: {
				intent.setClass(this, FeedbackActivity.class);
				startActivity(intent);
				break;
			}
			default:
				break;
		}
		// Handled items are still passed on to the superclass, and its return value is what this
		// method returns.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each lookup assumes activity_myprofile holds the id with the cast type. This must run before
	 * any method that touches these fields.
	 */
	private void bindViews() {
		this.backdropView = (SimpleDraweeView) this.findViewById(R.id.backdrop);
		this.headPortraitView = (SimpleDraweeView) this.findViewById(R.id.head_portrait);
		this.picturesGrid = (GridView) this.findViewById(R.id.imgs_grid);
		this.editInfoView = (TextView) this.findViewById(R.id.edit_user_info);
		this.pictureCountView = (TextView) this.findViewById(R.id.picture_num);
		this.barNicknameView = (TextView) this.findViewById(R.id.bar_nickname);
		this.userIdView = (TextView) this.findViewById(R.id.user_id);
		this.nicknameView = (TextView) this.findViewById(R.id.nickname);
		this.hometownView = (TextView) this.findViewById(R.id.hometown);
		this.jobView = (TextView) this.findViewById(R.id.job);
		this.emotionStatusView = (TextView) this.findViewById(R.id.emotion_status);
		this.eduLevelView = (TextView) this.findViewById(R.id.edu_level);
		this.signatureView = (TextView) this.findViewById(R.id.signature);
		this.wechatView = (TextView) this.findViewById(R.id.wechat_number);
		this.qqView = (TextView) this.findViewById(R.id.qq_number);
		this.locationImageView = (SimpleDraweeView) this.findViewById(R.id.location_img);
		this.addressLayout = (LinearLayout) this.findViewById(R.id.address_lay);
		this.addressView = (TextView) this.findViewById(R.id.address);
		this.personalityTagView = (TagView) this.findViewById(R.id.personality_tag);
		this.interestTagView = (TagView) this.findViewById(R.id.interest_tag);
		this.myTagLayout = (LinearLayout) this.findViewById(R.id.my_tag_lay);
		this.interestTagLayout = (LinearLayout) this.findViewById(R.id.interest_tag_lay);
		this.vipTagView = (TextView) this.findViewById(R.id.vip_tag);
	}

	/**
	 * Uploads the cropped file from its local path to the cover path given by OssPaths. The dialog
	 * opened here is closed by one of the two callback steps.
	 */
	private void uploadFrontCover(Uri uri) {
		LoadingDialog dialog = LoadingDialog.getInstance(this);
		dialog.showMessage(R.string.dialog_request_modify_front_cover);
		new FrontCoverUploadCallback().uploadToOss(OssConfig.bucketName, OssPaths.getFrontCoverPath(),
				uri.getPath());
	}

	/**
	 * 删除图片的回调
	 */
	class DeletePictureCallback extends DeletePictureApi {
		private Picture picture;

		public DeletePictureCallback(Picture picture) {
			this.picture = picture;
		}

		@Override
		public void onSuccess(Boolean result) {
			LoadingDialog dialog = LoadingDialog.getInstance(MyProfileActivity.this);
			dialog.dismiss();
			if (result) {
				if (AppConfig.getUser().pictures != null && AppConfig.getUser().pictures.size() > 0) {
					for (int i = 0; i < AppConfig.getUser().pictures.size(); i++) {
						if (AppConfig.getUser().pictures.get(i).id == picture.id) {
							AppConfig.getUser().pictures.remove(i);
							break;
						}
					}
				}
				pictureCountView.setText(String.format(getString(R.string.picture_num_format),
						user.pictures == null ? 0 : user.pictures.size()));
				pictureAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onFailure(String error) {
			LoadingDialog dialog = LoadingDialog.getInstance(MyProfileActivity.this);
			dialog.dismiss();
			ToastUtil.showToast(error);
		}
	}

	/**
	 * Asks before deleting. Cancel only closes the alert; OK opens the loading dialog and sends
	 * the delete by picture id, and DeletePictureCallback finishes the work.
	 */
	private void confirmDeletePicture(final Picture picture) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete_tips));
		SpannableString spannableString = new SpannableString(getString(
				R.string.delete_picture_content_tips));
		// Colours the whole message text gray, from index 0 to its length.
		spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)),
				0, spannableString.length(), 0);
		builder.setMessage(spannableString);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				LoadingDialog dialog = LoadingDialog.getInstance(MyProfileActivity.this);
				dialog.showMessage(R.string.dialog_request_delete_picture);
				new DeletePictureCallback(picture).deletePicture(picture.id);
			}
		});
		builder.show();
	}

	/**
	 * Hides the whole tag row when the list is null or empty. Otherwise each tag gets a colour
	 * picked at random from R.array.tag_colors, and the tags are set with a two-space separator.
	 */
	private void setupTags(TagView tagView, List<String> tags, View tagLay) {
		List<TagView.Tag> tagInfos = new ArrayList<>();
		if (tags != null && !tags.isEmpty()) {
			tagLay.setVisibility(View.VISIBLE);
			String[] tagColors = getResources().getStringArray(R.array.tag_colors);
			List<Integer> colorIndexList = new ArrayList<>();
			int minIndex = 0;
			int maxIndex = tagColors.length - 1;
			for (int i = 0; i < tags.size(); i++) {
				String tagName = tags.get(i);
				// With minIndex at 0 this is a uniform pick from 0 to maxIndex. For example, six
				// colours give nextInt(6), a value from 0 to 5, and % 6 leaves it unchanged.
				int index = new Random().nextInt(maxIndex + 1) % (maxIndex - minIndex + 1) + minIndex;
				colorIndexList.add(index);
				tagInfos.add(new TagView.Tag(tagName, Color.parseColor(tagColors[index])));
			}
			tagView.setTags(tagInfos, "  ");
		} else {
			tagLay.setVisibility(View.GONE);
		}
	}

	private void bindListeners() {
		this.editInfoView.setOnClickListener(this);
		// Registered here and removed in onDestroy. Until then, onUserChanged may run showUserInfo
		// again at any time.
		UserNotifier.getInstance().addListener(this);
		this.picturesGrid.setOnItemClickListener(this);
		this.picturesGrid.setOnItemLongClickListener(this);
		this.headPortraitView.setOnClickListener(this);
		this.locationImageView.setOnClickListener(this);
	}

	/**
	 * The crop target is a new UUID-named file in the root dir. The output is 5:4 and at most
	 * 800x800, and it comes back as UCrop.REQUEST_CROP in onActivityResult. A failure to start is
	 * logged and shown to the user.
	 */
	private void cropImage(Uri sourceUri) {
		try {
			this.cropFile = new File(StorageDirs.ensureRootDir(), AppConfig.generateUuid());
			if (!this.cropFile.exists()) {
				this.cropFile.createNewFile();
			}
			Uri destinationUri = Uri.fromFile(this.cropFile);
			UCrop.of(sourceUri, destinationUri)
					.withAspectRatio(5, 4)
					.withMaxResultSize(800, 800)
					.start(this);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast(R.string.img_crop_failure);
		}
	}

	/**
	 * Fills every view from AppConfig.getUser() and rebuilds the grid adapter over user.pictures,
	 * so it can run again on each user change. Any exception is logged, and views after the
	 * failing step keep their old content.
	 */
	private void showUserInfo() {
		try {
			this.user = new User();
			this.user = AppConfig.getUser();
			this.headPortraitView.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(user.avatarUrl)));
			// The cover is set only when a key exists, so an empty key keeps the layout's default
			// image.
			if (!TextUtils.isEmpty(user.frontCover)) {
				this.backdropView.setImageURI(Uri.parse(ImageUrls.getOssWebpUrl(user.frontCover)));
			}
			if (!TextUtils.isEmpty(user.province) && !TextUtils.isEmpty(user.city)) {
				// Both parts must be present. If province and city are equal the name is shown
				// once; otherwise the two are joined with no separator.
				if (user.province.equals(user.city)) {
					this.hometownView.setText(user.city);
				} else {
					this.hometownView.setText(user.province + user.city);
				}
			}
			this.userIdView.setText(String.valueOf(user.uid));
			this.nicknameView.setText(user.nickname);
			this.jobView.setText(user.jobs);
			this.emotionStatusView.setText(user.emotionStatus);
			this.eduLevelView.setText(user.eduLevel);
			this.signatureView.setText(user.signature);
			this.wechatView.setText(user.wechat);
			this.qqView.setText(user.qq);
			this.barNicknameView.setText(user.nickname);
			setupTags(this.personalityTagView, user.personalityTag, this.myTagLayout);
			setupTags(this.interestTagView, user.interestTag, this.interestTagLayout);
			if (user.isMember) {
				this.vipTagView.setVisibility(View.VISIBLE);
			} else {
				this.vipTagView.setVisibility(View.GONE);
			}
			// 显示位置信息
			if (AppConfig.getUser().longitude != 0 && AppConfig.getUser().latitude != 0 &&
					!TextUtils.isEmpty(AppConfig.getUser().locationAddress)) {
				addressLayout.setVisibility(View.VISIBLE);
				showLocationMap();
			} else {
				addressLayout.setVisibility(View.GONE);
			}
			// A null picture list counts as 0 in the shown count.
			pictureCountView.setText(String.format(getString(R.string.picture_num_format),
					user.pictures == null ? 0 : user.pictures.size()));
			pictureAdapter = new ProfilePictureAdapter(this, user.pictures, true);
			this.picturesGrid.setAdapter(pictureAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 显示位置信息静态图
	private void showLocationMap() {
		try {
			int height = DisplayUtil.dp2px(this, 150.0F);
			int displayWidth = DisplayUtil.getScreenWidth(this);
			int paddingLeft = DisplayUtil.dp2px(this, 16.0F);
			int imgWidth = displayWidth - paddingLeft;
			String url = "http://restapi.amap.com/v3/staticmap?location=" + AppConfig.getUser().longitude
					+ "," + AppConfig.getUser().latitude + "&zoom=15&size=" + imgWidth + "*" + height
					+ "&key=YOUR_AMAP_KEY&scale=1";
			this.locationImageView.setImageURI(Uri.parse(url));
			addressView.setText(AppConfig.getUser().locationAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 弹出对话框，让用户选择图片来源
	private void showImageSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.image_from));
		builder.setPositiveButton(getResources().getString(R.string.cancel), null);
		builder.setItems(new String[]{getResources().getString(R.string.photograph),
				getResources().getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						takePhoto();
						break;
					}
					case 1: {
						pickFromGallery();
						break;
					}
					default:
						break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	// 从相册选择图片
	private void pickFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 202);
	}

	// 拍照，获取图片
	private void takePhoto() {
		try {
			Intent imagePickIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// 设置存放拍照文件的路径
			tempImagePath = StorageDirs.ensureImageCacheDir() + AppConfig.generateUuid() + ".jpg";
			tempImageFile = new File(tempImagePath);
			if (!tempImageFile.exists()) {
				try {
					tempImageFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 将拍照文件转换成文件URI
			tempImageUri = Uri.fromFile(tempImageFile);
			// 将URI参数传递给启动的系统拍照应用
			imagePickIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
			startActivityForResult(imagePickIntent, 201);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 上传本地图片
	public void uploadLocalPicture(CompressedImage compressedImage) {
		// oss中保存图片的路径
		String picturePathInOss = OssPaths.getPicturePath();
		Picture picture = new Picture();
		BitmapFactory.Options options = BitmapUtils.decodeBounds(new File(compressedImage.path).getAbsolutePath());
		picture.width = options.outWidth;
		picture.height = options.outHeight;
		picture.path = picturePathInOss;
		picture.size = compressedImage.size;
		picture.form = options.outMimeType;
		List<Picture> pictureList = new ArrayList<>();
		pictureList.add(picture);
		new PictureUploadCallback(pictureList)
				.uploadToOss(OssConfig.bucketName, picturePathInOss, compressedImage.path);
	}

	@Override
	public void onUserChanged(User user) {
		// Only a change for the signed-in user's uid redraws the page; updates for other users are
		// ignored.
		if (user != null && user.uid == AppConfig.getUser().uid) {
			showUserInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the addListener call in bindListeners.
		UserNotifier.getInstance().removeListener(this);
	}

	/**
	 * 在后台压缩图片，完成后通知主线程上传
	 */
	class PictureCompressTask implements Runnable {
		/**
		 * Path of the image chosen in the picker, which is compressed off the UI thread.
		 */
		private String imagePath;

		public PictureCompressTask(String imagePath) {
			this.imagePath = imagePath;
		}

		@Override
		public void run() {
			// Blocks on the executor thread while the file is compressed to JPEG.
			CompressedImage compressedImage = BitmapUtils.compressToJpeg(this.imagePath);
			Message message = Message.obtain();
			message.what = 102;
			message.obj = compressedImage;
			handler.sendMessage(message);
		}
	}

	/**
	 * Opens the loading dialog, which stays up through compression, the OSS upload and the server
	 * add. Whichever step ends the chain closes it.
	 */
	public void compressAndUploadPicture(String imagePath) {
		LoadingDialog dialog = LoadingDialog.getInstance(this);
		dialog.showMessage(R.string.dialog_request_publish_feed);
		Runnable runnable = new PictureCompressTask(imagePath);
		AppConfig.getExecutor().submit(runnable);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK && requestCode == 101) {
				if (data != null) {
					ArrayList<String> result = data.getStringArrayListExtra("photo_paths");
					if (result != null && result.size() > 0) {
						// Only the first path is used, matching the one-picture limit set when the
						// chooser is opened.
						String path = result.get(0);
						this.compressAndUploadPicture(path);
					}
				}
			} else if (resultCode == RESULT_OK && requestCode == 201) {
				// 广播告诉系统去扫描SD卡中图片保存的路径
				if (tempImageUri != null) {
					// The scan broadcast adds the new photo to the media store before it is
					// cropped from the same file URI.
					this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, tempImageUri));
					cropImage(tempImageUri);
				}
			} else if (resultCode == RESULT_OK && requestCode == 202) {
				if (data != null) {
					final Uri selectedUri = data.getData();
					if (selectedUri != null) {
						Uri sourceUri = Uri.parse("file://" + FileUtils.getPathFromUri(this, selectedUri));
						cropImage(sourceUri);
					}
				}
			} else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
				final Uri resultUri = UCrop.getOutput(data);
				if (resultUri != null) {
					// Shows the cropped file at once, before the upload completes.
					this.backdropView.setImageURI(Uri.parse("file://" + resultUri.getPath()));
					uploadFrontCover(resultUri);
				}
			} else if (resultCode == UCrop.RESULT_ERROR) {
				ToastUtil.showToast(R.string.img_crop_failure);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
			case R.id.edit_user_info: {
				intent.setClass(this, SettingPersonalInfoActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.head_portrait: {
				// Opens the avatar in the viewer using URL type 1 from ImageUrls, not the URL form
				// used for the avatar on this page.
				String originalPortraitUrl =
						ImageUrls.getOssImageUrlByType(AppConfig.getUser().avatarUrl, 1);
				intent.setClass(this, PhotoViewActivity.class);
				intent.putExtra("image_url", originalPortraitUrl);
				startActivity(intent);
				break;
			}
			case R.id.location_img: {
				intent.setClass(this, LocationDetailActivity.class);
				// Passes the same coordinates the static map was drawn from.
				intent.putExtra("latitude", AppConfig.getUser().latitude);
				intent.putExtra("longitude", AppConfig.getUser().longitude);
				startActivity(intent);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent intent = new Intent();
			// 超过8张图片时，不显示添加按钮
			if ((user.pictures == null || user.pictures.size() < 8) &&
					position == pictureAdapter.getCount() - 1) {
				// 最后位置点击，请求添加图片
				intent.setClass(this, PhotoChoserActivity.class);
				intent.putExtra("max_picture_sel_num", 1);
				this.startActivityForResult(intent, 101);
			} else {
				List<String> picturePaths = new ArrayList<>();
				// The viewer gets every picture's WebP URL and the tapped position as its start
				// index. With no pictures, nothing opens.
				if (AppConfig.getUser().pictures != null && AppConfig.getUser().pictures.size() > 0) {
					for (Picture picture : AppConfig.getUser().pictures) {
						picturePaths.add(ImageUrls.getOssWebpUrl(picture.path));
					}
					// 查看大图
					intent.setClass(this, PhotoViewPagerActivity.class);
					intent.putExtra("position", position);
					intent.putStringArrayListExtra("picture_urls", (ArrayList<String>) picturePaths);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Returning true consumes the long press, so the normal item click does not also fire.
			// The item is cast to Picture, and a failed cast is caught and logged.
			Object item = parent.getItemAtPosition(position);
			if (item != null) {
				Picture picture = (Picture) item;
				confirmDeletePicture(picture);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
