package com.pridero.dvr.bean;

/**
 * A video on the dash camera: its file name and its preview picture (VideoListActivity passes
 * null; VideoAdapter finds the preview .jpg by name).
 */
public class Videos {

    private String name;

    private String preview;

    public Videos(String name, String preview) {
        this.name = name;
        this.preview = preview;
    }

    public String getName() {
        return name;
    }

}
