/*
 * Renders a poll attachment inside a circle message and lets the user vote or change a vote.
 * setupViews inflates the poll layout and caches its views, and it must run before bindMessage,
 * which reads those views. bindMessage reads the vote attachment, decides whether the poll has not
 * started, is running or has ended, and then shows either the percentage panel (showRateResult) or
 * the selectable option panel (showOptionPanel). The modify, view-result and vote buttons switch
 * between the two panels, and option clicks edit the shared selectedOptions list. submitVote
 * checks timing and min/max counts, sends the chosen indexes through CircleMessageService, and on
 * success stores the returned attachment on the message and notifies the MessageActionListener.
 */
package com.welbefen.kit.internal.circle.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.CircleMessageRenderer;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.WBVoteOptionPO;

import java.util.ArrayList;

/**
 * Renderer for one poll message. The view fields are filled by setupViews, and the bind state is
 * overwritten on every bindMessage call, so an instance reflects the last message bound.
 */
public class PluginPoll extends CircleMessageRenderer {
    public View pollItemView;
    TextView voteTitleView;
        LinearLayout radioGroupLayout;
        LinearLayout rateContainer;
    TextView voteCountView;
    TextView voteCountdownView;
    Button voteButton;

    Button modifyButton;

    TextView viewResultView;

        MessagePO pollMessage;

    RelativeLayout rateLayout;
    RelativeLayout optionLayout;

    CircleMessageService messageService;

    WBVoteAttachmentPO voteAttachment;

    ImageView vLineView;
    /**
     * Whether results may be viewed while the poll runs. bindMessage reloads it from the
     * attachment, and it also decides whether the view-result link gets a click handler.
     */
    boolean seeResult = true;

        MessageActionListener dataChangeListener;
    public Context mContext;

    ArrayList<WBVoteOptionPO> options;
    /**
     * Options currently chosen in the UI. showOptionPanel clears and rebuilds it from
     * selectedIndexes each time it runs, the option click handlers edit it, and submitVote reads
     * it to build the request.
     */
    ArrayList<WBVoteOptionPO> selectedOptions;

    /**
     * Records which panel is on screen; showRateResult and showOptionPanel set it.
     */
    PanelType panelType;

    int currentIdentityId;

    /**
     * Indexes the server reports as already chosen, kept as strings so they can be compared with
     * option indexes converted to text.
     */
    private String[] selectedIndexes;
    private boolean can_modify;
    /**
     * Both limits arrive as strings. "0" or the no-limit resource string means no limit; any other
     * value is parsed with Integer.parseInt at the moment it is checked.
     */
    private String min_option_quantity;
    private String max_option_quantity;
    private boolean has_voted;
    /**
     * True only when both min and max are "1". It picks radio images and replace-on-click handling
     * instead of checkboxes and toggling.
     */
    private boolean singleChoice = true;

    static enum PanelType {
        RATE, OPTION;
    }

    /**
     * Captures the current identity id once, at construction, from the cached user account. Each
     * renderer builds its own CircleMessageService.
     */
    public PluginPoll(Context context, MessageActionListener dataChangeListener){
        super();
        this.mContext = context;
        this.dataChangeListener = dataChangeListener;
        messageService = new CircleMessageService();
        currentIdentityId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
    }

