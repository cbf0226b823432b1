// Stand-in for a missing part of the bundled location SDK (com.calravik): serialises request bodies to JSON (Gson).
package com.calravik.retail.android.internal.core.http.json;

import com.google.gson.Gson;

public final class JsonSerializer {
    private static final Gson GSON = new Gson();

    private JsonSerializer() {
    }

    public static String serialize(Object value) {
        return GSON.toJson(value);
    }
}
