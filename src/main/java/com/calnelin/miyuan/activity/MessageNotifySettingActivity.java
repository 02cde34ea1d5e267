/*
 * Settings screen with four switches for message notifications, notice messages, sound and
 * vibration, each saved through PreferenceHelper. onCreate loads the stored values into the
 * switches before attaching the change listener. One handler, onCheckedChanged, picks the
 * preference to write from the view id of the switch that changed.
 */
package com.calnelin.miyuan.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.preference.PreferenceHelper;

/**
 * 消息提醒设置
 */
public class MessageNotifySettingActivity extends BaseActivity
  implements CompoundButton.OnCheckedChangeListener {
  private SwitchCompat newMessageSwitch;
  private SwitchCompat noticeMessageSwitch;
  private SwitchCompat voiceSwitch;
  private SwitchCompat shockSwitch;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_message_notify_setting);

    // init Toolbar
    Toolbar toolbar = initToolbar();
    if (toolbar != null) {
      toolbar.setNavigationIcon(R.mipmap.ic_up);
    }

    initViews();
    // Restoring runs before bindListeners, so setting the saved states does not trigger
    // onCheckedChanged and write the same values back.
    restoreSettings();
    bindListeners();
  }

  private void initViews() {
    newMessageSwitch = (SwitchCompat) findViewById(R.id.new_message_notice);
    noticeMessageSwitch = (SwitchCompat) findViewById(R.id.notice_message_info);
    voiceSwitch = (SwitchCompat) findViewById(R.id.voice);
    shockSwitch = (SwitchCompat) findViewById(R.id.shock);
  }

  private void bindListeners() {
    newMessageSwitch.setOnCheckedChangeListener(this);
    noticeMessageSwitch.setOnCheckedChangeListener(this);
    voiceSwitch.setOnCheckedChangeListener(this);
    shockSwitch.setOnCheckedChangeListener(this);
  }

  private void restoreSettings() {
    newMessageSwitch.setChecked(PreferenceHelper.isNewMessageNotice(this));
    noticeMessageSwitch.setChecked(PreferenceHelper.isNoticeMessageInfo(this));
    voiceSwitch.setChecked(PreferenceHelper.isNoticeVoice(this));
    shockSwitch.setChecked(PreferenceHelper.isNoticeShock(this));
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The switch's view id selects which preference to write; an id with no matching case is
    // ignored.
    switch (buttonView.getId()) {
      case R.id.new_message_notice:
        PreferenceHelper.setNewMessageNotice(this, isChecked);
        break;
      case R.id.notice_message_info:
        PreferenceHelper.setNoticeMessageInfo(this, isChecked);
        break;
      case R.id.voice:
        PreferenceHelper.setNoticeVoice(this, isChecked);
        break;
      case R.id.shock:
        PreferenceHelper.setNoticeShock(this, isChecked);
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onPageStart(getClass().getName());
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPageEnd(getClass().getName());
    MobclickAgent.onPause(this);
  }
}
