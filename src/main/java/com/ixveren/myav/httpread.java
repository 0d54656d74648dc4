package com.ixveren.myav;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * GETs a URL. Arguments are the url, a product index or "", headers as "name,@value%@name,@value"
 * (may be null) and, where given, a timeout in ms. Returns the body, or null on any failure; with
 * an index the body is also kept in StringsAndThings.lastLine.
 */
public class httpread extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... uri) {
		String body = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			if (uri.length > 3 && uri[3] != null) {
				int timeout = Integer.parseInt(uri[3]);
				HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
				HttpConnectionParams.setSoTimeout(httpParams, timeout);
			}
			HttpGet get = new HttpGet(uri[0]);
			MyAV.addHeaders(get, uri.length > 2 ? uri[2] : null);
			HttpResponse response = new DefaultHttpClient(httpParams).execute(get);
			body = EntityUtils.toString(response.getEntity());
			if (uri.length > 1 && uri[1] != null && uri[1].length() > 0)
				StringsAndThings.lastLine[Integer.parseInt(uri[1])] = body;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}
}
