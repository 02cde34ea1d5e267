/*
 * Base screen that adds itself to ActivityStack when created and removes itself when destroyed. It
 * also sets the layout's toolbar as the action bar after each setContentView, and the home button
 * closes the screen.
 */
package com.calnelin.miyuan.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calnelin.miyuan.R;

public class BaseActivity extends AppCompatActivity {
	private Toolbar toolbar;

	public static void finishAllActivities() {
		// No activity's class equals null, so this finishes every activity on the stack.
		ActivityStack.getInstance().finishActivitiesUntil(null);
	}

	public static void exitApp() {
		finishAllActivities();
	}

	protected Toolbar initToolbar() {
		if (toolbar == null) {
			// The toolbar is looked up only once. If the layout has no view with this id, the
			// action bar is left unset and later calls look again.
			toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		return toolbar;
	}

	public void hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Runs only when some view has focus, because that view's window token is needed.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pushing here and removing in onDestroy keeps the stack in step with the live screens.
		ActivityStack.getInstance().pushActivity(this);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().finishActivity(this);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initToolbar();
	}

	public void showSoftKeyboard(View v) {
		if (v.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
