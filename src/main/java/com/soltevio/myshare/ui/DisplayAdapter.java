/*
 * Builds one pager page per asset: a decoded, size-capped image for photos, or a preview frame
 * with a play button for videos. Decoded bitmaps are kept in a list parallel to the assets, so the
 * page that loaded a bitmap can recycle it when the pager destroys that page. A tap on a page's
 * image goes to the registered listener, which DisplayActivity uses to toggle its bars.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.utils.Utils;

import java.util.ArrayList;

public class DisplayAdapter extends PagerAdapter {

	private Context mContext = null;
	private ArrayList<Asset> mAssets = null;
	/**
	 * Runs parallel to mAssets with one slot per asset. A slot is null until instantiateItem loads
	 * that page, and null again after destroyItem recycles it.
	 */
	private ArrayList<Bitmap> mBitmaps = null;
	/**
	 * Bounds passed to Utils.getBitmap when decoding photos; width and height are both capped at
	 * 800.
	 */
	private int mMaxWidth = 800;
	private int mMaxHeight = 800;
	private OnDisplayAdapterListener mOnDisplayAdapterListener = null;

	public interface OnDisplayAdapterListener {
		public void onItemClickListener();
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not reach the pager. It then
	 * pads mBitmaps with nulls so both lists have the same length.
	 */
	public DisplayAdapter(Context context, ArrayList<Asset> assets) {
		mContext = context;
		mAssets = new ArrayList<Asset>();
		mBitmaps = new ArrayList<Bitmap>();
		mAssets.addAll(assets);
		for (int i = 0; i < mAssets.size(); i++) {
			mBitmaps.add(null);
		}
	}

	public void setOnDisplayAdapterListener(OnDisplayAdapterListener l) {
		mOnDisplayAdapterListener = l;
	}

	/**
	 * Rebuilds both lists from the new assets so their indexes line up again.
	 */
	public void updateAssets(ArrayList<Asset> assets) {
		mAssets.clear();
		mBitmaps.clear();
		mAssets.addAll(assets);
		for (int i = 0; i < mAssets.size(); i++) {
			mBitmaps.add(null);
		}
	}

	/**
	 * Returns null for a page that is not currently instantiated.
	 */
	public Bitmap getBitmap(int position) {
		return mBitmaps.get(position);
	}

	public Asset getItem(int position) {
		return mAssets.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
		View view = null;
		ImageView imageView = null;
		Bitmap bitmap = null;
		// mediatype holds MediaStore media-type constants; for any other type, view and imageView
		// stay null.
		switch (mAssets.get(position).mediatype) {
		case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
			view = LayoutInflater.from(mContext).inflate(R.layout.item_display_video, container, false);
			imageView = (ImageView)view.findViewById(R.id.display_videoView);
			// The preview frame is taken at the asset's trim-in point as returned by GetTrimIn.
			bitmap = Utils.createIconFile(mAssets.get(position), mContext, mAssets.get(position).GetTrimIn());
			int templateType;
			// A frame wider than tall gives 1. A portrait or square frame, or no frame, gives 2,
			// which is passed on as "TemplateType".
			if (bitmap != null && bitmap.getWidth() > bitmap.getHeight())
			    templateType = 1; 
			else
				templateType = 2;
			
			ImageView play = (ImageView)view.findViewById(R.id.display_play);
			final int finalTemplateType = templateType;
			// The listener keeps the final position and reads the asset at that index when tapped.
			// The template type chosen above is sent along with the video path.
			play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ShowVideoActivity.class);
				    intent.putExtra("TemplateType", finalTemplateType);
					intent.putExtra("URL", mAssets.get(position).data);
					mContext.startActivity(intent);
				}
			});
			break;
		case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
			view = LayoutInflater.from(mContext).inflate(R.layout.item_display_image, container, false);
			imageView = (ImageView)view.findViewById(R.id.display_imageView);
			// Decodes within the 800 by 800 bounds and passes the asset's stored orientation
			// along.
			bitmap = Utils.getBitmap(mAssets.get(position).data, mMaxWidth, mMaxHeight, mAssets.get(position).orientation);
			break;
		default:
			break;
		}

		// Taps on the image are forwarded to the listener only if one has been set.
		if (imageView != null)
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnDisplayAdapterListener != null) {
						mOnDisplayAdapterListener.onItemClickListener();
					}
				}
			});
		
		// The page is added to the container and its bitmap recorded only when the view, the image
		// view and the bitmap all exist.
		if (view != null && imageView != null && bitmap != null) {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(bitmap);
			container.addView(view, 0);
			mBitmaps.set(position, bitmap);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		// The object is the page view that instantiateItem returned.
		View view = (View) object;
		Bitmap bitmap = mBitmaps.get(position);
		// The isRecycled check avoids recycling twice. The slot is then set to null so getBitmap
		// stops returning a recycled bitmap.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		mBitmaps.set(position, null);
		container.removeView(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are keyed by the view itself, which matches what instantiateItem returns.
		return view.equals(object);
	}

	@Override
	public int getCount() {
		return mAssets.size();
	}

}
