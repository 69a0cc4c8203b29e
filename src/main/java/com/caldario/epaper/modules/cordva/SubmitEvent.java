package com.caldario.epaper.modules.cordva;

/**
 * A call from an H5 page, posted on the EventBus by ActivityPlugin: id is the action the page
 * named, json its argument, and callbackId the pending page callback that the screen answers
 * through CallbackContext. Native code may also post one itself, without a callback.
 */
public class SubmitEvent {
    private String json;
    private String id;
    private String callbackId;

    public SubmitEvent(String json, String id) {
        this(json, id, null);
    }

    public SubmitEvent(String json, String id, String callbackId) {
        this.json = json;
        this.id = id;
        this.callbackId = callbackId;
    }

    public String getJson() {
        return json;
    }

    public String getId() {
        return id;
    }

    public String getCallbackId() {
        return callbackId;
    }
}
