/*
 * Pairs a Google Maps LatLng with a long time and a double speed, each exposed through a plain
 * getter and setter.
 */
package com.pridero.dvr.bean;

import com.google.android.gms.maps.model.LatLng;

/**
 * 定位bean 包含经纬度 时间 速度
 */
public class LocationBean {
    // 经纬度对象
    private LatLng Latlng;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    // 时间
    private long time;

    // 速度
    private double speed;

    /**
     * Returns null until setLatlng is called; time and speed default to zero.
     */
    public LatLng getLatlng() {
        return Latlng;
    }

    public void setLatlng(LatLng latlng) {
        Latlng = latlng;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

}
