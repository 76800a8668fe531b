/*
 * Shows the device's media assets in a pull-to-refresh grid and lets the user select up to 200 of
 * them to pass on for editing. The adapter is built once, on the first layout pass, from
 * DataProvider's asset list. It is reloaded on pull-down or when FolderActivity returns RESULT_OK.
 * mClickPattern drives selection: in display mode, a long press or the first checkbox change opens
 * an action mode whose title shows the selection count, and ending that mode clears the selection
 * and returns to display. The action item sends the checked assets to EditActivity, and a plain
 * click opens the asset in DisplayActivity.
 */
package com.soltevio.myshare.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.UploadAsset;
import com.soltevio.myshare.database.UploadTask;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.utils.Conf;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

/*
 * CLICKPATTERN的含义：
 * Home界面一共分为三种状态，普通浏览模式，多选编辑模式，选择模式；
 * 多选编辑模式时将进入actionbar
 * */
public class HomeFragment extends Fragment {
	/**
	 * Display moves to edit through a long press or a checkbox change, and returns when the action
	 * mode is destroyed; pick mode is entered only through setClickPattern.
	 */
	public enum CLICKPATTERN {
		ECLICKPATTERN_DISPLAY, ECLICKPATTERN_EDIT, ECLICKPATTERN_PICK,
	}

	private User mUser;
	private Conf mConf;
	private String mUserName;
	private GridView mGridView;
	private PullToRefreshGridView mPullToRefreshGridView;
	private AssetAdapter mAssetAdapter;
	private ArrayList<Asset> mCheckedItems;
	private CLICKPATTERN mClickPattern;
	private ArrayList<String> mListurl = new ArrayList<String>();
	private SharedPreferences sp;
	private ActionMode mActionMode;
	private Button mInfoButton;
	private TextView mInfoText;
	private LinearLayout mInfoView;
	private UploadTask muploadTask;
	/**
	 * Index in assetList of the first asset passed to setCheckedAssets, or -1 to skip the initial
	 * scroll.
	 */
	int ScrolPosition = -1;
	/**
	 * On click, grid positions index this list; each reload replaces it together with the
	 * adapter's source.
	 */
	ArrayList<Asset> assetList = new ArrayList<Asset>();
	/**
	 * Assets to pre-check; set by setCheckedAssets and applied when the adapter is built.
	 */
	ArrayList<Asset> mAssets;
	String[] VideoColumns = { MediaStore.Video.Media.TITLE,
			MediaStore.Video.VideoColumns.DURATION, MediaStore.MediaColumns._ID,
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA };

	/**
	 * Needs an attached fragment for getActivity and a non-null list. Finds the first given asset
	 * in the full list by id: if it matches the entry at index 5, ScrolPosition becomes 5. An
	 * empty list or no match leaves ScrolPosition unchanged.
	 */
	public void setCheckedAssets(ArrayList<Asset> assets) {
		this.mAssets = assets;
		assetList = DataProvider.getInstance(getActivity().getApplication())
				.getAssets();
		if(mAssets.size()>0){
			 for(int i=0;i<assetList.size();i++){
				  if(mAssets.get(0).id == assetList.get(i).id){
					  ScrolPosition = i;
					  break;
				  }
			  }
		}
		
	}

