/*
 * Builds and starts the intents that open the app's screens. Almost every method asks the
 * inherited buildIntent for an intent aimed at its target class with a go-back id, attaches its
 * arguments as extras under string keys, then starts it, with startActivityForResult whenever the
 * caller needs a reply in onActivityResult. The keys are plain literals reused with different
 * meanings and value types per screen, so each receiver must read exactly what its launcher wrote.
 * The three Cordova launchers wait for ZipPackageUtils.checkLocalPackages and open their screen
 * only in its success callback, after clearing progress and checking isActivityOpen.
 */
package com.caldario.epaper.modules.me.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.cordva.html.TimeNewsActivity;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.ModuleContent;
import com.caldario.epaper.modules.evaluate.ui.RankingActivity;
import com.caldario.epaper.modules.exam.ExamActivity;
import com.caldario.epaper.modules.interactivetutorial.InteractiveTutorialCordovaActivity;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.ui.AboutActivity;
import com.caldario.epaper.modules.me.ui.BindPhoneActivity;
import com.caldario.epaper.modules.me.ui.BuyServiceActivity;
import com.caldario.epaper.modules.me.ui.ChooseSchoolActivity;
import com.caldario.epaper.modules.me.ui.ClassListActivity;
import com.caldario.epaper.modules.me.ui.FAQActivity;
import com.caldario.epaper.modules.me.ui.IssueRespActivity;
import com.caldario.epaper.modules.me.ui.JoinClassActivity;
import com.caldario.epaper.modules.me.ui.LearnRecordH5Activity;
import com.caldario.epaper.modules.me.ui.LoadingFileActivity;
import com.caldario.epaper.modules.me.ui.MineGradeActivity;
import com.caldario.epaper.modules.me.ui.MinePointActivity;
import com.caldario.epaper.modules.me.ui.ModifyMyPhoneActivity;
import com.caldario.epaper.modules.me.ui.ModifyPasswordActivity;
import com.caldario.epaper.modules.me.ui.MyInfoActivity;
import com.caldario.epaper.modules.me.ui.MyServicesActivity;
import com.caldario.epaper.modules.me.ui.MyWrongQuesActivity;
import com.caldario.epaper.modules.me.ui.NetTestActivity;
import com.caldario.epaper.modules.me.ui.OfflineCatalogActivity;
import com.caldario.epaper.modules.me.ui.OnlineServiceActivity;
import com.caldario.epaper.modules.me.ui.PointRuleActivity;
import com.caldario.epaper.modules.me.ui.RegistRecodActivity;
import com.caldario.epaper.modules.me.ui.ResetPasswordActivity;
import com.caldario.epaper.modules.me.ui.ServicesActivity;
import com.caldario.epaper.modules.me.ui.SettingActivity;
import com.caldario.epaper.modules.me.ui.StudyRecordActivity;
import com.caldario.epaper.modules.me.ui.UpdateUserNameActivity;
import com.caldario.epaper.modules.me.ui.WipeCacheActivity;
import com.caldario.epaper.modules.me.ui.clazz.ChangeClassActivity;
import com.caldario.epaper.modules.me.ui.clazz.ClassDetailActivity;
import com.caldario.epaper.modules.me.ui.clazz.ClassMemberActivity;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerCordovaActivity;
import com.caldario.epaper.modules.onlineanswer.OnlineAnswerResultActivity;
import com.caldario.epaper.ui.BaseFragment;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.ui.NewLoginActivity;
import com.caldario.epaper.ui.SplashActivity;
import com.caldario.epaper.util.ZipPackageUtils;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.ui.BaseActivity;
import com.caldario.mobilelib.utils.ActivityStack;
import com.caldario.mobilelib.utils.BaseJumpManager;
import com.caldario.mobilelib.utils.JumpManager;
import com.caldario.mobilelib.utils.ToastUtil;
import com.caldario.mobilepay.bean.PayDetail;
import com.caldario.mobilepay.ui.EMainActivity;

