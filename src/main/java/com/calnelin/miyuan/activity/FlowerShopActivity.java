/*
 * Shows the flowers that can be sent to the user named in the launching intent, and sends the one
 * that is picked. loadFlowers builds the adapter over a single list. It fills that list from the
 * copy held by AppConfig, or, when that copy is null or empty, from a FlowerListCallback request
 * whose success replaces the list and refreshes the adapter. Picking a flower shows a wait dialog
 * and starts a SendFlowerCallback; its result either records the remaining coin balance on the
 * global user or opens a recharge prompt. initViews must run before loadFlowers, because
 * loadFlowers sets the adapter and toggles the progress bar.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.FlowerShopAdapter;
import com.calnelin.miyuan.api.FlowerList;
import com.calnelin.miyuan.api.SendFlowerApi;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.Flower;
import com.calnelin.miyuan.model.SendFlowerResult;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FlowerShopActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private CircularProgress progressBar;
    /**
     * Backing list shared with the adapter; both callbacks change this same instance in place, so
     * it must not be reassigned after the adapter is built.
     */
    private List<Flower> flowers;
    private FlowerShopAdapter adapter;
    /**
     * Recipient of every send; its uid is passed with the chosen flower id.
     */
    private User user;

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        progressBar = (CircularProgress) findViewById(R.id.progress_bar);
    }

    private void loadFlowers() {
        // Read before the adapter is built because both the adapter and onFlowerSelected use it.
        user = (User) getIntent().getSerializableExtra("user");
        flowers = new ArrayList<>();
        adapter = new FlowerShopAdapter(this, flowers, user) {
            @Override
            public void onFlowerSelected(Flower flower) {
                // The wait dialog is dismissed by SendFlowerCallback in both onSuccess and
                // onFailure.
                LoadingDialog.getInstance(FlowerShopActivity.this).showMessage(R.string.dialog_please_wait);
                SendFlowerCallback sendFlowerCallback = new SendFlowerCallback();
                sendFlowerCallback.sendFlower(flower.id, FlowerShopActivity.this.user.uid);
            }
        };
        recyclerView.setAdapter(adapter);

        // Use the cached flower list if there is one, otherwise request it
        if (AppConfig.getFlowers() != null && AppConfig.getFlowers().size() > 0) {
            // With cached data the spinner is hidden at once and no network request is made.
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            flowers.addAll(AppConfig.getFlowers());
        } else {
            FlowerListCallback callback = new FlowerListCallback();
            callback.requestFlowerList();
        }
    }

    /**
     * Shown when a send returns code 1. The recharge button opens MyBeansCoinActivity without
     * finishing this screen, so back returns here. Any error while building or showing the dialog
     * is only printed.
     */
    private void showRechargeDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tips);
            builder.setMessage(R.string.no_beans_coin_recharge_tips);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.recharge, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(FlowerShopActivity.this, MyBeansCoinActivity.class);
                    startActivity(intent);
                }
            });

            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Used only when AppConfig holds no flowers; the result is kept in the local list and is not
     * written back to AppConfig.
     */
    class FlowerListCallback extends FlowerList {
        @Override
        public void onFailure(String errorMsg) {
            // On failure the progress bar stays visible and the list stays empty.
            ToastUtil.showToast(errorMsg);
        }

        @Override
        public void onSuccess(List<Flower> result) {
            // A null or empty result leaves the progress bar showing and the list hidden.
            if (result != null && result.size() > 0) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Clearing before addAll keeps a repeated success from duplicating entries in the
                // shared list.
                flowers.clear();
                flowers.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }
    }

    class SendFlowerCallback extends SendFlowerApi {
        @Override
        public void onSuccess(SendFlowerResult sendFlowerResult) {
            LoadingDialog.getInstance(FlowerShopActivity.this).dismiss();
            if (sendFlowerResult != null) {
                // Code 0 means sent and code 1 means too few coins; any other code only dismisses
                // the dialog, with no message.
                if (sendFlowerResult.code == 0) {
                        ToastUtil.showToast(R.string.send_flower_success);
                        // The surplus from the server becomes the global user's balance, so other
                        // screens see the amount left after the send.
                        AppConfig.getUser().beansCoinNum = sendFlowerResult.surplus;
                } else if (sendFlowerResult.code == 1) {
                    // Not enough beans coins
                    showRechargeDialog();
                }
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            LoadingDialog.getInstance(FlowerShopActivity.this).dismiss();
            ToastUtil.showToast(errorMsg);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flower_shop);
        // The up icon is set only when initToolbar returns a toolbar.
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // Views must be found before loadFlowers uses the RecyclerView and progress bar.
        initViews();
        loadFlowers();


    }
}
