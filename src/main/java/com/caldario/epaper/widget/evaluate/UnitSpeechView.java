/*
 * Shows a list of word or sentence cards in a pager that starts with swiping disabled, one page
 * per entry, and colors each card's words by pronunciation scores. setWords must run first: it
 * turns every WordDetail into a Sentence made of per-word copies and installs a new adapter. The
 * adapter builds each page from that shared sentence list and tags the page view with its position
 * and with a holder of its child views. showResult, setCurrentWordColor and the symbol methods
 * find the current page through those tags and rewrite the Sentence that page displays. Page
 * selections are forwarded to an optional listener.
 */
package com.caldario.epaper.widget.evaluate;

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

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.evaluate.bean.Sentence;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.modules.evaluate.repeatread.EvaluateTextUtils;
import com.caldario.epaper.modules.evaluate.ui.WordBottomView;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.epaper.util.ErrorLogReporter;
import com.caldario.epaper.widget.ColorationTextView;
import com.caldario.libs.oralevaluate.bean.EvaluateResult;
import com.caldario.libs.oralevaluate.bean.Word;
import com.caldario.libs.utils.CWLog;
import com.caldario.libs.utils.DeviceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class UnitSpeechView extends BaseFrameLayout implements ViewPager.OnPageChangeListener
{
    private WorkViewPager pager;

    private LayoutInflater inflater;

    private List<Sentence> sentences;

    /**
     * Header passed in by setWords; showResult hands it to the current page when it re-renders a
     * graded sentence.
     */
    private TextView headerView;

    /**
     * Starting color of every word entry built in setWords, read from resources once in init.
     */
    private int defaultTextColor;

    /**
     * Opaque mid-gray in ARGB, given to each page's speech view as its score color in
     * instantiateItem.
     */
    private int grayColor;

    private int currentPosition;

    public UnitSpeechView(Context context)
    {
        super(context);
        init();
    }

    public UnitSpeechView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public UnitSpeechView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    /**
     * Shared by all three constructors. The pager fills this layout, starts with scrolling
     * switched off, and reports page changes to this view, whose onPageSelected forwards them.
     */
    private void init()
    {
        pager = new WorkViewPager(getContext());
        addView(pager);
        pager.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        inflater = LayoutInflater.from(getContext());
        pager.setCanScroll(false);
        pager.setVerticalScrollBarEnabled(false);
        pager.setHorizontalScrollBarEnabled(false);
        pager.setOnPageChangeListener(this);

        defaultTextColor = getContext().getResources().getColor(AppResources.color.default_text_color);
        grayColor = 0xFF999999;
    }

    /**
     * Passes the flag to the pager, which init set to false.
     */
    public void setCanScroll(boolean canScroll)
    {
        pager.setCanScroll(canScroll);
    }

    /**
     * Rebuilds the whole page list from words and replaces the adapter, so earlier Sentence
     * objects and any grades on them are dropped. A null or empty list gives an adapter with no
     * pages. position is the page shown first, selected without animation.
     */
    public void setWords(List<WordDetail> words, WordBottomView bottomView,
            TextView headerView, long resId, int position)
    {
        bindBottomView(bottomView, resId);

        this.headerView = headerView;
        int len = words == null ? 0 : words.size(); 
        sentences = new ArrayList<Sentence>();

        for (int i = 0; i < len; i++)
        {
            WordDetail item = words.get(i);
            String tmp = item.getWords();

            // Each item's text is stripped of punctuation and split on single spaces, and every
            // part becomes its own word entry copying the item's symbol, files, picture and other
            // fields. For example, a stripped text of "good morning" gives two entries, "good" and
            // "morning". Two adjacent spaces would give an empty part between them.
            String filter = EvaluateTextUtils.removePunctuation(tmp);
            String[] parts = filter.split(" ");
            
            List<WordDetail> list = new ArrayList<WordDetail>();
            Sentence sentence = new Sentence();
            for (String p : parts)
            {
                WordDetail word = new WordDetail();

                word.setPretations(item.getPretations());
                word.setSentences(item.getSentences());
                word.setSentFile(item.getSentFile());
                word.setText(p);
                word.setSyllable(item.getSyllable());
                word.setSymbol(item.getSymbol());
                word.setwId(item.getwId());
                word.setWordFile(item.getWordFile());
                // Set on each pass from the same item's word file, so the sentence audio is that
                // file whatever the number of parts.
                sentence.setSentenceMp3(word.getWordFile());
                word.setWordPic(item.getWordPic());
                word.setWordType(item.getWordType());
                word.setColor(defaultTextColor);

                list.add(word);
            }
            sentence.setWordDetails(list);
            // The sentence keeps the unstripped text, while its word entries hold the stripped
            // parts.
            sentence.setText(tmp);
            sentences.add(sentence);
        }

        SpeechPagerAdapter adapter = new SpeechPagerAdapter();
        pager.setAdapter(adapter);

        currentPosition = position;
        pager.setCurrentItem(position);
    }

    /**
     * Moves to position with a smooth scroll, unlike the direct jump in setWords.
     */
    public void setCurrentPage(int position)
    {
        currentPosition = position;
        pager.setCurrentItem(position, true);
    }

    /**
     * Grades the sentence on the current page and redraws it. Returns early when that page has no
     * view built, because getCurrentSpeech then gives null. The overall score is stored on the
     * sentence truncated to an int, so 87.6 becomes 87.
     */
    public void showResult(EvaluateResult result)
    {
        SpeechTextView view = getCurrentSpeech();
        if (view == null)
        {
            Log.e("debug", "showResult speechView nnull");
            return;
        }
        Sentence sentence = view.getSentence();
        sentence.setScore(((int) result.getScore()));
        List<WordDetail> ret = sentence.getWordDetails();

        List<Word> words = result.getWords();
        if (words != null && ret != null)
        {

            // With exactly one graded word and one word entry, the overall result score picks the
            // color: up to 60 red, up to 80 yellow, above that green. A score of 75 gives yellow.
            if (words.size() == 1 && ret.size() == 1)
            {

                Word gradeWord = words.get(0);
                Word word = ret.get(0);
                // Only the entry's text is stripped before comparing; the graded text is used as
                // returned, and equals is case-sensitive.
                if (EvaluateTextUtils.stripPunctuation(word.getText()).equals(
                        gradeWord.getText()))
                {
                    word.setScore(result.getScore());
                    int color = AppResources.color.score_green_word;
                    if (result.getScore() <= 60)
                    {
                        color = AppResources.color.score_red;
                    }
                    else if (result.getScore() <= 80)
                    {
                        color = AppResources.color.score_yellow;
                    }

                    word.setColor(getResources().getColor(color));
                    Log.e("UnitSpeechView", "showResult ==1 : ");
                }
                else
                {
                    // On a text mismatch the entry keeps its current color and score, and both
                    // texts are sent to the error log.
                    ErrorLogReporter
                            .getInstance()
                            .logError(
                                    2,
                                    "word.getText()=="
                                            + word.getText()
                                            + "  gradeWord.getText()=="
                                            + gradeWord.getText()
                                            + " 替换后="
                                            + EvaluateTextUtils
                                                    .stripPunctuation(word
                                                            .getText()),
                                    "gradeWord和word不一致 ");
                }
            }
            else
            {

                // Otherwise each word entry is matched against the graded words by stripped text,
                // and the first match supplies its own score on a smaller scale: up to 6 red, up
                // to 8 yellow, above that green, so 7 gives yellow. Every graded word checked
                // before a match sets the entry gray, so an entry with no match ends gray. Two
                // entries with the same text both take the first matching graded word's score.
                for (Word word : ret)
                {
                    for (Word gradeWord : words)
                    {
                        if (EvaluateTextUtils.stripPunctuation(word.getText())
                                .equals(gradeWord.getText()))
                        {
                            word.setScore(gradeWord.getScore());
                            int color = AppResources.color.score_green_word;
                            if (word.getScore() <= 6)
                            {
                                color = AppResources.color.score_red;
                            }
                            else if (word.getScore() <= 8)
                            {
                                color = AppResources.color.score_yellow;
                            }
                            word.setColor(getResources().getColor(color));
                            break;
                        }
                        // gray until a matching graded word is found
                        word.setColor(getResources().getColor(
                                AppResources.color.repeat_read_gray));
                    }
                }
                Log.e("UnitSpeechView", "showResult 大于1 : ");

            }
        }
        // Marking the sentence graded and re-rendering applies the new word colors; the speech
        // view's own text color is then set to the same gray used for unmatched words.
        sentence.setHasGrade(true);
        view.renderSentenceWithView(sentence, headerView, false);
        view.setTextColor(getResources().getColor(AppResources.color.repeat_read_gray));
    }

    /**
     * Colors the current page's symbol text from result, using the bracketed symbol from
     * getCurrentOriginSysmbol as the base. Skipped when the page has no view or its symbol view is
     * not a ColorationTextView.
     */
    public void setSymbolColoration(EvaluateResult result)
    {
        TextView tv = getCurentSymbolTextView();
        if (tv != null && tv instanceof ColorationTextView)
        {
            ColorationTextView ctv = (ColorationTextView) tv;
            String originText = getCurrentOriginSysmbol();
            ctv.setColoredText(result, originText);
        }
    }

    /**
     * Sets every word entry on the current page to one color and hands the sentence back to the
     * view so it redraws; does nothing when the page has no view.
     */
    public void setCurrentWordColor(int color)
    {
        SpeechTextView view = getCurrentSpeech();
        if (view != null)
        {
            Sentence sentence = view.getSentence();
            List<WordDetail> list = sentence.getWordDetails();
            for (WordDetail word : list)
            {
                word.setColor(color);
            }
            view.setSentence(sentence);
        }
    }

    public SpeechTextView getCurrentSpeech()
    {
        return getSpeechAt(pager.getCurrentItem());
    }
    
    /**
     * Returns the current page's first word entry symbol with a missing square bracket added on
     * either side, so "ab" and "[ab" both become "[ab]". Gives "[]" when there are no sentences or
     * when any lookup throws, and null when the symbol itself is null. instantiateItem writes the
     * bracketed form back, so for a built page the symbol comes back unchanged.
     */
    public String getCurrentOriginSysmbol()
    {
        try
        {
            if (sentences != null && sentences.size() > 0)
            {
                WordDetail detail = sentences.get(pager.getCurrentItem()).getWordDetails().get(0);
                String symbol = detail.getSymbol();
                if (symbol != null)
                {
                    if (!symbol.startsWith("["))
                    {
                        symbol = "[" + symbol;
                    }
                    
                    if (!symbol.endsWith("]"))
                    {
                        symbol = symbol + "]";
                    }
                }
                return symbol;
            }
            else
            {
                return "[]";
            }
        }
        catch (Exception e)
        {
            return "[]";
        }
    }

    /**
     * Finds a page by the Integer tag instantiateItem set to its position; findViewWithTag
     * compares with equals, so a boxed index matches. A page the pager has not built, or has
     * destroyed, gives null.
     */
    private SpeechHolder getHolder(int index)
    {
        View parent = pager.findViewWithTag(index);
        return parent == null ? null : (SpeechHolder) parent.getTag(AppResources.string.speech_tag_holder);
    }

    public SpeechTextView getSpeechAt(int index)
    {
        SpeechHolder holder = getHolder(index);
        return holder == null  ? null : holder.speechView;
    }

    public TextView getCurentSymbolTextView()
    {
        SpeechHolder holder = getHolder(pager.getCurrentItem());
        return holder == null ? null : holder.symbolView;
    }

    /**
     * Reads the outer sentences list, so it must be installed only after that list is filled, as
     * setWords does.
     */
    public class SpeechPagerAdapter extends PagerAdapter
    {

        @Override
        public int getCount()
        {
            return sentences == null ? 0 : sentences.size();
        }

        /**
         * The cast requires the root view of the unit_speech layout to be a ScrollView.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object view)
        {
            CWLog.d("debug", "destroyItem:" + view);
            container.removeView((ScrollView) (view));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            CWLog.d("debug", "instantiateItem");
            final SpeechHolder holder = new SpeechHolder();
            // Inflated without a parent and then added explicitly; the returned item view is the
            // object isViewFromObject compares by identity.
            holder.itemView = inflater.inflate(AppResources.layout.unit_speech, null);

            container.addView(holder.itemView);

            holder.picView = (ImageView) holder.itemView.findViewById(AppResources.id.unitPic);
            holder.speechView = (SpeechTextView)holder.itemView.findViewById(AppResources.id.speech);
            holder.symbolView = (ColorationTextView)holder.itemView.findViewById(AppResources.id.symbol);
            holder.pretationsView = (TextView)holder.itemView.findViewById(AppResources.id.pretations);
            holder.sentencesView = (TextView)holder.itemView.findViewById(AppResources.id.sentences);
            holder.lineView = holder.itemView.findViewById(AppResources.id.view_line);
            holder.exampleView = (TextView)holder.itemView.findViewById(AppResources.id.tv_example_sentence);

            // getHolder needs both tags: the plain tag locates the page by position, and the keyed
            // tag carries its holder.
            holder.itemView.setTag(position);
            holder.itemView.setTag(AppResources.string.speech_tag_holder, holder);

            Sentence sentence = sentences.get(position);
            // The page's fields come from the first word entry only; setWords gives all entries of
            // a sentence the same copied fields, and splitting always yields at least one entry.
            WordDetail detail = sentence.getWordDetails().get(0);
            String originSymbol = detail.getSymbol();
            // The bracketed symbol is written back into the entry, so later reads see "[ab]"
            // rather than "ab".
            if (originSymbol != null)
            {
                String symbol = originSymbol;
                if (!symbol.startsWith("["))
                {
                    symbol = "[" + symbol;
                }
                
                if (!symbol.endsWith("]"))
                {
                    symbol = symbol + "]";
                }
                
                detail.setSymbol(symbol);
            }
            holder.symbolView.setText(detail.getSymbol());
            holder.pretationsView.setText(detail.getPretations());

            if (!TextUtils.isEmpty(detail.getSentences()))
            {
                holder.exampleView.setVisibility(View.VISIBLE);
                holder.lineView.setVisibility(View.VISIBLE);
                String text= detail.getSentences();
                // Carriage returns become line breaks, so "a\r\nb" shows a blank line between a
                // and b.
                text = text.replace("\r", "\n");
                holder.sentencesView.setText(text);
            }
            else
            {
                holder.lineView.setVisibility(View.GONE);
                holder.exampleView.setVisibility(View.GONE);
            }
            holder.speechView.setScoreColor(grayColor);
            holder.speechView.setSentence(sentence);
            // The picture is decoded for the full screen width and the word picture height
            // dimension, then set on this page's picture view once loading completes; a failed or
            // cancelled load leaves the view unchanged.
            ImageSize size = new ImageSize(DeviceUtils.getScreenWdith(),
                    getResources()
                            .getDimensionPixelSize(AppResources.dimen.word_pic_height));
            ImageLoader.getInstance().loadImage(EpaperPathUtils.getFileUrl(detail.getWordPic()),
                    size,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view)
                        {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                View view, FailReason failReason)
                        {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            holder.picView.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                View view)
                        {
                        }
                    });

            return holder.itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

    }

    /**
     * Child views of one page, stored on the page view under the speech_tag_holder key.
     */
    public static class SpeechHolder
    {
        public ImageView picView;

        public SpeechTextView speechView;

        public TextView pretationsView;

        public TextView sentencesView;

        public TextView symbolView;

        public View itemView;

        public View lineView;
        
        public TextView exampleView;
    }

    public interface OnPageSelectListener
    {
        void onPageSelect(int pos);
    }
    
    private OnPageSelectListener pageSelectListener;

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position,
            float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * Forwards the newly selected index to the listener given to setOnPageSelectChangeListener, if
     * one is set.
     */
    @Override
    public void onPageSelected(int position)
    {
        if (pageSelectListener != null)
        {
            pageSelectListener.onPageSelect(position);
        }
    }

    public void setOnPageSelectChangeListener(OnPageSelectListener listener)
    {
        pageSelectListener = listener;
    }

    public void setRms(double rms)
    {
    }
    
}
