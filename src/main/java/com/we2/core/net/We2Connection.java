package com.we2.core.net;

import android.content.Context;
import android.net.Uri;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.we2.core.R;
import com.we2.core.Utils;
import com.we2.core.We2Configuration;
import com.we2.ln.Ln;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class responsible to do http connection. Validates, construct connection url based on
 * whether application in debug mode by extending We2Configuration.
 */
public class We2Connection extends We2Configuration {

	/**
	 * Private and never assigned in this class, so changeServerMode always takes the production
	 * branch.
	 */
	private static boolean isDebug = false;

	/**
	 * Posts the parameters to the server.
	 * 
	 * @param server - Server Url to connect.
	 * @param parameters - Parameter which will be passed to server as body.
	 * @return Response message from server.
	 * @throws Exception
	 */
	public static String httpPost(String server, List<NameValuePair> parameters) throws Exception {
		// Defaults to a url-encoded form body rather than multipart.
		return httpPost(server, parameters, false);
	}

	/**
	 * Posts the parameters to the server.
	 * 
	 * @param server		-Valid Server Url to connect.
	 * @param parameters	-List of Key value parameters which will be passed as body to Server.
	 * @param multipart		-Set whether to send the message as stream by Setting multipart flag if true.
	 * @return The Response Message from server as String which was given by server.
	 * @throws Exception
	 */
	public static String httpPost(String server, List<NameValuePair> parameters, Boolean multipart) throws Exception {
		
		// Runs before the try, so a null list throws NullPointerException unwrapped, not
		// SpiceException. Every parameter value, tokens included, goes to the debug log.
		Ln.d("POST: %s Parameters: %s", server, parameters.toString());
        String stringResponse = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(server);

			// Unboxing a null Boolean throws here, inside the try, so the caller gets a
			// SpiceException.
			if (multipart) {
				MultipartEntity entity = new MultipartEntity();
				Charset chars = Charset.forName("UTF-8");
				
				for ( NameValuePair nameValuePair : parameters ) {

					// Only these six names, in any letter case, can be sent as file parts; every
					// other name goes as UTF-8 text.
					if ( nameValuePair.getName().equalsIgnoreCase("image") 
						|| nameValuePair.getName().equalsIgnoreCase("shop_custom_photo")
						|| nameValuePair.getName().equalsIgnoreCase("merchant_custom_photo")
						|| nameValuePair.getName().equalsIgnoreCase("picture_url")
						|| nameValuePair.getName().equalsIgnoreCase("picture_path")
						|| nameValuePair.getName().equalsIgnoreCase("custom_photo")) {

						// Local paths are uploaded as files, remote urls are sent as text
						String parameterValue = nameValuePair.getValue();
						// A value starting with "http" is a url; "/sdcard/http_cache/a.jpg" is a
						// file.
						if ( !parameterValue.startsWith("http")  ) {
							entity.addPart(nameValuePair.getName(), getFilebodyFromPath(parameterValue));
						} else {
							StringBody stringBody = new StringBody(parameterValue, chars);
							entity.addPart(nameValuePair.getName(), stringBody);
						}

					} else {

						StringBody stringBody = new StringBody(nameValuePair.getValue(), chars);
						entity.addPart(nameValuePair.getName(), stringBody);

					}

				} // end for ( NameValuePair nameValuePair : parameters )
				
				httpPost.setEntity(entity);

			} else {
				// The charset in the header matches the encoding of the entity below.
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				httpPost.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
			}

			// Each call builds a new client. The status code is not checked, so any response body
			// is returned as the result, whatever the status.
			HttpResponse httpResponse = httpClient.execute(httpPost);
            byte[] responseByte = readFully(httpResponse.getEntity().getContent());
            stringResponse = new String(responseByte, "UTF-8");

		} 
		catch (Exception e) {
			// Every failure in the block, including a null entity or an unknown encoding, reaches
			// the caller as a SpiceException.
			throw new SpiceException(e);
		}
		
