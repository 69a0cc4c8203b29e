/*
 * Inflates the score result layout into itself, binds its child views, and exposes setters for
 * titles, times, listeners and score state. updateScoreState shows one of three states: scoring in
 * progress, a score that animates through RiseNumberTextView with an encouragement line, or
 * failure with a check-later tip. The encouragement band comes from the actual score divided by
 * totalScore, so setToalScore must come first. setRefreshEnabled sets a flag that changes the
 * failure placeholder. setEvaluateLastState does similar work for a stored result object.
 */
package com.caldario.epaper.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.Result_scoce;
import com.caldario.epaper.util.NumberFormatUtil;

import java.math.BigDecimal;

/**
 * @说明: 跟读评分页
 */
public class ScoreResultPage extends LinearLayout {
    public RiseNumberTextView scoreText;// 得分结果
    private TextView scoreUnitText;// 分
    public TextView submitDescription;
    private ImageView refreshImage;// 刷新
    private TextView workTimeText;// 练习用时
    private TextView titleText;
    private TextView checkDetailText;// 查看评测详情
    public Button returnButton;
    private RelativeLayout handleScorePage;
    private TextView timeCountText;// 练习用时
    private TextView workScoreText;// 训练总分
    private TextView countText;// 计数标题
    private TextView encourageText;// 鼓励语
    private TextView checkLaterTips;// 稍后查看成绩提示
    private View rankingListView;
    private TextView correctionsText;

    /**
     * Encouragement lines indexed by percentage band: up to 60, 61 to 69, the 70s, the 80s, and 90
     * or more.
     */
    private static final String[] SCORE_COMMENTS = {"You can do better!", "Good!", "Well done!", "Wonderful!", "Awesome!"};
    /**
     * Set by setToalScore. Both score methods divide the actual score by it to get the percentage.
     */
    private float totalScore;// 作业总分
    private float actualScore; // 实际得分

