/*
 * Sends one request per call with the given parameters, as a POST form body or a GET query string,
 * and parses the reply body as one JSON object.
 */
package jdj.app.dondepedimos.services;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;

/**
 * Calls the web service and reads its answer as JSON. A request or an answer that fails gives
 * null, so the callers' error paths run.
 */
public class JSONParser {

    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response;
            // Only exactly "POST" posts; any other value, "post" included, sends a GET.
            if (method.equals("POST")) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                response = httpClient.execute(httpPost);
            } else {
                // Parameters are appended URL-encoded, e.g. a=1 and b="x y" give url?a=1&b=x+y; an
                // empty list leaves a trailing "?".
                response = httpClient.execute(new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8")));
            }
            // The status code is not checked; a reply that is a JSON array or not JSON throws and
            // yields null.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            Log.e("JSONParser", "Error en " + url + ": " + e);
            return null;
        }
    }
}
