/*
 * Shows word-detail pages in a swipeable pager, one page for each PageListBean in the shared pages
 * list. setData fills that list and notifies PageAdapter. The adapter inflates each page on demand
 * and fills in the word, phonetic symbol, meanings, first example sentence, picture and an
 * optional recording score. Its audio buttons pass a WordDownloadInfo to WordDownloadManager,
 * whose callbacks swap the play icon and a spinning loading icon. currentPosition is shared by the
 * page-change listener, setData and the showPage, showNextPage and showPrevPage methods, so
 * stepping always starts from the page last selected.
 */
package com.caldario.epaper.modules.wordlist.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.modules.wordlist.bean.PageListBean;
import com.caldario.epaper.modules.wordlist.bean.WordDownloadInfo;
import com.caldario.epaper.modules.wordlist.download.DownloadCallback;
import com.caldario.epaper.modules.wordlist.download.WordDownloadManager;
import com.caldario.epaper.modules.wordlist.navigation.WordListNavigator;
import com.caldario.epaper.util.AppConfig;
import com.caldario.epaper.widget.ColorationTextView;
import com.caldario.epaper.widget.LoginPromptHelper;
import com.caldario.epaper.widget.evaluate.BaseFrameLayout;
import com.caldario.epaper.widget.evaluate.WorkViewPager;
import com.caldario.libs.utils.DeviceUtils;
import com.caldario.libs.utils.NetworkUtils;
import com.caldario.mobilelib.utils.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Frame layout whose only child is a WorkViewPager filling it completely; every constructor builds
 * that pager through initViews.
 */
public class WordBookWordDetailView extends BaseFrameLayout {

	private WorkViewPager viewPager;
	private LayoutInflater inflater;

	/**
	 * Backing list read by PageAdapter by index; after changing it, call
	 * adapter.notifyDataSetChanged so the pager sees the new count.
	 */
	public List<PageListBean> pages = new ArrayList<PageListBean>();

	private PageSelectListener pageSelectListener;
	public PageAdapter adapter;
	/**
	 * Assigned only in setData, before it notifies the adapter; instantiateItem uses it to resolve
	 * score colors.
	 */
	private Context context;
	/**
	 * Index of the page treated as current; onPageSelected, setData and the show methods update
	 * it.
	 */
	private int currentPosition;

	public WordBookWordDetailView(Context context) {
		super(context);
		initViews();
	}

