/*
 * Downloads a URL with a blocking Apache HttpClient GET and returns the body as text, or null when
 * the request throws or has no entity. Android does not allow network calls like this on the main
 * thread.
 */
package com.bravetro.android.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is a class that allows you to download text from the given internet address.
 * */

public class HttpTextLoader {
    /**
     * Any exception, including a malformed URL or an I/O error, yields null. The body is returned
     * whatever the HTTP status is.
     */
    public static String fetchText(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity httpEntity = response.getEntity();
            String text = null;
            if (httpEntity != null) {
                InputStream is = httpEntity.getContent();
                text = readStream(is);
                is.close();
            }

            return text;
        }
        catch (Exception e) {
        }
        return null;
    }

    private static String readStream(InputStream is) {
        // Decodes with the platform default charset and appends a newline after every line, so
        // non-empty text ends with "\n". A read error keeps whatever was read so far.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        try
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        } finally {
            try { is.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        return sb.toString();
    }
}
