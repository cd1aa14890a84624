/*
 * Small static helpers for the UI layer: copying a stream in 1 KB chunks, disabling a view for a
 * fixed time, formatting seconds as a clock string and opening a URL in another app.
 */
package com.bravetro.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.webroot.mobile.wifisecurity.R;

import java.io.InputStream;
import java.io.OutputStream;

public class AppUtils {
    public static void copyStream (InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) { }
    }

    /**
     * Disables the view at once and re-enables it on the UI thread after millis, with the wait
     * done on a background thread. If activity is null the view stays disabled; an interrupt only
     * shortens the wait.
     */
    public static void disableViewFor(final Activity activity, final View view, final long millis) {
        view.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Splits the seconds into hours, minutes and seconds, pads each part to two digits and puts no
     * cap on hours. For 3725 this gives 5 s with 62 minutes left, then 2 min and 1 h, so
     * "01:02:05"; 360000 gives "100:00:00".
     */
    public static String formatDuration(int durationInSeconds) {
        int seconds = durationInSeconds % 60;
        durationInSeconds /= 60;
        int minutes = durationInSeconds % 60;
        durationInSeconds /= 60;
        int hours = durationInSeconds;
        return (hours < 10 ? "0" : "") + hours + ":"
                + (minutes < 10 ? "0" : "") + minutes + ":"
                + (seconds < 10 ? "0" : "") + seconds;
    }

    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // When no app can handle the view intent, a long toast asks the user to install a
            // browser instead of letting the exception escape.
            Toast.makeText(context,
                    context.getString(R.string.please_install_web_browser),
                    Toast.LENGTH_LONG).show();
        }
    }
}
