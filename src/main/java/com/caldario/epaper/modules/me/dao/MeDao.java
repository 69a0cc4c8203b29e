/*
 * Gives the rest of the app one shared entry point for user-profile features. Most methods pass
 * their arguments straight to MeRequest along with the caller's RequestCallback. A few wrap that
 * callback so they can work on the result first. The service-list path runs in three steps: fetch
 * the service state from the server, merge per-item flags from the SharedPrefCache copy, then
 * choose the current service detail. Each step stores its result on EApplication and in the cache.
 * Other methods save OAuth verify info for HttpRequest, cache listening-work answers, filter class
 * lists, read study records from the local database and show point-award toasts.
 */
package com.caldario.epaper.modules.me.dao;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.bean.MCToken;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.Service;
import com.caldario.epaper.modules.me.bean.ServiceDetail;
import com.caldario.epaper.modules.me.bean.ServiceInfo;
import com.caldario.epaper.modules.me.dao.db.db.StudyRecordDB;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.CWSys;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilelib.utils.TaskExecutor;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no per-request state; its only field is the shared instance, so every result reaches the
 * caller through callbacks, SharedPrefCache or EApplication.
 */
public class MeDao {
    
    /**
     * Private so that getInstance is the only way to obtain a MeDao.
     */
    private MeDao(){
        
    }
    /**
     * Static and shared by all callers; syncInit creates it on first use and release sets it back
     * to null.
     */
    private static MeDao instance;
    
    /**
     * The unlocked null check keeps the lock out of the common path; only a call that finds no
     * instance goes into syncInit.
     */
    public static MeDao getInstance() {
        if (instance == null)
            syncInit();
        return instance;
    }
    
    private static synchronized void syncInit() { 
        // Checks again under the class lock, so two threads that both saw null before locking
        // still create only one MeDao.
        if (instance == null) {
            instance = new MeDao();
        } 
    }
    
    public void registerUser(String phoneNum, String password, String userName, String gradeName, String className, String schoolName, String checkCode, RequestCallback rc){
        MeRequest.registerUser(phoneNum, password, userName, gradeName, className, schoolName, checkCode, rc);
    }
    
    public void updateUserToken(String openId, RequestCallback rc){
        MeRequest.updateToken(openId, rc);
    }
    
    /**
     * Unlike the other forwarders, results and errors go through the supplied ServerErrorHandler
     * rather than a RequestCallback.
     */
    public void getIssued(Context context, String currTime, String date,
	    String flush, ServerErrorHandler errorAlert) {
	MeRequest.getIssued(context, currTime, date, flush, errorAlert);
    }
    
    public void getUserToken(EApplication context, String embSchId, String checkCode, RequestCallback rc){
        MeRequest.getUserToken(context, embSchId, checkCode, rc);
    }
    
    public void getTokenByCode(String appId, String code, String svrtype, int schoolId, RequestCallback rc){
        MeRequest.getTokenByCode(appId, code, svrtype, schoolId, rc);
    }

    public void getTokenByOpenId(String appId, String openId, String token, String expiresIn, String refreshToken, String svrType, RequestCallback rc){
        MeRequest.getTokenByOpenId(appId, openId, token, expiresIn, refreshToken, svrType, rc);
    }

    public void getUserIdByPhone(int userType, String phoneNum, RequestCallback rc){
        MeRequest.getUserIdByPhone(userType, phoneNum, rc);
    }
    
    public void getBindInfo(EApplication context, String embSchId, String vCode, RequestCallback rc){
        MeRequest.getBindInfo(embSchId, vCode, rc);
    }
    
