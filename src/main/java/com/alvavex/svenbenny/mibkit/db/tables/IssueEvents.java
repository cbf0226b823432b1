package com.alvavex.svenbenny.mibkit.db.tables;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@Entity(tableName = "issue_events")
public class IssueEvents implements Serializable {

    @ColumnInfo(name = "analytics_type")
    @Expose
    public String analytics_type;

    @ColumnInfo(name = "analytics_event_id")
    @Expose
    public String analytics_event_id;

    @ColumnInfo(name = "product_id")
    @Expose
    public String product_id;

    /**
     * Price is stored as text, so nothing here checks that it is numeric or rounds it; the value
     * is kept exactly as passed.
     */
    @ColumnInfo(name = "price")
    @Expose
    public String price;

    @ColumnInfo(name = "currency")
    @Expose
    public String currency;

    /**
     * The column here is occured_at, unlike app_events, which uses occurred_at.
     */
    @ColumnInfo(name = "occured_at")
    @Expose
    public String occured_at = nowDateTime();

    /**
     * Stays 0 until Room assigns a row id on insert, because autoGenerate treats 0 as unset.
     */
    @PrimaryKey(autoGenerate =  true)
    public int ID;

    private String nowDateTime()
    {
        // The format uses a 24-hour HH hour, and formatting in UTC makes both
        // z and Z render the UTC offset.
        SimpleDateFormat timeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z Z");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        return timeFormat.format(date);
    }

    public String getAnalytics_event_id() {
        return analytics_event_id;
    }

    public String getAnalytics_type() {
        return analytics_type;
    }

    public String getCurrency() {
        return currency;
    }

    public int getID() {
        return ID;
    }

    public String getOccured_at() {
        return occured_at;
    }

    public String getPrice() {
        return price;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setAnalytics_event_id(String analytics_event_id) {
        this.analytics_event_id = analytics_event_id;
    }

    public void setAnalytics_type(String analytics_type) {
        this.analytics_type = analytics_type;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setOccured_at(String occured_at) {
        this.occured_at = occured_at;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }
}
