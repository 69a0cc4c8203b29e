/*
 * Describes one resource linked to a QR code: its address, size text, module id and name, resource
 * name and type, and version id, all exposed only through getters.
 */
package com.caldario.epaper.modules.scan.bean;

import java.io.Serializable;

/**
 * 二维码关联的一项资源（新类型二维码，cType 1）。
 */
public class Resourse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resourceUrl;
	/** 文件大小，如 "12.5 MB" */
	private String fileSize;
	private int moduleId;
	private String moduleName;
	private String resourceName;
	private String resourceType;
	/**
	 * Kept as a string, unlike the int moduleId, so compare it as text.
	 */
	private String versionId;

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getFileSize() {
		return fileSize;
	}

	public int getModuleId() {
		return moduleId;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getVersionId() {
		return versionId;
	}
}
