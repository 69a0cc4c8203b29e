package com.caldario.eventbus;

/**
 * The app's event bus: hands on to the process-wide greenrobot EventBus 2, so subscribers receive
 * events in their onEvent / onEventMainThread / onEventBackgroundThread / onEventAsync methods.
 * Registering an object that is already registered does nothing.
 */
public class EventBus {

	private static final EventBus INSTANCE = new EventBus(de.greenrobot.event.EventBus.getDefault());

	private final de.greenrobot.event.EventBus bus;

	private EventBus(de.greenrobot.event.EventBus bus) {
		this.bus = bus;
	}

	public static EventBus getDefault() {
		return INSTANCE;
	}

	public static EventBus getInstance() {
		return INSTANCE;
	}

	public synchronized void register(Object subscriber) {
		if (!bus.isRegistered(subscriber)) {
			bus.register(subscriber);
		}
	}

	public synchronized void unregister(Object subscriber) {
		if (bus.isRegistered(subscriber)) {
			bus.unregister(subscriber);
		}
	}

	public boolean isRegistered(Object subscriber) {
		return bus.isRegistered(subscriber);
	}

	public void post(Object event) {
		bus.post(event);
	}
}
