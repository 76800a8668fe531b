/*
 * Edit screen in a multi-step project workflow. The user sets a title, description, template and
 * background music, and reorders, removes or inspects the project's assets in a drag-sortable
 * list. The project object and the skipTo, prev and next navigation come from WorkflowActivity.
 * Every text change in the title, description or template name copies the fields into the project
 * through saveProject(false), while moving forward fills in defaults for empty text first. Tapping
 * an asset opens DisplayActivity for photos or TrimVideoActivity for videos, and the trim screen's
 * result writes the new trim range back into the project.
 */
package com.soltevio.myshare.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.utils.CDVImageLoader;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.view.CircleButton;
import com.soltevio.myshare.view.CircleImageView;
import com.mobeta.android.dslv.DragSortListView;
import com.soltevio.myshare.workflow.UploadAssetBean;
import com.soltevio.myshare.workflow.WorkflowActivity;

public class EditActivity extends WorkflowActivity implements View.OnClickListener, View.OnFocusChangeListener, EditAdapter.OnEditAdapterListener,
		TextWatcher {

	private ActionBarEx mActionBarEx;

	private EditText mTitle, mDescription;
	private CircleImageView mTemplateIcon;
	private TextView mTemplateName, mMusicName;
	private DragSortListView mListView;
	private ImageView mTitleBg;
	private View mTemplateLayout, mMusicBtn;

	private EditAdapter mEditAdapter;
	private CircleButton mBtnPick;

	/**
	 * Read from the project in onCreate and written back on every save, except that saveDraft
	 * forces "useronly" when the project has no image.
	 */
	private String mOutputOption = "useronly";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
		mActionBarEx.setOnClickListener(this);
		mActionBarEx.setLeftIcon(R.drawable.back);
		mActionBarEx.setRightText(getResources().getString(R.string.next));
		mActionBarEx.setCenterTitle(getResources().getString(R.string.add_discription));

		// view setting
		View headerView = LayoutInflater.from(this).inflate(R.layout.header_edit, null);
		mTitle = (EditText) headerView.findViewById(R.id.edit_title);
		mTitleBg = (ImageView) headerView.findViewById(R.id.edit_title_bg);
		mDescription = (EditText) headerView.findViewById(R.id.edit_description);
		mTemplateName = (TextView) headerView.findViewById(R.id.edit_template);
		mTemplateIcon = (CircleImageView) headerView.findViewById(R.id.edit_template_icon);
		mListView = (DragSortListView) findViewById(R.id.edit_listview);
		mTemplateLayout = headerView.findViewById(R.id.edit_template_layout);
		mBtnPick = (CircleButton) findViewById(R.id.edit_pick);
		mMusicBtn = headerView.findViewById(R.id.edit_music_btn);
		mMusicName = (TextView) headerView.findViewById(R.id.edit_music_name);

		// The text fields and the template and music rows sit in a list header, so they scroll
		// together with the asset rows.
		mListView.addHeaderView(headerView);

		// listener
		mTitle.setOnFocusChangeListener(this);
		mDescription.setOnFocusChangeListener(this);

		// data setting
		mTitle.setText(project.getTitle());
		// The template, icon and music rows are only shown when the project has a non-empty
		// template ID.
		mDescription.setText(project.getDescription());
		if (!TextUtils.isEmpty(project.getTemplateID())) {
			mTemplateLayout.setVisibility(View.VISIBLE);
			mTemplateName.setText(project.getTemplateName());
			// The tag carries the template ID, so saveProject and saveDraft can read it back from
			// the same view as the name.
			mTemplateName.setTag(project.getTemplateID());
			
			String path = project.getTemplateIcon();
			if(!TextUtils.isEmpty(path)){//模板的小图标
				// The icon path is used as a key into the small-image loader's disk cache, and the
				// cached file's path is what gets shown.
				String url = SmallImageLoader.getInstance(this).getDiskCache().get(path).getPath();
				mTemplateIcon.setImageURI(Uri.parse(url));
			}
			
			if (project.getBgmUploadAsset() != null) {
				Asset asset = project.getBgmUploadAsset().getAsset();
				mMusicName.setText(asset.displayname);
			}
		} else {
			mTemplateLayout.setVisibility(View.GONE);
		}

		// watcher
		mTitle.addTextChangedListener(this);
		// The watchers are attached only after the fields are filled from the project, so those
		// setText calls do not trigger saveProject.
		mTemplateName.addTextChangedListener(this);
		mDescription.addTextChangedListener(this);
		
		mOutputOption = project.getOutputOption();

		// asset list
		mEditAdapter = new EditAdapter(this, project.getUploadAssets());
		// The adapter reports taps through onItemZoomClickListener.
		mEditAdapter.setOnEditAdapterListener(this);
		mListView.setAdapter(mEditAdapter);

		// The first asset's frame at its trim-in point becomes the header background; a project
		// with no assets leaves it unset.
		if (project.getUploadAssets().size() > 0) {
			UploadAssetBean firstAsset = project.getUploadAssets().get(0);
			CDVImageLoader.getInstance(this).displayImage(firstAsset.getAsset(), mTitleBg, firstAsset.getMsecTrimIn());
		}

		mBtnPick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				skipTo("com.soltevio.myshare.activity.clusteractivity");
			}
		});

		mTemplateName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				skipTo("com.soltevio.myshare.activity.themelistactivity");
			}
		});

		// drag listview
		mListView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// A move is a remove followed by an insert at the target. For example, dragging
				// item 0 to 2 removes it and reinserts it at index 2 of the shortened list.
				UploadAssetBean uploadAsset = mEditAdapter.getItem(from);
				mEditAdapter.remove(uploadAsset);
				mEditAdapter.insert(uploadAsset, to);
			}
		});

		mListView.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				mEditAdapter.remove(mEditAdapter.getItem(which));
			}
		});

		// Below w 0.8 the speed is 10 times w, so 0.5 gives 5. Above 0.8 it is the asset count
		// divided by 0.001, so 4 assets give 4000.
		mListView.setDragScrollProfile(new DragSortListView.DragScrollProfile() {
			@Override
			public float getSpeed(float w, long t) {
				if (w > 0.8f) {
					return ((float) mEditAdapter.getCount()) / 0.001f;
				} else {
					return 10.0f * w;
				}
			}
		});
		//music
		mMusicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipTo("com.soltevio.myshare.activity.musicactivity");
			}
		});
	}

	/**
	 * Copies the trimmed text into the project, saves it and closes the screen. With an image, the
	 * template and output option are kept; without one, the template is cleared and the output
	 * option becomes "useronly".
	 */
	public void saveDraft() {
		project.setTitle(mTitle.getText().toString().trim());
		project.setDescription(mDescription.getText().toString().trim());
		
		if(project.isContainImage()){
			project.setTemplateName(mTemplateName.getText().toString());
			project.setTemplateID((String)mTemplateName.getTag());
			project.setOutputOption(mOutputOption);
		}else {
			project.setTemplateName("");
			project.setTemplateID("");
			project.setOutputOption("useronly");
		}
		
		project.save(this);
		finish();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus on any of the header's text fields clears the adapter's selected row.
		switch (v.getId()) {
		case R.id.edit_title:
		case R.id.edit_description:
		case R.id.edit_template:
			if (hasFocus) {
				mEditAdapter.clearSelectPosition();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topLeftIcon:
			prev();
			break;
		case R.id.topRightText:
			// saveProject(true) runs before next() so an empty title or description is replaced by
			// default text before the next step.
			saveProject(true);
			next();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemZoomClickListener(int position) {
		// For a photo, DisplayActivity gets the whole asset list and the tapped path, and opens on
		// the matching page. For a video, the position goes to the trim screen and comes back in
		// the result, so the trim is applied to the same entry.
		switch (mEditAdapter.getAssets().get(position).mediatype) {
		case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
			Intent intent = new Intent(this, DisplayActivity.class);
			intent.putExtra("assets", mEditAdapter.getAssets());
			intent.putExtra("data", mEditAdapter.getAssets().get(position).data);
			startActivity(intent);
			break;
		case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
			// The project's cut limit is passed to the trim screen as "Limit".
			long limit = project.getMsecVideoCutLimit();
			Intent intentVideo = new Intent(this, TrimVideoActivity.class); 
			intentVideo.putExtra("Position", position);
			intentVideo.putExtra("URL", mEditAdapter.getAssets().get(position).data);
			intentVideo.putExtra("Limit", limit);
			startActivityForResult(intentVideo, 1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is used only for the trim screen started above. Any result other than
		// RESULT_OK leaves the project untouched.
		if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				int position = data.getExtras().getInt("Position");
				long trimIn = data.getExtras().getLong("TrimIn");
				long trimOut = data.getExtras().getLong("TrimOut");
				
				project.getUploadAssets().get(position).setMsecTrimIn(trimIn);
				// The cut length is the span between the returned points, so a trim-in of 2000 and
				// a trim-out of 7000 give 5000.
				project.getUploadAssets().get(position).setMsecCutLength(trimOut - trimIn);
				
				// The header background is refreshed because the first asset's trim-in may have
				// just changed.
				if (project.getUploadAssets().size() > 0) {
					UploadAssetBean firstAsset = project.getUploadAssets().get(0);
					CDVImageLoader.getInstance(this).displayImage(firstAsset.getAsset(), mTitleBg, firstAsset.getMsecTrimIn());
				}
				
				mEditAdapter.notifyDataSetChanged();
			}
	    }
	}
	
	/**
	 * When fix is true, an empty or whitespace-only title or description is replaced by default
	 * text; when it is false, the trimmed text is stored as typed. The template name, ID and
	 * output option are copied either way.
	 */
	private void saveProject(Boolean fix){
		if (TextUtils.isEmpty(mTitle.getText().toString().trim()) && fix) {
			project.setTitle("我的分享");
		} else {
			project.setTitle(mTitle.getText().toString().trim());
		}

		if (TextUtils.isEmpty(mDescription.getText().toString().trim()) && fix) {
			project.setDescription("美好时光");
		} else {
			project.setDescription(mDescription.getText().toString().trim());
		}

		project.setTemplateName(mTemplateName.getText().toString());
		project.setTemplateID((String) mTemplateName.getTag());
		project.setOutputOption(mOutputOption);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit is written into the project right away, without defaults, so the project stays
		// in step with the screen.
		saveProject(false);
	}
}
