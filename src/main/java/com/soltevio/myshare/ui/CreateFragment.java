/*
 * Offers two buttons that each create a workflow through DataProvider with a fresh ProjectBean and
 * start it. Activity results are forwarded to that workflow, and when it reports FINISHED the host
 * activity changes tab.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.workflow.ProjectBean;
import com.soltevio.myshare.workflow.Workflow;

public class CreateFragment extends Fragment implements View.OnClickListener
{
    private Context mContext;
    private View mBtnCreateMV;
    private View mBtnCreateShare;
    /**
     * Last workflow started; null until a button is tapped, and results arriving before that are
     * not forwarded.
     */
    private Workflow workflow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	mContext = getActivity();
	View rootView = inflater.inflate(R.layout.fragment_create, container, false);
	mBtnCreateMV = rootView.findViewById(R.id.create_btn_mv);
	mBtnCreateShare = rootView.findViewById(R.id.create_btn_share);

	mBtnCreateMV.setOnClickListener(this);
	mBtnCreateShare.setOnClickListener(this);
	return rootView;
    }

    @Override
    public void onClick(View v)
    {
	switch (v.getId())
	{
	case R.id.create_btn_mv:
	    workflow = DataProvider.getInstance(getActivity()).createWorkflow(this, Workflow.MAKE_MV);
	    ProjectBean project = new ProjectBean();
	    // MV projects cap each video trim at 10000 ms; share projects keep ProjectBean's default
	    // limit.
	    project.setMsecVideoCutLimit(10000L);
	    workflow.setProject(project);
	    workflow.start();
	    break;
	case R.id.create_btn_share:
	    workflow = DataProvider.getInstance(getActivity()).createWorkflow(this, Workflow.SHARE_MEDIAS);
	    workflow.setProject(new ProjectBean());
	    workflow.start();
	    break;
	default:
	    break;
	}
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	// Without a workflow, ret keeps its starting value of 0.
	int ret = 0;
	if (workflow != null)
	{
	    ret = workflow.onActivityResult(requestCode, resultCode, data);
	}
	
	if (ret == Workflow.FINISHED)
	{
	    // switch to the "me" tab
	    ((MainActivity)mContext).setCurrentPage(R.id.main_tab_me);
	}
    }
}
