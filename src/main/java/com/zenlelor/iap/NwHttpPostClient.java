/*
 * Sends a form-encoded POST on a background thread and hands the response text, with a request id,
 * to IAPManager.nativeProcessResponsePOST. sendRequest packs the URL and the prefixed payload into
 * the task parameters and starts the task. doInBackground posts them and returns either the
 * response body or an error JSON string, which onPostExecute then passes on. The target URL sits
 * in a static field, so every constructor call replaces it for all instances. An AsyncTask can be
 * executed only once, so each instance sends one request.
 */
package com.zenlelor.iap;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class NwHttpPostClient extends AsyncTask<String, Integer, String> {
    
    private static String pUrlTarget;
    /**
     * Returned with the result so the native side can match a response to its request.
     */
    private int pRequestId;

    public NwHttpPostClient (String urlTarget, int request_id) {
        pUrlTarget = urlTarget;
        pRequestId = request_id;
    }

    public boolean sendRequest (String payload) throws IOException
    {
        String[] params = new String[2];
        params[0] = pUrlTarget;
        // The "json=" prefix sends the payload as a form field named json, matching the
        // form-encoded content type set in doInBackground.
        params[1] = "json=" + payload;
        this.execute(params);
        // Returns as soon as the task is queued; the outcome arrives later through onPostExecute.
        return true;
    }

    @Override
    protected String doInBackground(String... params) {
        boolean error = false;
        String urlTarget = params[0];
        BufferedReader inBuffer = null;
        String json = "";
        try {
            
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost request = new HttpPost(urlTarget);
            
            StringEntity stringEntity = new StringEntity(params[1], "UTF-8");
            stringEntity.setContentType("application/x-www-form-urlencoded");
            request.setEntity(stringEntity);    // Form-encoded payload.
            
            HttpResponse httpResponse = httpclient.execute(request);
            
            InputStream inputStream = httpResponse.getEntity().getContent();
            // A body is returned unchanged whatever the HTTP status; the status reaches the caller
            // only when there is no content stream.
            if(inputStream != null){
                // This should be the JSON response as a String
                json =  convertInputStreamToString(inputStream);
            } else{
                // No response body: report the HTTP status instead
                json = composeErrorJson(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
            }

        }catch (Exception e) {
            error = true;
            // Any failure, such as an unreachable host, yields the same shape as a status error,
            // e.g. {"data":{"et":"<message>","ec":666}}.
            json = composeErrorJson(666, e.getMessage());
            System.out.println("httpConnection: exception " + e.getMessage());
        }finally {
            if (error) {
                if (inBuffer != null) {
                    try {
                        inBuffer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return json;
    }

    @Override
    protected void onPostExecute(String result) {
        IAPManager.nativeProcessResponsePOST(result, pRequestId);
    }
    
    private static String convertInputStreamToString (InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // readLine drops line terminators, so a multi-line body comes back joined without
        // newlines.
        while((line = bufferedReader.readLine()) != null) {
            result += line;
        }

        inputStream.close();
        return result;
        
    }
    
    /**
     * Returns an empty string if building the JSON throws.
     */
    private static String composeErrorJson (int statusCode, String statusText) {
        String jsonRet = "";
        JSONObject obj_json = new JSONObject();
        JSONObject obj_json_data = new JSONObject();
        try {
            obj_json_data.put("et", statusText);
            obj_json_data.put("ec", statusCode);
            obj_json.put("data", obj_json_data);
            jsonRet = obj_json.toString();
        } catch (JSONException e) {
        }
        return jsonRet;
    }
}
