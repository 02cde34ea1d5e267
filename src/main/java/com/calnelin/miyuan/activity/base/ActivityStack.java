/*
 * Tracks open FragmentActivity instances in a static stack so that screens can be closed from the
 * top down. pushActivity creates the stack on first use and appends to it, getTopActivity reads
 * the last entry, and finishActivitiesUntil finishes entries from the top. The other methods all
 * read the stack that pushActivity creates.
 */
package com.calnelin.miyuan.activity.base;

import android.support.v4.app.FragmentActivity;

import java.util.Stack;

public class ActivityStack {

	private static Stack<FragmentActivity> activityStack;

	private static ActivityStack instance;

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void finishActivity(FragmentActivity activity) {
		if (activity != null) {
			activity.finish();
			activityStack.remove(activity);
		}
	}

	/**
	 * Finishes the top activity until its class equals clazz or the stack is empty. With a null
	 * class nothing matches, so every activity is finished.
	 */
	public void finishActivitiesUntil(Class<?> clazz) {
		while (true) {
			FragmentActivity activity = getTopActivity();
			if (activity != null && !activity.getClass().equals(clazz)) {
				finishActivity(activity);
			} else {
				break;
			}
		}
	}

	public FragmentActivity getTopActivity() {
		FragmentActivity activity = null;
		if (!activityStack.empty()) {
			activity = activityStack.lastElement();
		}
		return activity;
	}

	public void pushActivity(FragmentActivity activity) {
		if (activityStack == null) {
			activityStack = new Stack<FragmentActivity>();
		}
		activityStack.add(activity);
	}
}
