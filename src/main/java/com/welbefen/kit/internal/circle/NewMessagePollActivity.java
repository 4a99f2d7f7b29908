/*
 * Builds a poll message on top of the NewMessageActivity screen. It inflates a poll form into the
 * base layout and keeps the poll options in an in-memory list. Options are added or edited in
 * NewMessagePollItemActivity; the results come back through onActivityResult, and renderOptions
 * redraws them so the list and the rows in optionsLayout match. The type, vote-count and
 * permission dialogs write shared fields. commit() checks those fields in a fixed order before
 * calling checkAndUpload, and appendUploadedIds() sends the fields with the attachment ids it
 * receives through createVoteMessage.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DateSelectListener;
import com.welbefen.kit.DateTimeDialog;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.OptionListDialog;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.circle.WBVoteOptionPO;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Poll composer built on NewMessageActivity. It collects a theme, at least two options, a type,
 * vote bounds, two permission flags and a start and stop time. commit() validates these in order,
 * and appendUploadedIds() posts them through createVoteMessage.
 */
public class NewMessagePollActivity extends NewMessageActivity {

    /**
     * One row per entry of options after each renderOptions call, so the dialogs use its child
     * count as the option count.
     */
    private LinearLayout optionsLayout;
    private TextView stopTimeText;
    /**
     * The options the poll will send, in display order; edit results replace entries by position.
     */
    private List<WBVoteOptionPO> options = new ArrayList<WBVoteOptionPO>();
    private RelativeLayout addOptionLayout;
    private EditText themeEdit;

    private RelativeLayout typeLayout;
    private TextView typeText;

    private RelativeLayout mostLayout;
    private TextView mostText;

    private RelativeLayout leastLayout;
    private TextView leastText;

    private RelativeLayout startTimeLayout;
    private TextView startTimeText;

    private RelativeLayout allowChangeLayout;
    private TextView allowChangeText;

    private RelativeLayout allowLookResultLayout;
    private TextView allowLookResultText;

    /**
     * Request codes that let onActivityResult tell a new option apart from an edited one.
     */
    private static final int REQUEST_ADD_OPTION = 19991;
    private static final int REQUEST_EDIT_OPTION = 19992;

    private static final String TYPE_RADIO = "radio";
    private static final String TYPE_SELECT = "select";
    /**
     * The raw minute-precision text from the date dialog, kept so the dialog can reopen on it and
     * the validators can re-parse it; the *Formatted twin is what gets sent.
     */
    private String stopTime;
    private String stopTimeFormatted;
    private String startTime;
    private String startTimeFormatted;

