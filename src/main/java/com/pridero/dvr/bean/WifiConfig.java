package com.pridero.dvr.bean;

/**
 * A Wi-Fi network saved on the dash camera, as its "query" reply lists it.
 */
public class WifiConfig {

    private String ssid;

    private String password;

    private String type;

    public WifiConfig(String ssid, String password, String type) {
        this.ssid = ssid;
        this.password = password;
        this.type = type;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

}
