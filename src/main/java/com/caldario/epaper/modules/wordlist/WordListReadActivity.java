/*
 * Screen for word repeat-reading practice. loadData wraps the page view in a WordSpeechController,
 * hands it the word list, bottom bar, score label and user id, and starts scoring the first word.
 * nextWord and retryWord hide the score and, when online, advance or repeat the word. Reaching the
 * last word, the back action and the title back button all submit. Submission stops the controller
 * unless it is in an error state, sends its answers as JSON, and closes the screen on success or
 * on most failures.
 */
package com.caldario.epaper.modules.wordlist;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.wordlist.bean.WordAnswerList;
import com.caldario.epaper.modules.wordlist.net.WordBookService;
import com.caldario.epaper.util.ServerErrorHandler;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.callback.GoBackListener;
import com.caldario.mobilelib.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class WordListReadActivity extends BaseWordlistActivity implements WordEvaluator.EvaluateCallback {

    private WordSpeechController evaluator;
    private Handler handler = new Handler();
    private WordSpeechView speechView;
    private TextView scoreText;

    @Override
    public void goBack() {
        submitResults();
    }

    public void startEvaluation() {
        evaluator.startEvaluate();
    }

    /**
     * Stops a running evaluation when the screen leaves the foreground; this is skipped while the
     * controller reports an error.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!evaluator.isError()) {
            evaluator.toggleStop();
        }
    }

    @Override
    public void nextWord() {
        evaluator.hideScore();

        // The last index is size - 1. With 5 words, wordIndex 4 submits, while wordIndex 3 moves
        // on to 4. A null wordList skips this check.
        if (wordList != null && evaluator.wordIndex >= wordList.size() - 1) {
            submitResults();
            return;
        }

        if (NetworkUtils.isOnline()) {
            // The index moves only when online, so it never passes a word that was not started.
            ++evaluator.wordIndex;
            startEvaluation();
        } else {
            ToastUtil.INSTANCE.toastCenterNoNetError();
        }
    }

    @Override
    public void retryWord() {
        evaluator.hideScore();

        if (NetworkUtils.isOnline()) {
            startEvaluation();
        } else {
            ToastUtil.INSTANCE.toastCenterNoNetError();
        }
    }

    @Override
    protected int setView() {
        return R.layout.word_list_read;
    }

    @Override
    protected void findViews() {
        super.findViews();

        speechView = (WordSpeechView) findViewById(R.id.unitSpeech);
        scoreText = (TextView) findViewById(R.id.tv_show_score);
    }

    @Override
    protected void init() {
        super.init();

        setTitleText("单词跟读练习");
        setGoBackListener(new GoBackListener() {
            @Override
            public void goBack() {
                submitResults();
            }
        });
    }

    @Override
    protected void loadData() {
        try {
            createEvaluator();
            setupEvaluator();

            evaluator.wordIndex = 0;

            showWord(0);

            startEvaluation();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "单词跟读初始化失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupEvaluator() {
        evaluator.setEvaluateMode(evaluateMode);
        evaluator.setPages(wordList, bottomView, scoreText, getUserInfoBase().getUserId());
        evaluator.setProgressListener(this);
        evaluator.setSilenceTimeout(1000);
    }

    /**
     * The counter comes from evaluator.wordIndex; the index argument is not used.
     */
    private void showWord(int index) {
        speechView.setVisibility(View.VISIBLE);
        updateProgress(evaluator.wordIndex + 1, wordList.size());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because the controller does not exist until loadData runs.
        if (evaluator != null) {
            evaluator.setEvaluateMode(evaluateMode);
        }
    }

    private void createEvaluator() {
        evaluator = new WordSpeechController(speechView);
    }

    public void submitResults() {
        // Being offline only shows a toast; submission still goes ahead.
        if (!NetworkUtils.isOnline()) {
            ToastUtil.INSTANCE.toastCenterNoNetError();
        }
        if (!evaluator.isError()) {
            evaluator.toggleStop();
        }

        showCricleProgress();

        try {
            // With no answers, only the spinner is hidden and the screen stays open.
            if (evaluator.answers == null) {
                hideCricleProgress();
            } else {
                String answersJson = new Gson().toJson(evaluator.answers, new TypeToken<List<WordAnswerList>>() {
                }.getType());
                WordBookService.getInstance().fetchWordBookDetail(answersJson, new ServerErrorHandler(this, "" + getUserInfoBase().getUserId()) {
                    @Override
                    public void success(Object resultObj) {
                        // For request code 101 the caller receives the first answer's score and
                        // result.
                        if (WordListReadActivity.this.requestCode == 101) {
                            Intent intent = new Intent();
                            if (evaluator.answers != null && evaluator.answers.size() > 0) {
                                intent.putExtra("INTENT_FLAG_ACTUAL_SCORE", evaluator.answers.get(0).getScore());
                                intent.putExtra("INTENT_FLAG_EVALUATE_RESULT", evaluator.answers.get(0).getResult());
                            }
                            setResult(RESULT_OK, intent);
                        }
                        hideCricleProgress();
                        finish();
                    }

                    @Override
                    public void failed(Object errorCode) {
                        super.failed(errorCode);
                        hideCricleProgress();
                        finish();
                    }

                    @Override
                    public void failed(int resultCode, Object errorObj) {
                        try {
                            super.failed(resultCode, errorObj);
                            hideCricleProgress();
                            // Result codes 17 and 27 keep the screen open; every other failure
                            // code closes it.
                            if (resultCode != 17 && resultCode != 27) {
                                WordListReadActivity.this.finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(float progress) {
        handler.post(new Runnable() {
            public void run() {
                // Clamped so the counter never exceeds the word count. For example, with 5 words
                // and wordIndex 5, it shows 5 rather than 6.
                int currentWordIndex = evaluator.wordIndex + 1;
                if (currentWordIndex > wordList.size()) {
                    currentWordIndex = wordList.size();
                }
                updateProgress(currentWordIndex, wordList.size());
            }
        });
    }

    @Override
    public void onIndexChanged(int index, int maxIndex) {
    }
}
