/*
 * Static wrappers for the e-paper backend. Each method packs its arguments into a string map,
 * wraps it in a Volley-based request and hands it to the shared queue from ContextInitializer, so
 * the call returns at once and the outcome arrives later on the RequestCallback. The map carries
 * REQUEST_MODULES, set to the ServiceUrls class name, and REQUEST_ACTION, set to one ServiceUrls
 * constant; together these pick the endpoint, and the other entries are that endpoint's
 * parameters. Results reach the caller by three routes: transport failures through
 * failed(VolleyError), reported error codes through failed(int, String), and parsed replies
 * through success or failed, chosen by the module and action codes. Most methods set the response
 * target type before queueing, and each request-building method stores the request URL on the
 * callback after queueing.
 */
package com.caldario.epaper.modules.epaper.api;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caldario.epaper.modules.epaper.bean.BasePaging;
import com.caldario.epaper.modules.epaper.bean.BookCaseBean;
import com.caldario.epaper.modules.epaper.bean.CatelogBean;
import com.caldario.epaper.modules.epaper.bean.EpaperInfo;
import com.caldario.epaper.modules.epaper.bean.Module;
import com.caldario.epaper.modules.epaper.bean.NewBook;
import com.caldario.epaper.modules.epaper.bean.Result_scoce;
import com.caldario.epaper.modules.epaper.bean.SearchBookKeyNameBean;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.epaper.modules.epaper.bean.TempWorkAnswers;
import com.caldario.epaper.modules.epaper.bean.UserEpage;
import com.caldario.epaper.modules.epaper.bean.VideoExplainWorkAnswers;
import com.caldario.epaper.modules.epaper.bean.ZipPackageInfo;
import com.caldario.epaper.modules.me.bean.CheckValidBean;
import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.scan.bean.EpaperQRInfo;
import com.caldario.epaper.util.ApiRequest;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.volley.BaseRequest;
import com.caldario.libs.utils.volley.HttpRequest;
import com.caldario.mobilelib.callback.RequestCallback;
import com.caldario.mobilelib.utils.ContextInitializer;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, and every method is static and builds a fresh map, request and listener pair per
 * call. Concurrent calls therefore share nothing but the queue reached through ContextInitializer.
 */
