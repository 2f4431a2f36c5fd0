// Plain stand-in for the Baidu OCR SDK's GeneralResult (com.baidu.ocr.sdk.model), which can't be had here: the
// recognised lines and the answer's JSON.
package com.baidu.ocr.sdk.model;

import java.util.List;

public class GeneralResult extends OcrResponseResult {
    private final List<WordSimple> wordList;

    public GeneralResult(String jsonRes, List<WordSimple> wordList) {
        super(jsonRes);
        this.wordList = wordList;
    }

    public List<WordSimple> getWordList() {
        return wordList;
    }
}
