/*
 * Binds the works of an activity's shared list to grid cells, reading the caller's list directly
 * so its edits appear after notifyDataSetChanged. getView reuses cells through a ViewHolder stored
 * as the view tag, then loads the thumbnail with BigImageLoader and the owner's avatar with
 * SmallImageLoader. The thumbnail listener only acts when loading completes, redrawing portrait
 * images shifted downward. Missing avatar or nickname fall back to a default icon or fixed text.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.utils.BigImageLoader;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ActivityShowAdapter extends BaseAdapter {
	private Context mContext;
	private List<Work> mActivityLinkInfoList;
	/**
	 * Keeps a reference to the caller's list rather than a copy, so size and items always follow
	 * it.
	 */
	public ActivityShowAdapter(Context context, List<Work> acitivitylinkdata) {
		mContext = context;
		mActivityLinkInfoList = acitivitylinkdata;
	}

	@Override
	public int getCount() {
		return mActivityLinkInfoList.size();
	}

	@Override
	public Work getItem(int position) {
		return mActivityLinkInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids; there is no stable id per work.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new cell is inflated only when there is no recycled view; otherwise its cached holder
		// is reused.
		if (convertView == null) {
			
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_acitivityshow, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.mImage = (ImageView) convertView.findViewById(R.id.activityshow_item_image);
			viewHolder.mHeadIcon = (ImageView) convertView.findViewById(R.id.activityshow_item_headicon);
			viewHolder.mNickName = (TextView) convertView.findViewById(R.id.activityshow_item_nickname);
			viewHolder.mReadCount = (TextView) convertView.findViewById(R.id.activityshow_item_readcount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		
		// The listener replaces the loaded image only for portrait bitmaps; landscape and square
		// ones are shown as loaded.
		BigImageLoader.getInstance(mContext).displayImage(getItem(position).GetThumbInfo().mThumbURL,viewHolder.mImage, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				int loadedimagewidth=loadedImage.getWidth();
				int loadedimageheight=loadedImage.getHeight();
				// portrait images are redrawn shifted down before display
				if(loadedimageheight>loadedimagewidth)
				{
					float top=0;
					// Very tall images shift by a sixth of their height, others by half the height
					// excess: 300x900 gives 900/3=300 > 150, so top = 150; 300x400 gives 133 <
					// 150, so top = (400-300)/2 = 50, drawn 48 px down.
					if(loadedimageheight/3f>loadedimagewidth/2f){
						top=loadedimageheight/6f;
					}else{
						top=(loadedimageheight-loadedimagewidth)/2f;
					}
					Matrix matrix = new Matrix(); 
					matrix.setTranslate(0, top-2);
					
					// The copy has the same size, so shifting down drops the bottom strip of the
					// picture and leaves the top strip empty.
					Bitmap bmp=Bitmap.createBitmap(loadedimagewidth, loadedimageheight, loadedImage.getConfig());
					Canvas canvas = new Canvas(bmp);  
				    canvas.drawBitmap(loadedImage, matrix, null); 
					((ImageView)view).setImageBitmap(bmp);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		
		// An empty avatar URL gets the default user icon, which also clears a recycled cell's old
		// avatar.
		if(!TextUtils.isEmpty(getItem(position).GetOwnerInfo().mHeadImgUrl)){
			SmallImageLoader.getInstance(mContext).displayImage(getItem(position).GetOwnerInfo().mHeadImgUrl, viewHolder.mHeadIcon);
		}else{
			viewHolder.mHeadIcon.setImageResource(R.drawable.ic_cdv_user);
		}
		
		if(!TextUtils.isEmpty(getItem(position).GetOwnerInfo().mNickName)){
			viewHolder.mNickName.setText(getItem(position).GetOwnerInfo().mNickName);
		}else{
			viewHolder.mNickName.setText("匿名");
		}
		
		// The read count is shown as the string received from the server.
		viewHolder.mReadCount.setText(getItem(position).GetLinkInfo().mReadCount);
		
		return convertView;
	}
	
	private class ViewHolder{
		public ImageView mImage;
		public TextView mNickName;
		public TextView mReadCount;
		public ImageView mHeadIcon;
	}
}
