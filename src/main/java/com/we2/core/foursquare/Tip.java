/*
 * Reads one Foursquare tip from JSON, including the user who wrote it. Missing string fields
 * become empty strings and a missing createdAt becomes 0.
 */
package com.we2.core.foursquare;

import org.json.JSONObject;

public class Tip {

    private static final String TEXT = "text";
    private static final String USER = "user";
    private static final String ID = "id";
    private static final String CANONICAL_URL = "canonicalUrl";
    private static final String CREATED_AT = "createdAt";

    private String text;
    private String canonicalUrl;
    private long createdAt;
    private String id;
    private FoursquareUser user;

    public Tip(final JSONObject jObject) {

        this.text = jObject.optString(TEXT);
        this.canonicalUrl = jObject.optString(CANONICAL_URL);
        this.createdAt = jObject.optLong(CREATED_AT);
        this.id = jObject.optString(ID);

        // optJSONObject returns null when there is no user object, and FoursquareUser then reads
        // fields from that null value, so a tip needs a user object.
        final JSONObject jUser = jObject.optJSONObject(USER);
        user = new FoursquareUser(jUser);
    }

    public String getId() {
        return id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getText() {
        return text;
    }

    public String getCanonicalUrl() {
        return canonicalUrl;
    }

    public FoursquareUser getUser() {
        return user;
    }
}
