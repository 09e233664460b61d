package io.heirloom.app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

/**
 * Reads the JSON body of a failed response into an error class. Like GsonRequest, only @Expose
 * fields are read.
 */
public class VolleyErrorResponseParser {

    private Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Returns null when the error carries no body or the body is not JSON of that shape.
     */
    public <T> T parse(VolleyError error, Class<T> clazz) {
        T retVal = null;

        NetworkResponse response = (error != null) ? error.networkResponse : null;
        if (response != null && response.data != null) {
            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                retVal = mGson.fromJson(json, clazz);
            } catch (UnsupportedEncodingException e) {
                retVal = null;
            } catch (JsonParseException e) {
                retVal = null;
            }
        }

        return retVal;
    }
}
