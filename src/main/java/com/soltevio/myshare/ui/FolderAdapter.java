/*
 * Lists folders with their image and video counts and a check mark, and saves which folders are
 * checked. The constructor copies the given folders and marks those whose quoted names appear in
 * the "folderList" preference. changeItemStates toggles a folder's flag and its mark in place, and
 * savefolderSpec writes the checked names back in the same quoted, comma-separated form.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Folder;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {

	private class ViewHolder {
		public TextView mFolderName;
		public TextView mImageCount;
		public TextView mVideoCount;
		public ImageView mIsChecked;
	}

	private Context mContext;
	private ArrayList<Folder> mFolders;

	public FolderAdapter(Context context, ArrayList<Folder> folders) {
		mContext = context;
		// The list is copied but the Folder objects are shared, so the checks set here also show
		// on the caller's folders.
		mFolders = new ArrayList<Folder>();
		mFolders.addAll(folders);
		
		String mFolderList = mContext.getSharedPreferences("folderSpec", Context.MODE_PRIVATE).getString("folderList", ""); 
		for(int i = 0; i < mFolders.size(); i++) {
			// Matches by substring on the quoted name, e.g. a stored "'DCIM','Camera'" checks a
			// folder named Camera; flags already true are left as they are.
			if(mFolderList.contains("'"+ mFolders.get(i).mFolderName + "'"))
				mFolders.get(i).mIsChecked = true;
		}	
		
	}
	
	public void savefolderSpec() {
		SharedPreferences sp = mContext.getSharedPreferences("folderSpec", Context.MODE_PRIVATE);
		String mFolderList = "";
		for(int i = 0; i < mFolders.size(); i++) {
			if((mFolders.get(i).mIsChecked)) {
				// The first checked name goes in without a leading comma, so checked folders A and
				// C give "'A','C'"; with none checked, an empty string is stored.
				if(mFolderList == "")
					mFolderList += ("'" + mFolders.get(i).mFolderName + "'");
				else
					mFolderList += (",'" + mFolders.get(i).mFolderName + "'");
			}
		}			
		// commit writes synchronously, so the value is saved by the time this returns.
		sp.edit().putString("folderList", mFolderList).commit();	
	}

	public void changeItemStates(View convertView, int position) {
		// convertView must be a row returned by getView, whose tag holds the ViewHolder.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (getItem(position).mIsChecked) {
			getItem(position).mIsChecked = false;
			holder.mIsChecked.setVisibility(View.INVISIBLE);
		} else {
			getItem(position).mIsChecked = true;
			holder.mIsChecked.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getCount() {
		return mFolders.size();
	}

	@Override
	public Folder getItem(int position) {
		return mFolders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_folder,
					parent, false);
			holder = new ViewHolder();
			holder.mFolderName = (TextView) view
					.findViewById(R.id.item_folder_folderName);
			holder.mImageCount = (TextView) view
					.findViewById(R.id.item_folder_imagecount);
			holder.mVideoCount = (TextView) view
					.findViewById(R.id.item_folder_videocont);
			holder.mIsChecked = (ImageView) view
					.findViewById(R.id.item_folder_mark);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.mFolderName.setText(getItem(position).mFolderName);
		holder.mImageCount
				.setText(String.valueOf(getItem(position).mImageCount));
		holder.mVideoCount
				.setText(String.valueOf(getItem(position).mVideoCount));
		// Visibility is set on every bind because recycled rows keep the previous folder's mark;
		// INVISIBLE keeps the mark's space in the layout.
		if (getItem(position).mIsChecked)
			holder.mIsChecked.setVisibility(View.VISIBLE);
		else
			holder.mIsChecked.setVisibility(View.INVISIBLE);	
		return view;
	}
}
