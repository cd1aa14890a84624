// Part of the Play billing stand-in (com.android.billingclient:billing): the stand-in store's
// catalogue, read from catalogue.txt beside this file (a path under the project directory; the
// system property "billing.catalogue" names another file).
package com.android.billingclient.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StoreCatalogue {
    private static final String DEFAULT_PATH = "stubs/com/android/billingclient/api/catalogue.txt";

    private static Map<String, String> prices;

    private StoreCatalogue() {
    }

    private static synchronized Map<String, String> prices() {
        if (prices == null) {
            Map<String, String> read = new LinkedHashMap<>();
            String path = System.getProperty("billing.catalogue", DEFAULT_PATH);
            try {
                for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        continue;
                    }
                    String[] fields = trimmed.split("\\s+");
                    read.put(fields[0], fields[1]);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Store catalogue unreadable: " + path, e);
            }
            prices = read;
        }
        return prices;
    }

    /** The store's price of sku, or null when the store does not sell it. */
    public static String priceOf(String sku) {
        return prices().get(sku);
    }

    static List<SkuDetails> findAll(List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : skus) {
            String price = priceOf(sku);
            if (price != null) {
                found.add(new SkuDetails(sku, price));
            }
        }
        return found;
    }
}
