/*
 * Holds a list of saved download requests and converts it to and from JSON under the single key
 * "queue". Each entry is a DownloadData object with its own toJson and JSON constructor. Reading a
 * string back through the constructor rebuilds the list in the same order toJson wrote it.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Downloads {

    /**
     * Null after the no-argument constructor until setQueue is called; toString prints it as null,
     * but toJson iterates it and needs it set.
     */
    public List<DownloadData> queue;

    public List<DownloadData> getQueue() {
        return queue;
    }

    public void setQueue(List<DownloadData> queue) {
        this.queue = queue;
    }

    /**
     * Convert the downloads to json.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Entries are converted in list order, and a JSONException from any entry propagates out
        // unchanged.
        for (DownloadData data : queue) {
            array.put(data.toJson());
        }

        JSONObject json = new JSONObject();
        json.put("queue", array);

        return json;
    }

    @Override
    public String toString() {
        if (queue == null) {
            return "{\"queue\":null}";
        }

        // Built by hand from each entry's toString instead of through toJson, so it never throws
        // JSONException.
        StringBuilder str = new StringBuilder("{\"queue\":[");
        for (int i = 0; i < queue.size(); i++) {
            if (i > 0) {
                str.append(",");
            }
            str.append(queue.get(i).toString());
        }
        str.append("]}");
        return str.toString();
    }

    /**
     * Create a new {@link Downloads} instance from a JSON string.
     */
    public Downloads(String download) throws JSONException {
        JSONObject json = new JSONObject(download);

        // A missing or non-array "queue" throws JSONException, as does any entry missing a
        // required field, and then no object is produced.
        JSONArray array = json.getJSONArray("queue");
        queue = new ArrayList<DownloadData>();
        for (int i = 0; i < array.length(); i++) {
            queue.add(new DownloadData(array.getJSONObject(i)));
        }
    }

    public Downloads() {
        //Intentionally empty!
    }

    public static class DownloadData {

        /**
         * These values equal DownloadNotifier.TYPE_METADATA and TYPE_VERTICAL; this class defines
         * no issue type.
         */
        public static final int TYPE_METADATA = 0;
        public static final int TYPE_VERTICAL = 1;

        public int type;
        public String url;
        public String user_agent;
        public String download_directory;
        public String vertical;
        public long priority;
        public boolean preview_enabled;
        public boolean product_preview_enabled;
        public boolean is_product_entitled;
        public int product_preview_index;
        
        /**
         * Convert this object to JSON.
         */
        public JSONObject toJson() throws JSONException {
            // JSONObject.put drops a key whose value is null, so a null url, user_agent,
            // download_directory or vertical is left out of the object.
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("url", url);
            json.put("user_agent", user_agent);
            json.put("download_directory", download_directory);
            json.put("vertical", vertical);
            json.put("priority", priority);
            json.put("preview_enabled", preview_enabled);
            json.put("product_preview_enabled", product_preview_enabled);
            json.put("is_product_entitled", is_product_entitled);
            json.put("product_preview_index", product_preview_index);
            return json;
        }
        
        @Override
        public String toString() {
        	// Keys appear in the same order and with the same names as in toJson.
        	StringBuilder str = new StringBuilder("{\"type\":");
            str.append(type).append(",");
            str.append("\"url\":\"");
            str.append(url).append("\",").append("\"user_agent\":\"");
            str.append(user_agent).append("\",").append("\"download_directory\":\"");
            str.append(download_directory).append("\",").append("\"vertical\":\"");
            str.append(vertical).append("\",").append("\"priority\":");
            str.append(priority).append(",\"preview_enabled\":");
            str.append(preview_enabled).append(",\"product_preview_enabled\":");
            str.append(product_preview_enabled).append(",\"is_product_entitled\":");
            str.append(is_product_entitled).append(",\"product_preview_index\":");
            str.append(product_preview_index).append("}");
            return str.toString();
        }

        /**
         * Create a new {@link DownloadData} instance from a JSON object.
         */
        public DownloadData(JSONObject json) throws JSONException {
            // type, url, download_directory, priority, the three flags and product_preview_index
            // are required and throw JSONException when absent, so a null url or
            // download_directory written by toJson cannot be read back; user_agent and vertical
            // use optString, which gives a default string instead of failing.
            type = json.getInt("type");
            url = json.getString("url");
            user_agent = json.optString("user_agent");
            download_directory = json.getString("download_directory");
            vertical = json.optString("vertical");
            priority = json.getLong("priority");
            preview_enabled = json.getBoolean("preview_enabled");
            product_preview_enabled = json.getBoolean("product_preview_enabled");
            is_product_entitled = json.getBoolean("is_product_entitled");
            product_preview_index = json.getInt("product_preview_index");
        }

        /**
         * Leaves every field at its Java default for the caller to fill in.
         */
        public DownloadData() {
        }
    }
}
