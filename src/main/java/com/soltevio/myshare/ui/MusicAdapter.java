/*
 * Backs the music list with its own copy of the asset list and tracks one checked track in two
 * forms. The Asset object is read back by the activity, and its id is what getView compares to
 * highlight rows. setCheckedAsset selects by id, and changeItemStates toggles on a tap. Both call
 * notifyDataSetChanged, so every visible row is redrawn against mCheckedId. Each row shows a
 * two-digit, 1-based number, the name and a formatted duration. The checked row also gets a check
 * icon and blue text.
 */
package com.soltevio.myshare.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltevio.myshare.R;
import com.soltevio.myshare.database.Asset;
import com.soltevio.myshare.utils.Utils;

import java.util.ArrayList;

/*
 * 音乐设置的Adapter
 */

public class MusicAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context mContext;

    /**
     * 音乐列表
     */
    private ArrayList<Asset> mAssets;

    /**
     * 当前选中的
     */
    private Asset mCheckedAsset;

    /**
     * Id of the checked asset, or -1 when none is checked. getView compares it with each asset's
     * id.
     */
    private int mCheckedId;

    /**
     * 构造函数
     * 
     * @param context
     * @param assets
     */
    public MusicAdapter(Context context, ArrayList<Asset> assets) {
        mContext = context;
        mCheckedId = -1;
        mAssets = new ArrayList<Asset>();
        // Copies the references into a new list, so later adds or removes on the caller's list do
        // not change the rows.
        mAssets.addAll(assets);
    }

    @Override
    public int getCount() {
        return mAssets.size();
    }

    @Override
    public Asset getItem(int position) {
        return mAssets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    /**
     * 获取选中的音乐
     * 
     * @return 返回当前选中的配乐
     */
    public Asset getCheckedAsset() {
        return mCheckedAsset;
    }

    public void setCheckedAsset(int id) {
        // The first asset with a matching id becomes checked. If none matches, mCheckedAsset keeps
        // its previous value, but mCheckedId is still set to id.
        for (int i = 0; i < mAssets.size(); i++) {
            if (mAssets.get(i).id == id) {
                mCheckedAsset = mAssets.get(i);
                break;
            }
        }
        mCheckedId = id;
        notifyDataSetChanged();
    }

    public void changeItemStates(View view, int position) {
        // 取出holder
        ViewHolder holder = (ViewHolder)view.getTag();
        if (mAssets.get(position).equals(mCheckedAsset)) {
            // 如果`当前点击的音频资源`是已经选中的配乐的话
            // 那么此次点击会去掉了这个音频资源
            mCheckedAsset = null;
            mCheckedId = -1;
            holder.mIsChecked.setVisibility(View.INVISIBLE);
        } else {
            // 点中一个条目，则把所选中的Id的`checkbox`打开
            mCheckedId = mAssets.get(position).id;
            // 用户选择的音乐资源
            mCheckedAsset = mAssets.get(position);
            // Setting visibility directly updates the tapped row at once. The notifyDataSetChanged
            // below redraws the other rows, which clears the check on the previously selected one.
            holder.mIsChecked.setVisibility(View.VISIBLE);
        }
        // 通知同时去刷新前后的状态
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_music, parent, false);
            holder = new ViewHolder();
            holder.mIsChecked = (ImageView)convertView.findViewById(R.id.item_music_checked);
            holder.mMusicId = (TextView)convertView.findViewById(R.id.item_music_id);
            holder.mMusicName = (TextView)convertView.findViewById(R.id.item_music_name);
            holder.mMusicLength = (TextView)convertView.findViewById(R.id.item_music_length);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Pads single digits. Position 0 shows "01", position 8 shows "09", and position 9 shows
        // "10".
        if (position + 1 < 10) {
            holder.mMusicId.setText("0" + (position + 1));
        } else {
            holder.mMusicId.setText((position + 1) + "");
        }
        holder.mMusicName.setText(mAssets.get(position).getDisplayName());
        holder.mMusicLength.setText(Utils.getStringDateShort(mAssets.get(position).getDuration()));
        // Both branches reset the icon and the colors, because recycled rows would otherwise keep
        // the highlight of the track they showed before.
        if (mCheckedId == mAssets.get(position).id) {
            // 如果选中就激活这个图标
            // 后面这几个字的颜色都开始变成蓝色
            holder.mIsChecked.setVisibility(View.VISIBLE);
            holder.mMusicId.setTextColor(Color.parseColor("#0099FF"));
            holder.mMusicName.setTextColor(Color.parseColor("#0099FF"));
        } else {
            // 反之则隐藏起来
            // 后面的字也为黑色
            holder.mMusicId.setTextColor(Color.BLACK);
            holder.mMusicName.setTextColor(Color.BLACK);
            holder.mIsChecked.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * 内部类，用于显示项目的控件
     */
    private class ViewHolder {

        /**
         * 音乐Id
         */
        public TextView mMusicId;

        /**
         * 音乐名称
         */
        public TextView mMusicName;

        /**
         * 音乐时长
         */
        public TextView mMusicLength;

        /**
         * 选中标记图标
         */
        public ImageView mIsChecked;

    }
}
