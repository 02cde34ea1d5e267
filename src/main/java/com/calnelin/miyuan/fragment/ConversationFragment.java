/*
 * Lists stored conversations in a vertical RecyclerView and reloads them from ConversationDao
 * whenever StringNotifier delivers a string to this fragment. The view tree is built once, with
 * initViews, registerListener and initData run in that order. The first load happens synchronously
 * inside initData, right after the adapter is attached.
 */
package com.calnelin.miyuan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.ConversationAdapter;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.event.StringNotifier;
import com.calnelin.miyuan.im.model.Conversation;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment implements StringNotifier.StringListener {
    private List<Conversation> conversations;

    private ConversationAdapter adapter;
    private View rootView;
    private RecyclerView recyclerView;

    private void initViews(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Divider decoration that takes two 12 dp values, converted to pixels for the current
        // screen density.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                LinearLayoutManager.VERTICAL, DisplayUtil.dpToPx(getActivity(), 12.0F), DisplayUtil.dpToPx(getActivity(), 12.0F)));
    }

    private void registerListener(){
        // Registers this fragment with the notifier singleton so that onString is called on it.
        StringNotifier.getInstance().setListener(this);
    }

    private void initData() {
        conversations = new ArrayList<Conversation>();
        adapter = new ConversationAdapter(conversations);
        recyclerView.setAdapter(adapter);
        loadConversations();
    }

    private void loadConversations(){
        // A null result leaves the current list untouched. Otherwise the list is replaced
        // wholesale and the adapter is told that everything changed.
        List<Conversation> stored = ConversationDao.getConversations();
        if(stored != null){
            this.conversations.clear();
            this.conversations.addAll(stored);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onString(String data) {
        loadConversations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_conversation, null);
            initViews();
            registerListener();
            initData();
        }
        // The view is reused; detach it from its previous parent first
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.tab_message);
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }
}
