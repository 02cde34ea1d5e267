/*
 * Presents a voice-call screen in one of two modes chosen from the intent. An incoming call shows
 * answer controls, vibration and a looping ring; an outgoing call first checks membership and coin
 * balance. Launch runs initViews, bindListeners, readIntentExtras and startCall in that order,
 * since the later steps use the views and extras set up by the earlier ones. Every close goes
 * through the overridden finish, which defers the real finish by 1200 ms. A member who answers
 * gets the call recorded on the stored message, and listeners are notified of that message.
 */
package com.calnelin.miyuan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.fivehundredpx.android.blur.BlurringView;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.event.MessageNotifier;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.im.model.IMessage;
import com.yuntongxun.ecsdk.platformtools.ECHandlerHelper;

public class VoipVoiceCallActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
    /**
     * 当前呼叫状态枚举
     */
    public enum CallState {
        /**
         * INCOMING shows the answer controls; OUTGOING and ALERTING share the call-control layout
         * with voice-ban disabled; INCALL enables both in-call toggles.
         */
        INCOMING, ALERTING, OUTGOING, INCALL,
    }

    protected String remoteAccount;
    private SimpleDraweeView avatarView;
    private TextView nicknameText;
    private RelativeLayout answerControlLayout;
    private RelativeLayout callControlLayout;
    private CheckBox cancelCheckBox;
    private CheckBox voiceBanCheckBox;
    private CheckBox speakerCheckBox;
    private CheckBox hangupCheckBox;
    private CheckBox answerCheckBox;
    private TextView tipsText;
    private Chronometer chronometer;
    private BlurringView blurringView;
    private SimpleDraweeView backgroundView;
    protected boolean isIncoming = false;
    private int userId;
    private String nickname;
    private String faceUrl;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private boolean isFinishing = false;

    private String msgId;

    /**
     * Without a message id there is no stored message to update; otherwise the status is written,
     * the message is read back from the store, and that fresh copy is what listeners receive.
     */
    private void saveCallRecord(int callType) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        MessageStore.updateVoiceCallStatus(msgId, callType);
        IMessage message = MessageStore.getMessage(msgId);
        MessageNotifier.getInstance().notifyMessageUpdated(message);
    }

    /**
     * The ring is loaded from the app's assets; when the ring stream volume is zero the player is
     * created but never prepared or started, so a muted phone stays silent. Any error is only
     * logged.
     */
    private void playRingtone(boolean isLooping) {
        try {
            AssetFileDescriptor fileDescriptor = getAssets().openFd("phonering.mp3");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                mediaPlayer.setLooping(isLooping);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCall() {
        try {
            loadAvatar();
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (isIncoming) {
                // Vibrator patterns begin with a pause: wait 800 ms, vibrate 1200 ms, wait 1600
                // ms, and repeat index 0 loops the whole pattern until it is cancelled in
                // onDestroy.
                vibrator.vibrate(new long[]{800, 1200, 1600}, 0);
                playRingtone(true);
                tipsText.setText(R.string.we_invited_you_to_a_voice_chat);
            } else {
                // userId defaults to -1 when the extra is missing, so an outgoing call without a
                // user id ends here.
                if (userId <= 0){
                    ToastUtil.showToast(R.string.call_error);
                    finish();
                }else {
                    // A missing user is handled like a non-member: the ring plays once, and after
                    // 3 s the membership dialog offers the upgrade or ends the call.
                    if (AppConfig.getUser() == null || !AppConfig.getUser().isMember) {
                        playRingtone(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showMemberDialog();
                            }
                        }, 3000);
                    } else {
                        // Members with fewer than 20 coins get one 800 ms buzz after an 800 ms
                        // pause, then after 1.5 s the no-balance tip and RESULT_OK; the screen
                        // closes 1.2 s after that because finish is delayed.
                        if (AppConfig.getUser().beansCoinNum < 20) {
                            tipsText.setText(R.string.voip_call_connect);
                            vibrator.vibrate(new long[]{800, 800}, -1);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tipsText.setText(R.string.no_balance);
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }, 1500);
                        } else {
                            // With enough coins the call continues only when remoteAccount is set;
                            // an empty account closes the screen with a server-disconnect message.
                            if (TextUtils.isEmpty(remoteAccount)) {
                                ToastUtil.showToast(R.string.err_disconnect_server_tips);
                                finish();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 对UI控件的监听
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every bound toggle reports here, including voice-ban and speaker, which fall through to
        // default; an exception such as a missing user is only logged.
        try {
            switch (buttonView.getId()) {
                case R.id.call_cancel:
                    finish();

                    if (!AppConfig.getUser().isMember) {
                        finish();
                    }
                    break;
                case R.id.call_hangup:

                    finish();
                    break;
                // A member's answer stores status 1 on the call message before closing. A
                // non-member sees the membership dialog and the screen stays open: the answer
                // control is visible only for incoming calls, and for those the dialog's cancel
                // paths do not finish.
                case R.id.call_answer:
                    if (AppConfig.getUser().isMember) {
                        saveCallRecord(1);
                        finish();
                    } else {
                        showMemberDialog();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置通话过程中相关控件是否可用
     */
    private void setControlsEnabled(boolean enable) {
        voiceBanCheckBox.setEnabled(enable);
        speakerCheckBox.setEnabled(enable);
    }

    private void showMemberDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(VoipVoiceCallActivity.this);
            builder.setTitle(R.string.tips);
            // sex 0 picks chat_open_member_tips_tp_frmale; any other value, or a missing user,
            // picks the male tips string.
            builder.setMessage(AppConfig.getUser() != null && AppConfig.getUser().sex == 0 ? R.string.chat_open_member_tips_tp_frmale : R.string.chat_open_member_tips_to_male);
            builder.setNegativeButton(R.string.continue_singles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // An incoming call stays on screen after this choice so the user can still
                    // answer or hang up; an outgoing one closes.
                    if (!isIncoming) {
                        finish();
                    }
                }
            });
            builder.setPositiveButton(R.string.open_service, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(VoipVoiceCallActivity.this, MemberCenterActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    if (!isIncoming) {
                        finish();
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        avatarView = (SimpleDraweeView) findViewById(R.id.portrait);
        nicknameText = (TextView) findViewById(R.id.nickname);

        callControlLayout = (RelativeLayout) findViewById(R.id.call_control_lay);
        answerControlLayout = (RelativeLayout) findViewById(R.id.answer_control_lay);
        cancelCheckBox = (CheckBox) findViewById(R.id.call_cancel);
        voiceBanCheckBox = (CheckBox) findViewById(R.id.voice_ban);
        speakerCheckBox = (CheckBox) findViewById(R.id.speaker);
        hangupCheckBox = (CheckBox) findViewById(R.id.call_hangup);
        answerCheckBox = (CheckBox) findViewById(R.id.call_answer);

        tipsText = (TextView) findViewById(R.id.call_tips);
        chronometer = (Chronometer) findViewById(R.id.chronometer);

        blurringView = (BlurringView) findViewById(R.id.blurring_view);
        backgroundView = (SimpleDraweeView) findViewById(R.id.voip_bg);
    }

    private void bindListeners() {
        cancelCheckBox.setOnCheckedChangeListener(this);
        voiceBanCheckBox.setOnCheckedChangeListener(this);
        speakerCheckBox.setOnCheckedChangeListener(this);
        hangupCheckBox.setOnCheckedChangeListener(this);
        answerCheckBox.setOnCheckedChangeListener(this);
    }

    private void readIntentExtras() {
        // The call direction is the inverse of extra_outgoing_call, so an intent without that
        // extra is treated as incoming.
        userId = getIntent().getIntExtra("user_id", -1);
        nickname = getIntent().getStringExtra("nickname");
        faceUrl = getIntent().getStringExtra("face_url");
        isIncoming = !getIntent().getBooleanExtra("extra_outgoing_call", false);
        msgId = getIntent().getStringExtra("msg_id");
        // Must run after initViews, because it switches the control layouts found there.
        updateUiForState(isIncoming ? CallState.INCOMING : CallState.OUTGOING);
    }

    private void makeAvatarCircular() {
        // Reads the hierarchy's current RoundingParams, turns on circle rounding and writes them
        // back.
        RoundingParams roundingParams = avatarView.getHierarchy().getRoundingParams();
        roundingParams.setRoundAsCircle(true);
        avatarView.getHierarchy().setRoundingParams(roundingParams);
    }

    private void loadAvatar() {
        try {
            // One image URL feeds both the avatar and the background, and the blurring view blurs
            // that background; without a face URL both keep their layout defaults.
            if (!TextUtils.isEmpty(faceUrl)) {
                String uri = ImageUrls.getOssImageUrl(faceUrl);
                avatarView.setImageURI(Uri.parse(uri));
                backgroundView.setImageURI(Uri.parse(uri));
                blurringView.setBlurredView(backgroundView);
                makeAvatarCircular();
            }
            if (!TextUtils.isEmpty(nickname)) {
                nicknameText.setText(nickname);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void keepScreenOn() {
        // Lets the call screen appear over the lock screen, wake the display and keep it on while
        // shown; this runs on every resume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

    }

    /**
     * 根据当前呼叫状态更新界面控件状态
     */
    public void updateUiForState(CallState newState) {
        if (newState == CallState.INCOMING) {
            answerControlLayout.setVisibility(View.VISIBLE);
            callControlLayout.setVisibility(View.GONE);
        } else if (newState == CallState.OUTGOING || newState == CallState.ALERTING) {
            answerControlLayout.setVisibility(View.GONE);
            callControlLayout.setVisibility(View.VISIBLE);
            voiceBanCheckBox.setEnabled(false);
            speakerCheckBox.setEnabled(true);
        } else if (newState == CallState.INCALL) {
            answerControlLayout.setVisibility(View.GONE);
            callControlLayout.setVisibility(View.VISIBLE);
            setControlsEnabled(true);
        }
    }

    final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // super.finish is the real close; calling this class's finish here would only post
            // this runnable again.
            VoipVoiceCallActivity.super.finish();
        }
    };

    @Override
    public void finish() {
        // Each call posts its own runnable, so the screen closes 1200 ms after the first request
        // even when several close paths fire.
        ECHandlerHelper.postDelayedRunnOnUI(finishRunnable, 1200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voip_voice_call);
        initViews();
        bindListeners();
        readIntentExtras();
        startCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vibrator != null) {
            vibrator.cancel();
        }
        // release() is valid in every state, also when the silent ring was never prepared.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // inVoiceCall is true only while this screen is resumed, and it is reset here.
        AppConfig.inVoiceCall = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press is consumed, so the back key alone does not leave the call screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
        keepScreenOn();
        AppConfig.inVoiceCall = true;
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
