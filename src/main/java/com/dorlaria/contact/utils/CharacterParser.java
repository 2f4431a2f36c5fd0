package com.dorlaria.contact.utils;

import android.icu.text.Transliterator;

/**
 * Chinese characters to pinyin (ICU's Han-Latin transliteration): "研发交流群" gives "yanfajiaoliuqun".
 */
public class CharacterParser {
    private Transliterator transliterator;

    /** The pinyin of the text, without tones and spaces, in lower case; other characters stay as they are. */
    public String getSelling(String chs) {
        if (chs == null) {
            return null;
        }
        if (transliterator == null) {
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return transliterator.transliterate(chs).replace(" ", "").toLowerCase();
    }
}