		Ln.d("POST.HttpResponse: %s", stringResponse);
		return stringResponse;
	}

    /**
     * Make the Hhttp call as "get" type to a server. Takes the Url to the server and the Parameters
     * as a list of parameters.
     * @param server The server Url.
     * @param parameters The List of parameters to pass along with the url.
     * @return The response message form server.
     * @throws Exception
     */
    public static String httpGet(String server, List<NameValuePair> parameters) throws Exception {
        // With duplicate names, the last value wins. HashMap order also decides the order of the
        // query parameters.
        Map<String,String> parametersMap = new HashMap<String,String>();
        for (NameValuePair nameValuePair : parameters) {
            parametersMap.put(nameValuePair.getName(),nameValuePair.getValue());
        }
        return httpGet(server,parametersMap);
    }

    /**
     * Make the Hhttp call as "get" type to a server. Takes the Url to the server and the Parameters
     * as a Map of parameters.
     * @param server The server Url.
     * @param parameterMap The Map of parameters to be added along with the url. key as name of parameter and value as
     *                     parameter's value.
     * @return The response message form server.
     * @throws Exception
     */
	public static String httpGet(String server, Map<String, String> parameterMap) throws Exception {

		// Unlike httpPost, failures in execute below propagate as thrown, not wrapped in
		// SpiceException.
		HttpClient httpClient = new DefaultHttpClient();
		
		InputStream inputStream = null;
		String stringResponse = null;
		
		HttpGet httpGet = new HttpGet(getUriBuildedFromParameterMap(server, parameterMap));
		Ln.v("Get: %s", httpGet.getURI());
		
		HttpResponse httpResponse = httpClient.execute(httpGet);

		// Read and decode failures are only logged, so the caller gets null rather than an
		// exception.
		try {
            inputStream = httpResponse.getEntity().getContent();            
            byte[] responseByte = readFully(inputStream);
            stringResponse = new String(responseByte, "UTF-8");

		} catch (Exception e) {
			Ln.e(e);
	    } finally {
	        // A failure in close propagates to the caller even when the read succeeded.
	        if (inputStream != null) {
				inputStream.close();
            }
	    }
	    
	    Ln.i("Get response: %s",stringResponse);
	    return stringResponse;
	}

    private static String getUriBuildedFromParameterMap(String server,
                                                        Map<String, String> parameterMap) {
        Uri.Builder builder = Uri.parse(server).buildUpon();
        for (String key : parameterMap.keySet()) {
            String parameter = parameterMap.get(key);
            // Uri.Builder percent-encodes both key and value, so callers pass raw strings.
            builder.appendQueryParameter(key, parameter);
            Ln.d("Key: %s value: %s",key,parameter);
        }
        String uriBuilded = builder.build().toString();
        Ln.d("getUriBuildedFromParameterMap().uriBuilded %s",uriBuilded);
        return uriBuilded;
    }

    /**
     * Extract the first line from the response.
     * @param in The Input stream.
     * @return The string of first line.
     * @throws IOException
     */
	static String readFirstLine(InputStream in) throws IOException {
		// Returns null if the stream is empty. Bytes are decoded as UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8" ));
		return reader.readLine();
	}

    /**
     * Read the response form server by loading stream from server in buffers.
     * @param in The input stream.
     * @return The readed response as byte array.
     * @throws IOException
     */
	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Copies in 1024-byte chunks until end of stream and holds the whole body in memory. The
		// stream is left open.
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

    /**
     * Create FileBody of file form the absolute file path.
     * @param path The path to the file.
     * @return The FileBody created of the given file link.
     */
	private static FileBody getFilebodyFromPath(String path){
		// The path is used as given. A relative path resolves against the process working
		// directory.
		return new FileBody(new File(path));
	}

	/**
	 * Static method to get name of the current server being used to make the connection.
	 *
	 * @return The name of the server as string.
	 */
	public static String getNameServerUsed(){
		String nameServer = "";

		// serverMode comes from We2Configuration. Any value without a case returns an empty
		// string.
		switch (serverMode){
			case ServerModes.Values.DEVELOP: nameServer = ServerModes.Names.DEVELOP;
				break;
			case ServerModes.Values.DEMO: nameServer = ServerModes.Names.DEMO;
				break;
			case ServerModes.Values.PRODUCTION: nameServer = ServerModes.Names.PRODUCTION;
				break;
			case ServerModes.Values.DEVELOP_IN_DA_HOUSE: nameServer = ServerModes.Names.DEVELOP_IN_DA_HOUSE;
				break;
			case ServerModes.Values.MY_MACHINE: nameServer = ServerModes.Names.MY_MACHINE;
				break;
		}
		return nameServer;
	}

    /**
     * Returns the Url for the current server mode.
     *
     * @param context 	-Application context required to get the values from resources file.
     * @param function	-Function argument which determines to return which associated Url from the resources file.
     * @return 	-Returns the appropriate Url string.
     */
	public static String getServerUrl(Context context, int function){
		String url = "";
		String[] urlArrays = null;

		if(context != null){
			// Any mode other than 0, 1, 2, 3 or 9 leaves urlArrays null, and the indexing below
			// then throws.
			switch (serverMode){
				case ServerModes.Values.DEVELOP:
                    // In develop mode the in-house array is chosen whenever Utils.isWe2_0Connected
                    // reports true.
                    if (Utils.isWe2_0Connected(context))
                        urlArrays = context.getResources().getStringArray(R.array.developInDaHouseURLS);
                    else
                        urlArrays = context.getResources().getStringArray(R.array.developURLS);
					break;
				case ServerModes.Values.DEMO:
					urlArrays = context.getResources().getStringArray(R.array.demoURLS);
					break;
				case ServerModes.Values.PRODUCTION:
					urlArrays = context.getResources().getStringArray(R.array.productionURLS);
					break;
				case ServerModes.Values.DEVELOP_IN_DA_HOUSE:
					urlArrays = context.getResources().getStringArray(R.array.developInDaHouseURLS);
					break;
				case ServerModes.Values.MY_MACHINE:
					urlArrays = context.getResources().getStringArray(R.array.pdevelopURLS);
					break;
			}

			// function must be a UrlsFunctionsPositions index present in the chosen array, or this
			// throws ArrayIndexOutOfBoundsException.
			url = urlArrays[function];
		}
		return url;
	}

    /**
     * In debug, cycles the server mode through develop, demo and production;
     * otherwise sets it to production.
     */
    public static void changeServerMode(){
        if ( isDebug ) {
            // Cycles 0 → 1 → 2 → 0. Modes 3 and 9 step to 4 and 10 and so also reset to 0.
            serverMode++;
            if ( serverMode > ServerModes.Values.PRODUCTION  ) 
                serverMode = ServerModes.Values.DEVELOP;
        } else {
            serverMode = ServerModes.Values.PRODUCTION;
        }
    }

    /**
     * Use this program method if some thing needs to be executed after the operation is
     * completed by sending your interface by passing the operation code and object that
     * should be available during when operation is completed.
     *
     * @param operationCode Operation code whether operation succeeded, Failed or
     *                      have runtime exception.
     * @param object        Object that should be available during comeback of operation.
     * @param postProcessor The interface class implement code to perform after operation is
     *                      completed.
     */
    public static void onOperationCompleted(final int operationCode,
                                            final Object object,
                                            final OperationListener postProcessor) {
        // A null listener means nothing is posted. The callback is always posted to the UI thread,
        // even from the UI thread, so it runs after the caller returns.
        if (postProcessor != null) {
            GrandCentralDispatch.dispatchOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postProcessor.onOperationCompleted(operationCode, object);
                }
            });
        }
    }

	/**
	 * Interface which help to implement, perform specific tasks when operation is completed.
	 *
	 */
	public static interface OperationListener {
		/**
		 * Values passed as operationCode to onOperationCompleted.
		 */
		int OK = 0;
		int ERROR = 1;
		int CANCELLED = 2;
		int EXCEPTION = 3;

        /**
         * Method which make help's to take actions during the operation is  completed.
         *
         * @param operationCode 	Whether operation completed whether OK  ,Failed or Cancelled or exception.
         * @param object 			An returned object if any got by from the operation which should be available in the completed method.
         */
		void onOperationCompleted(int operationCode, Object object);
	}

    /**
     * Use this interface to list out your application urls set based on the server modes
     * configurtion and where the each url is located.
     *
     */
    public interface UrlsFunctionsPositions {
        /**
         * Indexes into the URL arrays read by getServerUrl; every array needs an entry at each
         * index up to 8.
         */
        int PEOPLE = 0;
        int BUSINESS = 1;
        int MAPS = 2;
        int ADS = 3;
        int NET = 4;
        int FILES = 5;
        int INSIGHTS = 6;
        int IM = 7;
        int ACCESS_CONTROLLER = 8;
    }

    public static final class ServerModes{

        public static final class Names{
            public static final String DEVELOP = "Develop";
            private static final String DEVELOP_IN_DA_HOUSE = "Develop in da house";
            public static final String DEMO = "Demo";
            public static final String PRODUCTION = "Production";
            public static final String MY_MACHINE = "MY_MACHINE";
        }

        /**
         * These must match the switch cases in getNameServerUsed and getServerUrl.
         */
        public static final class Values{
            public static final int DEVELOP = 0;
            private static final int DEVELOP_IN_DA_HOUSE = 3;
            public static final int DEMO = 1;
            public static final int PRODUCTION = 2;
            public static final int MY_MACHINE = 9;

        }
    }
}
