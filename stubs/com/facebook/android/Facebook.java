// Stand-in for the Facebook SDK (a sign-in service and Graph server that can't be had here). It
// talks to the Graph part of the stand-in server (stubs/standin) at the fixed graph.facebook.com
// address, which the JVM's http.proxyHost and http.proxyPort settings point at this machine.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    private static final String GRAPH_URL = "http://graph.facebook.com/";

    private String accessToken;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    /**
     * Asks the stand-in for a token for the user who signs in there.
     */
    public void authorize(Activity activity, String appId, String[] permissions, DialogListener listener) {
        Bundle params = new Bundle();
        params.putString("client_id", appId);
        params.putString("scope", join(permissions));
        try {
            JSONObject answer = new JSONObject(request("oauth/authorize", params, "GET"));
            accessToken = answer.getString("access_token");
        } catch (IOException e) {
            listener.onError(new DialogError(e.getMessage()));
            return;
        } catch (JSONException e) {
            listener.onFacebookError(new FacebookError(e.getMessage()));
            return;
        }
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    /**
     * Answers the JSON text for the Graph path; an error answer throws.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        Uri.Builder query = new Uri.Builder();
        for (String key : parameters.keySet()) {
            query.appendQueryParameter(key, parameters.getString(key));
        }
        if (accessToken != null) {
            query.appendQueryParameter("access_token", accessToken);
        }
        String form = query.build().getEncodedQuery();
        boolean post = "POST".equals(httpMethod);
        String url = GRAPH_URL + graphPath + (post || form == null ? "" : "?" + form);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(httpMethod);
        if (post && form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = connection.getOutputStream();
            os.write(form.getBytes("UTF-8"));
            os.close();
        }
        int status = connection.getResponseCode();
        InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; is != null && (n = is.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        String text = body.toString("UTF-8");
        if (status >= 400) {
            throw new IOException("Graph error " + status + ": " + text);
        }
        return text;
    }

    /**
     * Hands the dialog's params to the stand-in, which stores the post for the user.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        try {
            JSONObject answer = new JSONObject(request("dialog/" + action, parameters, "POST"));
            Bundle values = new Bundle();
            values.putString("post_id", answer.getString("post_id"));
            listener.onComplete(values);
        } catch (IOException e) {
            listener.onError(new DialogError(e.getMessage()));
        } catch (JSONException e) {
            listener.onFacebookError(new FacebookError(e.getMessage()));
        }
    }

    public void logout(Context context) {
        accessToken = null;
    }

    private static String join(String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(sb.length() > 0 ? "," : "").append(value);
        }
        return sb.toString();
    }
}
