/*
 * Shows the signed-in user's profile tab and opens a screen for each row the user taps. The tab
 * shows the nickname, avatar, member tag, ID-card review state, recharge entry and unread badges,
 * all read from AppConfig.getUser(). The view is inflated on the first onCreateView, which then
 * binds views, attaches click handlers, registers with three notifiers and fills the view; later
 * calls reuse that view. A user change for the same uid redraws everything, a refresh event
 * redraws only the member tag, and a logout redraws only the ID-card row. onDestroy unregisters
 * the notifiers, and onResume and onPause report page start and end to Umeng analytics.
 */
package com.calnelin.miyuan.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.AboutActivity;
import com.calnelin.miyuan.activity.FollowActivity;
import com.calnelin.miyuan.activity.MakeMoneyActivity;
import com.calnelin.miyuan.activity.MemberCenterActivity;
import com.calnelin.miyuan.activity.MyBeansCoinActivity;
import com.calnelin.miyuan.activity.MyDatingActivity;
import com.calnelin.miyuan.activity.MyFlowersActivity;
import com.calnelin.miyuan.activity.MyProfileActivity;
import com.calnelin.miyuan.activity.PhotoViewActivity;
import com.calnelin.miyuan.activity.SettingActivity;
import com.calnelin.miyuan.activity.UploadIdCardActivity;
import com.calnelin.miyuan.activity.VisitorsActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.LogoutNotifier;
import com.calnelin.miyuan.event.RefreshNotifier;
import com.calnelin.miyuan.event.UserNotifier;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.ImageUrls;

public class PersonalFragment extends Fragment implements View.OnClickListener, LogoutNotifier.LogoutListener, RefreshNotifier.RefreshListener, UserNotifier.UserListener {

	/**
	 * Inflated layout, kept across onCreateView calls so bound views, listeners and shown state
	 * survive the fragment's view being detached and created again.
	 */
	private View rootView;

	private SimpleDraweeView headPortrait;
	private TextView userName;
	private RelativeLayout flowerLayout;// 我的鲜花
	private RelativeLayout beansCoinLayout;
	private RelativeLayout datingLayout;
	private RelativeLayout profileLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout followLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout visitorsLayout;// 最近来访
	private RelativeLayout vipCenterLayout;
	private RelativeLayout idCardLayout;
	private RelativeLayout appDownloadLayout;
	private LinearLayout makeMoneyLayout;
	private TextView idCardSuccessText;
	private ImageView idCardEnterIcon;
	private TextView vipTag;
	private TextView visitorsNum;//最近来访 未读消息数
	private TextView datingNum;//约会 未读消息数
	private LinearLayout rechargeLayout;

	/**
	 * Looks up every widget once. It must run before setListeners and refreshUserInfo, which
	 * dereference these fields.
	 */
	private void bindViews() {
		headPortrait = (SimpleDraweeView) rootView.findViewById(R.id.head_portrait_image);
		userName = (TextView) rootView.findViewById(R.id.user_name);
		profileLayout = (RelativeLayout) rootView.findViewById(R.id.personal_lay);
		settingLayout = (RelativeLayout) rootView.findViewById(R.id.setting_lay);
		followLayout = (RelativeLayout) rootView.findViewById(R.id.support_lay);
		aboutLayout = (RelativeLayout) rootView.findViewById(R.id.about_lay);
		visitorsLayout = (RelativeLayout) rootView.findViewById(R.id.visitors_lay);
		vipCenterLayout = (RelativeLayout) rootView.findViewById(R.id.vip_center_lay);
		idCardLayout = (RelativeLayout) rootView.findViewById(R.id.id_card_lay);
		appDownloadLayout = (RelativeLayout) rootView.findViewById(R.id.app_download_lay);
		makeMoneyLayout = (LinearLayout) rootView.findViewById(R.id.make_money_lay);
		idCardSuccessText = (TextView) rootView.findViewById(R.id.id_card_success_text);
		idCardEnterIcon = (ImageView) rootView.findViewById(R.id.id_card_personal_enter);
		vipTag = (TextView) rootView.findViewById(R.id.vip_tag);
		beansCoinLayout = (RelativeLayout) rootView.findViewById(R.id.my_beans_coin_lay);
		visitorsNum = (TextView) rootView.findViewById(R.id.visitors_num);
		flowerLayout = (RelativeLayout) rootView.findViewById(R.id.flower_lay);
		datingLayout = (RelativeLayout) rootView.findViewById(R.id.my_dating_lay);
		datingNum = (TextView) rootView.findViewById(R.id.dating_num);

		rechargeLayout = (LinearLayout) rootView.findViewById(R.id.recharge_lay);
	}

