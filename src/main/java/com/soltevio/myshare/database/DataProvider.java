/*
 * Process-wide store that builds and caches the app's media, work and workflow data. A single
 * instance, created on the first getInstance call, owns one list per kind of item and hands the
 * same list objects to callers and to the managers built around them. Assets and folders are
 * re-queried from the media store on each getter call. Drafts come from saved project files, tasks
 * from Realm Link records, and updateWorksList merges drafts, tasks and share assets into one work
 * list. Workflows live in a map keyed by id, locked on the map itself rather than on the instance.
 */
package com.soltevio.myshare.database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.soltevio.myshare.log.CDVLog;
import com.soltevio.myshare.uploadservice.Link;
import com.soltevio.myshare.workflow.AssetBean;
import com.soltevio.myshare.workflow.ProjectBean;
import com.soltevio.myshare.workflow.Workflow;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataProvider {
    private static final String TAG = "DataProvider";
    private Context mContext = null;
    private static DataProvider mDataProvider = null;
    private ArrayList<Asset> mAssets = null;
    /**
     * Filled in step with mAssets by updateAssets: one AssetBean per Asset, in the same order.
     */
    private ArrayList<AssetBean> mAssetBeans = null;
    /**
     * Merged view of drafts, tasks and share assets, current only as of the last updateWorksList
     * call.
     */
    private ArrayList<Work> mWorks = null;
    private ArrayList<Draft> mDrafts = null;
    private ArrayList<Task> mTasks = null;
    private ArrayList<ShareAsset> mShareAssets = null;
    private ArrayList<Folder> mFolders = null;
    private List<Theme> mThemeList = null;
    private ThemeManager mThemeManager = null;
    private Map<String,List<Template>> mNetTemplateMap = null;
    private NetTemplateManager mNetTemplateManager = null;
    private List<Template> mTemplateList = null;
    private TemplateManager mTemplateManager = null;
    /**
     * Registry of live workflows by id. The workflow methods are not synchronized on the instance,
     * so every access locks the map itself.
     */
    private Map<String, Workflow> mWorkflows = null;
    private List<Message> mMessageList = null;
    private MessageManager mMessageManager = null;
    private ArrayList<Asset> mMusicList=null;
    private MusicManage mMusicManager=null;
    private List<ActivityObj> mActivityList=null;

    /**
     * Only the application context is kept, so the singleton's lifetime is not tied to the calling
     * component; MusicManage, however, receives the raw context argument. Each manager is handed
     * the very list field it manages.
     */
    private DataProvider(Context context) {
        CDVLog.d(TAG, "DataProvider");
        this.mContext = context.getApplicationContext();
        this.mAssets = new ArrayList<Asset>();
        this.mAssetBeans = new ArrayList<AssetBean>();
        this.mDrafts = new ArrayList<Draft>();
        this.mTasks = new ArrayList<Task>();
        this.mShareAssets = new ArrayList<ShareAsset>();
        this.mFolders = new ArrayList<Folder>();
        this.mWorks = new ArrayList<>();
        this.mThemeList = new ArrayList<Theme>();
        this.mThemeManager = new ThemeManager(mThemeList);
        this.mTemplateList = new ArrayList<Template>();
        this.mTemplateManager = new TemplateManager(mTemplateList);
        this.mMessageList = new ArrayList<Message>();
        this.mMessageManager = new MessageManager(mMessageList);
        this.mNetTemplateMap = new HashMap<String,List<Template>>();
        this.mNetTemplateManager = new NetTemplateManager(mNetTemplateMap);
        this.mMusicList = new ArrayList<Asset>();
        this.mMusicManager = new MusicManage(mMusicList, context);
        this.mWorkflows = new HashMap<String, Workflow>();
        this.mActivityList = new ArrayList<ActivityObj>();

    }

    /**
     * Lazily creates the single instance; the context matters only on the first call and is
     * ignored afterwards. Locking on the class makes concurrent first calls produce one instance.
     */
    public synchronized static DataProvider getInstance(Context context) {
        CDVLog.d(TAG, "getInstance");
        if (null == mDataProvider) {
            mDataProvider = new DataProvider(context);
        }

        return mDataProvider;
    }

    /**
     * Each call clears both asset lists and re-queries the media store, then returns the same list
     * object. A list obtained earlier is therefore emptied and refilled by later calls.
     */
    public synchronized ArrayList<Asset> getAssets() {
        CDVLog.i(TAG, "getAssets");

        mAssets.clear();
        mAssetBeans.clear();
        updateAssets();
        return mAssets;
    }

    public synchronized ArrayList<Task> getTasks() {
        CDVLog.i(TAG, "getTasks");
        return mTasks;
    }

    /**
     * Rebuilds the folder list from scratch on every call and, like getAssets, returns the shared
     * list object.
     */
    public synchronized ArrayList<Folder> getFolders() {
        CDVLog.i(TAG, "getFolders");
        mFolders.clear();
        updateFolders();
        return mFolders;
    }

    /**
     * Returns whatever updateWorksList last built; it does not refresh on its own.
     */
    public synchronized ArrayList<Work> getWorksList(){
        CDVLog.i(TAG, "getWorksList");
        return mWorks;
    }

    /**
     * Copies into the existing list instead of replacing it, so references from getShareAssets
     * stay current; a null argument makes addAll throw.
     */
    public synchronized void setShareAssets(ArrayList<ShareAsset> shareAssets) {
        CDVLog.i(TAG, "getShareAssets");
        this.mShareAssets.clear();
        this.mShareAssets.addAll(shareAssets);
    }

    public synchronized ArrayList<ShareAsset> getShareAssets() {
        CDVLog.i(TAG, "getShareAssets");
        return mShareAssets;
    }

    public synchronized ArrayList<Draft> getDrafts() {
        CDVLog.i(TAG, "getDrafts");
        return mDrafts;
    }

    public synchronized ThemeManager getThemeManager() {
        CDVLog.i(TAG, "getThemeManager");
        return mThemeManager;
    }

    public synchronized TemplateManager getTemplateManager() {
        CDVLog.i(TAG, "getTemplateManager");
        return mTemplateManager;
    }

    public synchronized NetTemplateManager getNetTemplateManager() {
        CDVLog.i(TAG, "getNetTemplateManager");
        return mNetTemplateManager;
    }

    public synchronized MessageManager getMessageManager() {
        return mMessageManager;
    }

    public synchronized MusicManage getMusicManager(){
        return mMusicManager;
    }

    public synchronized List<ActivityObj> getActivityList() {
        CDVLog.i(TAG, "getActivityList");
        return mActivityList;
    }

    /**
     * The order is drafts, then tasks, then share assets, so getWorkByID finds a draft first when
     * ids collide. Run updateDrafts and updateTasks beforehand to merge fresh data.
     */
    public synchronized void updateWorksList(){
            synchronized(mWorks){
                mWorks.clear();
                mWorks.addAll(mDrafts);
                mWorks.addAll(mTasks);
                mWorks.addAll(mShareAssets);
            }
    }
    /**
     * Linear scan of the merged list that returns the first work whose id equals the argument, or
     * null. Works added to the source lists after the last updateWorksList are not found.
     */
    public synchronized Work getWorkByID(String id){
        Work work = null;

        for (Work item : mWorks) {
            if (item.GetWorkID().equals(id)) {
                work = item;
                break;
            }
        }
        return work;
    }
    /**
     * Empties the three source lists but leaves mWorks as it was until the next updateWorksList.
     */
    public synchronized void clearAllWorkSource(){
        synchronized(mTasks) {
            mDrafts.clear();
            mTasks.clear();
            mShareAssets.clear();
        }
    }
    /**
     * Rebuilds drafts from saved draft project files. A project that loads as null or is not
     * marked as a draft is skipped.
     */
    public synchronized void updateDrafts() {
        CDVLog.d(TAG, "updateDrafts");
        if ((mContext == null) || (mDrafts == null)) {
            return;
        }
        mDrafts.clear();

        List<ProjectBean.ProjectFileInfo> draftsProjectInfos = ProjectBean.showDraftProjects();
        for (ProjectBean.ProjectFileInfo projectInfo : draftsProjectInfos) {
            ProjectBean bean = ProjectBean.loadProject(projectInfo);
            if (bean != null && bean.isDraft()) {
                Draft draft = new Draft(bean);
                mDrafts.add(draft);
            }
        }
    }

    /**
     * Registers the new workflow under its own id, replacing any earlier one with the same id; the
     * fragment overload below does the same.
     */
    public Workflow createWorkflow(Activity activity, String[] parameters) {
        Workflow wf = new Workflow(activity, parameters);
        synchronized (mWorkflows) {
            mWorkflows.put(wf.getId(), wf);
        }
        return wf;
    }

    public Workflow createWorkflow(Fragment fragment, String[] parameters) {
        Workflow wf = new Workflow(fragment, parameters);
        synchronized (mWorkflows) {
            mWorkflows.put(wf.getId(), wf);
        }
        return wf;
    }

    public Workflow getWorkflow(String id) {
        synchronized (mWorkflows) {
            return mWorkflows.get(id);
        }
    }

    /**
     * Looks up the workflow named by the "workflowid" string extra of the activity's intent.
     * Returns null when the extra is missing or no workflow is registered under it.
     */
    public Workflow getWorkflow(Activity activity) {
        Intent intent = activity.getIntent();
        String id = intent.getStringExtra("workflowid");
        if (id == null) {
            return null;
        }
        return getWorkflow(id);
    }

    /**
     * Removing an id that is not present leaves the map unchanged.
     */
    public void deleteWorkflow(String id) {
        synchronized (mWorkflows) {
            try {
                mWorkflows.remove(id);
            } catch (Exception e) {
            }
        }
    }

    public void deleteWorkflow(Workflow wf) {
        if (wf != null) {
            deleteWorkflow(wf.getId());
        }
    }

    /**
     * Runs the same media-store query and folder filter as AssetManager.updateAssetList, but each
     * row yields both an Asset and an AssetBean. A null cursor returns silently and leaves the
     * lists as getAssets left them, which is empty.
     */
    private synchronized void updateAssets() {
        CDVLog.d(TAG, "updateAssets");
        if ((mContext == null) || (mAssets == null)) {
            return;
        }

        final String[] assetsproject = new String[] { "_id",
                "_data",
                "media_type",
                "title",
                "_display_name",
                "datetaken",
                "latitude",
                "longitude",
                "duration",
                "_size",
                "orientation",
                "bucket_id",
                "bucket_display_name",
                "width",
                "height" };
        // A missing or empty folder list is replaced by the default list and saved synchronously
        // on first use.
        SharedPreferences sp = mContext.getSharedPreferences("folderSpec", Context.MODE_PRIVATE);
        String strFolderList = sp.getString("folderList", "");
        if ("".equals(strFolderList)) {
            strFolderList = "'DCIM', 'dcim', 'Camera', 'camera', 'Screenshots', 'screenshots'";
            sp.edit().putString("folderList", strFolderList).commit();
        }
        Cursor cursor = mContext.getContentResolver()
                .query(MediaStore.Files.getContentUri("external"),
                        assetsproject,
                        "media_type in (1, 3) and bucket_display_name in (" + strFolderList + ")",
                        null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor != null) {
            final int nTotalCount = cursor.getCount();
            mAssets.clear();
            for (int i = 0; i < nTotalCount; i++) {
                cursor.moveToPosition(i);
                final Asset asset = new Asset();
                asset.id = cursor.getInt(cursor.getColumnIndex(assetsproject[0]));
                asset.data = cursor.getString(cursor.getColumnIndex(assetsproject[1]));
                asset.mediatype = cursor.getInt(cursor.getColumnIndex(assetsproject[2]));
                asset.title = cursor.getString(cursor.getColumnIndex(assetsproject[3]));
                asset.displayname = cursor.getString(cursor.getColumnIndex(assetsproject[4]));
                asset.datetaken = cursor.getLong(cursor.getColumnIndex(assetsproject[5]));
                asset.latitude = cursor.getDouble(cursor.getColumnIndex(assetsproject[6]));
                asset.longitude = cursor.getDouble(cursor.getColumnIndex(assetsproject[7]));
                asset.duration= cursor.getInt(cursor.getColumnIndex(assetsproject[8]));
                asset.size = cursor.getLong(cursor.getColumnIndex(assetsproject[9]));
                asset.orientation = cursor.getInt(cursor.getColumnIndex(assetsproject[10]));
                asset.bucketid = cursor.getString(cursor.getColumnIndex(assetsproject[11]));
                asset.bucketdisplayname = cursor.getString(cursor.getColumnIndex(assetsproject[12]));
                asset.width = cursor.getInt(cursor.getColumnIndex(assetsproject[13]));
                asset.height = cursor.getInt(cursor.getColumnIndex(assetsproject[14]));
              //取出数据库中的asset数据并存入AssetBean中
                final AssetBean assetBean = new AssetBean();
                // These values are read from the same cursor row again rather than copied from
                // asset, which keeps the two objects field-for-field equal.
                assetBean.setId(cursor.getInt(cursor.getColumnIndex(assetsproject[0])));
                assetBean.setData(cursor.getString(cursor.getColumnIndex(assetsproject[1])));
                assetBean.setMediaType(cursor.getInt(cursor.getColumnIndex(assetsproject[2])));
                assetBean.setTitle(cursor.getString(cursor.getColumnIndex(assetsproject[3])));
                assetBean.setDisplayName(cursor.getString(cursor.getColumnIndex(assetsproject[4])));
                assetBean.setDatetaken(cursor.getLong(cursor.getColumnIndex(assetsproject[5])));
                assetBean.setLatitude(cursor.getDouble(cursor.getColumnIndex(assetsproject[6])));
                assetBean.setLongitude(cursor.getDouble(cursor.getColumnIndex(assetsproject[7])));
                assetBean.setDuration(cursor.getInt(cursor.getColumnIndex(assetsproject[8])));
                assetBean.setSize(cursor.getLong(cursor.getColumnIndex(assetsproject[9])));
                assetBean.setOrientation(cursor.getInt(cursor.getColumnIndex(assetsproject[10])));
                assetBean.setBucketID(cursor.getString(cursor.getColumnIndex(assetsproject[11])));
                assetBean.setBucketDisplayName(cursor.getString(cursor.getColumnIndex(assetsproject[12])));
                assetBean.setWidth(cursor.getInt(cursor.getColumnIndex(assetsproject[13])));
                assetBean.setHeight(cursor.getInt(cursor.getColumnIndex(assetsproject[14])));
                mAssets.add(asset);
                mAssetBeans.add(assetBean);
            }
            cursor.close();
        }
    }

    public synchronized void updateTasks() {
        CDVLog.d(TAG, "updateTasks");
        if ((mContext == null) || (mTasks == null)) {
            return;
        }
        // Links are read in ascending timeStamp order and reversed at the end, so the task list
        // has the newest timestamp first. For example, stamps 10, 20 and 30 give tasks in the
        // order 30, 20, 10.
        Realm realm = Realm.getInstance(mContext);
        RealmResults<Link> links = realm.where(Link.class).findAllSorted(
                "timeStamp");

        // Saved projects are keyed by link id; a task gets a project attached only when its link
        // id has an entry here.
        Map<String, ProjectBean.ProjectFileInfo> projectInfoMap = ProjectBean.showSavedProjects();

        mTasks.clear();
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            // Progress and failure state come from Link's static helpers for each record and are
            // copied into the task, along with the thumb asset's full name.
            int progress = Link.getProgress(link);
            boolean isFailure = Link.isFailure(link);
            Task task = new Task(link.getTimeStamp(), link.getLinkID(), link.getTitle(), link.getThumbAsset().getFullName(), progress, isFailure,link.getViewType());
            CDVLog.d(TAG, "link " + link.getLinkID() + " progress is " + progress);
            if (projectInfoMap.containsKey(link.getLinkID())) {
                ProjectBean bean = ProjectBean.loadProject(projectInfoMap.get(link.getLinkID()));
                task.setProject(bean);
            }
            mTasks.add(task);
        }
        Collections.reverse(mTasks);
        // The Realm instance is closed only after all link data has been copied into tasks,
        // because the query results are tied to the open instance.
        realm.close();
    }

    private synchronized void updateFolders() {
        CDVLog.d(TAG, "updateFolders");
        if ((mContext == null) || (mFolders == null)) {
            return;
        }
        // Only the columns needed to group by folder and count media types are fetched, with no
        // folder filter, so every bucket holding images or videos appears.
        final String[] assetsproject = new String[] {
                "_id",
                "media_type",
                "bucket_id",
                "bucket_display_name"};
        Cursor cursor = mContext.getContentResolver()
                .query(MediaStore.Files.getContentUri("external"),
                        assetsproject,
                        "media_type in (1, 3)",
                        null,
                        null);
        if (cursor == null) {
            return;
        }
        final int cursorCount = cursor.getCount();
        // An empty result closes the cursor and returns early, leaving mFolders as getFolders
        // cleared it.
        if (cursorCount == 0) {
            cursor.close();
            return;
        }

        ArrayList<Asset> assets = new ArrayList<>();
        assets.clear();

        for (int i = 0; i < cursorCount; i++) {
            cursor.moveToPosition(i);
            final Asset asset = new Asset();
            asset.id = cursor.getInt(cursor.getColumnIndex(assetsproject[0]));
            asset.mediatype = cursor.getInt(cursor.getColumnIndex(assetsproject[1]));
            asset.bucketid = cursor.getString(cursor.getColumnIndex(assetsproject[2]));
            asset.bucketdisplayname = cursor.getString(cursor.getColumnIndex(assetsproject[3]));
            assets.add(asset);
        }
        cursor.close();

        // Rows are grouped by bucket id, and the first row seen for a bucket supplies its display
        // name. For example, rows (b1, image), (b1, video), (b1, image) yield one folder b1 with 2
        // images and 1 video.
        Map<String, Folder> folderMap = new HashMap<String, Folder>();
        for (int i = 0; i < assets.size(); i++) {
            String bucketID = assets.get(i).bucketid;
            if (!folderMap.containsKey(bucketID)) {
                Folder folder = new Folder();
                folder.mFolderId = bucketID;
                folder.mFolderName = assets.get(i).bucketdisplayname;
                folderMap.put(bucketID, folder);
            }

            // media_type 1 is an image, 3 is a video
            if (assets.get(i).mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                folderMap.get(bucketID).mImageCount++;
            } else if (assets.get(i).mediatype == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                folderMap.get(bucketID).mVideoCount++;
            }
        }

        mFolders.clear();
        // HashMap iteration order is arbitrary, so only the sort below fixes the display order.
        for (String folderId : folderMap.keySet()) {
            mFolders.add(folderMap.get(folderId));
        }
        // Names are compared upper-cased in the default locale, so "camera" and "Camera" compare
        // equal. The stable sort keeps their relative order from the step above.
        Collections.sort(mFolders, new Comparator<Folder>() {
            @Override
            public int compare(Folder lhs, Folder rhs) {
                return lhs.mFolderName.toUpperCase(Locale.getDefault()).compareTo(rhs.mFolderName.toUpperCase(Locale.getDefault()));
            }
        });
    }
}
