/*
 * Holds the book information for a scanned book QR code. It covers the package id, name and type,
 * the intro text and cover, and the grade, period, product and subject ids. Every field is
 * read-only through getters, and unset ints read as 0.
 */
package com.caldario.epaper.modules.scan.bean;

import java.io.Serializable;

/**
 * 扫描书籍二维码得到的书籍信息。
 */
public class QrBook implements Serializable {
	private static final long serialVersionUID = 1L;

	private int packageId;
	private String packageName;
	private int packageType;
	private String bookIntro;
	private String cover;
	private int gradeId;
	private int periodId;
	private int productId;
	private int subjectId;

	public int getPackageId() {
		return packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getPackageType() {
		return packageType;
	}

	public String getBookIntro() {
		return bookIntro;
	}

	public String getCover() {
		return cover;
	}

	public int getGradeId() {
		return gradeId;
	}

	public int getPeriodId() {
		return periodId;
	}

	public int getProductId() {
		return productId;
	}

	public int getSubjectId() {
		return subjectId;
	}

	/**
	 * Prints only packageId, packageName and productId; the intro, cover and the other ids are
	 * left out.
	 */
	@Override
	public String toString() {
		return "QrBook{packageId=" + packageId + ", packageName=" + packageName + ", productId=" + productId + "}";
	}
}