	public WordBookWordDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public WordBookWordDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();

	}

	private void initViews() {
		viewPager = new WorkViewPager(getContext());
		addView(viewPager);
		viewPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		this.inflater = LayoutInflater.from(getContext());

		viewPager.setCanScroll(true);
		viewPager.setVerticalScrollBarEnabled(false);
		viewPager.setHorizontalScrollBarEnabled(false);
		adapter = new PageAdapter();
		viewPager.setAdapter(adapter);
		// Forwards scroll and selection events to pageSelectListener when one is set, and records
		// each selection so the next and previous steps start from the page the user swiped to.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				if (pageSelectListener != null) {
					pageSelectListener.onPageScrolled(arg0, arg1, arg2);
				}
			}

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				if (pageSelectListener != null) {
					pageSelectListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * 播放按钮的动画
	 */
	public void setPlayBtnState(ImageView initation_play_audio, boolean isPlay) {
		Log.e("ExerciseBookWordDetailV", "setPlayBtnState: setPlayBtnState");
		// Playing starts the background only when it is an AnimationDrawable; stopping halts it
		// and then replaces the background with a newly set play_animation_ls_exercise resource.
		if (isPlay) {
			Drawable drawable = initation_play_audio.getBackground();
			if (drawable != null && drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).start();
			}
		} else {
			Drawable drawable = initation_play_audio.getBackground();
			if (drawable != null && drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).stop();
			}
			initation_play_audio.setBackgroundDrawable(null);
			initation_play_audio.setBackgroundResource(AppResources.DrawableRes.play_animation_ls_exercise);
		}

	}

	/**
	 * With isNewData the list is replaced and the pager jumps to index; otherwise pages are
	 * appended and the position is kept, e.g. 5 pages plus 3 with isNewData false gives 8 pages
	 * and the same current page.
	 */
	public void setData(Context context, List<PageListBean> pages, int index, boolean isNewData) {
		this.context = context;
		if (isNewData) {
			this.pages.clear();
		}
		this.pages.addAll(pages);
		adapter.notifyDataSetChanged();
		if (isNewData) {
			currentPosition = index;
			// Jump runs after notifyDataSetChanged so the pager already knows index is within
			// range; it is not animated.
			viewPager.setCurrentItem(index);
		}

	}

	/**
	 * Same count the adapter reports, so the step methods clamp against what the pager shows.
	 */
	private int getPageCount() {
		return (pages == null ? 0 : pages.size());
	}


	/**
	 * 刷新下一页
	 */
	public void showNextPage() {
		// Increment first, then clamp: with 5 pages and currentPosition 4 it becomes 5, is reset
		// to 4 and no scroll happens. With an empty list the clamp leaves it at -1.
		currentPosition++;
		if (currentPosition >= getPageCount()) {
			currentPosition = getPageCount() - 1;
		} else {
			showPage(currentPosition);
		}
	}

	/**
	 * 显示上一页
	 */
	public void showPrevPage() {
		// On the first page nothing happens; otherwise the position steps back by one and the
		// pager scrolls there.
		if (currentPosition >= 1) {
			currentPosition--;
			showPage(currentPosition);
		}
	}

	public void showPage(int position) {
		// Animated scroll; the page listener will also store this position when selection changes.
		currentPosition = position;
		viewPager.setCurrentItem(position, true);
	}

	public void setOnPageSelectChangeListener(PageSelectListener pageSelectListener) {
		this.pageSelectListener = pageSelectListener;
	}

	/**
	 * Views of one page, looked up once in instantiateItem and stored on the page view under the
	 * speech_tag_holder key.
	 */
	public static class ItemHolder {
		public View itemView, divider;
		public ImageView unitPic;
		public ImageView originalAudioIv;
		public ImageView recordAudioIv;
		public ImageView nativeLoadingIv;
		public ImageView recordLoadingIv;
		public TextView  speech;
		public TextView symbol;
		public TextView pretations;
		public TextView sentences;
		public TextView recordScore;
		public TextView toExercise;
		public TextView exampleSentence;
		public ColorationTextView colorationText;
	}

	/**
	 * Receives the selection and scroll events forwarded from the inner pager.
	 */
	public interface PageSelectListener {
		public void onPageSelected(int position);

		public void onPageScrolled(int arg0, float arg1, int arg2);
	}

	public class PageAdapter extends PagerAdapter {
		/**
		 * Number of upcoming getItemPosition calls that will report POSITION_NONE; set by
		 * notifyDataSetChanged.
		 */
		private int pendingRemoveCount = 0;

		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the itemView returned by instantiateItem, so the cast needs the root
			// of exercise_unit_speech to be a RelativeLayout.
			container.removeView((RelativeLayout) object);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			final ItemHolder holder = new ItemHolder();

			// Inflated without a parent and then added to the container, which is how this page
			// joins the pager.
			holder.itemView = inflater.inflate(AppResources.LayoutRes.exercise_unit_speech, null);
			container.addView(holder.itemView);
			//获取控件
			holder.unitPic = (ImageView) holder.itemView.findViewById(AppResources.IdRes.unitPic);//图片
			holder.originalAudioIv = (ImageView) holder.itemView.findViewById(AppResources.IdRes.iv_original_audio);//原生播放
			holder.recordAudioIv = (ImageView) holder.itemView.findViewById(AppResources.IdRes.iv_record_audio);//录音播放

			holder.nativeLoadingIv = (ImageView) holder.itemView.findViewById(AppResources.IdRes.iv_loading);//原生的loading动画
			holder.recordLoadingIv = (ImageView) holder.itemView.findViewById(AppResources.IdRes.iv_record_loading);//录音的loading动画
			holder.speech = (TextView) holder.itemView.findViewById(AppResources.IdRes.speech);
			holder.symbol = (TextView) holder.itemView.findViewById(AppResources.IdRes.symbol);
			holder.exampleSentence = (TextView) holder.itemView.findViewById(AppResources.IdRes.tv_example_sentence);
			holder.pretations = (TextView) holder.itemView.findViewById(AppResources.IdRes.pretations);
			holder.sentences = (TextView) holder.itemView.findViewById(AppResources.IdRes.sentences);
			holder.recordScore = (TextView) holder.itemView.findViewById(AppResources.IdRes.tv_record_score);
			holder.toExercise = (TextView) holder.itemView.findViewById(AppResources.IdRes.tv_to_exercise);
			holder.divider = (View) holder.itemView.findViewById(AppResources.IdRes.view_line);
			holder.colorationText = (ColorationTextView) holder.itemView.findViewById(AppResources.IdRes.coloration_tv);

			// Plain tag holds the page index; the keyed tag holds the ItemHolder, so either can be
			// recovered from the view.
			holder.itemView.setTag(position);
			holder.itemView.setTag(AppResources.StringRes.speech_tag_holder, holder);

			// position must be within pages; the bean is captured by the click handlers below.
			final PageListBean pageBean = pages.get(position);
			//初始化上面的speech
			holder.speech.setText(pageBean.getContent());
			//初始化下面的内容
			final PageListBean.ResourceBean resource = pageBean.getResource();
			//显示原生录音
			holder.originalAudioIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Without a resource there is no audio URL, so the click is ignored.
					if (resource == null) {
						return;
					}
					// Native audio request: the resource's audio URL plus the word text.
					WordDownloadInfo info = new WordDownloadInfo();
					info.setNativeAudio(true);
					info.setAudioUrl(resource.getAudioUrl());
					info.setWord(pageBean.getContent());
					//播放
					WordDownloadManager.getInstance().play(info, new DownloadCallback() {
						// Download started: hide the play icon and show the loading icon with
						// rotate_anim until completion or failure.
						@Override
						public void onDownloadStart(WordDownloadInfo wordDownloadInfo) {
							//开始加载
							holder.originalAudioIv.setVisibility(View.GONE);
							holder.nativeLoadingIv.setVisibility(View.VISIBLE);
							Animation animation = AnimationUtils.loadAnimation(WordBookWordDetailView.this.getContext(), AppResources.AnimRes.rotate_anim);
							holder.nativeLoadingIv.startAnimation(animation);
						}

						@Override
						public void onDownloadComplete(WordDownloadInfo wordDownloadInfo) {
							//加载完毕
							holder.nativeLoadingIv.clearAnimation();
							holder.nativeLoadingIv.setVisibility(View.GONE);
							holder.originalAudioIv.setVisibility(View.VISIBLE);
						}

						@Override
						public void onReadPlayer(long duration, Object obj) {
						}

						@Override
						public void onPlayStart(Object obj) {
							// view is the clicked originalAudioIv, so its background animates
							// while the audio plays.
							setPlayBtnState((ImageView) view, true);
						}

						@Override
						public void stop(Object obj) {
							setPlayBtnState((ImageView) view, false);
						}

						@Override
						public void onError(int which, Object obj) {
						}

						@Override
						public void onBuffer(Object o, long size, long totalSize) {

						}

						@Override
						public void onPlaying(long duration, long position) {
						}

						@Override
						public void onDownloadFailed(WordDownloadInfo wordDownloadInfo, Throwable throwable) {
							// When offline, the play icon comes back after 500 ms; when online, it
							// is restored at once.
							if (!NetworkUtils.isOnline()) {
								postDelayed(new Runnable() {
									@Override
									public void run() {
										showNativeAudioIv(holder);
									}
								}, 500);
							} else {
								showNativeAudioIv(holder);
							}
						}
					});
				}
			});
			// Without a resource the symbol, meanings, sentence and picture keep whatever the
			// layout defines.
			if (resource != null) {
				String symbol = resource.getSymbol();
				if (symbol != null) {
					// Symbols are wrapped in brackets: "ai" becomes "[ai]", "[ai" becomes "[ai]".
					// The bean is updated, so a rebuilt page finds it already wrapped.
					if (!symbol.startsWith("[")) {
						symbol = "[" + symbol;
					}
					if (!symbol.endsWith("]")) {
						symbol += "]";
					}
					resource.setSymbol(symbol);
				}
				holder.symbol.setText(resource.getSymbol());
				holder.pretations.setText(resource.getPretatuins());
				//判断是否有例句
				if (resource.getSentences() != null && resource.getSentences().size() > 0 && !TextUtils.isEmpty(resource.getSentences().get(0).getText())) {
					// Only the first sentence is shown, and carriage returns become line breaks.
					holder.exampleSentence.setVisibility(View.VISIBLE);
					holder.divider.setVisibility(View.VISIBLE);
					String sentence = resource.getSentences().get(0).getText().replace("\r", "\n");
					holder.sentences.setText(sentence);
				} else {
					holder.divider.setVisibility(View.GONE);
					holder.exampleSentence.setVisibility(View.GONE);
				}
				//设置图片
				int screenWdith = DeviceUtils.getScreenWdith();
				// Decode target is screen width by word_pic_height pixels.
				ImageSize imageSize = new ImageSize(screenWdith, getResources().getDimensionPixelSize(AppResources.DimenIds.word_pic_height));
				// Loaded asynchronously; the picture is hidden on failure or on a null bitmap and
				// shown only when a bitmap arrives.
				ImageLoader.getInstance().loadImage(resource.getPicture_url(), imageSize, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {

					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						holder.unitPic.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						if (bitmap == null) {
							holder.unitPic.setVisibility(View.GONE);
						} else {
							holder.unitPic.setVisibility(View.VISIBLE);
							holder.unitPic.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onLoadingCancelled(String s, View view) {
					}
				});
			}

			final PageListBean.RecordsBean records = pageBean.getRecords();
			// Without records, the score stays as the layout defines and the record button gets no
			// click handler.
			if (records != null) {
				int colorGreen;
				// Score color bands: up to 60 is red, 61 to 80 is yellow, above 80 is green; e.g.
				// 75 gives yellow.
				if (records.getScore() <= 60) {
					colorGreen = AppResources.ColorRes.score_red;

				} else if (records.getScore() <= 80) {
					colorGreen = AppResources.ColorRes.score_yellow;
				} else {
					colorGreen = AppResources.ColorRes.score_green_word;
				}
				holder.recordScore.setTextColor(context.getResources().getColor(colorGreen));
				holder.recordScore.setText(records.getScore() + "");
				//录音播放操作
				holder.recordAudioIv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View view) {
						//构建下載的實體類
						WordDownloadInfo info = new WordDownloadInfo();
						// Recording request: native flag off, the record's audio URL and the same
						// word text.
						info.setNativeAudio(false);
						info.setAudioUrl(records.getAudioUrl());
						info.setWord(pageBean.getContent());
						//播放
						WordDownloadManager.getInstance().play(info, new DownloadCallback() {
							@Override
							public void onDownloadStart(WordDownloadInfo wordDownloadInfo) {
								// Same loading swap as the native button, applied to the record
								// icons.
								holder.recordAudioIv.setVisibility(View.GONE);
								holder.recordLoadingIv.setVisibility(View.VISIBLE);
								Animation animation = AnimationUtils.loadAnimation(WordBookWordDetailView.this.getContext(), AppResources.AnimRes.rotate_anim);
								holder.recordLoadingIv.startAnimation(animation);
							}

							@Override
							public void onDownloadComplete(WordDownloadInfo wordDownloadInfo) {
								//加载完毕
								holder.recordLoadingIv.clearAnimation();
								holder.recordLoadingIv.setVisibility(View.GONE);
								holder.recordAudioIv.setVisibility(View.VISIBLE);
							}

							@Override
							public void onDownloadFailed(WordDownloadInfo wordDownloadInfo, Throwable throwable) {
								// Same delayed-when-offline restore as the native button, using
								// the record icons.
								if (!NetworkUtils.isOnline()) {
									postDelayed(new Runnable() {
										@Override
										public void run() {
											showRecordIv(holder);
										}
									}, 500);
								} else {
									showRecordIv(holder);
								}
							}

							@Override
							public void onReadPlayer(long duration, Object obj) {
								Log.e("ExerciseBookWordDetailV", "onReadPlayer: ");
							}

							@Override
							public void onPlayStart(Object obj) {
								// view is the clicked recordAudioIv, animated while the recording
								// plays.
								setPlayBtnState((ImageView) view, true);
							}

							@Override
							public void stop(Object obj) {
								setPlayBtnState((ImageView) view, false);
							}

							@Override
							public void onError(int which, Object obj) {
							}


							@Override
							public void onBuffer(Object o, long size, long totalSize) {
							}

							@Override
							public void onPlaying(long duration, long position) {
							}
						});
					}
				});

			}

			//跳转到单词本练习
			holder.toExercise.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Offline shows a no-network toast; in debug mode a login prompt appears;
					// otherwise this single word is passed to WordListNavigator with request code
					// 101. The host context must be an Activity for the cast.
					if (!NetworkUtils.isOnline()) {
						ToastUtil.INSTANCE.toastCenterNoNetError();
					} else {
						if (AppConfig.isDebugMode) {
							new LoginPromptHelper(view.getContext()).showDialog();
						} else {
							List<PageListBean> list=new LinkedList<PageListBean>();
							list.add(pageBean);
							WordListNavigator.navigateTo(AppResources.StringRes.go_back, (Activity) WordBookWordDetailView.this.getContext(),list,101);
						}
					}
				}
			});
			return holder.itemView;
		}

		/**
		 * Restores the native play icon the same way onDownloadComplete does.
		 */
		private void showNativeAudioIv(ItemHolder holder) {
			holder.nativeLoadingIv.clearAnimation();
			holder.nativeLoadingIv.setVisibility(View.GONE);
			holder.originalAudioIv.setVisibility(View.VISIBLE);
			Log.e("ExerciseBookWordDetailV", "showNativeAudioIv: ");
		}


		/**
		 * Record-side counterpart of showNativeAudioIv.
		 */
		private void showRecordIv(ItemHolder holder) {
			holder.recordLoadingIv.clearAnimation();
			holder.recordLoadingIv.setVisibility(View.GONE);
			holder.recordAudioIv.setVisibility(View.VISIBLE);
			Log.e("ExerciseBookWordDetailV", "showRecordIv: ");
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The key returned by instantiateItem is the page view itself, so identity comparison
			// matches it.
			return arg0 == arg1;
		}

		@Override
		public void notifyDataSetChanged() {
			// Count is captured before super so the getItemPosition calls made during the refresh
			// see it.
			pendingRemoveCount = getCount();
			super.notifyDataSetChanged();
		}

		@Override
		public int getItemPosition(Object object) {
			// force the pages that exist at refresh time to be recreated
			if (pendingRemoveCount > 0) {
				pendingRemoveCount--;
				return POSITION_NONE;
			}
			return super.getItemPosition(object);
		}
	}
}
