/*
 * Holds one QR code entry (its address, name, numeric type and linked QRCodeDetail resources) as
 * read-only fields exposed through getters.
 */
package com.caldario.epaper.modules.scan.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 章节二维码文件（main.json 的 qrCodeFile）中的一个二维码：地址、名称、类型及关联资源。
 */
public class QRCodeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;
	private String codeName;
	/** 二维码类型，9 为附件 */
	private int type;
	/**
	 * Stays null unless something fills it, since no code here assigns it; check for null before
	 * iterating.
	 */
	private List<QRCodeDetail> resourceList;

	public String getUrl() {
		return url;
	}

	public String getCodeName() {
		return codeName;
	}

	public int getType() {
		return type;
	}

	public List<QRCodeDetail> getResourceList() {
		return resourceList;
	}
}
