/*
 * Grid adapter over one theme's templates that shows only those matching the orientation type.
 * notifyDataSetChanged rebuilds mShowTemplateList from mTemplateList before redrawing, so every
 * position-based method indexes the filtered list. The selection is kept as a template ID rather
 * than a position, so it survives re-filtering. changeItemState sets that ID, and getSelectItem
 * looks it up among the shown templates. Each row's check area reports its position to
 * OnNetTemplateListAdapterListener, and the activity calls changeItemState back.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Template;
import com.soltevio.myshare.utils.SmallImageLoader;
import com.soltevio.myshare.view.SingleSelectable;
import com.soltevio.myshare.workflow.ProjectBean;

import java.util.ArrayList;
import java.util.List;

/*
 * 网络模板列表适配器
 */
public class NetTemplateListAdapter extends BaseAdapter implements SingleSelectable<Template> {

    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 模板列表
     */
    private List<Template> mTemplateList;

    /**
     * 按类型过滤后的模板列表
     */
    private List<Template> mShowTemplateList;

    /**
     * 模板类型标记
     */
    private int mTemplateType;

    /**
     * 被选中模板的ID
     */
    private String mCheckedTemplateID;

    /**
     * GridView回调
     */
    private OnNetTemplateListAdapterListener mOnAdapterListener;

    @Override
    public void changeItemState(int position) {
        // Selection is single and never toggles off. Tapping the checked template again keeps the
        // same ID, and tapping another replaces it.
        mCheckedTemplateID = getItem(position).getID();
        notifyDataSetChanged();
    }

    @Override
    public Template getSelectItem() {
        Template selectTemplate = null;
        // Returns null when no ID is set or the checked template is not in the filtered list.
        for (int i = 0; i < mShowTemplateList.size(); i++) {
            if (getItem(i).getID().equals(mCheckedTemplateID)) {
                selectTemplate = getItem(i);
                break;
            }
        }
        return selectTemplate;
    }

    /**
     * 点击选中对勾的回调接口
     *
     */
    public interface OnNetTemplateListAdapterListener {
        /**
         * 点击选中对勾的回调
         *
         * @param position
         */
        public void onCheckClickListener(int position);
    }

    /**
     * 设置点击选中对勾的回调
     *
     * @param listener
     */
    public void setOnNetTemplateListAdapterListener(OnNetTemplateListAdapterListener listener) {
        // Without a listener, taps on the check area do nothing.
        mOnAdapterListener = listener;
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param templates 模板列表
     * @param templateType 模板类型标记
     */
    public NetTemplateListAdapter(Context context, List<Template> templates, int templateType) {
        mContext = context;
        mTemplateList = templates;
        mTemplateType = templateType;
        // The shown list stays empty, so getCount is 0, until notifyDataSetChanged runs for the
        // first time.
        mShowTemplateList = new ArrayList<Template>();
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is cleared and rebuilt on every call, so changes to mTemplateList show up at
        // the next refresh.
        this.mShowTemplateList.clear();
        // 按类型过滤：1为横版，2为竖版，其他为全部
        if (mTemplateType == ProjectBean.TemplateType.HORIZONTAL) {
            for (int i = 0; i < mTemplateList.size(); i++) {
                // Square templates count as horizontal. A 720×720 template is kept here and
                // dropped by the vertical branch, which needs width < height.
                if (mTemplateList.get(i).getWidth() >= mTemplateList.get(i).getHeight()) {
                    mShowTemplateList.add(mTemplateList.get(i));
                }
            }
        } else if (mTemplateType == ProjectBean.TemplateType.VERTICAL) {
            for (int i = 0; i < mTemplateList.size(); i++) {
                if (mTemplateList.get(i).getWidth() < mTemplateList.get(i).getHeight()) {
                    mShowTemplateList.add(mTemplateList.get(i));
                }
            }
        } else {
            for (int i = 0; i < mTemplateList.size(); i++) {
                mShowTemplateList.add(mTemplateList.get(i));
            }
        }
        // The base call is made only after the filtered list is rebuilt, so the grid redraws
        // against the new positions.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mShowTemplateList.size();
    }

    @Override
    public Template getItem(int position) {
        return mShowTemplateList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_template, parent, false);
            holder = new ViewHolder();
            // 初始化模板控件
            holder.mName = (TextView)convertView.findViewById(R.id.item_template_name);
            holder.mIcon = (ImageView)convertView.findViewById(R.id.item_template_icon);
            holder.mMark = (RadioButton)convertView.findViewById(R.id.item_template_mark);
            holder.mCheck = convertView.findViewById(R.id.item_template_check);
            holder.mInfo = (LinearLayout)convertView.findViewById(R.id.item_template_info);
            holder.mText = (TextView)convertView.findViewById(R.id.item_template_text);
            holder.mCreator = (TextView)convertView.findViewById(R.id.item_template_creator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // 设置被选中的模板打上对勾
        if (getItem(position).getID().equals(mCheckedTemplateID)) {
            holder.mMark.setChecked(true);
        } else {
            holder.mMark.setChecked(false);
        }
        // 设置创建人
        holder.mCreator.setText(getItem(position).getCreator());
        // 设置选中对勾的点击事件
        holder.mCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnAdapterListener != null) {
                    mOnAdapterListener.onCheckClickListener(position);
                }
            }
        });
        // 设置模板名称
        holder.mName.setText(getItem(position).getTempletName());
        // 设置模板图标
        SmallImageLoader.getInstance(mContext).displayImage(getItem(position).getIconUrl(), holder.mIcon);
        return convertView;
    }

    /**
     * 内部类，用于显示项目的控件
     *
     */
    private class ViewHolder {
        /**
         * 种类名称
         */
        public TextView mName;
        /**
         * 模板缩略图
         */
        public ImageView mIcon;
        /**
         * 选中信息View
         */
        public RadioButton mMark;
        /**
         * 选中View
         */
        public View mCheck;
        /**
         * 上传信息View
         */
        public LinearLayout mInfo;
        /**
         * 文本
         */
        public TextView mText;
        /**
         * 模板创建人
         */
        public TextView mCreator;
    }
}