public class EpaperApi {
    /**
     * Requests one page of products for a school and service, parsed as BasePaging of EpaperInfo.
     * Numbers become strings by appending "", so pageIndex 1 and pageSize 20 are sent as "1" and
     * "20".
     */
    public static void getEpaperInfoPage(long schoolId, long serviceId, int pageIndex, int pageSize, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        // The ServiceUrls class name, not an endpoint path, fills REQUEST_MODULES. Every method
        // here writes this key and REQUEST_ACTION before its own parameters, and the pair together
        // chooses the backend action.
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.SERVICE_PRODUCTS_BY_ID);
        map.put("schoolId", schoolId + "");
        map.put("serviceId", serviceId + "");
        map.put("pageIndex", pageIndex + "");
        map.put("pageSize", pageSize + "");
        // The Volley error listener receives transport-level failures such as timeouts, lost
        // connections or HTTP error statuses, and passes the VolleyError to the caller unchanged.
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                // This route carries a numeric code and message reported through BaseRequest,
                // separate from the VolleyError route above. Both end in the caller's failed
                // overloads.
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                // A parsed reply counts as success only when both codes are 0. Any other pair, for
                // example module 0 with action 3, is reported as failed(3, actionType), so the
                // module code itself never reaches the caller.
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        // The data-type code 2 is set on every request in this class, so changing it here alone
        // would make this endpoint parse differently from the rest.
        request.setResponseDataType(2);
        // A Gson TypeToken subclass is needed because a generic type such as
        // BasePaging<EpaperInfo> has no class literal. Methods whose target is a plain class use
        // setResponseClazz instead.
        request.setResponseType(new TypeToken<BasePaging<EpaperInfo>>() {
        }.getType());
        // Queued here and run asynchronously; the method returns before any listener fires.
        ContextInitializer.getInstance().add(request);
        // setUrl runs after add, so the URL is stored on the callback only once the request is
        // already queued.
        callback.setUrl(request.getUrl());
    }

    /**
     * Fetches the user's bookcase for one brand through SELECT_USER_BOOKCASE. The reply is a
     * single UserEpage, so a plain class suffices.
     */
    public static void getUserEpagePage(int brandId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.SELECT_USER_BOOKCASE);
        map.put("brandId", brandId + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseClazz(UserEpage.class);
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Pure alias: every argument goes unchanged to getBookCasePage, so both entry points hit
     * USER_PRODUCT_BY_KEY and parse a BookCaseBean.
     */
    public static void queryBookCase(String brandId, String grade, String serviceId, String keyWords, final int pageIndex, final int pageSize,
                                     final RequestCallback callback) {
        getBookCasePage(brandId, grade, serviceId, keyWords, pageIndex, pageSize, callback);
    }

    /**
     * 获取试卷目录
     */
    public static void getCatelogs(String packageId, String cId, Object tag, final RequestCallback callback) {
        // packageId and cId are stored as given, so a null argument becomes a null map value.
        // Numeric parameters elsewhere are concatenated with "" instead, which can never yield
        // null.
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.CATALOGUES_PACKAGE);
        map.put("packageId", packageId);
        map.put("cId", cId);
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseClazz(CatelogBean.class);
        // This overload of add also receives the caller's tag. Most methods use the untagged add;
        // only this method, getModules and submitAnswers pass a tag.
        ContextInitializer.getInstance().add(request, tag);
        callback.setUrl(request.getUrl());
    }


    /**
     * @param packageId :资源包ID
     * @param cId       :试卷ID
     */
    public static void getModules(String packageId, String cId, Object tag, final RequestCallback callback) {
        // Takes the same arguments and tagging as getCatelogs, but sends BOOK_RESOURCES and
        // expects a JSON list of Module objects.
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.BOOK_RESOURCES);
        map.put("packageId", packageId);
        map.put("cId", cId);
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<List<Module>>() {
        }.getType());
        ContextInitializer.getInstance().add(request, tag);
        callback.setUrl(request.getUrl());
    }

    /**
     * Asks RECEIVE_BOOKCHAPTERS for a brand, service and package and expects a plain list of
     * strings. packageId is already a String, so appending "" changes only a null, which is then
     * sent as the text "null".
     */
    public static void getPackageNames(int brandId, int serviceId, String packageId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.RECEIVE_BOOKCHAPTERS);
        map.put("brandId", brandId + "");
        map.put("serviceId", serviceId + "");
        map.put("packageId", packageId + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<List<String>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Pages through the user's works filtered by workType. The paging keys here are page and
     * pageSize, not pageIndex as in getEpaperInfoPage, and the server matches on these exact key
     * names.
     */
    public static void getMyWorkPage(int brandId, int page, int pageSize, int workType, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.USER_WORKS);
        map.put("brandId", brandId + "");
        map.put("page", page + "");
        map.put("pageSize", pageSize + "");
        map.put("workType", workType + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        // Each page arrives wrapped in BasePaging, the same wrapper used for products in
        // getEpaperInfoPage.
        request.setResponseType(new TypeToken<BasePaging<MyWork>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Sends the caller's version string to H5_UPDATE_URL and expects a list of ZipPackageInfo
     * entries. The version goes in unmodified, so null is stored as a null value.
     */
    public static void getZipPackages(String version, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.H5_UPDATE_URL);
        map.put("version", version);
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<List<ZipPackageInfo>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Sends workIds as one string to EWORK_READ_STATUS. However the caller joins several ids, the
     * text passes through untouched, and a null becomes "null".
     */
    public static void checkWorkIds(String workIds, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.EWORK_READ_STATUS);
        map.put("workIds", workIds + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        // The reply is parsed into a single Boolean, which is what success then receives as
        // response.
        request.setResponseClazz(Boolean.class);
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }


    /**
     * Loads catalogue data for a package and cId from CATALOGUE_INFO_V2 as an EpaperQRInfo. Unlike
     * most methods here, each of its listeners checks callback for null before calling it.
     */
    public static void getEpaperQRInfo(String packageId, String cId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.CATALOGUE_INFO_V2);
        map.put("packageId", packageId);
        map.put("cId", cId);
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.failed(error);
                }
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                if (callback != null) {
                    callback.failed(errCode, errInfo);
                }
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    if (callback != null) {
                        callback.success(response);
                    }
                } else {
                    if (callback != null) {
                        callback.failed(action, actionType);
                    }
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseClazz(EpaperQRInfo.class);
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Shares getEpaperQRInfo's endpoint, result type and null checks, and differs only by also
     * sending moduleId and versionId.
     */
    public static void getModuleQRInfo(String packageId, String cId, String moduleId, String versionId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.CATALOGUE_INFO_V2);
        map.put("packageId", packageId);
        map.put("cId", cId);
        map.put("moduleId", moduleId);
        map.put("versionId", versionId);
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.failed(error);
                }
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                if (callback != null) {
                    callback.failed(errCode, errInfo);
                }
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    if (callback != null) {
                        callback.success(response);
                    }
                } else {
                    if (callback != null) {
                        callback.failed(action, actionType);
                    }
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseClazz(EpaperQRInfo.class);
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    //    提交答案接口
    public static void submitAnswers(final String content, int workType, String tag, Class responseClazz, final RequestCallback callback) {
        // Only the two routing keys go into the map. The answers travel as the raw POST body built
        // from content, so no answer data appears as form parameters.
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        // The full submission text is embedded in this log message, so large answer payloads also
        // end up in the error log.
        String submit_operate = "提交答案阶段四" + "  请求提交作业接口 :  " + content;
        // Logs under code 101 with the tag before anything is sent, so each submission attempt
        // leaves a record even if the request later fails or never completes.
        ErrorLogReporter.getInstance().logError(101, submit_operate, tag);
        // workType 123 or 124 routes to SUBMIT_WORK_ALT. Every other value, including 0 or
        // negative numbers, uses SUBMIT_WORK.
        if (workType == 123 || workType == 124) {
            map.put("REQUEST_ACTION", ServiceUrls.SUBMIT_WORK_ALT);
        } else {
            map.put("REQUEST_ACTION", ServiceUrls.SUBMIT_WORK);
        }
        // Built as AuthRequest with Request.Method.POST given explicitly. The other methods use
        // request classes constructed without a method argument.
        AuthRequest request = new AuthRequest(Request.Method.POST, map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            // Unlike the two failure routes of this request, the success path checks callback for
            // null before each use.
            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    if (callback != null) {
                        callback.success(response);
                    }
                } else {
                    if (callback != null) {
                        callback.failed(action, actionType);
                    }
                }
            }
        }) {
            // Overriding getBody makes the body exactly content's bytes in the platform default
            // charset, which is UTF-8 on Android. The map entries are not encoded into the body.
            @Override
            public byte[] getBody() {
                return content.getBytes();
            }
        };
        request.setResponseDataType(2);
        // The caller picks the reply class, so different submission flows can parse different
        // result shapes from the same endpoint.
        request.setResponseClazz(responseClazz);
        // The tag is converted to a string, so a null tag is queued under the text "null". The
        // debug log below runs only after queueing.
        ContextInitializer.getInstance().add(request, tag + "");
        Log.d("retryscore2", "#####  BaseRequestUtil.getInstance().add#####" + tag);
        callback.setUrl(request.getUrl());
    }

    /**
     * 获取作业成绩
     */
    public static void getWorkResult(String doWorkId, final RequestCallback callback) {
        // Sends one doWorkId to SCORE and parses the reply into Result_scoce.
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.SCORE);
        map.put("doWorkId", doWorkId);
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        request.setResponseClazz(Result_scoce.class);
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Queries COVER_UNIT_TEST_STATUS for a doWorkId and hands the reply to success as a String.
     */
    public static void getWorkText(String doWorkId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.COVER_UNIT_TEST_STATUS);
        map.put("doWorkId", doWorkId);
        // The trailing empty braces below create an anonymous HttpRequest subclass that overrides
        // nothing, so it behaves like the plain class.
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        }) {
        };
        request.setResponseDataType(2);
        request.setResponseClazz(String.class);
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Sends DEL_USER_BOOKCASE with brand, product and service ids.
     */
    public static void queryProductStatus(int brandId, String productId, int serviceId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.DEL_USER_BOOKCASE);
        map.put("brandId", brandId + "");
        map.put("productId", productId);
        map.put("serviceId", serviceId + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        // No response class or type is set before queueing, unlike every other method that builds
        // a request here. Whatever BaseRequest produces without a target type is what success
        // receives.
        request.setResponseDataType(2);
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }


    /**
     * Prepending "" turns a null doWorkId into "null". workType is not sent to the server; it only
     * chooses how the reply is parsed.
     */
    public static void getWorkAnswers(String doWorkId, int workType, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.WORK_ANSWERS);
        map.put("doWorkId", "" + doWorkId);
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        // workType 1 parses the list as TempWorkAnswers. Any other value, for example 0 or 2,
        // parses it as VideoExplainWorkAnswers.
        request.setResponseType(workType == 1 ? new TypeToken<List<TempWorkAnswers>>() {
        }.getType() : new TypeToken<List<VideoExplainWorkAnswers>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Builds the CHECK_VALID query from whichever ids are present. brandId is always sent, while
     * the five optional ids are added only when TextUtils.isEmpty finds them non-null and
     * non-empty. For example, goodsId "" with quesId "7" sends quesId but not goodsId.
     */
    public static void checkValidity(String brandId, String serviceTypeId, String goodsId, String chapterId, String quesId, String letv,
                                     final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.CHECK_VALID);
        // brandId is a String, so a null value is still sent, as the text "null".
        map.put("brandId", brandId + "");
        if (!TextUtils.isEmpty(serviceTypeId)) {
            map.put("serviceTypeId", serviceTypeId + "");
        }
        if (!TextUtils.isEmpty(goodsId)) {
            map.put("goodsId", goodsId + "");
        }
        if (!TextUtils.isEmpty(quesId)) {
            map.put("quesId", quesId + "");
        }
        if (!TextUtils.isEmpty(letv)) {
            map.put("letv", letv + "");
        }
        if (!TextUtils.isEmpty(chapterId) && chapterId != null) {
            map.put("chapterId", chapterId + "");
        }
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
                // After the caller is notified, the base ResponseCallback's own error handling
                // also runs. getServers, getBookCasePage, getSearchKeyNames and both new-book
                // methods follow the same order.
                super.error(errCode, errInfo);

            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        // The target here is the single class CheckValidBean, handed over as a Type through
        // TypeToken.
        request.setResponseType(new TypeToken<CheckValidBean>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Lists the services available for a brand from EPAGE_USER_SERVICES, parsed as
     * EpaperInfo.Server entries.
     */
    public static void getServers(String brandId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.EPAGE_USER_SERVICES);
        map.put("brandId", brandId + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
                super.error(errCode, errInfo);
            }
        });
        request.setResponseDataType(2);
        // EpaperInfo.Server is a nested type, so the list element is written with its outer class.
        request.setResponseType(new TypeToken<List<EpaperInfo.Server>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Searches the user's products by grade, service and keyword with paging. grade, serviceId and
     * keyWords are stored as given, so a null becomes a null map value instead of being left out
     * as in checkValidity.
     */
    public static void getBookCasePage(String brandId, String grade, String serviceId, String keyWords, int pageIndex, int pageSize,
                                       final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.USER_PRODUCT_BY_KEY);
        map.put("brandId", brandId + "");
        map.put("grade", grade);
        map.put("serviceId", serviceId);
        map.put("keyWords", keyWords);
        map.put("pageIndex", pageIndex + "");
        map.put("pageSize", pageSize + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
                super.error(errCode, errInfo);
            }
        });
        request.setResponseDataType(2);
        // The reply is one BookCaseBean rather than a BasePaging, even though paging arguments are
        // sent.
        request.setResponseType(new TypeToken<BookCaseBean>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Loads the search key names for a brand and school from BOOK_KEY as a list of
     * SearchBookKeyNameBean.
     */
    public static void getSearchKeyNames(String brandId, String schoolId, final RequestCallback callback) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.BOOK_KEY);
        map.put("brandId", brandId + "");
        map.put("schoolId", schoolId + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
                super.error(errCode, errInfo);
            }
        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<List<SearchBookKeyNameBean>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Pages through shop items via SHOP_SERVERS using the keys pIndex and psize.
     */
    public static void getNewBookPage(int brandId, int pIndex, int psize, int schoolId, int gradeId, int subjectId, int salesType, String area, String keyWords,
                                      final RequestCallback callback) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.SHOP_SERVERS);
        map.put("brandId", brandId + "");
        map.put("schoolId", schoolId + "");
        map.put("gradeId", gradeId + "");
        map.put("subjectId", subjectId + "");
        map.put("salesType", salesType + "");
        // area is always sent, as "null" when null, while keyWords below is added only when
        // non-empty.
        map.put("area", area + "");
        map.put("pIndex", pIndex + "");
        map.put("psize", psize + "");
        if (!TextUtils.isEmpty(keyWords)) {
            map.put("keyWords", keyWords + "");
        }
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
                super.error(errCode, errInfo);
            }
        });
        request.setResponseDataType(2);
        // Parsed with the same BasePaging of NewBook wrapper as getNewBookPageByApply, so both
        // screens can share one result shape.
        request.setResponseType(new TypeToken<BasePaging<NewBook>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Uses the same paging keys and result type as getNewBookPage, but targets SHOP_ADV_SERVERS
     * and filters by applyType instead of salesType and keywords.
     */
    public static void getNewBookPageByApply(int brandId, int applyType, int pIndex, int psize, int schoolId, int gradeId, int subjectId, String area,
                                             final RequestCallback callback) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.SHOP_ADV_SERVERS);
        map.put("brandId", brandId + "");
        map.put("applyType", applyType + "");
        // area is included only when TextUtils.isEmpty finds it non-null and non-empty;
        // getNewBookPage and getSubjects always send it.
        if (!TextUtils.isEmpty(area)) {
            map.put("area", area + "");
        }
        map.put("gradeId", gradeId + "");
        map.put("subjectId", subjectId + "");
        map.put("schoolId", schoolId + "");
        map.put("pIndex", pIndex + "");
        map.put("psize", psize + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {
            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                    // Both log lines run after callback.success has returned, so logging does not
                    // delay the caller's handling of the page.
                    CWLog.d("setResponseDataType####", "" + response);
                    CWLog.d("setResponseDataType$####222", "" + response.toString());
                } else {
                    callback.failed(action, actionType);
                }
            }

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
                super.error(errCode, errInfo);
            }
        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<BasePaging<NewBook>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Fetches the subject list for a grade, brand, sales type, area, school and applyType from
     * SHOP_HEAD_SUBJECTS.
     */
    public static void getSubjects(int brandId, int gradeId, int salesType, String area, int schoolId, int applyType, final RequestCallback callback) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.SHOP_HEAD_SUBJECTS);
        map.put("gradeId", gradeId + "");
        map.put("brandId", brandId + "");
        map.put("salesType", salesType + "");
        map.put("area", area + "");
        map.put("schoolId", schoolId + "");
        map.put("applyType", applyType + "");
        // This method alone uses ApiRequest rather than HttpRequest or AuthRequest. The listener
        // pair and setup calls follow the same pattern as the others.
        ApiRequest request = new ApiRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }

        });
        request.setResponseDataType(2);
        request.setResponseType(new TypeToken<List<Subject>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * 获取最后书本信息
     */
    public static void getEpaperInfoList(int brandId, final RequestCallback callback) {
        // Sends only the brand to GET_HEAD_LAST_BOOKS.
        Map<String, String> map = new HashMap<String, String>();
        map.put("REQUEST_MODULES", ServiceUrls.class.getName());
        map.put("REQUEST_ACTION", ServiceUrls.GET_HEAD_LAST_BOOKS);
        map.put("brandId", brandId + "");
        HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.failed(error);
            }
        }, new BaseRequest.ResponseCallback() {

            @Override
            public void error(int errCode, String errInfo) {
                callback.failed(errCode, errInfo);
            }

            @Override
            public void success(Object response, int module, int action, String actionType) {
                if (module == 0 && action == 0) {
                    callback.success(response);
                } else {
                    callback.failed(action, actionType);
                }
            }
        });
        request.setResponseDataType(2);
        // The reply is a list of EpaperInfo, unlike getEpaperInfoPage, which wraps the same type
        // in BasePaging.
        request.setResponseType(new TypeToken<List<EpaperInfo>>() {
        }.getType());
        ContextInitializer.getInstance().add(request);
        callback.setUrl(request.getUrl());
    }

    /**
     * Sends SET_HEAD_LAST_BOOKS with product, service, user and an action code, and expects one
     * EpaperInfo back.
     */
    public static void getUserProductInfo(String productId, int serviceId, int userId, int action, final RequestCallback callback) {
        // Any exception thrown while building or queueing the request is caught and dropped. The
        // caller then gets no callback and no URL for that call.
        try {
            Map<String, String> map = new HashMap<String, String>();
            map.put("REQUEST_MODULES", ServiceUrls.class.getName());
            map.put("REQUEST_ACTION", ServiceUrls.SET_HEAD_LAST_BOOKS);
            map.put("productId", productId + "");
            map.put("serviceId", serviceId + "");
            map.put("userId", userId + "");
            // This action parameter is only written into the map. Inside success below, the name
            // action refers to the reply's own code, which hides this parameter.
            map.put("action", action + "");

            HttpRequest request = new HttpRequest(map, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.failed(error);
                }
            }, new BaseRequest.ResponseCallback() {
                @Override
                public void error(int errCode, String errInfo) {
                    callback.failed(errCode, errInfo);
                }

                @Override
                public void success(Object response, int module, int action, String actionType) {
                    // Here action is the reply's code from the callback signature, not the
                    // argument sent above.
                    if (module == 0 && action == 0) {
                        callback.success(response);
                    } else {
                        callback.failed(action, actionType);
                    }
                }
            });
            request.setResponseDataType(2);
            request.setResponseType(new TypeToken<EpaperInfo>() {
            }.getType());
            ContextInitializer.getInstance().add(request);
            callback.setUrl(request.getUrl());
        } catch (Exception e) {
        }
    }
}
