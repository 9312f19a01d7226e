/*
 * JSON read helpers that return a fallback instead of throwing on bad input: an empty string,
 * false, 0 or an empty array.
 */
package tts2;

import com.zenvivo.customSynthesize.library.bean.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TtsJsonUtils {

    /**
     * The bytes are decoded with the platform default charset. A missing key or unparsable text
     * yields "", so a caller cannot tell it apart from a stored empty string.
     */
    public static String getJsonString(byte[] data, String key) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(new String(data));
            result = jsonObject.getString(key);
        } catch (JSONException | NumberFormatException e) {
            // invalid JSON or missing key: return the empty result
        }
        return result;
    }

    /**
     * Returns false for missing keys or bad JSON, the same as a stored false.
     */
    public static boolean getJsonBoolean(String json, String key) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            return jsonObject.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 0 on any parse failure, the same as a stored 0.
     */
    public static int getJsonInt(String json, String key) {
        try {
            JSONObject obj = new JSONObject(json);
            return obj.getInt(key);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Seconds become whole milliseconds by truncation: a startTime of 1.25 gives 1250, and 0.0019
     * gives 1. One bad element makes the whole call return an empty array, never a partial one.
     */
    public static Timestamp[] parseTimestamps(String json) {
        try {
            final JSONArray jsonArray = new JSONArray(json);
            Timestamp[] result = new Timestamp[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Timestamp timestamp = new Timestamp((int) (jsonObject.getDouble("startTime") * 1000), (int) (jsonObject.getDouble("endTime") * 1000), jsonObject.getString("txt"));
                result[i] = timestamp;
            }
            return result;
        } catch (JSONException e) {
            return new Timestamp[0];
        }
    }

}
