/*
 * Runs a one-to-one chat. Stored messages are paged into a list shared with MessageAdapter, new
 * messages of several kinds are sent, and rows are refreshed when the notifiers report incoming,
 * sent, downloaded or updated messages. The send paths build an IMessage, store or send it through
 * IMessageHelper (MessageStore for a call record) and append it to the list; all but the call
 * record also play a sound and report to ChatMessageSender. Image decoding and the recording timer
 * work off the main thread and return through timerHandler. The voice, emoji and keyboard panels
 * share one measured keyboard height, so switching between them keeps the input bar in place.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nshmura.recyclertablayout.RecyclerTabLayout;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.EmojiAdapter;
import com.calnelin.miyuan.adapter.EmojiconPagerAdapter;
import com.calnelin.miyuan.adapter.EmojiconTabAdapter;
import com.calnelin.miyuan.adapter.MessageAdapter;
import com.calnelin.miyuan.adapter.StickerAdapter;
import com.calnelin.miyuan.api.ChatMessageSender;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.app.NotificationHelper;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.event.MessageNotifier;
import com.calnelin.miyuan.event.StickerPacksNotifier;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.BitmapUtils;
import com.calnelin.miyuan.preference.CompressedImage;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.preference.EmojiHelper;
import com.calnelin.miyuan.preference.Md5Utils;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.preference.StorageDirs;
import com.calnelin.miyuan.im.IMessageHelper;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.model.Emoji;
import com.calnelin.miyuan.model.Sticker;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.ui.widget.VoiceLinearLayout;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Chat screen with one peer, given by the "user_id" extra. It sends text, emoji, sticker, image,
 * location and voice messages, and keeps the same list in sync with incoming, sent and updated
 * messages.
 */
