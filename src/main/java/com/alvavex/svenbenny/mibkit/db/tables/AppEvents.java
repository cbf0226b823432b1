package com.alvavex.svenbenny.mibkit.db.tables;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Entity(tableName = "app_events")
public class AppEvents implements Serializable {

    @ColumnInfo(name = "analytics_event_id")
    @Expose
    public String analytics_event_id;

    /**
     * The Java field is spelled occured_at but the column is occurred_at, so queries must use the
     * column spelling; the other event tables spell their column occured_at.
     */
    @ColumnInfo(name = "occurred_at")
    @Expose
    public String occured_at = nowDateTime();

    @ColumnInfo(name = "url")
    @Expose
    public String url;

    @PrimaryKey(autoGenerate =  true)
    public int ID;

    /**
     * Runs as a field initializer for every new instance, so each object starts with the current
     * time; a setter call or a value Room assigns afterwards replaces it.
     */
    private String nowDateTime()
    {
        // The HH pattern is a 24-hour clock, so 01:00 and 13:00 format differently.
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z");
        // Pinning the zone to UTC keeps the text the same whatever the device's default zone is.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        return timeFormat.format(date);
    }

    public String getAnalytics_event_id() {
        return analytics_event_id;
    }

    public int getID() {
        return ID;
    }

    public String getOccured_at() {
        return occured_at;
    }

    public String getUrl() {
        return url;
    }

    public void setAnalytics_event_id(String analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setOccured_at(String occured_at) {
        this.occured_at = occured_at;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
