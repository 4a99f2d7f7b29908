/*
 * Shows a dialog where the current user answers an event invitation attached to a circle message
 * with yes, no or maybe, and sees who has answered each way. onCreate reads the attachment's
 * confirm deadline and response lists, hides the answer buttons once the deadline has passed, and
 * marks the user's current answer. It then binds three collapsible member sections, expanding only
 * the first non-empty one. A button click calls submitStatus, which sends the status through
 * CircleMessageService. On success the user's id moves into the chosen list and out of the other
 * two, the listener is notified and the dialog dismisses; on failure it only dismisses.
 */
package com.welbefen.kit.internal.circle;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.MessageActionListener;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.FadeInLoadingListener;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.circle.ActivityAttachmentPO;
import com.welbefen.kit.internal.common.bean.circle.ActivityResponsePO;
import com.welbefen.kit.internal.common.bean.circle.MessageAttributePO;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.AvatarGridAdapter;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class ActionDialog extends Dialog {
    Context            mContext;
    MessagePO          messagePO;
    /**
     * Told of the changed message after a successful submit.
     */
    MessageActionListener messageDataListener;
    /**
     * The yes, no and maybe response lists from the attachment, shared by onCreate, submitStatus
     * and its callback, which edits their id lists.
     */
    MessageAttributePO joinAttribute;
    MessageAttributePO unjoinAttribute;
    MessageAttributePO uncertaintyAttribute;
    /**
     * Current identity id, set in onCreate and compared as a string against the response id lists.
     * It stays 0 when onCreate returns early.
     */
    int                userId;
    ImageLoadingListener imageLoadingListener = new FadeInLoadingListener();

    CircleMessageService messageService;
    Button               yesButton;
    Button               noButton;
    Button               uncertaintyButton;
    /**
     * The three member lists and arrow icons are kept so that a click on any section's header can
     * collapse all of them before expanding its own.
     */
    private ScrollView joinMemberList;
    private ScrollView unjoinMemberList;
    private ScrollView uncertaintyMemberList;
    private Button     joinStatusIcon;
    private Button     unjoinStatusIcon;
    private Button     uncertaintyStatusIcon;
    View            joinMemberView;
    View            unjoinMemberView;
    View            uncertaintyMemberView;
    private TextView        dialogTitleView;
    private LinearLayout    radioOptionLayout;

    public ActionDialog(Context context, MessageActionListener messageDataListener, MessagePO messagePO, int theme) {
        super(context, theme);
        this.mContext = context;
        this.messageDataListener = messageDataListener;
        this.messagePO = messagePO;
        messageService = new CircleMessageService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mx_action_dialog);

        dialogTitleView = (TextView) this.findViewById(R.id.dialog_title);
        radioOptionLayout = (LinearLayout) this.findViewById(R.id.radio_option);
        yesButton = (Button) this.findViewById(R.id.yes);
        noButton = (Button) this.findViewById(R.id.no);
        uncertaintyButton = (Button) this.findViewById(R.id.uncertainty);
        joinMemberView = this.findViewById(R.id.gallery_join_member);
        unjoinMemberView = this.findViewById(R.id.gallery_unjoin_member);
        uncertaintyMemberView = this.findViewById(R.id.gallery_uncertainty_member);

        joinMemberList = (ScrollView) joinMemberView.findViewById(R.id.member_list);
        unjoinMemberList = (ScrollView) unjoinMemberView.findViewById(R.id.member_list);
        uncertaintyMemberList = (ScrollView) uncertaintyMemberView.findViewById(R.id.member_list);

        joinStatusIcon = (Button) joinMemberView.findViewById(R.id.member_list_status_icon);
        unjoinStatusIcon = (Button) unjoinMemberView.findViewById(R.id.member_list_status_icon);
        uncertaintyStatusIcon = (Button) uncertaintyMemberView.findViewById(R.id.member_list_status_icon);

        ImageView footMemberDivider = (ImageView) this.findViewById(R.id.member_status_list_divider);
        footMemberDivider.setVisibility(View.INVISIBLE);
        ActivityAttachmentPO activityVO = this.messagePO.getMessageItemPO().getActivityVO();

        String endTime = activityVO.getConfirm_end_time(mContext);

        // Once the confirm end time has passed, the answer buttons are hidden and the title
        // switches to the expired text. DateUtils reformats that time to the given pattern and
        // parses it to milliseconds for the comparison.
        if (System.currentTimeMillis() > DateUtils.parseDateTime(DateUtils.formatDateString(endTime, "yyyy-M-d HH:mm:ss"))) {
            radioOptionLayout.setVisibility(View.GONE);

            dialogTitleView.setText(mContext.getResources().getString(R.string.mx_r_u_sure_join_expired));
        } else {
            radioOptionLayout.setVisibility(View.VISIBLE);
            dialogTitleView.setText(mContext.getResources().getString(R.string.mx_r_u_sure_join));
        }
        ActivityResponsePO activityResponsePO = activityVO.getResponses();
        joinAttribute = activityResponsePO.getYes();
        unjoinAttribute = activityResponsePO.getNo();
        uncertaintyAttribute = activityResponsePO.getMaybe();
        // Without a current identity the dialog stops here: the buttons get no click listeners and
        // no member sections are bound.
        if (CacheManager.getInstance().getUserAccount() == null || CacheManager.getInstance().getUserAccount().getCurrentIdentity() == null) {
            return;
        }
        userId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        // All three buttons start unselected; the user's current answer is highlighted below.
        yesButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_blue_button_unselect));
        noButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_blue_button_unselect));
        uncertaintyButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_blue_button_unselect));

        View.OnClickListener clickJointListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitStatus(ActivityStatus.JOIN);
            }
        };

        View.OnClickListener clickUnjoinListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitStatus(ActivityStatus.UNJOIN);
            }
        };
        View.OnClickListener clickUncertaintyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitStatus(ActivityStatus.UNCERTAINTY);
            }
        };

        yesButton.setOnClickListener(clickJointListener);
        noButton.setOnClickListener(clickUnjoinListener);
        uncertaintyButton.setOnClickListener(clickUncertaintyListener);

        // With any response list missing, the buttons stay clickable, but submitStatus returns at
        // once on the same check, and no sections are bound.
        if (joinAttribute == null || unjoinAttribute == null || uncertaintyAttribute == null) {
            return;
        }
        // Only the first list holding the user's id is marked. Its listener is cleared so the
        // current answer can't be sent again, while the other two buttons stay active.
        if (joinAttribute.getIds().contains(String.valueOf(userId))) {
            yesButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_blue_button_select));
            yesButton.setOnClickListener(null);
        } else if (unjoinAttribute.getIds().contains(String.valueOf(userId))) {
            noButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_blue_button_select));
            noButton.setOnClickListener(null);
        } else if (uncertaintyAttribute.getIds().contains(String.valueOf(userId))) {
            uncertaintyButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_blue_button_select));
            uncertaintyButton.setOnClickListener(null);
        }

		// Only the first group that has members is expanded.
		boolean hasPreGroupData = false;
		// for joinAttribute
		if(joinAttribute.getIds() != null && joinAttribute.getIds().size() > 0){
			// For example, with yes empty and no holding two ids, the yes section is bound
			// collapsed, the no section expanded, and maybe collapsed even if it has members.
			bindMemberSection(joinMemberView, ActivityStatus.JOIN,
					joinAttribute.getIds(), true);
			hasPreGroupData=true;
		}else{
			bindMemberSection(joinMemberView, ActivityStatus.JOIN, joinAttribute.getIds(), false);
		}
		
		// for unjoinAttribute
		if(!hasPreGroupData && unjoinAttribute.getIds() != null && unjoinAttribute.getIds().size() > 0){
			bindMemberSection(unjoinMemberView, ActivityStatus.UNJOIN, unjoinAttribute.getIds(), true);
			hasPreGroupData=true;
		}else{
			bindMemberSection(unjoinMemberView, ActivityStatus.UNJOIN, unjoinAttribute.getIds(),false);
		}
		
		// for uncertaintyAttribute
		if(!hasPreGroupData && uncertaintyAttribute.getIds() != null && uncertaintyAttribute.getIds().size() > 0){
			bindMemberSection(uncertaintyMemberView, ActivityStatus.UNCERTAINTY, uncertaintyAttribute.getIds(), true);
			hasPreGroupData=true;
		}else{
			bindMemberSection(uncertaintyMemberView, ActivityStatus.UNCERTAINTY, uncertaintyAttribute.getIds(), false);
		}        
    }

    public void submitStatus(final ActivityStatus activityStatus) {
        // Same guard as onCreate, so no request is sent unless all three lists exist.
        if (joinAttribute == null || unjoinAttribute == null || uncertaintyAttribute == null) return;
        // The attachment's API url and the enum's status string, "yes", "no" or "maybe", are what
        // the service sends.
        messageService.updateTaskStatus(messagePO.getMessageItemPO().getActivityVO().getApi_url(), activityStatus.status, new ToastCallBack(mContext, true, mContext.getResources().getString
                (R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object arg0) {
                super.success(arg0);
                if (joinAttribute == null || unjoinAttribute == null || uncertaintyAttribute == null)
                    return;
                if (activityStatus == ActivityStatus.JOIN) {
                    // The id is passed as a String, so remove resolves to remove(Object) and
                    // deletes a matching entry; an int would remove by index instead. The user
                    // ends up in the chosen list and out of the other two.
                    joinAttribute.getIds().add(String.valueOf(userId));
                    unjoinAttribute.getIds().remove(String.valueOf(userId));
                    uncertaintyAttribute.getIds().remove(String.valueOf(userId));
                } else if (activityStatus == ActivityStatus.UNJOIN) {
                    unjoinAttribute.getIds().add(String.valueOf(userId));
                    joinAttribute.getIds().remove(String.valueOf(userId));
                    uncertaintyAttribute.getIds().remove(String.valueOf(userId));
                } else if (activityStatus == ActivityStatus.UNCERTAINTY) {
                    uncertaintyAttribute.getIds().add(String.valueOf(userId));
                    joinAttribute.getIds().remove(String.valueOf(userId));
                    unjoinAttribute.getIds().remove(String.valueOf(userId));
                }
                // The listener receives the same message object, and only then does the dialog
                // close.
                messageDataListener.messageDataChange(messagePO);
                dismiss();
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
                // On failure the lists are left unchanged and the dialog still closes.
                dismiss();
            }
        });

    }

    /**
     * Fills one member section: header text with the count, an avatar grid of the ids, expanded or
     * collapsed by isNeedShow, and a header click that toggles it.
     */
    private void bindMemberSection(View footView, ActivityStatus joinStatus, List<String> joinInfo, boolean isNeedShow) {
        String result = "";
        // The status's format string takes the list size, so JOIN with three ids formats
        // mx_join_count with 3.
        result = String.format(mContext.getResources().getString(joinStatus.stringId), joinInfo.size());
        final TextView footStatusView = (TextView) footView.findViewById(R.id.member_status);
        final RelativeLayout footStatusContainerView = (RelativeLayout) footView.findViewById(R.id.member_status_container);

        final GridView footGallery = (GridView) footView.findViewById(R.id.member_head);

        final ScrollView footMemberListView = (ScrollView) footView.findViewById(R.id.member_list);

        // Runs after layout to cap the list height. It unregisters itself only after running with
        // the list visible; while the list is hidden it returns early and runs again on later
        // layouts.
        footGallery.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (footMemberListView.getVisibility() != View.VISIBLE) {
                    return;
                }
                int columnCount = getColumnCount();

                // Limit the visible list to four rows of avatars.
                if (footGallery.getChildCount() > columnCount * 4) {
                    // Example: a 600-pixel grid with 100-pixel cells has 6 columns, so more than
                    // 24 avatars trigger the cap. With 120-pixel cells and 10-pixel spacing, the
                    // height becomes 4 × 120 + 5 × 10 = 530, covering the gaps around four rows.
                    int padding = mContext.getResources().getDimensionPixelOffset(R.dimen.mx_circle_item_action_popup_gridview_spacing);
                    footMemberListView.getLayoutParams().height = footGallery.getChildAt(0).getMeasuredHeight() * 4 + padding * 5;
                }
                footGallery.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Columns are the grid width divided by the first child's measured width, and 0 when
            // there are no children or that width is 0.
            private int getColumnCount() {
                int columns = 0;
                if (footGallery.getChildCount() > 0) {
                    int cellWidth = footGallery.getChildAt(0).getMeasuredWidth();
                    if (cellWidth > 0) {
                        columns = footGallery.getWidth() / cellWidth;
                    }
                }
                return columns > 0 ? columns : 0;

            }
        });

        AvatarGridAdapter adapter = new AvatarGridAdapter(mContext);
        adapter.setIds(joinInfo);
        footGallery.setAdapter(adapter);

        if (isNeedShow) {
            footMemberListView.setVisibility(View.VISIBLE);
        } else {
            footMemberListView.setVisibility(View.GONE);
        }
        footStatusView.setText(result);
        footStatusContainerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The arrow is looked up in this section's own view, so it matches the list being
                // toggled.
                Button toggleButton = (Button) footView.findViewById(R.id.member_list_status_icon);
                // Opening a section first collapses all three lists and resets their arrows, so at
                // most one is open after a click. Closing just hides this one.
                if (footMemberListView.getVisibility() == View.VISIBLE) {
                    footMemberListView.setVisibility(View.GONE);
                    toggleButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_down_black));
                } else {
                    joinMemberList.setVisibility(View.GONE);
                    unjoinMemberList.setVisibility(View.GONE);
                    uncertaintyMemberList.setVisibility(View.GONE);
                    joinStatusIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_down_black));
                    unjoinStatusIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_down_black));
                    uncertaintyStatusIcon.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_down_black));

                    toggleButton.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.mx_arrow_up_black));
                    footMemberListView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Each answer pairs its count format string with the status string sent to the server.
     */
    enum ActivityStatus {
        JOIN(R.string.mx_join_count, "yes"), UNJOIN(R.string.mx_unjoin_count, "no"), UNCERTAINTY(R.string.mx_uncertainty_count, "maybe");

        ActivityStatus(int stringId, String status) {
            this.status = status;
            this.stringId = stringId;
        }

        String status;
        int    stringId;
    }
}
