/*
 * Declares three radio button fields for a bottom bar and has no methods.
 */
package com.soltevio.myshare.view;

import android.widget.RadioButton;

/**
 * 自定义底部的BottomBar。
 * */
public class BottomBar {
	private RadioButton mSquare, mMe, mCreate;
}
