/*
 * A Volley request that decodes the response body as a JSON object and hands it to a listener
 * supplied by the caller. It can also send an optional map as form parameters. The body is decoded
 * with the charset named in the response headers, and cache metadata is taken from those same
 * headers. An unsupported charset or malformed JSON becomes a ParseError response instead of a
 * result.
 */
package com.evrovan.zhongyibang.NetworkingRequests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicinePurchaseNetworkingRequest extends Request<JSONObject> {

    private Response.Listener mListener;
    private Map<String, String> mMap;

    public MedicinePurchaseNetworkingRequest(int method, String url,
                                             Response.ErrorListener listener, Response.Listener responseListner, Map<String, String> map) {
        super(method, url, listener);
        mListener = responseListner;
        mMap = map;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }

        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The listener is raw-typed, so any Response.Listener is accepted. It runs only for
        // successful parses, because error results go to the error listener passed to super.
        mListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A null map falls back to the base Request parameters.
        if (mMap != null) {
            return mMap;
        }
        return super.getParams();
    }
}
