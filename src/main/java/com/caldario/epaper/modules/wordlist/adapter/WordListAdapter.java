/*
 * Adapter for the word-book grid: each cell shows a word and, when the word has a last reading,
 * its score coloured by range. A shared selectMode flag decides two things: whether the check icon
 * is shown, and whether a tap reaches the listener as onWordCheck or as onWordClick. getItems
 * returns the list the adapter draws, so a caller that changes it must notify the adapter itself.
 * A partial refresh with PAYLOAD_CHECK redraws only the check icon.
 */
package com.caldario.epaper.modules.wordlist.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 练习册单词格子：单词与上次得分；选择模式下显示勾选框，点击为勾选，否则点击为查看详情。
 * notifyItemChanged(position, "checkview") 只刷新勾选框。
 */
public class WordListAdapter extends RecyclerView.Adapter<WordListAdapter.WordViewHolder> {

	/**
	 * Passed to notifyItemChanged so that onBindViewHolder with payloads calls bindCheck alone,
	 * without resetting the text, score and click listener.
	 */
	public static final String PAYLOAD_CHECK = "checkview";

	public interface WordItemListener {
		void onWordClick(WordViewHolder holder, PageListBean wordBean, int position);

		void onWordCheck(WordViewHolder holder, PageListBean wordBean, int position);
	}

	private final Context context;
	/**
	 * This is never null, because setItems replaces a null argument with an empty list.
	 */
	private ArrayList<PageListBean> items = new ArrayList<PageListBean>();
	private boolean selectMode;
	private WordItemListener itemListener;

	public WordListAdapter(Context context) {
		this.context = context;
	}

	public void setItemListener(WordItemListener itemListener) {
		this.itemListener = itemListener;
	}

	public ArrayList<PageListBean> getItems() {
		return items;
	}

	public void setItems(ArrayList<PageListBean> items) {
		// The given list is kept as it is and not copied.
		this.items = items == null ? new ArrayList<PageListBean>() : items;
		notifyDataSetChanged();
	}

	public void addItems(ArrayList<PageListBean> more) {
		if (more != null && !more.isEmpty()) {
			// New rows start at the old size. For example, with 20 items and 10 more,
			// notifyItemRangeInserted(20, 10) covers positions 20 to 29.
			int start = items.size();
			items.addAll(more);
			notifyItemRangeInserted(start, more.size());
		}
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		// A full rebind is needed because the visibility of every visible check icon depends on
		// this flag.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public WordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.item_workbook_word, parent, false);
		return new WordViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final WordViewHolder holder, int position) {
		final PageListBean bean = items.get(position);
		holder.wordText.setText(bean.getContent());
		PageListBean.RecordsBean records = bean.getRecords();
		if (records != null) {
			int score = records.getScore();
			// A score of 60 or less is red, 61 to 80 is yellow and above 80 is green. For example,
			// 60 is red, 61 is yellow and 81 is green.
			int color = score <= 60 ? AppResources.ColorRes.score_red
					: score <= 80 ? AppResources.ColorRes.score_yellow : AppResources.ColorRes.score_green_word;
			holder.scoreText.setVisibility(View.VISIBLE);
			holder.scoreText.setText(context.getString(AppResources.StringRes.speech_word_score, String.valueOf(score)));
			holder.scoreText.setTextColor(context.getResources().getColor(color));
		} else {
			// INVISIBLE rather than GONE keeps the score's space, so cells with and without a
			// score keep the same layout.
			holder.scoreText.setVisibility(View.INVISIBLE);
		}
		bindCheck(holder, bean);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read again at click time because the holder may have moved since
				// it was bound. NO_POSITION, for a removed item or one waiting for layout, ignores
				// the tap.
				int pos = holder.getAdapterPosition();
				if (itemListener == null || pos == RecyclerView.NO_POSITION) {
					return;
				}
				// selectMode is read when the tap happens, so a mode change takes effect even on
				// holders bound before it.
				if (selectMode) {
					itemListener.onWordCheck(holder, items.get(pos), pos);
				} else {
					itemListener.onWordClick(holder, items.get(pos), pos);
				}
			}
		});
	}

	@Override
	public void onBindViewHolder(WordViewHolder holder, int position, List<Object> payloads) {
		// If PAYLOAD_CHECK is among the payloads, only the check icon is rebound. An empty payload
		// list, or one holding only other values, falls back to a full bind.
		if (payloads.contains(PAYLOAD_CHECK)) {
			bindCheck(holder, items.get(position));
		} else {
			onBindViewHolder(holder, position);
		}
	}

	private void bindCheck(WordViewHolder holder, PageListBean bean) {
		// Outside select mode the icon is GONE and takes no space.
		holder.checkView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
		holder.checkView.setImageResource(bean.getSelected() ? AppResources.DrawableRes.icon_word_checked
				: AppResources.DrawableRes.icon_word_unchecked);
	}

	/**
	 * Looks up the three views once per inflated cell so that binds reuse them.
	 */
	public static class WordViewHolder extends RecyclerView.ViewHolder {
		public final TextView wordText;
		public final TextView scoreText;
		public final ImageView checkView;

		public WordViewHolder(View itemView) {
			super(itemView);
			wordText = (TextView) itemView.findViewById(AppResources.IdRes.tv_word);
			scoreText = (TextView) itemView.findViewById(AppResources.IdRes.tv_word_score);
			checkView = (ImageView) itemView.findViewById(AppResources.IdRes.iv_word_check);
		}
	}
}
