// Plain stand-in for the Baidu OCR SDK's OCR (com.baidu.ocr.sdk), which can't be had here. The cloud service is
// not here and the pictures are not real: a picture is a small text file standing in for it (the camera stand-in
// writes the one it "sees"), and recognising it reads its lines. A token is granted for any non-empty key pair;
// without one, recognition fails as the SDK does. Answers go to the listener on the main thread.
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.baidu.ocr.sdk.model.Word;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OCR {
    private static OCR instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AccessToken token;

    public static synchronized OCR getInstance() {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessTokenWithAkSk(final OnResultListener<AccessToken> listener, Context context, final String ak,
                                        final String sk) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ak == null || ak.isEmpty() || sk == null || sk.isEmpty()) {
                    listener.onError(new OCRError(110, "Access token invalid or no longer valid"));
                    return;
                }
                token = new AccessToken(Integer.toHexString((ak + ":" + sk).hashCode()) + "." + System.currentTimeMillis());
                listener.onResult(token);
            }
        });
    }

    public void recognizeGeneral(GeneralParams params, OnResultListener<GeneralResult> listener) {
        recognizeLines(params, true, listener);
    }

    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognizeLines(params, false, listener);
    }

    public void recognizeGeneralEnhanced(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognizeLines(params, false, listener);
    }

    public void recognizeWebimage(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        recognizeLines(params, false, listener);
    }

    public void recognizeBankCard(final BankCardParams params, final OnResultListener<BankCardResult> listener) {
        answer(params, listener, new Recognizer<BankCardResult>() {
            @Override
            public BankCardResult recognize(List<String> lines) throws OCRError {
                String number = null;
                String bank = "";
                BankCardResult.BankCardType type = BankCardResult.BankCardType.Unknown;
                Matcher digits = Pattern.compile("\\d{12,19}").matcher("");
                for (String line : lines) {
                    digits.reset(line.replace(" ", ""));
                    if (number == null && digits.find()) {
                        number = digits.group();
                    }
                    if (bank.isEmpty() && line.contains("银行")) {
                        bank = line.trim();
                    }
                    if (line.contains("信用卡")) {
                        type = BankCardResult.BankCardType.Credit;
                    } else if (line.contains("借记卡")) {
                        type = BankCardResult.BankCardType.Debit;
                    }
                }
                if (number == null) {
                    throw new OCRError(216630, "recognize bank card error");
                }
                return new BankCardResult(wordsJson(lines).toString(), number, type, bank);
            }
        });
    }

    public void recognizeVehicleLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognizeJson(params, listener);
    }

    public void recognizeDrivingLicense(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognizeJson(params, listener);
    }

    public void recognizeLicensePlate(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        recognizeJson(params, listener);
    }

    private void recognizeLines(OcrRequestParams params, final boolean located, OnResultListener<GeneralResult> listener) {
        answer(params, listener, new Recognizer<GeneralResult>() {
            @Override
            public GeneralResult recognize(List<String> lines) {
                List<WordSimple> words = new ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    words.add(located ? new Word(lines.get(i), i) : new WordSimple(lines.get(i)));
                }
                return new GeneralResult(wordsJson(lines).toString(), words);
            }
        });
    }

    private void recognizeJson(OcrRequestParams params, OnResultListener<OcrResponseResult> listener) {
        answer(params, listener, new Recognizer<OcrResponseResult>() {
            @Override
            public OcrResponseResult recognize(List<String> lines) {
                return new OcrResponseResult(wordsJson(lines).toString());
            }
        });
    }

    private interface Recognizer<T> {
        T recognize(List<String> lines) throws OCRError;
    }

    /** Reads the picture's lines (the blank ones left out) and hands the recognizer's result to the listener. */
    private <T> void answer(final OcrRequestParams params, final OnResultListener<T> listener, final Recognizer<T> recognizer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null) {
                        throw new OCRError(110, "Access token invalid or no longer valid");
                    }
                    File picture = params.getImageFile();
                    if (picture == null || !picture.isFile()) {
                        throw new OCRError(216200, "empty image");
                    }
                    List<String> lines = new ArrayList<>();
                    for (String line : new String(Files.readAllBytes(picture.toPath()), StandardCharsets.UTF_8).split("\\r?\\n")) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line.trim());
                        }
                    }
                    listener.onResult(recognizer.recognize(lines));
                } catch (OCRError e) {
                    listener.onError(e);
                } catch (Exception e) {
                    listener.onError(new OCRError(216201, "image format error"));
                }
            }
        });
    }

    private static JSONObject wordsJson(List<String> lines) {
        JSONObject json = new JSONObject();
        try {
            JSONArray words = new JSONArray();
            for (String line : lines) {
                words.put(new JSONObject().put("words", line));
            }
            json.put("log_id", System.currentTimeMillis());
            json.put("words_result_num", lines.size());
            json.put("words_result", words);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