public class ChatActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        TextWatcher,
        View.OnClickListener,
        EmojiAdapter.OnEmojiClickListener,
        StickerAdapter.OnStickerClickListener,
        MessageNotifier.MessageListener,
        StickerPacksNotifier.StickerPacksListener {

    /**
     * Upper bound on how many stored messages one loadMessages call asks MessageStore for.
     */
    private static final int MESSAGE_PAGE_COUNT = 20;
    /**
     * Message codes understood by timerHandler. This one carries a decoded image from
     * ImageDecodeTask.
     */
    private static final int IMAGE_DECODE_COMPLETE = 203;
    /**
     * Sent by the record timer after each one-second increment of recordSeconds.
     */
    private static final int RECORD_TIME_UPDATE = 204;

    /**
     * Peer id from the "user_id" extra, -1 when the extra is absent. Every outgoing message uses
     * it as both recipients and sessionId.
     */
    private int userId;
    private String nickname;
    private String faceUrl;
    /**
     * Conversation row id for this peer. A value of 0 or below counts as unresolved, and
     * getUnreadCount and onMessage look it up again.
     */
    private int conversationId;

    /**
     * Target file handed to the camera in takePhoto. It is kept in a field because the request 103
     * branch of onActivityResult reads it instead of the returned Intent.
     */
    private Uri cameraImageUri;
    /**
     * Handler on the main looper, created in onCreate, that receives decoded images and timer
     * ticks from worker threads.
     */
    private Handler timerHandler;
    /**
     * Main-looper handler that reschedules the amplitude update every 50 ms while recording.
     */
    private Handler mainHandler;
    /**
     * Backing list shared with messageAdapter, oldest first. Every change to it must be followed
     * by the matching notify call, or the RecyclerView falls out of step with the data.
     */
    private List<IMessage> messages;
    /**
     * Keyboard height in pixels. A value of 150 or less counts as unknown, and the panels then
     * keep their layout heights.
     */
    private int keyboardHeight;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView messageList;
    private MessageAdapter messageAdapter;
    private ImageButton sendButton;
    private EditText messageInput;
    private ImageButton sendImageButton;
    private ImageButton sendLocationButton;
    private ImageButton sendCameraButton;
    private ImageButton sendVoiceButton;
    private ImageButton emojiconButton;
    private ImageButton addStickersButton;
    private VoiceLinearLayout voiceRecordLayout;
    private Button holdSpeakButton;
    private RelativeLayout rootView;
    private View keyboardHeightView;
    private TextView recordingTimeText;

    private LinearLayout emojiconLayout;
    private ViewPager emojiconPager;
    private RecyclerTabLayout emojiconTabLayout;

    /**
     * Pages for the emoji pager. Index 0 is a null entry for the emoji page and later entries are
     * sticker packs, which is why the loops over it skip null.
     */
    private List<StickerPacks> stickerPacks;
    private EmojiconTabAdapter emojiconTabAdapter;
    private EmojiconPagerAdapter emojiconPagerAdapter;

    private MediaRecorder mediaRecorder;
    /**
     * Read by the amplitude loop to decide whether to keep rescheduling itself.
     */
    private boolean recording;
    private Timer recordTimer;
    private TimerTask recordTimerTask;
    private String voicePath;
    /**
     * Whole seconds recorded so far. It is incremented on the Timer thread, read on the main
     * thread, and reset to 0 by stopVoiceRecording.
     */
    private int recordSeconds;

    /**
     * False while the finger is dragged out of the hold-to-speak button. stopVoiceRecording then
     * shows a cancelled toast instead of sending.
     */
    private boolean voiceSendEnabled = true;
    /**
     * Held in a field so the dialog's own buttons can dismiss it.
     */
    private AlertDialog dialog;


    /**
     * Measures the keyboard once. On a layout pass where the screen height minus the root view and
     * status bar exceeds 150 px, the difference is taken as the keyboard height and saved to
     * preferences. The listener then removes itself before resizing the panels.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {
                Point screenSize = new Point();
                getWindowManager().getDefaultDisplay().getSize(screenSize);
                // Example: a 1920 px screen, a 1000 px root view and a 72 px status bar give 848
                // px, which is stored.
                int keyboard = screenSize.y - rootView.getHeight() - getStatusBarHeight();
                if (keyboard > 150) {
                    keyboardHeight = keyboard;
                    PreferenceHelper.setKeyboardHeight(ChatActivity.this, keyboardHeight);
                    // removeOnGlobalLayoutListener exists from API 16 onward; older releases only
                    // have removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    adjustPanelHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends the just-recorded AMR file. The message carries the recorded duration and file size
     * and is passed to IMessageHelper, whose return value becomes the local id. It is then
     * appended, a sound plays and ChatMessageSender is notified.
     */
    private void sendVoiceMessage() {
        IMessage message = new IMessage();
        message.msgType = 2;
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppConfig.getUser().uid);
        message.recipients = String.valueOf(userId);
        message.sessionId = String.valueOf(userId);
        message.isRead = true;
        message.isSend = true;
        message.localPath = voicePath;
        message.duration = recordSeconds;
        // File.length() gives 0 when the file does not exist.
        message.fileSize = new File(voicePath).length();
        message.id = (int) IMessageHelper.sendVoiceMessage(message);
        message.faceUrl = AppConfig.getUser().avatarUrl;
        message.nickname = AppConfig.getUser().nickname;
        message.uid = AppConfig.getUser().uid;
        appendMessage(message);
        // The sound is an app raw resource addressed by an android.resource URI built from the
        // package name and resource id.
        Uri uri = Uri.parse("android.resource://" + AppConfig.getPackageName() + "/" + R.raw.send_voice);
        RingtoneManager.getRingtone(ChatActivity.this, uri).play();
        // ChatMessageSender is given the peer, this conversation's unread count and the message
        // type after the local send.
        new ChatMessageSender().sendChatMessages(userId, getUnreadCount(),message.msgType);
    }

    /**
     * Returns the unread count for this conversation, resolving conversationId first if it is
     * still unset. Any exception is logged and 0 is returned.
     */
    private int getUnreadCount(){
        int unread = 0;
        try {
            if (conversationId <= 0) {
                conversationId = (int) ConversationDao.getIdBySessionId(String.valueOf(userId));
            }
            unread = MessageStore.getUnreadCount(conversationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unread;
    }

    /**
     * Shows a dialog with the peer's avatar and nickname that can open MyBeansCoinActivity.
     * hideInputPanels runs first, so the keyboard and panels are closed before the dialog appears.
     */
    private void showRechargeDialog(){
        try {
            hideInputPanels();
            AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
            View contentView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_voip_beans_coin_recharge,null);
            SimpleDraweeView avatarView =  (SimpleDraweeView)contentView.findViewById(R.id.avatar);
            TextView nicknameView = (TextView)contentView.findViewById(R.id.nickname);
            FancyButton btnCancel = (FancyButton)contentView.findViewById(R.id.cancel);
            FancyButton btnRecharge = (FancyButton)contentView.findViewById(R.id.buy);
            // faceUrl comes from the launch Intent and is turned into a full image URL by
            // ImageUrls before loading.
            avatarView.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(faceUrl)));
            nicknameView.setText(nickname);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialog is assigned below, before show(), so it is already set by the time
                    // either button can be pressed.
                    dialog.dismiss();
                }
            });
            btnRecharge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this,MyBeansCoinActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setView(contentView);
            dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a location picked in ShareLocationActivity (request 102), with the same build, send,
     * append, sound and report steps as the text path.
     */
    private void sendLocationMessage(double lat, double lng, String address) {
        IMessage message = new IMessage();
        message.msgType = 3;
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppConfig.getUser().uid);
        message.recipients = String.valueOf(userId);
        message.sessionId = String.valueOf(userId);
        message.isRead = true;
        message.isSend = true;
        message.longitude = lng;
        message.latitude = lat;
        message.address = address;
        message.id = (int) IMessageHelper.sendLocationMessage(message);
        message.faceUrl = AppConfig.getUser().avatarUrl;
        message.nickname = AppConfig.getUser().nickname;
        message.uid = AppConfig.getUser().uid;
        appendMessage(message);
        Uri uri = Uri.parse("android.resource://" + AppConfig.getPackageName() + "/" + R.raw.send_message);
        RingtoneManager.getRingtone(ChatActivity.this, uri).play();
        new ChatMessageSender().sendChatMessages(userId, getUnreadCount(),message.msgType);
    }

    /**
     * Fetches up to MESSAGE_PAGE_COUNT messages for this conversation, bounded by endTime, and
     * prepends them. The refresh spinner stops whether or not any were found.
     */
    private void loadMessages(long endTime) {
        List<IMessage> result = MessageStore.queryMessages(conversationId, MESSAGE_PAGE_COUNT, endTime);
        swipeRefresh.setRefreshing(false);
        boolean needScroll = false;
        if (messages.size() <= 0) { //如果会话没有信息则需要在滚动置底部
            needScroll = true;
        }
        if (result != null && result.size() > 0) {
            // Prepending keeps the list oldest first. The range insert at 0 tells the adapter
            // exactly which rows are new, so the existing rows keep their contents.
            messages.addAll(0, result);
            messageAdapter.notifyItemRangeInserted(0, result.size());
            if (needScroll) {
                scrollToBottom();
            }
        }
    }

    /**
     * Opens the preview screen for a camera shot. Its result comes back as request 104 and is then
     * decoded and sent. A null Uri does nothing.
     */
    private void openPhotoPreview(Uri imageUri) {
        if (imageUri != null) {
            Intent intent = new Intent(ChatActivity.this, SendPhotoPreviewActivity.class);
            intent.setData(imageUri);
            startActivityForResult(intent, 104);
        }
    }

    /**
     * Worker-thread job that prepares one picked or captured image for sending. The result is
     * posted to timerHandler, so sendImageMessage runs on the main thread.
     */
    class ImageDecodeTask implements Runnable {

        private String filePath;

        public ImageDecodeTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void run() {
            CompressedImage compressedImage = null;
            BitmapFactory.Options options = BitmapUtils.decodeBounds(new File(filePath).getAbsolutePath());
            // GIFs are copied as they are, which keeps the animation that JPEG compression would
            // drop. Every other type is recompressed to JPEG.
            if (options.outMimeType.equals("image/gif")) {
                compressedImage = BitmapUtils.copyGif(filePath);
            } else {
                compressedImage = BitmapUtils.compressToJpeg(filePath);
            }
            Message message = Message.obtain();
            message.what = IMAGE_DECODE_COMPLETE;
            message.obj = compressedImage;
            // A null compressedImage is still posted; the handler ignores anything that is not a
            // CompressedImage.
            timerHandler.sendMessage(message);
        }
    }

    /**
     * Sends one prepared image. The message is built, sent, appended and reported only when the
     * compressed file exists.
     */
    private void sendImageMessage(CompressedImage compressedImage) {
        String filePath = compressedImage.path;
        File file = new File(filePath);
        if (file.exists()) {
            IMessage message = new IMessage();
            message.msgType = 1;
            message.createTime = System.currentTimeMillis();
            message.sender = String.valueOf(AppConfig.getUser().uid);
            message.recipients = String.valueOf(userId);
            message.sessionId = String.valueOf(userId);
            message.isRead = true;
            message.isSend = true;
            message.fileSize = compressedImage.size;
            message.localPath = filePath;
            message.fileName = new File(compressedImage.path).getName();
            message.isGif = compressedImage.isGif;
            // The width and height are read from the compressed file at compressedImage.path
            // rather than from the source, so they describe what is sent.
            BitmapFactory.Options options =
                    BitmapUtils.decodeBounds(new File(filePath).getAbsolutePath());
            message.imgW = options.outWidth;
            message.imgH = options.outHeight;
            message.id = (int) IMessageHelper.sendImageMessage(message);
            message.faceUrl = AppConfig.getUser().avatarUrl;
            message.nickname = AppConfig.getUser().nickname;
            message.uid = AppConfig.getUser().uid;
            appendMessage(message);
            new ChatMessageSender().sendChatMessages(userId, getUnreadCount(),message.msgType);
        }
        Uri uri = Uri.parse("android.resource://" + AppConfig.getPackageName() + "/" + R.raw.send_message);
        RingtoneManager.getRingtone(ChatActivity.this, uri).play();
    }

    /**
     * Sends a sticker tapped in the emoji pager. Only the sticker's ids and URIs go into the
     * message; no file is attached.
     */
    private void sendStickerMessage(Sticker sticker) {
        IMessage message = new IMessage();
        message.msgType = 4;
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppConfig.getUser().uid);
        message.recipients = String.valueOf(userId);
        message.sessionId = String.valueOf(userId);
        message.isRead = true;
        message.isSend = true;
        message.stickerId = sticker.id;
        message.stickerPackId = sticker.packId;
        message.stickerUri = sticker.uri;
        message.stickerAnimatedUri = sticker.animatedUri;
        message.stickerPreviewUri = sticker.previewUri;
        message.id = (int) IMessageHelper.sendStickerMessage(message);
        message.faceUrl = AppConfig.getUser().avatarUrl;
        message.nickname = AppConfig.getUser().nickname;
        message.uid = AppConfig.getUser().uid;
        appendMessage(message);
        Uri uri = Uri.parse("android.resource://" + AppConfig.getPackageName() + "/" + R.raw.send_sticker);
        RingtoneManager.getRingtone(ChatActivity.this, uri).play();
        new ChatMessageSender().sendChatMessages(userId, getUnreadCount(),message.msgType);
    }

    /**
     * Adds to the end of the shared list, notifies the one inserted position and scrolls so the
     * new message is visible. It touches the adapter, so it must run on the main thread.
     */
    private void appendMessage(IMessage message) {
        messages.add(message);
        messageAdapter.notifyItemInserted(messages.size() - 1);
        scrollToBottom();
    }

    /**
     * Starts an outgoing voice call. A call record is added to the chat first, and its msgId goes
     * to VoipVoiceCallActivity. That activity is started for request 105, so an OK result opens
     * the recharge dialog.
     */
    private void startVoipCall(){
       String msgId = sendVoipCallRecord();
       Intent intent = new Intent();
       intent.setClass(ChatActivity.this,VoipVoiceCallActivity.class);
       intent.putExtra("nickname",nickname);
       intent.putExtra("user_id",userId);
       intent.putExtra("face_url",faceUrl);
       intent.putExtra("extra_outgoing_call",true);
       intent.putExtra("msg_id",msgId);
       startActivityForResult(intent,105);
     }

    /**
     * Creates the call record directly through MessageStore, with a fresh UUID as msgId,
     * voiceCallStatus 0 and serverTime equal to createTime. Unlike the other send paths, it plays
     * no sound and reports nothing to ChatMessageSender.
     */
    private String sendVoipCallRecord(){
        IMessage message = new IMessage();
        message.msgType = 6;
        message.createTime = System.currentTimeMillis();
        message.serverTime = message.createTime;
        message.sender = String.valueOf(AppConfig.getUser().uid);
        message.recipients = String.valueOf(userId);
        message.sessionId = String.valueOf(userId);
        message.isRead = true;
        message.isSend = true;
        message.voiceCallStatus = 0;
        message.msgId = AppConfig.generateUuid();
        MessageStore.saveMessage(message,true);
        message.faceUrl = AppConfig.getUser().avatarUrl;
        message.nickname = AppConfig.getUser().nickname;
        message.uid = AppConfig.getUser().uid;
        appendMessage(message);
        return message.msgId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = initToolbar();
        if(null != toolbar){
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initViews();
        bindListeners();
        initData();
        // Created after initData on the main thread, so it uses the main looper. It serves both
        // worker results and record-timer ticks.
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case IMAGE_DECODE_COMPLETE:
                        Object object = msg.obj;
                        if (object != null && object instanceof CompressedImage) {
                            sendImageMessage((CompressedImage) object);
                        }
                        break;
                    case RECORD_TIME_UPDATE:
                        // Example: recordSeconds 5 shows " 0:05". At 60 the minute becomes 1, the
                        // text shows " 1:00" and recording stops, which caps a voice message at
                        // one minute.
                        int minute = recordSeconds / 60;
                        int seconds = recordSeconds % 60;
                        minute %= 60;
                        recordingTimeText.setText(String.format("%2d:%02d", minute, seconds));
                        if (minute == 1) {
                            stopVoiceRecording();
                        }
                        break;
                }
            }
        };
    }

    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        messageList = (RecyclerView) findViewById(R.id.recyclerview);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        sendButton = (ImageButton) findViewById(R.id.send_message);
        // Stays disabled until afterTextChanged sees non-blank text.
        sendButton.setEnabled(false);
        messageInput = (EditText) findViewById(R.id.message_content);
        sendImageButton = (ImageButton) findViewById(R.id.send_image);
        sendLocationButton = (ImageButton) findViewById(R.id.send_location);
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        sendCameraButton = (ImageButton) findViewById(R.id.send_camera_img);
        sendVoiceButton = (ImageButton) findViewById(R.id.send_voice);
        voiceRecordLayout = (VoiceLinearLayout) findViewById(R.id.voice_recor_lay);
        holdSpeakButton = (Button) findViewById(R.id.hold_speak);
        keyboardHeightView = findViewById(R.id.keyboard_height);
        recordingTimeText = (TextView)findViewById(R.id.recording_time);
        emojiconPager = (ViewPager)findViewById(R.id.viewpager);
        emojiconLayout = (LinearLayout)findViewById(R.id.emojicon_lay);
        emojiconButton = (ImageButton)findViewById(R.id.send_emojicon);
        emojiconTabLayout = (RecyclerTabLayout)findViewById(R.id.emojicon_tab_layout);
        addStickersButton = (ImageButton)findViewById(R.id.add_stickers);
    }

    private void bindListeners() {
        sendButton.setOnClickListener(this);
        messageInput.addTextChangedListener(this);
        swipeRefresh.setOnRefreshListener(this);
        MessageNotifier.getInstance().setListener(this);//设置消息监听器
        sendImageButton.setOnClickListener(this);
        sendLocationButton.setOnClickListener(this);
        sendCameraButton.setOnClickListener(this);
        sendVoiceButton.setOnClickListener(this);
        holdSpeakButton.setOnTouchListener(voiceTouchListener);
        emojiconButton.setOnClickListener(this);
        addStickersButton.setOnClickListener(this);
        StickerPacksNotifier.getInstance().addListener(this);
        // Any drag on the message list closes whichever panel is open, and the soft keyboard with
        // it.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (voiceRecordLayout.getVisibility() == View.VISIBLE
                                || keyboardHeightView.getVisibility() == View.VISIBLE
                                || emojiconLayout.getVisibility() == View.VISIBLE) {
                            hideInputPanels();
                        }
                        hideSoftKeyboard();

                        break;
                }
                // Returning false leaves the event to the RecyclerView, so scrolling still works.
                return false;
            }
        });
        // Touching the input field swaps an open voice or emoji panel for the keyboard. It then
        // scrolls to the bottom 200 ms later, once the layout has had time to resize.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        switchToKeyboard();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollToBottom();
                            }
                        },200);
                        break;
                }
                return false;
            }
        });
        // Registered here. adjustPanelHeight in initData may remove it again at once when a height
        // is already stored.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void initData() {
        try {
            Intent intent = getIntent();
            // -1 means the extra was absent; later code still uses the value as the session id.
            userId = intent.getIntExtra("user_id", -1);
            nickname = intent.getStringExtra("nickname");
            faceUrl = intent.getStringExtra("face_url");
            // Can be 0 or less for a peer who has no conversation yet.
            conversationId = (int) ConversationDao.getIdBySessionId(String.valueOf(userId));
            keyboardHeight = PreferenceHelper.getKeyboardHeight(ChatActivity.this);
            // A height saved in an earlier session sizes the panels at once and stops the layout
            // listener from measuring again.
            adjustPanelHeight();
            mainHandler = new Handler(getMainLooper());
            // Opening the chat marks this conversation's stored messages read.
            MessageStore.markAsRead(conversationId);
            getSupportActionBar().setTitle(nickname);
            initEmojicons();
            messages = new ArrayList<IMessage>();
            // The anonymous subclass routes a voice-call tap inside a message row to
            // startVoipCall.
            messageAdapter = new MessageAdapter(messages, messageList, userId) {
                @Override
                public void onVoiceCallClicked() {
                     startVoipCall();
                }
            };
            messageList.setAdapter(messageAdapter);
            // messages is still empty here, so getLastMessageTime returns 0 and the first page is
            // queried with endTime 0. Because the list was empty, that first load also scrolls to
            // the bottom.
            loadMessages(getLastMessageTime());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the emoji set and the stored sticker packs into the pager and tab strip. This activity
     * receives both emoji and sticker taps from the pager adapter. Any failure is only logged.
     */
    private void initEmojicons(){
        try {
            EmojiHelper.getInstance().initEmojis();
            stickerPacks = new ArrayList<>();
            // Placeholder for the emoji page at index 0; the sticker packs follow it.
            stickerPacks.add(null);
            List<StickerPacks> packs = StickerPackDao.getAll();
            if(null != packs){
                stickerPacks.addAll(packs);
            }
            emojiconPagerAdapter = new EmojiconPagerAdapter(stickerPacks);
            emojiconPager.setAdapter(emojiconPagerAdapter);
            emojiconTabAdapter = new EmojiconTabAdapter(emojiconPager);
            emojiconTabLayout.setUpWithAdapter(emojiconTabAdapter);
            emojiconPagerAdapter.setEmojiListener(ChatActivity.this);
            emojiconPagerAdapter.setStickerListener(ChatActivity.this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts an AMR_NB recording into a new file in the voice cache and starts the one-second
     * timer. It also begins a loop that feeds the microphone amplitude to voiceRecordLayout every
     * 50 ms.
     */
    private void startVoiceRecording(){
        try {
            // Screen-on is cleared again in stopVoiceRecording.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//防止录音时锁屏
            mediaRecorder = new MediaRecorder();//开始录音
            recording = true;
            // MediaRecorder requires this order: source, output format, encoder and output file,
            // then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            /* 设置输出文件 */
            voicePath = createVoiceFilePath();
            mediaRecorder.setOutputFile(voicePath);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                startRecordTimer();
                // The first run is posted to the view and later runs go to mainHandler. The loop
                // ends when a run finds recording false and does not reschedule.
                voiceRecordLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if(recording){
                            // Example: a maximum amplitude of 1500 gives log10(1000) = 3, so the
                            // size is three times 50 dp in pixels. Any amplitude of 501 or less
                            // gives log10(1) = 0.
                            float size = (float) Math.log10(Math.max(1, mediaRecorder.getMaxAmplitude() - 500))
                                    * DisplayUtil.dpToPx(ChatActivity.this, 50.0F);
                            voiceRecordLayout.updateAmplitude(size);
                            mainHandler.postDelayed(this,50);
                        }else {
                            voiceRecordLayout.removeCallbacks(this);
                        }
                    }
                });
            } catch (Exception e) {
               e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops the recorder and timer. The recording is sent only if the last drag ended inside the
     * button and more than one second was counted, and recordSeconds returns to 0 on both the
     * normal and the exception path.
     */
    private void stopVoiceRecording(){
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            recording = false;
            // MediaRecorder.stop() throws if no valid audio was captured, for example on a very
            // short press. The catch still stops the timer and releases the recorder.
            mediaRecorder.stop();
            mediaRecorder.release();
            stopRecordTimer();
            mediaRecorder = null;
            if (voiceSendEnabled) {
                // recordSeconds > 1 needs at least two timer ticks, and the first tick comes one
                // second after start. So a press held under two seconds is dropped with no toast.
                if (recordSeconds > 1) {
                    sendVoiceMessage();
                }
            } else {
                ToastUtil.showToast(R.string.cancelled);
            }
            recordSeconds = 0;
        } catch (Exception e) {
            e.printStackTrace();
            stopRecordTimer();
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            recordSeconds = 0;
        }
    }

    /**
     * Counts recorded seconds on a Timer thread and posts RECORD_TIME_UPDATE after each increment.
     * A new Timer is made per recording because a cancelled Timer cannot be scheduled again.
     */
    private void startRecordTimer() {
        recordTimer = new Timer();
        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                recordSeconds++;
                timerHandler.sendEmptyMessage(RECORD_TIME_UPDATE);
            }
        };
        // First tick after 1000 ms, then one every 1000 ms at a fixed rate.
        recordTimer.scheduleAtFixedRate(recordTimerTask, 1000, 1000);
    }

    /**
     * The null checks cover a stop before any recording has created the timer.
     */
    private void stopRecordTimer() {
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }

    /**
     * Sets the voice panel, the keyboard placeholder and the emoji panel to keyboardHeight, so
     * each can stand in for the keyboard. With a height of 150 or less nothing changes. The casts
     * expect LinearLayout parents; a failure is only logged.
     */
    private void adjustPanelHeight(){
        try {
            if (keyboardHeight > 150) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Once a usable height is known, the layout listener has nothing left to
                    // measure.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }
                LinearLayout.LayoutParams voiceRecordParams = (LinearLayout.LayoutParams) voiceRecordLayout.getLayoutParams();
                voiceRecordParams.height = keyboardHeight;
                voiceRecordLayout.setLayoutParams(voiceRecordParams);
                LinearLayout.LayoutParams keyboardHeightParams = (LinearLayout.LayoutParams) keyboardHeightView.getLayoutParams();
                keyboardHeightParams.height = keyboardHeight;
                keyboardHeightView.setLayoutParams(keyboardHeightParams);
                LinearLayout.LayoutParams emojiconLayParams = (LinearLayout.LayoutParams) emojiconLayout.getLayoutParams();
                emojiconLayParams.height = keyboardHeight;
                emojiconLayout.setLayoutParams(emojiconLayParams);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Scrolls to the last adapter position.
     */
    private void scrollToBottom() {
         messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Shows the voice panel in the keyboard's place after 80 ms. It only acts when the panel is
     * hidden, so taps while it is shown do nothing.
     */
    private void showVoiceInput(){
        if (voiceRecordLayout.getVisibility() == View.GONE) {
            voiceRecordLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSoftKeyboard();
                    // ADJUST_NOTHING stops the window from resizing while the keyboard hides, so
                    // the panel, which has the keyboard's height, takes over the same space.
                    ChatActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    keyboardHeightView.setVisibility(View.GONE);
                    emojiconLayout.setVisibility(View.GONE);
                    voiceRecordLayout.setVisibility(View.VISIBLE);
                    sendVoiceButton.setImageResource(R.mipmap.ic_voice_bule);
                    emojiconButton.setImageResource(R.drawable.stickers_selector);
                    scrollToBottom();
                }
            }, 80);
        }
    }

    /**
     * Same switch as showVoiceInput, but for the emoji panel. The voice panel and placeholder are
     * hidden and the two button icons swapped.
     */
    private void showEmojiconPanel(){
        if (emojiconLayout.getVisibility() == View.GONE) {
            emojiconLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSoftKeyboard();
                    ChatActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    if (voiceRecordLayout.getVisibility() == View.VISIBLE) {
                        voiceRecordLayout.setVisibility(View.GONE);
                    }
                    if (keyboardHeightView.getVisibility() == View.VISIBLE) {
                        keyboardHeightView.setVisibility(View.GONE);
                    }
                    emojiconLayout.setVisibility(View.VISIBLE);
                    emojiconButton.setImageResource(R.mipmap.ic_stickers_blue);
                    sendVoiceButton.setImageResource(R.drawable.voice_selector);
                    scrollToBottom();
                }
            }, 80);
        }
    }

    /**
     * Reverse switch, from a panel to the keyboard. The keyboard-height placeholder holds the
     * space while the keyboard opens; after 80 ms it is hidden and the window returns to
     * ADJUST_RESIZE. Nothing happens when neither panel is open.
     */
    private void switchToKeyboard(){
        if (voiceRecordLayout.getVisibility() == View.VISIBLE
                || emojiconLayout.getVisibility() == View.VISIBLE) {
            voiceRecordLayout.setVisibility(View.GONE);
            emojiconLayout.setVisibility(View.GONE);
            keyboardHeightView.setVisibility(View.VISIBLE);
            showSoftKeyboard(messageInput);
            messageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    keyboardHeightView.setVisibility(View.GONE);
                    ChatActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    emojiconButton.setImageResource(R.drawable.stickers_selector);
                    sendVoiceButton.setImageResource(R.drawable.voice_selector);
                }
            }, 80);
        }
    }

    /**
     * Closes every panel and the keyboard, and restores ADJUST_RESIZE and the default button
     * icons. It runs on resume, on back, on list drags and before the recharge dialog.
     */
    private void hideInputPanels(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        keyboardHeightView.setVisibility(View.GONE);
        voiceRecordLayout.setVisibility(View.GONE);
        emojiconLayout.setVisibility(View.GONE);
        hideSoftKeyboard();
        emojiconButton.setImageResource(R.drawable.stickers_selector);
        sendVoiceButton.setImageResource(R.drawable.voice_selector);
        //关闭软键盘，解除EditText焦点，否则软键盘一直显示
        messageList.setFocusable(true);
        messageList.setFocusableInTouchMode(true);
        messageList.requestFocus();
    }

    /**
     * Opens the camera with an empty file in the image cache as EXTRA_OUTPUT. The photo is picked
     * up in the request 103 branch through cameraImageUri.
     */
    private void takePhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String filePath = StorageDirs.ensureImageCacheDir() + "/" + createPhotoFileName();
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            cameraImageUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(intent, 103);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A UUID name gives each capture its own file.
     */
    private String createPhotoFileName() {
        return AppConfig.generateUuid() + ".jpg";
    }

    /**
     * Sends the input field's text as typed, including any leading or trailing spaces; the send
     * button only enables for non-blank text.
     */
    private void sendTextMessage() {
        IMessage message = new IMessage();
        message.msgType = 0;
        message.content = messageInput.getText().toString();
        message.createTime = System.currentTimeMillis();
        message.sender = String.valueOf(AppConfig.getUser().uid);
        message.recipients = String.valueOf(userId);
        message.sessionId = String.valueOf(userId);
        message.isRead = true;
        message.isSend = true;
        messageInput.setText("");//清除输入框
        // The field is already cleared at this point, so afterTextChanged has disabled the send
        // button before the send starts.
        message.id = (int) IMessageHelper.sendMessage(message);
        message.faceUrl = AppConfig.getUser().avatarUrl;
        message.nickname = AppConfig.getUser().nickname;
        message.uid = AppConfig.getUser().uid;
        appendMessage(message);
        Uri uri = Uri.parse("android.resource://" + AppConfig.getPackageName() + "/" + R.raw.send_message);
        RingtoneManager.getRingtone(ChatActivity.this, uri).play();
        new ChatMessageSender().sendChatMessages(userId, getUnreadCount(),message.msgType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When this check fails, no menu is inflated but true is still returned, so the toolbar
        // shows no items.
        if(userId != 8000 && AppConfig.getUser().uid != 8000) {
            getMenuInflater().inflate(R.menu.chat_menu, menu);
            if (AppConfig.getUser().channelStatus != 0
                    && AppConfig.getUser().latestVCode == AppConfig.getVersionCode()) {
                menu.getItem(0).setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One Intent is created for every item, and super is called after handling.
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.open_user_info:
                intent.setClass(ChatActivity.this, ProfileActivity.class);
                intent.putExtra("user_id", userId);
                startActivity(intent);
                break;
            case R.id.voip_voice_call:
                startVoipCall();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches results from the screens this activity starts: 101 picked photos, 102 location,
     * 103 camera, 104 photo preview, 105 call. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 101) {
            if (data != null) {
                ArrayList<String> photoPaths = data.getStringArrayListExtra("photo_paths");
                // Each path is decoded on the shared executor as its own task, so the images are
                // sent in the order their tasks finish.
                for (int i = 0; i < photoPaths.size(); i++) {
                    String path =  photoPaths.get(i);
                    ImageDecodeTask imageDecodeTask = new ImageDecodeTask(path);
                    AppConfig.getExecutor().submit(imageDecodeTask);
                }
            }
        } else if (resultCode == RESULT_OK  &&requestCode == 102) {
            if (data != null) {
                // Missing extras fall back to 0.0.
                double lat = data.getDoubleExtra("latitude", 0.0);
                double lng = data.getDoubleExtra("longitude", 0.0);
                String address = data.getStringExtra("address");
                sendLocationMessage(lat, lng, address);
            }
        } else if (resultCode == RESULT_OK && requestCode == 103) {
            if (cameraImageUri != null) {
                // Asks the media scanner to index the new photo before it is previewed.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, cameraImageUri));
                openPhotoPreview(cameraImageUri);
            }
        } else if (resultCode == RESULT_OK && requestCode == 104) {
            if (data != null) {
                Uri mediaUri = data.getData();
                if (mediaUri != null) {
                    // Uri.getPath() is used as a file path, so this branch expects a file Uri from
                    // the preview screen.
                    ImageDecodeTask imageDecodeTask = new ImageDecodeTask(mediaUri.getPath());
                    AppConfig.getExecutor().submit(imageDecodeTask);
                }
            }
        }else if(resultCode == RESULT_OK && requestCode == 105){
            // An OK result from the call screen opens the recharge dialog.
            showRechargeDialog();
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the dimension
     * is not found or the lookup throws; the keyboard estimate then includes the status bar.
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes the first sticker pack with the given id, skipping the null emoji slot. The pager
     * adapter is set again to rebuild its pages, and the tab strip is told about the single
     * removed index.
     */
    @Override
    public void onPackSelected(int packId) {
        for (int i = 0; i < stickerPacks.size(); i++) {
            if(null != stickerPacks.get(i) && stickerPacks.get(i).id == packId){
                stickerPacks.remove(i);
                emojiconPager.setAdapter(emojiconPagerAdapter);
                emojiconTabAdapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Handles an incoming message. Only messages whose sender is this peer are appended here, with
     * a sound, and the conversation is then marked read.
     */
    @Override
    public void onMessage(IMessage message) {
        if (message.sender.equals(String.valueOf(userId))) {
            Uri uri = Uri.parse("android.resource://" + AppConfig.getPackageName() + "/" + R.raw.receive_message);
            RingtoneManager.getRingtone(AppConfig.getContext(), uri).play();
            appendMessage(message);
            // A chat opened before its first message had no conversation to look up then.
            if (conversationId <= 0) {
                conversationId = (int) ConversationDao.getIdBySessionId(String.valueOf(userId));
            }
            MessageStore.markAsRead(conversationId);
        }
    }

    /**
     * Inserts the emoji at the cursor as its code text covered by an ImageSpan. The field shows
     * the picture, but its text, and any message sent from it, holds the code.
     */
    @Override
    public void onEmojiSelected(Emoji emoji) {
       try {
           int index = messageInput.getSelectionStart();
           Editable editable = messageInput.getEditableText();
           Drawable drawable;
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
               drawable = getResources().getDrawable(emoji.reId, null);
           } else {
               drawable = getResources().getDrawable(emoji.reId);
           }
           int size = (int) getResources().getDimension(R.dimen.edittext_emoji_width_height);
           // An ImageSpan draws the drawable at its bounds, so they are set here to a square of a
           // dimension resource's size.
           drawable.setBounds(0,0,size,size);
           ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
           SpannableString spannableString = new SpannableString(emoji.emojiCode);
           spannableString.setSpan(imageSpan, 0, emoji.emojiCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           // Example: with 5 characters and the cursor at 5, the code is appended; with the cursor
           // at 2, it is inserted there. A negative index, meaning no selection, also appends.
           if (index < 0 || index >= editable.length()){
               editable.append(spannableString);
           } else {
               editable.insert(index, spannableString);
           }
       }catch (Exception e){
           e.printStackTrace();
       }
    }

    @Override
    public void onStickerClick(Sticker sticker) {
        sendStickerMessage(sticker);
    }

    /**
     * Adds a newly available sticker pack at the end, unless a pack with the same id is already
     * listed or the argument is null.
     */
    @Override
    public void onPacksChanged(StickerPacks packs) {
        if(null != packs) {
            for (int i = 0; i < stickerPacks.size(); i++) {
                if(null != stickerPacks.get(i) && stickerPacks.get(i).id == packs.id){
                    return;
                }
            }
            stickerPacks.add(packs);
            emojiconPagerAdapter.notifyDataSetChanged();
            // The new pack is the last entry, so its tab is inserted at size - 1.
            emojiconTabAdapter.notifyItemInserted(stickerPacks.size() - 1);
        }
    }

    /**
     * Finds the sent message by msgId and stores the SDK status in it. Messages without a msgId
     * are skipped, and a msgId that is not loaded changes nothing.
     */
    @Override
    public void onSendComplete(ECError error, ECMessage message) {
        for (int i = 0; i < messages.size(); i++) {
            if(null != messages.get(i).msgId && messages.get(i).msgId.equals(message.getMsgId())){
                // The stored number is the enum constant's position, so its meaning follows the
                // SDK enum's declaration order.
                messages.get(i).status = message.getMsgStatus().ordinal();
                messageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onDownloadComplete(String msgId) {
        // Every loaded message is searched, also in an empty list or off screen. The loop stops
        // at the first msgId match.
        for(int i = 0; i < messages.size(); i++){
            // msgId.equals is called on the argument, so the argument must not be null.
            if(msgId.equals(messages.get(i).msgId)){
                messageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Enables send only for text that is not blank after trimming; "  " keeps it disabled.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String content = messageInput.getText().toString().trim();
        if (content.length() > 0) {
            sendButton.setEnabled(true);
        } else{
            sendButton.setEnabled(false);
        }
    }

    /**
     * Builds a .amr path in the voice cache, named by the MD5 hex of the current time in
     * milliseconds. If the directory cannot be resolved, the bare file name is returned, which is
     * a relative path.
     */
    public String createVoiceFilePath() {
        String filename = Md5Utils.md5Hex(String.valueOf(System.currentTimeMillis())) + ".amr";
        String path;
        try {
            File folder;
            File file;
            do {
                folder = StorageDirs.ensureVoiceCacheDir();
                path = new File(folder.getAbsolutePath(), filename).getPath();
                file = new File(path);
            }
            while (file.exists() && !file.isDirectory());
            return path;
        }catch (Exception e){
            e.printStackTrace();
            path = filename;
        }
        return path;
    }

    @Override
    public void onMessageUpdated(IMessage message) {
        if (message != null) {
            // Every loaded message is searched, also those scrolled off screen. The match is
            // replaced with the reloaded message object.
            for (int i = 0; i < messages.size(); i++) {
                // message.msgId must not be null, and loaded messages with a null msgId never
                // match.
                if (message.msgId.equals(messages.get(i).msgId)) {
                    messages.set(i,message);
                    messageAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Pull-to-refresh loads the page before the oldest loaded message. With nothing loaded, the
     * spinner just stops.
     */
    @Override
    public void onRefresh() {
        long endTime =  System.currentTimeMillis();
        if (messageAdapter != null) {
            if(messages.size() <= 0){//如果没有数据则刷新失败
                swipeRefresh.setRefreshing(false);
                return;
            }
            // messages is oldest first, so index 0 gives the bound for the next older page.
            IMessage msg = messages.get(0);
            if (msg != null) {
                endTime = msg.createTime;
            }
        }
        loadMessages(endTime);
    }

    /**
     * Returns the createTime of the newest loaded message, or 0 when nothing is loaded. It indexes
     * messages by the adapter's count, so the two must hold the same number of items.
     */
    public long getLastMessageTime() {
        IMessage msg;
        if (messageAdapter != null && messageAdapter.getItemCount() > 0) {
            msg = messages.get(messageAdapter.getItemCount() - 1);
            if (msg != null) {
                return msg.createTime;
            }
        }
        return 0;
    }

    /**
     * Hold-to-speak handler. A press starts recording, dragging out marks the recording as
     * cancelled, and a lift or cancel stops it and resets the time text.
     */
    private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {

        long lastClickTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // These checks run on every event, moves and lifts included, and an event that
                // fails one is not acted on. The order is free space of at least 10 MB, more than
                // 300 ms since lastClickTime, then mounted external storage.
                if (StorageDirs.getAvailableSizeMb() < 10) {
                    ToastUtil.showToast(R.string.memory_lack_of_space);
                } else if (System.currentTimeMillis() - lastClickTime <= 300) {
                    ToastUtil.showToast(R.string.click_invalid);
                    lastClickTime = System.currentTimeMillis();
                } else if (!StorageDirs.isExternalStorageMounted()) {
                    ToastUtil.showToast(R.string.media_ejected);
                } else {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startVoiceRecording();
                            // Reset after starting, so a cancel left over from an earlier press
                            // does not carry over.
                            voiceSendEnabled = true;
                            recordingTimeText.setTextColor(Color.RED);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: for a 300 px wide button, x = -5, x = 310 or y = -80 mark
                            // the recording as cancelled, while x = 150, y = -30 marks it for
                            // sending. The last move before lifting decides.
                            if (event.getX() <= 0 || event.getY() <= -60 || event.getX() >= holdSpeakButton.getWidth()) {
                                voiceSendEnabled = false;
                            } else {
                                voiceSendEnabled = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            stopVoiceRecording();
                            recordingTimeText.setTextColor(getResources().getColor(R.color.gray_text));
                            recordingTimeText.setText(R.string.voice_init_time);
                            break;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Not consuming the event lets the Button keep its own touch and pressed-state
            // handling.
            return false;
        }
    };

    /**
     * currentChatUserId is set here and cleared in onPause and onDestroy, so it names only the
     * chat in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
        hideInputPanels();
        AppConfig.currentChatUserId = userId;//关闭通知栏消息
        NotificationHelper.getInstance().cancelNotifications(); //清除通知
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd(getClass().getName());
            MobclickAgent.onPause(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            keyboardHeightView.setVisibility(View.GONE);
            hideSoftKeyboard();
            if (messageAdapter != null) {
                // Stops any voice message playing in the list when the screen leaves the
                // foreground.
                messageAdapter.stopVoicePlayback();
            }
            AppConfig.currentChatUserId = -1;//开启通知栏消息
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Detaches from both notifiers, so they stop calling into this activity once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessageNotifier.getInstance().setListener(null);
        StickerPacksNotifier.getInstance().removeListener(this);
        AppConfig.currentChatUserId = -1;//开启通知栏消息
    }

    /**
     * Back first closes an open voice or emoji panel and consumes the key. Only when neither panel
     * is open does the key reach the default handling, which finishes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (voiceRecordLayout.getVisibility() == View.VISIBLE
                    || emojiconLayout.getVisibility() == View.VISIBLE) {
                hideInputPanels();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Routes the input bar buttons. The photo and location pickers return through onActivityResult
     * with requests 101 and 102; the sticker store is started without a result.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.send_message:
                sendTextMessage();
                break;

            case R.id.send_camera_img:
                takePhoto();
                break;

            case R.id.send_image:
                intent.setClass(ChatActivity.this, PhotoChoserActivity.class);
                startActivityForResult(intent, 101);
                break;

            case R.id.send_emojicon:
                showEmojiconPanel();
                break;

            case R.id.send_voice:
                showVoiceInput();
                break;

            case R.id.send_location:
                intent.setClass(ChatActivity.this, ShareLocationActivity.class);
                startActivityForResult(intent, 102);
                break;

            case R.id.add_stickers:
                intent.setClass(ChatActivity.this, StickerStoreActivity.class);
                startActivity(intent);
                break;
        }
    }
}
