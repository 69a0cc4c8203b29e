/*
 * Feeds an expandable list in which each group is a MyWork assignment and each child is one of its
 * WorkContents items. Group rows show the formatted send time and, when the work has a message, an
 * icon that opens a hint popup. Child rows show the item name, the teacher comment, a score or
 * read-count hint, and a type icon chosen by module id. Clicks go to whichever host was passed in:
 * in teacher mode to an EarlierHomeWorkActivity or to the MyWorkFragment, otherwise to a
 * HasDoneHomeWorkActivity. Child binding also reads the download status and the marker positions
 * stored on each WorkContents, and bindDownloadStatus clears those markers once status 3 is
 * handled.
 */
package com.caldario.epaper.modules.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldario.epaper.AppResources;
import com.caldario.epaper.AppResources.DimenIds;
import com.caldario.epaper.AppResources.IdRes;
import com.caldario.epaper.AppResources.StringRes;
import com.caldario.epaper.modules.me.bean.MyWork;
import com.caldario.epaper.modules.me.bean.RequirementContent;
import com.caldario.epaper.modules.me.bean.WorkContents;
import com.caldario.epaper.modules.me.ui.EarlierHomeWorkActivity;
import com.caldario.epaper.modules.me.ui.HasDoneHomeWorkActivity;
import com.caldario.epaper.modules.me.ui.MyWorkFragment;
import com.caldario.epaper.ui.MainActivity;
import com.caldario.epaper.widget.TeacherCommentDialog;
import com.caldario.libs.utils.CWLog;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class HomeWorkAdapter extends BaseExpandableListAdapter {

	private List<MyWork> works;
	private Context context;
	private MainActivity mainActivity;
	private MyWorkFragment listener;
	private boolean isTeacherMode;

	private final int groupType = 0;

	public HomeWorkAdapter(Activity act, MyWorkFragment listener,
			List<MyWork> works, boolean isTeacherMode) {
		// The constructor sets only one of mainActivity, hasDoneActivity and earlierActivity,
		// chosen by the activity's runtime class; the other two stay null, so a click handler
		// works only if it reaches the field that matches the host.
		if (act instanceof MainActivity) {
			mainActivity = (MainActivity) act;
		} else if (act instanceof HasDoneHomeWorkActivity) {
			hasDoneActivity = (HasDoneHomeWorkActivity) act;
		} else if (act instanceof EarlierHomeWorkActivity) {
			earlierActivity = (EarlierHomeWorkActivity) act;
		}
		this.context = act;
		this.listener = listener;
		this.works = works;
		this.isTeacherMode = isTeacherMode;
	}

	private HasDoneHomeWorkActivity hasDoneActivity;
	private EarlierHomeWorkActivity earlierActivity;
	private final int childType = 1;

	@Override
	public int getGroupCount() {
		return works.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An out-of-range group position returns 0 rather than indexing past the list.
		return groupPosition < works.size() ? works.get(groupPosition)
				.getWorkContents().size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return works.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return works.get(groupPosition).getWorkContents().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private class GroupViewHolder {
		private TextView title;
		private ImageView msgIcon;
		private View parentView;
	}

	public static class ChildViewHolder {
		View divider;
		public TextView verticalDivider;
		public TextView hintMsg;
		public TextView score;
		public TextView description;
		public TextView totalScore;
		public TextView name;
		ImageView rankIconLarge;
		public ImageView typeIcon;
		ImageView rankIcon;
		public TextView comment;
		public ViewGroup wordRepeatArea;
		public ViewGroup workButtonArea;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		// Views are inflated, and their lookups cached in the tag, only on first use. A recycled
		// row reuses its holder, so the bind methods must set every visibility they depend on.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					AppResources.LayoutRes.item_home_work_group_layout, null);
			holder = new GroupViewHolder();
			holder.parentView = convertView
					.findViewById(IdRes.item_my_group_parent_view);
			holder.title = (TextView) convertView
					.findViewById(IdRes.item_my_group_time_tv);
			holder.msgIcon = (ImageView) convertView
					.findViewById(IdRes.iv_my_group_msg);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		bindGroup(groupPosition, holder);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		// As with groups, the holder is cached in the tag so a recycled child row skips every
		// findViewById call.
		if (convertView == null) {
			convertView = View.inflate(context,
					AppResources.LayoutRes.item_home_work_child_layout, null);
			holder = new ChildViewHolder();
			holder.name = (TextView) convertView
					.findViewById(IdRes.tv_work_child_name);
			holder.divider = convertView.findViewById(IdRes.child_diveder);
			holder.verticalDivider = (TextView) convertView
					.findViewById(IdRes.tv_vertical_devider);
			holder.hintMsg = (TextView) convertView
					.findViewById(IdRes.tv_hint_msg);
			holder.description = (TextView) convertView
					.findViewById(IdRes.tv_work_description);
			holder.totalScore = (TextView) convertView
					.findViewById(IdRes.tv_total_score);
			holder.typeIcon = (ImageView) convertView
					.findViewById(IdRes.iv_work_type_icon);

			holder.comment = (TextView) convertView
					.findViewById(IdRes.tv_comment);
			holder.score = (TextView) convertView.findViewById(IdRes.tv_score);
			holder.rankIcon = (ImageView) convertView
					.findViewById(IdRes.iv_rank);
			holder.rankIconLarge = (ImageView) convertView
					.findViewById(IdRes.iv_rank_large);
			holder.wordRepeatArea = (ViewGroup) convertView
					.findViewById(IdRes.word_repeat_area);
			holder.workButtonArea = (ViewGroup) convertView
					.findViewById(IdRes.work_btn_area);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		bindChild(groupPosition, childPosition, holder);
		return convertView;
	}

	private void bindGroup(final int groupPosition, final GroupViewHolder holder) {
		try {
			final MyWork work = works.get(groupPosition);
			// A deleted work keeps its slot in the list, but its content is hidden with GONE.
			if (work.getIsDel() == 1) {
				holder.parentView.setVisibility(View.GONE);
			} else {
				holder.parentView.setVisibility(View.VISIBLE);
				final String titleText = context.getResources().getString(
						StringRes.str_homework_name)
						+ "  " + work.getWorkName();

				SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
				SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
				dateFormat.format((long) work.getEffectiveDate() * 1000);

				// The effective date is held in seconds. Casting to long before multiplying by
				// 1000 keeps the milliseconds from overflowing int; 1,700,000,000 seconds times
				// 1000 would wrap as an int product.
				String date = com.caldario.ciwongwrite.utils.DateUtils
						.formatDate((long) work.getEffectiveDate() * 1000);
				String hour = hourFormat
						.format((long) work.getEffectiveDate() * 1000);
				String week = com.caldario.ciwongwrite.utils.DateUtils
						.formatWeekDay((long) work.getEffectiveDate() * 1000);

				// The deadline line is built as the label, the date, the weekday in parentheses,
				// then the hour. It is kept final with the title and message lines so the click
				// handler can pass all three to the popup.
				final String deadlineText = context.getResources().getString(
						StringRes.str_dead_line)
						+ "  " + date + "(" + week + ")" + hour;
				final String messageText = context.getResources().getString(
						StringRes.str_homework_message)
						+ "  " + work.getWorkMessage();
				com.caldario.ciwongwrite.utils.DateUtils
						.formatNowDate((long) work.getEffectiveDate() * 1000);
				// The visible group title is the send date, not the work name; the work name
				// appears only in the popup.
				String title = com.caldario.ciwongwrite.utils.DateUtils
						.formatSendTime((long) work.getSendDate() * 1000);
				holder.title.setText(title);
				// The icon is shown only for a non-empty message. The listener is reattached on
				// every bind because the view may have been recycled from another group.
				if (work.getWorkMessage() != null
						&& work.getWorkMessage().length() > 0) {
					holder.msgIcon.setVisibility(View.VISIBLE);
					holder.msgIcon.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Routing depends on isTeacherMode and on the context class. Student
							// mode uses only hasDoneActivity, so it needs a
							// HasDoneHomeWorkActivity host.
							if (isTeacherMode) {
								if (context instanceof EarlierHomeWorkActivity) {
									earlierActivity.showHintDialog(v,
											holder.msgIcon, titleText,
											deadlineText, messageText);
								} else {
									listener.showHintPopup(v, holder.msgIcon,
											titleText, deadlineText,
											messageText);
								}
							} else {
								hasDoneActivity.showHintPopup(v,
										holder.msgIcon, titleText,
										deadlineText, messageText);
							}

						}
					});
				} else {
					holder.msgIcon.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void bindChild(int groupPosition, int childPosition,
			ChildViewHolder holder) {
		// In student mode the first child drops its top divider so it sits directly under the
		// group header; teacher mode shows the divider on every child.
		if (!isTeacherMode && childPosition == 0) {
			holder.divider.setVisibility(View.GONE);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
		}

		if (!isTeacherMode) {
			holder.verticalDivider.setVisibility(View.GONE);
		} else {
			holder.verticalDivider.setVisibility(View.VISIBLE);
		}

		MyWork work = works.get(groupPosition);
		WorkContents contents = work.getWorkContents().get(childPosition);
		String resName = contents.getResourceName();
		try {
			// Modules 123 and 126 get a 15dp right padding on the name instead of 3dp;
			// getDimension returns pixels, which are truncated to int.
			if (contents.getModuleId() == 123
					|| contents.getModuleId() == 126) {
				float drawableRightSpace = context.getResources()
						.getDimension(DimenIds.dp_15);
				holder.name.setPadding(0, 0, (int) drawableRightSpace, 0);
			} else {
				float drawableRightSpace = context.getResources()
						.getDimension(DimenIds.dp_3);
				holder.name.setPadding(0, 0, (int) drawableRightSpace, 0);
			}
		} catch (Exception e) {

		}
		if (TextUtils.isEmpty(resName)) {
			holder.name.setText("");
		} else {
			holder.name.setText(resName);
		}

		if (isTeacherMode) {
			holder.comment.setVisibility(View.GONE);
		} else {
			// A student sees the comment link only when the teacher left text, and tapping it
			// opens a dialog with that text.
			if (TextUtils.isEmpty(contents.getCommentContent())) {
				holder.comment.setVisibility(View.GONE);
			} else {
				holder.comment.setVisibility(View.VISIBLE);
				final String comment = contents.getCommentContent();
				holder.comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new TeacherCommentDialog(context, comment).show();
					}
				});
			}
		}
		// readTimes defaults to 1. It is read from the JSON requirement always for module 10, but
		// for 127 only when requirement text exists. A null parse result makes getReadtimes throw
		// into the catch, so the value also stays 1.
		int readTimes = 1;
		String requirement = contents.requirementContent;
		if (contents.getModuleId() == 10
				|| (contents.getModuleId() == 127 && !TextUtils
						.isEmpty(requirement))) {
			try {
				Gson gson = new Gson();
				RequirementContent requirementContent = gson.fromJson(
						requirement, RequirementContent.class);
				readTimes = requirementContent.getReadtimes();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The marked item is the one whose stored positions equal this row. For module 10, and for
		// 127 while it is under the required reads, it always goes through bindDownloadStatus;
		// other marked items do so only while they have no submissions. An unmarked item is scored
		// when it has been submitted with a positive doWork id, and otherwise has its local files
		// checked.
		if (contents.groupPosition == groupPosition
				&& contents.childPosition == childPosition) {
			if (contents.getModuleId() == 10
					|| (contents.getModuleId() == 127 && contents
							.getSubmitCount() < readTimes)) {
				bindDownloadStatus(contents, holder);
			} else if (contents.getSubmitCount() < 1) {
				bindDownloadStatus(contents, holder);
			}
		} else if (contents.getSubmitCount() > 0
				&& Long.valueOf(contents.getDoWorkId()) > 0) {
			bindScore(holder, contents);
		} else {
			checkLocalFiles(holder, contents);

		}
		// The listener is built for every row but is attached to the button area only in teacher
		// mode.
		WorkButtonClickListener buttonAreaClickListener = new WorkButtonClickListener(
				work, contents, groupPosition, childPosition);
		if (isTeacherMode) {
			holder.workButtonArea.setOnClickListener(buttonAreaClickListener);
		}

		// These resets come before the module branches because a recycled row may carry visibility
		// set for a different module.
		holder.workButtonArea.setVisibility(View.VISIBLE);

		holder.description.setVisibility(View.GONE);
		holder.hintMsg.setVisibility(View.GONE);
		if (contents.getModuleId() == 10 || contents.getModuleId() == 127) {
			if (isTeacherMode) {
				if (contents.getSubmitCount() >= readTimes) {
					holder.description.setVisibility(View.GONE);
				} else {
					// Teacher mode shows the remaining reads, so readTimes 3 with 1 submission
					// shows x2, next to a coloured hint of required versus done counts.
					holder.description.setText("x"
							+ (readTimes - contents.getSubmitCount()));
					CharSequence s = buildHintSpan("老师要求读" + readTimes
							+ "次，", "已读" + contents.getSubmitCount() + "次");
					holder.hintMsg.setText(s);
					holder.description.setVisibility(View.VISIBLE);
					holder.hintMsg.setVisibility(View.VISIBLE);
				}
			}
			holder.typeIcon
					.setImageResource(com.caldario.epaper.AppResources.DrawableRes.label_gd_normal);
		} else if (contents.getModuleId() == 15) {
			holder.typeIcon
					.setImageResource(com.caldario.epaper.AppResources.DrawableRes.label_tsmk_normal);
		} else if (contents.getModuleId() == 123
				|| contents.getModuleId() == 126) {
			holder.workButtonArea.setVisibility(View.GONE);
			holder.typeIcon
					.setImageResource(com.caldario.epaper.AppResources.DrawableRes.label_spjj_normal);
		} else if (contents.getModuleId() == 124) {
			holder.typeIcon
					.setImageResource(com.caldario.epaper.AppResources.DrawableRes.label_zxzd_normal);
		} else if (contents.getModuleId() == 66) {
			holder.workButtonArea.setVisibility(View.GONE);
			holder.verticalDivider.setVisibility(View.GONE);
			holder.typeIcon
					.setImageResource(com.caldario.epaper.AppResources.DrawableRes.label_hdjc_normal);
		} else {
			holder.workButtonArea.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Statuses 1, 2, 4, 5 and 22 leave the row as it was. Status 3 binds the finished state and
	 * clears the marker positions, so later binds take the ordinary path in bindChild. Any other
	 * status uses the score-or-local-files logic, where module 10 needs its submissions to reach
	 * readTimes.
	 */
	public void bindDownloadStatus(WorkContents contents, ChildViewHolder holder) {
		int readTimes = 1;
		String requirement = contents.requirementContent;
		if (contents.getModuleId() == 10
				|| (contents.getModuleId() == 127 && !TextUtils
						.isEmpty(requirement))) {
			// As in bindChild, a parse failure keeps 1.
			try {
				Gson gson = new Gson();
				RequirementContent requirementContent = gson.fromJson(requirement,
						RequirementContent.class);
				readTimes = requirementContent != null ? requirementContent.getReadtimes() : 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		CWLog.i("homeworkadapter下载状态", contents.getDownloadStatus() + "");
		switch (contents.getDownloadStatus()) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 22:
			break;
		case 3:
			if (contents.getSubmitCount() > 0
					&& Long.valueOf(contents.getDoWorkId()) > 0) {
				bindScore(holder, contents);
			} else if (contents.getModuleId() != 123
					&& contents.getModuleId() != 126) {
				checkLocalFiles(holder, contents);
			}
			// Setting both positions to -1 unmarks the item, since no row has position -1.
			contents.childPosition = -1;
			contents.groupPosition = -1;
			break;
		default:
			// With readTimes 2, a module 10 item with one submission goes to checkLocalFiles; with
			// two submissions it is scored, and no doWork id is needed.
			if (contents.getModuleId() == 10
					&& contents.getSubmitCount() >= readTimes) {
				bindScore(holder, contents);
			} else if (contents.getModuleId() != 10
					&& contents.getSubmitCount() > 0
					&& Long.valueOf(contents.getDoWorkId()) > 0) {
				bindScore(holder, contents);
			} else {
				checkLocalFiles(holder, contents);
			}
			break;
		}
	}

	/**
	 * Builds the download zip path and the unpacked module path from the package id, c id, module
	 * id and version, then puts the row in compact state. If the path lookup throws, the exception
	 * is printed and the row is left unchanged.
	 */
	private void checkLocalFiles(ChildViewHolder holder, WorkContents contents) {
		try {
			String zipLocalFile = com.caldario.epaper.util.download.DownloadManager.getInstance()
					.getSavePath(contents.getPackageId(), contents.getcId());
			File zipFile = new File(zipLocalFile);
			String localFile = com.caldario.epaper.util.EpaperPathUtils.getModulePath(
					contents.getPackageId(), contents.getcId(),
					contents.getModuleId() + "", contents.getVersionId());
			File moduleFile = new File(localFile);
			showCompactState(holder);
			if (contents.workTag != 2
					&& (!zipFile.exists() && !moduleFile.exists()
							|| contents.getModuleId() == 126
							|| contents.getModuleId() == 123)
					&& contents.getModuleId() != 126
					&& contents.getModuleId() == 123) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The three states switch the repeat area against the large rank icon. Normal state also hides
	 * the small rank icon, while rank state only sets that icon's image and leaves its visibility
	 * as earlier binds set it.
	 */
	private void showNormalState(ChildViewHolder holder) {
		holder.wordRepeatArea.setVisibility(View.VISIBLE);
		holder.rankIconLarge.setVisibility(View.GONE);
		holder.rankIcon.setVisibility(View.GONE);
	}

	private void showCompactState(ChildViewHolder holder) {
		holder.wordRepeatArea.setVisibility(View.GONE);
		holder.rankIconLarge.setVisibility(View.VISIBLE);
	}

	private void showRankState(ChildViewHolder holder) {
		holder.wordRepeatArea.setVisibility(View.VISIBLE);
		holder.rankIconLarge.setVisibility(View.GONE);
		holder.rankIcon
				.setImageResource(com.caldario.epaper.AppResources.DrawableRes.small_range_icon);
	}

	/**
	 * A score that formats to zero is shown as 100: a workScore of 0.0 gives "0.0", then "0", then
	 * "100". Every score gets the unit suffix.
	 */
	private void bindScore(ChildViewHolder holder, WorkContents contents) {
		String scoreStr = formatScore(contents.getWorkScore() + "");
		if (scoreStr.equals("0") || scoreStr.equals("0.00")
				|| scoreStr.equals("0.00")) {
			scoreStr = "100";
		}
		scoreStr += "分";
		// The text size goes back to 18 because the status branches below shrink it to 14, and
		// this row may be recycled.
		holder.totalScore.setTextSize(18);
		holder.score.setVisibility(View.VISIBLE);
		// Read modules 10 and 127 fill the remaining-reads hint here as well, but it is made
		// visible only in teacher mode, together with the rank state.
		if (contents.moduleId == 10 || contents.moduleId == 127) {
			String requirementStr = contents.requirementContent;
			int readTimes = 1;
			try {
				Gson gson = new Gson();
				RequirementContent requirement = gson.fromJson(requirementStr,
						RequirementContent.class);
				readTimes = requirement != null ? requirement.getReadtimes() : 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (contents.getSubmitCount() >= readTimes) {
				holder.description.setVisibility(View.GONE);
			} else {
				holder.description.setText("x"
						+ (readTimes - contents.getSubmitCount()));
				CharSequence s = buildHintSpan("老师要求读" + readTimes + "次，",
						"已读" + contents.getSubmitCount() + "次");
				holder.hintMsg.setText(s);
			}
			if (isTeacherMode) {
				showRankState(holder);
				holder.description.setVisibility(View.VISIBLE);
				holder.hintMsg.setVisibility(View.VISIBLE);
			} else {
				showNormalState(holder);
				holder.description.setVisibility(View.GONE);
				holder.hintMsg.setVisibility(View.GONE);
			}

			holder.score.setText(scoreStr);
			// While workStatus is 16 the earlier total text is left in place; otherwise the actual
			// score is trimmed with formatScore.
			if (contents.workStatus != 16) {
				String actualString = formatScore(contents.actualScore + "");
				holder.totalScore.setText(actualString);
			}
		} else if (contents.moduleId == 15) {
			if (isTeacherMode) {
				showCompactState(holder);
			} else {
				showNormalState(holder);
				holder.score.setText(scoreStr);
				// Statuses 16 and 15 replace the numeric total with smaller status text and hide
				// the score.
				if (contents.workStatus == 16 || contents.workStatus == 15) {
					if (contents.workStatus == 16) {
						holder.totalScore.setTextSize(14);
						holder.totalScore.setText("评分中");
						holder.score.setVisibility(View.GONE);
					} else if (contents.workStatus == 15) {
						holder.totalScore.setTextSize(14);
						holder.totalScore.setText("批改中");
						holder.score.setVisibility(View.GONE);
					}
				} else {
					String actualString = formatScore(contents.actualScore + "");
					holder.totalScore.setText(actualString);
				}
			}
		} else if (contents.moduleId == 124) {
			if (isTeacherMode) {
				showCompactState(holder);
			} else {
				showNormalState(holder);
				holder.score.setText(scoreStr);
				// For module 124, statuses 15 and 17 show the status text, while 16 only skips
				// setting the actual score.
				if (contents.workStatus == 16 || contents.workStatus == 15
						|| contents.workStatus == 17) {
					if (contents.workStatus == 15
							|| contents.workStatus == 17) {
						holder.totalScore.setTextSize(14);
						holder.totalScore.setText("批改中");
						holder.score.setVisibility(View.GONE);
					}
				} else {
					String actualString = formatScore(contents.actualScore + "");
					holder.totalScore.setText(actualString);
				}
			}
		} else {
			// Other modules get no score text, only the compact or normal layout.
			if (isTeacherMode) {
				showCompactState(holder);
			} else {
				showNormalState(holder);
			}
		}
	}

	/**
	 * Colours the character just before the first 次 in the first part, then the second-to-last
	 * character of the joined text. For "老师要求读3次，", 次 is at index 6, so the 3 at index 5 takes the
	 * first colour; appending "已读1次" gives the 1 the second colour. The first part must contain 次,
	 * or indexOf returns -1 and setSpan gets negative bounds.
	 */
	public CharSequence buildHintSpan(String beforeReaded, String readed) {
		ForegroundColorSpan beforeColorSpan = new ForegroundColorSpan(
				Color.parseColor("#F67177"));
		ForegroundColorSpan readedColorSpan = new ForegroundColorSpan(
				Color.parseColor("#52CC8F"));
		SpannableStringBuilder span = new SpannableStringBuilder(beforeReaded);
		span.setSpan(beforeColorSpan, beforeReaded.indexOf("次") - 1,
				beforeReaded.indexOf("次"), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		span.append(readed);
		span.setSpan(readedColorSpan, span.length() - 2, span.length() - 1,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span;

	}

	/**
	 * Captures the work, the item and both positions at bind time, so a click acts on the row as
	 * it was bound.
	 */
	class WorkButtonClickListener implements OnClickListener {
		private MyWork work;
		private WorkContents contents;
		private final int groupPosition;
		private final int childPosition;

		public WorkButtonClickListener(MyWork work, WorkContents contents,
				int groupPosition, int childPosition) {
			super();
			this.work = work;
			this.contents = contents;
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Only clicks from the button area view act. Teacher mode picks the earlier-work
			// activity or the fragment by context class, and student mode hands the selection to
			// the has-done activity.
			if (id == IdRes.work_btn_area) {
				try {
					if (isTeacherMode) {
						if (context instanceof EarlierHomeWorkActivity) {
							earlierActivity.goToWork(work, contents,
									groupPosition, childPosition);
						} else {
							listener.openContentDetail(work, contents,
									groupPosition, childPosition);
						}
					} else {
						hasDoneActivity.setSelectedWork(work, contents,
								groupPosition, childPosition);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Trims trailing zeros after a decimal point, then a dangling point: "85.50" gives "85.5" and
	 * "90.00" gives "90". A string with no point after index 0, such as "100", comes back
	 * unchanged.
	 */
	public static String formatScore(String s) {
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");// 去掉多余的0

			s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉

		}

		return s;

	}

}
