/*
 * Shows a full-screen, swipeable pager of photos and videos, and a tap on a page shows or hides
 * the top bar and a bottom row of action icons. The asset list comes from the "assets" extra or,
 * if that is missing, from the data provider. The "data" extra gives the file path whose page
 * opens first. DisplayAdapter builds each page and calls onItemClickListener back on a tap, while
 * the page-change listener keeps the "index/total" title in step with the pager.
 */
package com.soltevio.myshare.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.utils.Utils;
import com.soltevio.myshare.view.ActionBarEx;

import java.io.File;
import java.util.ArrayList;

public class DisplayActivity extends ActionBarActivity implements View.OnClickListener, DisplayAdapter.OnDisplayAdapterListener {

	private DisplayAdapter mDisplayAdapter = null;
	private ViewPager mViewPager = null;
	private ActionBarEx mActionBarEx = null;
	/**
	 * The adapter copies this list when it is built, so later changes here do not reach the pager;
	 * its size gives the total shown in the title.
	 */
	private ArrayList<Asset> mAssets = null;
	
	/**
	 * Bottom row of crop, rotate and delete icons. It starts hidden and is toggled together with
	 * the top bar.
	 */
	private LinearLayout mActions;
	private ImageView mActionCrop, mActionRotate, mActionDelete;

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The overlay feature has to be requested before setContentView, or the window throws;
		// with it, the action bar floats over the pager instead of pushing it down.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_display);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);

		mActionCrop = (ImageView) findViewById(R.id.display_crop);
		mActionRotate = (ImageView) findViewById(R.id.display_rotate);
		mActionDelete = (ImageView) findViewById(R.id.display_delete);

		mActionCrop.setOnClickListener(this);
		mActionRotate.setOnClickListener(this);
		mActionDelete.setOnClickListener(this);

		Intent intent = getIntent();
		// A list passed by the caller, such as EditActivity's current assets, takes priority; only
		// a missing extra falls back to the provider's asset list.
		mAssets = intent.getParcelableArrayListExtra("assets");

		if (mAssets == null) {
			mAssets = DataProvider.getInstance(getApplication()).getAssets();
		}

		// Compared with each asset's data field by equals below, so a null path simply matches
		// nothing.
		String data = intent.getExtras().getString("data");

		mDisplayAdapter = new DisplayAdapter(this, mAssets);
		mDisplayAdapter.setOnDisplayAdapterListener(this);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mActions = (LinearLayout) findViewById(R.id.actions);
		mActions.setVisibility(View.GONE);
		mViewPager.setAdapter(mDisplayAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, so the third of ten pages shows "3/10".
				mActionBarEx.setCenterTitle((position + 1) + "/" + mAssets.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		

		// falls back to the first page when no asset matches
		int position = 0;
		for (int i = 0; i < mAssets.size(); i++) {
			if (mAssets.get(i).data.equals(data)) {
				position = i;
				break;
			}
		}

		mViewPager.setCurrentItem(position);
		// The title for the opening page is set here as well, so it is shown before any swipe
		// happens.
		mActionBarEx.setCenterTitle((position + 1) + "/" + mAssets.size());
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.display_crop:
			Toast.makeText(DisplayActivity.this, "crop", Toast.LENGTH_SHORT).show();
			break;
		case R.id.display_rotate:
			Toast.makeText(DisplayActivity.this, "rotate", Toast.LENGTH_SHORT).show();
			break;
		case R.id.display_delete:
			Toast.makeText(DisplayActivity.this, "delete", Toast.LENGTH_SHORT).show();
			break;
		// The top bar's left icon is the back arrow set in onCreate, and tapping it closes the
		// viewer.
		case R.id.topLeftIcon:
			finish();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Asks for confirmation, then deletes the file at filePath. A successful delete is followed by
	 * a media scan of the same path so the media store can drop its entry; a missing file or a
	 * failed delete only shows a toast.
	 */
	public void showDeleteDialog(final Context context, final String filePath) {
		new AlertDialog.Builder(this).setTitle("删除文件").setMessage("确定要删除此文件吗？").setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				File f = new File(filePath);
				if (f.exists()) {
					if (f.delete()) {
						Toast.makeText(context, "删除成功！", Toast.LENGTH_SHORT).show();
						MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);
					} else {
						Toast.makeText(context, "删除失败！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "文件不存在！", Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton("否", null).show();
	}

	@Override
	public void onItemClickListener() {

		// The action row slides by 50 density-independent pixels over 100 ms. At density 2.0 that
		// is 100 px, downward out of view when hiding and upward into place when showing.
		int duration = 100;
		float density = Utils.getDensity(this);
		TranslateAnimation ta;
		// The top bar's current visibility decides the direction, so the two bars switch together.
		if (mActionBarEx.isShowing()) {
			mActionBarEx.hide();
			mActions.setVisibility(View.GONE);
			ta = new TranslateAnimation(0, 0, 0, density * 50);
			ta.setDuration(duration);
			mActions.setAnimation(ta);
			ta.start();
		} else {
			mActions.setVisibility(View.VISIBLE);
			mActionBarEx.show();
			ta = new TranslateAnimation(0, 0, density * 50, 0);
			ta.setDuration(duration);
			mActions.setAnimation(ta);
			ta.start();
		}
	}
}
