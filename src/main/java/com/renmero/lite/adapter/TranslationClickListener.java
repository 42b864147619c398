/*
 * Gets a tapped chat row's counterpart and displayed texts.
 */
package com.renmero.lite.adapter;

public interface TranslationClickListener {
    void onTranslationClick(String otherMessage, String displayedMessage);
}
