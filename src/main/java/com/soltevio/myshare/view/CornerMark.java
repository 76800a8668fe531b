package com.soltevio.myshare.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 作品角标: a small label over a work's corner ("草稿", "上传中", ...), text set with setText.
 */
public class CornerMark extends TextView {

	public CornerMark(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xCCE8453C);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
	}
}
