/*
 * Shows the result of an online answer session and lets the user act on it. It shows the score and
 * time, can reload the score from the server, opens a detailed H5 report or the ranking page, and
 * shares to WeChat, QQ or QZone. The intent extras read in init seed the shared fields.
 * refreshScore can overwrite actualScore and resultScore, and the share methods and finish read
 * both. A completed share calls addPoint2 to award points for doWorkId. When flagType is 1,
 * finishing the screen broadcasts the final status and score.
 */
package com.caldario.epaper.modules.onlineanswer;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.application.UrlConfig;
import com.caldario.epaper.modules.epaper.api.EpaperApi;
import com.caldario.epaper.modules.epaper.bean.Result_scoce;
import com.caldario.epaper.modules.epaper.util.ListenSpeakUtil;
import com.caldario.epaper.modules.me.dao.MeDao;
import com.caldario.epaper.modules.me.navigation.ActivityLauncher;
import com.caldario.epaper.modules.me.navigation.DataFormatUtils;
import com.caldario.epaper.modules.me.navigation.RecordTypes;
import com.caldario.epaper.modules.share.QqShareListener;
import com.caldario.epaper.modules.share.ShareManager;
import com.caldario.epaper.modules.share.ShareManager2;
import com.caldario.epaper.modules.share.WeixinShareListener;
import com.caldario.epaper.modules.share.bean.ShareMsgObj;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.util.download.DownloadManager;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.util.NumberFormatUtil;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.epaper.util.ShareImageUtil;
import com.caldario.epaper.util.download.DownLoadInfo;
import com.caldario.epaper.widget.ScoreResultPage;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.ui.BaseActivity;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One click listener serves the ranking row and detail button inside ScoreResultPage plus the four
 * share icons, and onClick tells them apart by view id.
 */
public class OnlineAnswerResultActivity extends BaseActivity implements View.OnClickListener
{
    ScoreResultPage scoreResultPage;
    
    ImageView shareWeixinFriendView;
    
    ImageView shareWeixinView;
    
    ImageView shareQqView;
    
    ImageView shareQqSpaceView;
    
    /**
     * Starts as an empty instance rather than null, so the share methods have an object to check
     * before any refresh. It is replaced by whatever the server returns, which may be null.
     */
    private Result_scoce resultScore = new Result_scoce();

    private int workTime;
    
    /**
     * Selects the score display mode in init. It also swaps the share text for a fixed message and
     * makes finish report status 17 instead of 1.
     */
    private boolean subjective;
    
    /**
     * Seeded from the intent and replaced by the server value on each successful refresh. The
     * share text and the finish broadcast both use the latest value.
     */
    private float actualScore;
    
    String doWorkId;
    
    DownLoadInfo mDownloadInfo;
    
    /**
     * 1 shows the ranking row and enables the finish broadcast, and 2 hides the row. The default
     * -1, used when the extra is missing, leaves the row as the layout defines it.
     */
    private int flagType;
    
    /**
     * Total score from the intent. It is drawn as the headline score text and also passed to
     * setToalScore.
     */
    public float workScore;
    
    private String workId;
    
    /* (non-Javadoc)
     * @see com.caldario.mobilelib.ui.BaseActivity#setView()
     */
    @Override
    protected int setView()
    {
        return AppResources.LayoutRes.activity_online_answer_result;
    }
    
    /* (non-Javadoc)
     * @see com.caldario.mobilelib.ui.BaseActivity#findViews()
     */
    @Override
    protected void findViews()
    {
        scoreResultPage = (ScoreResultPage)findViewById(AppResources.IdRes.srp_online_answer);
        shareWeixinFriendView = (ImageView)findViewById(AppResources.IdRes.share_weixin_friend);
        shareWeixinView = (ImageView)findViewById(AppResources.IdRes.share_weixin);
        shareQqView = (ImageView)findViewById(AppResources.IdRes.share_qq);
        shareQqSpaceView = (ImageView) findViewById(AppResources.IdRes.share_qq_space);
        hideTitleBar();
    }
    
    /* (non-Javadoc)
     * @see com.caldario.mobilelib.ui.BaseActivity#initEvent()
     */
    @Override
    protected void initEvent()
    {
        scoreResultPage.setOnToRankListener(this);
        scoreResultPage.setOnCheckDetailListener(this);
        shareWeixinFriendView.setOnClickListener(this);
        shareWeixinView.setOnClickListener(this);
        shareQqView.setOnClickListener(this);
        shareQqSpaceView.setOnClickListener(this);
    }
    
