package com.caldario.mobilelib.bean;

import java.io.Serializable;

/**
 * The signed-in user. Saved under SHARE_KEY_USER_INFO_BASE; also the JSON "data" of the user
 * info call (fields userId, realName, nickName, mobile, avatar, isMobile).
 */
public class UserInfoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private long userId;
	private String realName;
	private String nickName;
	private String mobile;
	private String avatar;
	/**
	 * true when the account name is a phone number
	 */
	private boolean isMobile;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setIsMobile(boolean isMobile) {
		this.isMobile = isMobile;
	}
}
