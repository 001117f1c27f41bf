/*
 * Runs one blocking HTTP GET on the AsyncTask worker thread to the Yandex Translate endpoint. The
 * URL is built from the key, the URL-encoded text and the language pair. The whole body is read as
 * UTF-8, parsed with org.json, and every string of its text array is joined. A non-200 status, an
 * empty array or any exception returns null, and the connection is disconnected on every path
 * through the try.
 */
package com.norlavik.mapsforminecraftpe.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translates a text with the Yandex Translate API. The params are the text and the language pair,
 * such as "en-ru". The result is the translated text, or null when anything goes wrong.
 */
public class TranslatorBackgroundTask extends AsyncTask<String, Void, String> {
    private static final String KEY = "trnsl.1.1.00000000T000000Z.0000000000000000.0000000000000000000000000000000000000000";

    @Override
    protected String doInBackground(String... params) {
        // Needs at least two params; these reads are outside the try, so fewer params throw
        // instead of returning null.
        String textToBeTranslated = params[0];
        String languagePair = params[1];
        HttpURLConnection connection = null;
        try {
            String yandexUrl = "https://translate.yandex.net/api/v1.5/tr.json/translate?key=" + KEY
                    + "&text=" + URLEncoder.encode(textToBeTranslated, "UTF-8")
                    + "&lang=" + languagePair;
            connection = (HttpURLConnection) new URL(yandexUrl).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The added newlines are only whitespace to the JSON parser.
                response.append(line).append("\n");
            }
            reader.close();
            // The answer looks like {"code":200,"lang":"en-ru","text":["..."]}.
            JSONObject json = new JSONObject(response.toString());
            JSONArray texts = json.getJSONArray("text");
            if (texts.length() == 0) {
                return null;
            }
            StringBuilder translated = new StringBuilder();
            // The strings are joined with no separator, so ["Hello", "world"] gives "Helloworld".
            for (int i = 0; i < texts.length(); i++) {
                translated.append(texts.getString(i));
            }
            return translated.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is still null only when building or opening the URL failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
