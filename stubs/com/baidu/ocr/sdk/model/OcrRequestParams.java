// Plain stand-in for the Baidu OCR SDK's OcrRequestParams (com.baidu.ocr.sdk.model), which can't be had here: the
// picture to recognise.
package com.baidu.ocr.sdk.model;

import java.io.File;

public class OcrRequestParams {
    File imageFile;

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public File getImageFile() {
        return imageFile;
    }
}
