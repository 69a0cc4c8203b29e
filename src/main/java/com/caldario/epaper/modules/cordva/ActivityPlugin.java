package com.caldario.epaper.modules.cordva;

import com.caldario.eventbus.EventBusManager;
import com.caldario.mobilelib.utils.ApiConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * The bridge the H5 pages call (declared as "ActivityPlugin" in res/xml/config.xml). Every action
 * is handed to the screen as a SubmitEvent on the EventBus: the action is the event id, the first
 * argument (an object or a string) its json, and the callback stays pending so the screen can
 * answer later with new CallbackContext(callbackId, webView).
 */
public class ActivityPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        String json = args.isNull(0) ? null : String.valueOf(args.get(0));
        EventBusManager.getDefault().post(new SubmitEvent(json, action, callbackContext.getCallbackId()));
        PluginResult pending = new PluginResult(PluginResult.Status.NO_RESULT);
        pending.setKeepCallback(true);
        callbackContext.sendPluginResult(pending);
        return true;
    }

    /**
     * The app's own H5 pages on its server (UrlConfig: records, ranking, points...) may navigate
     * and call this bridge like the local pages; stock Cordova allows only file:// pages.
     */
    @Override
    public Boolean shouldAllowNavigation(String url) {
        return url != null && url.startsWith(ApiConfig.HOST + "/") ? Boolean.TRUE : null;
    }
}
