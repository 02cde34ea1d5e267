/*
 * Sells a membership. The screen shows the user's avatar, nickname and membership state, and a
 * list of price plans to choose from. pay() creates an order through OrderCallback, which hands
 * the signed pay data to WeChat (wxPay) or Alipay (alipayPay). The WeChat result comes back
 * through PayCallbackHolder into onPayResult. The Alipay result comes back from a worker thread
 * through PayHandler. Both success paths ask MemberStatusCallback for the new status, which is
 * copied into AppConfig's user before the screen is refreshed. The price list is cached in
 * AppConfig and fetched only when that cache is empty.
 */
package com.calnelin.miyuan.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.MakeMoneyMemberPriceAdapter;
import com.calnelin.miyuan.api.MemberOrderCreator;
import com.calnelin.miyuan.api.MemberPayStatusApi;
import com.calnelin.miyuan.api.MemberPriceListApi;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.PayCallbackHolder;
import com.calnelin.miyuan.event.RefreshNotifier;
import com.calnelin.miyuan.model.MemberPayStatus;
import com.calnelin.miyuan.model.MemberPrice;
import com.calnelin.miyuan.model.OrderPay;
import com.calnelin.miyuan.model.PayResult;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MakeMoneyVipFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, PayCallbackHolder.PayResultListener {
    private View rootView;
    private ListView priceListView;
    private RelativeLayout wxPayLayout;
    private RelativeLayout alipayLayout;
    private SimpleDraweeView avatarView;
    private TextView nicknameView;
    private TextView memberInfoView;
    private TextView vipTagView;

    private MakeMoneyMemberPriceAdapter priceAdapter;
    private List<MemberPrice> memberPrices;
    private com.tencent.mm.opensdk.openapi.IWXAPI wxApi;

    /**
     * Set by wxPay and read back in onPayResult, because the WeChat result carries only an error
     * code.
     */
    private String orderSn;
    /**
     * A Handler binds to the looper of the thread that builds the fragment; the Alipay worker
     * thread posts its result through it.
     */
    private PayHandler handler = new PayHandler(MakeMoneyVipFragment.this);

    private void initViews(){
        this.priceListView = (ListView) this.rootView.findViewById(R.id.member_price_list);
        this.wxPayLayout = (RelativeLayout) this.rootView.findViewById(R.id.wxpay_lay);
        this.alipayLayout = (RelativeLayout) this.rootView.findViewById(R.id.alipay_lay);

        this.avatarView = (SimpleDraweeView)this.rootView.findViewById(R.id.avatar);
        this.nicknameView = (TextView)this.rootView.findViewById(R.id.nickname);
        this.memberInfoView = (TextView)this.rootView.findViewById(R.id.member_info);
        this.vipTagView = (TextView)this.rootView.findViewById(R.id.vip_tag);
    }

    private void bindListeners(){
        this.priceListView.setOnItemClickListener(this);
        this.wxPayLayout.setOnClickListener(this);
        this.alipayLayout.setOnClickListener(this);
    }

    private void loadUserInfo(){
        try{
            this.memberPrices = new ArrayList<>();
            this.avatarView.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(AppConfig.getUser().avatarUrl)));
            this.nicknameView.setText(AppConfig.getUser().nickname);

            // The membership text depends only on AppConfig's user, so it can be filled before any
            // prices exist.
            refreshMemberStatus();
            this.priceAdapter = new MakeMoneyMemberPriceAdapter(getContext(), this.memberPrices);
            this.priceListView.setAdapter(this.priceAdapter);

            // A non-empty cached list is shown right away; otherwise page 1 is fetched, and
            // PriceListCallback fills both this list and the cache.
            if (AppConfig.getMemberPriceList() != null && AppConfig.getMemberPriceList().size() > 0) {
                this.memberPrices.clear();
                this.memberPrices.addAll(AppConfig.getMemberPriceList());
                this.priceAdapter.notifyDataSetChanged();
            }else{
                new PriceListCallback().fetchMemberPrices(1);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void refreshMemberStatus(){
        if(AppConfig.getUser().isMakeMoneyMember) {
            // The deadline is read as milliseconds since the epoch and shown in DateUtil's date
            // format.
            this.memberInfoView.setText(String.format(getString(R.string.memebr_deadline),
                    DateUtil.formatDate(new Date(AppConfig.getUser().deadline), DateUtil.dateFormat)));
            this.vipTagView.setVisibility(View.VISIBLE);
        }else{
            this.memberInfoView.setText(R.string.no_make_money_member_tips);
            this.vipTagView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns -1 when there are no plans. Otherwise it returns the selected plan's id, or the
     * first plan's id when there is no adapter or the selected position is out of range. For
     * example, with ids [3, 5] and position 1 it returns 5; with position 7, get throws, the catch
     * keeps the value set from the first plan, and it returns 3.
     */
    private int selectedPriceId(){
        int priceId = -1;

        try{
            if(this.memberPrices != null && this.memberPrices.size() > 0){
                priceId = this.memberPrices.get(0).id;

                if(this.priceAdapter != null){
                    int selectPosition = this.priceAdapter.getSelectedPosition();
                    MemberPrice price = this.memberPrices.get(selectPosition);
                    priceId = price.id;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return priceId;
    }

    @Override
    public void onPayResult(int errCode) {
        // Code 0 starts a status query, -1 and -2 show failure and cancel messages, and any other
        // code shows nothing.
        if(errCode == 0){
            ToastUtil.showToast(R.string.pay_success);
            LoadingDialog.getInstance(getContext()).showMessage(R.string.dialog_request_query_pay_order);
            new MemberStatusCallback().queryPayStatus(orderSn, "wxpay");
        }else if(errCode == -1){
            ToastUtil.showToast(R.string.pay_failure);
        }else if(errCode == -2){
            ToastUtil.showToast(R.string.pay_cancel);
        }
    }

    private void pay(String payPlatform) {
        int priceId = selectedPriceId();

        // A non-positive id, such as the -1 returned for an empty list, makes the call do nothing,
        // with no message.
        if(priceId> 0){
            // For WeChat, the app must be installed before an order is created; OrderCallback
            // checks this again before paying.
            if(payPlatform.equals("wxpay")){
                boolean isWXAppInstalled = wxApi.isWXAppInstalled();
                if(!isWXAppInstalled) {
                    ToastUtil.showToast(R.string.no_install_wx);
                }else{
                    LoadingDialog.getInstance(getContext()).showMessage(R.string.dialog_request_create_order);
                    new OrderCallback().createMemberOrder(priceId, payPlatform);
                }
            }else{
                LoadingDialog.getInstance(getContext()).showMessage(R.string.dialog_request_create_order);
                new OrderCallback().createMemberOrder(priceId, payPlatform);
            }
        }
    }

    private void wxPay(String payInfo, String orderSn) {
        this.orderSn = orderSn;

        // payInfo must be a JSON object of string values. A missing key leaves that request field
        // null.
        Map<String,String> payParams = new Gson().fromJson(payInfo, new TypeToken<Map<String,String>>(){}.getType());

        // Build the WeChat pay request from the signed order data
        com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
        req.appId = payParams.get("appid");
        req.partnerId = payParams.get("mch_id");
        req.prepayId = payParams.get("prepay_id");
        req.packageValue = "Sign=WXPay";
        req.nonceStr = payParams.get("nonce_str");
        req.timeStamp = payParams.get("timeStamp");
        req.sign = payParams.get("appSign");

        // The app id is registered with the WeChat API right before the request is sent.
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.sendReq(req);
    }

    private void alipayPay(final String payInfo, final String orderSn){
        // payV2 blocks while the Alipay flow runs, so it runs on a new thread. The result map and
        // order number go back through the handler as message 1.
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
                Map<String,String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;

                Bundle data = new Bundle();
                data.putString("orderSn", orderSn);
                msg.setData(data);

                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wxpay_lay:
                pay("wxpay");
                break;
            case R.id.alipay_lay:
                pay("alipay");
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_make_money_vip, null);

            initViews();
            bindListeners();
            loadUserInfo();

            wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID");
        }

        ViewGroup parent = (ViewGroup) this.rootView.getParent();
        if (parent != null) {
            parent.removeView(this.rootView);
        }

        return this.rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the adapter's selected position changes here; selectedPriceId reads it when a pay
        // button is tapped.
        this.priceAdapter.setSelectedPosition(position);
        this.priceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume so the WeChat result is sent to this fragment.
        PayCallbackHolder.getInstance().setPayResultListener(this);
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    private class PayHandler extends Handler {
        private final WeakReference<MakeMoneyVipFragment> fragmentRef;

        public PayHandler(MakeMoneyVipFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MakeMoneyVipFragment fragment = fragmentRef.get();
            switch (msg.what) {
                case 1:
                    // msg.obj is the result map from payV2, and the order number travels in the
                    // message's Bundle.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    Bundle bundle = msg.getData();
                    String orderSn = bundle.getString("orderSn");

                    String resultStatus = payResult.getResultStatus();

                    // Alipay status 9000 is a completed payment, 8000 is still awaiting confirmation
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showToast(R.string.pay_success);
                        LoadingDialog.getInstance(fragment.getContext()).showMessage(R.string.dialog_request_query_pay_order);
                        // Only status 9000 queries the server with the order number carried in the
                        // message; 8000 and any other status just show a message.
                        new MemberStatusCallback().queryPayStatus(orderSn, "alipay");
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showToast(R.string.pay_confirmation);
                        } else {
                            ToastUtil.showToast(R.string.pay_failure);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    class PriceListCallback extends MemberPriceListApi {
        @Override
        public void onSuccess(List<MemberPrice> memberPriceList) {
            try{
                if(memberPriceList == null || memberPriceList.size() <= 0){
                    return;
                }

                // The shown list is replaced, and the same plans are added to AppConfig's cache so
                // later screens can skip the fetch.
                memberPrices.clear();
                memberPrices.addAll(memberPriceList);
                AppConfig.getMemberPriceList().addAll(memberPriceList);
                priceAdapter.notifyDataSetChanged();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(String message) {
            ToastUtil.showToast(message);
        }
    }

    class OrderCallback extends MemberOrderCreator {
        @Override
        public void onSuccess(OrderPay order) {
            LoadingDialog.getInstance(getContext()).dismiss();

            // The order's payPlatform picks the payment path; a null order or any other platform
            // does nothing more once the loading dialog is closed.
            if(order != null){
                if(order.payPlatform.equals("alipay")){
                    alipayPay(order.payInfo, order.orderNum);
                }else if(order.payPlatform.equals("wxpay")) {
                    if(wxApi.isWXAppInstalled())
                        wxPay(order.payInfo, order.orderNum);
                    else
                        ToastUtil.showToast(R.string.no_install_wx);
                }
            }
        }

        @Override
        public void onFailure(String message) {
            ToastUtil.showToast(message);
            LoadingDialog.getInstance(getContext()).dismiss();
        }
    }

    class MemberStatusCallback extends MemberPayStatusApi {
        @Override
        public void onSuccess(MemberPayStatus status) {
            LoadingDialog.getInstance(getContext()).dismiss();

            if(status != null){
                try{
                    // The server's status overwrites the shared user's membership fields.
                    // notifyRefresh then lets other listeners redraw before this screen updates
                    // its own text.
                    AppConfig.getUser().isMember = status.isMember;
                    AppConfig.getUser().deadline = status.deadline;
                    AppConfig.getUser().isMakeMoneyMember = status.isMakeMoneyMember;

                    RefreshNotifier.getInstance().notifyRefresh();

                    ToastUtil.showToast(R.string.member_open_success);
                    refreshMemberStatus();

                    // Finds the plan with the server's memberId and stores its highestMoney as the
                    // user's makeMoneyDay; if no plan matches, makeMoneyDay is left unchanged.
                    for (MemberPrice memberPrice: memberPrices) {
                        if(memberPrice.id == status.memberId) {
                            AppConfig.getUser().makeMoneyDay = memberPrice.highestMoney;
                            break;
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(String message) {
            LoadingDialog.getInstance(getContext()).dismiss();
            ToastUtil.showToast(message);
        }
    }
}
