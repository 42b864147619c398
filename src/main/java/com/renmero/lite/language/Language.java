package com.renmero.lite.language;

/**
 * One entry of assets/language_data.json. Gson fills it, using the field names as JSON keys.
 */
public class Language {
    private String code;
    private String nativeName;
    private String englishName;
    private boolean menuLanguage;
    private String preferredVoiceAndroid;

    public String getCode() { return code; }
    public String getNativeName() { return nativeName; }
    public String getEnglishName() { return englishName; }
    public boolean getMenuLanguage() { return menuLanguage; }
    public String getPreferredVoiceAndroid() { return preferredVoiceAndroid; }
}
