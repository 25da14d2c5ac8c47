/*
 * Reports the steps of a login to an access-controller URL through RoboSpice GET requests and
 * turns the replies into AccessControllerAction callbacks. open sends the start event and decides
 * from the JSON reply whether the controller is opened, refused or absent. success or fail then
 * sends the outcome, and any reply to either ends in accessControllerClosed. Each call needs a
 * We2SpiceFragmentActivity for its SpiceManager, server URL and analytics; a null activity gives
 * an immediate error callback instead of a request. The static isOpen flag is shared by all
 * callers and is read only for logging.
 */
package com.we2.core.net;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.we2.core.Analytics;
import com.we2.core.R;
import com.we2.core.activities.We2SpiceFragmentActivity;
import com.we2.core.model.User;
import com.we2.ln.Ln;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccessController {

    /**
     * Set to true once open gets an accepted reply; it is read only by the log line in open.
     */
    private static boolean isOpen = false;

    private static final String ACCESS_CONTROLLER_REQUEST_OK = "ok";
    private static final String ACCESS_CONTROLLER_REQUEST_KO = "ko";
    private static final String ACCESS_CONTROLLER_REQUEST_NO_ACCESS = "no_we2_router";

    /**
     * Negative codes for accessControllerError: -100 when the activity is null, -200 when the
     * server answers ko.
     */
    final public static int ERROR_NOT_ACTIVITY = -100;
    final public static int ERROR_ACCESS_CONTROLLER_REQUEST_KO = -200;
    final public static int ERROR_ACCESS_CONTROLLER_REQUEST_NO_ACCESS = -300;

    /**
     * Callbacks for each outcome. notFound fires when the start request fails or its reply is not
     * JSON. opened fires after an accepted start, and closed after success or fail is reported.
     * error fires for a null activity or a ko reply.
     */
    public interface AccessControllerAction {

        public void accessControllerNotFound();
        public void accessControllerOpened();
        public void accessControllerClosed();
        public void accessControllerError(int errorCode, String errorMessage);

    }

    public static void open(final We2SpiceFragmentActivity activity, final AccessControllerAction accessControllerAction) {

        Ln.d("Open Access controller, is already open? %s", isOpen);

        if (activity == null) {
            accessControllerAction.accessControllerError(ERROR_NOT_ACTIVITY, "activity is empty");
        } else {

            String url = We2Server.getServerUrl(activity, We2Connection.UrlsFunctionsPositions.ACCESS_CONTROLLER);
            Map<String, String> parameterMap = new HashMap<String, String>();

            // These parameters go to ReverseStringGetRequest, which hands them with the URL to
            // We2Connection.httpGet.
            parameterMap.put("login-type", "facebook");
            parameterMap.put("login-event", "start");

            final ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
            activity.getSpiceManager().execute(request, new RequestListener<String>() {

                @Override
                public void onRequestFailure(SpiceException spiceException) {

                    accessControllerAction.accessControllerNotFound();

                }

                @Override
                public void onRequestSuccess(String response) {

                    // A reply that is not a JSON object is caught and leaves jsonResponse null.
                    // Below, that case is reported as no access rather than as an error.
                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(response);
                    } catch (Exception e) {
                        jsonResponse = null;
                    }

                    if (jsonResponse != null) {

                        // The request field is compared case-insensitively, so OK or Ok count as
                        // ok. A missing or unrecognised value matches neither branch and falls
                        // through to the opened path without an analytics event.
                        String requestResponse = jsonResponse.optString("request", "");
                        if (requestResponse.compareToIgnoreCase(ACCESS_CONTROLLER_REQUEST_OK) == 0) {

                            // OK
                            Ln.d("OK Open Access controller");

                            Analytics.getInstance(activity.getApplication()).sendEvent(R.string.category_app, R.string.action_open_access_controller, ACCESS_CONTROLLER_REQUEST_OK);

                        } else if (requestResponse.compareToIgnoreCase(ACCESS_CONTROLLER_REQUEST_KO) == 0) {

                            // KO
                            Ln.d("KO Open Access controller");

                            Analytics.getInstance(activity.getApplication()).sendEvent(R.string.category_app, R.string.action_open_access_controller, ACCESS_CONTROLLER_REQUEST_KO);

                            // Return here so a ko reply does not reach isOpen = true.
                            accessControllerAction.accessControllerError(ERROR_ACCESS_CONTROLLER_REQUEST_KO, "Access Controller response KO");
                            return;

                        }

                    } else {

                        // NO ACCESS
                        Ln.d("NO Access controller %s", response);

                        Analytics.getInstance(activity.getApplication()).sendEvent(R.string.category_app, R.string.action_open_access_controller, ACCESS_CONTROLLER_REQUEST_NO_ACCESS);

                        accessControllerAction.accessControllerNotFound();
                        return;

                    }

                    isOpen = true;
                    accessControllerAction.accessControllerOpened();

                }
            });

        }

    }

    public static void success(final User user, final We2SpiceFragmentActivity activity, final AccessControllerAction accessControllerAction) {


        Ln.d("Access controller success");

        if (activity == null) {
            accessControllerAction.accessControllerError(ERROR_NOT_ACTIVITY, "activity is empty");
        } else {

            String url = We2Connection.getServerUrl(activity, We2Connection.UrlsFunctionsPositions.ACCESS_CONTROLLER);
            Map<String, String> parameterMap = new HashMap<String, String>();

            parameterMap.put("login-type","facebook");
            parameterMap.put("login-event","success");
            // Unlike open and fail, success also sends the user's id as gaid and the session
            // token. It also builds its URL through We2Connection rather than We2Server.
            parameterMap.put("gaid", user.getId());
            parameterMap.put("session-token", user.getSessionToken());

            ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
            activity.getSpiceManager().execute(request, new RequestListener<String>() {

                // Failure and success are handled the same way: the reply body is ignored and the
                // caller is told the controller is closed.
                @Override
                public void onRequestFailure(SpiceException spiceException) {

                    accessControllerAction.accessControllerClosed();

                }

                @Override
                public void onRequestSuccess(String response) {

                    accessControllerAction.accessControllerClosed();

                }
            });


        }

    }

    public static void fail(final We2SpiceFragmentActivity activity, final AccessControllerAction accessControllerAction) {

        Ln.d("Access controller send fail login process");

        if (activity == null) {
            accessControllerAction.accessControllerError(ERROR_NOT_ACTIVITY, "activity is empty");
        } else {

            String url = We2Server.getServerUrl(activity, We2Connection.UrlsFunctionsPositions.ACCESS_CONTROLLER);
            Map<String, String> parameterMap = new HashMap<String, String>();

            parameterMap.put("login-type", "facebook");
            parameterMap.put("login-event", "fail");

            ReverseStringGetRequest request = new ReverseStringGetRequest(url, parameterMap);
            // As in success, both outcomes close the controller and the reply is ignored.
            activity.getSpiceManager().execute(request, new RequestListener<String>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    accessControllerAction.accessControllerClosed();

                }

                @Override
                public void onRequestSuccess(String response) {
                    accessControllerAction.accessControllerClosed();
                }
            });

        }

    }

}
