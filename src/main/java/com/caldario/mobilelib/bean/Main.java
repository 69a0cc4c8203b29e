package com.caldario.mobilelib.bean;

import java.io.Serializable;

/**
 * Contents of a package's main.json: the names of its catalogue and QR code files (relative to
 * the package base directory) and the version of its JSON data.
 */
public class Main implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catalogueFile;
	private String jsonVersion;
	private String qrCodeFile;

	public String getCatalogueFile() {
		return catalogueFile;
	}

	public String getJsonVersion() {
		return jsonVersion;
	}

	public String getQrCodeFile() {
		return qrCodeFile;
	}
}
