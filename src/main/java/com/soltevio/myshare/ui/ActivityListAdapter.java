/*
 * Binds a list of ActivityObj into rows for a Fragment: each row shows a title coloured by
 * position, an HTML description, an enter label and a horizontal list of links fed by
 * LinkListAdapter. Clicking the title or enter label opens ActivityShowActivity with the
 * activity's ID and title; clicking a link opens WebActivity on the link URL with the current
 * user's nickname and icon appended. Every launch goes through the fragment with request code 200,
 * so results return to the fragment. The list is kept by reference, so the caller's changes show
 * after the adapter is notified.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.ActivityObj;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.database.Work;
import com.soltevio.myshare.view.HorizontalListView;

import java.util.List;

public class ActivityListAdapter extends BaseAdapter {

	private Fragment mFragment;
	private Context mContext;
	private List<ActivityObj> mActivityList;
	/**
	 * Cycled by position % 3: rows 0 and 3 get the first colour, 1 and 4 the second, 2 and 5 the
	 * third.
	 */
	private int[] mColors = new int[] {
			Color.parseColor("#0099ff"),
			Color.parseColor("#00c191"),
			Color.parseColor("#f37800")
	};

	public ActivityListAdapter(Fragment fragment,
			List<ActivityObj> activityList) {
		mFragment = fragment;
		// The fragment must be attached when this runs, since getActivity() is null otherwise and
		// this context is used for inflation and intents.
		mContext = mFragment.getActivity();
		mActivityList = activityList;
	}

	@Override
	public int getCount() {
		return mActivityList.size();
	}

	@Override
	public ActivityObj getItem(int position) {
		return mActivityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// IDs are just positions, so they are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates only when no recycled row is given, caching its child views in the tag so later
		// binds skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_acitivity, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mTitle = (TextView) convertView
					.findViewById(R.id.activity_item_title);
			viewHolder.mDescription = (TextView) convertView
					.findViewById(R.id.activity_item_description);
			viewHolder.mEnter = (TextView) convertView
					.findViewById(R.id.activity_item_enter);
			viewHolder.mLinkList = (HorizontalListView) convertView
					.findViewById(R.id.activity_item_linklist);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Listeners are set on every bind because a recycled row may still hold listeners for an
		// earlier position.
		viewHolder.mTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityShowActivity.class);
				intent.putExtra("ActivityID", getItem(position)
						.getActivityInfo().mID);
				intent.putExtra("ActivityTitle", getItem(position)
						.getActivityInfo().mTitle);
				// Started from the fragment, not the context, so the result reaches the fragment's
				// onActivityResult with request code 200.
				mFragment.startActivityForResult(intent,
						200);

			}
		});
		viewHolder.mEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ActivityShowActivity.class);
				intent.putExtra("ActivityID", getItem(position)
						.getActivityInfo().mID);
				intent.putExtra("ActivityTitle", getItem(position)
						.getActivityInfo().mTitle);
				mFragment.startActivityForResult(intent,
						200);
			}
		});

		viewHolder.mLinkList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View view,
							int linkPosition, long id) {
						Intent intent = new Intent(mContext,
								WebActivity.class);
						// The query is appended with "?", so the link URL is assumed to carry no
						// query yet; Uri.encode escapes the user fields, e.g. a nickname "a b" is
						// sent as "a%20b".
						intent.setData(Uri.parse(((Work) adapter.getAdapter()
								.getItem(linkPosition)).GetLinkInfo().mURL
								+ "?nickname="
								+ Uri.encode(User.getInstance(mContext).getNickName())
								+ "&headimgurl="
								+ Uri.encode(User.getInstance(mContext).getUserIcon())
								+ "&opentype=xiaoqiao"));

						// The activity ID is passed only when the clicked link's owner ID equals
						// the current user's ID; links owned by others open without it.
						if (((Work) adapter.getAdapter().getItem(linkPosition))
								.GetOwnerInfo().mUserID.equals(User
								.getInstance(mContext).getUserID())) {
							intent.putExtra("activityId", getItem(position).getActivityInfo().mID);
						}
						mFragment.startActivityForResult(intent,
								200);
					}
				});

		// Applied on every bind so a recycled row never keeps the colour of its earlier position.
		viewHolder.mTitle.setBackgroundColor(mColors[position % 3]);
		viewHolder.mTitle.setText(getItem(position).getActivityInfo().mTitle);
		// The description is parsed as HTML, so its markup is rendered rather than shown as text.
		viewHolder.mDescription.setText(Html.fromHtml(getItem(position)
				.getActivityInfo().mDescription));
		// A new LinkListAdapter is made on each bind from this row's link list; its items are Work
		// objects, as the link click handler casts them.
		viewHolder.mLinkList.setAdapter(new LinkListAdapter(mContext, getItem(
				position).getActivityLinkInfoList()));

		return convertView;
	}

	/**
	 * Holds a row's child views so they are found once at inflation and reused on every later
	 * bind.
	 */
	private class ViewHolder {
		public TextView mTitle;
		public TextView mDescription;
		public TextView mEnter;
		public HorizontalListView mLinkList;
	}
}
