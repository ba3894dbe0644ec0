/*
 * Reads settings from the bundled project.json asset and derives values from them: the store
 * source, a deep-link address, a debug flag, an adjustToken value and an external page URL with a
 * timestamp appended. Each getter reopens and reparses the asset on every call, and parse failures
 * become RuntimeException. It also converts between JSONObject and maps, builds maps from
 * alternating key/value arguments, starts asynchronous MediaPlayer preparation from an asset, and
 * looks up string resources by name.
 */
package com.telsaro.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public final static String SOURCE_AMAZON = "amazon";
    public final static String SOURCE_ANDROID = "android";
    public final static String SOURCE_RUSTORE = "rustore";

    private final static String TAG = Utils.class.getSimpleName();

    /**
     * Each value is read with getString, so non-string values come back coerced to strings rather
     * than keeping their JSON type.
     */
    public static HashMap<String, String> convertJsonToMap(JSONObject jsonObject) throws JSONException {
        Log.d(TAG, "convertJsonToMap " + jsonObject.toString());
        HashMap<String, String> hashMap = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            hashMap.put(key, value);
        }

        return hashMap;
    }

    public static  JSONObject convertMapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                // A value that put rejects is logged and its key skipped, so the result can hold
                // fewer entries than the map.
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.d(TAG, "convertMapToJson error " + e.getMessage(), e);
            }
        }
        return json;
    }

    /**
     * Arguments alternate key then value, e.g. mapOf("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count throws ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and
     * a repeated key keeps its later value.
     */
    public static Map<String, Object> mapOf(Object... kvs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kvs.length; i+=2) {
            map.put((String) kvs[i], kvs[i+1]);
        }
        return map;
    }

    public static JSONObject jsonOf(Object... kvs) {
        return convertMapToJson(mapOf(kvs));
    }

    public static String loadConfigFile(Context context, String filename) {
        try {
            InputStream inputStream = context.getAssets().open(filename);
            // The buffer is sized from available() and filled by one read call, then decoded as
            // UTF-8; a missing asset surfaces as a RuntimeException naming the file.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            throw new RuntimeException("Error loading " + filename, ex);
        }
    }

    public static String loadProjectJson(Context context) {
        return loadConfigFile(context, "project.json");
    }

    public static String loadPlatformsJson(Context context) {
        return loadConfigFile(context, "platforms.json");
    }

    public static String getSource(Context context) {
        String config = loadProjectJson(context);

        try {
            JSONObject jsonObject = new JSONObject(config);
            return jsonObject.getString("source");
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
    }

    public static String getDeepLink(Context context) {
        String config = loadProjectJson(context);
        String source = getSource(context);
        try {
            String deepLink = "telsaro://" + new JSONObject(config).getString("name");

            if (Utils.SOURCE_RUSTORE.equals(source)) {
                deepLink += "rustore";
            }

            if (Utils.SOURCE_ANDROID.equals(source) && getDebugMode(context)) {
                deepLink += "staging";
            }

            Log.d(TAG, "getDeepLink - " + deepLink);
            return deepLink;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse config", e);
        }
    }

    public static Boolean getDebugMode(Context context) {
        String config = loadProjectJson(context);

        try {
            JSONObject jsonObject = new JSONObject(config);
            // The key must be present and numeric or a RuntimeException follows; only the value 1
            // counts as debug.
            int debugMode = jsonObject.getInt("debugMode");
            return debugMode == 1;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse version", e);
        }
    }

    public static String getAdjustToken(Context context) {
        String config = loadProjectJson(context);
        String source = getSource(context);

        try {
            JSONObject jsonObject = new JSONObject(config);
            // The top-level value is the default (empty when absent); an object keyed by the
            // source name, such as "amazon", overrides it when it has its own adjustToken.
            String result = jsonObject.optString("adjustToken");

            JSONObject platform = jsonObject.optJSONObject(source);
            if (platform != null && platform.has("adjustToken")) {
                result = platform.getString("adjustToken");
            }

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse version", e);
        }
    }

    public static String getExternalIndexHtml(Context context) {
        String config = loadProjectJson(context);

        try {
            JSONObject jsonObject = new JSONObject(config);
            if (jsonObject.has("externalIndexHtml")) {
                String html = jsonObject.getString("externalIndexHtml");
                // "page.html" becomes "page.html?_t=" plus the current milliseconds, and
                // "page.html?a=1" gets "&_t=" instead, so each call yields a different URL.
                // Without the key, null is returned.
                html += html.contains("?") ? "&" : "?";
                html += "_t=" + System.currentTimeMillis();
                return html;
            }

            return null;
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
    }

    public static void preparePlayer(MediaPlayer mediaPlayer, AssetFileDescriptor assetFileDescriptor) {
        try {
            mediaPlayer.setDataSource(assetFileDescriptor);
            // Preparation finishes later on its own, so the player is not ready when this returns;
            // setup failures are only logged.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            Log.e(TAG, "prepare player error", ex);
        }
    }

    public static String getStringResourceByName(Context context, String resourceKey) {
        try {
            // getIdentifier returns 0 when no string resource has this name; that case and any
            // exception both yield an empty string.
            int resId = context.getResources().getIdentifier(resourceKey, "string",
                    context.getPackageName());

            if (resId != 0) {
                return context.getString(resId);
            } else {
                Log.d(TAG, "Resource not found: " + resourceKey);
            }
        } catch (Exception e) {
            Log.e(TAG, "getStringResourceByName error", e);
        }

        return "";
    }
}
