/*
 * Adapts a list of Work items to rows that each show one thumbnail image, recycling row views
 * through a ViewHolder kept in the view tag. BigImageLoader loads the thumbnails. When a loaded
 * image is taller than it is wide, the listener redraws it shifted down into a bitmap of the same
 * size before setting it on the ImageView.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.utils.BigImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

class LinkListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference, so changes to the caller's list show after notifyDataSetChanged.
     */
    private List<Work> mLinkList;
    private class ViewHolder {
        public ImageView mImage;
    }
    public LinkListAdapter(Context context, List<Work> linkList) {
        mContext = context;
        mLinkList = linkList;
    }
    @Override
    public int getCount() {
        return mLinkList.size();
    }
    @Override
    public Work getItem(int position) {
        return mLinkList.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs are not stable across list changes.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no view to recycle; recycled rows carry their
        // ViewHolder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_link, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mImage = (ImageView) convertView
                    .findViewById(R.id.link_item_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every call starts a load for the item's thumbnail URL, including for recycled rows.
        BigImageLoader.getInstance(mContext).displayImage(
                getItem(position).GetThumbInfo().mThumbURL,
                viewHolder.mImage,new ImageLoadingListener() {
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
                        // 竖图时向下平移，截取中间部分显示
                        if(loadedImage.getHeight()>loadedImage.getWidth()){
                            float dx = 0;
                            float dy =0;
                            // The offset is one sixth of the height for tall images and half the
                            // height surplus otherwise. For example, 300x1200 gives 400 > 150, so
                            // dy is 200; 400x500 gives 166.7, which is not above 200, so dy is 50.
                            if(loadedImage.getHeight()/3.0f>loadedImage.getWidth()/2.0f){
                                dy=loadedImage.getHeight()/6.0f;
                            }else{
                                dy=(loadedImage.getHeight()-loadedImage.getWidth())/2.0f;
                            }
                            Matrix matrix = new Matrix();
                            // The image is drawn two pixels less than dy down, so 198 and 48 in
                            // those examples, and the source's bottom rows fall outside the new
                            // bitmap.
                            matrix.setTranslate(dx, dy-2);
    
                            Bitmap newBitmap = Bitmap.createBitmap(loadedImage.getWidth(),
                                    loadedImage.getHeight(), loadedImage.getConfig());
                            Canvas canvas = new Canvas(newBitmap); 
                            canvas.drawBitmap(loadedImage, matrix, null);
                            ((ImageView) view).setImageBitmap(newBitmap);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                });
        return convertView;
    }
}
