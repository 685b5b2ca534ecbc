/*
 * Sends one form-encoded POST on a background thread, with the first argument as the target URL
 * and the second as the value of a field named data. Any other argument count sends nothing.
 * Network errors are only printed, so callers get neither a result nor an error back.
 */
package com.torreza;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StatTask extends AsyncTask<String, Void, Void> {

    /**
     * Endpoints a caller can pass as the first argument.
     */
    public static final String url_accounts = "http://photos.example/accounts";
    public static final String url_statistics = "http://photos.example/statistics";

    @Override
    protected Void doInBackground(String... urls) {
	HttpClient client = new DefaultHttpClient();

	if (urls.length == 2) { // url, stat
	    Log.i("StatTask", "sending to " + urls[0] + ": " + urls[1]);

	    try {
		HttpPost httpPost = new HttpPost(urls[0]);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("data", urls[1]));
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		client.execute(httpPost);
	    } catch (ClientProtocolException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	return null;
    }
}
