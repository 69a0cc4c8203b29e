/*
 * Request callback whose two failure forms must be overridden, while success and progress hooks
 * default to doing nothing.
 */
package com.caldario.mobilelib.callback;

public abstract class RequestCallback {

	String url;

	public String getUrl() {
		// A space is prepended, so an unset url gives " null".
		return " " + url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void success() {

	}

	public void success(Object object) {

	}

	public void progress(long count, long current, Object object) {

	}

	public void success(Object... objects) {

	}

	public abstract void failed(int code, Object error);

	public abstract void failed(Object error);
}
