/*
 * Shows a paged list of other users, narrowed by a gender filter and a same-city flag that are
 * saved through PreferenceHelper. Pull-to-refresh, the filter dialog and endless scrolling all
 * load through UserListCallback into one shared list. Whether a result replaces or extends that
 * list depends on whether the SwipeRefreshLayout is refreshing when the result arrives. Every full
 * reload therefore sets the refreshing state and resets the scroll listener before it asks for
 * page 1. The inflated root view is kept and reused, so setup and the first load run once per
 * fragment instance.
 */
package com.calnelin.miyuan.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MatchPeopleActivity;
import com.calnelin.miyuan.adapter.EncounterAdapter;
import com.calnelin.miyuan.api.EncounterUserApi;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class EncountersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private View rootView;
    private List<User> users;
    private EncounterAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private FloatingActionButton filterFab;

    /**
     * Holds "All", "Male" or "FeMale"; the dialog and every loader read and write this same field.
     */
    private String genderFilter;
    /**
     * When true, only users from the same city are requested.
     */
    private boolean sameCityOnly;

    private void initViews(){
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL,
                DisplayUtil.dp2px(getActivity(), 12.0F),DisplayUtil.dp2px(getActivity(), 12.0F)));

        this.swipeRefresh = (SwipeRefreshLayout)this.rootView.findViewById(R.id.swiperefresh);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,android.R.color.holo_red_light);

        this.progressBar = (CircularProgress) this.rootView.findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.VISIBLE);

        this.filterFab = (FloatingActionButton) this.rootView.findViewById(R.id.card_fab);
    }

    private void bindListeners(){
        this.swipeRefresh.setOnRefreshListener(this);
        this.recyclerView.addOnScrollListener(scrollListener);
        this.filterFab.setOnClickListener(this);
    }

    private void loadData(){
        genderFilter = PreferenceHelper.getEncountersFindGender(getActivity());
        sameCityOnly = PreferenceHelper.isEncountersFindIsSameCity(getActivity());

        // With no saved choice, the default is the gender other than the user's own. For example,
        // sex 0 gives "Male" and any other value gives "FeMale".
        if (TextUtils.isEmpty(genderFilter))
            genderFilter = AppConfig.getUser().sex == 0 ? "Male": "FeMale";

        // The adapter keeps this list, and UserListCallback changes it in place, so the field must
        // not be reassigned after this point.
        this.users = new ArrayList<>();
        this.adapter = new EncounterAdapter(this.users);
        this.recyclerView.setAdapter(this.adapter);
        // This first page arrives while the view is not refreshing, so it is appended to the empty
        // list; the progress view from initViews stays up until this call ends.
        new UserListCallback().loadEncounters(1, 20, genderFilter, sameCityOnly);
    }

    private void showFilterDialog(){
        LayoutInflater inflater =getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_user_filter, null);
        final SegmentedGroup genderGroup = (SegmentedGroup)dialogView.findViewById(R.id.gender_group);
        final SegmentedGroup areaGroup = (SegmentedGroup)dialogView.findViewById(R.id.area_group);
        final RadioButton allGenderButton = (RadioButton)dialogView.findViewById(R.id.all_gender);
        final RadioButton maleButton = (RadioButton)dialogView.findViewById(R.id.male);
        final RadioButton femaleButton = (RadioButton)dialogView.findViewById(R.id.female);
        final RadioButton allAreaButton = (RadioButton)dialogView.findViewById(R.id.all_area);
        final RadioButton sameCityButton = (RadioButton)dialogView.findViewById(R.id.same_city);

        // The dialog opens with the current filters checked; a gender value outside the three
        // known strings leaves no gender button checked.
        if (genderFilter.equals("All")) {
            allGenderButton.setChecked(true);
        } else if (genderFilter.equals("Male")) {
            maleButton.setChecked(true);
        } else if (genderFilter.equals("FeMale")) {
            femaleButton.setChecked(true);
        }
        if (!sameCityOnly) {
            allAreaButton.setChecked(true);
        } else {
            sameCityButton.setChecked(true);
        }

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setCustomTitle(dialogView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // If no button is checked, the default branch keeps the previous filter, and that
                // value is still saved.
                switch (genderGroup.getCheckedRadioButtonId()) {
                    case R.id.all_gender:
                        genderFilter = "All";
                        break;
                    case R.id.male:
                        genderFilter = "Male";
                        break;
                    case R.id.female:
                        genderFilter = "FeMale";
                        break;
                    default:
                        break;
                }
                PreferenceHelper.setEncountersFindGender(getContext(), genderFilter);

                switch (areaGroup.getCheckedRadioButtonId()) {
                    case R.id.all_area:
                        sameCityOnly = false;
                        break;
                    case R.id.same_city:
                        sameCityOnly = true;
                        break;
                    default:
                        break;
                }
                PreferenceHelper.setEncountersFindIsSameCity(getContext(), sameCityOnly);

                // Setting the refreshing state before the load does two things: onSuccess clears
                // the old rows, and onLoadMore skips page requests until the new page 1 arrives.
                // The reset makes endless paging count from page 1 again.
                recyclerView.scrollToPosition(0);
                swipeRefresh.setRefreshing(true);
                scrollListener.reset();
                new UserListCallback().loadEncounters(1, 20, genderFilter, sameCityOnly);
            }
        });

        builder.show();
    }

    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int currentPage) {
            // Skipping this while refreshing stops an old-filter page from being appended to a
            // list that is about to be cleared.
            if (!swipeRefresh.isRefreshing()) {
                new UserListCallback().loadEncounters(currentPage, 20, genderFilter, sameCityOnly);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Hides the filter button while scrolling down (dy > 0) and shows it again on any
            // upward scroll.
            if (dy > 0 && filterFab.isShown()) {
                filterFab.hide();
            } else if (dy < 0 && !filterFab.isShown()) {
                filterFab.show();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.encounters_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()== R.id.filter) {
            showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onRefresh() {
        // The swipe gesture has already put the layout into its refreshing state, so this page-1
        // result replaces the list instead of extending it.
        this.scrollListener.reset();
        new UserListCallback().loadEncounters(1, 20, genderFilter, sameCityOnly);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.card_fab:
                Intent intent = new Intent(getActivity(), MatchPeopleActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners, the first load and the options menu are set up only on the first call;
        // later calls return the same view.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_encounters, null);
            initViews();
            bindListeners();
            loadData();

            setHasOptionsMenu(true);
        }

        // The kept view may still be attached to the container from an earlier onCreateView. A
        // view cannot have two parents, so it is detached before it is returned.
        ViewGroup parent = (ViewGroup) this.rootView.getParent();
        if (parent != null) {
            parent.removeView(this.rootView);
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.tab_encounters);
        return this.rootView;
    }

    class UserListCallback extends EncounterUserApi {
        @Override
        public void onSuccess(List<User> data) {
            // A pull-to-refresh result replaces the current list
            if(swipeRefresh.isRefreshing()){
                // The layout's own refreshing state is the only marker of a replacing load, so it
                // is cleared here before the new rows are added.
                swipeRefresh.setRefreshing(false);
                users.clear();
                adapter.notifyDataSetChanged();
            }

            // An empty or null page ends the call after any clear, so the refresh spinner is still
            // dismissed.
            if(data == null || data.size() <= 0){
                return;
            }

            users.addAll(data);
            // Inserts start at the first new index. For example, 20 rows plus a page of 20 gives
            // size 40, so the insert starts at 20 with a count of 20. On a fresh list the start is
            // 0.
            adapter.notifyItemRangeInserted(users.size() - data.size() != 0? users.size() -data.size():0, data.size());
            // This is only reached on a non-empty result, so an empty first load leaves the
            // progress view showing.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(String message) {
            // The spinner and the progress view are both dismissed so a failed load does not leave
            // the screen looking busy.
            ToastUtil.showToast(message);

            if(swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }
    }
}
