package com.pridero.dvr.bean;

/**
 * One image of an album as the album detail request returns it. Fields are public and all
 * strings, as read with optString; lat and lan may be empty.
 */
public class Album {

    public String image_path;

    public String image_id;

    public String lat;

    public String lan;

    public String getImage_id() {
        return image_id;
    }

}