	public ArrayList<Asset> getCheckedAssets() {
		// mAssetAdapter exists only after the first layout pass, so this must not be called
		// earlier; the adapter's list is cached in mCheckedItems and a copy is returned.
		mCheckedItems = mAssetAdapter.getCheckedAssets();
		ArrayList<Asset> assets = new ArrayList<Asset>();
		for (int i = 0; i < mCheckedItems.size(); i++) {
			Asset asset = mCheckedItems.get(i);
			assets.add(asset);
		}
		return assets;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		sp.getString("USER_NAME", "");
		sp.getString("PASSWORD", "");
		
		mUser = User.getInstance(getActivity());
		mConf = Conf.getInstance(getActivity());
		final View rootView = inflater.inflate(R.layout.fragment_home,
				container, false);
		mPullToRefreshGridView = (PullToRefreshGridView) rootView
				.findViewById(R.id.home_gridview);
		mInfoView = (LinearLayout) rootView.findViewById(R.id.infoview);
		mInfoText = (TextView) rootView.findViewById(R.id.infotext);
		mInfoButton = (Button) rootView.findViewById(R.id.infobutton);
		mGridView = mPullToRefreshGridView.getRefreshableView();
		
		// Opens FolderActivity with request code 0; an OK result reloads the grid in
		// onActivityResult.
		mInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent =new Intent(getActivity(), FolderActivity.class);
				startActivityForResult(intent,0);
			}
		});

		mPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Reloads from DataProvider and hands the same list to the adapter,
						// keeping assetList in step with the grid for clicks.
						assetList = DataProvider.getInstance(
								getActivity().getApplication()).getAssets();
						mAssetAdapter.updateSrcAsset(assetList);
						mAssetAdapter.notifyDataSetChanged();
						mPullToRefreshGridView.onRefreshComplete();
						if (mAssetAdapter.getCount() == 0) {
							mInfoText.setText("您的媒体库中没有任何内容");
							mInfoButton.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {

						// Nothing is loaded on pull-up; the refresh completes at once so the
						// indicator does not stay shown.
						mPullToRefreshGridView.onRefreshComplete();
					}
				});

		mClickPattern = CLICKPATTERN.ECLICKPATTERN_DISPLAY;
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the adapter is created only on the first
				// layout pass and not on later ones.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
				assetList = DataProvider.getInstance(
						getActivity().getApplication()).getAssets();
				mAssetAdapter = new AssetAdapter(getActivity(), assetList);
				if (mAssetAdapter.getCount() == 0) {
					mInfoText.setText("您的媒体库中没有任何内容");
					mInfoButton.setVisibility(View.VISIBLE);
				}
				// Applies any selection passed in through setCheckedAssets before this pass ran.
				if (mAssets != null) {
					mAssetAdapter.setCheckedAssets(mAssets);
				}
				mGridView.setAdapter(mAssetAdapter);
				mGridView.setEmptyView(mInfoView);

				mAssetAdapter
						.setOnAssetAdapterListener(new AssetAdapter.OnAssetAdapterListener() {

							@Override
							public void onCheckBoxChange(int position) {
								// Outside display mode, including pick mode, the checkbox only
								// toggles the item and no action mode is started.
								if (mClickPattern == CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
									mClickPattern = CLICKPATTERN.ECLICKPATTERN_EDIT;
									mActionMode = getActivity()
											.startActionMode(
													mActionModeCallback);
									mActionMode.setTitle("0个被选中");
								}
								boolean isOk = mAssetAdapter
										.changeItemStates(position);
								// changeItemStates returns false when it refuses the change, which
								// the message ties to the 200-item limit, and the title then stays
								// as it was. With 3 checked, the title reads "3个被选中".
								if (!isOk)
									Toast.makeText(getActivity(), "分享数最大为200",
											Toast.LENGTH_SHORT).show();
								else if (mActionMode != null) {
									mActionMode
											.setTitle(mAssetAdapter
													.getCheckedAssets().size()
													+ "个被选中");
								}
							}
						});
				// Scrolls once to the pre-checked asset found by setCheckedAssets.
				if(ScrolPosition != -1){
					 mGridView.smoothScrollToPosition(ScrolPosition);
				}
			}
		});

		// Enters edit mode without checking the pressed item, so the title shows the count already
		// checked; returning true consumes the press so no click follows.
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (mClickPattern == CLICKPATTERN.ECLICKPATTERN_DISPLAY) {
					mClickPattern = CLICKPATTERN.ECLICKPATTERN_EDIT;
					mActionMode = getActivity().startActionMode(
							mActionModeCallback);
					if (mActionMode != null) {
						mActionMode.setTitle(mAssetAdapter.getCheckedAssets()
								.size() + "个被选中");
					}
				}
				return true;
			}
		});
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent =new Intent(getActivity(), DisplayActivity.class);
				// Passes the asset's data path under "data", read from assetList at the clicked
				// position.
				intent.putExtra("data", assetList.get(position).data);
				startActivity(intent);
			}
		});
		return rootView;
	}

	public void setClickPattern(CLICKPATTERN clickPattern) {
		mClickPattern = clickPattern;
		if (mClickPattern == CLICKPATTERN.ECLICKPATTERN_PICK) {
			// Removing the long-press listener stops pick mode from switching into edit mode;
			// mGridView exists only after onCreateView.
			mGridView.setOnItemLongClickListener(null);
		}

	}

	public ArrayList<Asset> getCheckedItems() {
		// Returns the list cached by the last getCheckedAssets call or action item click, or null
		// before either.
		return mCheckedItems;
	}

	public void revert() {
		// Finishing runs onDestroyActionMode, which also clears the selection.
		if (mActionMode != null)
			mActionMode.finish();
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	      // Returning false tells the framework the menu was not changed.
	      return false;
	    }
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mClickPattern = CLICKPATTERN.ECLICKPATTERN_DISPLAY;
			// Unchecks everything and redraws, so the grid shows no marks after leaving edit mode.
			mAssetAdapter.clearCheckedAssets();
			mAssetAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.mode_home, menu);
			menu.findItem(R.id.mode_next).setVisible(true);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			mCheckedItems = mAssetAdapter.getCheckedAssets();
			
			// With more than 200 checked, the action is refused with a message and the mode stays
			// open.
			if (mCheckedItems.size() > 200) {
				Toast.makeText(getActivity(), "分享数最大为200，请重新选择", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
			
			ArrayList<UploadAsset> uploadAssets = new ArrayList<UploadAsset>();
			for (int i = 0; i < mCheckedItems.size(); i++) {
				UploadAsset uploadAsset = new UploadAsset();
				uploadAsset.mAsset = mCheckedItems.get(i);
				uploadAsset.mDescription = "";			
				uploadAssets.add(uploadAsset);
			}
			switch (item.getItemId()) {
			
			case R.id.mode_next:
				// uploadAssets has one entry per checked asset, so this tests for an empty
				// selection.
				if(uploadAssets.size() == 0) {
					Toast.makeText(getActivity(), "您还没有选择分享内容！", Toast.LENGTH_SHORT).show();
					break;
				}
				if (mCheckedItems.size() > 0) {
					Intent intent = new Intent(getActivity(),
							EditActivity.class);
					intent.putParcelableArrayListExtra("assets", mCheckedItems);
					// Started through the activity with request code 1, so the result goes to the
					// hosting activity and not to this fragment.
					getActivity().startActivityForResult(intent, 1);
				}
				break;
			default:
				return true;
			}

			return true;
		}

	};
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Whenever the fragment is marked not visible, any open action mode ends and the selection
		// is cleared.
		if (!isVisibleToUser)
			revert();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result for request code 0 reloads the grid; other results leave it as it is.
		if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			assetList = DataProvider.getInstance(getActivity().getApplication())
					.getAssets();
			mAssetAdapter.updateSrcAsset(assetList);
			mAssetAdapter.notifyDataSetChanged();
		}

	}

}
