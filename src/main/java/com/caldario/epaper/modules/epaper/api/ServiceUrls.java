/*
 * Builds a full request URL for each server action by appending a fixed path to the inherited
 * HOST. getActionUrl takes one of those URL strings as its key and returns it unchanged when it
 * equals a known constant. Any other string goes on to the superclass lookup. Callers therefore
 * pass the constants themselves as keys, so the constants and the chain in getActionUrl have to be
 * kept in step: a constant left out of the chain is resolved by the superclass instead.
 * H5_UPDATE_URL takes its path from the inherited getH5Update rather than from a literal.
 */
package com.caldario.epaper.modules.epaper.api;

import com.caldario.mobilelib.utils.ApiConfig;

/**
 * Extends ApiConfig to reuse its HOST value, its getH5Update method and its getActionUrl fallback.
 * Every field is a public static final String built by concatenation when the class is
 * initialized, so each one holds whatever HOST was at that moment for the rest of the process. Of
 * the thirty-five URL fields, LISTEN_FILE_CORRECT is the only one with no branch in getActionUrl,
 * so passing it as a key leaves the answer to the superclass.
 */
public class ServiceUrls extends ApiConfig {
    /**
     * 获取服务包中的产品的详细信息
     */
    public static final String SERVICE_PRODUCTS_BY_ID = HOST + "/v5/service/v2/get_service_products_by_id";
    /**
     * 获取章节
     */
    public static final String CATALOGUES_PACKAGE = HOST + "/v2/package/catalogues_package";
    /**
     * 获取图书资源详情
     */
    public static final String BOOK_RESOURCES = HOST + "/v2/package/book_resources_v2";

    /**
     * 获取用户作业列表
     */
    public static final String USER_WORKS = HOST + "/v1/studentWork/getUserWorks";
    /**
     * 获取主题信息
     */

    public static final String THEME_LIST = HOST + "/v5/entry/get_theme_list";
    /**
     * 获取已接收的图书章节
     */
    public static final String RECEIVE_BOOKCHAPTERS = HOST + "/v5/epaperwork/getReceiveBookchapters";
    /**
     * 设置作业已读状态
     */
    public static final String EWORK_READ_STATUS = HOST + "/v1/studentWork/setEWorkReadStatus";
    /**
     * 获取目录信息
     */
    public static final String CATALOGUE_INFO_V1 = HOST + "/v1/package/catalogue_info";
    /**
     * 获取目录信息
     */
    public static final String CATALOGUE_INFO_V2 = HOST + "/v2/package/catalogue_info";
    /**
     * 提交任务
     */
    public static final String SUBMIT_WORK = HOST + "/v1/ework/submitWork";
    /**
     * Holds exactly the same string as SUBMIT_WORK, so the two are equal under equals. In
     * getActionUrl the SUBMIT_WORK test comes earlier and matches a key equal to either constant,
     * and both paths give back the same URL. Changing either path would make them separate keys.
     */
    public static final String SUBMIT_WORK_ALT = HOST + "/v1/ework/submitWork";
    /**
     * 提交测试，判断是否完成，回传给服务器
     */
    public static final String COVER_UNIT_TEST_STATUS = HOST + "/v1/epaperwork/cover_unit_test_status";
    /**
     * 获取图书和课件的集合
     */
    public static final String EPAGE_PRODUCTS_BY_SERVICE_IDS = HOST + "/v5/service/v2/get_epage_product_by_serviceIds";
    /**
     * Differs from EPAGE_PRODUCTS_BY_SERVICE_IDS only by the _new ending of its path and has its
     * own branch in getActionUrl. Callers pick between the two endpoints by which constant they
     * pass as the key.
     */
    public static final String EPAGE_PRODUCTS_BY_SERVICE_IDS_NEW = HOST + "/v5/service/v2/get_epage_product_by_serviceIds_new";
    /**
     * 获取商品信息
     */
    public static final String SHOP_SERVERS = HOST + "/v5/shop/v2/get_shop_servers";
    /**
     * 获取广告商品信息
     */
    public static final String SHOP_ADV_SERVERS = HOST + "/v5/shop/v2/get_shop_advservers";
    /**
     * 获取科目信息
     */
    public static final String SHOP_HEAD_SUBJECTS = HOST + "/v5/shop/v2/get_shop_headsubjects";
    /**
     * 图书添加到书柜
     */
    public static final String SET_USER_BOOKCASE = HOST + "/v5/service/v2/set_epage_user_bookcase";
    /**
     * 评分
     * 作业成绩
     */
    public static final String SCORE = HOST + "/v1/ework/getScore";
    /**
     * 图书从书柜中删除
     */
    public static final String DEL_USER_BOOKCASE = HOST + "/v5/service/v2/del_epage_user_bookcase";
    /**
     * 删除多本书
     */
    public static final String DEL_USER_BOOKCASE_MORE = HOST + "/v5/service/v2/del_epage_user_bookcase_more";
    /**
     * 分页查询用户书柜信息
     */
    public static final String SELECT_USER_BOOKCASE_PAGE = HOST + "/v5/service/v2/select_epage_user_bookcase_page";
    /**
     * 获取用户书柜信息
     */
    public static final String SELECT_USER_BOOKCASE = HOST + "/v5/service/v2/select_epage_user_bookcase";
    /**
     * 获取最近使用的图书
     */
    public static final String GET_HEAD_LAST_BOOKS = HOST + "/v5/user/v2/get_head_lastbooks";
    /**
     * 保存最近使用的图书
     */
    public static final String SET_HEAD_LAST_BOOKS = HOST + "/v5/user/v2/set_head_lastbooks";
    /**
     * 返回课后题的试题内容
     */
    public static final String WORK_ANSWERS = HOST + "/v5/epaperwork/getWorkAnswers";
    /**
     * 听力文件校正传输
     */
    public static final String LISTEN_FILE_CORRECT = HOST + "/v1/listenfile/correct";

