// Plain stand-in for the Baidu OCR SDK's Word (com.baidu.ocr.sdk.model), which can't be had here: a line of
// recognised text with its place in the picture (here: its line number).
package com.baidu.ocr.sdk.model;

public class Word extends WordSimple {
    private final int line;

    public Word(String words, int line) {
        super(words);
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
