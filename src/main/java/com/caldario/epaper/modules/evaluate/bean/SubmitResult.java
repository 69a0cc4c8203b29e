package com.caldario.epaper.modules.evaluate.bean;

import java.io.Serializable;

/**
 * Reply data of a submitted work: the id of the stored doing of the work.
 */
public class SubmitResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String doWorkId;

	public String getDoWorkId() {
		return doWorkId;
	}
}
