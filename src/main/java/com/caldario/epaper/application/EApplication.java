package com.caldario.epaper.application;

import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Grade;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.SchoolDetail;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.mobilelib.application.BaseApplication;
import com.caldario.mobilelib.bean.UserInfoBase;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.List;

/**
 * 应用入口：品牌信息、当前用户、班级、学校、服务、年级等全局状态
 */
public class EApplication extends BaseApplication {

	/**
	 * 品牌id（请求参数brandId/channelType）
	 */
	public static int appId = 524726977;

	/**
	 * 登录页选择的品牌id
	 */
	public static int brandId = appId;

	/**
	 * 当前登录用户的手机号
	 */
	public static String appTag;

	/**
	 * 1002：由启动器登录（LoginToken），其它值：普通登录
	 */
	public static int loginType = 1001;

	/**
	 * 支付类型id
	 */
	public static int productId = 1;

	private static EApplication instance;

	private Clazz defaultClazz;

	private List<Clazz> classList;

	private SchoolDetail chosenSchool;

	private List<ServiceDetail> serviceDetailList;

	private ServiceDetail serviceDetail;

	private Grade grade;

	private List<EpaperInfo> epaperInfoList;

	public static EApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		// 下载库必须在使用前初始化
		FileDownloader.setup(this);
		// 图片库（SimpleDraweeView）使用前初始化
		Fresco.initialize(this);
	}

	public UserInfoBase getUserInfoBase() {
		return getUserInfo();
	}

	public void setUserInfoBase(UserInfoBase userInfoBase) {
		setUserInfo(userInfoBase);
	}

	public UserInfoBase getCurrentUser() {
		return getUserInfo();
	}

	public Clazz getDefaultClazz() {
		return defaultClazz;
	}

	public Clazz getClazz() {
		return defaultClazz;
	}

	public void setDefaultClazz(Clazz defaultClazz) {
		this.defaultClazz = defaultClazz;
	}

	public void setClassList(List<Clazz> classList) {
		this.classList = classList;
	}

	public SchoolDetail getChosenSchool() {
		return chosenSchool;
	}

	public void setChosenSchool(SchoolDetail chosenSchool) {
		this.chosenSchool = chosenSchool;
	}

	public List<ServiceDetail> getServiceDetailList() {
		return serviceDetailList;
	}

	public void setServiceDetailList(List<ServiceDetail> serviceDetailList) {
		this.serviceDetailList = serviceDetailList;
	}

	public ServiceDetail getServiceDetail() {
		return serviceDetail;
	}

	public void setServiceDetail(ServiceDetail serviceDetail) {
		this.serviceDetail = serviceDetail;
	}

	/** 书城选择的年级；未选过时为"全部"（年级 0），书城列表据此筛选。 */
	public Grade getGrade() {
		if (grade == null) {
			grade = new Grade();
			grade.setGradeName(getString(com.caldario.epaper.AppResources.StringRes.grade_all));
		}
		return grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	public List<EpaperInfo> getEpaperInfoList() {
		return epaperInfoList;
	}

	public void setEpaperInfoList(List<EpaperInfo> epaperInfoList) {
		this.epaperInfoList = epaperInfoList;
	}
}
