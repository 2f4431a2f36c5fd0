// Plain stand-in for the Baidu OCR SDK's GeneralBasicParams (com.baidu.ocr.sdk.model), which can't be had here.
package com.baidu.ocr.sdk.model;

public class GeneralBasicParams extends OcrRequestParams {
    boolean detectDirection;

    public void setDetectDirection(boolean detectDirection) {
        this.detectDirection = detectDirection;
    }
}