    /**
     * Builds request credentials from a fresh MCToken. The caller's openId becomes the client id,
     * while the token's own open id goes into the separate openId field.
     */
    public void setVerifyInfo(MCToken mcToken, String openId){
	BaseRequest.VerifyInfo verifyInfo = new BaseRequest.VerifyInfo();
	verifyInfo.setAccessToken(mcToken.getAccessToken());
	verifyInfo.setClientId(openId);
	verifyInfo.setClientIp(DeviceUtils.getLocalIpAddress());
	verifyInfo.setOauthVersion("2.0");
	verifyInfo.setScope("all");
	verifyInfo.setTokenType(mcToken.getTokenType());
	verifyInfo.setRefreshToken(mcToken.getRefreshToken());
	// The expiry is stored as text, so an expiry of 7200 becomes "7200".
	verifyInfo.setExpiresIn(mcToken.getExpiresIn() + "");
	verifyInfo.setOpenId(mcToken.getOpenId());
	verifyInfo.setTermType(5);
	try {
	    // Saves the credentials under a fixed key so they can be read back later; a write failure
	    // is only printed.
	    CWSys.setSharedSerializable("SHARE_KEY_VERITIFY_INFO", verifyInfo);
	} catch (IOException e) {
	    e.printStackTrace();
	}finally{
	    // Runs in finally, so HttpRequest picks up the new credentials for later requests even
	    // when saving them threw an IOException.
	    HttpRequest.setVerifyInfo(verifyInfo);
	    CWLog.e("debug", "verifyInfo updated");
	}
    }
    
