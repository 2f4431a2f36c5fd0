// Plain stand-in for the Baidu OCR SDK's GeneralParams (com.baidu.ocr.sdk.model), which can't be had here: the
// located recognition's settings (its words are Word entries with their place).
package com.baidu.ocr.sdk.model;

public class GeneralParams extends GeneralBasicParams {
    boolean vertexesLocation;
    String recognizeGranularity = "big";

    public void setVertexesLocation(boolean vertexesLocation) {
        this.vertexesLocation = vertexesLocation;
    }

    public void setRecognizeGranularity(String recognizeGranularity) {
        this.recognizeGranularity = recognizeGranularity;
    }
}
