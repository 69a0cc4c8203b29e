package com.caldario.mobilelib.bean;

import java.io.Serializable;

/**
 * Base of the app's data beans: they are stored and passed in Intents in serialized form.
 */
public class BaseBean implements Serializable {

	private static final long serialVersionUID = 1L;
}
