/*
 * Label, listener and enabled and disabled bitmaps for one custom share entry.
 */
package com.soltevio.myshare.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

public class CustomerLogo
{
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public String label;
	public View.OnClickListener listener;
}
