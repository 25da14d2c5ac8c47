/*
 * Turns Foursquare JSON replies into Venue, ExplorePlace and Tip lists. Every public method first
 * calls getResponse, which reads the meta block and yields the response object only for code 200;
 * otherwise the method returns an empty list. Search replies are read from response.venues,
 * explore replies from every group in response.groups, and tips from response.tips.items. Error
 * handling differs: tips stop at the first bad entry but keep what was parsed, explore skips bad
 * items, and venue search throws to its caller.
 */
package com.we2.core.foursquare;

import android.util.Log;

import com.we2.core.chat.We2Chat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResponseParser {

    static class Tags {

        static final String CODE = "code";
        static final String ERROR_TYPE = "errorType";
        static final String ERROR_DETAIL = "errorDetail";

        static final String METADATA = "meta";

        static final String RESPONSE = "response";
        static final String VENUES = "venues";
        static final String GROUPS = "groups";
        static final String ITEMS = "items";
        static final String TIPS = "tips";
    }

    /**
     * Of these codes only OK is compared against in the code here; every other code takes the
     * default branch.
     */
    static class Codes {

        static final int OK = 200;
        static final int NOT_FOUND = 404;
        static final int UNAUTHORIZED = 401;
        static final int FORBIDDEN = 403;
        static final int METHOD_NOT_ALLOWED = 405;
        static final int ERROR = 400;
        static final int CONFLICT = 409;
        static final int INTERNAL_SERVER_ERROR = 500;
    }

    static class ErrorTypes {

        static final String DEPRECATED = "deprecated";
    }

    private static final String TAG = ResponseParser.class.getName();

    // ------------------------------------------------------------------------
    // -- Constructors
    // ------------------------------------------------------------------------

    private ResponseParser() {
        // nothing here
    }

    // ------------------------------------------------------------------------
    // -- Public Methods
    // ------------------------------------------------------------------------

    static List<Tip> getTipsVenue(final JSONObject jObject) {

        List<Tip> tipList = new ArrayList<Tip>();

        try {

            final JSONObject jResponse = getResponse(jObject);

            // A null response means a non-200 code, so an empty list is returned.
            if (jResponse != null) {

                // Any missing level in response, tips or items throws JSONException, which is
                // caught below.
                final JSONArray jTips = jObject.getJSONObject(Tags.RESPONSE).getJSONObject(Tags.TIPS).getJSONArray(Tags.ITEMS);

                for (int i = 0; i < jTips.length(); i++) {

                    final JSONObject jObj = jTips.getJSONObject(i);

                    final Tip tip = new Tip(jObj);

                    tipList.add(tip);
                }
            }

        } catch (JSONException e) {

            Log.e(TAG, "Invalid Tip", e);
        }

        return tipList;

    }

    static List<ExplorePlace> getExploreVenuesResponseList(final JSONObject jObject) throws JSONException {

        List<ExplorePlace> placeList = new ArrayList<ExplorePlace>();

        final JSONObject jResponse = getResponse(jObject);

        if (jResponse != null) {

            // Each group holds its own items array, and the places from all groups are collected
            // into one flat list in group order.
            final JSONArray jGroups = jObject.getJSONObject(Tags.RESPONSE).getJSONArray(Tags.GROUPS);

            for (int i = 0; i < jGroups.length(); i++) {

                final JSONObject jGroup = jGroups.getJSONObject(i);

                final JSONArray jItems = jGroup.getJSONArray(Tags.ITEMS);

                for (int a = 0; a < jItems.length(); a++) {

                    // A single bad item is logged and skipped so the other places are still
                    // returned.
                    try {

                        final JSONObject jItem = jItems.getJSONObject(a);

                        final ExplorePlace place = new ExplorePlace(jItem);

                        placeList.add(place);

                    } catch (Exception e) {

                        Log.e(TAG, "Invalid ExplorePlace", e);
                    }
                }
            }

        }

        return placeList;
    }

    static List<Venue> getVenueResponseList(final JSONObject jObject) throws JSONException {

        List<Venue> venueList = new ArrayList<Venue>();

        final JSONObject jResponse = getResponse(jObject);

        if (jResponse != null) {

            // There is no per-item catch here, so one bad venue throws JSONException to
            // FoursquareApi, which then returns an empty list.
            final JSONArray jArray = jObject.getJSONObject(Tags.RESPONSE).getJSONArray(Tags.VENUES);

            for (int i = 0; i < jArray.length(); i++) {
                final JSONObject jObj = jArray.getJSONObject(i);
                final Venue venue = new Venue(jObj);
                venueList.add(venue);
            }

        }

        return venueList;
    }

    // ------------------------------------------------------------------------
    // -- Private Methods
    // ------------------------------------------------------------------------

    /**
     * Returns the "response" object when the metadata code is OK, otherwise null.
     */
    private static JSONObject getResponse(final JSONObject jObject) throws JSONException {

        JSONObject jResponse = null;

        // The meta object and its integer code are required and throw if absent; errorType and
        // errorDetail read as empty strings when missing.
        final JSONObject jMetadata = jObject.getJSONObject(Tags.METADATA);
        final int code = jMetadata.getInt(Tags.CODE);
        final String errorType = jMetadata.optString(Tags.ERROR_TYPE);
        final String errorDetail = jMetadata.optString(Tags.ERROR_DETAIL);

        switch (code) {

            case Codes.OK:
                // A deprecation warning is only logged in debug mode; the response is still
                // returned.
                if (ErrorTypes.DEPRECATED.equals(errorType) && We2Chat.debug) {
                    Log.i(TAG, "Deprecated API: " + errorType + "\n" + "errorDetail: " + errorDetail);
                }

                jResponse = jObject.getJSONObject(Tags.RESPONSE);
                break;
            // Any code other than 200 leaves jResponse null, with the error details logged in
            // debug mode.
            default:

                if (We2Chat.debug) {
                    Log.i(TAG, "Error fetching venues" + "\n" + "errorType: " + errorType + "\n" + "errorDetail: " + errorDetail);
                }
        }

        return jResponse;

    }

}
