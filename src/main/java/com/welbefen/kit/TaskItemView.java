/*
 * Shows a task attachment of a circle message: a title, a due-date status, a progress bar and a
 * list of check items that the user can tick. setupViews caches the child views and the modify
 * button of the enclosing message row, and bindMessage, which needs them, rebuilds everything for
 * one message. Unchecked items go straight into one container. Checked items are held back in
 * completedViews and appear only after the completed-count header is tapped, which toggles
 * completedExpanded. Ticking a check box goes through updateTaskStatus to the message service; on
 * success the item is updated in memory and the listener is told the message changed.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.circle.UpdateMessageTaskActivity;
import com.welbefen.kit.internal.circle.plugin.ScheduleStatus;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBTaskItemPO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TaskItemView extends CircleMessageRenderer {

	private Context mContext;
	private MessageActionListener listener;

	private View itemView;
	private TextView nameView;
	private LinearLayout completedLayout;
	private LinearLayout uncompletedLayout;
	private LinearLayout statusLayout;

	private RelativeLayout progressLayout;
	private TextView expireDateView;
	private TextView willExpireView;
	private TextView expiredView;
	private TextView progressView;

	private TextView modifyButton;

	private ProgressBar progressBar;
	private TextView progressValueView;

	private WBTaskAttachmentPO taskVO;

	/**
	 * True while the completed rows are attached under their header; every bind resets it to
	 * false.
	 */
	private boolean completedExpanded;

	/**
	 * Rows for checked items, inflated during bind but attached only when the completed header is
	 * expanded.
	 */
	private ArrayList<View> completedViews;

	private CircleMessageService taskService;

	private Resources resources;

	/**
	 * The message of the latest bind, which the check-box handlers and the success callback read
	 * when they run.
	 */
	private MessagePO message;

	public TaskItemView(Context mContext, boolean isExpand, MessageActionListener listener) {
		this.mContext = mContext;
		this.listener = listener;

		this.taskService = new CircleMessageService();
	}

	@Override
	public void setupViews(View rootView, RelativeLayout baseLayout) {

		itemView = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_task_item, null);

		progressLayout = (RelativeLayout) itemView.findViewById(R.id.task_status_director_progress);

		nameView = (TextView) itemView.findViewById(R.id.task_name);
		progressBar = (ProgressBar) itemView.findViewById(R.id.task_progress_bar);
		progressValueView = (TextView) itemView.findViewById(R.id.task_progress_value1);
		uncompletedLayout = (LinearLayout) itemView.findViewById(R.id.uncompleted_cells);
		completedLayout = (LinearLayout) itemView.findViewById(R.id.completed_cells);
		expireDateView = (TextView) itemView.findViewById(R.id.task_expiration_date);
		willExpireView = (TextView) itemView.findViewById(R.id.task_status_will_expire);
		expiredView = (TextView) itemView.findViewById(R.id.task_status_expired);
		statusLayout = (LinearLayout) itemView.findViewById(R.id.task_status);
		progressView = (TextView) itemView.findViewById(R.id.task_progress);

		// Taken from the root view rather than the item, because the button belongs to the
		// surrounding message row.
		modifyButton = (TextView) rootView.findViewById(R.id.circle_btn_modify);

		resources = mContext.getResources();

		// At full width, as the item's layout asks: its rows and progress bar span the message.
		baseLayout.addView(itemView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void bindMessage(final MessagePO mpo, boolean isExpand) {

		this.message = mpo;

		// Each bind starts with the completed rows collapsed.
		completedExpanded = false;

		taskVO = mpo.getMessageItemPO().getTaskVO();

		if (taskVO == null) {
			return;
		}

		final ArrayList<WBTaskItemPO> checkItems = taskVO.getCheck_items();
		String mDueDate = taskVO.getDue_date();

		ScheduleStatus taskStatus = null;
		// Hidden by default, so it stays hidden unless the task can be modified and its group is
		// found in the cache. The click handler casts the context to Activity and starts the edit
		// screen with request code 1 and the message under "message_key".
		modifyButton.setVisibility(View.GONE);
		modifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UpdateMessageTaskActivity.class);
				intent.putExtra("message_key", mpo);
				((Activity) mContext).startActivityForResult(intent, 1);
			}
		});
		// If the group limits posting, the button shows only when the current identity's id is in
		// the allowed poster ids; otherwise it is INVISIBLE, which keeps its space. If the group
		// has no such limit, it shows.
		if (taskVO.isCan_modify() && mpo.getGroupPO() != null) {
			GroupPO groupPO = CacheManager.getInstance().getGroups().get(String.valueOf(mpo.getGroupPO().getId()));
			if (groupPO != null) {
				if (groupPO.isLimit_post_reply()) {
					String currentUid = Integer.toString(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId());
					if (groupPO.getCan_post_user_ids().contains(currentUid)) {
						modifyButton.setVisibility(View.VISIBLE);
					} else {
						modifyButton.setVisibility(View.INVISIBLE);
					}
				} else {
					modifyButton.setVisibility(View.VISIBLE);
				}
			}
		}
		// A finished task is shown as COMPLETED whatever status string it carries.
		if (taskVO.isFinished()) {
			taskStatus = ScheduleStatus.COMPLETED;
		} else {
			taskStatus = UiHelper.parseScheduleStatus(taskVO.getStatus());
		}

		// The status row appears only with a non-empty due date; OVERDUE shows the expired badge,
		// ENDING the will-expire badge, and any other status neither.
		if (mDueDate != null && !"".equals(mDueDate)) {
			statusLayout.setVisibility(View.VISIBLE);

			if (taskStatus != null && taskStatus == ScheduleStatus.OVERDUE) {
				expiredView.setVisibility(View.VISIBLE);
			} else {
				expiredView.setVisibility(View.GONE);
			}

			if (taskStatus != null && taskStatus == ScheduleStatus.ENDING) {
				willExpireView.setVisibility(View.VISIBLE);
			} else {
				willExpireView.setVisibility(View.GONE);
			}

			String dateString = DateUtils.formatDateString(mDueDate, mContext.getString(R.string.mx_date_format_m_d));

			expireDateView.setText(mContext.getResources().getString(R.string.mx_work_circle_task_expire_time) + dateString);
		} else {
			statusLayout.setVisibility(View.GONE);
		}

		nameView.setText("#" + taskVO.getTitle() + "#");

		// The completed count comes from the attachment, while the total is the size of the
		// check-item list.
		int completedCount = taskVO.getCompletedCount();

		int allCount = taskVO.getCheck_items().size();
		String progress = "";
		if (allCount > 0) {
			// The percentage is rounded to one decimal: 1 of 3 gives 33.333, times 10 is 333.33,
			// which rounds to 333 and then gives 33.3. The bar gets 33 and the label "33.3%".
			double progressValue = Math.round((completedCount * 100.0 / allCount) * 10) / 10.0;

			progress = completedCount + "/" + allCount;

			int progressValue1 = (int) progressValue;

			// When the whole-number part is 0, for example 1 of 400 giving 0.3, the bar is set to
			// a fixed 3 instead.
			if (progressValue1 > 0) {
				progressBar.setProgress((int) progressValue);
			} else {
				progressBar.setProgress(3);
			}

			progressValueView.setText(progressValue + "%");

			progressView.setText(mContext.getResources().getString(R.string.mx_work_circle_task_progress) + progress);

			progressLayout.setVisibility(View.VISIBLE);

		} else {
			// With no check items the bar gets the same 3, the labels read "0.0%" and "0/0", and
			// the progress block is hidden.
			progressBar.setProgress(3);

			progressValueView.setText(0.0 + "%");

			progressView.setText(mContext.getResources().getString(R.string.mx_work_circle_task_progress) + 0 + "/" + 0);

			progressLayout.setVisibility(View.GONE);
		}

		// The unchecked container is cleared and hidden, and it is shown again only when the first
		// unchecked row is added.
		uncompletedLayout.removeAllViews();
		uncompletedLayout.setVisibility(View.GONE);

		// A new list on each bind, so the completed header only ever shows this message's rows.
		completedViews = new ArrayList<View>();

		View cell;

		for (final WBTaskItemPO checkItem : checkItems) {

			LinearLayout.LayoutParams params = null;

			// Checked and unchecked items use different cell layouts.
			if (checkItem.isChecked()) {
				cell = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_task_cell_complete, null);
			} else {
				cell = LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_task_cell, null);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, mContext.getResources().getDimensionPixelSize(R.dimen.mx_circle_item_task_reply_margin_top), 0, 0);
			}

			TextView orderView = (TextView) cell.findViewById(R.id.cell_order);
			TextView titleView = (TextView) cell.findViewById(R.id.cell_title);
			TextView directorView = (TextView) cell.findViewById(R.id.cell_director);
			TextView dateView = (TextView) cell.findViewById(R.id.cell_date);
			final CheckBox checkBox = (CheckBox) cell.findViewById(R.id.cell_check);

			orderView.setText("#" + checkItem.getNumber());
			titleView.setText(checkItem.getContent());

			CachePerson person = PersonCache.getInstance().getPersonById(mContext, checkItem.getAssignee_id());

			directorView.setText(new StringBuilder().append("").toString());
			if (person != null) {
				// The assignee's name is followed by four spaces; with no cached person the field
				// stays empty.
				directorView.setText(new StringBuilder().append(person.getName()).append("    ").toString());
			}

			dateView.setText(DateUtils.formatDateString(checkItem.getDue_date(), mContext.getString(R.string.mx_date_format_m_d)));

			if (person == null && "".equals(dateView.getText().toString())) {
				directorView.setText(new StringBuilder().append("").toString());
			}

			ScheduleStatus status = UiHelper.parseScheduleStatus(checkItem.getStatus());

			// Only ENDING and OVERDUE get their own badge backgrounds; every other status uses the
			// normal one.
			switch (status) {
			case ONGOING:
				orderView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_task_order_bg_normal));
				break;
			case ENDING:
				orderView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_task_order_bg_will_expire));
				break;
			case OVERDUE:
				orderView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_task_order_bg_expired));
				break;
			case COMPLETED:
				orderView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_task_order_bg_normal));
				break;
			default:
				orderView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_task_order_bg_normal));
				break;
			}

			checkBox.setChecked(checkItem.isChecked());

			// The item is stored as the row's tag so the expand handler can read its completion
			// date and completer. Its badge is reset to normal whatever the status chose.
			if (checkItem.isChecked()) {
				cell.setTag(checkItem);

				orderView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_task_order_bg_normal));

				completedViews.add(cell);
			} else {
				uncompletedLayout.addView(cell);
				uncompletedLayout.setVisibility(View.VISIBLE);

			}

			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The CheckBox has already toggled itself when this runs. Unticking a checked
					// item sets the box to false and sends the update at once. Ticking an
					// unchecked one first asks for confirmation: OK keeps the box ticked and sends
					// the update, while Cancel sets it back to unticked.
					if (checkItem.isChecked()) {

						checkBox.setChecked(false);

						// The update URL is read from the message field when the click happens,
						// not from the message captured at bind time.
						updateTaskStatus(message.getMessageItemPO().getTaskVO().getApi_url(), checkItem, false);
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(mContext.getResources().getString(R.string.mx_warning_dialog_title));
						builder.setMessage(R.string.mx_work_circle_task_complete_alert);
						builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								checkBox.setChecked(true);

								updateTaskStatus(message.getMessageItemPO().getTaskVO().getApi_url(), checkItem, true);

								arg0.dismiss();
							}
						});
						builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								checkBox.setChecked(false);
								arg0.dismiss();

							}
						});
						AlertDialog dialog = builder.create();
						dialog.setCancelable(true);
						dialog.show();
					}
				}
			});
		}

		// The header text uses the attachment's completed count, not the number of rows collected
		// here.
		if (completedViews.size() == 0) {
			completedLayout.setVisibility(View.GONE);
			completedLayout.removeAllViews();
		} else {
			completedLayout.setVisibility(View.VISIBLE);
			completedLayout.removeAllViews();

			final LinearLayout countLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mx_work_circle_task_complete_count, null);
			TextView countView = (TextView) countLayout.findViewById(R.id.completed_count);
			countView.setTextColor(resources.getColor(R.color.mx_circle_item_task_complete_label));
			countView.setText(String.format(resources.getString(R.string.mx_task_completed_count_str), String.valueOf(completedCount)));

			this.completedLayout.addView(countLayout);

			countLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Expanding rebuilds the container as the header plus every completed row, and
					// rewrites each row's date as its completion date followed by the complete
					// label. When the completer is cached with a name, the director text becomes
					// that name followed by the "at" label. Collapsing leaves only the header.
					if (!completedExpanded) {

						completedLayout.removeAllViews();

						completedLayout.addView(countLayout);

						for (View view : completedViews) {
							completedLayout.addView(view);

							TextView dateView = (TextView) view.findViewById(R.id.cell_date);
							TextView directorView = (TextView) view.findViewById(R.id.cell_director);

							WBTaskItemPO checkItem = (WBTaskItemPO) view.getTag();

							String dateString = DateUtils.formatDateString(checkItem.getCompleted_at(), resources.getString(R.string.mx_date_format_m_d));

							CachePerson person = PersonCache.getInstance().getPersonById(mContext, checkItem.getCompleter_id());
							if (person != null && person.getName() != null) {
								directorView.setText(new StringBuilder().append(person.getName()).append(resources.getString(R.string.mx_work_circle_task_complete_time_at))
										.toString());
							}

							dateView.setText(new StringBuilder().append(dateString)
									.append(resources.getString(R.string.mx_work_circle_task_complete_time_complete)).toString());
						}

					} else {
						completedLayout.removeAllViews();
						completedLayout.addView(countLayout);

					}

					// The flag flips after either branch, so taps alternate between expanding and
					// collapsing.
					completedExpanded = !completedExpanded;

				}
			});
		}
	}

	/**
	 * Sends the new checked state of one item through the service; the ToastCallBack is given a
	 * title and an in-progress message.
	 */
	public void updateTaskStatus(String url, final WBTaskItemPO item, final boolean completed) {

		this.taskService.markCheckItem(url, item.getId(), completed, new ToastCallBack(mContext, true,
		        mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

			@Override
			public void success(Object data) {
				super.success(data);

				// On success the item is marked with the new state, its completion date is set to
				// today, and its completer is set to the current identity's id. Today's date is
				// formatted with the year-month-day pattern and then passed through
				// DateUtils.parseDateWithPattern with the same pattern. The listener is then told
				// the bound message changed.
				item.setChecked(completed);
				String date = new SimpleDateFormat(context.getString(R.string.mx_date_format_y_m_d)).format(new Date());
				date = DateUtils.parseDateWithPattern(context.getString(R.string.mx_date_format_y_m_d), date);
				item.setCompleted_at(date);
				item.setCompleter_id(new Integer(CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId()).toString());
				TaskItemView.this.listener.messageDataChange(TaskItemView.this.message);
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);

			}
		});
	}
}
