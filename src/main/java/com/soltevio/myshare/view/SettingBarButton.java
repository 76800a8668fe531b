package com.soltevio.myshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 设置页的一行按钮. The layout gives its label (android:text) and its icon and arrow
 * (android:drawableLeft / drawableRight); SettingFragment only listens for clicks.
 */
public class SettingBarButton extends TextView {

	public SettingBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
	}
}