    @Override
    public void setupViews(View mLayoutMessageItem, RelativeLayout message_layout){
        // Inflated without a parent, so the root's own layout params are dropped and replaced by
        // the match-parent width and wrap-content height passed to addView below.
        pollItemView = LayoutInflater.from(this.mContext).inflate(R.layout.mx_message_type_poll_item, null);
        rateContainer = (LinearLayout)pollItemView.findViewById(R.id.vote_rate);
        modifyButton = (Button)pollItemView.findViewById(R.id.vote_modify_button);
        radioGroupLayout = (LinearLayout)pollItemView.findViewById(R.id.vote_radio_group);
        voteButton = (Button)pollItemView.findViewById(R.id.vote_button);
        voteCountView = (TextView)pollItemView.findViewById(R.id.vote_count);
        voteCountdownView = (TextView)pollItemView.findViewById(R.id.vote_countdown);
        voteTitleView = (TextView)pollItemView.findViewById(R.id.vote_title);
        rateLayout = (RelativeLayout)pollItemView.findViewById(R.id.vote_rate_layout);
        optionLayout = (RelativeLayout)pollItemView.findViewById(R.id.vote_option_layout);
        viewResultView = (TextView)pollItemView.findViewById(R.id.view_vote_result);
        vLineView = (ImageView)pollItemView.findViewById(R.id.mx_vote_v_line);

        message_layout.addView(pollItemView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

        @Override
        public void bindMessage(MessagePO message, boolean isTrans) {
        // The message is stored first so submitVote can later reach the attachment's API URL and
        // write back the updated attachment. A message without a vote attachment leaves every view
        // as it was.
        pollMessage = message;
        voteAttachment = message.getMessageItemPO().getVoteVO();
                if (null == voteAttachment) {
            return;
        }

        Resources resources = mContext.getResources();
        String participants_count = String.format(resources.getString(R.string.mx_ballot_count),
                String.valueOf(voteAttachment.getUsers_voted()));
        voteTitleView.setText("#" + voteAttachment.getTitle() + "#");
        options = voteAttachment.getOptions();
        seeResult = voteAttachment.isSee_result();
        can_modify = voteAttachment.isCan_modify();
        has_voted = voteAttachment.isHas_voted();
        min_option_quantity = voteAttachment.getMin_option_quantity() == null ? "1"
                : voteAttachment.getMin_option_quantity(); // 允许最小选择个数，默认为1
        max_option_quantity = voteAttachment.getMax_option_quantity() == null ? "1"
                : voteAttachment.getMax_option_quantity(); // 允许最大选择个数，默认为1
        String select_index = voteAttachment.getSelect_index();
        // Reset on each bind so a previous message's choice is not reused; a null select_index
        // leaves it empty, so showOptionPanel preselects nothing. Split entries are not trimmed:
        // "1, 2" gives " 2", which matches no option index.
        selectedIndexes = new String[] {};

        if (select_index != null) {
            // exam: select_index="1,2"
            if (select_index.contains(","))
            {
                selectedIndexes = select_index.split(",");
            }
            else
                selectedIndexes = new String[] { select_index };
        }

        // A fresh list per bind; showOptionPanel fills it.
        selectedOptions = new ArrayList<>();

        // Single choice needs both limits to be exactly "1". For example, min "1" with max "3"
        // gives multi-select, while two null limits both default to "1" and give single choice.
        if (TextUtils.equals(max_option_quantity, "1") && TextUtils.equals(min_option_quantity, "1"))
            singleChoice = true;
        else
            singleChoice = false;

        // Three states: running and started, running but not yet started, and ended. An end date
        // that cannot be formatted makes isOngoing false, so such a poll shows as closed.
        if (isOngoing()) {// 投票
            String endDateStr = DateUtils.formatDateString(voteAttachment.getEnd_date(), "yyyy-M-d HH:mm:ss");
            if (hasStarted()) {
                voteCountdownView.setText(String.format(resources.getString(R.string.mx_vote_countdown), endDateStr));
                voteCountView.setText(participants_count);
                // After voting, the user sees percentages if results are visible; otherwise the
                // option panel is locked with the earlier choice marked (voted = true).
                if (has_voted) {
                    if (seeResult)
                        showRateResult(options, false, false);
                    else
                        showOptionPanel(options, true, true);
                } else
                    showOptionPanel(options, true, false);
            } else {
                // Before the start time the countdown view shows the start and the count view
                // reuses the end-date countdown text. Options are drawn with started = false, so
                // clicking them only shows a toast.
                String startDateStr = DateUtils.formatDateString(voteAttachment.getStart_date(), "yyyy-M-d HH:mm:ss");
                voteCountdownView.setText(String.format(resources.getString(R.string.mx_vote_startup), startDateStr));
                voteCountView.setText(String.format(resources.getString(R.string.mx_vote_countdown), endDateStr));
                showOptionPanel(options, false, false);
            }
        } else {// 已结束
            // Closed polls show results with no modify button, regardless of can_modify.
            voteCountdownView.setText(R.string.mx_vote_countdown_closed);
            voteCountView.setText(participants_count);
            modifyButton.setVisibility(View.GONE);
            showRateResult(options, true, false);
        }

        // 给投报按钮绑定点击事件
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionPanel(options, true, false);
            }
        });
        // Attached only when results are visible; showOptionPanel also hides the link in the other
        // case.
        if (seeResult)
        {
            viewResultView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showRateResult(options, false, true);

                }
            });
        }


    }

    /**
     * A null start date counts as already started. A start date that formats to empty parses as 0,
     * which is earlier than any current time, so it also counts as started.
     */
    private boolean hasStarted() {
        long now = System.currentTimeMillis();

        if (voteAttachment.getStart_date() == null) {
            return true;
        }
        long start_date = parseDateMillis(voteAttachment.getStart_date());

        if (now < start_date)
            return false;

        return true;
    }

    /**
     * The poll runs until now reaches the end time; a time equal to the end millisecond already
     * counts as ended. An unformattable end date gives 0 and therefore counts as ended.
     */
    private boolean isOngoing() {

        long now = System.currentTimeMillis();
        long end_date = parseDateMillis(voteAttachment.getEnd_date());
        if (now >= end_date) {
            return false;
        }
        return true;
    }

    /**
     * Normalises the raw string with the "yyyy-M-d HH:mm:ss" pattern before parsing. A null or
     * empty result maps to 0 instead of being parsed, and hasStarted and isOngoing rely on that
     * for their defaults.
     */
    private long parseDateMillis(String dateStr) {
        dateStr = DateUtils.formatDateString(dateStr, "yyyy-M-d HH:mm:ss");
        if (dateStr == null || "".equals(dateStr)) {
            return 0;
        }
        return DateUtils.parseDateTime(dateStr);
    }

    /**
     * 显示投票结果
     *
     */
    public void showRateResult(ArrayList<WBVoteOptionPO> options, boolean hideOpearBtn, boolean backToAction) {

        // Swaps panels: the option layout is hidden and the rate layout shown.
        panelType = PanelType.RATE;

        optionLayout.setVisibility(View.GONE);
        rateLayout.setVisibility(View.VISIBLE);

        // Button mode precedence: hidden wins, then an enabled "back" button when opened from the
        // option panel, then an enabled "modify" button if changes are allowed, otherwise a
        // disabled "voted" label.
        if (hideOpearBtn) {
            modifyButton.setVisibility(View.GONE);
        } else if (backToAction) {
            modifyButton.setVisibility(View.VISIBLE);
            modifyButton.setText(R.string.mx_back);
            modifyButton.setEnabled(true);
        } else if (can_modify) {
            modifyButton.setVisibility(View.VISIBLE);
            modifyButton.setText(R.string.mx_vote_modify);
            modifyButton.setEnabled(true);
        } else {
            modifyButton.setVisibility(View.VISIBLE);
            modifyButton.setText(R.string.mx_is_voted);
            modifyButton.setEnabled(false);
        }
        // Cleared before the null check so bars from an earlier call never remain.
        rateContainer.removeAllViews();

        // The denominator is the attachment's users_voted, not a sum of the option counts.
        int total_vote = voteAttachment.getUsers_voted();

        if (options == null) {
            return;
        }
        // 遍历所有选项，添加到布局文件中
        for (WBVoteOptionPO option : options) {
            View rateItem = LayoutInflater.from(mContext).inflate(R.layout.mx_common_progress_bar, null);

            String text = option.getName();
            double rate = 0.0;
            // With zero voters every rate stays 0.0 and no division happens. Example: 1 of 3
            // voters gives 33.333..., Math.round(333.33) = 333, and dividing by 10.0 gives 33.3,
            // so the bar gets (int) 33 and the label reads "33.3%".
            if (total_vote != 0) {
                rate = option.getUsers_count();
                rate = rate * 100 / total_vote;

                rate = Math.round(rate * 10) / 10.0; // 保留一位小数
            }

            TextView optionView = (TextView) rateItem.findViewById(R.id.option_desc);

            ProgressBar progressBar = (ProgressBar) rateItem.findViewById(R.id.progress_bar);
            TextView text_rate = (TextView) rateItem.findViewById(R.id.rate);
            progressBar.setProgress((int) rate);
            optionView.setText(text);
            text_rate.setText(rate + "%");
            rateContainer.addView(rateItem);
        }

    }

    /**
     * 使用 radio button 显示投票选项模板
     *
     * @param options
     */
    public void showOptionPanel(final ArrayList<WBVoteOptionPO> options, final boolean started, final boolean voted) {
        // Draws the options as radio buttons or checkboxes. started = false disables voting; voted
        // = true marks the earlier choice with disabled-style images and binds no option clicks.
        panelType = PanelType.OPTION;

        rateLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.VISIBLE);

        modifyButton.setVisibility(View.GONE);

        // The selection is rebuilt below from selectedIndexes, so any unsubmitted clicks are
        // discarded each time the panel is redrawn.
        selectedOptions.clear();
        // The result link and divider show only for a started poll whose results are visible;
        // INVISIBLE keeps their space in the layout.
        if (started) {
            if (!seeResult) {
                vLineView.setVisibility(View.INVISIBLE);
                viewResultView.setVisibility(View.INVISIBLE);
            } else {
                vLineView.setVisibility(View.VISIBLE);
                viewResultView.setVisibility(View.VISIBLE);
            }
            // In voted mode the button offers a modification when one is allowed; pressing it
            // redraws this panel with voted = false.
            if (voted) {
                if (can_modify) {
                    voteButton.setEnabled(true);
                    voteButton.setText(R.string.mx_vote_modify);
                    voteButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
                } else {
                    voteButton.setEnabled(false);
                    voteButton.setText(R.string.mx_is_voted);
                    voteButton.setBackgroundResource(R.drawable.mx_comm_gray_button2);
                }
            } else {
                voteButton.setEnabled(true);
                voteButton.setText(R.string.mx_vote);
                voteButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
            }
        } else {
            vLineView.setVisibility(View.INVISIBLE);
            viewResultView.setVisibility(View.INVISIBLE);

            // The selection check further down can still override this state, and it turns the
            // background grey when nothing is preselected.
            voteButton.setEnabled(false);
            voteButton.setText(R.string.mx_toast_vote_unStart);
            voteButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
        }

        radioGroupLayout.removeAllViews();
        if (options == null) {
            return;
        }

        // 遍历所有选项，添加到布局文件中
        for (WBVoteOptionPO option : options) {

            // Each row carries both a radio image and a check image, and only the one matching
            // singleChoice is made visible.
            LinearLayout radioButtonOption = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.mx_message_type_poll_radio_button_item, null);
            ImageView img_radio = (ImageView) radioButtonOption.findViewById(R.id.mx_vote_option_img_radio);
            ImageView img_check = (ImageView) radioButtonOption.findViewById(R.id.mx_vote_option_img_check);
            TextView text = (TextView) radioButtonOption.findViewById(R.id.mx_vote_option_text);
            text.setText(option.getName());

            if (singleChoice) {
                img_radio.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_radio_button_unchecked));
                img_radio.setVisibility(View.VISIBLE);
                img_check.setVisibility(View.GONE);
            } else {
                img_check.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_check_button_unchecked));
                img_radio.setVisibility(View.GONE);
                img_check.setVisibility(View.VISIBLE);
            }

            radioGroupLayout.addView(radioButtonOption);

            // 如果已经选中
            if (containsIndex(selectedIndexes, option.getIndex() + "")) {
                if (singleChoice) {
                    if (voted)
                        img_radio.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_contact_person_unselected));
                    else
                        img_radio.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_radio_button_checked));
                    img_radio.setVisibility(View.VISIBLE);
                    img_check.setVisibility(View.GONE);
                } else {
                    if (voted)
                        img_check.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_icon_checkbox_disable));
                    else
                        img_check.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_check_button_checked));
                    img_radio.setVisibility(View.GONE);
                    img_check.setVisibility(View.VISIBLE);
                }
                selectedOptions.add(option);
            }

            // 将本VO存进去，选择时需要获得本VO
            radioButtonOption.setTag(option);
        }

        // 给所有单选按钮绑定一个选择事件
        if (!voted) // 未提交过投票，才可以进行选择
            bindOptionClicks(radioGroupLayout, started);

        // Final button state: nothing selected disables it, a locked earlier vote disables it, and
        // otherwise it is enabled. A fresh poll with no select_index therefore starts with the
        // button disabled until an option is clicked.
        if (selectedOptions.size() == 0) {
            voteButton.setEnabled(false);
            voteButton.setBackgroundResource(R.drawable.mx_comm_gray_button2);
        } else {
            if (voted && !can_modify) {
                voteButton.setEnabled(false);
                voteButton.setBackgroundResource(R.drawable.mx_comm_gray_button2);
            } else {
                voteButton.setEnabled(true);
                voteButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
            }
        }

        // One handler serves both modes: in voted mode a press unlocks the panel for changes
        // (voted = false); otherwise it submits the current selection.
        voteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (voted) {
                    showOptionPanel(options, started, false);
                } else
                    submitVote();
            }
        });

    }

    /**
     * Attaches a click handler to each row present at call time, so the rows must be added first.
     * started is captured: when it is false, each click only shows the not-started toast.
     */
    private void bindOptionClicks(final LinearLayout radioGroup, final boolean started) {

        int count = radioGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            final View currentChild = radioGroup.getChildAt(i);

            currentChild.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!started) {
                        UiHelper.showToast(mContext,mContext.getResources().getString(R.string.mx_toast_vote_unStart) , Toast.LENGTH_SHORT);
                        return;
                    }

                    if (singleChoice) {// 单选

                        // The previous option's image is reset by looking up the child at its
                        // getIndex() position, which assumes option indexes equal row positions
                        // counted from 0.
                        if (selectedOptions.size() != 0) {
                            // 清除上次的选中状态
                            int lastIndex = selectedOptions.get(0).getIndex();
                            selectedOptions.clear();
                            LinearLayout lastOption = (LinearLayout) radioGroup.getChildAt(lastIndex);

                            ImageView lastImgRadio = (ImageView) lastOption.findViewById(R.id.mx_vote_option_img_radio);
                            lastImgRadio.setBackgroundDrawable(mContext.getResources().getDrawable(
                                    R.drawable.mx_radio_button_unchecked));

                        }

                        WBVoteOptionPO option = (WBVoteOptionPO) v.getTag();
                        selectedOptions.add(option);

                        ImageView imgRadio = (ImageView) v.findViewById(R.id.mx_vote_option_img_radio);
                        imgRadio.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_radio_button_checked));
                    } else {// 多选
                        // Multi-choice toggles the option; contains and remove use the option
                        // objects' equals.
                        ImageView imgCheck = (ImageView) v.findViewById(R.id.mx_vote_option_img_check);
                        WBVoteOptionPO option = (WBVoteOptionPO) v.getTag();
                        if (selectedOptions.contains(option)) {// 已经选中，再次点击，则变为取消选中
                            selectedOptions.remove(option);
                            imgCheck.setBackgroundDrawable(mContext.getResources().getDrawable(
                                    R.drawable.mx_check_button_unchecked));
                        } else {
                            // Adding is refused once the count reaches max, unless max is "0" or
                            // the no-limit string. For example, with max "2" and two options
                            // chosen, a third click shows the limit toast and changes nothing.
                            if (!TextUtils.equals("0", max_option_quantity)
                                    && !TextUtils.equals(mContext.getResources().getString(R.string.mx_poll_option_no_limit), max_option_quantity)
                                    && selectedOptions.size() >= Integer.parseInt(max_option_quantity)) {
                                String text = String.format(mContext.getResources()
                                        .getString(R.string.mx_toast_max_limit_count), max_option_quantity);
                                UiHelper.showToast(mContext,text , Toast.LENGTH_SHORT);
                            } else {
                                selectedOptions.add(option);
                                imgCheck.setBackgroundDrawable(mContext.getResources().getDrawable(
                                        R.drawable.mx_check_button_checked));
                            }
                        }
                    }

                    // The vote button is enabled as soon as one option is chosen; the minimum
                    // count is checked only in submitVote.
                    if (selectedOptions.isEmpty()) {
                        voteButton.setEnabled(false);
                        voteButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
                    } else {

                        voteButton.setEnabled(true);
                        voteButton.setBackgroundResource(R.drawable.mx_comm_blue_button);
                    }
                }
            });
        }
    }

    private void showModifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.mx_prompt_info));
        builder.setMessage(R.string.mx_can_not_modify);
        builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitVote();
            }

        });

        builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builder.show();
    }

    /**
     * Linear scan using TextUtils.equals, which also treats two nulls as equal.
     */
    private boolean containsIndex(String[] selectedIndexes, String index) {
        for (String string : selectedIndexes) {
            if (TextUtils.equals(string, index))
                return true;
        }
        return false;
    }

    /**
     * Guards run in order: the poll must still be running, at least one option must be chosen, and
     * the count must meet the minimum unless that minimum is "0" or no-limit.
     */
    public void submitVote() {
        if (!isOngoing()) {
            UiHelper.showToast(mContext,mContext.getResources().getString(R.string.mx_toast_vote_expired) , Toast.LENGTH_SHORT);
            return;
        }
        if (selectedOptions.size() == 0) {
            UiHelper.showToast(mContext, mContext.getResources().getString(R.string.mx_toast_vote_select_needed), Toast.LENGTH_SHORT);
            return;
        }

        // For example, min "2" with one option chosen ends in the min-limit toast, and no request
        // is sent.
        if (((TextUtils.equals("0", min_option_quantity) || TextUtils.equals(mContext.getResources().getString(R.string.mx_poll_option_no_limit), min_option_quantity)) // 没有最小限制
                || selectedOptions.size() >= Integer.parseInt(min_option_quantity))) {
            // The attachment is read again from the stored message, not taken from the
            // voteAttachment field.
            WBVoteAttachmentPO attachment = pollMessage.getMessageItemPO().getVoteVO();
            // Indexes are joined with a trailing comma: options 1 and 3 give "1,3,".
            StringBuilder builder = new StringBuilder();
            for (WBVoteOptionPO po : selectedOptions) {
                builder.append(po.getIndex());
                builder.append(",");
            }
            messageService.voteOnOption(attachment.getApi_url(), builder.toString(), has_voted,
                    new ToastCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title),
                                      mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                        @Override
                        public void success(Object objVoteAttch) {
                            super.success(objVoteAttch);
                            String text = null;
                            if (objVoteAttch instanceof WBVoteAttachmentPO) {
                                WBVoteAttachmentPO attachment = (WBVoteAttachmentPO) objVoteAttch;
                                PluginPoll.this.pollMessage.getMessageItemPO().setVoteVO(attachment);
                                // 需要更新本条动态
                                PluginPoll.this.dataChangeListener.messageDataChange(pollMessage);
                                text = mContext.getResources().getString(R.string.mx_toast_vote_success);
                            }
                            UiHelper.showToast(mContext,text ,Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                            // A failure shows the error's own message text.
                            String text = error.getMessage();
                            UiHelper.showToast(mContext, text,Toast.LENGTH_SHORT);
                        }

                    });
        } else {
            String text = String.format(mContext.getResources().getString(R.string.mx_toast_min_limit_count), min_option_quantity);
            UiHelper.showToast(mContext,text , Toast.LENGTH_SHORT);
        }

    }
}
