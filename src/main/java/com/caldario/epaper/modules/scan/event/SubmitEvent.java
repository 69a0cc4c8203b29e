/*
 * An immutable event whose single flag is fixed in the constructor and only read through
 * isShowResult.
 */
package com.caldario.epaper.modules.scan.event;

/**
 * 事件总线消息：提交扫描的答题卡作业。
 */
public class SubmitEvent {

	/** 提交成功后是否弹出结果框 */
	private final boolean showResult;

	public SubmitEvent(boolean showResult) {
		this.showResult = showResult;
	}

	public boolean isShowResult() {
		return showResult;
	}
}
