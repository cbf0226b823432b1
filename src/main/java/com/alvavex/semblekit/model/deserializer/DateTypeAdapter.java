/*
 * Gson adapter that reads and writes dates as strings in the pattern yyyy-MM-dd'T'HH:mm:ssZ under
 * the US locale, where Z is a numeric zone offset such as +0000.
 */
package com.alvavex.semblekit.model.deserializer;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTypeAdapter extends TypeAdapter<Date> {
    public static final String TAG = "DateTypeAdapter";
    public SimpleDateFormat mDateFormat;
    public DateTypeAdapter() {
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        Date date = null;
        // A string that doesn't fit the pattern is logged and becomes new Date(0), the epoch, so
        // one bad value doesn't fail the whole parse. Callers can't tell it apart from a real
        // epoch time.
        try {
            date = mDateFormat.parse(in.nextString());
        } catch (ParseException e) {
            Log.e(TAG, "Unable to parse date", e);
            date = new Date(0);
        }
        return date;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        // Writes in the same pattern, so the output reads back through read.
        out.value(mDateFormat.format(value));
    }
}
