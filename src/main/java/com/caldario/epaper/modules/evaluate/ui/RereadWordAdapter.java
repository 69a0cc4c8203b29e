/*
 * Backs a list of per-word reread results. Each row combines the WordDetail and the AnswerRecorder
 * at the same position into a WordResultItem and colors the word, score and title bar by score.
 * Tapping the audio icon plays the recorded answer, and tapping the score is reported to an
 * OnWordRepeatListener. All rows share one AudioPlayer instance and one playingView field, so only
 * the most recently tapped icon is tracked for reset.
 */
package com.caldario.epaper.modules.evaluate.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.epaper.bean.WorkAnswers;
import com.caldario.epaper.modules.evaluate.bean.AnswerRecorder;
import com.caldario.epaper.modules.evaluate.bean.RepeatAnswerInfo;
import com.caldario.epaper.modules.evaluate.bean.WordDetail;
import com.caldario.epaper.widget.ColorationTextView;
import com.caldario.libs.audio.play.AudioPlayer;
import com.caldario.libs.audio.play.OnPlayListener;
import com.caldario.mobilelib.callback.RepeatClickListener;
import com.caldario.mobilelib.utils.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class RereadWordAdapter extends BaseAdapter {
	
	private static final int DEFAULT_SELECTED = 0;   
	
	private Context context;
	private OnWordRepeatListener repeatListener;
	private List<WordDetail> wordDetails;
	private ArrayList<WorkAnswers<RepeatAnswerInfo>> repeatAnswers;
	private List<AnswerRecorder> recorders;
	
	private int selectedIndex = DEFAULT_SELECTED;
	
	/**
	 * The three lists are stored as given and read by position. recorders must hold at least as
	 * many entries as wordDetails, because getCount uses only wordDetails.
	 */
	public RereadWordAdapter(Context context, List<WordDetail> wordDetails, List<AnswerRecorder> recorders, ArrayList<WorkAnswers<RepeatAnswerInfo>> repeatAnswers) {
		this.context = context;
		this.wordDetails = wordDetails;
		this.recorders = recorders;
		this.repeatAnswers = repeatAnswers;
	}
	
	public void setRepeatListener(OnWordRepeatListener listener) {
		this.repeatListener = listener;
	}

	@Override
	public int getCount() {
		return wordDetails == null ? 0 : wordDetails.size();
	}

	@Override
	public Object getItem(int position) {
		// Builds a fresh WordResultItem on every call. Square brackets are added only where
		// missing, so "abc" and "[abc" both become "[abc]", while a null symbol stays null.
		WordResultItem item = null;
		if (recorders != null || wordDetails != null) {
			String text = wordDetails.get(position).getWords();
			String pretations = wordDetails.get(position).getPretations();
			
			String symbol = wordDetails.get(position).getSymbol();
			if (symbol != null) {
				if (!symbol.startsWith("[")) {
					symbol = "[" + symbol;
				}
				if (!symbol.endsWith("]")) {
					symbol = symbol + "]";
				}
			}
			int score = recorders.get(position).getScore();
			String soundUrl = recorders.get(position).getSoundUrl();
			if (repeatAnswers != null && repeatAnswers.size() > 0) {
				WorkAnswers<RepeatAnswerInfo> work = repeatAnswers.get(position);
				if (work != null && work.getAnswers() != null && work.getAnswers().size() > 0) {
					RepeatAnswerInfo answer = work.getAnswers().get(0);
					if (answer != null) {
					}
				}
			}
			item = new WordResultItem(text, pretations, score, soundUrl, null, symbol);
		}
		
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The list may pass in a reused convertView, so every text, color and listener below is
		// set again for the current position.
		if (convertView == null) {
			convertView = View.inflate(context, AppResources.LayoutRes.adapter_reread_word_result_item, null);
		}
		ImageView title = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.title_bar_iv);
		TextView wordsTv = (TextView) ViewFinder.find(convertView, AppResources.IdRes.words_tv);
		TextView pretationsTv = (TextView) ViewFinder.find(convertView, AppResources.IdRes.pretations_tv);
		TextView scoreTv = (TextView) ViewFinder.find(convertView, AppResources.IdRes.score_tv);
		ColorationTextView engineType = (ColorationTextView) ViewFinder.find(convertView, AppResources.IdRes.coloration_tv);
		final ImageView audioImg = (ImageView) ViewFinder.find(convertView, AppResources.IdRes.audio_img);
		
		final WordResultItem item = (WordResultItem) getItem(position);
		wordsTv.setText(item.getWords());
		pretationsTv.setText(item.getPretations());
		int score = item.getScore();
		scoreTv.setText(String.valueOf(score));
		int color;
		// Each band includes its upper bound: 60 is red, 61 through 80 are yellow, and 81 and
		// above are green.
		if(score <= 60){
			color = AppResources.ColorRes.score_red;
		}else if(score <= 80){
			color = AppResources.ColorRes.score_yellow;
		}else{
			color = AppResources.ColorRes.score_green_word;
		}
		scoreTv.setTextColor(context.getResources().getColor(color));
		wordsTv.setTextColor(context.getResources().getColor(color));
		title.setBackgroundColor(context.getResources().getColor(color));
			audioImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (playingView != null) {
						playingView.setImageResource(AppResources.DrawableRes.icon_sound_gray);
					}
					playingView = audioImg;
					audioImg.setImageResource(AppResources.DrawableRes.reread_bg_annimation);
					final AnimationDrawable animationDrawable = (AnimationDrawable) audioImg.getDrawable();
					animationDrawable.start();
					AudioPlayer.getInstance().setOnPlayListener(new OnPlayListener() {

						@Override
						public void stop(Object tag) {
							animationDrawable.stop();
							audioImg.setImageResource(AppResources.DrawableRes.icon_sound_gray);
						}

						@Override
						public void onReadPlayer(long currentTime, Object tag) {
						}

						@Override
						public void onPlaying(long currentTime, long totalTime) {
						}

						@Override
						public void onPlayStart(Object tag) {

						}

						@Override
						public void onError(int error, Object tag) {
							audioImg.setImageResource(AppResources.DrawableRes.icon_sound_gray);
							animationDrawable.stop();
						}

						@Override
						public void onBuffer(Object tag, long currentTime, long totalTime) {
						}

					}).play("file://" + item.getSoundUrl(), null);
				}
			});
			// repeatListener must be set through setRepeatListener before any score is tapped,
			// because it is called without a null check.
			scoreTv.setOnClickListener(new RepeatClickListener() {
			
			@Override
			public void avertRepeatOnClick(View v) {
				repeatListener.onWordRepeat(position);
			}
		});
		return convertView;
	}
	
	/**
	 * Holds the icon of the row last tapped for playback, so the next tap can return it to the
	 * gray image even if that row is still animating.
	 */
	private ImageView playingView;
	
	/**
	 * Receives the position of the row whose score was tapped.
	 */
	public interface OnWordRepeatListener {
		public void onWordRepeat(int indexPosition);
	}

}
