/*
 * Shows full-screen guide images in a ViewPager with no title bar. Each page is an ImageView built
 * on demand from mPages and removed when the pager drops it. A page listener reveals the start
 * button only on the last page, and clicking that button ends the guide.
 */
package com.soltevio.myshare.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.soltevio.myshare.R;

/**
 * First-launch guide pages. The start button on the last page returns RESULT_OK; back leaves the
 * default RESULT_CANCELED, which SplashActivity answers with its exit prompt.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

	/**
	 * The array order is the page order, and the last entry is the page that reveals the start
	 * button.
	 */
	private int[] mPages = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	private ViewPager mViewPager;

	private Button mBtnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView; after content is set the window
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);

		mViewPager = (ViewPager) findViewById(R.id.guide_pager);
		mBtnStart = (Button) findViewById(R.id.guide_start);
		mBtnStart.setOnClickListener(this);

		mViewPager.setAdapter(new PagerAdapter() {

			@Override
			public int getCount() {
				return mPages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself as the page key, so an identity check is
				// enough.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(GuideActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setImageResource(mPages[position]);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view pairs with addView in instantiateItem, so pages scrolled away
				// do not pile up in the container.
				container.removeView((View) object);
			}
		});
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// With three pages, position 2 shows the button and positions 0 and 1 hide it.
				// This runs only when the page changes, so on the first page the button's
				// visibility comes from the layout.
				mBtnStart.setVisibility(position == mPages.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onClick(View view) {
		setResult(RESULT_OK);
		finish();
	}
}
