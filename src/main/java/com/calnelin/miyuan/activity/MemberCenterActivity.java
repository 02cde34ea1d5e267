/*
 * Membership purchase screen. It shows the user's avatar, nickname and membership status, plus a
 * price list taken from the AppConfig cache or fetched from the server. Tapping a price opens a
 * dialog to choose a pay channel and then creates an order on the server. OrderHandler starts
 * either Alipay on a background thread, whose result returns through PayResultHandler on the main
 * thread, or WeChat Pay, whose result arrives through PayCallbackHolder in onPayResult. After a
 * reported success, MemberStatusHandler asks the server for the order's status. It then copies
 * membership and deadline into the shared user, refreshes this screen, notifies other listeners
 * through RefreshNotifier and shows the plan's success tip. The WeChat path relies on orderSn
 * being saved before the request, because its callback carries only an error code.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.MemberPriceAdapter;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.RefreshNotifier;
import com.calnelin.miyuan.event.PayCallbackHolder;
import com.calnelin.miyuan.api.MemberPayStatusApi;
import com.calnelin.miyuan.api.MemberPriceListApi;
import com.calnelin.miyuan.api.MemberOrderCreator;
import com.calnelin.miyuan.model.MemberPayStatus;
import com.calnelin.miyuan.model.MemberPrice;
import com.calnelin.miyuan.model.OrderPay;
import com.calnelin.miyuan.model.PayResult;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.preference.DisplayUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MemberCenterActivity extends BaseActivity implements PayCallbackHolder.PayResultListener {
    private ListView priceList;
    private MemberPriceAdapter priceAdapter;
    /**
     * Backs priceAdapter; it is filled either from the AppConfig cache or from the server
     * response.
     */
    private List<MemberPrice> priceItems;
    private SimpleDraweeView avatar;
    private TextView nickname;
    private TextView memberInfo;
    private ImageView vipBanner;
    private TextView vipTag;
    /**
     * Saved by launchWxPay for onPayResult, because the WeChat callback carries no order number;
     * the Alipay path passes the number in the message bundle instead.
     */
    private String orderSn;

    /**
     * Created with the application context when the activity is constructed, so it is available
     * before onCreate runs.
     */
    final com.tencent.mm.opensdk.openapi.IWXAPI wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(MyApplication.getInstance(), null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_center);

        // init Toolbar
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        initViews();
        loadData();

        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    private void initViews() {
        avatar = (SimpleDraweeView) findViewById(R.id.avatar);
        nickname = (TextView) findViewById(R.id.nickname);
        memberInfo = (TextView) findViewById(R.id.member_info);
        priceList = (ListView) findViewById(R.id.member_price_list);

        vipBanner = (ImageView) findViewById(R.id.vip_list_banner);
        vipTag = (TextView) findViewById(R.id.vip_tag);


        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the image's width and height are read into options
            // and no bitmap is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.mipmap.vip_list_banner, options);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vipBanner.getLayoutParams();
            params.width = DisplayUtil.getScreenWidth(this);
            // Height is the screen width divided by the image's aspect ratio. For example, a
            // 750×300 image on a 1080 px screen gives a ratio of 2.5 and a height of 432.
            params.height = (int)(params.width / ((double)options.outWidth / options.outHeight));
            vipBanner.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadData() {
        priceItems = new ArrayList<>();

        avatar.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(AppConfig.getUser().avatarUrl)));
        nickname.setText(AppConfig.getUser().nickname);

        // The membership text and VIP tag depend only on AppConfig's user, so they are set before
        // the price list exists.
        refreshMembership();

        // Anonymous subclass that sends taps on a price row to the pay channel dialog; rows whose
        // item is null are ignored.
        priceAdapter = new MemberPriceAdapter(this, priceItems) {
            @Override
            public void onPriceClick(int index) {
                MemberPrice price = (MemberPrice) priceAdapter.getItem(index);
                if (price != null) {
                    showPayChannelDialog(price);
                }
            }
        };

        priceList.setAdapter(priceAdapter);

        // Cached prices are shown immediately without a request; otherwise a loading dialog stays
        // up until PriceListHandler answers.
        if (AppConfig.getMemberPrices() != null && AppConfig.getMemberPrices().size() > 0) {
            priceItems.clear();
            priceItems.addAll(AppConfig.getMemberPrices());
            priceAdapter.notifyDataSetChanged();
        } else {
            LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_load_data);
            new PriceListHandler().fetchMemberPrices(0);
        }
    }

    private void refreshMembership() {
        if (AppConfig.getUser().isMember) {
            // deadline is treated as epoch milliseconds and formatted with DateUtil's date
            // pattern.
            memberInfo.setText(String.format(getString(R.string.memebr_deadline),
                DateUtil.formatDate(new Date(AppConfig.getUser().deadline), DateUtil.dateFormat)));
            vipTag.setVisibility(View.VISIBLE);
        } else {
            memberInfo.setText(R.string.no_member_tips);
            vipTag.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the price whose id equals the paid memberId and shows its paySuccessTips. If there is
     * no match or the tip is empty, no dialog appears, and any exception is only logged.
     */
    private void showPaySuccessTips(MemberPayStatus status) {
        try {
            String tips = "";
            for (int i = 0; i < priceItems.size(); i++) {
                MemberPrice p = priceItems.get(i);
                if (status.memberId == p.id) {
                    tips = p.paySuccessTips;
                    break;
                }
            }

            if (!TextUtils.isEmpty(tips)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.tips);

                SpannableString spannableString = new SpannableString(tips);
                spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_text)),
                        0, spannableString.length(), 0);
                builder.setMessage(spannableString);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 显示支付对话框
     */
    private void showPayChannelDialog(final MemberPrice item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pay_method);

        // Row 0 maps to alipay and row 1 to wxpay. For WeChat, installation is checked before any
        // order is created, and the dialog returns early if the app is missing.
        builder.setItems(getResources().getStringArray(R.array.pay_channels), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String payPlatform = "";
                switch (which) {
                    case 0:
                        payPlatform = "alipay";
                        break;
                    case 1:
                        payPlatform = "wxpay";
                        if (!wxApi.isWXAppInstalled()) {
                            ToastUtil.showToast(R.string.no_install_wx);
                            return;
                        }
                        break;
                }

                LoadingDialog.getInstance(MemberCenterActivity.this).showMessage(R.string.dialog_request_create_order);
                // The server creates the order for this price and platform, and OrderHandler
                // continues the flow with the returned pay info.
                new OrderHandler().createMemberOrder(item.id, payPlatform);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * WX支付处理
     * @param info
     */
    private void launchWxPay(String info, String orderSn) {
        // Stored before the request is sent, because onPayResult needs it to query the server.
        this.orderSn = orderSn;

        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        // payInfo is a JSON object whose values are all strings, and the request fields below are
        // read from it by key.
        Map otoMap = gson.fromJson(info, type);

        com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
        req.appId = (String) otoMap.get("appid");
        req.partnerId = (String) otoMap.get("mch_id");
        req.prepayId = (String) otoMap.get("prepay_id");
        // WeChat Pay expects this fixed package value in app payment requests.
        req.packageValue = "Sign=WXPay";
        req.nonceStr = (String) otoMap.get("nonce_str");
        req.timeStamp = (String) otoMap.get("timeStamp");
        req.sign = (String) otoMap.get("appSign");
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.sendReq(req);
    }

    private PayResultHandler payHandler = new PayResultHandler(this);
    /**
     * Created during construction on the main thread, so messages sent from the Alipay thread are
     * handled on the main thread. The activity is held through a WeakReference.
     */
    private class PayResultHandler extends Handler {
        private final WeakReference<MemberCenterActivity> activityRef;

        public PayResultHandler(MemberCenterActivity activity) {
            activityRef = new WeakReference<MemberCenterActivity>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            MemberCenterActivity activity = activityRef.get();

            switch (msg.what) {
                // what 1 is the Alipay result sent by launchAlipay, with the raw result map in obj
                // and the order number in the data bundle.
                case 1: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String orderSn = msg.getData().getString("orderSn");
                    String resultStatus = payResult.getResultStatus();
                    // Alipay reports "9000" when payment succeeds. The membership is then looked
                    // up on the server for this order rather than taken from the client result
                    // alone.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 这里的处理应该再从服务器获取确认
                        ToastUtil.showToast(R.string.pay_success);

                        LoadingDialog.getInstance(activity).showMessage(R.string.dialog_request_query_pay_order);
                        new MemberStatusHandler().queryPayStatus(orderSn, "alipay");
                    } else {
                        // “8000”：支付结果待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showToast(R.string.pay_confirmation);
                        } else {
                            // 其他状态按支付失败处理
                            ToastUtil.showToast(R.string.pay_failure);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * 启动支付宝支付流程
     */
    private void launchAlipay(final String payInfo, final String orderSn) {
        // PayTask.payV2 blocks until the user finishes in the Alipay flow, so it runs on its own
        // thread; true asks the SDK to show its loading view.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(MemberCenterActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                Bundle bundle = new Bundle();
                bundle.putString("orderSn", orderSn);
                msg.setData(bundle);
                // Hands the result back to the main thread for toasts and the server query.
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onPayResult(int errCode) {
        if (errCode == 0) { // 支付成功
            ToastUtil.showToast(R.string.pay_success);
            LoadingDialog.getInstance(MemberCenterActivity.this).showMessage(R.string.dialog_request_query_pay_order);
            new MemberStatusHandler().queryPayStatus(orderSn, "wxpay");
        } else if (errCode == -1) { // 支付失败
            ToastUtil.showToast(R.string.pay_failure);
        } else if (errCode == -2) { // 取消支付
            ToastUtil.showToast(R.string.pay_cancel);
        }
    }

    /**
     * Closes the loading dialog and starts the client payment that matches the platform the server
     * returned; a null order does nothing.
     */
    class OrderHandler extends MemberOrderCreator {
        @Override
        public void onFailure(String errorMessage) {
            ToastUtil.showToast(errorMessage);
            LoadingDialog.getInstance(MemberCenterActivity.this).dismiss();
        }

        @Override
        public void onSuccess(OrderPay data) {
            LoadingDialog.getInstance(MemberCenterActivity.this).dismiss();
            if (data != null) {
                if (data.payPlatform.equals("alipay")) {
                    launchAlipay(data.payInfo, data.orderNum);
                } else if (data.payPlatform.equals("wxpay")) {
                    // WeChat installation is checked again before the pay request is launched.
                    if (wxApi.isWXAppInstalled()) {
                        launchWxPay(data.payInfo, data.orderNum);
                    } else {
                        ToastUtil.showToast(R.string.no_install_wx);
                    }
                }
            }
        }
    }

    class MemberStatusHandler extends MemberPayStatusApi {
        @Override
        public void onFailure(String errorMessage) {
            LoadingDialog.getInstance(MemberCenterActivity.this).dismiss();
            ToastUtil.showToast(errorMessage);
        }

        @Override
        public void onSuccess(MemberPayStatus data) {
            LoadingDialog.getInstance(MemberCenterActivity.this).dismiss();
            if (data != null) {
                // The server's status is written into the shared user object so other screens read
                // the new membership. RefreshNotifier then tells registered listeners to reload.
                AppConfig.getUser().isMember = data.isMember;
                AppConfig.getUser().deadline = data.deadline;
                refreshMembership();
                RefreshNotifier.getInstance().notifyRefresh();
                showPaySuccessTips(data);
            }
        }
    }

    class PriceListHandler extends MemberPriceListApi {
        @Override
        public void onFailure(String errorMessage) {
            ToastUtil.showToast(errorMessage);
            LoadingDialog.getInstance(MemberCenterActivity.this).dismiss();
        }

        @Override
        public void onSuccess(List<MemberPrice> list) {
            try {
                LoadingDialog.getInstance(MemberCenterActivity.this).dismiss();
                if (list != null && list.size() > 0) {
                    priceItems.clear();
                    priceItems.addAll(list);
                    // Also appended to the AppConfig cache so the next visit skips the request;
                    // any exception in this block is only logged.
                    AppConfig.getMemberPrices().addAll(list);
                    priceAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);

        // Registered on each resume and cleared in onDestroy, so WeChat results reach this screen
        // while it exists.
        PayCallbackHolder.getInstance().setPayResultListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PayCallbackHolder.getInstance().setPayResultListener(null);
    }
}
