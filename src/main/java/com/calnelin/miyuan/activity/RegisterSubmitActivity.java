/*
 * Collects a nickname, password, gender and optional avatar, then registers a new account with the
 * phone and code from the launching intent. Tapping the avatar leads to the camera (request 101)
 * or the gallery (request 102), then to a square UCrop crop, and ends with cropResultUri set and
 * shown in headView. Submit runs checkInput, then a confirmation dialog. Confirming shows the
 * loading dialog and either uploads the cropped file, whose result feeds registerUser, or
 * registers at once with an empty avatar. A successful registration stores the session, opens
 * MainActivity, starts IM and seeds a team chat once.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.OssUploadTask;
import com.calnelin.miyuan.api.RegisterApi;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ContactDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.im.IMCoreHelper;
import com.calnelin.miyuan.im.model.Contact;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.OssConfig;
import com.calnelin.miyuan.network.OssPaths;
import com.calnelin.miyuan.preference.FileUtils;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.preference.StorageDirs;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.yalantis.ucrop.UCrop;
import com.yuntongxun.ecsdk.ECInitParams;

import java.io.File;
import java.io.IOException;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 提交用户注册信息
 */
public class RegisterSubmitActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 头像
     */
    private SimpleDraweeView headView;
    /**
     * 新密码
     */
    private EditText newPasswordEdit;
    /**
     * 确认密码
     */
    private EditText affirmPasswordEdit;
    /**
     * 昵称
     */
    private EditText nicknameEdit;
    /**
     * 提交注册信息
     */
    private FancyButton submitButton;
    /**
     * 性别选择
     */
    private RadioGroup genderGroup;
    private RadioButton manRadio;
    private RadioButton womanRadio;

    /**
     * 呼叫相机时拍照文件所在路径
     */

    private String cameraPhotoPath;
    private File cameraPhotoFile;
    /**
     * Both fields are set together in openCamera. cameraPhotoUri is the file URI handed to the
     * camera as EXTRA_OUTPUT and read back when request 101 returns.
     */
    private Uri cameraPhotoUri;

    /**
     * 裁剪输出文件及裁剪后的图片uri
     */
    public File cropFile;
    /**
     * This stays null until a crop succeeds. If it is still null at submit, registration goes
     * ahead with an empty avatar address.
     */
    private Uri cropResultUri;

    /**
     * Read from the launching intent's extras phone and phone_code, and null if they are absent.
     * phone is also saved as the login account after a successful registration.
     */
    private String phone;
    private String phoneCode;
    /**
     * The RadioGroup listener sets this to 1 for the man button and 0 for the woman button.
     */
    private int gender;

    private void initViews() {
        headView = (SimpleDraweeView) findViewById(R.id.ci_head);
        newPasswordEdit = (EditText) findViewById(R.id.new_password);
        affirmPasswordEdit = (EditText) findViewById(R.id.affirm_password);
        nicknameEdit = (EditText) findViewById(R.id.nickname);
        submitButton = (FancyButton) findViewById(R.id.submit);
        genderGroup = (RadioGroup) findViewById(R.id.gender);
        manRadio = (RadioButton) findViewById(R.id.man);
        womanRadio = (RadioButton) findViewById(R.id.woman);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_submit);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        initViews();
        bindListeners();
        readIntentExtras();
    }

    /**
     * 上传用户头像
     */
    private void uploadPortrait(Uri uri) {
        // Uploads the local file at the URI's path to the avatar path in the configured bucket.
        // UploadCallback then calls registerUser on success, or shows a toast and dismisses the
        // loading dialog on failure.
        new UploadCallback().uploadToOss(OssConfig.bucketName, OssPaths.getAvatarPath(), uri.getPath());
    }

    /**
     * 注册用户
     *
     * @param avatarUrl 用户头像地址
     */
    private void registerUser(String avatarUrl) {
        try {
            // Arguments are passed as nickname, password, avatar address, phone, phone code and
            // gender. Any exception thrown while starting the call is only printed.
            new RegisterCallback().register(nicknameEdit.getText().toString(),newPasswordEdit.getText().toString(), avatarUrl, phone, phoneCode, gender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindListeners() {
        headView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // R.id.man gives 1 and R.id.woman gives 0. Any other id leaves gender unchanged.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.man:
                        gender = 1;
                        break;
                    case R.id.woman:
                        gender = 0;
                        break;
                    default:
                        break;
                }
            }
        });
        // This runs after the listener is attached, so the change reaches it and gender becomes 1.
        // Done before the listener was attached, gender would keep its field default of 0 while
        // the man button shows as selected.
        manRadio.setChecked(true);//默认选中男
    }

    private void startCrop(Uri uri) {
        try {
            // Each crop gets a new uuid-named file in the root storage dir, created empty if it is
            // absent. UCrop writes its output into this file.
            cropFile = new File(StorageDirs.ensureRootDir(), AppConfig.generateUuid());
            if (!cropFile.exists()) {
                cropFile.createNewFile();
            }
            // Forces a 1:1 aspect ratio and caps the output at 800 by 800 pixels. The result comes
            // back to onActivityResult under UCrop.REQUEST_CROP.
            UCrop.of(uri, Uri.fromFile(cropFile)).withAspectRatio(1.0f, 1.0f).withMaxResultSize(800, 800).start(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 读取上页传递过来的信息
     */
    private void readIntentExtras() {
        try {
            // A missing extra yields null here rather than an exception.
            phone = getIntent().getStringExtra("phone");
            phoneCode = getIntent().getStringExtra("phone_code");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns an OSS upload result into the registration call. uploadPortrait creates a new instance
     * for each upload.
     */
    class UploadCallback extends OssUploadTask {

        @Override
        public void onSuccess(String result) {
            // The upload result is the object key, passed on as the avatar address.
            onUploadSuccess(result);
        }

        @Override
        public void onFailure(String message) {
            // Upload failure ends the flow here: no registration is attempted, and the loading
            // dialog opened on confirm is closed.
            ToastUtil.showToast(R.string.portrait_upload_failure);
            LoadingDialog.getInstance(RegisterSubmitActivity.this).dismiss();
        }

        public void onUploadSuccess(String objectKey) {
            //头像上传成功
            registerUser(objectKey);
        }
    }

    /**
     * Handles the register response. Both outcomes close the loading dialog opened in
     * showGenderDialog.
     */
    class RegisterCallback extends RegisterApi {

        @Override
        public void onSuccess(User user) {
            try {
                LoadingDialog.getInstance(RegisterSubmitActivity.this).dismiss();
                // A null user only closes the dialog: nothing is saved and this screen stays open.
                if (user != null) {
                    //保存登录信息
                    PreferenceHelper.setLoginAccount(RegisterSubmitActivity.this, phone);
                    // Account, user id, session id and the login flag go to preferences, while the
                    // user object and logged-in flag go to AppConfig. AppConfig.getUser further
                    // down depends on setUser having run first.
                    PreferenceHelper.setLoginUserId(RegisterSubmitActivity.this, user.uid);
                    AppConfig.setUser(user);
                    AppConfig.setLoggedIn(true);
                    PreferenceHelper.setSessionId(RegisterSubmitActivity.this, user.sessionId);
                    //注册成功
                    PreferenceHelper.setLogin(RegisterSubmitActivity.this, true);
                    //进入主程
                    Intent intent = new Intent(RegisterSubmitActivity.this, MainActivity.class);
                    intent.putExtra("is_from_new_register", true);
                    startActivity(intent);
                    // MainActivity is started before the other activities are finished, and the
                    // extra marks the user as newly registered. IM init, the profile sign-in and
                    // the team chat setup still run afterwards in this callback.
                    finishAllActivities();

                    //初始化IM
                    IMCoreHelper.init(RegisterSubmitActivity.this, ECInitParams.LoginMode.FORCE_LOGIN);
                    // The Umeng profile sign-in is keyed by the new user's uid, converted to a
                    // string.
                    MobclickAgent.onProfileSignIn(String.valueOf(AppConfig.getUser().uid));
                    //创建系统自带聊天
                    createTeamContact();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onFailure(String message) {
            LoadingDialog.getInstance(RegisterSubmitActivity.this).dismiss();
            ToastUtil.showToast(message);
        }
    }


    /**
     * 提交注册前显示提醒弹窗
     */
    private void showGenderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.gender_tips);
        builder.setMessage(R.string.gender_select_tips_content);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This loading dialog is closed either by the upload failure path or by one of the
                // two register callbacks.
                LoadingDialog.getInstance(RegisterSubmitActivity.this).showMessage(R.string.dialog_request_register);

                // Without a cropped avatar, registration proceeds with an empty string as the
                // avatar address.
                if (cropResultUri != null) {
                    //先上传头像
                    uploadPortrait(cropResultUri);
                } else {
                    //否则直接注册
                    registerUser("");
                }
            }
        });
        builder.show();
    }


    /**
     * 检测输入
     *
     * @return true：检测成功
     */
    private boolean checkInput() {
        boolean isPass = false;
        String tips = "";
        // Checks run in order, and only the first failure is shown. For example, nickname "a",
        // password "x" and confirmation "y" pass the first two checks and show the
        // inconsistent-password tip. Input made only of spaces counts as non-empty.
        if (TextUtils.isEmpty(nicknameEdit.getText().toString())) {
            isPass = false;
            tips = getResources().getString(R.string.input_nickname_tips);
        } else if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
            isPass = false;
            tips = getResources().getString(R.string.input_password_tips);
        } else if (!newPasswordEdit.getText().toString().equals(affirmPasswordEdit.getText().toString())) {
            isPass = false;
            tips = getResources().getString(R.string.input_password_inconsistent_tips);
        } else {
            isPass = true;
        }

        if (!isPass) {
            ToastUtil.showToast(tips);
        }
        return isPass;
    }


    /**
     * 为新注册的用户添加一个“团队”的聊天，并发布一条信息
     */
    private void createTeamContact() {
        try {
            // The first-login preference, cleared at the end, limits this to one run. An exception
            // before that line leaves the flag set, so the setup is tried again on the next call.
            if (PreferenceHelper.isFirstLogin(RegisterSubmitActivity.this)) {
                //创建聊天
                Contact contact = new Contact();
                // 8000 also appears below as the message session id and sender, so all three
                // values have to be changed together.
                contact.uid = 8000;
                contact.sex = 0;
                contact.rename = getResources().getString(R.string.team);
                contact.nickname = getResources().getString(R.string.team);
                contact.birthday = System.currentTimeMillis();//默认取当前时间
                contact.type = 1;
                ContactDao.insert(contact);

                //发布一条新消息
                IMessage msg = new IMessage();
                msg.msgId = AppConfig.generateUuid();
                msg.sessionId = "8000";//以团队id作为会话id
                msg.msgType = 0;
                msg.createTime = System.currentTimeMillis();
                msg.serverTime = System.currentTimeMillis();
                msg.content = getResources().getString(R.string.team_init_msg);
                msg.status = 2;
                msg.isSend = false;
                msg.sender = "8000";
                msg.isRead = false;
                msg.boxType = 1;
                MessageStore.saveMessage(msg, true);
                PreferenceHelper.setFirstLogin(RegisterSubmitActivity.this, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 显示图片来源
     */
    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.image_from);
        builder.setNegativeButton(R.string.cancel, null);

        // Index 0 is the camera and index 1 the gallery, matching the switch below.
        String[] items = {getResources().getString(R.string.photography)
                , getResources().getString(R.string.gallery)};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        //拍照
                        openCamera();
                        break;
                    case 1:
                        openGallery();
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
     * 启动系统摄像头
     */
    private void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //调用系统拍照,并指定图片保存的文件位置
            cameraPhotoPath = StorageDirs.ensureImageCacheDir() + createPhotoFileName();
            // The photo is named uuid.jpg under the image cache dir and created empty before the
            // camera writes to it.
            cameraPhotoFile = new File(cameraPhotoPath);
            if (!cameraPhotoFile.exists()) {
                try {
                    cameraPhotoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cameraPhotoUri = Uri.fromFile(cameraPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private String createPhotoFileName() {
        return AppConfig.generateUuid() + ".jpg";
    }

    private void openGallery() {
        // Accepts any image type. The chosen content URI comes back under request 102.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 102);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Each success branch needs RESULT_OK plus its request code: 101 for the camera, 102
            // for the gallery and UCrop.REQUEST_CROP for the crop. The last branch matches
            // UCrop.RESULT_ERROR whatever the request code.
            if (resultCode == RESULT_OK && requestCode == 101) {
                //从拍照中返回结果
                if (cameraPhotoUri != null) {
                    // Asks the media scanner to index the new photo, then sends it to cropping.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraPhotoUri));
                    startCrop(cameraPhotoUri);
                }
            } else if (resultCode == RESULT_OK && requestCode == 102) {
                //从相册中返回结果
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                    if (uri != null) {
                        String filePath = FileUtils.getPathFromUri(RegisterSubmitActivity.this, uri);
                        String url = "file://" + filePath;
                        uri = Uri.parse(url);
                        startCrop(uri);
                    }
                }
            } else if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                //截取图片成功
                Uri uri = UCrop.getOutput(data);
                if (uri != null) {
                    // The preview is rebuilt from the cropped file's path. cropResultUri keeps the
                    // URI, and uploadPortrait later reads its getPath.
                    headView.setImageURI(Uri.parse("file://" + uri.getPath()));
                    cropResultUri = uri;
                }
            } else if (resultCode == UCrop.RESULT_ERROR) {
                //截取图片失败
                ToastUtil.showToast(R.string.img_crop_failure);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Submit validates first and asks for confirmation only if the input passes. Tapping the
        // avatar opens the image-source dialog.
        switch (v.getId()) {
            case R.id.submit:
                if (checkInput()) {
                    showGenderDialog();
                }
                break;
            case R.id.ci_head:
                showImageSourceDialog();
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Umeng page and session tracking. onPageEnd and onPause here pair with onPageStart and
        // onResume in onResume.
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
