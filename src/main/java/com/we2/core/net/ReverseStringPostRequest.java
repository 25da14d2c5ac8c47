/*
 * RoboSpice request that sends a list of name-value parameters to a server URL through
 * We2Connection.httpPost and returns its String result.
 */
package com.we2.core.net;

import com.octo.android.robospice.request.SpiceRequest;
import com.we2.ln.Ln;

import java.util.List;

import org.apache.http.NameValuePair;

public class ReverseStringPostRequest extends SpiceRequest<String> {

    private String server;
    private List<NameValuePair> parameters;
    /**
     * Defaults to false, so the two-argument constructor always passes false to httpPost. The
     * three-argument constructor lets the caller choose.
     */
    private boolean multipart = false;

    public ReverseStringPostRequest(String server, List<NameValuePair> parameters) {
        super(String.class);
        this.server = server;
        this.parameters = parameters;

    }

    public ReverseStringPostRequest(String server, List<NameValuePair> parameters, boolean multipart) {
        super(String.class);
        this.server = server;
        this.parameters = parameters;
        this.multipart = multipart;

    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Ln.d("ReverseStringRequest.loadDataFromNetwork()");

        return We2Connection.httpPost(server, parameters, multipart);
    }

}
