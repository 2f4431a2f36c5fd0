// Plain stand-in for the Baidu OCR SDK's BankCardResult (com.baidu.ocr.sdk.model), which can't be had here.
package com.baidu.ocr.sdk.model;

public class BankCardResult extends OcrResponseResult {
    public enum BankCardType {
        Unknown, Debit, Credit
    }

    private final String bankCardNumber;
    private final BankCardType bankCardType;
    private final String bankName;

    public BankCardResult(String jsonRes, String bankCardNumber, BankCardType bankCardType, String bankName) {
        super(jsonRes);
        this.bankCardNumber = bankCardNumber;
        this.bankCardType = bankCardType;
        this.bankName = bankName;
    }

    public String getBankCardNumber() {
        return bankCardNumber;
    }

    public BankCardType getBankCardType() {
        return bankCardType;
    }

    public String getBankName() {
        return bankName;
    }
}
