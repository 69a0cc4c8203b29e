/*
 * Backs a ViewPager of wrong questions. instantiateItem inflates a page showing the question's
 * position out of the total and its score, and destroyItem removes that page again. setPrimaryItem
 * reports each newly settled page to the activity through showQuestion. shownPosition remembers
 * the last page reported, so repeated setPrimaryItem calls for the same page do not notify the
 * activity again.
 */
package com.caldario.epaper.modules.me.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.me.bean.WrongQuestion;
import com.caldario.epaper.modules.me.ui.MyWrongQuesActivity;

import java.util.List;

/**
 * One page per wrong question. When the pager settles on another page the activity is told to
 * show that question's answers and analysis (MyWrongQuesActivity shows question 0 itself before
 * the adapter is attached).
 */
public class WrongQuestionPagerAdapter extends PagerAdapter {

    private MyWrongQuesActivity activity;
    private List<WrongQuestion> questions;
    /**
     * Starts at 0 so that the first settle on page 0 triggers no showQuestion call.
     */
    private int shownPosition = 0;

    public WrongQuestionPagerAdapter(MyWrongQuesActivity activity, List<WrongQuestion> questions) {
        this.activity = activity;
        this.questions = questions;
    }

    public int getPageCount() {
        return getCount();
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages. instantiateItem still reads from questions, so the
        // pager may only ask for positions below this count.
        return questions == null ? 0 : questions.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key object, because instantiateItem returns the inflated View
        // itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = View.inflate(activity, AppResources.LayoutRes.item_wrong_question_page, null);
        WrongQuestion question = questions.get(position);
        TextView indexView = (TextView) page.findViewById(AppResources.IdRes.tv_wrong_ques_index);
        TextView contentView = (TextView) page.findViewById(AppResources.IdRes.tv_wrong_ques_content);
        // The index is one-based: position 2 of 5 questions is formatted with 3 and 5.
        indexView.setText(activity.getString(AppResources.StringRes.wrong_ques_index, position + 1, getCount()));
        // The float score goes through String.valueOf, so 2.5f appears as "2.5".
        contentView.setText(activity.getString(AppResources.StringRes.wrong_ques_score, String.valueOf(question.getScore())));
        // The page must be added here because the pager does not attach the returned view itself.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on instantiateItem having returned the page View as the key object.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Example: swiping from page 0 to page 1 sets shownPosition to 1 and calls
        // showQuestion(1). Later calls for page 1 then do nothing.
        if (position != shownPosition) {
            shownPosition = position;
            activity.showQuestion(position);
        }
    }
}
