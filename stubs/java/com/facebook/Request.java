// Stand-in for Facebook SDK 3 Request: answers /me, /me/friends and the page_fan FQL query from the session's graph data.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing goes over the network: a request answers from the graph data of its session. Without a
 * session, or with a closed one, the Response carries an error and no data.
 */
public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private static final Pattern PAGE_FAN_UID = Pattern.compile(
            "FROM\\s+page_fan\\s+WHERE\\s+uid\\s*=\\s*(me\\(\\)|'?[^)'\\s]+'?)",
            Pattern.CASE_INSENSITIVE);

    private enum Kind {
        ME, MY_FRIENDS, GRAPH_PATH
    }

    private final Kind kind;
    private final Session session;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;
    private GraphUserCallback userCallback;
    private GraphUserListCallback userListCallback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        this(Kind.GRAPH_PATH, session, graphPath, parameters, httpMethod);
        this.callback = callback;
    }

    private Request(Kind kind, Session session, String graphPath, Bundle parameters,
            HttpMethod httpMethod) {
        this.kind = kind;
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(Kind.ME, session, "me", null, HttpMethod.GET);
        request.userCallback = callback;
        return request;
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        Request request = new Request(Kind.MY_FRIENDS, session, "me/friends", null, HttpMethod.GET);
        request.userListCallback = callback;
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
    }

    /** Runs the request on the calling thread, hands the Response to the callback and returns it. */
    public static Response executeAndWait(Request request) {
        Response response = request.answer();
        request.deliver(response);
        return response;
    }

    private Response answer() {
        if (session == null || !session.isOpened()) {
            return error(190, "No open session");
        }
        JSONObject me = session.getGraphData();
        try {
            switch (kind) {
                case ME:
                    // The whole graph data is answered, friends and likes included, whereas the
                    // real /me gives the profile fields and no connections unless fields asks for
                    // them.
                    return new Response(GraphObject.Factory.create(me), null);
                case MY_FRIENDS:
                    // All friends come in one data array with no paging object, unlike the real
                    // me/friends, which pages its results.
                    return data(copyData(me.optJSONObject("friends")));
                default:
                    return answerGraphPath(me);
            }
        } catch (JSONException e) {
            return error(1, "Bad graph data: " + e.getMessage());
        }
    }

    private Response answerGraphPath(JSONObject me) throws JSONException {
        String path = graphPath == null ? "" : graphPath;
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Only a GET on fql is answered; the real SDK sends any other graph path or method to the
        // server, which this stub turns into error 803.
        if (httpMethod != HttpMethod.GET || !path.equals("fql")) {
            return error(803, "Unsupported request: " + httpMethod + " " + graphPath);
        }
        String query = parameters.getString("q");
        Matcher matcher = query == null ? null : PAGE_FAN_UID.matcher(query);
        // Only page_fan queries by uid are understood here; the real fql endpoint runs any FQL
        // query, not just this one.
        if (matcher == null || !matcher.find()) {
            return error(601, "Unsupported FQL query: " + query);
        }
        String uid = matcher.group(1).replace("'", "");
        String myId = me.optString("id", null);
        if (uid.equalsIgnoreCase("me()") || uid.equals(myId)) {
            return data(copyData(me.optJSONObject("likes")));
        }
        return data(new JSONArray());
    }

    private void deliver(Response response) {
        switch (kind) {
            case ME:
                if (userCallback != null) {
                    GraphObject graphObject = response.getGraphObject();
                    userCallback.onCompleted(graphObject == null ? null
                            : GraphObject.Factory.create(graphObject.getInnerJSONObject(),
                                    GraphUser.class), response);
                }
                break;
            case MY_FRIENDS:
                if (userListCallback != null) {
                    userListCallback.onCompleted(users(response), response);
                }
                break;
            default:
                if (callback != null) {
                    callback.onCompleted(response);
                }
                break;
        }
    }

    private static List<GraphUser> users(Response response) {
        if (response.getGraphObject() == null) {
            return null;
        }
        JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
        List<GraphUser> users = new ArrayList<GraphUser>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject user = data.optJSONObject(i);
            if (user != null) {
                users.add(GraphObject.Factory.create(user, GraphUser.class));
            }
        }
        return users;
    }

    /** A copy of the "data" array of a {"data": [...]} connection; empty when it is missing. */
    private static JSONArray copyData(JSONObject connection) {
        JSONArray copy = new JSONArray();
        JSONArray data = connection == null ? null : connection.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            copy.put(data.opt(i));
        }
        return copy;
    }

    private static Response data(JSONArray data) throws JSONException {
        return new Response(GraphObject.Factory.create(new JSONObject().put("data", data)), null);
    }

    private static Response error(int code, String message) {
        return new Response(null, new FacebookRequestError(code, message));
    }

    @Override
    public String toString() {
        return "Request{" + httpMethod + " " + graphPath + ", parameters: " + parameters + "}";
    }
}
