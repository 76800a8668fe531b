/*
 * Runs a fixed sequence of screens, named by intent action strings, as one workflow that ends in
 * an optional project upload. `start` launches the first step with `startActivityForResult`
 * (request code 1), passing this workflow's id as an extra. The launching Activity or Fragment
 * must then forward every result to `onActivityResult`, whose result codes move `currentAction`
 * forward, back or to an off-list skip screen. Stepping past the last action tries the upload and
 * removes the workflow from `DataProvider`; stepping back before the first saves the project if it
 * has upload assets, then removes it.
 */
package com.soltevio.myshare.workflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.database.User;
import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Workflow {

	private static final String tag = "Workflow";

	/**
	 * Extra key under which `go` and `doSkipTo` pass this workflow's id to every screen they
	 * launch.
	 */
	public static final String WORKFLOW_ID = "workflowid";

	/**
	 * Intent action strings; each entry of an action array becomes `new Intent(action)` in `go`.
	 */
	public static final String THEME_LIST_ACTIVITY = "com.soltevio.myshare.activity.themelistactivity";
	public static final String CLUSTER_ACTIVITY = "com.soltevio.myshare.activity.clusteractivity";
	public static final String EDIT_ACTIVITY = "com.soltevio.myshare.activity.editactivity";
	public static final String MUSIC_ACTIVITY = "com.soltevio.myshare.activity.musicactivity";

	/**
	 * Extra key naming the skip target; `WorkflowActivity.skipTo` writes it and `onActivityResult`
	 * reads it.
	 */
	public static final String ACTIVITY = "activity";

	// make mv workflow: select photos, theme channel, edit asset
	public static final String[] MAKE_MV = { CLUSTER_ACTIVITY, THEME_LIST_ACTIVITY, EDIT_ACTIVITY };

	// share medias workflow: select photos, edit asset
	public static final String[] SHARE_MEDIAS = { CLUSTER_ACTIVITY, EDIT_ACTIVITY };

	public static final String[] MODIFY = { EDIT_ACTIVITY };

	/**
	 * Status values returned by `onActivityResult`.
	 */
	public static final int CANCELED = 5634231;
	public static final int WORKING = 3654732;
	public static final int FINISHED = 2453635;

	/**
	 * Result codes that `WorkflowActivity` sets on finishing; `onActivityResult` maps them to
	 * `doNext`, `doPrev` and `doSkipTo`.
	 */
	static final int RESULT_NEXT = 3452343;
	static final int RESULT_PREV = 8753434;
	static final int RESULT_SKIP = 3209844;

	private static final int DIRECTION_NEXT = 0;
	private static final int DIRECTION_PREV = 1;

	private String id;
	/**
	 * Index into `actions` of the step on screen; -1 before `start`, `actions.size()` or more once
	 * finished, below 0 once backed out, or `SKIP_STATE`.
	 */
	private int currentAction = -1;
	/**
	 * Held in `currentAction` while a skip screen is showing; `lastAction` keeps the index to
	 * return to.
	 */
	private static final int SKIP_STATE = 243543226;
	private int lastAction;
	private List<String> actions;
	private ProjectBean project;
	private ContextWrapper starter;

	private void logError(String msg) {
		CDVLog.e(tag, msg);
	}

	/**
	 * Copies the given actions into a list of its own and assigns a new id from `Utils.getUUID`.
	 */
	public Workflow(Activity activity, String[] actions) {
		starter = new ContextWrapper(activity);
		id = Utils.getUUID();
		this.actions = new ArrayList<String>();
		for (String action : actions) {
			this.actions.add(action);
		}
	}

	public Workflow(Fragment fragment, String[] actions) {
		starter = new ContextWrapper(fragment);
		id = Utils.getUUID();
		this.actions = new ArrayList<String>();
		for (String action : actions) {
			this.actions.add(action);
		}
	}

	public ProjectBean getProject() {
		return project;
	}

	public void setProject(ProjectBean project) {
		this.project = project;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Only acts while the workflow has not begun, so repeated calls do not relaunch the first
	 * step.
	 */
	public void start() {
		if (currentAction == -1)
			doNext();

	}

	/**
	 * Leaving a skip screen with "next" reopens the step shown before the skip, using the backward
	 * animation. Example: at index 1, skip, then `RESULT_NEXT` goes back to index 1, not on to 2.
	 */
	private void doNext() {
		int direction = DIRECTION_NEXT;
		if (currentAction == SKIP_STATE) {
			currentAction = lastAction;
			direction = DIRECTION_PREV;
		} else {
			currentAction++;
		}
		go(direction, currentAction);
	}

	/**
	 * Going back from index 0 gives -1, which `go` treats as backing out of the workflow.
	 */
	private void doPrev() {
		if (currentAction == SKIP_STATE)
			currentAction = lastAction;
		else
			currentAction--;
		go(DIRECTION_PREV, currentAction);
	}

	/**
	 * The skip target is launched directly by its action string and is not part of `actions`; no
	 * transition is overridden here.
	 */
	private void doSkipTo(String activity) {
		lastAction = currentAction;
		currentAction = SKIP_STATE;
		Intent intent = new Intent(activity);
		intent.putExtra(WORKFLOW_ID, id);
		starter.startActivityForResult(intent, 1);
	}

	/**
	 * Launches the step when the index is in range, applies the slide animation for the direction
	 * in all cases, and ends the workflow when the index is outside the list at either end.
	 */
	private void go(int direction, int actionIndex) {
		if (actionIndex < actions.size() && actionIndex >= 0) {
			Intent intent = new Intent(actions.get(actionIndex));
			intent.putExtra(WORKFLOW_ID, id);
			starter.startActivityForResult(intent, 1);
		}
		switch (direction) {
		case DIRECTION_NEXT:
			starter.getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		case DIRECTION_PREV:
			starter.getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			break;
		default:
			break;
		}

		// Past the last step. Example: with `MAKE_MV` (three actions), the third `RESULT_NEXT`
		// gives index 3, so nothing is launched and the upload is attempted.
		if (actionIndex >= actions.size()) {
			actionIndex = actions.size();
			User user = User.getInstance(starter.getContext());
			if (project == null)
				logError("project is null");
			if (!user.isLogin())
				logError("user is not login");
			if (project != null && !project.isReadyToUplaod())
				logError("project is not ready to upload, project id is " + project.getId());
			// The upload runs only when the project exists, is ready and the user is logged in;
			// each unmet condition is logged separately above.
			if (project != null && project.isReadyToUplaod() && user.isLogin()) {
				try {
					System.gc();
					project.startUpload(starter.getContext(), user.getUserID(), user.getAccessToken());
					project.save(starter.getContext());
				} catch (Exception ex) {
					logError("project upload failed");
					ex.printStackTrace();
				}
			}

			DataProvider.getInstance(starter.getContext()).deleteWorkflow(this);
		}
		// Backed out before the first step: the project is kept only if it has upload assets, and
		// the workflow is removed.
		if (actionIndex < 0) {
			if (project != null && project.getUploadAssetsCount() > 0)
				project.save(starter.getContext());

			DataProvider.getInstance(starter.getContext()).deleteWorkflow(this);
		}
	}

	/**
	 * `requestCode` is ignored, and unknown result codes change nothing and only report the
	 * status. Example: with `SHARE_MEDIAS` at index 1, `RESULT_NEXT` moves to index 2, which
	 * equals the size, so the result is `FINISHED`; a skip in progress reports `WORKING`.
	 */
	public int onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_NEXT) {
			doNext();
		} else if (resultCode == RESULT_PREV) {
			doPrev();
		} else if (resultCode == RESULT_SKIP) {
			// `data` must be non-null for `RESULT_SKIP`; `WorkflowActivity.skipTo` always supplies
			// it.
			String activity = data.getStringExtra(ACTIVITY);
			doSkipTo(activity);
		}
		return currentAction < 0 ? CANCELED : (currentAction < actions.size() || currentAction == SKIP_STATE) ? WORKING
				: FINISHED;
	}

	/**
	 * Hides whether the workflow was started from an Activity or a Fragment, so results go back to
	 * whichever one launched it. In the Fragment case, the context and activity come from the
	 * Fragment's host and are null while it is detached.
	 */
	private class ContextWrapper {
		Activity activity = null;
		Fragment fragment = null;

		ContextWrapper(Activity activity) {
			fragment = null;
			this.activity = activity;
		}

		ContextWrapper(Fragment fragment) {
			this.fragment = fragment;
			activity = null;
		}

		Context getContext() {
			return fragment != null ? fragment.getActivity() : activity != null ? activity : null;
		}

		Activity getActivity() {
			return fragment != null ? fragment.getActivity() : activity != null ? activity : null;
		}

		/**
		 * Does nothing if neither an Activity nor a Fragment is held.
		 */
		public void startActivityForResult(Intent intent, int requestcode) {
			if (fragment != null)
				fragment.startActivityForResult(intent, requestcode);
			else if (activity != null)
				activity.startActivityForResult(intent, requestcode);
		}

		public void finish() {
			if (activity != null)
				activity.finish();
		}
	}
}
