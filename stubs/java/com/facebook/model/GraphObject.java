// Stand-in for Facebook SDK 3 GraphObject: graph data backed by a JSONObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

    JSONObject getInnerJSONObject();

    /** The raw JSON value of the property, or null when it is missing or JSON null. */
    Object getProperty(String propertyName);

    final class Factory {

        private Factory() {
        }

        public static GraphObject create(JSONObject json) {
            return new JsonGraphObject(json);
        }

        /** Only GraphObject and GraphUser are supported. */
        public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
            if (graphObjectClass != GraphObject.class && graphObjectClass != GraphUser.class) {
                throw new IllegalArgumentException("Unsupported graph object type: " + graphObjectClass);
            }
            return graphObjectClass.cast(new JsonGraphObject(json));
        }
    }
}
