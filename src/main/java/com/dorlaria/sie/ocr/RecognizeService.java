/*
 * Wraps the OCR SDK's recognition calls: each static method builds request parameters around an
 * image file path, sends them through the shared OCR singleton, and passes the asynchronous
 * outcome to a ServiceListener. Success and failure both arrive through onResult, as the raw JSON
 * reply, a formatted bank card summary or the error message, so callers cannot tell them apart by
 * which method is called. Only recGeneral also calls onResultGeneralResult, and it does so after
 * onResult, with the recognized lines joined by newlines. HywPlugin fetches an access token before
 * it calls recGeneral.
 */
package com.dorlaria.sie.ocr;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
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
import java.util.List;

public class RecognizeService {
    //通用识别
    public static void recGeneral(String path, final ServiceListener listener) {
        GeneralParams param = new GeneralParams();
        // Asks for text orientation detection and for the vertex coordinates of each recognized
        // region.
        param.setDetectDirection(true);
        param.setVertexesLocation(true);
        param.setRecognizeGranularity("small"); // 是否定位单字的位置
        param.setImageFile(new File(path));

        // 调用通用文字识别服务
        OCR.getInstance().recognizeGeneral(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {

                // Gives each recognized line a trailing newline: lines "A" and "B" become
                // "A\nB\n".
                StringBuilder sb = new StringBuilder();
                List<WordSimple> wordList = result.getWordList();
                for (WordSimple word : wordList) {
                    WordSimple wordSimple = word;
                    // Each entry is cast to Word, so an entry of any other WordSimple type throws
                    // ClassCastException here, before the listener is called.
                    Word w = (Word) wordSimple;
                    sb.append(w.getWords()).append("\n");
                }

                // The raw JSON goes out first and the joined text second, so a listener always
                // sees onResult before onResultGeneralResult for the same image.
                listener.onResult(result.getJsonRes());
                listener.onResultGeneralResult(sb.toString());
            }

            @Override
            public void onError(OCRError error) {
                // Failures reuse onResult with the message text, so onResultGeneralResult is never
                // called when recognition fails.
                listener.onResult(error.getMessage());
            }
        });
    }

    //通用文字识别
    public static void recGeneralBasic(String path, final ServiceListener listener) {

        // Basic recognition sets only orientation detection; it sets no location or granularity
        // options.
        GeneralBasicParams param = new GeneralBasicParams();
        param.setDetectDirection(true);
        param.setImageFile(new File(path));

        // 调用通用文字识别服务
        OCR.getInstance().recognizeGeneralBasic(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {

                StringBuilder sb = new StringBuilder();
                List<WordSimple> wordList = result.getWordList();
                for (WordSimple word : wordList) {
                    WordSimple wordSimple = word;
                    sb.append(wordSimple.getWords()).append("\n");
                }
                // Only the raw JSON is forwarded, so this method never calls
                // onResultGeneralResult.
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(error.getMessage());
            }
        });
    }

    //通用文字识别增强版
    public static void recGeneralEnhanced(String path, final ServiceListener listener) {

        // Uses the same basic parameter type as recGeneralBasic; only the SDK call below differs.
        GeneralBasicParams param = new GeneralBasicParams();
        param.setDetectDirection(true);
        param.setImageFile(new File(path));

        // 调用通用文字识别增强版服务
        OCR.getInstance().recognizeGeneralEnhanced(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {

                StringBuilder sb = new StringBuilder();
                List<WordSimple> wordList = result.getWordList();
                for (WordSimple word : wordList) {
                    WordSimple wordSimple = word;
                    sb.append(wordSimple.getWords()).append("\n");
                }
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(error.getMessage());
            }
        });
    }

    //网络图片识别
    public static void recWebimage(String path, final ServiceListener listener) {
        // Same parameters as the basic call, sent to the web image service; only the raw JSON
        // comes back to the listener.
        GeneralBasicParams param = new GeneralBasicParams();
        param.setDetectDirection(true);
        param.setImageFile(new File(path));

        // 调用网络图片文字识别服务
        OCR.getInstance().recognizeWebimage(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {

                StringBuilder sb = new StringBuilder();
                List<WordSimple> wordList = result.getWordList();
                for (WordSimple word : wordList) {
                    WordSimple wordSimple = word;
                    sb.append(wordSimple.getWords()).append("\n");
                }
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(error.getMessage());
            }
        });
    }

    //银行卡识别
    public static void recBankCard(String path, final ServiceListener listener) {

        BankCardParams param = new BankCardParams();
        param.setImageFile(new File(path));

        OCR.getInstance().recognizeBankCard(param, new OnResultListener<BankCardResult>() {
            @Override
            public void onResult(BankCardResult result) {
                // Formats three labeled lines: the card number, the card type as its enum constant
                // name, and the issuing bank.
                String s = String.format("卡号：%s\n类型：%s\n发卡行：%s", result.getBankCardNumber(), result.getBankCardType().name(), result.getBankName());
                listener.onResult(s);
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(error.getMessage());
            }
        });
    }


    //行驶证识别
    public static void recVehicleLicense(String path, final ServiceListener listener) {
        // The vehicle license, driving license and plate methods use the generic request
        // parameters and pass the raw JSON reply straight through.
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));

        OCR.getInstance().recognizeVehicleLicense(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(error.getMessage());
            }
        });
    }

    //驾驶证识别
    public static void recDrivingLicense(String path, final ServiceListener listener) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));

        OCR.getInstance().recognizeDrivingLicense(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(error.getMessage());
            }
        });
    }

    //车牌识别
    public static void recLicensePlate(String path, final ServiceListener listener) {
        OcrRequestParams param = new OcrRequestParams();
        param.setImageFile(new File(path));

        OCR.getInstance().recognizeLicensePlate(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                listener.onResult(result.getJsonRes());
            }

            @Override
            public void onError(OCRError error) {
                listener.onResult(error.getMessage());
            }
        });
    }


    /**
     * Callback contract for every method here: onResult receives JSON, formatted text or an error
     * message, and onResultGeneralResult is called only by recGeneral.
     */
    public interface ServiceListener {
        public void onResult(String str);

        public void onResultGeneralResult(String str);
    }
}