    public ScoreResultPage(Context context) {
        super(context);
        // Each constructor inflates the layout into this view and binds children, so the views
        // exist right after construction.
        LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutRes.score_result_page, this);
        initViews();
    }

    public ScoreResultPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutRes.score_result_page, this);
        initViews();
    }

    public ScoreResultPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutRes.score_result_page, this);
        initViews();
    }

    private void initViews() {
        scoreText = (RiseNumberTextView) findViewById(AppResources.IdRes.tx_score_result);
        scoreUnitText = (TextView) findViewById(AppResources.IdRes.tx_score_unit);
        refreshImage = (ImageView) findViewById(AppResources.IdRes.img_arrow_shuaxin);
        workTimeText = (TextView) findViewById(AppResources.IdRes.tx_work_time);
        checkDetailText = (TextView) findViewById(AppResources.IdRes.btn_check_detail);
        returnButton = (Button) findViewById(AppResources.IdRes.btn_return_last_page);
        titleText = (TextView) findViewById(AppResources.IdRes.tx_title_text);
        timeCountText = (TextView) findViewById(AppResources.IdRes.time_count_text);
        correctionsText = (TextView) findViewById(AppResources.IdRes.tv_corrections);


        // The return button and the close icon both finish the host; the context must be an
        // Activity for the cast to succeed.
        returnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
        workScoreText = (TextView) findViewById(AppResources.IdRes.tx_work_score);
        countText = (TextView) findViewById(AppResources.IdRes.count_text);
        encourageText = (TextView) findViewById(AppResources.IdRes.tx_score_result_encourage);
        checkLaterTips = (TextView) findViewById(AppResources.IdRes.tx_check_later_tips);
        rankLayout = (LinearLayout) findViewById(AppResources.IdRes.rank_linear);
        submitDescription = (TextView) findViewById(AppResources.IdRes.tv_submit_description);
        handleScorePage = (RelativeLayout) findViewById(AppResources.IdRes.handle_score_page);
        // The score area is resized to full screen width and three quarters of that in height, so
        // 1080 px wide gives 810 px high. The cast requires its layout params to be
        // LinearLayout's.
        LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) handleScorePage.getLayoutParams();
        paras.width = getResources().getDisplayMetrics().widthPixels;
        paras.height = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
        handleScorePage.setLayoutParams(paras);
        findViewById(AppResources.IdRes.iv_close_page).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

    /**
     * Bound in initViews. It is null if the layout has no rank_linear, which the rank methods
     * check before use.
     */
    private LinearLayout rankLayout;

    /**
     * Also toggles the separate rank_lin view, but only when rankLayout was found.
     */
    public void setRankLinIsVis(int visibility) {
        if (rankLayout != null) {
            rankLayout.setVisibility(visibility);
            findViewById(AppResources.IdRes.rank_lin).setVisibility(visibility);
        }
    }

    public void setSueButText(String text) {
        returnButton.setText(text);
    }

    /**
     * The local countText shadows the field: the text goes to time_count_text, the same view as
     * timeCountText, not to count_text.
     */
    public void setTimeTitleText(String text) {
        TextView countText = (TextView) findViewById(AppResources.IdRes.time_count_text);
        countText.setText(text);
    }

    public void setCountText(String text) {
        countText.setText(text);
    }

    public void setScoreText(String text) {
        workScoreText.setText(text);
    }

     /**
     * 更新分数状态
     *
     * @param status     结果状态
     * @param success    是否成功 true 成功  false 失败
     * @param score      分数
     * @param evalStatus 评测状态
     */
    public void updateScoreState(int status, boolean success, String score, int evalStatus) {
        // Status 1 is scoring in progress: a placeholder string with refresh visible. success,
        // score and evalStatus are not read.
        if (status == 1) {
            scoreText.setVisibility(View.VISIBLE);
            scoreText.setText(getResources().getString(AppResources.StringRes.make_score_ing3));
            scoreUnitText.setVisibility(View.GONE);
            encourageText.setVisibility(View.GONE);
            checkLaterTips.setVisibility(View.GONE);
            refreshImage.setVisibility(View.VISIBLE);
        } else {

            if (success == true) {
                // score must be a decimal string, or new Float and new BigDecimal throw
                // NumberFormatException. Its scale picks the animation mode: '85' animates as an
                // int, while '85.5' and '85.0' animate as floats.
                actualScore = new Float(score);
                if (new BigDecimal(score).scale() == 0) {
                    int scoreInt = (int) actualScore;
                    scoreText.setIntNumber(scoreInt);
                } else {
                    scoreText.setFloatNumber(actualScore);
                }
                scoreText.setDuration(1000);
                scoreText.start();
                refreshImage.setVisibility(View.GONE);
                scoreUnitText.setVisibility(View.VISIBLE);
                // Evaluation status 4 swaps the score for the corrections view, even though the
                // score animation was started above.
                if (evalStatus == 4) {
                    scoreText.setVisibility(View.GONE);
                    correctionsText.setVisibility(View.VISIBLE);
                    scoreUnitText.setVisibility(View.GONE);
                    encourageText.setVisibility(View.GONE);
                }
                checkLaterTips.setVisibility(View.GONE);
                // 增加鼓励语
                if (totalScore > 0) {
                    if (evalStatus == 4) {
                        encourageText.setVisibility(View.GONE);
                    } else {
                        encourageText.setVisibility(View.VISIBLE);
                    }
                    BigDecimal totalScoreBig = new BigDecimal(totalScore);
                    BigDecimal actualScoreBig = new BigDecimal(actualScore);
                    // Percentage = actual / total, rounded half-up to two decimals, times 100 and
                    // truncated. For example, 15 of 20 gives 0.75, then 75, and 'Well done!'; 10
                    // of 20 gives 50.
                    int scoreInt = Float.valueOf(actualScoreBig.divide(totalScoreBig, 2, BigDecimal.ROUND_HALF_UP).floatValue() * 100).intValue();
                    // Exactly 60 falls in the first band, so the range checks after it only see
                    // values above 60.
                    if (scoreInt <= 60) {
                        encourageText.setText(SCORE_COMMENTS[0]);
                    } else if (scoreInt < 70 && scoreInt >= 60) {
                        encourageText.setText(SCORE_COMMENTS[1]);
                    } else if (scoreInt < 80 && scoreInt >= 70) {
                        encourageText.setText(SCORE_COMMENTS[2]);
                    } else if (scoreInt < 90 && scoreInt >= 80) {
                        encourageText.setText(SCORE_COMMENTS[3]);
                    } else if (scoreInt >= 90) {
                        encourageText.setText(SCORE_COMMENTS[4]);
                    }
                }

            } else {
                // 显示稍后可在自测练习中查看成绩
                if (evalStatus == 1) {
                    // Evaluation status 1 points to self-practice, status 4 shows the tip with its
                    // current text, and any other status points to homework history.
                    checkLaterTips.setText(getResources().getString(AppResources.StringRes.str_check_later_practice));
                    checkLaterTips.setVisibility(View.VISIBLE);
                } else if (evalStatus == 4) {
                    checkLaterTips.setVisibility(View.VISIBLE);
                } else {
                    // 显示稍后可在作业历史中查看成绩
                    checkLaterTips.setVisibility(View.VISIBLE);
                    checkLaterTips.setText(getResources().getString(AppResources.StringRes.str_check_later_homework));
                }

                // useAltScoringText is set only by setRefreshEnabled(true). When it is set, the
                // alternate placeholder shows and refresh visibility is left as is.
                if (useAltScoringText)
                    scoreText.setText(getResources().getString(AppResources.StringRes.make_score_ing3));
                else {
                    scoreText.setText(getResources().getString(AppResources.StringRes.make_score_ing2));
                    refreshImage.setVisibility(View.VISIBLE);
                }
                scoreUnitText.setVisibility(View.GONE);
            }
        }
    }

     /**
     * 练习历史 更新上次跟读的分数状态
     *
     * @param scoce 结果对象
     */
    public void setEvaluateLastState(Result_scoce scoce) {
        // Statuses 1 and 4 count as scored and animate the stored actual score. Status 16 and any
        // other status show the corrections view with refresh visible, differing only in the
        // hidden score's placeholder.
        if (scoce.getStatus() == 1
                || scoce.getStatus() == 4
                ) {
            actualScore = new Float(scoce.getActualScore());
            int scoreInt;
            if (new BigDecimal(scoce.getActualScore()).scale() == 0) {
                scoreInt = (int) actualScore;
                scoreText.setIntNumber(scoreInt);
            } else {
                scoreText.setFloatNumber(actualScore);
            }
            scoreText.setDuration(1000);
            scoreText.start();
            scoreText.setVisibility(View.VISIBLE);
            refreshImage.setVisibility(View.GONE);
            scoreUnitText.setVisibility(View.VISIBLE);
            correctionsText.setVisibility(View.GONE);
            checkLaterTips.setVisibility(View.GONE);
            // A zero total is not skipped here. The division throws, the catch leaves filrst at 0,
            // and finally sets scoreInt to 0, giving the first comment. encourageText's visibility
            // is not changed in this branch.
            BigDecimal totalScoreBig = new BigDecimal(totalScore);
            BigDecimal actualScoreBig = new BigDecimal(actualScore);
            float filrst = 0;
            try {
                filrst = actualScoreBig.divide(totalScoreBig,2, BigDecimal.ROUND_HALF_UP).floatValue();
            } catch (Exception e) {
            } finally {
                scoreInt = Float.valueOf(filrst * 100).intValue();
            }
            if (scoreInt <= 60) {
                encourageText.setText(SCORE_COMMENTS[0]);
            } else if (scoreInt < 70 && scoreInt >= 60) {
                encourageText.setText(SCORE_COMMENTS[1]);
            } else if (scoreInt < 80 && scoreInt >= 70) {
                encourageText.setText(SCORE_COMMENTS[2]);
            } else if (scoreInt < 90 && scoreInt >= 80) {
                encourageText.setText(SCORE_COMMENTS[3]);
            } else if (scoreInt >= 90) {
                encourageText.setText(SCORE_COMMENTS[4]);
            }

        } else if (scoce.getStatus() == 16) {
            scoreText.setVisibility(View.GONE);
            correctionsText.setVisibility(View.VISIBLE);
            scoreUnitText.setVisibility(View.GONE);
            encourageText.setVisibility(View.GONE);
            checkLaterTips.setVisibility(View.VISIBLE);
            scoreText.setText(getResources().getString(AppResources.StringRes.make_score_ing2));
            refreshImage.setVisibility(View.VISIBLE);
        } else {
            scoreText.setVisibility(View.GONE);
            correctionsText.setVisibility(View.VISIBLE);
            scoreUnitText.setVisibility(View.GONE);
            encourageText.setVisibility(View.GONE);
            checkLaterTips.setVisibility(View.VISIBLE);
            scoreText.setText(getResources().getString(AppResources.StringRes.make_score_ing3));
            refreshImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only ever set to true, by setRefreshEnabled. It is read in updateScoreState's failure
     * branch.
     */
    private boolean useAltScoringText = false;

    /**
     * 设置刷新按钮的显示
     *
     * @param enableRefresh true 隐藏刷新按钮并改用备用评分文字 　false 显示刷新按钮
     */
    public void setRefreshEnabled(boolean enableRefresh) {
        // A later false call shows the refresh button again but keeps the alternate-text flag.
        if (enableRefresh) {
            useAltScoringText = enableRefresh;
            refreshImage.setVisibility(View.GONE);
        } else {
            refreshImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called before the score update methods so the percentage uses the right total.
     */
    public void setToalScore(float totalScore) {
        this.totalScore = totalScore;
        workScoreText.setText(NumberFormatUtil.format(totalScore) + "分");
    }

    public void setWorkTime(String workTime) {
        workTimeText.setText(workTime);
    }


    public void setTitleText(String titleName) {
        titleText.setText(titleName);
    }

    /**
     * 设置刷新分数结果的监听事件
     *
     * @param listener
     */
    public void setOnRefreshScoreListener(OnClickListener listener) {
        refreshImage.setOnClickListener(listener);
    }

    /**
     * 设置查看评测详情的监听事件
     *
     * @param listener
     */
    public void setOnCheckDetailListener(OnClickListener listener) {
        checkDetailText.setOnClickListener(listener);
    }

    /**
     * 查看成绩排名 监听事件
     *
     * @param listener
     */
    public void setOnCheckRankingListListener(OnClickListener listener) {
        rankingListView.setOnClickListener(listener);
    }

    /**
     * 我的排名 监听事件
     *
     * @param listener
     */
    public void setOnToRankListener(OnClickListener listener) {
        if (rankLayout != null)
            rankLayout.setOnClickListener(listener);
    }

    /**
     * 根据类型设置用时标题与计数标题
     *
     * @param type
     */
    public void setDispayType(int type) {
        // Types 0 and 3 give the same titles; other values leave both texts unchanged.
        switch (type) {
            case 0:
                timeCountText.setText(getResources().getString(AppResources.StringRes.str_use_time_answer));
                countText.setText("总    分");
                break;
            case 1:
                timeCountText.setText(getResources().getString(AppResources.StringRes.str_use_time_follow));
                countText.setText("单词个数");
                break;
            case 2:
                timeCountText.setText(getResources().getString(AppResources.StringRes.str_use_time_follow));
                countText.setText("句子个数");
                break;
            case 3:
                countText.setText("总    分");
                timeCountText.setText(getResources().getString(AppResources.StringRes.str_use_time_answer));
                break;
        }
    }

    /**
     * 更改次数特殊显示格式
     *
     * @param name 更改次数
     * @param unit 更改次数单位
     * @return 着色后的文本
     */
    public CharSequence highlightCorrection(String name, String unit) {
        // Colors the character just before the first '次' in name red, then the second-to-last
        // character of name plus unit green. With name '改正3次', '3' turns red, and a two-character
        // unit gets its first character green. name must contain '次' after index 0, or the red
        // span's start is negative and setSpan throws.
        ForegroundColorSpan redGround = new ForegroundColorSpan(Color.parseColor("#F67177"));
        ForegroundColorSpan greenGround = new ForegroundColorSpan(Color.parseColor("#52CC8F"));
        SpannableStringBuilder sp = new SpannableStringBuilder(name);
        int firstIndex = name.indexOf("次") - 1;
        int lastIndex = name.indexOf("次");
        sp.setSpan(redGround, firstIndex, lastIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.append(unit);
        sp.setSpan(greenGround, sp.length() - 2, sp.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return sp;
    }

}
