/*
 * Shows each WifiConfig as one row with its SSID, its password and a security label, each prefixed
 * by a localized caption. A new row view is inflated on every getView call and convertView is
 * ignored, so every row starts from the layout's defaults.
 */
package com.pridero.dvr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pridero.dvr.R;
import com.pridero.dvr.bean.WifiConfig;

import java.util.List;

/**
 * wifi适配器
 */
public class WifiAdapter extends BaseAdapter {

    private List<WifiConfig> configs;

    private Context context;

    /**
     * wifi适配器的构造方法
     *
     * @param configs
     * @param context
     */
    public WifiAdapter(List<WifiConfig> configs, Context context) {
        this.configs = configs;
        this.context = context;

    }

    @Override
    public int getCount() {
        return configs.size();
    }

    @Override
    public WifiConfig getItem(int position) {
        return configs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 绑定控件和列表赋值
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is replaced rather than reused, so no holder or tag is needed.
        convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.wifi_item, null);
        TextView ssid = (TextView) convertView.findViewById(R.id.ssid);
        TextView password = (TextView) convertView.findViewById(R.id.password);
        TextView type = (TextView) convertView.findViewById(R.id.type);
        ssid.setText(context.getResources().getString(R.string.wifi_ssid) + ": "
                + configs.get(position).getSsid());
        password.setText(context.getResources().getString(
                R.string.wifi_pasaword)
                + ": "
                + configs.get(position).getPassword());
        // The type string must be non-null. The checks run in order and the first match wins: a
        // value containing "0" gets an empty label even if it also contains "2". A value that
        // matches none keeps the layout's default text.
        String securityType = configs.get(position).getType();
        if (securityType.contains("0")) {
            type.setText("");
        } else if (securityType.contains(context.getString(R.string.encryMode) + " : \ufffd\ufffd")) {
            type.setText(context.getString(R.string.encryMode) + " : " + "WEP");
        } else if (securityType.contains("2")) {
            type.setText(context.getString(R.string.encryMode) + ": WPA");
        }
        return convertView;
    }

}
