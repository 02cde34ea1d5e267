/*
 * Hosts the app's four-tab home screen and, when created, starts the background setup the session
 * relies on. onCreate builds the tabs and registers this activity as the singleton unread and
 * push-token listener. It fires price, flower and sticker fetches whose callbacks replace shared
 * lists in AppConfig, and starts three push SDKs whose tokens all funnel into onPushTokenReceived.
 * A one-shot location fix feeds onLocationChanged, which uploads the city and then chains a dating
 * lookup, a nearby POI search per result and a preset creation, falling back to an IP lookup when
 * the city is missing. onDestroy clears the singleton listeners and the location client.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.AMapPoiSearch;
import com.calnelin.miyuan.api.BeansCoinPriceFetcher;
import com.calnelin.miyuan.api.DatingPresetApi;
import com.calnelin.miyuan.api.FlowerList;
import com.calnelin.miyuan.api.IpLocation;
import com.calnelin.miyuan.api.LocateDatingFetcher;
import com.calnelin.miyuan.api.MemberPriceListApi;
import com.calnelin.miyuan.api.PushTokenUploader;
import com.calnelin.miyuan.api.StickerPacksApi;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.event.ConversationManager;
import com.calnelin.miyuan.event.PushTokenDispatcher;
import com.calnelin.miyuan.fragment.ConversationFragment;
import com.calnelin.miyuan.fragment.DiscoverFragment;
import com.calnelin.miyuan.fragment.EncountersFragment;
import com.calnelin.miyuan.fragment.PersonalFragment;
import com.calnelin.miyuan.model.AMapIPLocation;
import com.calnelin.miyuan.model.AMapPoi;
import com.calnelin.miyuan.model.BeansCoinPrice;
import com.calnelin.miyuan.model.Flower;
import com.calnelin.miyuan.model.LocateDatingResult;
import com.calnelin.miyuan.model.MemberPrice;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.service.GetuiIntentService;
import com.calnelin.miyuan.service.GetuiPushService;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.List;
import java.util.Random;

/**
 * Implements the three listener interfaces so the singletons and the location client can call back
 * into the activity; the registrations made in onCreate are undone in onDestroy.
 */
