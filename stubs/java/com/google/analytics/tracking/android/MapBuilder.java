// Stand-in for Google Analytics v3 MapBuilder: builds the hit parameter map (event, social, app view, exception, campaign).
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public MapBuilder() {
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "event");
        builder.set("&ec", category);
        builder.set("&ea", action);
        builder.set("&el", label);
        builder.set("&ev", value == null ? null : value.toString());
        return builder;
    }

    public static MapBuilder createSocial(String network, String action, String target) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "social");
        builder.set("&sn", network);
        builder.set("&sa", action);
        builder.set("&st", target);
        return builder;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        MapBuilder builder = new MapBuilder();
        builder.set("&t", "exception");
        builder.set("&exd", description);
        builder.set("&exf", fatal == null ? null : (fatal.booleanValue() ? "1" : "0"));
        return builder;
    }

    /** Sets a parameter; a null value removes it. */
    public MapBuilder set(String key, String value) {
        // A null key is dropped silently here, whereas the Google Analytics v3 MapBuilder logs a
        // warning before ignoring it.
        if (key == null) {
            return this;
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    public MapBuilder setAll(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * Copies the utm_ parameters of the url's query into the campaign fields. A string without
     * '?' is read as a bare query ("utm_source=a&utm_medium=b").
     */
    public MapBuilder setCampaignParamsFromUrl(String url) {
        if (url == null) {
            return this;
        }
        int question = url.indexOf('?');
        Uri query = Uri.parse("?" + (question < 0 ? url : url.substring(question + 1)));
        // Only these five utm_ fields are copied, whereas the Google Analytics v3 MapBuilder also
        // reads ad click ids such as gclid.
        setCampaignParam(query, "utm_source", "&cs");
        setCampaignParam(query, "utm_medium", "&cm");
        setCampaignParam(query, "utm_campaign", "&cn");
        setCampaignParam(query, "utm_term", "&ck");
        setCampaignParam(query, "utm_content", "&cc");
        return this;
    }

    private void setCampaignParam(Uri query, String name, String key) {
        String value = query.getQueryParameter(name);
        if (value != null && value.length() > 0) {
            map.put(key, value);
        }
    }

    /** A copy of the parameters built so far. */
    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