    /**
     * Radio mode keeps both bounds at 1; select mode starts both at 0, which the count dialogs
     * treat as no limit.
     */
    private String pollType = TYPE_RADIO;
    private boolean allowChange = true;
    private boolean allowLookResult = true;
    private int maxChoices = 1;
    private int minChoices = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.titleView.setText(title);
        super.titleLeftButton.setVisibility(View.VISIBLE);
        super.rightButton.setVisibility(View.VISIBLE);
        super.rightButton.setText(R.string.mx_send);
        // The poll form goes into the base layout's plugin container, so the base activity's title
        // bar, send button and bottom bar stay in use.
        RelativeLayout pollRootlayout = (RelativeLayout) super.rootView.findViewById(R.id.plugin);
        View pollLayout = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_poll, null);
        pollRootlayout.addView(pollLayout);
        optionsLayout = (LinearLayout) pollLayout.findViewById(R.id.poll_layout);
        themeEdit = (EditText) pollLayout.findViewById(R.id.poll_theme);
        addOptionLayout = (RelativeLayout) pollLayout.findViewById(R.id.click_add);
        addOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewMessagePollActivity.this, NewMessagePollItemActivity.class);
                NewMessagePollActivity.this.startActivityForResult(intent, REQUEST_ADD_OPTION);
            }
        });

        typeLayout = (RelativeLayout) pollLayout.findViewById(R.id.poll_type_parent);
        typeText = (TextView) pollLayout.findViewById(R.id.poll_type);
        mostLayout = (RelativeLayout) pollLayout.findViewById(R.id.poll_most_layout);
        mostText = (TextView) pollLayout.findViewById(R.id.poll_most);
        leastLayout = (RelativeLayout) pollLayout.findViewById(R.id.poll_least_layout);
        leastText = (TextView) pollLayout.findViewById(R.id.poll_least);
        // The initial label matches the TYPE_RADIO default; the bound rows stay hidden until
        // multi-select is chosen.
        typeText.setText(R.string.mx_poll_the_radio);
        mostLayout.setVisibility(View.GONE);
        leastLayout.setVisibility(View.GONE);

        typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeDialog();
            }
        });
        mostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMaxChoicesDialog();
            }
        });
        leastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMinChoicesDialog();
            }
        });

        allowChangeLayout = (RelativeLayout) pollLayout.findViewById(R.id.poll_allow_change_layout);
        allowChangeText = (TextView) pollLayout.findViewById(R.id.poll_allow_change);
        allowChangeText.setText(R.string.mx_poll_is_allow_change);

        allowChangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllowChangeDialog();
            }
        });

        allowLookResultLayout = (RelativeLayout) pollLayout.findViewById(R.id.poll_allow_look_result_layout);
        allowLookResultText = (TextView) pollLayout.findViewById(R.id.poll_allow_look_result);
        allowLookResultText.setText(R.string.mx_poll_is_allow_change);
        allowLookResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAllowLookResultDialog();
            }
        });


        //  开始时间.
        startTimeLayout = (RelativeLayout) pollLayout.findViewById(R.id.poll_start_time_layout);
        startTimeText = (TextView) pollLayout.findViewById(R.id.poll_start_time);
        startTimeText.setText(R.string.mx_poll_default_start_time);//空就相当于立即执行

        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DateTimeDialog(NewMessagePollActivity.this,
                        R.style.mx_common_dialog,
                        getResources().getString(R.string.mx_dialog_title_select_start_time),
                        startTime,
                        new DateSelectListener() {
                            @Override
                            public void onDateSelected(String datetime) {
                                // The choice is stored before validation because isStartTimeValid
                                // reads the field and not the argument.
                                startTime = datetime;
                                if (!isStartTimeValid()) {
                                    // An invalid start is cleared rather than restored, so the row
                                    // falls back to the default label that commit() fills with the
                                    // current time.
                                    startTime = null;
                                    startTimeFormatted = null;
                                    startTimeText.setText(R.string.mx_poll_default_start_time);
                                    return;
                                }
                                startTimeText.setText(startTime);
                                // The picked value is minute-precision, so ":00" supplies the
                                // seconds the full date pattern expects.
                                startTimeFormatted = DateUtils.parseDateWithPattern(getString(R.string.mx_date_format_y_m_d_h_m_s),
                                        datetime + ":00");
                            }
                        }
                ).show();
            }
        });
        RelativeLayout pollConfirmLayout = (RelativeLayout) pollLayout.findViewById(R.id.poll_confirm_item);
        stopTimeText = (TextView) pollConfirmLayout.findViewById(R.id.poll_confirm);
        pollConfirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DateTimeDialog(NewMessagePollActivity.this,
                        R.style.mx_common_dialog,
                        getResources().getString(R.string.mx_dialog_title_select_stop_time),
                        stopTime,
                        new DateSelectListener() {
                            @Override
                            public void onDateSelected(String datetime) {
                                // An invalid stop time restores the earlier choice and leaves the
                                // label as it was, so a good stop time is never lost to a bad
                                // pick.
                                String previousStopTime = stopTime;
                                stopTime = datetime;
                                if (!isStopTimeValid()) {
                                    stopTime = previousStopTime;
                                    return;
                                }
                                stopTimeText.setText(stopTime);
                                stopTimeFormatted = DateUtils.parseDateWithPattern(getString(R.string.mx_date_format_y_m_d_h_m_s),
                                        datetime + ":00");
                            }
                        }
                ).show();
            }
        });
        this.bottomBar2.hideAtButton();
    }

    @Override
    public void commit() {
        // Checks run in order and stop at the first failure, each with its own toast: theme,
        // option count, stop time, then the time checks.
        String theme = themeEdit.getText().toString();
        if (theme == null || theme.trim().length() == 0) {
            UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_input_subject), Toast.LENGTH_SHORT);
            return;
        }
        // Two options is the minimum; the type and count dialogs apply the same threshold using
        // the row count.
        if (options.size() < 2) {
            UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_two_item_at_lest), Toast.LENGTH_SHORT);
            return;
        }//判断选项

        if (stopTimeFormatted == null || stopTimeFormatted.trim().length() == 0) {
            UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_stop_time_needed), Toast.LENGTH_SHORT);
            return;
        }

        // With no start chosen, the poll starts at the current time; startTime itself stays null
        // here.
        if (startTimeFormatted == null || startTimeFormatted.trim().length() == 0) {
            startTimeFormatted = DateUtils.formatIsoMinutes(System.currentTimeMillis());
        }
        // The times are checked again at send time because minutes may have passed since they were
        // picked, and a start or stop can fall into the past.
        if (!isStartTimeValid()) {
            return;
        }
        if (!isStopTimeValid()) {
            return;
        }
        // Only reached when every check passed; the upload that follows is handled by the base
        // class.
        checkAndUpload(false);
    }

    /**
     * Returns false, after a toast, when the stop is already past or before the chosen start; a
     * ParseException is only logged, and the method then returns true because validate is still
     * true.
     */
    private boolean isStopTimeValid() {
        boolean validate = true;
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.mx_date_format_y_m_d_h_m_s));
        try {
            // ":59" treats the whole chosen minute as open, so picking the current minute still
            // passes; for example, at 10:30:20 a stop of 10:30 parses as 10:30:59, which is not
            // before now.
            Date stop = sdf.parse(stopTime + ":59");//结束时间
            if (stop.before(new Date(System.currentTimeMillis()))) {
                UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_stop_should_not_early_than_today), Toast.LENGTH_SHORT);
                validate = false;
            } else if (startTime != null && startTime != "" && stop.before(sdf.parse(startTime + ":00"))) {
                UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_stop_should_not_early_than_vote_start), Toast.LENGTH_SHORT);
                validate = false;
            } else {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return validate;
    }

    /**
     * Uses ":00", so a start in the current minute is already before now and is rejected; for
     * example, at 10:30:20 a start of 10:30 parses as 10:30:00. A ParseException only logs, and
     * the method then returns true.
     */
    private boolean isStartTimeValid() {
        boolean validate = true;
        //再判断时间
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.mx_date_format_y_m_d_h_m_s));
        try {
            Date start = sdf.parse(startTime + ":00");
            if (start.before(new Date(System.currentTimeMillis()))) {
                UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_start_should_not_early_than_today), Toast.LENGTH_SHORT);
                validate = false;
            } else {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return validate;
    }


    /**
     * Rebuilds every row from the list, numbered from 1. A long click asks to delete the row, and
     * a click opens the editor with the option and its position.
     */
    public void renderOptions(List<WBVoteOptionPO> voteOptionPOs) {
        optionsLayout.removeAllViews();
        for (int i = 0; i < voteOptionPOs.size(); i++) {
            final WBVoteOptionPO option = voteOptionPOs.get(i);
            View optionItemView = LayoutInflater.from(this).inflate(R.layout.mx_new_message_poll_option_item, null);
            TextView optionNameView = (TextView) optionItemView.findViewById(R.id.poll_option_item_content);
            optionNameView.setText((i + 1) + "." + option.getName());
            optionItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Resources resources = NewMessagePollActivity.this.getResources();
                    UiHelper.showConfirmDialog(NewMessagePollActivity.this,
                            resources.getString(R.string.mx_system_tip),
                            resources.getString(R.string.mx_ask_delete_poll_option),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The list entry is removed before the redraw below, which
                                    // renumbers the remaining rows.
                                    voteOptionPOs.remove(option);
                                    optionsLayout.removeView(optionItemView);
                                    //删除选项时, 应该重置, 上限和底限
                                    if (TextUtils.equals(pollType, TYPE_SELECT)) {
                                        mostText.setText(R.string.mx_poll_option_no_limit);
                                        leastText.setText(R.string.mx_poll_option_no_limit);
                                        maxChoices = 0;
                                        minChoices = 0;
                                    }
                                    renderOptions(voteOptionPOs);
                                }
                            },
                            null,
                            true);
                    return true;
                }
            });
            // The position is captured per row so the editor can send it back and onActivityResult
            // can replace that entry.
            final int finalIndex = i;
            optionItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(NewMessagePollActivity.this, NewMessagePollItemActivity.class);
                    intent.putExtra("pollItemPO", option);
                    intent.putExtra("pollItemIndex", finalIndex);
                    NewMessagePollActivity.this.startActivityForResult(intent, REQUEST_EDIT_OPTION);
                }
            });
            optionsLayout.addView(optionItemView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results, such as backing out of the editor, leave the list unchanged.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_ADD_OPTION:
                if (resultCode == Activity.RESULT_OK) {
                    WBVoteOptionPO optionPO = (WBVoteOptionPO) intent.getSerializableExtra("pollItemPO");
                    options.add(optionPO);
                    renderOptions(options);
                }
                break;
            case REQUEST_EDIT_OPTION:
                if (resultCode == Activity.RESULT_OK) {
                    WBVoteOptionPO optionPO = (WBVoteOptionPO) intent.getSerializableExtra("pollItemPO");
                    // The index is the one sent by renderOptions and echoed back by the editor;
                    // the entry at that position is replaced in place, so the order is kept.
                    int index = intent.getIntExtra("pollItemIndex", 0);
                    options.remove(index);
                    options.add(index, optionPO);
                    renderOptions(options);
                }
                break;
        }
    }

    @Override
    public void appendUploadedIds(ArrayList<String> attachments) {
        super.appendUploadedIds(attachments);
        final long start = System.currentTimeMillis();
        // This local list shadows the field and holds only the option names that are sent.
        ArrayList<String> options = new ArrayList<String>();
        for (WBVoteOptionPO option : this.options) {
            options.add(option.getName());
        }
        UserAccount currentUser = CacheManager.getInstance().getUserAccount();
        String theme = themeEdit.getText().toString();

        // The group picked on the contact path takes precedence over the preselected group id.
        int refGroupId = this.selectedGroupId;
        if (needSendContact && selectedGroup != null) {
            refGroupId = selectedGroup.getId();
        }

        messageSender.createVoteMessage(this, refGroupId, //最终群id
                currentUser.getCurrentIdentity().getName(),//内部名
                theme,//标题
                options,//选项
                maxChoices + "",//最多
                minChoices + "",//最小
                allowChange,//允许更改
                allowLookResult,//允许看结果.
                startTimeFormatted,//开始时间
                stopTimeFormatted,//结束时间
                attachments,//附件
                topics
                , new ToastCallBack(this,
                        true,
                        getResources().getString(R.string.mx_warning_dialog_title),
                        getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                    @Override
                    public void success(Object result) {
                        long end = System.currentTimeMillis();
                        HashMap<String, String> parms = new HashMap<String, String>();
                        MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_poll_send", parms, DateUtils.differenceMillis(end, start));
                        UiHelper.showToastRes(NewMessagePollActivity.this, R.string.mx_message_create_complete_toast_poll, Toast.LENGTH_SHORT);
                        NewMessagePollActivity.this.rememberSendGroup();
                        Intent intent = new Intent();
                        // The first element of the result list is returned to the caller as the
                        // created message before this screen closes.
                        intent.putExtra("messagePO", (Serializable) ((ArrayList) result).get(0));
                        NewMessagePollActivity.this.setResult(Activity.RESULT_OK, intent);
                        NewMessagePollActivity.this.finish();
                        NewMessagePollActivity.this.onAttachmentsChanged();
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                    }
                }

        );

    }


    /**
     * 投票类型 选举
     */
    private void showTypeDialog() {
        // The type cannot be changed until two option rows exist.
        if (optionsLayout.getChildCount() < 2) {
            UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_two_item_at_lest), Toast.LENGTH_SHORT);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.mx_poll_type);
        builder.setItems(new String[]{getResources().getString(R.string.mx_poll_the_radio), getResources().getString(R.string.mx_poll_multi_select)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            pollType = TYPE_RADIO;
                            typeText.setText(R.string.mx_poll_the_radio);
                            mostLayout.setVisibility(View.GONE);// 单选
                            leastLayout.setVisibility(View.GONE);
                            // Radio mode allows exactly one vote, so both bounds are fixed at 1
                            // and their rows are hidden.
                            maxChoices = 1;
                            minChoices = 1;
                        } else {
                            pollType = TYPE_SELECT;
                            typeText.setText(R.string.mx_poll_multi_select);
                            mostLayout.setVisibility(View.VISIBLE);
                            leastLayout.setVisibility(View.VISIBLE);
                            mostText.setText(R.string.mx_poll_option_no_limit);
                            leastText.setText(R.string.mx_poll_option_no_limit);
                            // Switching to multi-select resets both bounds to no limit and shows
                            // their rows.
                            maxChoices = 0;
                            minChoices = 0;
                        }
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * 是否允许更改投票
     */
    private void showAllowChangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.mx_poll_allow_change);
        builder.setItems(new String[]{getResources().getString(R.string.mx_poll_is_allow_change), getResources().getString(R.string.mx_poll_not_allow_change)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            allowChange = true;
                            allowChangeText.setText(R.string.mx_poll_is_allow_change);
                        } else {
                            allowChange = false;
                            allowChangeText.setText(R.string.mx_poll_not_allow_change);
                        }
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * 是否允许查看结果
     */
    private void showAllowLookResultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.mx_poll_allow_look_result);
        builder.setItems(new String[]{getResources().getString(R.string.mx_poll_is_allow_change), getResources().getString(R.string.mx_poll_not_allow_change)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == 0) {
                            allowLookResult = true;
                            allowLookResultText.setText(R.string.mx_poll_is_allow_change);
                        } else {
                            allowLookResult = false;
                            allowLookResultText.setText(R.string.mx_poll_not_allow_change);
                        }
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * 最多投几票
     */
    private void showMaxChoicesDialog() {
        // The list always starts with the no-limit entry, followed by counts from the current
        // minimum (or 1 when the minimum is unlimited) up to the option count; for example, 4
        // options with a minimum of 2 give no limit, 2, 3, 4. Outside select mode nothing is
        // shown.
        List<String> counts = new ArrayList<String>();
        counts.add(getResources().getString(R.string.mx_poll_option_no_limit));//不限需要插入到
        if (TextUtils.equals(pollType, TYPE_SELECT)) {
            int childCount = optionsLayout.getChildCount();
            if (childCount < 2) {
                UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_two_item_at_lest), Toast.LENGTH_SHORT);
                return;
            }
            for (int i = 1; i <= childCount; i++) {
                if (i >= (minChoices == 0 ? 0 : minChoices)) {
                    counts.add(i + "");
                }
            }
            this.showCountDialog(counts, 0);
        }

    }

    /**
     * 最少投几票
     */
    private void showMinChoicesDialog() {
        List<String> counts = new ArrayList<String>();
        counts.add(getResources().getString(R.string.mx_poll_option_no_limit));//不限需要插入到
        if (TextUtils.equals(pollType, TYPE_SELECT)) {
            int childCount = optionsLayout.getChildCount();
            if (childCount < 2) {
                UiHelper.showToast(this, this.getResources().getString(R.string.mx_toast_vote_two_item_at_lest), Toast.LENGTH_SHORT);
                return;
            }
            for (int i = 1; i <= childCount; i++) {
                //只要之前选择的不是不限, 而且你还比较小, 那么自然执行
                if (i <= (maxChoices == 0 ? childCount : maxChoices)) {
                    counts.add(i + "");
                }
            }
            this.showCountDialog(counts, 1);
        }
    }

    /**
     * A mode of 0 sets the maximum and any other value sets the minimum. The no-limit label maps
     * to 0; any other entry is parsed as a number.
     */
    private void showCountDialog(List<String> counts, final int mode) {
        OptionListDialog dialog = new OptionListDialog(this, mode == 0 ? getResources().getString(R.string.mx_poll_most_option) : getResources().getString(R.string.mx_poll_least_option), counts, new OptionListDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(OptionListDialog dialog, String selected) {
                dialog.dismiss();
                if (mode == 0) {
                    // 如果选择不限的, 就是int类型的0
                    if (TextUtils.equals(selected, getResources().getString(R.string.mx_poll_option_no_limit))) {
                        maxChoices = 0;
                    } else {
                        try {
                            maxChoices = Integer.parseInt(selected);
                        } catch (Exception e) {
                            UiHelper.showToast(NewMessagePollActivity.this, getResources().getString(R.string.mx_common_format_parse_err), Toast.LENGTH_SHORT);
                            // On a parse failure the toast is shown and both the stored bound and
                            // its label stay as they were.
                            return;
                        }
                    }
                    mostText.setText(selected);
                } else {
                    // 如果选择不限的, 就是int类型的0
                    if (TextUtils.equals(selected, getResources().getString(R.string.mx_poll_option_no_limit))) {
                        minChoices = 0;
                    } else {
                        try {
                            minChoices = Integer.parseInt(selected);
                        } catch (Exception e) {
                            UiHelper.showToast(NewMessagePollActivity.this, getResources().getString(R.string.mx_common_format_parse_err), Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    leastText.setText(selected);
                }
            }
        });
        dialog.show();
    }
}
