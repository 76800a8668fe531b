/*
 * Adapts a list of Theme objects to item_theme rows showing the theme's name and an icon loaded
 * from its icon URL. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Theme;
import com.soltevio.myshare.utils.SmallImageLoader;

import java.util.List;

/*
 * 主题列表适配器
 */
public class ThemeListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Kept as given, not copied: ThemeListActivity refreshes by notifyDataSetChanged after the
	 * ThemeManager has filled the same list.
	 */
	private List<Theme> mThemeList;

	public ThemeListAdapter(Context context, List<Theme> themeList) {
		mContext = context;
		mThemeList = themeList;
	}

	@Override
	public int getCount() {
		return mThemeList.size();
	}

	@Override
	public Theme getItem(int position) {
		return mThemeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they describe rows, not themes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_theme, parent, false);
			holder = new ViewHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.item_theme_icon);
			holder.mName = (TextView) convertView.findViewById(R.id.item_theme_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both text and image are set on every call, because a recycled row still holds the
		// previous theme's values.
		holder.mName.setText(getItem(position).getName());
		SmallImageLoader.getInstance(mContext).displayImage(getItem(position).getIconUrl(), holder.mIcon);
		return convertView;
	}

	private class ViewHolder {
		public ImageView mIcon;
		public TextView mName;
	}
}
