package com.alvavex.svenbenny.mibkit.db.tables;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Entity(tableName = "vertical_events")
public class VerticalEvents implements Serializable {

    @ColumnInfo(name = "duration")
    @Expose
    public String duration;

    /**
     * Kept as text; nothing here limits it to a 0 to 100 range or to a numeric form.
     */
    @ColumnInfo(name = "percentage_read")
    @Expose
    public String percentage_read;

    @ColumnInfo(name = "analytics_event_id")
    @Expose
    public String analytics_event_id;

    @ColumnInfo(name = "vertical_id")
    @Expose
    public String vertical_id;

    @ColumnInfo(name = "url")
    @Expose
    public String url;

    @ColumnInfo(name = "issue_id")
    @Expose
    public String issue_id;

    /**
     * Set from nowDateTime when the object is built; a setter call or a value loaded by Room
     * replaces it.
     */
    @ColumnInfo(name = "occured_at")
    @Expose
    public String occured_at = nowDateTime();

    @PrimaryKey(autoGenerate =  true)
    public int ID;

    private String nowDateTime()
    {
        // The hours come from a 24-hour clock, so the time of day is unambiguous across noon.
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z");
        // With the zone forced to UTC, the z and Z parts always print UTC and +0000, regardless of
        // the device zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        return timeFormat.format(date);
    }

    public String getAnalytics_event_id() {
        return analytics_event_id;
    }

    public String getDuration() {
        return duration;
    }

    public int getID() {
        return ID;
    }

    public String getIssue_id() {
        return issue_id;
    }

    public String getOccured_at() {
        return occured_at;
    }

    public String getPercentage_read() {
        return percentage_read;
    }

    public String getUrl() {
        return url;
    }

    public String getVertical_id() {
        return vertical_id;
    }

    public void setAnalytics_event_id(String analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setIssue_id(String issue_id) {
        this.issue_id = issue_id;
    }

    public void setOccured_at(String occured_at) {
        this.occured_at = occured_at;
    }

    public void setPercentage_read(String percentage_read) {
        this.percentage_read = percentage_read;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVertical_id(String vertical_id) {
        this.vertical_id = vertical_id;
    }
}
