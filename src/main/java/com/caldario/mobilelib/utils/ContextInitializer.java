package com.caldario.mobilelib.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Holds the app's one Volley request queue, made from the application context. init must run
 * first (BaseApplication does it).
 */
public class ContextInitializer {

	private static ContextInitializer instance;

	private final RequestQueue requestQueue;

	private ContextInitializer(Context context) {
		// Built from its parts on HurlStack: Volley.newRequestQueue also refers to the Apache HTTP
		// client, which current Android versions no longer carry.
		this.requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
				new BasicNetwork(new HurlStack()));
		this.requestQueue.start();
	}

	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new ContextInitializer(context.getApplicationContext() != null
					? context.getApplicationContext() : context);
		}
	}

	public static ContextInitializer getInstance() {
		return instance;
	}

	public void addRequest(Request<?> request) {
		requestQueue.add(request);
	}

	public void add(Request<?> request) {
		addRequest(request);
	}

	/**
	 * Queues the request under a tag, so cancelRequests(tag) can cancel it.
	 */
	public void addRequestWithTag(Request<?> request, Object tag) {
		request.setTag(tag);
		requestQueue.add(request);
	}

	public void add(Request<?> request, Object tag) {
		addRequestWithTag(request, tag);
	}

	/**
	 * Cancels every queued or running request of the tag; their callbacks are not called.
	 */
	public void cancelRequests(Object tag) {
		if (tag != null) {
			requestQueue.cancelAll(tag);
		}
	}

	public void remove(Object tag) {
		cancelRequests(tag);
	}
}
