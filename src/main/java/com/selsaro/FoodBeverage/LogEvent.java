/*
 * LitePal maps each field to a column and stores rows through the save and delete methods
 * inherited from LitePalSupport. deviceId and date have setters only, so they are written to the
 * database but never read back through this class.
 */
package com.selsaro.FoodBeverage;

import org.litepal.crud.LitePalSupport;

/**
 * One push or lifecycle event, kept in the database until PushSettingActivity uploads it or
 * MainActivity deletes the rows of other days.
 */
public class LogEvent extends LitePalSupport {
    /**
     * Each field is a String, so every value, battery and times included, is stored as text.
     */
    private String deviceId;
    private String phoneVersion;
    private String phoneBattery;
    private String appFlag;
    private String appInfo;
    private String userTel;
    private String topics;
    private String event;
    private String time;
    /**
     * Compared as text in the database; the yyyy-MM-dd form from CommonUtils.getDate sorts in the
     * same order as the dates themselves.
     */
    private String date;
    /**
     * Stored like the other fields, as plain text set by the caller.
     */
    private String registrationID;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPhoneVersion() {
        return phoneVersion;
    }

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public String getPhoneBattery() {
        return phoneBattery;
    }

    public void setPhoneBattery(String phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public String getAppFlag() {
        return appFlag;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }
}
