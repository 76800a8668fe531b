/*
 * Shows the network templates of one theme, given by the "theme" extra, in a pull-to-refresh grid
 * filtered by the "templatetype" extra, and returns the chosen template. Data arrives through
 * broadcasts. onStart registers a receiver for RESPONSE_UPDATE_NETTEMPLATELIST and sends a
 * REQUEST_UPDATE_NETTEMPLATELIST with type "local", and a pull-down sends the same request with
 * type "server". The receiver forwards each response Intent to mHandler. Its callback shows any
 * "result" text, makes the adapter re-filter its list and ends the refresh animation. Tapping a
 * cell previews its video, tapping its check mark selects it, and the right top-bar text returns
 * the selection.
 */
package com.soltevio.myshare.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.DataProvider;
import com.soltevio.myshare.service.mainservice.MessageDef;
import com.soltevio.myshare.view.ActionBarEx;
import com.soltevio.myshare.workflow.ProjectBean;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/*
 * 网络模板列表的Activity
 */

public class NetTemplateListActivity extends ActionBarActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<GridView>,
        NetTemplateListAdapter.OnNetTemplateListAdapterListener {
    /**
     * 模板类型标记
     */
    private int mTemplateType;
    /**
     * 后台数据线程处理的Handler
     */
    private Handler mHandler;

    /**
     * 主题的名称
     */
    private String mTheme;

    /**
     * 下拉刷新列表
     */
    private PullToRefreshGridView mPullToRefreshGridView;

    /**
     * 列表
     */
    private GridView mGridView;

    /**
     * 适配器
     */
    private NetTemplateListAdapter mNetTemplateListAdapter;

    /**
     * 列表为空时显示的布局
     */
    private LinearLayout mInfoView;

    /**
     * 列表为空时显示的提示文本
     */
    private TextView mInfoText;

    /**
     * ActionbarEx
     */
    private ActionBarEx mActionBarEx;

    /**
     * 广播接受对象
     */
    private NetTemplateListBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templatelist);
        // 设置ActionBarEx属性
        mActionBarEx = new ActionBarEx(R.layout.top_bar, this);
        mActionBarEx.setOnClickListener(this);
        mActionBarEx.setLeftIcon(R.drawable.back);
        mActionBarEx.setRightText(getResources().getString(R.string.next));

        // 初始化控件的内容
        mPullToRefreshGridView = (PullToRefreshGridView)findViewById(R.id.template_gridview);
        // The adapter, the empty view and the item click listener go on the inner GridView, while
        // the refresh listener goes on the pull-to-refresh wrapper.
        mGridView = mPullToRefreshGridView.getRefreshableView();
        mInfoView = (LinearLayout)findViewById(R.id.infoview);
        mInfoText = (TextView)findViewById(R.id.infotext);

        // 设置handler的回调
        mHandler = new Handler(new NetTemplateListHandlerCallback());

        // 设置主题和类型
        mTheme = getIntent().getStringExtra("theme");
        mTemplateType = getIntent().getIntExtra("templatetype", 0);

        // 初始化适配器
        mNetTemplateListAdapter = new NetTemplateListAdapter(this, DataProvider.getInstance(this)
                .getNetTemplateManager().getNetTemplateList(mTheme), mTemplateType);

        // 初始化列表GridView
        mGridView.setAdapter(mNetTemplateListAdapter);

        // 设置GridView的ItemEmpty的View
        mGridView.setEmptyView(mInfoView);
        // 设置GridView的点击响应
        mGridView.setOnItemClickListener(this);
        // 设置上拉下拉的刷新
        mPullToRefreshGridView.setOnRefreshListener(this);
        // 设置模板适配器进行选中/取消选中的回调
        mNetTemplateListAdapter.setOnNetTemplateListAdapterListener(this);

        // 如果是横版本的模板
        if (mTemplateType == ProjectBean.TemplateType.HORIZONTAL) {
            mActionBarEx.setCenterTitle(mTheme + "(横版)");
        } else if (mTemplateType == ProjectBean.TemplateType.VERTICAL) {
            mActionBarEx.setCenterTitle(mTheme + "(竖版)");
        } else {
            mActionBarEx.setCenterTitle(mTheme);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 注册数据线程数据更新处理的广播接受者
        mBroadcastReceiver = new NetTemplateListBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getName());
        registerReceiver(mBroadcastReceiver, filter);
        // 初始化数据（本地），默认不重新向服务器请求数据
        Intent requestIntent = new Intent(MessageDef.REQUEST_UPDATE_NETTEMPLATELIST.getName());
        requestIntent.putExtra("theme", mTheme);
        requestIntent.putExtra("type", "local");
        // The request goes out only after the receiver is registered, so its response cannot
        // arrive before anyone is listening.
        sendBroadcast(requestIntent);
        Log.d("NetTemplateListActivity.onStart:sendMessage", MessageDef.REQUEST_UPDATE_NETTEMPLATELIST.getName()
                + "(local)");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ShowVideoActivity.class);
        intent.putExtra("TemplateType", mTemplateType);
        // position indexes the adapter's filtered list, not the full template list.
        intent.putExtra("URL", mNetTemplateListAdapter.getItem(position).getVideoUrl());
        startActivity(intent);
    }

    @Override
    public void onCheckClickListener(int position) {
        // Called back from the adapter when a cell's check area is tapped. The selection is stored
        // by template ID, and the grid is refreshed.
        mNetTemplateListAdapter.changeItemState(position);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // 初始化数据（服务器）
        Intent requestIntent = new Intent(MessageDef.REQUEST_UPDATE_NETTEMPLATELIST.getName());
        requestIntent.putExtra("theme", mTheme);
        // This is the same request as in onStart but with type "server". The refresh indicator
        // keeps spinning until a response reaches the handler, which calls onRefreshComplete.
        requestIntent.putExtra("type", "server");
        sendBroadcast(requestIntent);
        Log.d("NetTemplateListActivity.onStart:sendMessage", MessageDef.REQUEST_UPDATE_NETTEMPLATELIST.getName()
                + "(server)");
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topLeftIcon:
                finish();
                break;
            case R.id.topRightText:
                // getSelectItem searches only the templates that pass the type filter, so a
                // selection that is filtered out counts as none.
                if (mNetTemplateListAdapter.getSelectItem() == null) {
                    Toast.makeText(this, "请选择一个模板！", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("CheckedTemplate", mNetTemplateListAdapter.getSelectItem());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * 处理后台数据响应
     */
    public class NetTemplateListHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;
            // Only the response message is consumed. Any other what value returns false and is
            // left to the Handler.
            if (msg.what == MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getIndex()) {
                Log.d("TemplateListHandlerCallback.handleMessage",
                        MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getName());
                Intent intent = (Intent)msg.obj;
                String resultString = intent.getExtras().getString("result");
                if (resultString != null) {
                    Toast.makeText(NetTemplateListActivity.this, resultString, Toast.LENGTH_SHORT).show();
                }
                // The empty-view text is set only once a response arrives, and
                // notifyDataSetChanged then rebuilds the filtered list the grid shows.
                mInfoText.setText("无内容");
                mNetTemplateListAdapter.notifyDataSetChanged();
                mPullToRefreshGridView.onRefreshComplete();
                result = true;
            }
            return result;
        }
    }

    /**
     * 后台数据处理广播处理类
     */
    public class NetTemplateListBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getName())) {
                Log.d("TemplateListBroadcastReceiver.onReceive", MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getName());
                // The Intent travels as msg.obj and is cast back in
                // NetTemplateListHandlerCallback.
                mHandler.sendMessage(mHandler.obtainMessage(MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getIndex(),
                        intent));
                Log.d("TemplateListBroadcastReceiver.onReceive:sendMessage",
                        MessageDef.RESPONSE_UPDATE_NETTEMPLATELIST.getName());
            }
        }

    }
}
