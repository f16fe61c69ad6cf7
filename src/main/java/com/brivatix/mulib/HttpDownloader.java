/*
 * Turns Volley's asynchronous request queue into blocking calls that return the response body as
 * text. Each public verb method funnels into one shared routine. That routine builds a
 * StringRequest with optional form parameters and headers, queues it, and parks the calling thread
 * on a one-count latch until the success or error callback fires. The JSON variants and the login
 * call follow the same latch pattern, each with its own request type and result rules. Only the
 * injected queue is shared across calls; each request keeps its result in a fresh holder array.
 */
package com.brivatix.mulib;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloader {
    /**
     * Keeps code from building an instance without a queue; the injected constructor is the only
     * way to supply one.
     */
    private HttpDownloader(){}
    /**
     * Volley queue that every request from this class is added to; set once by the injected
     * constructor.
     */
    private RequestQueue queue;
    /**
     * Timeout in milliseconds for each attempt: 1000 * 60 = 60000, one minute.
     */
    public static final int timeout = 1000 * 60;
    /**
     * Lets the dependency graph build this class from its request queue.
     */
    @Inject
    public HttpDownloader(RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * Sends a GET with the given headers and no form parameters, blocks until it finishes, and
     * yields the body, or an empty string on failure.
     */
    public String get(String url, final Map<String, String> header) {
        return httpMethod(Request.Method.GET,url,null,header);
    }

    public String get(String url) {
        return httpMethod(Request.Method.GET,url,null,null);
    }

    public String post(String url, final Map<String, String> params, final Map<String, String> headers) {
        return httpMethod(Request.Method.POST,url,params,headers);
    }

    /**
     * POST with form parameters and Volley's default headers.
     */
    public String qpost(String url, final Map<String, String> params) {
        return httpMethod(Request.Method.POST,url,params,null);
    }

    public String put(String url, final Map<String, String> params, final Map<String, String> headers) {
        return httpMethod(Request.Method.PUT,url,params,headers);
    }

    public String put(String url, final Map<String, String> params) {
        return httpMethod(Request.Method.PUT,url,params,null);
    }

    public String delete(String url, final Map<String, String> params, final Map<String, String> headers) {
        return httpMethod(Request.Method.DELETE,url,params,headers);
    }

    public String delete(String url, final Map<String, String> params) {
        return httpMethod(Request.Method.DELETE,url,params,null);
    }

    public String delete(String url) {
        return httpMethod(Request.Method.DELETE,url,null,null);
    }

    public String head(String url, final Map<String, String> params, final Map<String, String> headers) {
        return httpMethod(Request.Method.HEAD,url,params,headers);
    }

    public String head(String url, final Map<String, String> params) {
        return httpMethod(Request.Method.HEAD,url,params,null);
    }

    public String head(String url) {
        return httpMethod(Request.Method.HEAD,url,null,null);
    }

    /**
     * Shared blocking path for all verb helpers. The callbacks write either the body string or the
     * VolleyError into a one-slot holder and release the latch. After the wait, the type of that
     * slot picks the result: an error gives "", anything else is turned into text.
     */
    private String httpMethod(int method, String url, final Map<String, String> params, final Map<String, String> headers){
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Object slot so the same holder can carry either a String or a VolleyError back from the
        // callbacks.
        final Object[] responseHolder = new Object[1];
        final StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        responseHolder[0] = response;
                        countDownLatch.countDown();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                responseHolder[0] = error;
                countDownLatch.countDown();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                // A null map defers to the base class's default parameters instead of sending an
                // explicit map.
                if (params==null)
                    return super.getParams();
                return params;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                // A null map defers to the base class's default headers.
                if (headers == null)
                    return super.getHeaders();
                return headers;
            }
        };
        // Allows 60000 ms for the first attempt, one retry, and a backoff multiplier of 1, so
        // Volley grows the retry timeout by 60000 * 1 to 120000 ms. A call that times out twice
        // therefore waits about three minutes before the error callback runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(HttpDownloader.timeout,
                1,
                1));
        queue.add(stringRequest);
        try {
            // Blocks the caller until one of the two callbacks counts the latch down; nothing
            // limits the wait beyond the retry policy.
            countDownLatch.await();
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked, so the caller gets an exception instead of a
            // result.
            throw new RuntimeException(e);
        }
        if (responseHolder[0] instanceof VolleyError){
            try{
                VolleyError volleyError = (VolleyError) responseHolder[0];
                Log.e("volley", volleyError.getMessage());
                Log.e("volley", volleyError.getLocalizedMessage());
            }catch (Exception e){}
            return "";
        }
        return String.valueOf(responseHolder[0]);
    }

    /**
     * Blocking PUT of a JSON body that returns the response object's text. Only the success
     * callback writes the holder, so the result stays null when the body fails to parse, the
     * request fails, or the wait is interrupted.
     */
    public String putJson(String url,String json,final Map<String,String> headers){
        final String[] responseHolder = new String[1];
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        try {
            // new JSONObject(json) parses before anything is queued, so malformed input jumps
            // straight to the JSONException handler.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url,
                    new JSONObject(json), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    
                    responseHolder[0] = response.toString();
                    countDownLatch.countDown();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    
                    error.printStackTrace();
                    // Releases the waiting caller without a result, leaving the holder null.
                    countDownLatch.countDown();
                }
            }){
                @Override
                public Map<String, String> getHeaders(){
                    // Without caller headers, falls back to the base class's headers; an exception
                    // from that call is printed and the method then returns the null headers.
                    if (headers==null){
                        try{
                            return super.getHeaders();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    return headers;
                }
            };
            req.setRetryPolicy(new DefaultRetryPolicy(HttpDownloader.timeout,
                    1, 1));
            queue.add(req);
        } catch (JSONException e) {
            e.printStackTrace();
            // no request was queued, so nothing will release the latch
            countDownLatch.countDown();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // Interruption is printed and not rethrown; the method goes on to return whatever the
            // holder has, which may still be null.
            e.printStackTrace();
        }
        return responseHolder[0];
    }

    /**
     * Same flow as putJson but with POST: the result is the response JSON text, or null on a parse
     * failure, request error or interruption.
     */
    public String postJson(String url,String json,final Map<String,String> headers){
        final String[] responseHolder = new String[1];
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(json), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    
                    responseHolder[0] = response.toString();
                    countDownLatch.countDown();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    
                    error.printStackTrace();
                    countDownLatch.countDown();
                }
            }){
                @Override
                public Map<String, String> getHeaders(){
                    if (headers==null){
                        try{
                            return super.getHeaders();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    return headers;
                }
            };
            req.setRetryPolicy(new DefaultRetryPolicy(HttpDownloader.timeout,
                    1,1));
            queue.add(req);
        } catch (JSONException e) {
            e.printStackTrace();
            // no request was queued, so nothing will release the latch
            countDownLatch.countDown();
        }
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return responseHolder[0];
    }

    /**
     * Blocking form POST that also captures the session cookie. Returns a two-slot array: slot 0
     * is the body, or "{}" when the request fails, and slot 1 is the Set-Cookie header value, or
     * "" when no response was parsed.
     */
    public Object[] login(String url,final Map<String, String> params,final Map<String, String> headers){
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final Object[] responseHolder = new Object[2];
        // Defaults are set first because the error callback writes nothing, so a failed login
        // hands back these values.
        responseHolder[0] = "{}";
        responseHolder[1] = "";
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        responseHolder[0] = response;
                        countDownLatch.countDown();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only releases the latch; the defaults in both slots stay in place.
                countDownLatch.countDown();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                if (params==null)
                    return super.getParams();
                return params;
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                if (headers == null)
                    return super.getHeaders();
                return headers;
            }

            // Runs when a successful network response is parsed, before the success callback, so
            // the cookie is stored before the latch opens.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Map.get returns null when the response has no Set-Cookie header, which replaces
                // the "" default with null.
                responseHolder[1] = response.headers.get("Set-Cookie");
                return super.parseNetworkResponse(response);
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(HttpDownloader.timeout,
                1,
                1));
        queue.add(stringRequest);
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
        }
        return responseHolder;
    }
}
