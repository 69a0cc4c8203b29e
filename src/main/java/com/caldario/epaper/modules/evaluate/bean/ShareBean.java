package com.caldario.epaper.modules.evaluate.bean;

/**
 * What a share shows: read with Gson from the JSON a web page sends with its "GetShareInfo"
 * event, or filled in by the app. moduleId picks the share text (-1 ranking, 10 words, 124 online
 * answer, other modules listen-and-speak).
 */
public class ShareBean {

	public int moduleId;
	private String title;
	private String url;
	private String score;
	private int workStatus;
	private String doWorkId;

	public int getModuleId() {
		return moduleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getScore() {
		return score;
	}

	public int getWorkStatus() {
		return workStatus;
	}

	public String getDoWorkId() {
		return doWorkId;
	}
}
