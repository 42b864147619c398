/*
 * Loads a JSON asset that maps language codes to objects of label keys and texts into one static
 * map, then answers lookups for a chosen language. The lookup tries that language first, then
 * English, then returns the key itself. loadLabels must run before get can return anything but the
 * key. A load error is printed, and languages stored before it stay. setLanguage ignores null or
 * blank codes.
 */
package com.renmero.lite.language;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LabelManager {

    /**
     * Outer key is a language code and inner key a label key; static, so every caller sees the
     * same labels.
     */
    private static final Map<String, Map<String, String>> labelMap = new HashMap<>();
    private static String currentLanguageCode = "en";

    public static void loadLabels(Context context) {
        try {
            InputStream is = context.getAssets().open("labels.json");
            // The whole asset is read into one byte array and decoded as UTF-8 before it is
            // parsed.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(json);

            Iterator<String> langKeys = root.keys();
            while (langKeys.hasNext()) {
                String langCode = langKeys.next();
                // Each top-level value must be an object; if not, getJSONObject throws and the
                // catch outside the loop ends the load for the remaining languages.
                JSONObject langLabels = root.getJSONObject(langCode);
                Map<String, String> labels = new HashMap<>();

                Iterator<String> labelKeys = langLabels.keys();
                while (labelKeys.hasNext()) {
                    String key = labelKeys.next();
                    labels.put(key, langLabels.getString(key));
                }

                // A later load replaces a language's whole map but keeps languages absent from the
                // new file.
                labelMap.put(langCode, labels);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setLanguage(String code) {
        // The code is not checked against the loaded languages, so an unknown code makes every
        // lookup fall back to English.
        if (code != null && !code.isBlank()) {
            currentLanguageCode = code;
        }
    }

    public static String get(String key) {
        return get(key, currentLanguageCode);
    }

    /**
     * Example: get("title", "fr") where "fr" lacks "title" but "en" has it returns the English
     * text; if neither has it, it returns "title".
     */
    public static String get(String key, String langCode) {
        Map<String, String> labels = labelMap.get(langCode);
        if (labels != null && labels.containsKey(key)) {
            return labels.get(key);
        }

        // fallback to English if missing
        Map<String, String> fallback = labelMap.get("en");
        if (fallback != null && fallback.containsKey(key)) {
            return fallback.get(key);
        }

        return key; // final fallback returns the key itself
    }
}