    /**
     * Loads the Service cached under SHARE_KEY_SERVICE and saves the loaded object back under the
     * same key, then reports success with no argument.
     */
    public void getNewspaperBrand(final EApplication context, final long userId, final RequestCallback callBack){
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_SERVICE", new RequestCallback() {

            @Override
            public void success(Object arg) {
                Service service = (Service)arg;
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE", service);
                callBack.success();
            }

            // A two-argument load failure still reports success, so the caller carries on without
            // a cached Service.
            @Override
            public void failed(int reason, Object arg) {
                callBack.success();
            }

            @Override
            public void failed(Object arg) {
            }
            
        });
    }
    /**
     * Returns whatever String MeRequest.openExperiment gives back, and passes a fixed 1 as its
     * fifth argument.
     */
    public String openExperiment(long orderId, int channelType, int subjectId, int gradeId, RequestCallback rc){
        return MeRequest.openExperiment(orderId, channelType, subjectId, gradeId, 1, rc);
    }
    /**
     * Starts the service-list chain. The server's service state is narrowed to the entry for
     * userId, merged with cached flags in getLocalServiceDetails, and then getServiceDetail picks
     * the current item. The caller's callback fires only at the end of that chain, or when the
     * server request fails. The returned String is whatever MeRequest.serviceState returns.
     */
    public String getServiceDetails(final EApplication context, final int channelType, final long userId, final int gradeId, final RequestCallback callBack){
        return MeRequest.serviceState(channelType, userId, gradeId, new RequestCallback() {

            @Override
            public void success(Object arg) {
                // The unchecked cast expects MeRequest.serviceState to deliver a List of
                // ServiceInfo; any other type throws ClassCastException here.
                List<ServiceInfo> serviceInfos = (List<ServiceInfo>)arg;
                List<ServiceDetail> serviceDetails = new ArrayList<ServiceDetail>();
                // Only the first ServiceInfo with a matching userId is used; if none matches,
                // serviceDetails stays empty.
                for(ServiceInfo serviceInfo : serviceInfos){
                    if(userId == serviceInfo.getUserId()){
                        serviceDetails = serviceInfo.getService();
                        break;
                    }
                }
                // An empty list still goes through the whole chain. In getServiceDetail it ends
                // with a null current detail, unless the cache load there reports the one-argument
                // failure.
                getLocalServiceDetails(context, serviceDetails, callBack);
            }

            @Override
            public void failed(Object arg) {
                callBack.failed(arg);
            }

            @Override
            public void failed(int reason, Object arg) {
                callBack.failed(reason, arg);
            }
            
        });
    }
    
    public void getSubjectListByGrade(int channelType, int gradeId, int userId, RequestCallback rc){
        MeRequest.getSubjectListByGrade(channelType, gradeId, userId, rc);
    }
    
    /**
     * 更新本地期刊数据，并保存到EApplication中
     * @param context EApplication全局对象
     * @param serviceDetails 服务期刊列表
     * @param callBack  回调
     */
    private void getLocalServiceDetails(final EApplication context, final List<ServiceDetail> serviceDetails, final RequestCallback callBack){
        // Whatever the cache load returns, the server list is stored on EApplication, saved as the
        // new cached list and handed to getServiceDetail. Only the success path first copies flags
        // over from the cached copy.
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_SERVICE_DETAIL_LIST", new RequestCallback() {

            @Override
            public void success(Object arg) {
                // Nothing cached yet (first run) counts as an empty cache.
                List<ServiceDetail> localServiceDetails = arg != null ? (List<ServiceDetail>)arg : new ArrayList<ServiceDetail>();
                // indexOf matches by ServiceDetail.equals, so each server object keeps its own
                // fields and only takes the user's local flags from its cached twin.
                for(ServiceDetail serviceDetailNet : serviceDetails){
                    //比较从服务器中获取的数据和本地缓存中的数据
                    int position = localServiceDetails.indexOf(serviceDetailNet);
                    if(position!=-1 && position < localServiceDetails.size()){
                        ServiceDetail serviceDetailLocal = localServiceDetails.get(position);
                        // For a service that has not expired, only the selection and sign flags
                        // carry over, so a deleted mark in the cache is dropped. For an expired
                        // one the deleted flag is kept as well. Example: a cached item marked
                        // deleted and selected comes back from the server not expired; it keeps
                        // selected, but its deleted flag stays whatever the server object carried.
                        if(!serviceDetailNet.isbExpired()){
                            serviceDetailNet.setSelect(serviceDetailLocal.isSelect());
                            serviceDetailNet.setSign(serviceDetailLocal.getSign());
                        }else{
                            serviceDetailNet.setDeleted(serviceDetailLocal.isDeleted());
                            serviceDetailNet.setSelect(serviceDetailLocal.isSelect());
                            serviceDetailNet.setSign(serviceDetailLocal.getSign());
                        }
                    }
                }
                // The server list, not the cached one, becomes the stored list, so cached items
                // missing from the server response disappear.
                context.setServiceDetailList(serviceDetails);
                // The cast throws ClassCastException if the list object from serviceState is not
                // Serializable.
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_LIST", (Serializable) serviceDetails);
                getServiceDetail(context, serviceDetails, callBack);
            }

            @Override
            public void failed(int reason, Object arg) {
                context.setServiceDetailList(serviceDetails);
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_LIST", (Serializable) serviceDetails);
                getServiceDetail(context, serviceDetails, callBack);
            }

            @Override
            public void failed(Object arg) {
                context.setServiceDetailList(serviceDetails);
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_LIST", (Serializable) serviceDetails);
                getServiceDetail(context, serviceDetails, callBack);
            }
            
        });
        
    }
    /**
     * 验证服务期刊列表是否符合阅读器资源。比较此期刊ID所对应的阅读器资源是否存在
     */
    private void setAddBookServiceDetails(final EApplication context, final List<ServiceDetail> serviceDetails, final RequestCallback callBack){
	
	// Caches in the exist-list only the services not marked deleted, copying the selection flag
	// from any equal cached entry, then goes on to getServiceDetail with the full list. When the
	// load fails, the full list is saved instead, deleted items included.
	SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_SERVICE_DETAIL_EXIST_LIST", new RequestCallback() {

	    @Override
	    public void success(Object arg) {
		List<ServiceDetail> serviceDetailList = (List<ServiceDetail>) arg;
		List<ServiceDetail> notDeletedServiceDetails = (List<ServiceDetail>) new ArrayList<ServiceDetail>();
		//过滤掉已删除的报刊
		for(ServiceDetail serviceDetail : serviceDetails){
		    if(!serviceDetail.isDeleted()){
			notDeletedServiceDetails.add(serviceDetail);
		    }
		}
		//查找未被删除的报刊中阅读器存在的数据并更新状态
		for(ServiceDetail notDeletedServiceDetail : notDeletedServiceDetails){
		    // Looks up each kept service by ServiceDetail.equals in the cached exist-list, so only
		    // its selection flag changes.
		    int position = serviceDetailList.indexOf(notDeletedServiceDetail);
		    if(position!=-1){
			notDeletedServiceDetail.setSelect(serviceDetailList.get(position).isSelect());
		    }
		}
		SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_EXIST_LIST", (Serializable) notDeletedServiceDetails);
		
		// Passes on the unfiltered list, so getServiceDetail still sees deleted services, though
		// its fallbacks skip them.
		getServiceDetail(context, serviceDetails, callBack);
	    }

	    @Override
	    public void failed(int reason, Object arg) {
		SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_EXIST_LIST", (Serializable) serviceDetails);
		getServiceDetail(context, serviceDetails, callBack);
	    }

	    @Override
	    public void failed(Object arg) {
		SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL_EXIST_LIST", (Serializable) serviceDetails);
		getServiceDetail(context, serviceDetails, callBack);
	    }
	});
	
    }
    
    
    /**
     * Chooses the current service detail. It keeps the previously cached one if an equal item is
     * still in the list; otherwise it takes the first item not marked deleted, otherwise null. The
     * choice is stored on EApplication and in the cache. Every branch ends in
     * callBack.success(serviceDetails), so a cache problem never reaches the caller as a failure.
     */
    private void getServiceDetail(final EApplication context, final List<ServiceDetail> serviceDetails, final RequestCallback callBack){
        SharedPrefCache.getInstance().loadSerializable("SHARE_KEY_SERVICE_DETAIL", new RequestCallback() {

            @Override
            public void success(Object arg) {
                int position = -1;
                if(null!=serviceDetails && !serviceDetails.isEmpty()){
                    // indexOf compares the cached detail with list items by equals. The else
                    // branch stores the list's own instance, so the current detail takes on the
                    // fresh server fields and the merged flags.
                    position = serviceDetails.indexOf(arg);
                    if(position == -1){
                        // Example: the cached detail is no longer offered and the list is [A
                        // deleted, B, C], so B becomes current. If every item is deleted, the
                        // current detail becomes null.
                        for(ServiceDetail serviceDetail : serviceDetails){
                            if(!serviceDetail.isDeleted()){
                                context.setServiceDetail(serviceDetail);
                                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL", serviceDetail);
                                callBack.success(serviceDetails);
                                return;
                            }
                        }
                        context.setServiceDetail(null);
                        SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL", (ServiceDetail) null);
                        callBack.success(serviceDetails);
                        return;
                    }else{
                        context.setServiceDetail(serviceDetails.get(position));
                        SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL", serviceDetails.get(position));
                        callBack.success(serviceDetails);
                        return;
                    }
                }
                // Reached only for a null or empty list, where there is nothing to select.
                context.setServiceDetail(null);
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL", (ServiceDetail) null);
                callBack.success(serviceDetails);
            }

            @Override
            public void failed(Object arg) {
                // A one-argument load failure leaves both EApplication and the cache as they were,
                // and only reports the list.
                callBack.success(serviceDetails);
            }

            @Override
            public void failed(int reason, Object arg) {
                // Uses the same first-not-deleted fallback as the no-match case. It needs its own
                // null check because this path skips the emptiness test.
                if(null!=serviceDetails){
                    for(ServiceDetail serviceDetail : serviceDetails){
                        if(!serviceDetail.isDeleted()){
                            context.setServiceDetail(serviceDetail);
                            SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL", serviceDetail);
                            callBack.success(serviceDetails);
                            return;
                        }
                    }
                }
                context.setServiceDetail(null);
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_SERVICE_DETAIL", (ServiceDetail) null);
                callBack.success(serviceDetails);
            }
            
        });
    }
    
    public void getSchoolInfo(RequestCallback rc){
	MeRequest.getSchoolInfo(rc);
    }
    
    public void getUserInfoBase(String userId, RequestCallback rc){
        MeRequest.getUserInfoBase(rc, userId);
    }
    
    public void getMyStudyRecord(int userId, int pageIndex, int pageSize, int gradeId, RequestCallback rc){
        MeRequest.getMyStudyRecord(userId, pageIndex, pageSize, gradeId, rc);
    }
    
    public void getListenWorkCorrect(final String doWorkId, final RequestCallback callBack){
        MeRequest.getListenWorkCorrect(doWorkId, new RequestCallback() {

            @Override
            public void success(Object arg) {
                // Caches the answer per work under a key ending in doWorkId before forwarding the
                // raw result. String.valueOf turns a null result into the text "null".
                SharedPrefCache.getInstance().saveSerializable("SHARE_KEY_LISTEN_SPEAK_WORK_CORRECT_ANSWER" + doWorkId, String.valueOf(arg));
                callBack.success(arg);
            }

            @Override
            public void failed(Object arg) {
                callBack.failed(arg);
            }

            @Override
            public void failed(int reason, Object arg) {
                callBack.failed(reason, arg);
            }
            
        });
    }
    
    public void queryMyStudyRecord(final int isOnline, final RequestCallback callBack){
        // Runs the database read in a task posted to TaskExecutor with a 10 ms delay, so the
        // callback fires later from that task, not inside this call.
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                // isOnline is passed through unchanged as the filter for
                // StudyRecordDB.queryAllWorkList.
                List<Answer> answers = StudyRecordDB.queryAllWorkList(isOnline);
                // With no callback, the query still runs and its result is thrown away.
                if(null!=callBack){
                    callBack.success(answers);
                }
            }
        }, 10);
    }
    
    public void getDoWorkReport(int structureType, String doWorkId, RequestCallback rc){
        MeRequest.getDoWorkReport(structureType, doWorkId, rc);
    }
    
    
    public void updateUserInfo(String userInfo ,RequestCallback rc){
        MeRequest.updateUserInfo(userInfo, rc);
    }
    
    public void updateUserName(String realName, RequestCallback rc){
        MeRequest.updateUserName(realName, rc);
    }
    
    public void updateUserBgInfo(String fileIds,boolean isDefault ,RequestCallback rc){
        MeRequest.updateUserBgInfo(fileIds, isDefault ,rc);
    }
    
    public void joinClassByApplyCode(int userId, String applyCode, RequestCallback callBack){
        MeRequest.joinClassByApplyCode(userId, applyCode, callBack);
    }
    
    public void getClassList(int userId, RequestCallback callBack){
        MeRequest.getClassList(userId, new RequestCallback() {
            
            @Override
            public void success(Object arg) {
                List<Clazz> classList = (List<Clazz>)arg;
                // The same list object is forwarded after being handed to
                // DataFormatUtils.removeInvalidClasses; no copy is made here.
                DataFormatUtils.removeInvalidClasses(classList);
                callBack.success(classList);
            }
            
            @Override
            public void failed(Object arg) {
                callBack.failed(arg);
            }
            
            @Override
            public void failed(int reason, Object arg) {
                callBack.failed(reason, arg);
            }
        });
    }
    
    
    public void getClassListByTeacherPhoneNum(int gradeId, String teacherPhoneNum,RequestCallback callBack){
        // Only casts the result to a Clazz list and forwards it; unlike getClassList, it does not
        // call removeInvalidClasses.
        MeRequest.getClassListByTeacherPhoneNum(gradeId, teacherPhoneNum, new RequestCallback(){
            @Override
            public void success(Object arg) {
                List<Clazz> classList = (List<Clazz>)arg;
                callBack.success(classList);
            }
            
            @Override
            public void failed(Object arg) {
                callBack.failed(arg);
            }
            
            @Override
            public void failed(int reason, Object arg) {
                callBack.failed(reason, arg);
            }
        });
    }
    
    public void joinClassById(int classId, int userType, long bindId, long collegeId, RequestCallback callBack){
        // Forwards every outcome unchanged, so it behaves like passing callBack straight to
        // MeRequest.
        MeRequest.joinClassById(classId, userType, bindId, collegeId, new RequestCallback(){
            @Override
            public void success(Object arg) {
                callBack.success(arg);
            }
            
            @Override
            public void failed(Object arg) {
                callBack.failed(arg);
            }
            
            @Override
            public void failed(int reason, Object arg) {
                callBack.failed(reason, arg);
            }
        });
    }
    
    public void getClassMember(int classId, long bindId, int gradeId, int page, RequestCallback callBack){
        MeRequest.getClassMembers(classId, bindId, gradeId, page, new RequestCallback(){
            @Override
            public void success(Object arg) {
                // Casts to a raw List only, leaving the element type to the caller.
                List classMembers = (List)arg;
                callBack.success(classMembers);
            }
            
            @Override
            public void failed(Object arg) {
                callBack.failed(arg);
            }
            
            @Override
            public void failed(int reason, Object arg) {
                callBack.failed(reason, arg);
            }
        });
    }
    
    public void getClassDetail(int gradeId, long bindId, RequestCallback callBack){
        MeRequest.getClassDetail(gradeId, bindId, new RequestCallback(){
            @Override
            public void success(Object arg) {
                // A result that is not a Clazz throws ClassCastException inside this callback
                // instead of reaching the caller.
                Clazz clazz = (Clazz)arg;
                callBack.success(clazz);
            }
            
            @Override
            public void failed(Object arg) {
                callBack.failed(arg);
            }
            
            @Override
            public void failed(int reason, Object arg) {
                callBack.failed(reason, arg);
            }
        });
    }
    
    public void BindPhone(String accessToken, String phone, String smsverityCode,
            String password, RequestCallback rc){
        MeRequest.BindPhone(accessToken, phone, smsverityCode, password, rc);
    }
    
    public void reSetPSW(String accessToken, String phone, String password, String smsverityCode,
            String verifyType, String userId, RequestCallback rc){
        MeRequest.reSetPSW( accessToken, phone, password, smsverityCode, verifyType, userId, rc);
    }
    
    public void ValidSmsVerityCode(String accessToken, String phone, String smsverityCode,
            String verifyType,RequestCallback rc){
        MeRequest.ValidSmsVerityCode( accessToken, phone, smsverityCode, verifyType, rc);
    }
    
    public void ModifyPhone(int userId,String phone,RequestCallback rc){
        MeRequest.ModifyPhone( userId, phone, rc);
    }
    
    public void getSmsVerityCode(String accessToken, String phone, String smsverityCode,
            String verifyType,RequestCallback rc){
        MeRequest.getSmsVerityCode( phone, smsverityCode, verifyType, rc);
    }
    
    public void getClassInfoByApplyCode(int userId, String applyCode, RequestCallback callBack){
        MeRequest.getClassInfoByApplyCode(userId, applyCode, callBack);
    }
    
    public void getMyWrongQuestion(String openUserId, RequestCallback callBack){
        MeRequest.getMyWrongQuestion(openUserId, callBack);
    }
    
    public void verifyPossword(String password, RequestCallback callBack){
        MeRequest.verifyPossword(password, callBack);
    }
    
    public String modifyPossword(String oldPassword, String newPassword, RequestCallback callBack){
        return MeRequest.modifyPossword(oldPassword, newPassword, callBack);
    }
    
    public String getServices(int collegeId, int gradeId, RequestCallback callBack){
        return MeRequest.getServices(collegeId, gradeId, callBack);
    }
    
    public void getServicePirce(int collegeId, int gradeId, RequestCallback callBack){
        MeRequest.getServicePirce(collegeId, gradeId, callBack);
    }
    public void release(){
        // Only drops the shared reference. The next getInstance builds a new MeDao, and references
        // already held keep working, since the class has no other state to lose.
        instance = null;
    }

    public void addFeedbackLog(int userId, String phoneModel, String isConnect, String phoneVersion,
	    String phoneSdk, int isRoot, String description, String pics, RequestCallback callBack) {
	MeRequest.addFeedbackLog(userId, phoneModel, isConnect, phoneVersion, phoneSdk, isRoot, description, pics, callBack);
    }

    public void getUserInforDetail(RequestCallback callBack) {
	MeRequest.getUserInforDatile(callBack);
    }
    
    /**
     * 排行榜
     */
    public void getUserPointRank(String date, int rankType, RequestCallback callBack){
	MeRequest.getUserPointRank(date, rankType, callBack);
    }
    
    public void addPoint(String type, String objectTypeId, String integralKey,  String integral, RequestCallback callBack){
	// Uses the caller's callback; the four-argument overload below reports to the user with toasts
	// instead.
	MeRequest.addPoint(type, objectTypeId, integralKey,  integral, callBack);
    }
    
    public void addPoint(final String type, final String objectTypeId,final String integralKey,final String integral){
	// Awards points and tells the user by toast, not through a callback. integralKey must not be
	// null, because every outcome calls equals on it.
	MeRequest.addPoint(type, objectTypeId, integralKey, integral, new RequestCallback() {
	    
	    @Override
	    public void success(Object arg) {
		// The default text covers every key except work submission and the two share keys. Those
		// three add the awarded count taken from arg, so arg 10 with TYPE_TOP gives "分享成功\n+10积分".
		String content = "积分成功";
		if(integralKey.equals(RecordTypes.TYPE_WORK)){
		    content = "提交作业成功\n+"+ arg +"积分";
		}else if(integralKey.equals(RecordTypes.TYPE_RECORD) || integralKey.equals(RecordTypes.TYPE_TOP)){
		    content = "分享成功\n+"+ arg +"积分";
		}
		SpannableString spannableString = new SpannableString(content);
		// 默认提示中没有 "+"，只在含积分数时着色
		int plusIndex = content.indexOf("+");
		if(plusIndex >= 0){
		    // The span covers the "+" and the whole point count after it; for "提交作业成功\n+5积分" the "+"
		    // is at index 7, so indices 7 to 9 ("+5") are colored.
		    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52CC8F")), plusIndex, plusIndex + 1 + String.valueOf(arg).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// Shown through the application-wide EApplication instance, not a caller-supplied context,
		// with the success icon next to the styled text.
		ToastUtil.INSTANCE.toastCenter(EApplication.getInstance(), spannableString, com.caldario.epaper.R.drawable.ic_success);
		System.out.println("Share medao==>> 成功："+ content);
	    }
	    
	    @Override
	    public void failed(Object arg) {
		// On failure, only the share keys still show the share-success toast, so sharing is
		// confirmed even when no points were added. Other keys show nothing.
		if(integralKey.equals(RecordTypes.TYPE_RECORD) || integralKey.equals(RecordTypes.TYPE_TOP)){
		    ToastUtil.INSTANCE.toastCenterSuccess(EApplication.getInstance().getResources().getString(com.caldario.epaper.R.string.share_success));
    		}
	    }
	    
	    @Override
	    public void failed(int reason, Object arg) {
		// The two-argument failure follows the same rule as the one-argument one; the reason code
		// is not examined.
		if(integralKey.equals(RecordTypes.TYPE_RECORD) || integralKey.equals(RecordTypes.TYPE_TOP)){
		    ToastUtil.INSTANCE.toastCenterSuccess(EApplication.getInstance().getResources().getString(com.caldario.epaper.R.string.share_success));
		}
	    }
	});	
    }
    
    
    /**
     * 跟读播放退出
     */
    public void toRefPlayState(int playState, String objectTypeId, RequestCallback callBack){
	// Forwards the play state and object id straight to MeRequest with the caller's callback.
	MeRequest.toRefPlayState(playState, objectTypeId, callBack);
    }
}
