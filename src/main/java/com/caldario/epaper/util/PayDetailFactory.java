/*
 * Builds the `PayDetail` handed to the payment module from one order's goods, price, user and
 * notify details. `buildPayDetail` fills three layers. The first is the display fields on
 * `PayDetail`. The second is a `SignParms` holding brand, user, count, fee and service id. The
 * third is a `BuyMsg`, whose fields `buildSignParams` flattens into key=value strings stored as
 * the buy messages. `buyType` 1 differs in three places: a display count of 1, the service id
 * kept, and an empty notify URL in `BuyMsg`.
 */
package com.caldario.epaper.util;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.bean.BuyMsg;
import com.caldario.mobilepay.bean.PayDetail;
import com.caldario.mobilepay.bean.SignParms;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 快速创建PayDetail
 */

public class PayDetailFactory {

    /**
     * Created on the first `getInstance` call. The unlocked null check skips locking once the
     * instance is set, and `createInstance` checks again under the class lock so racing callers
     * create only one instance.
     */
    private static PayDetailFactory instance;

    private PayDetailFactory() {

    }

    public static PayDetailFactory getInstance() {
        if (null == instance) {
            createInstance();
        }
        return instance;
    }

    private static synchronized void createInstance() {
        if (null == instance) {
            instance = new PayDetailFactory();
        }
    }

    public PayDetail buildPayDetail(long userid, String username, String goodsName,
                                    String goodsIcon, double totalFee, String goodsDescription, int goodsNum,
                                    int buyType, String notifyUrl, String out_trade_no, String goodsNumber,
                                    String goodsType, String goodsVersion, String paySource,
                                    String titleRight, String secondText, String serviceId,String buyMsg) {
        PayDetail payDetail = new PayDetail();
        payDetail.setVerifyInfo(HttpRequest.getVerifyInfo());
        payDetail.setUserId(userid);
        try {
            // The encoded name goes to both `PayDetail` and `SignParms`; if encoding throws, the
            // raw name is kept.
            username = URLEncoder.encode(username, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        payDetail.setBuymsg(buyMsg);
        payDetail.setUsername(username);
        payDetail.setName(goodsName);
        payDetail.setIcon(goodsIcon);
        payDetail.setPrice(totalFee);
        payDetail.setDesc(goodsDescription);
        // For `buyType` 1 the displayed count is fixed at 1, while `SignParms` and `BuyMsg` still
        // carry `goodsNum`. For example, `goodsNum` 3 displays 1 but sends 3.
        if (1 == buyType) {
            payDetail.setNumber(1);
        } else {
            payDetail.setNumber(goodsNum);
        }
        payDetail.setNotifyUrl(notifyUrl);
        payDetail.setBuyType(buyType);
        payDetail.setTitleRight(titleRight);
        payDetail.setSecondText(secondText);

        SignParms signParms = new SignParms();
        signParms.setBrandId(EApplication.appId);
        signParms.setUserName(username);
        signParms.setUserId(userid);
        if (1 == buyType) {
            signParms.setGoods_num(goodsNum);
        } else {
            signParms.setGoods_num(goodsNum);
        }
        signParms.setTotal_fee(totalFee);
        // Only `buyType` 1 sends the service id; other types send an empty string.
        if (1 == buyType) {
            signParms.setServiceId(serviceId);
        } else {
            signParms.setServiceId("");
        }
        payDetail.setSingParms(signParms);

        BuyMsg buymsgs = new BuyMsg();
        // `buyType` 1 leaves `notify_url` empty in the signed parameters, although `PayDetail`
        // itself still gets `notifyUrl`.
        if (1 == buyType) {
            buymsgs.setNotify_url("");
        } else {
            buymsgs.setNotify_url(notifyUrl);
        }
        buymsgs.setApp_id("external");
        buymsgs.setAppenv("3");
        buymsgs.setOut_trade_no(out_trade_no);
        buymsgs.setSubject(goodsName);
        buymsgs.setPayment_type("1");
        // Stored by plain string concatenation, so 12.5 becomes "12.5"; `buildSignParams`
        // reformats it later.
        buymsgs.setTotal_fee(totalFee + "");
        buymsgs.setBody(goodsDescription);
        buymsgs.setGoods_num(goodsNum + "");
        buymsgs.setGoods_number(goodsNumber);
        buymsgs.setGoods_type(goodsType);
        buymsgs.setGoods_version(goodsVersion);
        buymsgs.setPay_source(paySource);

        // The `PayDetail` carries the flattened parameter list, not the `BuyMsg` object itself.
        payDetail.setBuyMsgs(buildSignParams(buymsgs));
        payDetail.setTypeId(EApplication.productId);
        payDetail.setIsBuy(1);
        return payDetail;

    }
    /**
     * 生成签名参数
     */
    private List<String> buildSignParams(BuyMsg buyMsg) {
        // Keys are added in alphabetical order after `_input_charset`, and values are appended
        // unencoded. Reordering or adding keys changes the list that is signed.
        List<String> params = new ArrayList<>();
        params.add("_input_charset=utf-8");
        params.add("app_id=" + buyMsg.getApp_id());
        params.add("appenv=" + buyMsg.getAppenv());
        params.add("body=" + buyMsg.getBody());
        params.add("goods_num=" + buyMsg.getGoods_num());
        params.add("goods_number=" + buyMsg.getGoods_number());
        params.add("goods_type=" + buyMsg.getGoods_type());
        params.add("goods_version=" + buyMsg.getGoods_version());
        params.add("notify_url=" + buyMsg.getNotify_url());
        params.add("out_trade_no=" + buyMsg.getOut_trade_no());
        params.add("pay_source=" + buyMsg.getPay_source());
        params.add("payment_type=" + buyMsg.getPayment_type());
        params.add("service=create_direct_pay_by_user");
        params.add("subject=" + buyMsg.getSubject());
        // The fee string is parsed back into a double and formatted by
        // `DataFormatUtils.formatDecimal` with 2 as its digit count. It always originates from a
        // double, so the parse does not fail here.
        params.add("total_fee="
                + DataFormatUtils.formatDecimal(Double.valueOf(buyMsg.getTotal_fee()), 2)
        );

        return params;
    }
}
