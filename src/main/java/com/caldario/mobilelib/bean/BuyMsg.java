/*
 * Plain serializable holder of a purchase order's fields, all kept as strings, with one getter and
 * setter per field and no checks or conversion on the way in or out.
 */
package com.caldario.mobilelib.bean;

import java.io.Serializable;

/**
 * Order message of a purchase; its fields are signed as "name=value" pairs.
 */
public class BuyMsg implements Serializable {

	/**
	 * A fixed id keeps instances serialized by another build readable while the fields stay
	 * compatible; changing it makes such stored orders fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every field stays null until its setter runs, so a getter of an unset field returns null.
	 */
	private String app_id;
	private String appenv;
	private String body;
	/**
	 * goods_num and goods_number are separate fields, and setting one leaves the other as it was.
	 */
	private String goods_num;
	private String goods_number;
	private String goods_type;
	private String goods_version;
	private String notify_url;
	private String out_trade_no;
	private String pay_source;
	private String payment_type;
	private String subject;
	/**
	 * Kept exactly as given, with no number check or formatting applied here.
	 */
	private String total_fee;

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public String getAppenv() {
		return appenv;
	}

	public void setAppenv(String appenv) {
		this.appenv = appenv;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getGoods_num() {
		return goods_num;
	}

	public void setGoods_num(String goods_num) {
		this.goods_num = goods_num;
	}

	public String getGoods_number() {
		return goods_number;
	}

	public void setGoods_number(String goods_number) {
		this.goods_number = goods_number;
	}

	public String getGoods_type() {
		return goods_type;
	}

	public void setGoods_type(String goods_type) {
		this.goods_type = goods_type;
	}

	public String getGoods_version() {
		return goods_version;
	}

	public void setGoods_version(String goods_version) {
		this.goods_version = goods_version;
	}

	public String getNotify_url() {
		return notify_url;
	}

	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public String getPay_source() {
		return pay_source;
	}

	public void setPay_source(String pay_source) {
		this.pay_source = pay_source;
	}

	public String getPayment_type() {
		return payment_type;
	}

	public void setPayment_type(String payment_type) {
		this.payment_type = payment_type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTotal_fee() {
		return total_fee;
	}

	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}
}
