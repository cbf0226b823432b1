/*
 * Gson deserializer that picks a concrete Block subclass from the JSON object's "class" string and
 * lets Gson fill in that subclass. The static map links each JSON class name to a model class, and
 * several names differ from their classes, such as IpsumBlock to TextBlock or DividerBlock to
 * LineBlock. A name missing from the map yields null instead of an exception, so block lists built
 * through this deserializer can hold null entries.
 */
package com.alvavex.semblekit.model.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.FeedBlock;
import com.alvavex.semblekit.model.blocks.GroupBlock;
import com.alvavex.semblekit.model.blocks.ImageBlock;
import com.alvavex.semblekit.model.blocks.LineBlock;
import com.alvavex.semblekit.model.blocks.ParallaxBlock;
import com.alvavex.semblekit.model.blocks.ShapeBlock;
import com.alvavex.semblekit.model.blocks.TextBlock;
import com.alvavex.semblekit.model.blocks.VideoBlock;
import com.alvavex.semblekit.model.blocks.WebViewBlock;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BlockDeserializer implements JsonDeserializer<Block> {
    /**
     * Shared static table, filled once when the class loads. Supporting a new block type means
     * adding its JSON class name here; until then, blocks of that type come back as null.
     */
    public static Map<String, Class> map = new HashMap<>();

    static {
        map.put("ColoredBlock", ShapeBlock.class);
        map.put("ImageBlock", ImageBlock.class);
        map.put("ParallaxImageBlock", ParallaxBlock.class);
        map.put("DividerBlock", LineBlock.class);
        map.put("IpsumBlock", TextBlock.class);
        map.put("GroupBlock", GroupBlock.class);
        map.put("GeckoPageFeedBlock", FeedBlock.class);
        map.put("VideoBlock", VideoBlock.class);
        map.put("WebViewBlock", WebViewBlock.class);
        map.put("GeckoPageFeedBlock", FeedBlock.class);
    }

    @Override
    public Block deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must be a JSON object with a primitive "class" member. Otherwise
        // getAsJsonObject throws, or the missing member makes the chained call throw.
        String typeString = json.getAsJsonObject().get("class").getAsJsonPrimitive().getAsString();
        Class typeClass = BlockDeserializer.map.get(typeString);
        if (typeClass == null) return null;
        Block b = (Block) context.deserialize(json, typeClass);
        if (typeClass == TextBlock.class) {
            TextBlock tb = (TextBlock) b;
        }
        return b;
    }
}
