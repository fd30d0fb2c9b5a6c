/*
 * Holds one album entry's module name, two code values, a key code and an image URL as plain
 * strings; the fields are public and also have getters and setters, so both access styles reach
 * the same data.
 */
package com.pridero.dvr.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and changing the
 * fields breaks reading copies serialized earlier.
 */
public class AlbumModle implements Serializable{

    public AlbumModle() {

    }

    public String module_name;

    public String codex;

    public String codey;

    public String key_code;

    public String imageurl;

    public String getModule_name() {
        return module_name;
    }

    public void setModule_name(String module_name) {
        this.module_name = module_name;
    }

    public String getCodex() {
        return codex;
    }

    public void setCodex(String codex) {
        this.codex = codex;
    }

    public String getCodey() {
        return codey;
    }

    public void setCodey(String codey) {
        this.codey = codey;
    }

    public String getKey_code() {
        return key_code;
    }

    public void setKey_code(String key_code) {
        this.key_code = key_code;
    }

    public String getImageurl() {
        return imageurl;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

}
