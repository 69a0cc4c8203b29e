package com.caldario.epaper.modules.wordlist.net;

import com.caldario.mobilelib.utils.ApiConfig;

/**
 * Resolves the request URLs of the word book (练习册). WordBookRequests puts this class's name
 * under REQUEST_MODULES and one of these constants under REQUEST_ACTION.
 */
public class WordlistAction extends ApiConfig {

	/** One page of the student's word book (GET userId, brandId, page, pageSize, scoreRange). */
	public static final String WORD_BOOKS = HOST + "/v5/wordbook/getWordList";

	/** Practice answers of word-book words (POST, JSON list of WordAnswerList). */
	public static final String WORD_BOOK_POST = HOST + "/v5/wordbook/submitWordAnswers";

	@Override
	public String getActionUrl(String requestAction) {
		if (WORD_BOOKS.equals(requestAction)) {
			return WORD_BOOKS;
		} else if (WORD_BOOK_POST.equals(requestAction)) {
			return WORD_BOOK_POST;
		}
		return super.getActionUrl(requestAction);
	}
}
