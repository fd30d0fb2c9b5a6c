package com.pridero.dvr.bean;

/**
 * One car brand of the brand list. cityName holds the brand name, nameSort the index letter the
 * list is grouped by, and carLogo the logo URL.
 */
public class CarModel {

    private String cityName;

    private String nameSort;

    private String carLogo;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getNameSort() {
        return nameSort;
    }

    public void setNameSort(String nameSort) {
        this.nameSort = nameSort;
    }

    public String getCarLogo() {
        return carLogo;
    }

    public void setCarLogo(String carLogo) {
        this.carLogo = carLogo;
    }

}
