/*
 * Reads JavaScript source from the app's assets as one string, through a lazily created shared
 * instance. loadJs wraps readFile and returns null when the asset cannot be opened.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class JsFileHandler {

    public static JsFileHandler instance;

    public static JsFileHandler getInstance() {
        if (instance == null) {
            instance = new JsFileHandler();
        }
        return instance;
    }

    private String readFile(String fileName, Context context) throws IOException {
        InputStream stream = context.getAssets().open(fileName);
        Scanner scanner = new Scanner(stream, "UTF-8");
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // stream as a single token.
        return scanner.useDelimiter("\\A").next();
    }

    public String loadJs(String fileName, Context context) {
        String js = null;

        try {
            js = readFile(fileName, context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return js;
    }

}