import java.util.ArrayList;

/**
 * 跳转类工具
 */
public class ActivityLauncher extends BaseJumpManager {

    /**
     * Looks cls up in the shared ActivityStack and answers false for a null class. The
     * package-check callbacks below call it after clearing progress, so when their Cordova screen
     * is already on the stack they return without starting a second instance.
     */
    private static boolean isActivityOpen(Class cls) {
        if (cls != null) {
            return ActivityStack.getInstance().containsActivity(cls);
        }
        return false;
    }

    public static void startOfflineCatalog(Activity activity, ArrayList<DownLoadInfo> extraObj, String extraStr, int goBackId, int extraId) {
        // The download list goes in as a single ArrayList extra, and extraId lands under
        // INTENT_FLAG_SERVICE_ID, the key the Cordova launchers also use for the service id, so
        // the receiver must read each with the getter matching the type written here.
        Intent intent = buildIntent(goBackId, activity, OfflineCatalogActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ_LIST", extraObj);
        intent.putExtra("INTENT_FLAG_STR", extraStr);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", extraId);
        activity.startActivity(intent);
    }

    public static void startLoadingFile(Activity activity, int goBackId) {
        // Carries no extras beyond whatever buildIntent sets, and expects no result.
        Intent intent = buildIntent(goBackId, activity, LoadingFileActivity.class);
        activity.startActivity(intent);
    }

    public static void startServices(int goBackId, Activity activity, int requestCode) {
        // Started for a result, so requestCode comes back to this activity's onActivityResult when
        // ServicesActivity finishes; startMyServices follows the same pattern.
        Intent intent = buildIntent(goBackId, activity, ServicesActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startMyServices(int goBackId, Activity activity, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, MyServicesActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startMineGrade(int goBackId, Activity activity) {
        // No extras and no result; the caller only chooses the go-back id, as in startMinePoint,
        // startPointRule and startIssueResp.
        Intent intent = buildIntent(goBackId, activity, MineGradeActivity.class);
        activity.startActivity(intent);
    }


    public static void startMinePoint(int goBackId, Activity activity) {
        Intent intent = buildIntent(goBackId, activity, MinePointActivity.class);
        activity.startActivity(intent);
    }

    public static void startPointRule(int goBackId, Activity activity) {
        Intent intent = buildIntent(goBackId, activity, PointRuleActivity.class);
        activity.startActivity(intent);
    }


    public static void startIssueResp(int goBackId, Activity activity) {
        Intent intent = buildIntent(goBackId, activity, IssueRespActivity.class);
        activity.startActivity(intent);
    }

    public static void startChooseSchool(int goBackId, Activity activity, int type, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, ChooseSchoolActivity.class);
        // type travels under INTENT_FLAG_TYPE, a key that other launchers here reuse for class
        // role, login source, bind level and role id.
        intent.putExtra("INTENT_FLAG_TYPE", type);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startSetting(Activity activity, int goBackId, int requestCode, int jumpSource) {
        Intent intent = buildIntent(goBackId, activity, SettingActivity.class);
        // jumpSource is stored under INTENT_FLAG_SETTING_JUMP_SOURCE, the same key startMain
        // writes, so both screens find it under one key.
        intent.putExtra("INTENT_FLAG_SETTING_JUMP_SOURCE", jumpSource);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWipeCache(Activity activity, int goBackId, int requestCode) {
        // Result-bearing launch; the caller gets requestCode back after WipeCacheActivity
        // finishes.
        Intent intent = buildIntent(goBackId, activity, WipeCacheActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startLogin(Activity activity) {
        // The go-back id is fixed at 0 rather than taken from the caller, as in startReloginSplash
        // and the Cordova launchers.
        Intent intent = buildIntent(0, activity, NewLoginActivity.class);
        activity.startActivity(intent);
    }

    public static void startReloginSplash(Activity activity) {
        Intent intent = buildIntent(0, activity, SplashActivity.class);
        // SplashActivity gets a boolean ACTION_KEY_RELOGIN set to true; a receiver reading it with
        // getBooleanExtra and a false default can tell this launch from a normal start.
        intent.putExtra("ACTION_KEY_RELOGIN", true);
        activity.startActivity(intent);
    }

    public static void startAbout(Activity activity) {
        // Unlike most launchers here, the go-back id is always AppResources.StringRes.go_back
        // instead of a caller argument.
        Intent intent = buildIntent(AppResources.StringRes.go_back, activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    public static void startOnlineService(Activity activity, int goBackId, String url, String title) {
        // URL and title use the INTENT_STRING_URL and INTENT_STRING_TITLE keys, shared with
        // startFaq, whereas startLearnRecordH5 uses INTENT_FLAG_URL and INTENT_FLAG_TITLE; a
        // receiver must read the matching pair.
        Intent intent = buildIntent(goBackId, activity, OnlineServiceActivity.class);
        intent.putExtra("INTENT_STRING_URL", url);
        intent.putExtra("INTENT_STRING_TITLE", title);
        activity.startActivity(intent);
    }

    public static void startLoginWithCredentials(Activity activity, int goBackId, String phone, String pwd, int loginSource) {
        // Prefills the login screen: phone goes under INTENT_FLAG_STR, the password under
        // INTENT_FLAG_PSW and loginSource under INTENT_FLAG_TYPE.
        Intent intent = buildIntent(goBackId, activity, NewLoginActivity.class);
        intent.putExtra("INTENT_FLAG_STR", phone);
        intent.putExtra("INTENT_FLAG_PSW", pwd);
        intent.putExtra("INTENT_FLAG_TYPE", loginSource);
        // The request code is NewLoginActivity.loginMode, not a caller argument, so the caller's
        // onActivityResult must compare against that field.
        activity.startActivityForResult(intent, NewLoginActivity.loginMode);
    }

    public static void startMyInfoFromFragment(Fragment fragment, int goBackId, int requestCode) {
        // Uses the fragment's host activity as context and starts through the fragment, so the
        // result is delivered to the fragment's own onActivityResult; getActivity returns null
        // while the fragment is detached, so it must be attached when this runs.
        Intent intent = buildIntent(goBackId, fragment.getActivity(), MyInfoActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startModifyPhone(Activity activity, int goBackId, String phone) {
        Intent intent = buildIntent(goBackId, activity, ModifyMyPhoneActivity.class);
        // Here INTENT_FLAG_STR holds the current phone number; startResetPassword uses the same
        // key for the phone plus INTENT_FLAG_SMS for the verification code.
        intent.putExtra("INTENT_FLAG_STR", phone);
        activity.startActivity(intent);
    }

    public static void startResetPassword(Activity activity, int goBackId, String phone, String smsCode) {
        Intent intent = buildIntent(goBackId, activity, ResetPasswordActivity.class);
        intent.putExtra("INTENT_FLAG_STR", phone);
        intent.putExtra("INTENT_FLAG_SMS", smsCode);
        activity.startActivity(intent);
    }

    /**
     * 班级列表
     */
    public static void startClassList(Activity activity, int goBackId, int classRole, int requestCode, String title, Clazz clazz) {
        Intent intent = buildIntent(goBackId, activity, ClassListActivity.class);
        // clazz and title are only written when non-null, so the list screen finds no extra for a
        // missing value instead of an explicit null; classRole is always written.
        if (clazz != null)
            intent.putExtra("INTENT_FLAG_OBJ", clazz);
        intent.putExtra("INTENT_FLAG_TYPE", classRole);
        if (title != null)
            intent.putExtra("INTENT_FLAG_STR", title);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 加入班级；type 为 INTENT_FLAG_TYPE（0：加入后打开班级列表）
     */
    public static void startJoinClass(int goBackId, Activity activity, int type, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, JoinClassActivity.class);
        // The caller matches requestCode in onActivityResult to learn that the join screen has
        // finished.
        intent.putExtra("INTENT_FLAG_TYPE", type);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 班级详情
     */
    public static void startClassDetail(Activity activity, int goBackId, Clazz clazz, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, ClassDetailActivity.class);
        // The whole Clazz goes under INTENT_FLAG_OBJ; startClassMembers writes it the same way but
        // expects no result.
        intent.putExtra("INTENT_FLAG_OBJ", clazz);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 班级成员
     */
    public static void startClassMembers(Activity activity, int goBackId, Clazz clazz) {
        Intent intent = buildIntent(goBackId, activity, ClassMemberActivity.class);
        intent.putExtra("INTENT_FLAG_OBJ", clazz);
        activity.startActivity(intent);
    }

    /**
     * 切换班级
     */
    public static void startChangeClass(int goBackId, Activity activity, int classRole, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, ChangeClassActivity.class);
        // Without a Clazz the change-class screen gets only the role; startChangeClassWithClazz
        // adds the current class under INTENT_FLAG_OBJ.
        intent.putExtra("INTENT_FLAG_TYPE", classRole);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 切换班级
     */
    public static void startChangeClassWithClazz(Activity activity, int goBackId, int classRole, int requestCode, Clazz clazz) {
        Intent intent = buildIntent(goBackId, activity, ChangeClassActivity.class);
        // Same target and keys as startChangeClass; the order the extras are written in has no
        // effect on what the receiver reads.
        intent.putExtra("INTENT_FLAG_OBJ", clazz);
        intent.putExtra("INTENT_FLAG_TYPE", classRole);
        activity.startActivityForResult(intent, requestCode);
    }


    public static void startWrongQuestions(Activity activity, int goBackId, Answer answer) {
        Intent intent = buildIntent(goBackId, activity, MyWrongQuesActivity.class);
        // The Answer object travels under INTENT_FLAG_OBJ, the key other launchers use for Clazz
        // or ModuleContent, so this receiver must cast it to Answer.
        intent.putExtra("INTENT_FLAG_OBJ", answer);
        activity.startActivity(intent);
    }

    /**
     * 查看一张图片
     */
    public static void startImagePreview(Activity activity, int goBackId, String url) {
        // Wraps the single URL in a one-element list and opens the shared image browser at index
        // 0, so the browser shows that URL as its first and only image.
        ArrayList<String> images = new ArrayList<String>();
        images.add(url);
        JumpManager.openImageBrowser(activity, goBackId, images, 0);
    }

    public static void startUpdateUserName(Activity activity, int goBackId, int requestCode) {
        // Started for a result so the caller learns when the name screen closes, matched by
        // requestCode.
        Intent intent = buildIntent(goBackId, activity, UpdateUserNameActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startModifyPassword(int goBackId, Activity activity) {
        // No extras or result; the password screen is entered only with the caller's go-back id.
        Intent intent = buildIntent(goBackId, activity, ModifyPasswordActivity.class);
        activity.startActivity(intent);
    }

    public static void startTimeNews(int goBackId, Activity activity, DownLoadInfo data, Module object, int position) {
        Intent intent = buildIntent(goBackId, activity, TimeNewsActivity.class);
        // The module, download info and position go under INTENT_FLAG_OBJ,
        // INTENT_FLAG_DOWNLOAD_INFO and INTENT_FLAG_POSITION, the same keys the Cordova launchers
        // use.
        intent.putExtra("INTENT_FLAG_OBJ", object);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", data);
        intent.putExtra("INTENT_FLAG_POSITION", position);
        // setFlags replaces any flags already on the intent with FLAG_ACTIVITY_SINGLE_TOP, so if
        // TimeNewsActivity is already on top it gets the intent through onNewIntent instead of a
        // new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void startBuyService(Activity activity, int goBackId, int serviceId, int sign, int requestCode, String tip) {
        Intent intent = buildIntent(goBackId, activity, BuyServiceActivity.class);
        intent.putExtra("INTENT_FLAG_ID", serviceId);
        intent.putExtra("INTENT_FLAG_SIGN", sign);
        intent.putExtra("INTENT_FLAG_TIP", tip);
        // requestCode is also written as an extra so BuyServiceActivity can read the code it was
        // launched with, and the same value is the code returned to the caller.
        intent.putExtra("INTENT_FLAG_REQUESTCODE", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打电话的方法
     */
    public static void dialPhone(int goBackId, Activity activity, String phone) {
        // Returns without doing anything if the activity is already finishing, so no dialer is
        // opened from a closing screen.
        if (activity.isFinishing()) {
            return;
        }
        // ACTION_DIAL opens the system dialer with the number filled in and leaves placing the
        // call to the user, so no call permission is needed; the two extras ride along on this
        // system intent.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.putExtra("INTENT_FLAG_SOURCE", true);
        intent.putExtra("GO_BACK_ID", goBackId);
        // The number becomes a tel: URI by plain concatenation, e.g. phone "12345" gives
        // tel:12345, and a null phone gives tel:null.
        Uri data = Uri.parse("tel:" + phone);
        intent.setData(data);
        activity.startActivity(intent);
    }

    public static void startBindPhone(int goBackId, Activity activity, String title, String phone) {
        // Like dialPhone, bails out when the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = buildIntent(goBackId, activity, BindPhoneActivity.class);
        intent.putExtra("INTENT_FLAG_STR", title);
        // Here INTENT_FLAG_ID carries the phone as a String, while startBuyService writes an int
        // under the same key, so BindPhoneActivity must use getStringExtra.
        intent.putExtra("INTENT_FLAG_ID", phone);
        activity.startActivity(intent);
    }

    public static void startBindPhoneForResult(int goBackId, Activity activity, String title, String phone, int level, int requestCode) {
        // Same guard and extras as startBindPhone, plus level under INTENT_FLAG_TYPE and a result
        // returned under requestCode.
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = buildIntent(goBackId, activity, BindPhoneActivity.class);
        intent.putExtra("INTENT_FLAG_STR", title);
        intent.putExtra("INTENT_FLAG_ID", phone);
        intent.putExtra("INTENT_FLAG_TYPE", level);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 注册学校选择
     */
    public static void startRegistRecord(int goBackId, int type, Activity activity) {
        Intent intent = buildIntent(goBackId, activity, RegistRecodActivity.class);
        intent.putExtra("INTENT_FLAG_TYPE", type);
        activity.startActivity(intent);
    }

    /**
     * 支付
     */
    public static void startPay(int goBackId, PayDetail PayDetail, Activity activity, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, EMainActivity.class);
        // The payment details go to EMainActivity under the key PAY_DETAIL, which follows none of
        // the INTENT_FLAG naming used elsewhere here; the payment result comes back under
        // requestCode.
        intent.putExtra("PAY_DETAIL", PayDetail);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 点评
     */
    public static void startOnlineAnswer(Activity activity, ModuleContent subjectId, Module moduleObj,
                                         DownLoadInfo data, int position, int h5PageTypeSource, String workId, int id,
                                         int requestCode, BaseFragment fragment, int serviceId, WorkContents workContents) {
        // The screen opens only after ZipPackageUtils.checkLocalPackages reports back; all launch
        // work lives in the callback, which captures this method's parameters, so the intent is
        // built from the values passed to this call whenever the callback fires.
        ZipPackageUtils.checkLocalPackages(activity, new RequestCallback() {
            @Override
            public void failed(int actionId, Object result) {
                // Both failed overloads do the same: dismiss the fragment's circle progress when a
                // fragment was given, and show the no-network toast only if the device is offline,
                // so no message appears when online; any exception in that cleanup is swallowed.
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    }
                    if (!NetworkUtils.isOnline()) {
                        ToastUtil.INSTANCE.toastCenterNoNetError();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void failed(Object result) {
                try {
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    }
                    if (!NetworkUtils.isOnline()) {
                        ToastUtil.INSTANCE.toastCenterNoNetError();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void success(Object result) {
                super.success(result);
                try {
                    // The progress is dismissed before the isActivityOpen check, so the spinner
                    // clears even when the launch is skipped.
                    if (fragment != null) {
                        fragment.dismissCircleProgress();
                    }
                } catch (Exception e) {
                }
                String hashCode;
                float workScore;
                if (isActivityOpen(OnlineAnswerCordovaActivity.class))
                    return;
                // The go-back id is always 0 for this screen, whatever the caller uses elsewhere.
                Intent intent = buildIntent(0, activity, OnlineAnswerCordovaActivity.class);
                intent.putExtra("INTENT_FLAG_OBJ", subjectId);
                intent.putExtra("INTENT_FLAG_MODULE", moduleObj);
                intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", data);
                intent.putExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", h5PageTypeSource);
                intent.putExtra("INTENT_FLAG_ID", id);
                intent.putExtra("INTENT_FLAG_WORK_ID", workId);
                intent.putExtra("INTENT_FLAG_POSITION", position);
                intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
                // When workContents is null the checked resource falls back to an empty string and
                // the score to 0, so both extras are always present; e.g. a null workContents
                // sends "" and 0.0f.
                hashCode = (workContents != null) ? workContents.getCheckedResource() : "";
                workScore = (workContents != null) ? workContents.getWorkScore() : 0;
                intent.putExtra("INTENT_FLAG_CHECK_RESOURCE", hashCode);
                intent.putExtra("INTENT_FLAG_WORK_SCORE", workScore);
                // No SINGLE_TOP flag is set here, unlike startOnlineAnswerFromBase; the result
                // returns to the activity under requestCode, not to the fragment.
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * 点评
     */
    public static void startOnlineAnswerFromBase(BaseActivity activity, ModuleContent subjectId, Module moduleObj,
                                                 DownLoadInfo data, int position, int serviceId, int h5PageTypeSource,
                                                 String workId, int id, int requestCode) {
        // Same package-check flow as startOnlineAnswer, but the progress cleared is the activity's
        // download progress rather than a fragment spinner, no WorkContents extras are sent, and
        // the intent carries FLAG_ACTIVITY_SINGLE_TOP.
        ZipPackageUtils.checkLocalPackages(activity,
                new RequestCallback() {
                    @Override
                    public void failed(int actionId, Object result) {
                        // Failure paths hide the download progress and show the no-network toast
                        // only when offline, swallowing any exception.
                        try {
                            if (activity != null) {
                                activity.hideDownloadProgress();
                            }
                            if (!NetworkUtils.isOnline()) {
                                ToastUtil.INSTANCE.toastCenterNoNetError();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void failed(Object result) {
                        try {
                            if (activity != null) {
                                activity.hideDownloadProgress();
                            }
                            if (!NetworkUtils.isOnline()) {
                                ToastUtil.INSTANCE.toastCenterNoNetError();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void success(Object result) {
                        super.success(result);
                        // Download progress is hidden before the already-open check, so it clears
                        // even when the launch is skipped.
                        if (activity != null) {
                            activity.hideDownloadProgress();
                        }
                        if (isActivityOpen(OnlineAnswerCordovaActivity.class))
                            return;
                        Intent intent = buildIntent(0, activity, OnlineAnswerCordovaActivity.class);
                        intent.putExtra("INTENT_FLAG_OBJ", subjectId);
                        intent.putExtra("INTENT_FLAG_MODULE", moduleObj);
                        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", data);
                        intent.putExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", h5PageTypeSource);
                        intent.putExtra("INTENT_FLAG_ID", id);
                        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
                        intent.putExtra("INTENT_FLAG_POSITION", position);
                        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
                        // setFlags replaces any flags buildIntent set; with SINGLE_TOP an instance
                        // already at the top of the task receives the intent in onNewIntent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
    }


    /**
     * 点评结果
     */
    public static void startOnlineAnswerResult(Activity activity, int type, int workTime,
                                               String doWorkId, float workScore, float actualScore,
                                               boolean isSubjective, String id, DownLoadInfo info) {
        // Opens the result screen with the work's timing, scores and subjective flag; workScore
        // and actualScore are floats, workTime an int and id a String, so the receiver must read
        // each with the matching getter.
        Intent intent = buildIntent(0, activity, OnlineAnswerResultActivity.class);
        intent.putExtra("INTENT_FLAG_TYPE", type);
        intent.putExtra("INTENT_FLAG_WORK_TIME", workTime);
        intent.putExtra("INTENT_FLAG_DO_WORK_ID", doWorkId);
        intent.putExtra("INTENT_FLAG_WORK_SCORE", workScore);
        intent.putExtra("INTENT_FLAG_ACTUAL_SCORE", actualScore);
        intent.putExtra("INTENT_FLAG_ID", id);
        intent.putExtra("INTENT_FLAG_SUBJECTIVE", isSubjective);
        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", info);
        // The request code is fixed at 20, so callers must check for 20 in onActivityResult.
        activity.startActivityForResult(intent, 20);
    }


    /**
     * 考试
     */
    public static void startExam(Activity activity, int h5PageTypeSource, String workId, int serviceId,
                                 WorkContents workContents, int requestCode) {
        // Unlike the Cordova launchers there is no package check; the intent is built and started
        // at once with go-back id 0.
        Intent intent = buildIntent(0, activity, ExamActivity.class);
        intent.putExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", h5PageTypeSource);
        // The whole WorkContents object is sent under INTENT_FLAG_WORK_CONTENT, whereas
        // startOnlineAnswer sends only its checked resource and score.
        intent.putExtra("INTENT_FLAG_WORK_CONTENT", workContents);
        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
        activity.startActivityForResult(intent, requestCode);
    }


    public static void startFaq(int goBackId, Activity activity, String url, String title) {
        // Same INTENT_STRING_URL and INTENT_STRING_TITLE keys as startOnlineService, shown in
        // FAQActivity.
        Intent intent = buildIntent(goBackId, activity, FAQActivity.class);
        intent.putExtra("INTENT_STRING_URL", url);
        intent.putExtra("INTENT_STRING_TITLE", title);
        activity.startActivity(intent);
    }

    public static void startMyInfo(Activity activity, int goBackId, int requestCode) {
        // The activity-based twin of startMyInfoFromFragment: the result goes to this activity's
        // onActivityResult.
        Intent intent = buildIntent(goBackId, activity, MyInfoActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 学习记录
     */
    public static void startStudyRecord(int roleId, Activity activity, int goBackId, int requestCode) {
        Intent intent = buildIntent(goBackId, activity, StudyRecordActivity.class);
        // roleId is written under INTENT_FLAG_TYPE, the key other launchers use for type or class
        // role.
        intent.putExtra("INTENT_FLAG_TYPE", roleId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startLearnRecordH5(int roleId, Activity activity, int goBackId, int requestCode, String url, String title) {
        Intent intent = buildIntent(goBackId, activity, LearnRecordH5Activity.class);
        intent.putExtra("INTENT_FLAG_TYPE", roleId);
        // This screen reads its URL and title from INTENT_FLAG_URL and INTENT_FLAG_TITLE, not the
        // INTENT_STRING_ keys used by startFaq.
        intent.putExtra("INTENT_FLAG_URL", url);
        intent.putExtra("INTENT_FLAG_TITLE", title);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startNetTest(Activity activity, int goBackId) {
        Intent intent = buildIntent(goBackId, activity, NetTestActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 排行榜
     */
    public static void startRanking(int goBackId, Activity activity, String contentId, String title) {
        Intent intent = buildIntent(goBackId, activity, RankingActivity.class);
        intent.putExtra("INTENT_FLAG_CONTENTID", contentId);
        intent.putExtra("INTENT_FLAG_TITLE", title);
        // The request code is fixed at 1016 instead of a caller argument, so the caller must match
        // 1016 in onActivityResult.
        activity.startActivityForResult(intent, 1016);
    }

    public static void startMain(Activity activity, int goBackId, int requestCode, int jumpSource) {
        Intent intent = buildIntent(goBackId, activity, MainActivity.class);
        // jumpSource uses the INTENT_FLAG_SETTING_JUMP_SOURCE key that startSetting writes;
        // MainActivity is started for a result under requestCode.
        intent.putExtra("INTENT_FLAG_SETTING_JUMP_SOURCE", jumpSource);
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * 互动教程
     */
    public static void startInteractiveTutorial(BaseFragment fragment, BaseActivity activity, ModuleContent subjectId, Module moduleObj,
                                                DownLoadInfo data, int position, int serviceId, int h5PageTypeSource,
                                                String workId, int id, int requestCode) {
        // Success and the failed paths hide both the fragment circle progress and the activity
        // download progress.
        ZipPackageUtils.checkLocalPackages(activity,
                new RequestCallback() {
                    @Override
                    public void failed(int actionId, Object result) {
                        // Besides hiding progress, failures show the no-network toast only when
                        // offline, and exceptions in this cleanup are swallowed.
                        try {
                            if (fragment != null) {
                                fragment.dismissCircleProgress();
                            }
                            if (activity != null) {
                                activity.hideDownloadProgress();
                            }
                            if (!NetworkUtils.isOnline()) {
                                ToastUtil.INSTANCE.toastCenterNoNetError();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void failed(Object result) {
                        try {
                            if (fragment != null) {
                                fragment.dismissCircleProgress();
                            }
                            if (activity != null) {
                                activity.hideDownloadProgress();
                            }
                            if (!NetworkUtils.isOnline()) {
                                ToastUtil.INSTANCE.toastCenterNoNetError();
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void success(Object result) {
                        super.success(result);
                        // Both indicators are cleared before the already-open check, so they
                        // vanish even if no new tutorial screen starts.
                        if (fragment != null) {
                            fragment.dismissCircleProgress();
                        }
                        if (activity != null) {
                            activity.hideDownloadProgress();
                        }

                        if (isActivityOpen(InteractiveTutorialCordovaActivity.class))
                            return;
                        // Carries the same extras as startOnlineAnswerFromBase, but the target is
                        // InteractiveTutorialCordovaActivity and the already-open check looks for
                        // that class instead.
                        Intent intent = buildIntent(0, activity, InteractiveTutorialCordovaActivity.class);
                        intent.putExtra("INTENT_FLAG_OBJ", subjectId);
                        intent.putExtra("INTENT_FLAG_MODULE", moduleObj);
                        intent.putExtra("INTENT_FLAG_DOWNLOAD_INFO", data);
                        intent.putExtra("INTENT_FLAG_H5_PAGE_TYPE_SOURCE", h5PageTypeSource);
                        intent.putExtra("INTENT_FLAG_ID", id);
                        intent.putExtra("INTENT_FLAG_WORK_ID", workId);
                        intent.putExtra("INTENT_FLAG_POSITION", position);
                        intent.putExtra("INTENT_FLAG_SERVICE_ID", serviceId);
                        // SINGLE_TOP replaces any flags set earlier, as in
                        // startOnlineAnswerFromBase; the result returns to the activity, not to
                        // the fragment.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
    }

}
