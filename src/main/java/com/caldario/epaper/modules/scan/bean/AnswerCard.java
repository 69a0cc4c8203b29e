/*
 * Serializable record of one scanned answer card: its image name, its path inside the answer
 * package and its four anchor points. It also has a clone that copies the point arrays, so editing
 * the copy's points leaves the original unchanged.
 */
package com.caldario.epaper.modules.scan.bean;

import java.io.Serializable;

/**
 * 一张扫描到的答题卡：图片文件名、在答案包中的路径（media/xxx.jpg）和四个定位点。
 */
public class AnswerCard implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** 答案包内的图片路径 */
	private String content;
	/** 图片文件名 */
	private String answerCardName;
	/** 四个定位点坐标 */
	private float[][] location;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAnswerCardName() {
		return answerCardName;
	}

	public void setAnswerCardName(String answerCardName) {
		this.answerCardName = answerCardName;
	}

	public float[][] getLocation() {
		return location;
	}

	public void setLocation(float[][] location) {
		this.location = location;
	}

	@Override
	public AnswerCard clone() {
		// Builds a fresh object instead of calling super.clone, so no CloneNotSupportedException
		// has to be handled; the strings are shared, which is fine because strings cannot change.
		AnswerCard card = new AnswerCard();
		card.content = content;
		card.answerCardName = answerCardName;
		if (location != null) {
			// Each row of points is cloned, so for location {{1,2},{3,4}} the copy gets new arrays
			// holding the same numbers; a null row stays null, and a null location leaves the
			// copy's location null.
			card.location = new float[location.length][];
			for (int i = 0; i < location.length; i++) {
				card.location[i] = location[i] == null ? null : location[i].clone();
			}
		}
		return card;
	}
}
