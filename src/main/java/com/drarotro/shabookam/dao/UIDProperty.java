package com.drarotro.shabookam.dao;

import com.orm.SugarRecord;

/**
 * The app's own uid, kept in a one-row SQLite table by Session, with the app version that wrote it.
 */
public class UIDProperty extends SugarRecord {

    private String uuid;
    private int appVersion;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }
}
