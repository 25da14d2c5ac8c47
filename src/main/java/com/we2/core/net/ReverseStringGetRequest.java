/*
 * RoboSpice request whose network step calls We2Connection.httpGet with the stored server URL and
 * parameter map and returns its String result.
 */
package com.we2.core.net;

import com.octo.android.robospice.request.SpiceRequest;
import com.we2.ln.Ln;

import java.util.Map;

public class ReverseStringGetRequest extends SpiceRequest<String> {

    private String server;
    private Map<String, String> parameterMap;

    public ReverseStringGetRequest(String server, Map<String, String> parameterMap) {
        super(String.class);
        this.server = server;
        this.parameterMap = parameterMap;

    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Ln.d("ReverseStringRequest.loadDataFromNetwork()");

        return We2Connection.httpGet(server, parameterMap);
    }

}
