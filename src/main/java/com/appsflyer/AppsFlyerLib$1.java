/*
 * Receives attribution callbacks. On conversion data it copies every entry into the map given at
 * construction, passes that map as JSON under "deeplinkAttribution" to AppsFlyerLib.access$2500,
 * then hands the map to AppsFlyerLib.access$4000. On an error it does the same JSON step and
 * forwards the message only when the static AppsFlyerLib.ͺ is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements p.a {

    private Map ॱ;
    private WeakReference ˊ;
    private AppsFlyerLib ˏ;

    AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map obj, WeakReference weakReference) {
        this.ˏ = appsFlyerLib;
        this.ॱ = obj;
        this.ˊ = weakReference;
    }

    @Override
    public final void ˎ(Map<String, String> conversionData) {
        for (String key : conversionData.keySet()) {
            this.ॱ.put(key, conversionData.get(key));
        }
        ˋ(ॱ);
        AppsFlyerLib.access$4000(this.ॱ);
    }

    @Override
    public final void ˋ(String errorMessage) {
        if (AppsFlyerLib.ͺ != null) {
            ˋ(this.ॱ);
            AppsFlyerLib.ͺ.onAttributionFailure(errorMessage);
        }
    }

    private void ˋ(Map<String, String> data) {
        // The context is held weakly, so once it has been collected the JSON step is skipped
        // without notice.
        if (this.ˊ.get() != null) {
            String deeplinkAttributionData = new JSONObject(data).toString();
            AppsFlyerLib.access$2500((Context) this.ˊ.get(), "deeplinkAttribution", deeplinkAttributionData);
        }
    }
}
