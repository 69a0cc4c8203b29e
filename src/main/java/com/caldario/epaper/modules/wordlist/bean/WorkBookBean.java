package com.caldario.epaper.modules.wordlist.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the word book as the server replies it: the page number, the number of pages and
 * the words of the page.
 */
public class WorkBookBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int page;
	private int pageCount;
	private List<PageListBean> pageList;

	public int getPage() {
		return page;
	}

	public int getPageCount() {
		return pageCount;
	}

	public List<PageListBean> getPageList() {
		return pageList;
	}
}
