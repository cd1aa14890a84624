package com.bravetro.android.ipcheck;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravetro.android.Application;
import com.bravetro.android.utils.HttpTextLoader;

import java.io.IOException;
import java.util.Map;

/**
 * Performs the actual IP check at the intended URL.
 */
public class IpCheckTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = IpCheckTask.class.getSimpleName();
    private IpCheckListener listener;
    private String url;

    /**
     * url must answer with a JSON object holding the address under "ip" or "IP". The listener
     * receives the result in onPostExecute, on the main thread.
     */
    public IpCheckTask(IpCheckListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    /**
     * In the worst case this waits 1.5 s, then makes three attempts, each adding 1 s while the IP
     * still equals the pre-connect one. It returns null if none succeeds.
     */
    private String fetchIp() throws IOException, InterruptedException {
        String ip;
        // initial delay before the first check
        Thread.sleep(1500);
        // try up to 3 times
        for (int i = 0; i <= 2; i++) {
            try {
                // fetch response
                String responseData = HttpTextLoader.fetchText(url);

                if (responseData == null) {
                    Thread.sleep(500);
                    continue;
                }

                ObjectMapper mapper = new ObjectMapper();
                Map<String, String> map = mapper.readValue(responseData, Map.class);

                // A parsed response with neither key returns null at once, without further
                // attempts.
                ip = map.get("ip");
                // try alternate key if not found
                if (ip == null) {
                    ip = map.get("IP");
                }

                // When no original IP is recorded, any address is accepted.
                String originalIp = Application.getLastKnownOriginalIp();
                // make sure the IP is different than before connecting
                if (ip != null && originalIp != null) {
                    // if the IP has not changed, wait before trying again.
                    if (ip.equals(originalIp)) {
                        Thread.sleep(1000);
                        continue;
                    }
                }
                // return IP address
                return ip;
            } catch (Throwable t) {
                // log the failure and give up after three attempts
                if (i == 2) {
                    // Failures on the first two attempts are retried immediately, with no delay.
                    Log.e(TAG, "Unexpected exception while checking ip address after VPN connection established.", t);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return fetchIp();
        } catch (Exception e) {
            // failure to fetch IP -- we're either not connected yet or some other problem occurred
            return null;
        }
    }

    @Override
    protected void onPostExecute(String newIp) {
        listener.onIpReceived(newIp);
    }
}
