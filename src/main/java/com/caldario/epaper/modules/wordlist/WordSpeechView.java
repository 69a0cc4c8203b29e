/*
 * Pager that shows one word per page and recolors it by score; swiping is off by default.
 * loadPages turns each PageListBean into a Sentence whose WordDetails carry the word text plus the
 * page's symbol, meanings, first example sentence, audio and picture. The adapter then builds each
 * page view from the first WordDetail of its Sentence. Each page view is tagged with its position
 * and with its holder, which is how getCurrentSpeech and the symbol lookups find the visible page.
 * showResult writes an EvaluateResult into the current page's Sentence and redraws it, and page
 * selections are forwarded to an optional listener.
 */
package com.caldario.epaper.modules.wordlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caldario.epaper.R;
import com.caldario.epaper.modules.evaluate.bean.Sentence;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.widget.ColorationTextView;
import com.caldario.epaper.widget.evaluate.SpeechTextView;
import com.caldario.epaper.widget.evaluate.UnitSpeechView;
import com.caldario.epaper.widget.evaluate.WorkViewPager;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.Word;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.DeviceUtils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class WordSpeechView extends BaseWordFrameLayot implements ViewPager.OnPageChangeListener {
    /**
     * Swiping is turned off in initViews and can only be re-enabled through setCanScroll.
     */
    private WorkViewPager viewPager;
    private LayoutInflater inflater;
    private int defaultTextColor;
    private int scoreColor;
    private TextView scoreView;
    private int currentPage;
    private List<PageListBean> pages;
    /**
     * Built in loadPages with one entry per page, in page order; the adapter's count and page
     * views come from this list.
     */
    private List<Sentence> sentences;
    /**
     * Optional, and it may stay null; onPageSelected checks for that before calling it.
     */
    private UnitSpeechView.OnPageSelectListener pageSelectListener;

    public WordSpeechView(Context context) {
        super(context);
        initViews();
    }

    public WordSpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WordSpeechView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        viewPager = new WorkViewPager(getContext());
        addView(viewPager);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        inflater = LayoutInflater.from(getContext());
        viewPager.setCanScroll(false);
        viewPager.setVerticalScrollBarEnabled(false);
        viewPager.setHorizontalScrollBarEnabled(false);
        viewPager.setOnPageChangeListener(this);
        defaultTextColor = getContext().getResources().getColor(R.color.default_text_color);
        // Fixed color passed to every page's SpeechTextView as its score color.
        scoreColor = 0xff999999;
    }

    public void setCanScroll(boolean enable) {
        viewPager.setCanScroll(enable);
    }

    /**
     * A null pages list gives an empty sentences list, so the adapter shows no pages. The text is
     * split on single spaces after punctuation is removed: "ice cream" gives two WordDetails, and
     * two spaces in a row give an empty word between them. Every WordDetail of a page gets the
     * same page-level symbol, meanings, audio and picture.
     */
    public void loadPages(List<PageListBean> pages, WordListBottomView controlView, TextView scoreText, long startTime, int startPage) {
        setBottomView(controlView, startTime);
        this.scoreView = scoreText;
        this.pages = pages;

        int cnt = pages == null ? 0 : pages.size();
        sentences = new ArrayList<>();

        for (int i = 0; i < cnt; ++i) {
            PageListBean page = pages.get(i);
            String text = page.getContent();
            String[] words = EvaluateTextUtils.removePunctuation(text).split(" ");
            List<WordDetail> wordDetails = new ArrayList<>();
            Sentence sentence = new Sentence();
            for (String word : words) {
                WordDetail detail = new WordDetail();
                detail.setPretations(page.getResource().getPretatuins());
                // Only the first example sentence of the resource is kept.
                if (page.getResource().getSentences() != null && page.getResource().getSentences().size() > 0) {
                    detail.setSentences(page.getResource().getSentences().get(0).getText());
                }
                detail.setText(word);
                detail.setSymbol(page.getResource().getSymbol());
                detail.setwId(page.getWordId());
                detail.setWordFile(page.getResource().getAudioUrl());
                // Set again for each word, but always from the same page audio URL, so the
                // sentence ends up with that URL.
                sentence.setSentenceMp3(detail.getWordFile());
                detail.setWordPic(page.getResource().getPicture_url());
                detail.setColor(defaultTextColor);
                wordDetails.add(detail);
            }

            sentence.setWordDetails(wordDetails);
            sentence.setText(text);
            sentences.add(sentence);
        }

        // A fresh adapter is built on each load, then the pager jumps to startPage without
        // animation.
        SpeechPagerAdapter adapter = new SpeechPagerAdapter();
        viewPager.setAdapter(adapter);
        currentPage = startPage;
        viewPager.setCurrentItem(startPage);
    }

    public void setCurrentPage(int index) {
        currentPage = index;
        // Unlike loadPages, this move to the page is animated.
        viewPager.setCurrentItem(currentPage, true);
    }

    /**
     * Does nothing beyond a log line if the current page view has not been built yet. The sentence
     * score is cut to an int, so 79.6 becomes 79.
     */
    public void showResult(EvaluateResult result) {
        SpeechTextView speechView = getCurrentSpeech();
        if (speechView == null) {
            Log.e("debug", "showResult speechView nnull");
        } else {
            Sentence sentence = speechView.getSentence();
            sentence.setScore((int) result.getScore());

            List<WordDetail> details = sentence.getWordDetails();
            List<Word> words = result.getWords();

            if (words != null && details != null) {
                // With exactly one word on each side, the overall result score (0 to 100 bands)
                // colors the word. For example, 60 gives red, 75 gives yellow and 81 gives green.
                if (words.size() == 1 && details.size() == 1) {
                    Word gradeWord = words.get(0);//评分返回回来的单次信息
                    WordDetail word = details.get(0);

                    if (EvaluateTextUtils.stripPunctuation(word.getText()).equals(gradeWord.getText())) {
                        word.setScore(result.getScore());
                        int colorId = result.getScore() <= 60 ? R.color.score_red : result.getScore() <= 80 ? R.color.score_yellow : R.color.score_green_word;
                        word.setColor(getResources().getColor(colorId));
                        Log.e("WordSpeechView", "showResult ==1 : " + new Gson().toJson(result));
                    } else {
                        ErrorLogReporter.getInstance().logError(2,
                                "word.getText()==" + word.getText() + "  gradeWord.getText()==" + gradeWord.getText() + " 替换后=" + EvaluateTextUtils.stripPunctuation(word.getText())
                                , "gradeWord和word不一致 ");
                    }
                } else {

                    // Each detail looks for the first result word with the same stripped text.
                    // Every non-matching result word seen before that sets gray, and a match sets
                    // the color from the per-word score (6 or less red, 8 or less yellow) and
                    // stops the search. For details [a, b] and results [b, a], "a" is first set
                    // gray, then colored by the second result. A detail with no match at all ends
                    // up gray.
                    for (WordDetail word : details) {
                        for (Word tempWord : words) {
                            if (EvaluateTextUtils.stripPunctuation(word.getText()).equals(tempWord.getText())) {
                                word.setScore(tempWord.getScore());

                                int colorId = word.getScore() <= 6 ? R.color.score_red : word.getScore() <= 8 ? R.color.score_yellow : R.color.score_green_word;
                                word.setColor(getResources().getColor(colorId));
                                break;
                            } else {
                                word.setColor(getResources().getColor(R.color.repeat_read_gray));
                            }
                        }

                    }
                    Log.e("WordSpeechView", "showResult 大于1 : ");
                }
            }
            // Marked as graded before the redraw, so the score label is rendered with it; the
            // whole text is then grayed.
            sentence.setHasGrade(true);
            speechView.renderSentenceWithView(sentence, scoreView, false);
            speechView.setTextColor(getResources().getColor(R.color.repeat_read_gray));
        }
    }

    /**
     * Gives every word on the current page the same color and sets the sentence again to redraw
     * it; does nothing if the page view does not exist.
     */
    public void setCurrentWordColor(int color) {
        SpeechTextView speechView = getCurrentSpeech();
        if (speechView != null) {
            Sentence sentence = speechView.getSentence();
            List<WordDetail> details = sentence.getWordDetails();
            for (WordDetail word : details) {
                word.setColor(color);
            }
            speechView.setSentence(sentence);
        }
    }

    public SpeechTextView getCurrentSpeech() {
        return getSpeechAt(viewPager.getCurrentItem());
    }

    /**
     * findViewWithTag matches the Integer position tag set in instantiateItem. Only pages the
     * pager currently holds are found; any other index returns null.
     */
    @SuppressWarnings("ConstantConditions")
    private UnitSpeechView.SpeechHolder getHolder(int index) {
        View view = viewPager.findViewWithTag(index);
        return view == null ? null : (UnitSpeechView.SpeechHolder) view.getTag(R.string.speech_tag_holder);
    }

    public SpeechTextView getSpeechAt(int index) {
        UnitSpeechView.SpeechHolder holder = getHolder(index);
        return holder == null ? null : holder.speechView;
    }

    public TextView getCurentSymbolTextView() {
        UnitSpeechView.SpeechHolder holder = getHolder(viewPager.getCurrentItem());
        return holder == null ? null : holder.symbolView;
    }

    public void setOnPageSelectChangeListener(UnitSpeechView.OnPageSelectListener listener) {
        pageSelectListener = listener;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int index) {
        if (pageSelectListener != null) {
            pageSelectListener.onPageSelect(index);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /**
     * Acts only when the current page's symbol view is a ColorationTextView, and passes it the
     * bracketed symbol of the current word.
     */
    public void setSymbolColoration(EvaluateResult result) {
        TextView symbolView = getCurentSymbolTextView();
        if (symbolView != null && symbolView instanceof ColorationTextView) {
            ((ColorationTextView) symbolView).setColoredText(result, getCurrentOriginSysmbol());
        }
    }

    /**
     * 当前单词的音标，保证以方括号包裹；无数据或出错时返回 "[]"
     */
    public String getCurrentOriginSysmbol() {
        // For example, abc becomes [abc] and [abc becomes [abc]. A null symbol is returned as
        // null, not "[]". An index beyond the list is caught and also gives "[]".
        try {
            if (sentences != null && sentences.size() > 0) {
                String symbol = sentences.get(viewPager.getCurrentItem()).getWordDetails().get(0).getSymbol();
                if (symbol != null) {
                    if (!symbol.startsWith("[")) {
                        symbol = "[" + symbol;
                    }
                    if (!symbol.endsWith("]")) {
                        return symbol + "]";
                    }
                }
                return symbol;
            }
            return "[]";
        } catch (Exception e) {
            return "[]";
        }
    }

    /**
     * One page per entry in sentences. The object handed to the pager for a page is its inflated
     * view itself, which is what isViewFromObject compares.
     */
    public class SpeechPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return sentences == null ? 0 : sentences.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object v) {
            CWLog.d("debug", "destroyItem:" + v);
            // The cast requires the root of unit_speech to be a ScrollView, or removal throws.
            container.removeView((ScrollView) v);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final UnitSpeechView.SpeechHolder holder = new UnitSpeechView.SpeechHolder();
            holder.itemView = inflater.inflate(R.layout.unit_speech, null);
            container.addView(holder.itemView);

            holder.picView = (ImageView) holder.itemView.findViewById(R.id.unitPic);
            holder.speechView = (SpeechTextView) holder.itemView.findViewById(R.id.speech);
            holder.symbolView = (ColorationTextView) holder.itemView.findViewById(R.id.symbol);
            holder.pretationsView = (TextView) holder.itemView.findViewById(R.id.pretations);
            holder.sentencesView = (TextView) holder.itemView.findViewById(R.id.sentences);
            // Two tags are set: the plain tag holds the position for getHolder's lookup, and the
            // keyed tag holds the holder for reaching its child views.
            holder.itemView.setTag(Integer.valueOf(position));
            holder.itemView.setTag(R.string.speech_tag_holder, holder);

            holder.lineView = holder.itemView.findViewById(R.id.view_line);
            holder.exampleView = (TextView) holder.itemView.findViewById(R.id.tv_example_sentence);
            Sentence sentence = sentences.get(position);
            // Only the first WordDetail is read. All details of a page share the same page fields,
            // so any of them would give the same values.
            WordDetail word = sentence.getWordDetails().get(0);

            // The brackets are written back into the WordDetail, so getCurrentOriginSysmbol later
            // finds the symbol already wrapped.
            String symbol = word.getSymbol();
            if (symbol != null) {
                if (!symbol.startsWith("[")) {

                    symbol = "[" + symbol;
                }
                if (!symbol.endsWith("]")) {
                    symbol += "]";
                }

                word.setSymbol(symbol);
            }
            holder.symbolView.setText(word.getSymbol());
            holder.pretationsView.setText(word.getPretations());
            if (!TextUtils.isEmpty(word.getSentences())) {
                holder.exampleView.setVisibility(View.VISIBLE);
                holder.lineView.setVisibility(View.VISIBLE);
                // Every carriage return becomes a newline, so a "\r\n" pair turns into two line
                // breaks.
                String text = word.getSentences().replace("\r", "\n");
                holder.sentencesView.setText(text);
            } else {
                holder.lineView.setVisibility(View.GONE);
                holder.exampleView.setVisibility(View.GONE);
            }

            holder.speechView.setScoreColor(scoreColor);
            holder.speechView.setSentence(sentence);

            // The image is decoded at screen width by the word_pic_height dimension.
            ImageSize displayImageOptions = new ImageSize(DeviceUtils.getScreenWdith(), getResources().getDimensionPixelSize(R.dimen.word_pic_height));

            ImageLoader.getInstance().loadImage(word.getWordPic(), displayImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The bitmap goes into the holder captured for this page. A failed load leaves
                    // the picture empty.
                    holder.picView.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
            return holder.itemView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
