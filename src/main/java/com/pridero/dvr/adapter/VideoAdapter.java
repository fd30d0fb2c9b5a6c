package com.pridero.dvr.adapter;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.app.MyApplication;
import com.pridero.dvr.bean.Videos;

import java.io.File;
import java.util.List;

/**
 * 设备视频列表适配器: each video's name and the preview .jpg WifiConnect saved for it in the
 * Carkuda folder.
 */
public class VideoAdapter extends BaseAdapter {

    private List<Videos> videos;

    private Context context;

    /**
     * Same folder WifiConnect saves the frames in.
     */
    private String rootPath = Environment.getExternalStorageDirectory().getAbsoluteFile()
            + File.separator + "Carkuda";

    public VideoAdapter(List<Videos> videos, Context context) {
        this.videos = videos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Videos getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.video_item, parent, false);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            holder.name = (TextView) convertView.findViewById(R.id.video_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String name = videos.get(position).getName();
        holder.name.setText(name);
        // WifiConnect saves the frame of "x.mp4" as "x.jpg"; until it is there the default picture
        // shows, and the grid's later refresh loads it.
        File preview = new File(rootPath, name.replace(".mp4", ".jpg"));
        MyApplication.imageLoader.displayImage("file://" + preview.getAbsolutePath(), holder.thumb,
                MyApplication.options);
        return convertView;
    }

    static class ViewHolder {
        ImageView thumb;
        TextView name;
    }

}
