/*
 * Turns the JSON text of a speech-engine result into candidate texts and a final-or-partial flag.
 * parseJson is the only place the fields are set, and a string that does not parse leaves the
 * defaults (no candidates, not final) instead of throwing.
 */
package com.dorlaria.chat.util.voice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recognition result of the speech engine (the params of its "asr.partial" event): the candidate texts and
 * whether the result is partial or final.
 */
public class RecogResult {
    private static final String RESULT_TYPE_FINAL = "final_result";

    /**
     * Starts as an empty array, so a result without a results_recognition array still gives a
     * non-null array.
     */
    private String[] resultsRecognition = new String[0];
    private String resultType = "";

    public static RecogResult parseJson(String jsonStr) {
        RecogResult result = new RecogResult();
        try {
            JSONObject json = new JSONObject(jsonStr);
            result.resultType = json.optString("result_type");
            JSONArray arr = json.optJSONArray("results_recognition");
            if (arr != null) {
                result.resultsRecognition = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    result.resultsRecognition[i] = arr.getString(i);
                }
            }
        } catch (JSONException e) {
            // A parse error keeps whatever was read before it: a bad entry midway leaves the array
            // at full length, with null in the slots after it.
            e.printStackTrace();
        }
        return result;
    }

    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    /**
     * Only the exact type "final_result" counts as final; a missing result_type leaves "" and so
     * reads as partial.
     */
    public boolean isFinalResult() {
        return RESULT_TYPE_FINAL.equals(resultType);
    }
}
