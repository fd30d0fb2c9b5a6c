package com.pridero.dvr.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * Network helpers: Volley form POSTs and xUtils multipart uploads.
 */
public class HttpUtils {

	/**
	 * Form POST through Volley; the answer reaches listener or errorListener on the main thread.
	 */
	public static void postHttpRequest(RequestQueue queue, String url,
			final Map<String, String> params, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		StringRequest request = new StringRequest(Request.Method.POST, url,
				listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		queue.add(request);
	}

	/**
	 * Multipart POST (files and fields in params) through xUtils.
	 */
	public static void uploadMethod(RequestParams params, String url,
			RequestCallBack<String> callBack) {
		new com.lidroid.xutils.HttpUtils().send(HttpRequest.HttpMethod.POST,
				url, params, callBack);
	}
}
