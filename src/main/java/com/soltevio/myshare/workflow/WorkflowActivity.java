/*
 * Base for workflow steps: each step ends itself with a result code that
 * `Workflow.onActivityResult` turns into a move. On creation it looks up its `Workflow` in
 * `DataProvider` and takes that workflow's project.
 */
package com.soltevio.myshare.workflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.soltevio.myshare.database.DataProvider;

public class WorkflowActivity extends ActionBarActivity {

	protected ProjectBean project;

	public ProjectBean getProject() {
		return project;
	}

	public void next() {
		setResult(Workflow.RESULT_NEXT, null);
		finish();
	}

	protected void prev() {
		setResult(Workflow.RESULT_PREV, null);
		finish();
	}

	protected void skipTo(String activity) {
		Intent data = new Intent();
		data.putExtra(Workflow.ACTIVITY, activity);
		setResult(Workflow.RESULT_SKIP, data);
		finish();
	}

	/**
	 * Back is reported as `prev`, so the workflow steps back instead of the step just closing.
	 */
	@Override
	public void onBackPressed() {
		prev();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Workflow workflow = DataProvider.getInstance(this).getWorkflow(this);
		project = workflow.getProject();
	}
}
