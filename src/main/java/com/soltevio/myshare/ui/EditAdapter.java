/*
 * Backs a list of editable rows, one per UploadAssetBean, each showing a thumbnail, a video badge,
 * a zoom button and a description field. getView builds every row from scratch and binds it to the
 * bean at its position. Typing writes the trimmed text straight back into that bean, so the list
 * also holds the edit state. Images load by file path through SmallImageLoader, and videos load
 * through CDVImageLoader at the bean's trim-in time. Zoom clicks go to the registered listener,
 * and the row whose field last gained focus is remembered so it regains focus when rows are
 * rebuilt.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.utils.CDVImageLoader;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.soltevio.myshare.workflow.UploadAssetBean;

import java.util.ArrayList;
import java.util.List;

public class EditAdapter extends BaseAdapter {

	/**
	 * Holds the row's views; it is stored as the row's tag, but getView never reads it back.
	 */
	public static class ViewHolder {
		public ImageView mImageView;
		public ImageView mVideo;
		public ImageView mZoom;
		public EditText mEditText;

	}

	public interface OnEditAdapterListener {
		public void onItemZoomClickListener(int position);
	}

	private Context mContext;
	/**
	 * The constructor and setUpLoadTask replace this with the caller's list, so remove, insert and
	 * description edits change that caller's list directly.
	 */
	private List<UploadAssetBean> mUploadAssets = new ArrayList<UploadAssetBean>();
	private OnEditAdapterListener mOnEditAdapterListener;
	/**
	 * Position of the row whose description field last gained focus, or -1 for none; getView
	 * requests focus on that row each time it is rebuilt.
	 */
	private int mSelectPosition = -1;

	public EditAdapter(Context ctx, List<UploadAssetBean> uploadAssets) {
		this.mContext = ctx;
		this.mUploadAssets = uploadAssets;
	}

	public void setOnEditAdapterListener(
			OnEditAdapterListener onEditAdapterListener) {
		this.mOnEditAdapterListener = onEditAdapterListener;
	}

	public void clearSelectPosition() {
		mSelectPosition = -1;
	}

	/**
	 * Returns a new list holding each bean's asset in the adapter's order; an empty adapter gives
	 * an empty list.
	 */
	public ArrayList<Asset> getAssets() {
		ArrayList<Asset> assets = new ArrayList<Asset>();
		for (UploadAssetBean uploadAsset : mUploadAssets) {
			assets.add(uploadAsset.getAsset());
		}
		return assets;
	}

	public void setUpLoadTask(List<UploadAssetBean> uploadAssets) {
		this.mUploadAssets = uploadAssets;
		notifyDataSetChanged();
	}

	public void remove(UploadAssetBean UploadAsset) {
		mUploadAssets.remove(UploadAsset);
		notifyDataSetChanged();
	}

	/**
	 * position may range from 0 to getCount(); outside that range the list's add throws
	 * IndexOutOfBoundsException.
	 */
	public void insert(UploadAssetBean UploadAsset, int position) {
		mUploadAssets.add(position, UploadAsset);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUploadAssets.size();
	}

	@Override
	public UploadAssetBean getItem(int position) {
		return mUploadAssets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View converView, ViewGroup parent) {
		// Inflates a fresh row on every call and leaves converView unused, so no listener from an
		// earlier binding stays on the view.
		View view = LayoutInflater.from(mContext.getApplicationContext())
				.inflate(R.layout.item_edit, parent, false);
		final ViewHolder holder = new ViewHolder();
		holder.mImageView = (ImageView) view.findViewById(R.id.item_edit_image);
		holder.mVideo = (ImageView) view.findViewById(R.id.item_edit_video);
		holder.mZoom = (ImageView) view.findViewById(R.id.item_edit_zoom);
		holder.mEditText = (EditText) view
				.findViewById(R.id.item_edit_description);
		view.setTag(holder);

		holder.mZoom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener set, a zoom click does nothing; otherwise the rows are rebuilt
				// after the listener runs.
				if (mOnEditAdapterListener != null) {
					mOnEditAdapterListener.onItemZoomClickListener(position);
					notifyDataSetChanged();
				}
			}
		});

		if (mSelectPosition == position) {
			holder.mEditText.requestFocus();
		}

		holder.mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mSelectPosition = position;
				}

			}
		});

		// The watcher is attached before setText, so restoring the saved description below also
		// fires onTextChanged and stores that text back trimmed, e.g. " cat " becomes "cat".
		holder.mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 对item_edit部分的描述文字进行监听
				mUploadAssets.get(position).setDescription(
						holder.mEditText.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// A null description leaves the freshly inflated field at its layout default.
		if (mUploadAssets.get(position).getDescription() != null)
			holder.mEditText.setText(mUploadAssets.get(position)
					.getDescription());

		// mediatype 1 为图片，3 为视频
		if (mUploadAssets.get(position).getAsset().mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			holder.mVideo.setVisibility(View.GONE);
		} else {
			holder.mVideo.setVisibility(View.VISIBLE);
		}

		// Any type other than image shows the badge, but only image and video types get a
		// thumbnail; other types leave the image view as inflated.
		switch (mUploadAssets.get(position).getAsset().mediatype) {
		case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: {
			SmallImageLoader.getInstance(mContext).displayImage(
					"file://"+ mUploadAssets.get(position).getAsset().data,
					holder.mImageView);
		}
			break;
		// Videos pass the whole asset together with the trim-in offset in milliseconds.
		case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: {
			CDVImageLoader.getInstance(mContext).displayImage(
					mUploadAssets.get(position).getAsset(), holder.mImageView,
					mUploadAssets.get(position).getMsecTrimIn());
		}
			break;
		default:
			break;
		}

		return view;
	}
}
