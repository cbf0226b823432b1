/*
 * Gson deserializer that turns a string holding an origin and a size into a Rect given by its four
 * edges.
 */
package com.alvavex.semblekit.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.alvavex.semblekit.utils.Rect;

import java.lang.reflect.Type;

public class RectDeserializer implements JsonDeserializer<Rect> {

    @Override
    public Rect deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Rect r = new Rect();
        // Input looks like "{{x, y}, {width, height}}"
        String s = json.getAsJsonPrimitive().getAsString().replaceAll("\\{|\\}|,","");
        String[] arr = s.split(" ");
        r.left = Float.valueOf(arr[0]);
        r.top = Float.valueOf(arr[1]);
        // Size is added to the origin: right is 10+30=40 and bottom is 20+40=60.
        r.right = r.left + Float.valueOf(arr[2]);
        r.bottom = r.top + Float.valueOf(arr[3]);
        return r;
    }
}