    /* (non-Javadoc)
     * @see com.caldario.mobilelib.ui.BaseActivity#init()
     */
    @Override
    protected void init()
    {
        Intent intent = getIntent();
        flagType = intent.getIntExtra("INTENT_FLAG_TYPE", -1);
        scoreResultPage.setDispayType(3);
        workTime  = intent.getIntExtra("INTENT_FLAG_WORK_TIME", 0);
        // workTime is formatted for display only and is never sent back or updated afterwards.
        scoreResultPage.setWorkTime(ListenSpeakUtil.formatDuration(this, workTime));
        workScore = intent.getFloatExtra("INTENT_FLAG_WORK_SCORE", 0);
        actualScore = intent.getFloatExtra("INTENT_FLAG_ACTUAL_SCORE", 0);
        
        // The float is turned into a string before formatting, e.g. 100f becomes "100.0" before
        // NumberFormatUtil handles it.
        scoreResultPage.setScoreText(NumberFormatUtil.formatNumber(workScore+""));
        subjective = intent.getBooleanExtra("INTENT_FLAG_SUBJECTIVE", false);
        workId = intent.getStringExtra("INTENT_FLAG_ID");
        doWorkId = intent.getStringExtra("INTENT_FLAG_DO_WORK_ID");
        // mDownloadInfo is read without a null check in loadData, buildFailureMessage,
        // openCheckDetail, onClick and both share paths, so callers are expected to supply this
        // extra.
        mDownloadInfo = (DownLoadInfo)intent.getSerializableExtra("INTENT_FLAG_DOWNLOAD_INFO");
        scoreResultPage.setToalScore(workScore);
        
        // Both branches pass actualScore as text and differ only in the last mode argument, 4 for
        // subjective work and 2 otherwise.
        if (subjective)
        {
            scoreResultPage.updateScoreState(1, true, actualScore + "", 4);
        }
        else
        {
            scoreResultPage.updateScoreState(1, true, actualScore + "", 2);
        }
        
        if (flagType == 1)
        {
            scoreResultPage.setRankLinIsVis(View.VISIBLE);
        }
        else if (flagType == 2)
        {
            scoreResultPage.setRankLinIsVis(View.GONE);
        }

        updateShareButtons();
        setValideSource(false);
        
        // The refresh tap is ignored while offline, so no request is made and no failure is logged
        // in that case.
        scoreResultPage.setOnRefreshScoreListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                if (NetworkUtils.isOnline())
                {
                    refreshScore();
                }
            }
        });

    }
    
    /* (non-Javadoc)
     * @see com.caldario.mobilelib.ui.BaseActivity#loadData()
     */
    @Override
    protected void loadData()
    {
        // Sets the title and then requests the score once, using the doWorkId and mDownloadInfo
        // read in init.
        scoreResultPage.setTitleText(mDownloadInfo.getResourceName());
        refreshScore();
    }
    
    public void refreshScore()
    {
        // Fetches the stored result for this doWorkId. The error handler is built with the current
        // user id as a string.
        EpaperApi.getWorkResult(doWorkId,
            new ServerErrorHandler(this, EApplication.getInstance().getUserInfo().getUserId()+"")
            {
                
                @Override
                public void success(Object paramObject)
                {
                    // A null payload casts to null, so resultScore becomes null and the block
                    // below is skipped.
                    resultScore = (Result_scoce)paramObject;
                    if (resultScore != null)
                    {
                        try
                        {
                            // If the server score is not a valid float, the exception is only
                            // printed and actualScore keeps its previous value. For example,
                            // "85.5" gives 85.5f.
                            actualScore = Float.parseFloat(resultScore.getActualScore());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        
                        // The whole result object goes to the page so it can redraw its evaluation
                        // state, even when parsing the score failed.
                        scoreResultPage.setEvaluateLastState(resultScore);
                    }
                }
                
                @Override
                public void failed(Object paramObject)
                {
                    CWLog.d("refresh","refresh_scoce_fail");
                    // The detail is empty when no payload came back. Otherwise it is the prefix,
                    // the request URL and the payload text; the third argument adds the doWorkId
                    // and resource name.
                    ErrorLogReporter.getInstance().logError(
                            3,
                            paramObject == null ? "" : "失败信息：" + getUrl()
                                    + " " + paramObject.toString(),
                            buildFailureMessage());
                }
                
                @Override
                public void failed(int code, Object paramObject)
                {
                    // Same logging as the one-argument failure, except the error code is added to
                    // the debug tag.
                    CWLog.d("refresh","refresh_scoce_fail" + code);
                    ErrorLogReporter.getInstance().logError(
                            3,
                            paramObject == null ? "" : "失败信息：" + getUrl()
                                    + " " + paramObject.toString(),
                            buildFailureMessage());
                }
            });
    }
    
    private String buildFailureMessage()
    {
        // Produces text like "获取评分失败: doWorkId:42资源名称:Unit 1", with no separators between fields.
        StringBuilder sb = new StringBuilder();
        sb.append("获取评分失败: ").append("doWorkId:").append(doWorkId)
                .append("资源名称:").append(mDownloadInfo.getResourceName());
        return sb.toString();
    }
    
    /**
     * 更新分享按钮的状态
     */
    public void updateShareButtons()
    {
        // With no QQ app id configured, both QQ icons are greyed out and disabled, so their clicks
        // never reach share().
        if (TextUtils.isEmpty(AppConfig.qqAppId))
        {
            shareQqView.setImageResource(AppResources.DrawableRes.share_qq_unstalled);
            shareQqSpaceView.setImageResource(AppResources.DrawableRes.share_qq_space_unstalled);
            shareQqView.setEnabled(false);
            shareQqSpaceView.setEnabled(false);
        }
    }
    
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // rank_linear and btn_check_detail are the views inside ScoreResultPage that initEvent
        // wired to this listener.
        if (id == AppResources.IdRes.rank_linear)
        {
            ActivityLauncher.startRanking(AppResources.StringRes.go_back,this, workId, mDownloadInfo.getResourceName());
        }
        else if (id == AppResources.IdRes.btn_check_detail)
        {
            openCheckDetail();
        }
        else if (id == AppResources.IdRes.share_weixin_friend)
        {
            // The friend icon maps to WeChat type 2 and the plain WeChat icon to type 1. That
            // number also decides which text becomes the title in shareWeixin.
            shareWeixin(2);
        }
        else if (id == AppResources.IdRes.share_weixin)
        {
            shareWeixin(1);
        }
        else if (id == AppResources.IdRes.share_qq)
        {
            share("QQ");
        }
        else if (id == AppResources.IdRes.share_qq_space)
        {
            share("QZone");
        }
    }
    
    private void share(String channel)
    {
        // Any exception while building or sending the share is printed and swallowed, so a share
        // problem leaves the screen running.
        try
        {
            ShareMsgObj msgObj = new ShareMsgObj();
            msgObj.setShareType(5);
            // QQ shares use a local image file as the picture, while WeChat shares use a decoded
            // drawable thumbnail.
            msgObj.setLocalImgUrl(ShareImageUtil.getShareImagePath(getApplicationContext()));
            msgObj.setUrl(DownloadManager.buildShareUrl(this, UrlConfig.onlinePaperDetailUrl, mDownloadInfo.getVersionId(), "0", doWorkId));
            String scoreText = getString(AppResources.StringRes.speech_word_score, DataFormatUtils.formatFloat(actualScore));
            String content = getString(AppResources.StringRes.str_share_content, scoreText);
            // A subjective paper, or a refreshed result with status 17, shares a fixed message
            // instead of the formatted score text.
            if (subjective || (resultScore != null && resultScore.getStatus() == 17))
            {
                content = "快来看看我做的怎么样吧!";
            }
            
            // For QQ the resource name is the title and the score text is the description. For
            // QZone only a title is set, and it holds the score text.
            if(channel.equals("QQ")){
                msgObj.setMsgDesription(content);
                msgObj.setMsgTitle(mDownloadInfo.getResourceName());
                
                ShareManager.getInstance().shareToQQ(this,msgObj,
                        new QqShareListener()
                        {

                            @Override
                            public void onCancel()
                            {
                                
                            }

                            @Override
                            public void onError(UiError uiError)
                            {
                                
                            }

                            @Override
                            public void onComplete(Object arg0)
                            {
                                // Points are awarded only on completion. Cancel and error do
                                // nothing.
                                addPoint2(doWorkId, RecordTypes.TYPE_RECORD);
                            }
                        });    
                
            }else if (channel.equals("QZone")){
                msgObj.setMsgTitle(content);
                
                ShareManager.getInstance().shareToQzone(this,msgObj,
                        new QqShareListener()
                        {

                            @Override
                            public void onCancel()
                            {
                                
                            }

                            @Override
                            public void onError(UiError uiError)
                            {
                                
                            }

                            @Override
                            public void onComplete(Object arg0)
                            {
                                addPoint2(doWorkId, RecordTypes.TYPE_RECORD);
                            }
                        });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private void shareWeixin(final int shareType)
    {
        // The listener is set again on every call, replacing the previous one on the ShareManager2
        // instance, before the message is sent.
        ShareManager2.getInstance().setShareListener(this, new WeixinShareListener()
        {
            
            @Override
            public void onSuccess(String response)
            {
                // A successful WeChat share awards the same record points as a completed QQ share.
                addPoint2(doWorkId, RecordTypes.TYPE_RECORD);
            }
            
            @Override
            public void onFailure(int errCode,String message)
            {
                
            }
            
            @Override
            public void onCancel()
            {
                
            }
        });
        ShareMsgObj msgObj = new ShareMsgObj();
        msgObj.setWxType(shareType);
        msgObj.setShareType(5);
        msgObj.setThunbBmp(BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.onlineanswer_share_icon));
        msgObj.setUrl(DownloadManager.buildShareUrl(this, UrlConfig.onlinePaperDetailUrl, mDownloadInfo.getVersionId(), "0", doWorkId));
        String scoreText = getString(AppResources.StringRes.speech_word_score, DataFormatUtils.formatFloat(actualScore));
        String content = getString(AppResources.StringRes.str_share_content, scoreText);
        if (subjective || (resultScore != null && resultScore.getStatus() == 17))
        {
            content = "快来看看我做的怎么样吧!";
        }
        // Type 1 puts the resource name in the title and the score text in the description. Type 2
        // swaps them, so a type 2 share shows the score text as its title.
        if(shareType == 1)
        {
            msgObj.setMsgTitle(mDownloadInfo.getResourceName());
            msgObj.setMsgDesription(content);
        }
        else if(shareType == 2)
        {
            msgObj.setMsgTitle(content);
            msgObj.setMsgDesription(mDownloadInfo.getResourceName());
        }
        
        ShareManager2.getInstance().share(msgObj);
    }
    
    /**
     * The parameter doWorkId shadows the field, though every caller passes the field value. The
     * user id is sent as a string along with the user's real name.
     */
    private void addPoint2(String doWorkId, String type)
    {
        MeDao.getInstance().addPoint(
                EApplication.getInstance().getUserInfo().getUserId() + "",
                EApplication.getInstance().getUserInfo().getRealName(), type,
                doWorkId);
    }
    
    private void openCheckDetail()
    {
        // Builds the report URL by hand as key=value pairs joined by "&". Only the title is
        // percent-encoded.
        StringBuilder sb = new StringBuilder();
        String clientId = AppConfig.appId;
        String userId = EApplication.getInstance().getUserInfo().getUserId()+"";
        String brandId = EApplication.appId+"";
        String versionId = mDownloadInfo.getVersionId();
        String titleText = "";
        try
        {
            // If UTF-8 encoding throws, titleText stays empty and the title parameter is sent
            // blank.
            titleText = URLEncoder.encode(mDownloadInfo.getResourceName(), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        // URLEncoder writes spaces as "+". Replacing them gives "%20", so "Unit 1" goes from
        // "Unit+1" to "Unit%20" in the query.
        titleText = titleText.replace("+", "%20");
        String packageId = mDownloadInfo.getBookId();
        String cId = mDownloadInfo.getChapterId();
        String pageType = 1+"";
        // No separator is added after onlinePaperDetailUrl, so "clientId" follows directly on
        // whatever that URL ends with.
        sb.append(UrlConfig.onlinePaperDetailUrl)
        .append("clientId").append("=").append(clientId)
        .append("&userId").append("=").append(userId)
        .append("&brandId").append("=").append(brandId)
        .append("&versionId").append("=").append(versionId)
        .append("&doWorkId").append("=").append(doWorkId)
        .append("&pageType").append("=").append(pageType)
        .append("&packageId").append("=").append(packageId)
        .append("&cId").append("=").append(cId)
        .append("&title").append("=").append(titleText);
        
        // The untouched resource name is passed separately as the page title; only the URL carries
        // the encoded copy.
        ActivityLauncher.startLearnRecordH5(-1,this, AppResources.StringRes.go_back, -1, sb.toString(),
                mDownloadInfo.getResourceName());
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        // ShareManager2 is told of every resume, including the return from a share app, before the
        // base class handles it.
        ShareManager2.getInstance().onResume();
        super.onResume();
    }
    
    /* (non-Javadoc)
     * @see com.caldario.mobilelib.ui.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    
    
    @Override
    public void finish()
    {
        // Only screens opened with flagType 1 notify listeners on close, and this runs on every
        // finish, whatever caused it.
        if (flagType == 1)
        {
            Intent intent = new Intent("INTENT_BOACK_REF_WORK");
            // A subjective paper reports status 17 and any other reports 1. The score sent is the
            // latest actualScore, which may be the refreshed value.
            intent.putExtra("INTENT_FLAG_WORK_STATUS", subjective ? 17 : 1);
            intent.putExtra("INTENT_FLAG_ACTUAL_SCORE", actualScore);
            sendBroadcast(intent);
        }
        super.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // QQ and QZone share results are delivered here
        if(requestCode == 10103 || requestCode == 10104){
            // Only these two request codes are forwarded to ShareManager. Every result still
            // reaches the base class afterwards.
            ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
}