	/**
	 * Each tappable row routes to onClick, which dispatches on the view id.
	 */
	private void setListeners() {
		profileLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		followLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		visitorsLayout.setOnClickListener(this);
		vipCenterLayout.setOnClickListener(this);
		headPortrait.setOnClickListener(this);
		idCardLayout.setOnClickListener(this);
		beansCoinLayout.setOnClickListener(this);
		flowerLayout.setOnClickListener(this);
		datingLayout.setOnClickListener(this);
		appDownloadLayout.setOnClickListener(this);
		// These registrations happen once per fragment instance, because setListeners runs only on
		// the first onCreateView. onDestroy removes all three.
		UserNotifier.getInstance().addListener(this);
		LogoutNotifier.getInstance().setListener(this);
		RefreshNotifier.getInstance().addListener(this);
	}

	/**
	 * Redraws all user-dependent views from the current AppConfig user. The user is read again on
	 * each access, so changes made elsewhere before a call show up.
	 */
	private void refreshUserInfo() {
		userName.setText(AppConfig.getUser().nickname);
		updateVipTag();
		// The recharge entry shows when channelStatus is 0 or when the user's latestVCode differs
		// from this build's version code. For example, channelStatus 1 with latestVCode 12 and
		// version code 12 hides it, and the same values with version code 13 show it.
		if (AppConfig.getUser().channelStatus == 0 || AppConfig.getUser().latestVCode != AppConfig.getVersionCode()) {
			rechargeLayout.setVisibility(View.VISIBLE);
		} else {
			rechargeLayout.setVisibility(View.GONE);
		}
		// The stored avatar value is turned into a full URL by ImageUrls.getOssImageUrl before
		// Fresco loads it.
		headPortrait.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(AppConfig.getUser().avatarUrl)));
		updateIdCardStatus();
		// Badges appear only for positive counts; a count of zero or less hides them.
		if (AppConfig.getUser().visitorsUnreadNum > 0) {
			visitorsNum.setVisibility(View.VISIBLE);
			visitorsNum.setText(String.valueOf(AppConfig.getUser().visitorsUnreadNum));
		} else {
			visitorsNum.setVisibility(View.GONE);
		}
		if (AppConfig.getUser().datingUnreadNum > 0) {
			datingNum.setVisibility(View.VISIBLE);
			datingNum.setText(String.valueOf(AppConfig.getUser().datingUnreadNum));
		} else {
			datingNum.setVisibility(View.GONE);
		}
		// The make-money block is hidden on every redraw, whatever the user's state.
		makeMoneyLayout.setVisibility(View.GONE);
	}

	/**
	 * Shared by refreshUserInfo and onRefresh, so a membership change can update the tag without a
	 * full redraw.
	 */
	private void updateVipTag() {
		if (AppConfig.getUser().isMember) {
			vipTag.setVisibility(View.VISIBLE);
		} else {
			vipTag.setVisibility(View.GONE);
		}
	}

	/**
	 * Statuses 1 and 2 show their text without the enter icon. For 0 and 3 the text is hidden and
	 * the enter icon shown, as re-upload is allowed.
	 */
	private void updateIdCardStatus() {
		//审核状态 1:审核中; 2:审核通过; 0、3：可重新上传
		if (AppConfig.getUser().idCardStatus == 2) {
			idCardSuccessText.setText(R.string.authenticate_success);
			idCardSuccessText.setVisibility(View.VISIBLE);
			idCardEnterIcon.setVisibility(View.GONE);
		} else if (AppConfig.getUser().idCardStatus == 1) {
			idCardSuccessText.setText(R.string.authenticate_in);
			idCardSuccessText.setVisibility(View.VISIBLE);
			idCardEnterIcon.setVisibility(View.GONE);
		} else {
			idCardSuccessText.setVisibility(View.GONE);
			idCardEnterIcon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refresh events touch only the member tag.
	 */
	@Override
	public void onRefresh() {
		updateVipTag();
	}

	/**
	 * A null user, or an event for another uid, is ignored. A match on the signed-in uid triggers
	 * a full refreshUserInfo.
	 */
	@Override
	public void onUserChanged(User user) {
		if (user != null) {
			if (user.uid == AppConfig.getUser().uid) {
				refreshUserInfo();
			}
		}
	}

	/**
	 * After logout only the ID-card row is redrawn, from whatever idCardStatus AppConfig holds at
	 * that moment.
	 */
	@Override
	public void onLogout() {
		updateIdCardStatus();
	}

	@Override
	public void onClick(View v) {
		// One Intent is built per tap and given a target class by the matching case. Unmatched ids
		// fall to default and start nothing.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.visitors_lay:
				intent.setClass(getActivity(), VisitorsActivity.class);
				startActivity(intent);
				// The visitors badge is hidden on tap only for members; for non-members it stays.
				// In both cases the stored unread count is left unchanged, so the next
				// refreshUserInfo can show the badge again.
				if (AppConfig.getUser().isMember) {
					visitorsNum.setVisibility(View.GONE);
				}
				break;
			case R.id.personal_lay:
				intent.setClass(getActivity(), MyProfileActivity.class);
				startActivity(intent);
				break;
			case R.id.head_portrait_image:
				// Type 1 is passed as given to getOssImageUrlByType, and the resulting URL is sent
				// under the image_url extra.
				String url = ImageUrls.getOssImageUrlByType(AppConfig.getUser().avatarUrl, 1);
				intent.setClass(getActivity(), PhotoViewActivity.class);
				intent.putExtra("image_url", url);
				startActivity(intent);
				break;
			case R.id.vip_center_lay:
				intent.setClass(getActivity(), MemberCenterActivity.class);
				startActivity(intent);
				break;
			case R.id.my_beans_coin_lay:
				intent.setClass(getActivity(), MyBeansCoinActivity.class);
				startActivity(intent);
				break;
			case R.id.id_card_lay:
				// Only statuses 0 and 3 open the upload screen. A tap while the card is under
				// review (1) or approved (2) does nothing.
				if (AppConfig.getUser().idCardStatus == 0 || AppConfig.getUser().idCardStatus == 3) {
					intent.setClass(getActivity(), UploadIdCardActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.support_lay:
				intent.setClass(getActivity(), FollowActivity.class);
				startActivity(intent);
				break;
			case R.id.flower_lay:
				intent.setClass(getActivity(), MyFlowersActivity.class);
				startActivity(intent);
				break;
			case R.id.my_dating_lay:
				intent.setClass(getActivity(), MyDatingActivity.class);
				startActivity(intent);
				// The dating badge is cleared for every user, and the count on the shared user
				// object is set to 0, so a later refreshUserInfo keeps it hidden.
				datingNum.setVisibility(View.GONE);
				AppConfig.getUser().datingUnreadNum = 0;
				break;
			case R.id.app_download_lay:
				intent.setClass(getActivity(), MakeMoneyActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_lay:
				intent.setClass(getActivity(), SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.about_lay:
				intent.setClass(getActivity(), AboutActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// These steps run on the first call only: inflate with no parent, then bind, wire and
		// fill. The order matters because each step uses fields set by the step before.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_personal, null);
			bindViews();
			setListeners();
			refreshUserInfo();
		}
		// A reused view may still be attached to the container it was added to earlier. It is
		// detached here so it can be added again without Android rejecting a child that already
		// has a parent.
		ViewGroup parent = (ViewGroup)rootView.getParent();  
        if (parent != null) {  
        	parent.removeView(rootView);  
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.tab_persona);
		// The action bar is shown and given this tab's title on every call, not only the first, so
		// returning to the tab restores them.
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in setListeners.
		UserNotifier.getInstance().removeListener(this);
		LogoutNotifier.getInstance().setListener(null);
		RefreshNotifier.getInstance().removeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses the same class-name key as onPageStart in onResume, so the analytics start and end
		// match.
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
	}
}
