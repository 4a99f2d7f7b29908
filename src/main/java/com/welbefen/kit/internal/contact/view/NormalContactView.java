/*
 * Shows the contact tree for browsing: a tap opens a person's details, enters a department or
 * starts one of the option screens, and a long press offers to delete a person or add a department
 * through ContactOptionManager. initView hides the selection area and attaches the click,
 * long-click and index-bar touch listeners to views set up by the base class. Each refreshList
 * decides whether the A–Z index bar is shown. showSidebar measures the bar, retrying every second
 * until it has height, and buildSidebarLetters fills it with one text view per letter. The touch
 * listener reuses the same slot height to map a finger position to a letter.
 */
package com.welbefen.kit.internal.contact.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.ContactOptionManager;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactOption;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.contact.ContactPublicGridActivity;
import com.welbefen.kit.internal.contact.GroupContactActivity;
import com.welbefen.kit.internal.contact.VipContactActivity;
import com.welbefen.kit.ui.contacts.ContactManager;

import java.util.List;

public class NormalContactView extends BaseContactView {

    public static final int DEFAULT_LIMIT = 7;
    /**
     * Index 0 is "#", then A to Z, 27 entries in all; the slot height and the touch mapping both
     * divide by this length, so adding or removing a letter changes every slot.
     */
    private String[] sidebarLetters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * Pixel height of one letter slot, set by showSidebar; it stays 0 until the bar has a usable
     * height, and the touch listener divides by it.
     */
    private int sidebarItemHeight = 0;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending retry before a new one is
     * posted or when the bar is hidden.
     */
    private final Runnable sidebarRetry = new Runnable() {
        @Override
        public void run() {
            showSidebar();
        }
    };

    public NormalContactView(Context context) {
        super(context);
    }

    public NormalContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initView() {
        super.initView();
        selectLayout.setVisibility(View.GONE);
        addListener();
    }

    @Override
    protected void loadRootContacts(int deptId_p) {
        super.loadRootContacts(deptId_p);
    }

