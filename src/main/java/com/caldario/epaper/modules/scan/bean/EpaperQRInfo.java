/*
 * Read-only record of what a scanned QR code resolves to. It holds the book package, chapter and
 * code names, the download address, file size and hash, and, for new-type codes, a list of
 * resources. There are no setters, so instances are filled from outside and only read through
 * getters.
 */
package com.caldario.epaper.modules.scan.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 扫描二维码得到的资源信息：所属书本（资源包）与章节、下载地址；
 * cType 为 1 时是新类型二维码，资源在 resourceList 中逐项给出。
 */
public class EpaperQRInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 二维码地址 */
	private String url;
	/** 二维码类型 */
	private int cType;
	/** 章节编号 */
	private String cId;
	/** 章节名称 */
	private String cName;
	/** 二维码名称 */
	private String codeName;
	private String packageId;
	private String packageName;
	private String packageCover;
	private int subjectId;
	private int isPublish;
	private String downLoadUrl;
	private String fileSize;
	private String hash;
	private List<Resourse> resourceList;

	public String getUrl() {
		return url;
	}

	/**
	 * The getter names keep the fields' lower-case c prefix: getcType, getcId and getcName.
	 */
	public int getcType() {
		return cType;
	}

	public String getcId() {
		return cId;
	}

	public String getcName() {
		return cName;
	}

	public String getCodeName() {
		return codeName;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPackageCover() {
		return packageCover;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public int getIsPublish() {
		return isPublish;
	}

	public String getDownLoadUrl() {
		return downLoadUrl;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getHash() {
		return hash;
	}

	public List<Resourse> getResourceList() {
		return resourceList;
	}
}
