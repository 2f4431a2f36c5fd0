// Plain stand-in for the Baidu OCR SDK's BankCardParams (com.baidu.ocr.sdk.model), which can't be had here.
package com.baidu.ocr.sdk.model;

public class BankCardParams extends OcrRequestParams {
}