    @Override
    protected void refreshList() {
        super.refreshList();
        // The index bar shows only in normal mode, at the default start department, with search
        // off. Every other list hides it.
        if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && contactStack.peek().getDepartID() == ContactsParams.DEFLAUT_START_DEPT_ID && !params.isNeedSearch()) {
            indexBarLayout.setVisibility(View.VISIBLE);
            showSidebar();
        } else {
            // Cancels a pending measurement retry, which would otherwise call showSidebar later
            // and make the hidden bar visible again.
            indexBarLayout.removeCallbacks(sidebarRetry);
            indexBarLayout.setVisibility(View.GONE);
        }
    }

    private void addListener() {
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> view, View v, int position, long which) {
                // Any exception here, such as a wrong cast or an index outside the current list,
                // is only printed and the tap does nothing more.
                try {
                    // The top of contactStack holds the list now on screen.
                    List<IContact> list = contactStack.peek().getList();
                    switch (list.get(position).getContactType()) {
                        case PEOPLE:
                            ContactPeople people = (ContactPeople) list.get(position);
                            UiHelper.openPersonDetail(mContext, people.getPerson_id());

                            break;
                        case DEPARTMENT:
                            final ContactDepartment department = (ContactDepartment) list.get(position);
                            int dept_id = department.getDept_id();
                            // loadDepartment runs for every department, but the title is only
                            // updated for ids other than -1 and 0, so for those it keeps its
                            // earlier state.
                            loadDepartment(dept_id, department.getFull_name());
                            if (dept_id != -1 && dept_id != 0) {
                                deptTitleView.setVisibility(View.VISIBLE);
                                deptTitleView.setText(department.getFull_name());
                            }
                            break;
                        case OPTION_SERVICE:
                            Intent intent = new Intent(mContext, ContactPublicGridActivity.class);
                            mContext.startActivity(intent);
                            break;
                        case OPTION_CUSTOM:
                            ContactOption option = (ContactOption) list.get((int) which);
                            // Custom options are handled by whatever listener the ContactManager
                            // holds; with none set, the tap is ignored.
                            ContactManager.CustomOptionClickListener listener = contactManager
                                    .getCustomOptionClickListener();
                            if (listener != null) {
                                listener.onClick(mContext, option.getCustomKey());
                            }
                            break;
                        case OPTION_MULTICHAT:
                            intent = new Intent(mContext, GroupContactActivity.class);
                            mContext.startActivity(intent);
                            break;
                        case OPTION_COMPANY:
                            // Opens the company start department by its fixed id instead of using
                            // data from the tapped row.
                            loadDepartmentById(ContactsParams.COMPANY_START_DEPT_ID);
                            break;
                        case OPTION_VIP:
                            intent = new Intent(mContext, VipContactActivity.class);
                            mContext.startActivity(intent);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final List<IContact> list = contactStack.peek().getList();
                int deptID = contactStack.peek().getDepartID();
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // A branch returns true once it has shown a dialog, which consumes the long press;
                // other row types, or rows whose action is disabled or not offered in this
                // department, fall through to false.
                switch (list.get((int) id).getContactType()) {
                    case PEOPLE:
                        if (!MXUIEngine.getInstance().getContactManager().isDisableUserContactDeleteActionEnabled()) {
                            // Deleting a person is offered only at the default start department,
                            // and only when the contact manager does not disable deletes.
                            if (deptID == ContactsParams.DEFLAUT_START_DEPT_ID) {
                                final ContactPeople personToDelete = (ContactPeople) list.get((int) id);
                                builder.setMessage(R.string.mx_ask_delete_person);
                                builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The server sync runs first, and only its success
                                        // callback removes the person locally and reloads the
                                        // current department, so a failed sync leaves the list
                                        // unchanged. The dialog is dismissed at once without
                                        // waiting for the result.
                                        ContactOptionManager.getInstance().syncPersonalContactToServer(false, personToDelete.getPerson_id(),
                                                new ToastCallBack(mContext) {
                                                    @Override
                                                    public void success(Object data) {
                                                        super.success(data);
                                                        ContactOptionManager.getInstance().deletePersonalContact(mContext, currentUserID,
                                                                personToDelete.getPerson_id());
                                                        reloadCurrentDept();
                                                    }
                                                });
                                        dialog.dismiss();
                                    }
                                });
                                builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                                return true;
                            }
                        }
                        break;
                    case DEPARTMENT:
                        if (!MXUIEngine.getInstance().getContactManager().isDisableUserContactAddActionEnabled()) {
                            final ContactDepartment department = (ContactDepartment) list.get((int) id);
                            builder.setTitle(R.string.mx_ask_add_department_title);
                            builder.setMessage(R.string.mx_ask_add_department_message);
                            builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Adds the department for currentUserID on the server; success
                                    // only shows a toast, and the list is not reloaded.
                                    ContactOptionManager.getInstance().syncPersonalDeptToServer(currentUserID,
                                            department.getDept_id(), new ToastCallBack(mContext) {
                                                @Override
                                                public void success(Object o) {
                                                    UiHelper.showToast(
                                                            mContext,
                                                            mContext.getString(R.string.mx_toast_add_success),
                                                            Toast.LENGTH_SHORT);
                                                }
                                            });
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });

        // 添加侧边拦监听事件
        indexBarLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Maps the finger to a letter slot: with a 20 px slot, y = 250 gives 12, which is
                // "L". The division is in float, so a 0 slot height throws nothing; a positive y
                // becomes Integer.MAX_VALUE and fails the range check. Touches just above the top,
                // less than one slot up, truncate to 0 and pick "#".
                int y = (int) (motionEvent.getY() / sidebarItemHeight);
                if (y > -1 && y < sidebarLetters.length) {
                    String key = sidebarLetters[y];
                    // Stored positions are offset by the header count because ListView selection
                    // positions include header views.
                    if (indexPositions.containsKey(key)) {
                        int position = indexPositions.get(key);
                        if (contactList.getHeaderViewsCount() > 0) {
                            contactList.setSelectionFromTop(position + contactList.getHeaderViewsCount(), 0);
                        } else {
                            contactList.setSelectionFromTop(position, 0);
                        }
                    } else if (key.equals("#")) {
                        contactList.setSelectionFromTop(0, 0);
                    }
                    indexLayout.setVisibility(View.VISIBLE);
                    showHeadToastText.setText(sidebarLetters[y]);
                }
                // DOWN shows the bar's pressed background; UP clears it and hides the letter
                // popup. The listener returns true for every event so the bar keeps receiving MOVE
                // and UP after DOWN.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        indexBarLayout.setBackgroundDrawable(getResources()
                                .getDrawable(R.drawable.mx_contact_sidebar));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        indexBarLayout.setBackgroundResource(0);
                        indexLayout.setVisibility(View.GONE);
                        break;
                }
                return true;
            }
        });
    }

    public void showSidebar() {
        // 显示字母索引条
        indexBarLayout.setVisibility(View.INVISIBLE);
        // Integer division: a 540 px bar gives 20 px per letter; a bar shorter than 27 px, or not
        // yet laid out, gives 0 and triggers the retry.
        sidebarItemHeight = indexBarLayout.getHeight() / sidebarLetters.length;
        if (sidebarItemHeight > 0) {
            indexBarLayout.setVisibility(View.VISIBLE);
            buildSidebarLetters();
        } else {
            // There is no retry limit. While the bar is attached, the retry runs every second as
            // long as the bar's height yields a 0 slot; a new retry replaces a pending one.
            indexBarLayout.removeCallbacks(sidebarRetry);
            indexBarLayout.postDelayed(sidebarRetry, 1000);
        }

    }

    private void buildSidebarLetters() {
        if (sidebarLetters == null) {
            return;
        }
        // Clears earlier letters, so repeated calls, one for each qualifying refreshList, don't
        // stack duplicates.
        indexBarLayout.removeAllViews();
        // All letter views share this one LayoutParams with the measured slot height, so the 27
        // views fill the bar's height less the remainder of the division.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                sidebarItemHeight);
        for (int i = 0; i < sidebarLetters.length; i++) {
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(params);
            textView.setPadding(0, 0, 0, 0);
            // Text is three quarters of the slot in pixels, by integer math: a 20 px slot gives 15
            // px.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sidebarItemHeight * 3 / 4);
            textView.setText(sidebarLetters[i]);
            indexBarLayout.addView(textView);
        }
    }
}
