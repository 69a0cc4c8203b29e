package com.caldario.eventbus;

/**
 * Access to the app's one event bus, under the two names the screens use.
 */
public class EventBusManager {

	public static EventBus getDefault() {
		return EventBus.getDefault();
	}

	public static EventBus getInstance() {
		return EventBus.getDefault();
	}
}
