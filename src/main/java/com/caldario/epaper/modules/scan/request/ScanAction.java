package com.caldario.epaper.modules.scan.request;

import com.caldario.mobilelib.utils.ApiConfig;

/**
 * Resolves the request URL for every call in ScanApi. That class puts this class's name under
 * REQUEST_MODULES and one of these constants under REQUEST_ACTION.
 */
public class ScanAction extends ApiConfig {

	/** 书籍的服务列表：brandId, productId */
	public static final String SERVERS = HOST + "/v5/scan/getServers";
	/** 二维码信息：url */
	public static final String QR_INFO = HOST + "/v5/scan/getQrInfo";
	/** 书籍二维码：packageId */
	public static final String QR_BOOK = HOST + "/v5/scan/getQrBook";
	/** 试卷编码：codeId */
	public static final String PAPER_CODE = HOST + "/v5/scan/getPaperCode";

	@Override
	public String getActionUrl(String requestAction) {
		if (requestAction.equals(SERVERS)) {
			return SERVERS;
		} else if (requestAction.equals(QR_INFO)) {
			return QR_INFO;
		} else if (requestAction.equals(QR_BOOK)) {
			return QR_BOOK;
		} else if (requestAction.equals(PAPER_CODE)) {
			return PAPER_CODE;
		} else {
			return super.getActionUrl(requestAction);
		}
	}
}
