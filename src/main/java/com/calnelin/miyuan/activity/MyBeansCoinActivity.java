/*
 * Shows the user's bean-coin balance and a price list, and runs the purchase of a chosen price.
 * Picking a price opens a channel dialog, and OrderCallback sends the order to the server and
 * passes the returned payment info to Alipay or WeChat. An Alipay result comes back through
 * PayResultHandler, and a WeChat result comes through onPayResult, which PayCallbackHolder reaches
 * while this activity is its registered listener (set in onResume, cleared in onDestroy). A
 * successful payment on either channel leads to BeansStatusCallback, which stores the returned
 * bean count in AppConfig's user and shows it. Prices come from AppConfig's cached list when it
 * has entries, otherwise from PriceListCallback.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.BeansCoinPriceAdapter;
import com.calnelin.miyuan.api.BeansCoinPayStatusQuery;
import com.calnelin.miyuan.api.BeansCoinPriceFetcher;
import com.calnelin.miyuan.api.BeansOrderCreator;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.PayCallbackHolder;
import com.calnelin.miyuan.model.BeansCoinPayStatus;
import com.calnelin.miyuan.model.BeansCoinPrice;
import com.calnelin.miyuan.model.OrderPay;
import com.calnelin.miyuan.model.PayResult;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyBeansCoinActivity extends BaseActivity implements PayCallbackHolder.PayResultListener
{
    private TextView balanceView;

    private ListView priceListView;

    /**
     * Backing list shared with priceAdapter; it is cleared and refilled in place and then
     * notifyDataSetChanged is called, so the adapter keeps the same reference.
     */
    private List<BeansCoinPrice> priceList;
    private BeansCoinPriceAdapter priceAdapter;

    /**
     * Built from the application context; used both for the WeChat-installed checks and for
     * sending payment requests.
     */
    final com.tencent.mm.opensdk.openapi.IWXAPI wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(MyApplication.getInstance(), null);

    /**
     * Created while the activity is constructed on the main thread, so Alipay results posted from
     * the worker thread are handled on that thread.
     */
    private PayResultHandler payHandler = new PayResultHandler(this);

    /**
     * Set in startWxPay and read in onPayResult, since the WeChat result code carries no order
     * number.
     */
    private String pendingOrderNo;

    private void initViews()
    {
        priceListView = (ListView) findViewById(R.id.beans_coin_price_list);

        balanceView = (TextView) findViewById(R.id.balance);
    }

    /**
     * The chosen item index maps to a channel: 0 is "alipay" and 1 is "wxpay". With WeChat not
     * installed the dialog stops with a toast before any order is created, and any other index
     * leaves the channel empty.
     */
    private void showPayDialog(final BeansCoinPrice price)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.pay_method);
        dialogBuilder.setItems(getResources().getStringArray(R.array.pay_channels), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String channel = "";
                switch(which)
                {
                    case 0:
                        channel = "alipay";
                        break;
                    case 1:
                        channel = "wxpay";
                        if (!wxApi.isWXAppInstalled())
                        {
                            ToastUtil.showToast(R.string.no_install_wx);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                LoadingDialog.getInstance(MyBeansCoinActivity.this).showMessage(R.string.dialog_request_create_order);

                OrderCallback callback = new OrderCallback();

                // The price id and channel go to the server; OrderCallback then starts payment on
                // the channel named in its result.
                callback.createBeansOrder(price.id, channel);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        dialogBuilder.show();
    }

    /**
     * PayTask.payV2 blocks until the payment screen finishes, so it runs on a new thread; its
     * result map goes back as a Message with what = 1, which PayResultHandler matches.
     */
    private void startAlipayPay(final String payInfo, final String orderSn)
    {
        Runnable payRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                PayTask alipay = new PayTask(MyBeansCoinActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);

                Message msg = new Message();

                msg.what = 1;

                msg.obj = result;

                Bundle bundle = new Bundle();
                // The order number travels in the message's data bundle because obj already holds
                // the result map.
                bundle.putString("orderSn", orderSn);

                msg.setData(bundle);

                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void initListeners()
    {

    }

    /**
     * payInfo is parsed as JSON into a string map, and named keys are copied into the PayReq; a
     * key absent from the map leaves that field null. packageValue is fixed at "Sign=WXPay". The
     * order number is saved first so onPayResult can query that order.
     */
    private void startWxPay(String payInfo, String orderNum)
    {
        pendingOrderNo = orderNum;
        Map<String, String> map = new Gson().fromJson(payInfo, new TypeToken<Map<String, String>>()
        {
        }.getType());
        com.tencent.mm.opensdk.modelpay.PayReq request = new com.tencent.mm.opensdk.modelpay.PayReq();
        request.appId = map.get("appid");
        request.partnerId = map.get("mch_id");
        request.prepayId = map.get("prepay_id");
        request.packageValue = "Sign=WXPay";
        request.nonceStr = map.get("nonce_str");
        request.timeStamp = map.get("timeStamp");
        request.sign = map.get("appSign");
        // The app is registered again right before the request is sent, with the same id passed in
        // onCreate.
        wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
        wxApi.sendReq(request);
    }

    /**
     * Must run after initViews, because it fills balanceView and sets the adapter on
     * priceListView.
     */
    private void initData()
    {
        priceList = new ArrayList();

        // The adapter subclass routes a tapped row to the pay dialog; a null item at that position
        // is ignored.
        priceAdapter = new BeansCoinPriceAdapter(this, priceList)
        {
            @Override
            public void onPriceChosen(int position)
            {
                BeansCoinPrice price = (BeansCoinPrice) priceAdapter.getItem(position);

                if(price != null)
                {
                    showPayDialog(price);
                }
            }
        };

        balanceView.setText(String.valueOf(AppConfig.getUser().beansCoinNum) + "");

        priceListView.setAdapter(priceAdapter);

        // The cache is used only when it is non-null and non-empty; otherwise the loading dialog
        // is shown and the list is fetched.
        if(AppConfig.getBeansCoinPrices() != null && AppConfig.getBeansCoinPrices().size() > 0)
        {
            priceList.clear();
            priceList.addAll(AppConfig.getBeansCoinPrices());

            priceAdapter.notifyDataSetChanged();
        }
        else
        {
            LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_load_data);

            PriceListCallback priceListCallback = new PriceListCallback();

            priceListCallback.fetchBeansCoinPrices();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_beans_coin);

        Toolbar toolbar = initToolbar();
        if (null != toolbar)
        {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        initViews();

        initListeners();

        initData();

        // 向微信注册应用
        wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
    }

    @Override
    public void onPayResult(int errCode)
    {
        // 微信支付结果码：0 成功，-1 失败，-2 取消
        if(errCode == 0)
        {
            ToastUtil.showToast(R.string.pay_success);

            LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_query_pay_order);

            BeansStatusCallback callback = new BeansStatusCallback();

            // Queries the order saved by startWxPay; BeansStatusCallback dismisses the dialog and
            // updates the balance.
            callback.queryOrderStatus(pendingOrderNo, "wxpay");
        }
        else if(errCode == -1)
        {
            ToastUtil.showToast(R.string.pay_failure);
        }
        else if(errCode == -2)
        {
            ToastUtil.showToast(R.string.pay_cancel);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        PayCallbackHolder.getInstance().setPayResultListener(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MobclickAgent.onPageEnd(this.getClass().getName());

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MobclickAgent.onPageStart(this.getClass().getName());

        MobclickAgent.onResume(this);

        // The listener is set on every resume and cleared only in onDestroy, so a result delivered
        // while the activity is paused still reaches onPayResult.
        PayCallbackHolder.getInstance().setPayResultListener(this);
    }

    /**
     * Used after either channel succeeds; a null result only dismisses the dialog and leaves the
     * balance as it was.
     */
    class BeansStatusCallback extends BeansCoinPayStatusQuery
    {

        @Override
        public void onSuccess(BeansCoinPayStatus result)
        {
            LoadingDialog.getInstance(MyBeansCoinActivity.this).dismiss();

            if(result != null)
            {
                AppConfig.getUser().beansCoinNum = result.bensNum;

                balanceView.setText(String.valueOf(AppConfig.getUser().beansCoinNum) + "");
            }
        }

        @Override
        public void onFailure(String errorMsg)
        {
            LoadingDialog.getInstance(MyBeansCoinActivity.this).dismiss();

            ToastUtil.showToast(errorMsg);
        }
    }

    class PriceListCallback extends BeansCoinPriceFetcher
    {
        @Override
        public void onFailure(String errorMsg)
        {
            ToastUtil.showToast(errorMsg);

            LoadingDialog.getInstance(MyBeansCoinActivity.this).dismiss();
        }

        @Override
        public void onSuccess(List<BeansCoinPrice> result)
        {
            try
            {
                LoadingDialog.getInstance(MyBeansCoinActivity.this).dismiss();

                if(result != null && result.size() > 0)
                {
                    priceList.clear();

                    priceList.addAll(result);
                    // The fetched prices are also appended to the list
                    // AppConfig.getBeansCoinPrices() returns, which initData checks on the next
                    // open.
                    AppConfig.getBeansCoinPrices().addAll(result);

                    priceAdapter.notifyDataSetChanged();
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The server's payPlatform, not the item picked in the dialog, decides the payment path;
     * WeChat installation is checked again here, and any other platform value only dismisses the
     * dialog.
     */
    class OrderCallback extends BeansOrderCreator
    {
        @Override
        public void onSuccess(OrderPay result)
        {
            LoadingDialog.getInstance(MyBeansCoinActivity.this).dismiss();

            if(result != null)
            {
                if(result.payPlatform.equals("alipay"))
                {
                    startAlipayPay(result.payInfo, result.orderNum);
                }
                else if(result.payPlatform.equals("wxpay"))
                {
                    if (wxApi.isWXAppInstalled())
                    {
                        startWxPay(result.payInfo, result.orderNum);
                    }
                    else
                    {
                        ToastUtil.showToast(R.string.no_install_wx);
                    }
                }
            }
        }

        @Override
        public void onFailure(String errorMsg)
        {
            ToastUtil.showToast(errorMsg);

            LoadingDialog.getInstance(MyBeansCoinActivity.this).dismiss();
        }
    }

    /**
     * Holds the activity through a WeakReference so a pending message does not keep it reachable.
     */
    private class PayResultHandler extends Handler
    {
        private final WeakReference<MyBeansCoinActivity> activityRef;

        public PayResultHandler(MyBeansCoinActivity activity)
        {
            activityRef = new WeakReference<MyBeansCoinActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MyBeansCoinActivity activity = activityRef.get();

            switch (msg.what)
            {
                case 1:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                    String orderSn =  msg.getData().getString("orderSn");

                    String resultStatus = payResult.getResultStatus();

                    // "9000" shows the success toast and queries the order's status with channel
                    // "alipay", "8000" shows the pay_confirmation toast, and any other status
                    // shows the failure toast.
                    if (TextUtils.equals(resultStatus, "9000"))
                    {
                        ToastUtil.showToast(R.string.pay_success);

                        LoadingDialog.getInstance(activity).showMessage(R.string.dialog_request_query_pay_order);

                        BeansStatusCallback callback = new BeansStatusCallback();

                        callback.queryOrderStatus(orderSn, "alipay");
                    }
                    else if (TextUtils.equals(resultStatus, "8000"))
                    {
                        ToastUtil.showToast(R.string.pay_confirmation);
                    }
                    else
                    {
                        ToastUtil.showToast(R.string.pay_failure);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
