package com.pridero.dvr.bean;

/**
 * One car brand of the brand list. carName holds the brand name, nameSort the index letter the
 * list is grouped by, and carLogo the logo URL.
 */
public class CarModel {

    private String carName;

    private String nameSort;

    private String carLogo;

    public String getCarName() {
        return carName;
    }

    public void setCarName(String carName) {
        this.carName = carName;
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
