/*
 * Loads subject tabs asynchronously and rebuilds them on every reply. refreshSubjects sends the
 * filters through AnswerManager, and the callback funnels success and both failure paths into
 * showSubjects, which rebuilds the tab row and the parallel subjects list. The list and the
 * container's children stay index-aligned, with a placeholder at index 0, so selectedIndex
 * addresses both. Clicks only move selectedIndex and repaint through updateTabs; they send no new
 * request.
 */
package com.caldario.epaper.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.application.EApplication;
import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Subject;
import com.caldario.mobilelib.callback.RequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 书城的学科筛选条：按年级、销售类型、地区、学校和适用类型向服务器取学科，
 * 第一项“全部”（学科 id 0），点选一项回调 OnSubjectSelectListener。
 */
public class ItemSubjectType extends HorizontalScrollView {

	private LinearLayout container;
	private final List<Subject> subjects = new ArrayList<Subject>();
	/**
	 * Index into both subjects and the container's children; reset to 0 on each rebuild.
	 */
	private int selectedIndex;
	private OnSubjectSelectListener onSubjectSelectListener;

	public ItemSubjectType(Context context) {
		super(context);
		initView();
	}

	public ItemSubjectType(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnSubjectSelectListener(OnSubjectSelectListener listener) {
		onSubjectSelectListener = listener;
	}

	/**
	 * 重新加载学科
	 *
	 * @param gradeId   年级
	 * @param selected  默认选中的学科，null 选中“全部”
	 * @param salesType 销售类型
	 * @param area      学校所在地区
	 * @param schoolId  学校 id
	 * @param applyType 适用类型
	 */
	public void refreshSubjects(int gradeId, final Subject selected, int salesType, String area, int schoolId, int applyType) {
		AnswerManager.getInstance().submitIndexedRecord(EApplication.appId, gradeId, salesType, area, schoolId, applyType,
				new RequestCallback() {
					@Override
					public void success(Object object) {
						List<Subject> list = new ArrayList<Subject>();
						// Replies that are not lists, and elements that are not Subject, are
						// dropped, so a malformed reply shows just the placeholder tab.
						if (object instanceof List) {
							for (Object o : (List<?>) object) {
								if (o instanceof Subject) {
									list.add((Subject) o);
								}
							}
						}
						showSubjects(list, selected);
					}

					@Override
					public void failed(int code, Object error) {
						// Failures still rebuild the row, leaving only the placeholder tab,
						// selected.
						showSubjects(new ArrayList<Subject>(), selected);
					}

					@Override
					public void failed(Object error) {
						showSubjects(new ArrayList<Subject>(), selected);
					}
				});
	}

	public void loadSubjects(int gradeId, Subject selected, int salesType, String area, int schoolId, int applyType) {
		refreshSubjects(gradeId, selected, salesType, area, schoolId, applyType);
	}

	private void showSubjects(List<Subject> list, Subject selected) {
		subjects.clear();
		// The placeholder carries no server data; its label comes from a string resource rather
		// than from getSubjectName.
		subjects.add(new Subject());
		subjects.addAll(list);
		selectedIndex = 0;
		container.removeAllViews();
		// 12dp of side padding, for example 36px at density 3.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < subjects.size(); i++) {
			Subject subject = subjects.get(i);
			// Matches by subject id and skips the placeholder. With duplicate ids the last match
			// wins, and with no match index 0 stays selected.
			if (selected != null && i > 0 && subject.getSubjectId() == selected.getSubjectId()) {
				selectedIndex = i;
			}
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setText(i == 0 ? getResources().getString(AppResources.StringRes.subject_all) : subject.getSubjectName());
			final int index = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the already selected tab is ignored, so the listener fires only on a
					// real change.
					if (index == selectedIndex) {
						return;
					}
					selectedIndex = index;
					updateTabs();
					if (onSubjectSelectListener != null) {
						// Index 0 passes the placeholder Subject built in showSubjects.
						onSubjectSelectListener.onSubjectSelected(index, subjects.get(index));
					}
				}
			});
			container.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		updateTabs();
	}

	private void updateTabs() {
		for (int i = 0; i < container.getChildCount(); i++) {
			// The cast holds because showSubjects adds only TextViews to the container.
			TextView tab = (TextView) container.getChildAt(i);
			tab.setSelected(i == selectedIndex);
			tab.setTextColor(getResources().getColor(i == selectedIndex
					? AppResources.ColorRes.subject_tab_selected : AppResources.ColorRes.subject_tab_normal));
		}
	}

	public interface OnSubjectSelectListener {
		void onSubjectSelected(int index, Subject subject);
	}
}
