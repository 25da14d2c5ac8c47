/*
 * Builds parameter arrays for Foursquare venue search, venue explore and venue tips requests and
 * turns the JSON replies into model lists. Each fetch method collects alternating key and value
 * strings, passes them to get, which appends client id, client secret and API version before
 * calling RestHelper, and hands the reply to ResponseParser. The search and explore fetches catch
 * every exception and return an empty list instead. Configuration comes from string resources
 * once, in the constructor.
 */
package com.we2.core.foursquare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.we2.core.R;
import com.we2.core.chat.We2Chat;
import com.we2.core.foursquare.http.RestHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class FoursquareApi {

    /**
     * Request keys and service paths; every params array is a flat list of key, value, key, value.
     */
    static class Params {
        static final String VERSIONING = "v";
        static final String OAUTH_TOKEN = "oauth_token";

        static final String VENUES = "venues/";
        static final String SEARCH_VENUES = VENUES + "search";
        static final String SEARCH_TIPS = "/tips";
        static final String LOCATION = "ll";
        static final String ACCURACY = "llAcc";
        static final String QUERY = "query";
        static final String LIMIT = "limit";
        static final String RADIUS = "radius";
        static final String EXPLORE_VENUES = VENUES + "explore";

        static final String CLIENT_ID = "client_id";
        static final String CLIENT_SECRET = "client_secret";
    }

    private static final String TAG = FoursquareApi.class.getName();
    private final String clientId;
    private final String clientSecret;
    private final String apiDateVersion;
    private final String apiUrl;
    private RestHelper api;

    protected FoursquareApi(final Context context) {
        this.clientId = context.getString(R.string.foursquare_client_id);
        this.clientSecret = context.getString(R.string.foursquare_client_secret);
        this.apiUrl = context.getString(R.string.foursquare_api_url);
        this.apiDateVersion = context.getString(R.string.foursquare_api_date_version);
        this.api = new RestHelper();
    }

    /**
     * The service is resolved against apiUrl by RestHelper; the caller's params come first,
     * followed by the credential and version pairs.
     */
    private JSONObject get(final String service, final String... params) {
        return api.get(apiUrl, service, getExtendedParams(params));
    }

    protected List<Venue> fetchVenues(double lat, double lng, int accuracy, String query, int radius) {

        List<Venue> venueList = new ArrayList<Venue>();
        ArrayList<String> params = new ArrayList<String>();

        params.add(Params.LOCATION);
        // Location is one "lat,lng" value, for example 40.4 and -3.7 give "40.4,-3.7".
        params.add(String.valueOf(lat) + "," + lng);

        // A negative radius or accuracy leaves that parameter out; FoursquareClient passes -1 for
        // radius on searches.
        if (radius >= 0) {
            params.add(Params.RADIUS);
            params.add(Integer.toString(radius));
        }

        if (accuracy >= 0) {

            params.add(Params.ACCURACY);
            params.add(Integer.toString(accuracy));
        }

        if (!TextUtils.isEmpty(query)) {

            params.add(Params.QUERY);
            params.add(query);
        }

        // Any failure in the request or in parsing is logged and the empty list from above is
        // returned.
        try {

            final JSONObject jObject = get(Params.SEARCH_VENUES, params.toArray(new String[params.size()]));

            if (We2Chat.debug) {
                Log.i(TAG, jObject.toString());
            }

            venueList = ResponseParser.getVenueResponseList(jObject);

        } catch (Exception exception) {
            Log.e(TAG, "Error getting venues", exception);
        }

        return venueList;
    }

    protected List<ExplorePlace> fetchExploreVenues(final double lat, final double lng, final int accuracy, final String query, final int radius, final int limit) {

        List<ExplorePlace> venueList = new ArrayList<ExplorePlace>();
        ArrayList<String> params = new ArrayList<String>();

        params.add(Params.LOCATION);
        params.add(String.valueOf(lat) + "," + lng);

        if (radius >= 0) {
            params.add(Params.RADIUS);
            params.add(Integer.toString(radius));
        }

        if (accuracy >= 0) {

            params.add(Params.ACCURACY);
            params.add(Integer.toString(accuracy));
        }

        // Limit is sent only when positive, so 0 also means no limit parameter.
        if (limit > 0) {

            params.add(Params.LIMIT);
            params.add(Integer.toString(limit));
        }

        params.add(Params.CLIENT_ID);
        params.add(clientId);

        params.add(Params.CLIENT_SECRET);
        params.add(clientSecret);

        if (!TextUtils.isEmpty(query)) {

            params.add(Params.QUERY);
            params.add(query);
        }

        try {

            final JSONObject jObject = get(Params.EXPLORE_VENUES, params.toArray(new String[params.size()]));

            if (We2Chat.debug) {
                Log.i(TAG, jObject.toString());
            }

            venueList = ResponseParser.getExploreVenuesResponseList(jObject);

        } catch (Exception exception) {
            Log.e(TAG, "Error getting venues", exception);
        }

        return venueList;
    }

    protected List<Tip> fetchTipsVenues(final String id, final int limit) {

        List<Tip> tipList = new ArrayList<Tip>();
        ArrayList<String> params = new ArrayList<String>();

        if (limit > 0) {

            params.add(Params.LIMIT);
            params.add(Integer.toString(limit));
        }

        // Tips are fetched from a per-venue path, for example id "abc" gives "venues/abc/tips".
        final String service = Params.VENUES + id + Params.SEARCH_TIPS;

        // This method has no try block, so an exception raised here reaches the caller.
        final JSONObject jObject = get(service, params.toArray(new String[params.size()]));

        if (We2Chat.debug) {
            Log.i(TAG, jObject.toString());
        }

        tipList = ResponseParser.getTipsVenue(jObject);

        return tipList;

    }

    /**
     * Copies params and appends six entries. For example, two params ll and "1,2" give an array of
     * eight: ll, "1,2", client_id, its value, client_secret, its value, v and the API date
     * version.
     */
    private String[] getExtendedParams(final String[] params) {
        String[] extendedParams = new String[params.length + 6];
        for (int i = 0; i < params.length; i++) {

            extendedParams[i] = params[i];
        }

        extendedParams[params.length] = Params.CLIENT_ID;
        extendedParams[params.length + 1] = clientId;
        extendedParams[params.length + 2] = Params.CLIENT_SECRET;
        extendedParams[params.length + 3] = clientSecret;
        extendedParams[params.length + 4] = Params.VERSIONING;
        extendedParams[params.length + 5] = apiDateVersion;

        return extendedParams;
    }

}
