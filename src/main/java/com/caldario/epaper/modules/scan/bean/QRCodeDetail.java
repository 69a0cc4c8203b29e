/*
 * Read-only, Serializable record of one resource listed under a QR code: module id, name, version
 * and parent version, type, the resource file and its answer file. Every value is read through
 * getters, and the class defines no way to set them.
 */
package com.caldario.epaper.modules.scan.bean;

import java.io.Serializable;

/**
 * 章节二维码文件中一个二维码下的一项资源。
 */
public class QRCodeDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private int moduleId;
	private String resourceName;
	private String versionId;
	private String parentVersionId;
	private String resourceType;
	private String resourceFile;
	private String refAnswerFile;

	public int getModuleId() {
		return moduleId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getVersionId() {
		return versionId;
	}

	public String getParentVersionId() {
		return parentVersionId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getResourceFile() {
		return resourceFile;
	}

	public String getRefAnswerFile() {
		return refAnswerFile;
	}
}