    /**
     * 听说回传评分
     */

    public static final String LISTEN_SPEAK_SUBMIT = HOST + "/v1/listenspeak/submit";
    /**
     * 听说获取评分
     */
    public static final String LISTEN_SPEAK_SCORE = HOST + "/v1/listenspeak/getScore";
    /**
     * 检查服务是否有效
     */
    public static final String CHECK_VALID = HOST + "/v1/jfyservice/v3/checkValid";
    /**
     * 获取考试数据
     */
    public static final String EXAMINATION_DATA = HOST + "/v1/Package/ExaminationDataForApp";
    /**
     * 更新h5接口
     */
    public static final String H5_UPDATE_URL = HOST + getH5Update();
    /**
     * 获取用户的服务
     */
    public static final String EPAGE_USER_SERVICES = HOST + "/v5/service/v2/get_epage_user_services";
    /**
     * 获取用户的图书
     */
    public static final String USER_PRODUCT_BY_KEY = HOST + "/v5/user/v2/get_user_product_by_key";
    /**
     * 获取图书 key
     */
    public static final String BOOK_KEY = HOST + "/v5/service/v2/get_book_key";

    /**
     * Maps an action key to a URL by equality, not by a table lookup. The key must already be one
     * of this class's URL strings, and the result is an equal string. For example, passing SCORE,
     * which is HOST plus "/v1/ework/getScore", returns SCORE. A key that matches none of the
     * tested constants, such as LISTEN_FILE_CORRECT, is handed to super.getActionUrl and gets
     * whatever that returns. A null key throws NullPointerException at the first comparison,
     * because the key is the receiver of equals.
     */
    @Override
    public String getActionUrl(String actionkey) {

        // The ternary chain tests the key against thirty-four constants in turn and stops at the
        // first equal one. A key near the end, such as SET_HEAD_LAST_BOOKS, is returned only after
        // thirty-three failed comparisons, and an unknown key fails all thirty-four before the
        // fallback. Order decides the result only where two constants hold equal strings, as
        // SUBMIT_WORK and SUBMIT_WORK_ALT do. Each test uses String.equals, so a string built at
        // runtime with the same characters matches just as the constant itself does.
        return actionkey.equals(SERVICE_PRODUCTS_BY_ID) ? SERVICE_PRODUCTS_BY_ID :
                actionkey.equals(CATALOGUES_PACKAGE) ? CATALOGUES_PACKAGE :
                        actionkey.equals(USER_WORKS) ? USER_WORKS :
                                actionkey.equals(SUBMIT_WORK) ? SUBMIT_WORK :
                                        actionkey.equals(EWORK_READ_STATUS) ? EWORK_READ_STATUS :
                                                actionkey.equals(SUBMIT_WORK_ALT) ? SUBMIT_WORK_ALT :
                                                        actionkey.equals(CATALOGUE_INFO_V1) ? CATALOGUE_INFO_V1 :
                                                                actionkey.equals(COVER_UNIT_TEST_STATUS) ? COVER_UNIT_TEST_STATUS :
                                                                        actionkey.equals(EPAGE_PRODUCTS_BY_SERVICE_IDS) ? EPAGE_PRODUCTS_BY_SERVICE_IDS :
                                                                                actionkey.equals(SET_USER_BOOKCASE) ? SET_USER_BOOKCASE :
                                                                                        actionkey.equals(DEL_USER_BOOKCASE) ? DEL_USER_BOOKCASE :
                                                                                                actionkey.equals(DEL_USER_BOOKCASE_MORE) ? DEL_USER_BOOKCASE_MORE :
                                                                                                        actionkey.equals(SELECT_USER_BOOKCASE_PAGE) ? SELECT_USER_BOOKCASE_PAGE :
                                                                                                                actionkey.equals(SELECT_USER_BOOKCASE) ? SELECT_USER_BOOKCASE :
                                                                                                                        actionkey.equals(WORK_ANSWERS) ? WORK_ANSWERS :
                                                                                                                                actionkey.equals(THEME_LIST) ? THEME_LIST :
                                                                                                                                        actionkey.equals(RECEIVE_BOOKCHAPTERS) ? RECEIVE_BOOKCHAPTERS :
                                                                                                                                                actionkey.equals(LISTEN_SPEAK_SCORE) ? LISTEN_SPEAK_SCORE :
                                                                                                                                                        actionkey.equals(EPAGE_PRODUCTS_BY_SERVICE_IDS_NEW) ? EPAGE_PRODUCTS_BY_SERVICE_IDS_NEW :
                                                                                                                                                                actionkey.equals(H5_UPDATE_URL) ? H5_UPDATE_URL :
                                                                                                                                                                        actionkey.equals(CHECK_VALID) ? CHECK_VALID :
                                                                                                                                                                                actionkey.equals(LISTEN_SPEAK_SUBMIT) ? LISTEN_SPEAK_SUBMIT :
                                                                                                                                                                                        actionkey.equals(EXAMINATION_DATA) ? EXAMINATION_DATA :
                                                                                                                                                                                                actionkey.equals(EPAGE_USER_SERVICES) ? EPAGE_USER_SERVICES :
                                                                                                                                                                                                        actionkey.equals(USER_PRODUCT_BY_KEY) ? USER_PRODUCT_BY_KEY :
                                                                                                                                                                                                                actionkey.equals(BOOK_KEY) ? BOOK_KEY :
                                                                                                                                                                                                                        actionkey.equals(BOOK_RESOURCES) ? BOOK_RESOURCES :
                                                                                                                                                                                                                                actionkey.equals(CATALOGUE_INFO_V2) ? CATALOGUE_INFO_V2 :
                                                                                                                                                                                                                                        actionkey.equals(SHOP_SERVERS) ? SHOP_SERVERS :
                                                                                                                                                                                                                                                actionkey.equals(SHOP_ADV_SERVERS) ? SHOP_ADV_SERVERS :
                                                                                                                                                                                                                                                        actionkey.equals(SHOP_HEAD_SUBJECTS) ? SHOP_HEAD_SUBJECTS :
                                                                                                                                                                                                                                                                actionkey.equals(GET_HEAD_LAST_BOOKS) ? GET_HEAD_LAST_BOOKS :
                                                                                                                                                                                                                                                                        actionkey.equals(SCORE) ? SCORE :
                                                                                                                                                                                                                                                                                actionkey.equals(SET_HEAD_LAST_BOOKS) ? SET_HEAD_LAST_BOOKS :
                                                                                                                                                                                                                                                                                        super.getActionUrl(actionkey);
    }
}
