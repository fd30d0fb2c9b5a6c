/*
 * Feeds an ExpandableListView with group headers and, under each, rows built from string maps that
 * show a thumbnail, a time and a count or id line. Group i takes its title from group.get(i) and
 * its rows from childs.get(i), so both lists must line up by index. Child rows alternate between
 * two layouts by position parity, and getChildType decides both which layout getChildView inflates
 * and which recycled view it is handed back. The type string, fixed at construction, picks which
 * map keys fill a row: album data or video data.
 */
package com.pridero.dvr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusExpandAdapter extends BaseExpandableListAdapter {

    /**
     * Outer index is the group position and inner index the child position; each map holds one
     * row's values under keys such as "create_time" and "image_path".
     */
    private ArrayList<ArrayList<HashMap<String, String>>> childs;
    private ArrayList<String> group;
    private String type;
    private Context context;

    @Override
    public int getChildTypeCount() {// 孩子有几种样式
        // This count must equal the number of distinct values getChildType returns, so recycling
        // keeps the two layouts in separate pools and a left-layout view is never handed to a
        // right-layout row.
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        int childType = 2;
        // Positions alternate 0, 1, 0, 1: children 0 and 2 get type 0 (left layout), children 1
        // and 3 get type 1 (right layout).
        switch (childPosition % 2) {
            case 0:// 偶数
                childType = 0;
                break;
            case 1:// 奇数
                childType = 1;
                break;
        }
        return childType;
    }

    public StatusExpandAdapter(Context context, ArrayList<String> group,
                               ArrayList<ArrayList<HashMap<String, String>>> childs, String type) {
        // The lists are stored as given, not copied.
        this.childs = childs;
        this.group = group;
        this.type = type;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // childs needs one list per group entry; if one is missing, ArrayList.get throws here.
        return childs.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return group.get(groupPosition);
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {

        return childs.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Ids are plain positions, so they are only unique within one group, and hasStableIds
        // reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {

        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        // A fresh holder is made on every call, and the title view is looked up again even on a
        // recycled view; nothing is stored as a tag.
        GroupViewHolder holder = new GroupViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.one_status_item, null);
        }
        holder.groupName = (TextView) convertView.findViewById(R.id.day_tv);

        holder.groupName.setText(group.get(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        int itemViewType = getChildType(groupPosition, childPosition);
        // On first creation the layout is chosen by type and its views are cached in a holder set
        // as the tag; a recycled view already has the right layout because recycling is keyed by
        // getChildType.
        if (convertView == null) {
            viewHolder = new ChildViewHolder();
            switch (itemViewType) {
                case 0:
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.two_status_item, null);
                    viewHolder.carImg = (ImageView) convertView
                            .findViewById(R.id.left_car_img);
                    viewHolder.timeTv = (TextView) convertView
                            .findViewById(R.id.left_time_tv);
                    viewHolder.countText = (TextView) convertView.findViewById(R.id.xiangce_count_text);
                    viewHolder.playImg = (ImageView) convertView.findViewById(R.id.playvideo_image);
                    break;
                case 1:
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.three_status_item, null);
                    viewHolder.carImg = (ImageView) convertView
                            .findViewById(R.id.right_car_img);
                    viewHolder.timeTv = (TextView) convertView
                            .findViewById(R.id.right_time_tv);
                    viewHolder.countText = (TextView) convertView.findViewById(R.id.xiangce_count_text);
                    viewHolder.playImg = (ImageView) convertView.findViewById(R.id.playvideo_image);
                    break;

            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }
        // Any other type string leaves the row as inflated or as it was last recycled.
        if ("xiangce".equals(type)) {
            viewHolder.timeTv.setText(childs.get(groupPosition)
                    .get(childPosition).get("create_time"));
            // The count line joins the total string, the raw pic_num value and the photo_count
            // string with no spaces added.
            viewHolder.countText.setText(context.getResources().getString(R.string.total) + childs.get(groupPosition).get(childPosition).get("pic_num") + context.getResources().getString(R.string.photo_count));
            // Loading uses the shared loader and options from MyApplication, so a failed or empty
            // path shows the default_fang drawable.
            MyApplication.imageLoader.displayImage(childs.get(groupPosition)
                    .get(childPosition).get("image_path"), viewHolder.carImg, MyApplication.options);
        } else if ("shipin".equals(type)) {
            // The play icon is only ever made visible here, never hidden, so in album mode it
            // keeps the layout's default visibility or whatever state a recycled view had.
            viewHolder.playImg.setVisibility(View.VISIBLE);
            viewHolder.timeTv.setText(childs.get(groupPosition)
                    .get(childPosition).get("create_time"));
            // For video rows the count line shows the video_id value instead of a photo total.
            viewHolder.countText.setText(childs.get(groupPosition).get(childPosition).get("video_id"));
            MyApplication.imageLoader.displayImage(childs.get(groupPosition)
                    .get(childPosition).get("image_path"), viewHolder.carImg, MyApplication.options);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    private class GroupViewHolder {
        TextView groupName;
        public TextView group_tiao;
    }

    private class ChildViewHolder {

        public ImageView carImg;
        public TextView timeTv;
        public TextView countText;
        public ImageView playImg;

    }

}
