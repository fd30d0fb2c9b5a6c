/*
 * Carries one vehicle's details as nineteen String fields, each with a getter and setter that read
 * or write it directly with no checks, conversion or defaults. Values that look numeric, such as
 * flow totals, counts and the year, are also held as text, so any arithmetic or comparison needs
 * parsing by the caller.
 */
package com.pridero.dvr.bean;

/**
 * No constructor is declared, so Java supplies a public no-argument one, and every field stays
 * null until its setter runs.
 */
public class CarMessage {


    private String car_avator;
    private String car_cert;
    private String car_color;
    private String car_engine_num;
    /**
     * car_flow_total, car_flow_use and flow_rest are independent strings; nothing here keeps them
     * consistent with one another.
     */
    private String car_flow_total;
    private String car_flow_use;
    private String car_name;
    private String car_number;
    private String car_tach_id;
    private String car_tach_pwd;
    private String car_type_num;
    private String car_volume;
    private String car_wifi_count;
    private String car_wifi_pwd;
    private String car_year;
    private String flow_day;
    private String flow_flag;
    private String flow_modify_date;
    private String flow_rest;

    public String getCar_avator() {
        return car_avator;
    }

    /**
     * Setters store the reference as given, null included, and getters return it unchanged.
     */
    public void setCar_avator(String car_avator) {
        this.car_avator = car_avator;
    }

    public String getCar_cert() {
        return car_cert;
    }

    public void setCar_cert(String car_cert) {
        this.car_cert = car_cert;
    }

    public String getCar_color() {
        return car_color;
    }

    public void setCar_color(String car_color) {
        this.car_color = car_color;
    }

    public String getCar_engine_num() {
        return car_engine_num;
    }

    public void setCar_engine_num(String car_engine_num) {
        this.car_engine_num = car_engine_num;
    }

    /**
     * The flow_* accessors sit between the engine number and flow total accessors instead of in
     * field order; their placement has no effect on behaviour.
     */
    public String getFlow_day() {
        return flow_day;
    }

    public void setFlow_day(String flow_day) {
        this.flow_day = flow_day;
    }

    public String getFlow_flag() {
        return flow_flag;
    }

    public void setFlow_flag(String flow_flag) {
        this.flow_flag = flow_flag;
    }

    public String getFlow_modify_date() {
        return flow_modify_date;
    }

    public void setFlow_modify_date(String flow_modify_date) {
        this.flow_modify_date = flow_modify_date;
    }

    public String getFlow_rest() {
        return flow_rest;
    }

    public void setFlow_rest(String flow_rest) {
        this.flow_rest = flow_rest;
    }

    public String getCar_flow_total() {
        return car_flow_total;
    }

    public void setCar_flow_total(String car_flow_total) {
        this.car_flow_total = car_flow_total;
    }

    public String getCar_flow_use() {
        return car_flow_use;
    }

    public void setCar_flow_use(String car_flow_use) {
        this.car_flow_use = car_flow_use;
    }

    public String getCar_name() {
        return car_name;
    }

    public void setCar_name(String car_name) {
        this.car_name = car_name;
    }

    public String getCar_number() {
        return car_number;
    }

    public void setCar_number(String car_number) {
        this.car_number = car_number;
    }

    public String getCar_tach_id() {
        return car_tach_id;
    }

    public void setCar_tach_id(String car_tach_id) {
        this.car_tach_id = car_tach_id;
    }

    public String getCar_tach_pwd() {
        return car_tach_pwd;
    }

    public void setCar_tach_pwd(String car_tach_pwd) {
        this.car_tach_pwd = car_tach_pwd;
    }

    public String getCar_type_num() {
        return car_type_num;
    }

    public void setCar_type_num(String car_type_num) {
        this.car_type_num = car_type_num;
    }

    public String getCar_volume() {
        return car_volume;
    }

    public void setCar_volume(String car_volume) {
        this.car_volume = car_volume;
    }

    public String getCar_wifi_count() {
        return car_wifi_count;
    }

    public void setCar_wifi_count(String car_wifi_count) {
        this.car_wifi_count = car_wifi_count;
    }

    public String getCar_wifi_pwd() {
        return car_wifi_pwd;
    }

    public void setCar_wifi_pwd(String car_wifi_pwd) {
        this.car_wifi_pwd = car_wifi_pwd;
    }

    public String getCar_year() {
        return car_year;
    }

    /**
     * Any text is accepted; no year format is enforced here.
     */
    public void setCar_year(String car_year) {
        this.car_year = car_year;
    }


}
