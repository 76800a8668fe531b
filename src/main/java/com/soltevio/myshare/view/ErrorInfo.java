/*
 * Wraps an error area inside a given view: an image, a text and a container that starts hidden.
 * Only taps on the image reach the listener set by the caller, and nothing happens if none is set.
 */
package com.soltevio.myshare.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevio.myshare.R;

/**
 * 自定义ErrorInfo，封装点击事件和设置文字和图片。
 * */
public class ErrorInfo implements View.OnClickListener {
	// 成员变量
	private View mLayout;
	private ImageView mImage;
	private TextView mText;
	private View.OnClickListener mOnClickListener;

	// 初始化出错信息View, 默认隐藏
	public ErrorInfo(View activityBaseView) {
		// All three ids must exist in the given view, since the image and the layout are used
		// straight away.
		mLayout = activityBaseView.findViewById(R.id.error_layout);
		mImage = (ImageView) activityBaseView.findViewById(R.id.error_image);
		mText = (TextView) activityBaseView.findViewById(R.id.error_text);
		mImage.setOnClickListener(this);
		mLayout.setVisibility(View.GONE);
	}

	public void setVisibility(int visibility)
	{
		mLayout.setVisibility(visibility);
	}
	
	public void setText(String errorText) {
		mText.setText(errorText);
	}

	public void setImage(int errorImage) {
		mImage.setImageResource(errorImage);
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.error_image:
			if (mOnClickListener != null) {
				mOnClickListener.onClick(v);
			}
			break;
		default:
			break;
		}
	}

}
