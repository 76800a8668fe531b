/*
 * Builds the grid rows for the template list: the source templates filtered by orientation, framed
 * by a no-template entry first and a "more" entry last. notifyDataSetChanged rebuilds that display
 * list each time it runs. getCount, getItem and getView all index the display list, never the
 * source list. Selection is held as a template ID, so it survives rebuilds. A row's check view
 * reports its position to the listener, which in this screen calls changeItemState.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Template;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.soltevio.myshare.view.SingleSelectable;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述： 模板列表的适配器
 */
public class TemplateListAdapter extends BaseAdapter implements
		SingleSelectable<Template> {
	private Context mContext;
	/**
	 * Source list as passed in; it is only read here, when the display list is rebuilt.
	 */
	private List<Template> mTemplateList;
	/**
	 * Rows actually shown: placeholder, filtered templates, placeholder. It is empty until
	 * notifyDataSetChanged first runs.
	 */
	private List<Template> mShowTemplateList;
	/**
	 * Null until a row is checked, so no radio button is on and getSelectItem returns null.
	 */
	private String mCheckedTemplateID;
	private int mTemplateType;
	
	private OnTemplateListAdapterListener mOnAdapterListener;

	/**
	 * 类描述： 设置单选按钮被点击的监听器接口
	 */
	public interface OnTemplateListAdapterListener {
		public void onCheckClickListener(int position);
	}

	public void setOnTemplateListAdapterListener(
			OnTemplateListAdapterListener onAdapterListener) {
		mOnAdapterListener = onAdapterListener;
	}

	/**
	 * 该方法用于传入一个选中项的索引，将它改变为选中状态，其他的改为未选中状态
	 * 
	 * @param position
	 *            选中项的索引
	 */
	@Override
	public void changeItemState(int position) {
		// Storing the ID rather than the position keeps the check on the same template when a
		// rebuild shifts positions.
		mCheckedTemplateID = getItem(position).getID();
		notifyDataSetChanged();
	}

	@Override
	public Template getSelectItem() {
		// Returns the first shown row whose ID matches. It returns null if the checked template is
		// filtered out or has left the source list.
		for (int i = 0; i < mShowTemplateList.size(); i++) {
			if (getItem(i).getID().equals(mCheckedTemplateID)) {
				return getItem(i);
			}
		}
		return null;
	}

	public TemplateListAdapter(Context context, List<Template> templates,
			int type) {
		mContext = context;
		mTemplateList = templates;
		mTemplateType = type;
		mShowTemplateList = new ArrayList<Template>();
	}

	@Override
	public void notifyDataSetChanged() {
		mShowTemplateList.clear();
		// Example: sources of 1280x720, 720x1280 and 800x800 with TYPE_HORIZONTAL give
		// placeholder, 1280x720, 800x800, placeholder, so getCount() is 4. The square one counts
		// as horizontal because the test is width >= height.
		mShowTemplateList.add(new Template("", "", 0, 0,"","","",""));
		if (mTemplateType == TemplateListActivity.TYPE_HORIZONTAL) {
			for (int i = 0; i < mTemplateList.size(); i++) {
				if (mTemplateList.get(i).getWidth() >= mTemplateList.get(i)
						.getHeight()) {
					mShowTemplateList.add(mTemplateList.get(i));
				}
			}
		} else if (mTemplateType == TemplateListActivity.TYPE_VERTICAL) {
			for (int i = 0; i < mTemplateList.size(); i++) {
				if (mTemplateList.get(i).getWidth() < mTemplateList.get(i)
						.getHeight()) {
					mShowTemplateList.add(mTemplateList.get(i));
				}
			}
		} else {
			for (int i = 0; i < mTemplateList.size(); i++) {
				mShowTemplateList.add(mTemplateList.get(i));
			}
		}
		mShowTemplateList.add(new Template("", "", 0, 0,"","","",""));
		// The base call comes last, so the grid redraws from the finished list.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mShowTemplateList.size();
	}

	@Override
	public Template getItem(int position) {
		return mShowTemplateList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		// Row views are recycled through the ViewHolder tag. That is why every branch below sets
		// each view's visibility explicitly; otherwise a reused placeholder row would keep its
		// icon hidden.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.item_template, parent, false);
			holder = new ViewHolder();
			holder.mName = (TextView) view
					.findViewById(R.id.item_template_name);
			holder.mIcon = (ImageView) view.findViewById(R.id.item_template_icon);
			holder.mMark = (RadioButton) view
					.findViewById(R.id.item_template_mark);
			holder.mCheck = view.findViewById(R.id.item_template_check);
			holder.mInfo = (LinearLayout) view
					.findViewById(R.id.item_template_info);
			holder.mText = (TextView) view.findViewById(R.id.item_template_text);
			holder.mCreator=(TextView)view.findViewById(R.id.item_template_creator);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		if (getItem(position).getID().equals(mCheckedTemplateID)) {
			holder.mMark.setChecked(true);
		} else {
			holder.mMark.setChecked(false);
		}
		holder.mCreator.setText(getItem(position).getCreator());
		// The listener is set again on each bind because it captures this call's position, and a
		// recycled view may now show a different row.
		holder.mCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnAdapterListener!=null){
					mOnAdapterListener.onCheckClickListener(position);
				}
			}
		});
		// Row 0 is checkable but has no icon or info. The last row shows only its text and cannot
		// be checked.
		if (position == 0) {
			holder.mInfo.setVisibility(View.GONE);
			holder.mIcon.setVisibility(View.GONE);
			holder.mMark.setVisibility(View.VISIBLE);
			holder.mCheck.setVisibility(View.VISIBLE);
			holder.mText.setVisibility(View.VISIBLE);
			holder.mText.setText("无模板");
		} else if (position == getCount() - 1) {
			holder.mInfo.setVisibility(View.GONE);
			holder.mIcon.setVisibility(View.GONE);
			holder.mMark.setVisibility(View.GONE);
			holder.mCheck.setVisibility(View.GONE);
			holder.mText.setVisibility(View.VISIBLE);
			holder.mText.setText("更多...");
		} else {
			holder.mInfo.setVisibility(View.VISIBLE);
			holder.mIcon.setVisibility(View.VISIBLE);
			holder.mMark.setVisibility(View.VISIBLE);
			holder.mCheck.setVisibility(View.VISIBLE);
			holder.mText.setVisibility(View.GONE);
			holder.mName.setText(getItem(position).getTempletName());
			SmallImageLoader.getInstance(mContext).displayImage(getItem(position).getIconUrl(), holder.mIcon);
		}
		return view;
	}

	private class ViewHolder {
		public TextView mName;
		public View mCheck;
		public RadioButton mMark;
		public ImageView mIcon;
		public LinearLayout mInfo;
		public TextView mText;
		public TextView mCreator;
	}
}
