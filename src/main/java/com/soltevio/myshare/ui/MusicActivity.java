/*
 * Lets the user choose a background music track for the current project from the music manager's
 * asset list, previewing tracks through MusicService. onCreate builds a MusicAdapter, marks the
 * project's existing background track as checked and starts playing it. Taps on the list either
 * select a track and start the service with a "play" state and its URL, or stop the service and
 * clear the selection. The top bar's right text writes the checked asset, or null, back into the
 * project and calls next(). The left icon stops the music and calls prev() without changing the
 * project.
 */
package com.soltevio.myshare.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.service.mainservice.MusicService;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.workflow.UploadAssetBean;
import com.soltevio.myshare.workflow.WorkflowActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/*
 * 配乐设置的Activity
 */

public class MusicActivity extends WorkflowActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<GridView>,
        TemplateListAdapter.OnTemplateListAdapterListener {

    /**
     * 播放状态
     */
    public static final String PLAY_STATE_play = "play";

    /**
     * ActionbarEx
     */
    private ActionBarEx mActionBarEx;

    /**
     * 适配器
     */
    private MusicAdapter mMusicAdapter;

    /**
     * listView
     */
    private ListView mListView;

    /**
     * 确定和取消按钮
     */
    private Button mBtnOk, mBtnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musiclist);
        // 设置ActionBarEx属性
        mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
        mActionBarEx.setOnClickListener(this);
        mActionBarEx.setLeftIcon(R.drawable.back);
        mActionBarEx.setRightText(getResources().getString(R.string.ok));
        mActionBarEx.setCenterTitle(getResources().getString(R.string.title_activity_music));
        mListView = (ListView)findViewById(R.id.music_list);
        mBtnOk = (Button)findViewById(R.id.music_ok);
        mBtnCancel = (Button)findViewById(R.id.music_cancel);

        mBtnOk.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        // 构造适配器
        mMusicAdapter = new MusicAdapter(this, DataProvider.getInstance(getApplication()).getMusicManager()
                .getAssetList());

        // 如果当前的设置选择的音乐是空的，则不保存信息，否则把当前选中的音乐在开始时候点亮
        // 每次回退出去的时候都会停止正在播放的音乐，从而该代码不会在音乐设置中继续保存当前状态
        Asset bgm = null;
        // project is inherited from WorkflowActivity and may have no background track, so both the
        // bean and its asset are checked for null before anything is marked or played.
        UploadAssetBean bgmAsset = project.getBgmUploadAsset();
        if (bgmAsset != null) {
            bgm = bgmAsset.getAsset();
        }
        if (bgm != null) {
            // 这里传递过来的是用户选择的音乐资源
            mMusicAdapter.setCheckedAsset(bgm.getId());
            // 如果之前已经设置过背景音乐，则进来之后就开始播放
            Intent intent_play = new Intent(MusicActivity.this, MusicService.class);
            // Only "state" and "url" are sent here, while a list tap also sends "position" and
            // "function".
            intent_play.putExtra("state", PLAY_STATE_play);
            intent_play.putExtra("url", bgm.getData());
            startService(intent_play);
        }

        mListView.setAdapter(mMusicAdapter);
        // listView的OnItemClickListener的回调
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent musicIntent = new Intent(MusicActivity.this, MusicService.class);
                // 对于列表点击事件来说，有两种情况：
                // 一种是点击未选中的条目，则选中该条目并播放，原来的对勾会删除；
                // 另外一种是点击已选中的条目，则停止播放并取消选中
                if (!mMusicAdapter.getItem(position).equals(mMusicAdapter.getCheckedAsset())) {
                    // The adapter flips the checked row before the service is started, so the
                    // check mark and the playing track change together.
                    mMusicAdapter.changeItemStates(view, position);
                    musicIntent.putExtra("state", PLAY_STATE_play);
                    musicIntent.putExtra("position", position);
                    musicIntent.putExtra("function", -1);
                    musicIntent.putExtra("url", mMusicAdapter.getItem(position).data);
                    startService(musicIntent);
                } else {
                    // Stopping the service ends the preview of the track being deselected. The
                    // adapter then clears its checked asset and id.
                    stopService(musicIntent);
                    mMusicAdapter.changeItemStates(view, position);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The intent only names the service, so it needs no extras for stopService in either
        // branch.
        Intent musicIntent = new Intent(MusicActivity.this, MusicService.class);
        switch (v.getId()) {
            case R.id.topLeftIcon:
                stopService(musicIntent);
                setResult(RESULT_CANCELED);
                prev();
                break;
            case R.id.topRightText:
                stopService(musicIntent);
                // 点击ok之后，把用户选中的那首音乐设置成背景音乐
                Asset bgm = mMusicAdapter.getCheckedAsset();
                if (bgm != null) {
                    project.setBgmUploadAsset(new UploadAssetBean(bgm));
                } else {
                    project.setBgmUploadAsset(null);
                }
                setResult(RESULT_OK);
                next();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key finishes through super without saving the selection, then stops the preview
        // service.
        super.onBackPressed();
        Intent musicIntent = new Intent(MusicActivity.this, MusicService.class);
        stopService(musicIntent);
    }

    @Override
    public void onCheckClickListener(int position) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
    }
}
