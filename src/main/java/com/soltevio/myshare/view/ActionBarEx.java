/*
 * Wraps the activity's action bar with a custom layout inflated in the constructor, keeping
 * references to its center title, side texts, side icons and a frame for extra content. The
 * constructor must run first, because every other method works on the views it looks up, and these
 * are set only when the activity has an action bar. The center title and the custom frame take
 * turns: setCenterTitle and setCustomView each show one and hide the other. One click listener is
 * shared by all four side views, so it must tell them apart by view id.
 */
package com.soltevio.myshare.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevio.myshare.R;

/**
 * 自定义Actionbar扩展类，便于隐藏和显示
 * */
public class ActionBarEx {
	private ActionBar mActionBar;
	private ImageView mRightIcon;
	private TextView mRightText, mLeftText, mCenterTitle;
	private ImageView mLeftIcon;
	private FrameLayout mCustomView;

	/**
	 * Each call adds another child to the frame without removing earlier ones. The view is
	 * inflated with no parent, so the match-parent parameters given here are what size it.
	 */
	public void setCustomView(int layout) {
		LayoutInflater inflater = (LayoutInflater) mCustomView.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layout, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		mCustomView.addView(view, layoutParams);
		mCustomView.setVisibility(View.VISIBLE);
		mCenterTitle.setVisibility(View.GONE);
	}

	public View findViewById(int id) {
		// Searches only inside the custom frame, so ids of the side texts or icons are not found
		// here.
		return mCustomView.findViewById(id);
	}

	public String getCenterTitle() {
		return mCenterTitle.getText().toString();
	}

	public void setCenterTitle(String centerTitle) {
		// Null or empty text hides the title and shows the custom frame instead; any other text
		// shows the title and hides the frame.
		if (TextUtils.isEmpty(centerTitle)) {
			mCustomView.setVisibility(View.VISIBLE);
			mCenterTitle.setVisibility(View.GONE);
		} else {
			mCenterTitle.setText(centerTitle);
			mCustomView.setVisibility(View.GONE);
			mCenterTitle.setVisibility(View.VISIBLE);
		}
	}

	public String getLeftText() {
		return mLeftText.getText().toString();
	}

	public void setLeftText(String leftText) {
		mLeftText.setText(leftText);
	}

	public String getRightText() {
		return mRightText.getText().toString();
	}

	public void setRightText(String rightText) {
		mRightText.setText(rightText);
	}

	public void setLeftIcon(int leftIcon) {
		mLeftIcon.setImageResource(leftIcon);
	}

	public void setRightIcon(int rightIcon) {
		mRightIcon.setImageResource(rightIcon);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		mLeftText.setOnClickListener(onClickListener);
		mRightText.setOnClickListener(onClickListener);
		mLeftIcon.setOnClickListener(onClickListener);
		mRightIcon.setOnClickListener(onClickListener);
	}

	public void setClickable(boolean clickable) {
		mLeftText.setClickable(clickable);
		mRightText.setClickable(clickable);
		mLeftIcon.setClickable(clickable);
		mRightIcon.setClickable(clickable);
	}

	public Boolean isShowing() {
		return mActionBar.isShowing();
	}

	public void show() {
		mActionBar.show();
	}

	public void hide() {
		mActionBar.hide();
	}

	/**
	 * 初始化ActionBar，主要是自定义ActionBar的View
	 * */
	public ActionBarEx(int layout, Activity activity) {
		mActionBar = activity.getActionBar();
		if (mActionBar != null) {
			// Home display is turned off and custom display on so that the inflated layout takes
			// over the bar.
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; the match-parent parameters passed to setCustomView below
			// make it fill the bar.
			View customView = inflater.inflate(layout, null);
			// 自定义ActionBar中View的成员变量初始化
			mCustomView = (FrameLayout) customView.findViewById(R.id.customView);
			mCenterTitle = (TextView) customView
					.findViewById(R.id.topCenterTitle);
			mLeftText = (TextView) customView.findViewById(R.id.topLeftText);
			mRightText = (TextView) customView.findViewById(R.id.topRightText);
			mLeftIcon = (ImageView) customView.findViewById(R.id.topLeftIcon);
			mRightIcon = (ImageView) customView
					.findViewById(R.id.topRightIcon);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			mActionBar.setCustomView(customView, layoutParams);
		}
	}

}
