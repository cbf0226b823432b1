/*
 * Gson deserializer that accepts tags as a space-separated string or as a JSON array of strings
 * and wraps them in a Tags object; any other JSON shape gives an empty Tags.
 */
package com.alvavex.semblekit.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.alvavex.semblekit.model.Tags;

import java.lang.reflect.Type;

public class TagsDeserializer implements JsonDeserializer<Tags> {
    @Override
    public Tags deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) { // Data is  represented by a str
            String str = json.getAsString();
            // Checked first because splitting an empty string gives one empty token, not zero. "a
            // b" splits into two tags, while "a  b" with two spaces gives an empty middle tag.
            if (str.length() == 0) {
                return new Tags();
            }
            return new Tags(str.split(" "));
        } else if (json.isJsonArray()) { // Data is an Array of Strings
            return new Tags((String[]) context.deserialize(json, String[].class));
        } else {
            return new Tags();
        }
    }
}