public class MainActivity extends BaseActivity
        implements AMapLocationListener, ConversationManager.UnreadListener, PushTokenDispatcher.PushCallback {

    /**
     * Set in setupTabs; updateUnreadBadge, onKeyDown and onNewIntent all use it, so setupTabs must
     * run before any of them.
     */
    private FragmentTabHost tabHost;

    /**
     * Read once from the "is_from_new_register" extra in initData; true shows the personal-info
     * prompt.
     */
    boolean isFromNewRegister = false;

    /**
     * Index into the tab order of the tabs array, 0 (encounters) to 3 (personal), taken from the
     * "current_tab" extra and defaulting to 0.
     */
    private int currentTab;

    /**
     * tabTitle tabFragment, tabIcon
     */
    private static final TabInfo tabs[] = {
            new TabInfo(R.string.tab_encounters, EncountersFragment.class, R.drawable.main_tab_encounters_selector),
            new TabInfo(R.string.tab_discover, DiscoverFragment.class, R.drawable.main_tab_discover_selector),
            new TabInfo(R.string.tab_message, ConversationFragment.class, R.drawable.main_tab_message_selector),
            new TabInfo(R.string.tab_persona, PersonalFragment.class, R.drawable.main_tab_personal_selector),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initToolbar();

        // Tabs must exist before updateUnreadBadge below, which looks up the badge inside the tab
        // view at index 2.
        setupTabs(); // 添加fragment到tabcontent
        // Registers before the push setup so that tokens delivered through PushTokenDispatcher
        // reach this activity; initMiPush and initXgPush also call onPushTokenReceived directly.
        registerCallbacks();
        initData();

        updateUnreadBadge();

        checkXiaomiUpdate();

        initGetuiPush();

        initMiPush();

        initXgPush();

        // 检查照片审核是否通过, 不通过显示重新上传
        if (AppConfig.getUser().avatarStatus == 2 && AppConfig.isVisible()) {
            // Shown only when the avatar status is 2 and the AppConfig visibility flag is set;
            // clearing the flag right after keeps the prompt from returning while the flag stays
            // false.
            showFaceCheckTips();
            AppConfig.setVisible(false);
        }

        // 地图
        startLocation();

        // Runs last in onCreate, so it saves the user as it is now, before the asynchronous
        // location and push callbacks fill in coordinates and tokens.
        uploadUserInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clearing both singleton listeners stops them calling into a destroyed activity; the
            // try block keeps a failure here from escaping onDestroy.
            ConversationManager.getInstance().setUnreadListener(null);
            PushTokenDispatcher.getInstance().setPushCallback(null);

            // The client exists only after startLocation; nulling both fields after onDestroy
            // marks them released.
            if (null != locationClient) {
                locationClient.onDestroy();
                locationClient = null;
                locationOption = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not finish the activity: the task moves behind other apps and the first tab is
        // selected, so the next return opens on encounters. Returning true consumes the key so the
        // default finish never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            moveTaskToBack(false);
            tabHost.setCurrentTab(0);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private View createTabView(int idx) {
        // Builds one tab indicator from tabs[idx], with the icon placed above the label as the top
        // compound drawable.
        View tabView = View.inflate(this, R.layout.tab_indicator_view, null);
        TextView tabItem = (TextView) tabView.findViewById(R.id.tab_item);
        // From LOLLIPOP_MR1 on, the two-argument getDrawable is used with a null theme; older
        // releases take the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            tabItem.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(tabs[idx].iconRes, null), null, null);
        } else {
            tabItem.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(tabs[idx].iconRes), null, null);
        }
        tabItem.setText(tabs[idx].titleRes);
        return tabView;
    }

    /**
     * 新版本提示弹框
     */
    @SuppressWarnings("deprecation")
    private void showUpdateDialog(final com.xiaomi.market.sdk.UpdateResponse updateInfo) {
        // Update prompt fed by the Xiaomi update listener; it cannot be cancelled by back or an
        // outside tap, so the user must press one of the two buttons.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.discover_new_version));
        SpannableString ss = new SpannableString(updateInfo.updateLog);
        // The span colors the whole update log, from 0 to its length, in the gray text color.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)), 0, ss.length(), 0);

        dialogBuilder.setMessage(ss);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // arrange() hands the update over to the Xiaomi update agent; the dialog itself
                // does nothing more.
                com.xiaomi.market.sdk.XiaomiUpdateAgent.arrange();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Serializes the current AppConfig user to a JSON string with Gson and stores it through
     * PreferenceHelper.
     */
    private void uploadUserInfo() {
        PreferenceHelper.setUserInfo(this, new Gson().toJson(AppConfig.getUser()));
    }

    /**
     * Created in startLocation and released in onDestroy; null before and after.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    private void startLocation() {
        // Uses the application context so the client does not hold a reference to this activity.
        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为低功耗模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        // The fix arrives in onLocationChanged on this activity.
        locationClient.setLocationListener(this);
        // 单次定位
        locationOption.setOnceLocation(true);
        // Address fields are needed because onLocationChanged reads city and province and falls
        // back to an IP lookup when either is empty.
        locationOption.setNeedAddress(true);
        // 定位参数
        locationClient.setLocationOption(locationOption);
        // With once-location set, the client delivers a single fix.
        locationClient.startLocation();
    }

    private void showFaceCheckTips() {
        // Prompt for a rejected avatar: the positive button opens SettingPersonalInfoActivity to
        // replace it, the negative one only dismisses.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.tips);
        dialogBuilder.setMessage(R.string.face_check_tips);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, SettingPersonalInfoActivity.class);
                startActivity(intent);
            }
        });
        dialogBuilder.show();
    }

    private void initGetuiPush() {
        // Getui starts with the custom push and intent services on the application context; any
        // SDK exception is printed and swallowed so startup continues.
        try {
            /// init push manager with custom push service
            PushManager.getInstance().initialize(this.getApplicationContext(), GetuiPushService.class);
            // register intent service for timely message.
            PushManager.getInstance().registerPushIntentService(this.getApplicationContext(),
                    GetuiIntentService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMiPush() {
        try {
            if (AppConfig.isMainProcess(this)) {
                // A cached registration id is handed straight to onPushTokenReceived as type 2;
                // with none, registerPush starts registration and this method delivers no token
                // itself.
                String regId = MiPushClient.getRegId(this);
                if (!TextUtils.isEmpty(regId)) {
                    onPushTokenReceived(2, regId);
                } else {
                    MiPushClient.registerPush(getApplicationContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initXgPush() {
        try {
            // Registers with the user's uid as the account; the token arrives asynchronously in
            // onSuccess and is passed on as type 3, while failures are ignored.
            XGPushManager.registerPush(this.getApplicationContext(), String.valueOf(AppConfig.getUser().uid),
                    new XGIOperateCallback() {

                        @Override
                        public void onFail(Object data, int errCode, String msg) {
                        }

                        @Override
                        public void onSuccess(Object data, int flag) {
                            onPushTokenReceived(3, String.valueOf(data));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkXiaomiUpdate() {
        try {
            // 更新提示
            com.xiaomi.market.sdk.XiaomiUpdateAgent.setUpdateAutoPopup(false);
            // Auto popup is off, so this listener decides what to show: only status 0 opens
            // showUpdateDialog, and every other status is ignored.
            com.xiaomi.market.sdk.XiaomiUpdateAgent.setUpdateListener(new com.xiaomi.market.sdk.XiaomiUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus, com.xiaomi.market.sdk.UpdateResponse updateInfo) {
                    switch (updateStatus) {
                        case 0:
                            showUpdateDialog(updateInfo);
                            break;
                        default:
                            break;
                    }
                }
            });
            // Starts the check; the result comes back through the listener above.
            com.xiaomi.market.sdk.XiaomiUpdateAgent.update(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerCallbacks() {
        // Both singletons keep this activity as their callback until onDestroy sets them to null.
        ConversationManager.getInstance().setUnreadListener(this);
        PushTokenDispatcher.getInstance().setPushCallback(this);
    }

    private void initData() {

        // A missing extra reads as false, so a normal launch skips the prompt.
        isFromNewRegister = getIntent().getBooleanExtra("is_from_new_register", false);

        if (isFromNewRegister) {
            showPersonalInfoDialog();
        }

        // The fetches below run independently and each callback writes only its own AppConfig list
        // or the sticker table, so their order does not matter.
        new StickerPacksCallback().fetchStickerPacks(0, 0, 2);

        // The same member price API is called with 0 and 1; the 0 reply fills getMemberPrices and
        // the 1 reply fills getMemberPriceList.
        new VipPriceCallback().fetchMemberPrices(0);

        new MemberPriceCallback().fetchMemberPrices(1);

        new BeansCoinPriceCallback().fetchBeansCoinPrices();

        new FlowerCallback().requestFlowerList();

    }

    private void setupTabs() {
        // FragmentTabHost needs the android.R.id.tabhost id, and setup must run before addTab; the
        // tab fragments are placed in realtabcontent.
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        for (int i = 0; i < tabs.length; i++) {
            // Each tab's tag is its localized title, and the fragment is given by class so the
            // host creates it when the tab is first shown.
            TabSpec tabSpec = tabHost.newTabSpec(getString(tabs[i].titleRes)).setIndicator(createTabView(i));
            tabHost.addTab(tabSpec, tabs[i].fragmentClass, null);
        }

        // Dividers are turned off on HONEYCOMB and later, where setShowDividers exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
        }

        // The extra picks the starting tab, 0 when absent; for example, 2 opens messages.
        currentTab = getIntent().getIntExtra("current_tab", 0);

        tabHost.setCurrentTab(currentTab);
    }

    private void showPersonalInfoDialog() {
        // Shown after a fresh registration; OK dismisses and opens SettingPersonalInfoActivity,
        // Cancel only dismisses, and the dialog cannot be cancelled any other way.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.setting_user_info_message);
        builder.setCancelable(false);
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
                Intent intent = new Intent(MainActivity.this, SettingPersonalInfoActivity.class);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Called from onCreate and again through the ConversationManager listener; it reads the total
     * from ConversationDao each time instead of taking a count. Index 2 is the message tab, whose
     * indicator layout holds the badge view.
     */
    @Override
    public void updateUnreadBadge() {
        TextView tvUnreadBadge = (TextView) tabHost.getTabWidget().getChildTabViewAt(2)
                .findViewById(R.id.unread_message_num);
        int unreadCount = ConversationDao.getTotalUnread();
        if (unreadCount > 0) {
            tvUnreadBadge.setBackgroundResource(R.mipmap.tips_newmessage);
            tvUnreadBadge.setVisibility(View.VISIBLE);
            tvUnreadBadge.setText(String.valueOf(unreadCount));

            RelativeLayout.LayoutParams unreadMessageParams = (RelativeLayout.LayoutParams) tvUnreadBadge
                    .getLayoutParams();

            // Counts from 1 to 99 get a left margin of -8dp so the badge overlaps the icon, plus a
            // 3dp top margin.
            unreadMessageParams.setMargins(-DisplayUtil.dpToPx(this, 8), DisplayUtil.dpToPxVertical(this, 3), 0, 0);
            tvUnreadBadge.setLayoutParams(unreadMessageParams);

            // Above 99 the margin widens to -12dp and a wider background shows "99+"; for example,
            // 150 unread shows "99+" while 42 shows "42".
            if (unreadCount > 99) {
                unreadMessageParams.setMargins(DisplayUtil.dpToPx(this, -12), DisplayUtil.dpToPxVertical(this, 3), 0,
                        0);
                tvUnreadBadge.setBackgroundResource(R.mipmap.tips_newmessage_ninetynine);
                tvUnreadBadge.setText("99+");
            }
            // Applied again so the widened margin for large counts takes effect.
            tvUnreadBadge.setLayoutParams(unreadMessageParams);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            tvUnreadBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The type selects the push service: this class passes 2 from initMiPush and 3 from
     * initXgPush, and the method is also the PushTokenDispatcher callback. Empty tokens are
     * dropped, and any exception is printed so a push failure never reaches the caller.
     */
    @Override
    public void onPushTokenReceived(int type, String token) {
        try {
            if (!TextUtils.isEmpty(token)) {

                if (type == 1) { //个推
                    // With a logged-in uid, the uid becomes the Getui alias and the sex becomes a
                    // single tag, 1 giving "Male" and any other value "Female".
                    if (null != AppConfig.getUser() && AppConfig.getUser().uid > 0) {
                        PushManager.getInstance().bindAlias(MainActivity.this, String.valueOf(AppConfig.getUser().uid));

                        String[] tagArr = {AppConfig.getUser().sex == 1 ? "Male" : "Female"};
                        Tag[] tagParam = new Tag[tagArr.length];
                        for (int i = 0; i < tagArr.length; i++) {
                            Tag tag = new Tag();
                            tag.setName(tagArr[i]);
                            tagParam[i] = tag;
                        }
                        // The current time in milliseconds serves as the serial string for this
                        // tag call.
                        PushManager.getInstance().setTag(MainActivity.this, tagParam, "" + System.currentTimeMillis());
                    }
                    // Unlike types 2 and 3, this upload check sits outside the uid guard. A token
                    // is uploaded only when it differs from the one cached on the user, and the
                    // cache is then updated, so repeated deliveries of the same token send
                    // nothing.
                    if (TextUtils.isEmpty(AppConfig.getUser().getui) || !AppConfig.getUser().getui.equals(token)) {
                        new PushTokenUploader().pushToken("getui", token);
                        AppConfig.getUser().getui = token;
                    }
                } else if (type == 2) { //小米推送
                    if (null != AppConfig.getUser() && AppConfig.getUser().uid > 0) {
                        MiPushClient.setAlias(MainActivity.this, String.valueOf(AppConfig.getUser().uid), null);
                        MiPushClient.subscribe(MainActivity.this,
                                AppConfig.getUser().sex == 1 ? "Male" : "Female", null);
                        // Same cache check as for Getui, but here it runs only for a logged-in
                        // uid.
                        if (TextUtils.isEmpty(AppConfig.getUser().mipush) || !AppConfig.getUser().mipush.equals(token)) {
                            new PushTokenUploader().pushToken("mipush", token);
                            AppConfig.getUser().mipush = token;
                        }
                    }
                } else if (type == 3) { //信鸽推送
                    if (null != AppConfig.getUser() && AppConfig.getUser().uid > 0) {
                        // XG gets only the sex tag; its account was already bound to the uid in
                        // initXgPush.
                        XGPushManager.setTag(MainActivity.this,
                                AppConfig.getUser().sex == 1 ? "Male" : "Female");
                        if (TextUtils.isEmpty(AppConfig.getUser().xgpush) || !AppConfig.getUser().xgpush.equals(token)) {
                            new PushTokenUploader().pushToken("xgpush", token);
                            AppConfig.getUser().xgpush = token;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Immutable description of one tab; its position in the tabs array is its tab index.
     */
    private static class TabInfo {
        final int titleRes;
        final Class<?> fragmentClass;
        final int iconRes;

        TabInfo(int titleRes, Class<?> fragmentClass, int iconRes) {
            this.titleRes = titleRes;
            this.fragmentClass = fragmentClass;
            this.iconRes = iconRes;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (null != location) {

            try {
                // If either the city or the province is empty, both come from an IP lookup
                // instead, and no coordinates are stored.
                if (TextUtils.isEmpty(location.getCity()) || TextUtils.isEmpty(location.getProvince())) {
                    new IpLocationCallback().requestLocation();
                } else {
                    // Coordinates are stored on the user before the upload because the later
                    // nearby search in DatingResultCallback reads them back from AppConfig.
                    AppConfig.getUser().longitude = location.getLongitude();
                    AppConfig.getUser().latitude = location.getLatitude();
                    AppConfig.getUser().locationAddress = location.getAddress();

                    new DatingResultCallback().uploadLocation(location.getCity(), location.getProvince(),
                            location.getCountry(), location.getDistrict(), location.getStreet(), location.getLongitude(),
                            location.getLatitude());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class IpLocationCallback extends IpLocation {

        @Override
        public void onSuccess(AMapIPLocation res) {
            try {
                // Status "1" with both city and province present counts as success. The upload
                // goes through a plain LocateDatingFetcher with empty district fields and 0,0
                // coordinates, so no POI search or preset follows.
                if (res.status.equals("1") && !TextUtils.isEmpty(res.city) && !TextUtils.isEmpty(res.province)) {
                    new LocateDatingFetcher().uploadLocation(res.city, res.province, "", "", "", 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both price callbacks replace the shared list only when the reply is non-empty, so an empty
     * or null answer keeps the last cached prices.
     */
    class VipPriceCallback extends MemberPriceListApi {

        @Override
        public void onSuccess(List<MemberPrice> prices) {
            try {

                if (null != prices && prices.size() > 0) {
                    AppConfig.getMemberPrices().clear();
                    AppConfig.getMemberPrices().addAll(prices);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class MemberPriceCallback extends MemberPriceListApi {

        @Override
        public void onSuccess(List<MemberPrice> prices) {
            try {

                if (null != prices && prices.size() > 0) {
                    AppConfig.getMemberPriceList().clear();
                    AppConfig.getMemberPriceList().addAll(prices);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class BeansCoinPriceCallback extends BeansCoinPriceFetcher {

        @Override
        public void onSuccess(List<BeansCoinPrice> prices) {
            try {

                if (null != prices && prices.size() > 0) {
                    AppConfig.getBeansCoinPrices().clear();
                    AppConfig.getBeansCoinPrices().addAll(prices);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns each located dating result into a nearby POI search around the user's stored
     * coordinates, with the result's type as the search type; one DatingPoiCallback per result
     * keeps each search tied to its result.
     */
    class DatingResultCallback extends LocateDatingFetcher {

        @Override
        public void onSuccess(List<LocateDatingResult> results) {
            if (null != results && !results.isEmpty()) {
                for (int i = 0; i < results.size(); i++) {
                    LocateDatingResult result = results.get(i);
                    new DatingPoiCallback(result).searchNearby(AppConfig.getUser().longitude,
                            AppConfig.getUser().latitude, result.type);
                }
            }
        }
    }

    class DatingPoiCallback extends AMapPoiSearch {
        private LocateDatingResult datingResult;

        DatingPoiCallback(LocateDatingResult datingResult) {
            this.datingResult = datingResult;
        }

        @Override
        public void onSuccess(List<AMapPoi> pois) {
            try {

                if (null != pois && !pois.isEmpty()) {

                    int max = pois.size();
                    int min = 0;
                    Random random = new Random();
                    // Picks one POI at random: nextInt(max) gives 0 to max-1, the modulo by max+1
                    // leaves it unchanged and adding min adds 0, so with 5 POIs the index is 0 to
                    // 4.
                    int index = random.nextInt(max) % (max - min + 1) + min;

                    AMapPoi poi = pois.get(index);
                    // The POI location is parsed as "longitude,latitude", in that order.
                    String[] coordinates = poi.location.split(",");
                    double longitude = Double.parseDouble(coordinates[0]);
                    double latitude = Double.parseDouble(coordinates[1]);

                    // Creates a preset from the result's message, project and times plus the
                    // chosen POI's name and position; only failures are handled, by showing their
                    // message as a toast.
                    new DatingPresetApi() {
                        @Override
                        public void onFailure(String message) {
                            ToastUtil.showToast(message);
                        }
                    }.createDatingPreset(this.datingResult.leaveMessage,
                            this.datingResult.project, this.datingResult.datingTime, this.datingResult.createTime,
                            poi.name, longitude, latitude);
                }

            } catch (Exception e) {
                // A location string that fails to parse ends here, and no preset is created.
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures show as a toast; a non-empty reply is written to the local sticker table through
     * StickerPackDao.
     */
    class StickerPacksCallback extends StickerPacksApi {

        @Override
        public void onFailure(String message) {
            ToastUtil.showToast(message);
        }

        @Override
        public void onSuccess(List<StickerPacks> stickerPacks) {
            if (null != stickerPacks && !stickerPacks.isEmpty()) {
                StickerPackDao.insertAll(stickerPacks);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when a new intent reaches the running activity; the tab is re-selected from it,
        // falling back to 0 when the extra is missing.
        currentTab = intent.getIntExtra("current_tab", 0);
        tabHost.setCurrentTab(currentTab);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume for Umeng session statistics.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    class FlowerCallback extends FlowerList {

        @Override
        public void onSuccess(List<Flower> flowers) {
            // Same rule as the price callbacks: the shared flower list is replaced only by a
            // non-empty reply.
            if (null != flowers && flowers.size() > 0) {
                AppConfig.getFlowers().clear();
                AppConfig.getFlowers().addAll(flowers);
            }
        }

    }
}
