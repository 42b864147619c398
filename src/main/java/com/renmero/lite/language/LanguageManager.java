/*
 * Holds, in one lazily created instance, the list of Language objects that Gson parses from a JSON
 * array asset. init must run before getLanguages returns anything but the empty list. getLanguage
 * searches that list by code.
 */
package com.renmero.lite.language;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LanguageManager {

    private static LanguageManager instance;
    private List<Language> languages = new ArrayList<>();

    private LanguageManager() {
    }

    /**
     * Created on the first call and the same instance is returned after that.
     */
    public static LanguageManager getInstance() {
        if (instance == null) {
            instance = new LanguageManager();
        }
        return instance;
    }

    public void init(Context context) {
        try {
            InputStream is = context.getAssets().open("language_data.json");
            InputStreamReader reader = new InputStreamReader(is);

            Type listType = new TypeToken<List<Language>>() {
            }.getType();
            // If reading or parsing throws, the error is printed and the previous list stays.
            languages = new Gson().fromJson(reader, listType);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public Language getLanguage(String code) {
        for (Language lang : languages) {
            // The match ignores case, so "EN" finds "en". The first match is returned, and null if
            // none matches.
            if (lang.getCode().equalsIgnoreCase(code)) {
                return lang;
            }
        }
        return null;
    }
}
