package com.caldario.epaper.modules.evaluate.bean;

import java.io.Serializable;

/**
 * One sentence of a sentence-reading resource, read with Gson from the resource's JSON file. Two
 * details are equal when their version ids are.
 */
public class SentencesDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String versionId;
	/** The sentence text. */
	private String name;
	/** Audio of the sentence, a path inside the resource package. */
	private String audioUrl;
	private String translate;

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	public String getName() {
		return name;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getTranslate() {
		return translate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SentencesDetail)) {
			return false;
		}
		SentencesDetail other = (SentencesDetail) o;
		return versionId == null ? other.versionId == null : versionId.equals(other.versionId);
	}

	@Override
	public int hashCode() {
		return versionId == null ? 0 : versionId.hashCode();
	}
}
