/*
 * Loads an Isp, a name and a logo URL, from the server for the device's location, access point MAC
 * and main user. getIspCustomization first obtains a location through We2Location.
 * getCustomization then checks that location, gathers the other values and queries the net
 * endpoint with them. The answer is cached for an hour under a key built from the same values.
 * Results and errors reach the caller only through IspActions, and the logo getters derive size or
 * inverted variants from the stored URL.
 */
package com.we2.core.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.Utils;
import com.we2.core.We2CoreApp;
import com.we2.core.gps.We2Location;
import com.we2.core.net.ApiCallback;
import com.we2.core.net.ReverseStringGetRequest;
import com.we2.core.net.We2Connection;
import com.we2.core.net.We2Server;
import com.we2.ln.Ln;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ISP Data
 */
public class Isp {

    /*
     * Constants
     */
    public static final int ERROR_NOT_ACTIVITY = -100;
    public static final int ERROR_NOT_LOCATION = -200;
    public static final int ERROR_API_CALL = -300;
    private static final String GET_ISP_CUSTOMIZATION_UNIQUE_ID = "getIspCustomization_%s_%s";

    /*
     * Members
     */
    private String name;
    private String logo;

    public Isp() {};

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * ISP Logo
     *
     * @return logo URL
     */
    public String getLogo() {
        return logo;
    }

    public String getSmallLogo() {
        return Utils.getSmallImage(logo);
    }

    public String getMediumLogo() {
        return Utils.getMediumImage(logo);
    }

    public String getLargeLogo() {
        return Utils.getLargeImage(logo);
    }

    /**
     * Inverted logo
     *
     * @return logo URL with ".png" replaced by "_inverted.png", or empty if
     * there is no logo
     */
    public String getInvertedLogo() {
        String inverted = "";
        try {
            // String.replace changes every occurrence of .png, not only the extension. A null logo
            // throws here and is caught as a NullPointerException.
            inverted = logo.replace(".png", "_inverted.png");
        } catch (NullPointerException e) {
            Ln.e("getInvertedLogo");
        }
        return inverted;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    @Override
    public String toString() {
        // Produces, e.g., name=N, logo=null when no logo is set.
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("name=%s, ", name));
        builder.append(String.format("logo=%s", logo));

        return builder.toString();
    }

    public static void onDestroy() {
    };

    public interface IspActions extends ApiCallback {
        /**
         * @param isp Contains an object of {@link Isp}
         */
        public abstract void ispCustomization(final Isp isp);
    }

    /**
     * ISP
     *
     * @param context
     * @param spiceManager
     * @param ispActions Contains {@link IspActions}
     */
    public static void getIspCustomization(final Context context, SpiceManager spiceManager, final IspActions ispActions) {
        Ln.d("getIspCustomization");
        // Nothing is requested until a location arrives; if We2Location never calls back,
        // ispActions never hears anything.
        We2Location.getLocation(context, new We2Location.OnWe2Location() {
            @Override
            public void onWe2LocationRetrieved(Location location) {
                getCustomization(location, spiceManager, context, ispActions);
            }
        });
    }

    /**
     * ISP
     *
     * @param location
     * @param spiceManager
     * @param context
     * @param ispActions
     */
    private static void getCustomization(Location location, SpiceManager spiceManager, final Context context, final IspActions ispActions) {
        Ln.d("getCustomization");
        /*
         * Check Required Data
         */
        do {

            // Single-pass loop: each failed check reports its code and returns, and break
            // continues to the request.
            if (context == null) {
                ispActions.onApiError(new Error(ERROR_NOT_ACTIVITY, "activity is empty"));
                return;
            }

            if (location == null) {
                ispActions.onApiError(new Error(ERROR_NOT_LOCATION, "Location is null"));
                return;
            }

            break;
        } while (true);

        /*
         * Make Request
         */
        String url = We2Server.getServerUrl(context, We2Connection.UrlsFunctionsPositions.NET);
        String mac = Utils.getMACCurrentWifiAPFormatted(context);
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        User we2User = We2CoreApp.getMainUser(context);
        // Stays null without a main user, which leaves both the gaid parameter and its key suffix
        // out.
        String gaid = null; // We2 user
        if (we2User != null) {
            gaid = we2User.getId();
        }

        /*
         * Unique ID
         */
        StringBuilder uniqueID = new StringBuilder();
        // String.format fills only the two %s and ignores the extra arguments. Latitude 40.4 and
        // longitude -3.7 give getIspCustomization_40.4_-3.7, and with MAC m and gaid g the appends
        // below make it getIspCustomization_40.4_-3.7_m_g.
        uniqueID.append(String.format(GET_ISP_CUSTOMIZATION_UNIQUE_ID, latitude, longitude, mac, gaid));

        /*
         * Request Parameters
         */
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("action", "getIspCustomization");
        parameters.put("lat", latitude);
        parameters.put("lon", longitude);

        /*
         * Request parameters - Optionals
         */
        if (!TextUtils.isEmpty(mac)) {
            parameters.put("hotspot", mac);
            uniqueID.append("_");
            uniqueID.append(mac);
        }

        if (gaid != null) {
            parameters.put("gaid", gaid);
            uniqueID.append("_");
            uniqueID.append(gaid);
        }

        // API Call, cached for one hour
        ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameters);

        // A cached response under the same key within one hour is reused.
        spiceManager.execute(request, uniqueID.toString(), DurationInMillis.ONE_HOUR, new RequestListener<String>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Ln.e(spiceException);
                // The exception message, not a server body, goes to parseApiError here.
                ispActions.onApiError(We2Server.parseApiError(context, spiceException.getMessage()));
            }

            @Override
            public void onRequestSuccess(String responseString) {

                /*
                 * Parse Data
                 */
                JSONObject data = We2Server.parseResponse(context, responseString, "getIspCustomization");
                if (data == null) {
                    // Whenever parseResponse yields null, the caller gets -310 with no detail from
                    // the body.
                    ispActions.onApiError(new Error(-310, "empty response"));
                } else {
                    Isp isp = new Isp();
                    // optString turns missing keys into empty strings, so logo is not null here
                    // and getInvertedLogo returns a replaced string.
                    isp.setLogo(data.optString("logo"));
                    isp.setName(data.optString("name"));

                    ispActions.ispCustomization(isp);
                }
            }
        });
    }
}
