/*
 * Shows the logged-in user's earnings balance and today's earnings as two-decimal numbers, and
 * opens MakeMoneyBillActivity from the bill list button. The view is built once and cached in
 * rootView. While the fragment lives, it listens to MakeMoneyManager and redraws both numbers on
 * each balance update, registering on the first onCreateView and unregistering in onDestroy.
 */
package com.calnelin.miyuan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MakeMoneyBillActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.MakeMoneyManager;

import java.text.DecimalFormat;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 提现：the user's earnings balance and today's earnings, kept current through MakeMoneyManager,
 * and the way into the bill list.
 */
public class WithdrawCashFragment extends Fragment implements View.OnClickListener,
        MakeMoneyManager.BalanceListener {
    private View rootView;
    private TextView balanceView;
    private TextView todayMoneyView;

    private void showBalance() {
        // The pattern 0.00 prints two decimals and at least one integer digit, so 12.5 becomes
        // 12.50 and 0.3 becomes 0.30.
        DecimalFormat format = new DecimalFormat("0.00");
        balanceView.setText(format.format(AppConfig.getUser().makeMoneyBalance));
        // The today text comes from a string resource whose placeholder receives the formatted
        // amount.
        todayMoneyView.setText(String.format(getString(R.string.withdraw_today_money_format),
                format.format(AppConfig.getUser().thatDayMoney)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_withdraw_cash, container, false);
            balanceView = (TextView) rootView.findViewById(R.id.balance);
            todayMoneyView = (TextView) rootView.findViewById(R.id.money);
            ((FancyButton) rootView.findViewById(R.id.bill_list)).setOnClickListener(this);
            // Both TextViews must be found before the first showBalance, which writes to them.
            showBalance();
            MakeMoneyManager.getInstance().addListener(this);
        }
        // Detaching the cached view from its previous container lets it be returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The bill list button is the only view this class registers with this listener.
        if (v.getId() == R.id.bill_list) {
            startActivity(new Intent(getActivity(), MakeMoneyBillActivity.class));
        }
    }

    @Override
    public void onBalanceUpdated() {
        showBalance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MakeMoneyManager.getInstance().removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
