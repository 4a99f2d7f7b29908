/*
 * Collects the settings a contact-list screen reads, through a Builder that produces the finished
 * object. The builder's build call first fills in a default option list and header title from the
 * Android Context and resources. It then copies every builder field into an instance that has
 * getters only. The lists are the same instances handed to the builder, so later changes to them
 * still show through. The mode, start-department and person-info constants supply the values the
 * builder compares against.
 */
package com.welbefen.kit.internal.common.bean.contact;

import android.content.Context;

import com.welbefen.kit.ContactOptionManager;
import com.welbefen.kit.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录展现所需的要素搜集器
 */
public class ContactsParams implements Serializable {

    /**
     * 普通模式
     */
    public static final int CONTACT_NORMAL_MODE = 100;

    /**
     * 多选模式
     */
    public static final int CONTACT_MULTI_COHICE_MODE = 101;

    /**
     * 单选模式
     */
    public static final int CONTACT_SINGLE_CHOICE_MODE = 102;

    /**
     * 通讯录默认开始的根节点ID
     */
    public static final int DEFLAUT_START_DEPT_ID = -1;

    /**
     * Of the start-department constants, only DEFLAUT_START_DEPT_ID is compared in the builder;
     * this one and COMPANY_START_DEPT_ID are just passed through when a caller sets them.
     */
    public static final int CUSTOM_START_DEPT_ID = -2;

    public static final int COMPANY_START_DEPT_ID = 0;

    /**
     * The CONTACT_PERSON_ values feed personInfo, whose default in both the builder and this class
     * is CONTACT_PERSON_PHONE.
     */
    public static final int CONTACT_PERSON_PHONE = 200;

    public static final int CONTACT_PERSON_DEPART = 201;

    public static final int CONTACT_PERSON_MALL = 202;

    /**
     * These initializers never survive construction, because the only constructor overwrites every
     * field from the builder. The builder's own defaults are the ones that count, and they can
     * differ from these: judgeImPermission, for example, starts true in the builder.
     */
    private int mode = CONTACT_NORMAL_MODE;

    private boolean needSearch;
    private int startDeptID = DEFLAUT_START_DEPT_ID;
    private boolean customDept;
    private boolean customPersonalContactEnable;
    private String customDeptIDs;
    private boolean isAllDept;
    private int personInfo = CONTACT_PERSON_PHONE;

    private List<ContactOption> optionList;

    private boolean deptSelectAble;

    private List<String> selectedPersons;

    private boolean judgeImPermission;

    private boolean judgeMailPermission;

    private String headTitle;

    private String callbackIndex;

    private boolean hiddenPhone;

    private boolean allowSelectSelf = false;// 是否可以选择“我”

    private boolean allowSelectNoPerson = false;

    /**
     * Private, so instances come only from Builder.build, which has already filled optionList and
     * headTitle if they were null.
     */
    private ContactsParams(Builder builder) {
        this.mode = builder.mode;
        this.needSearch = builder.needSearch;
        this.startDeptID = builder.startDeptID;
        this.customDept = builder.customDept;
        this.hiddenPhone = builder.isHiddenPhone;
        this.customPersonalContactEnable = builder.customPersonalContactEnable;
        this.isAllDept = builder.isAllDept;
        this.personInfo = builder.personInfo;
        this.deptSelectAble = builder.deptSelectAble;
        this.selectedPersons = builder.selectedPersons;
        this.judgeImPermission = builder.judgeImPermission;
        this.judgeMailPermission = builder.judgeMailPermission;
        this.headTitle = builder.headTitle;
        this.customDeptIDs = builder.customDeptIDs;
        this.optionList = builder.optionList;
        this.callbackIndex = builder.callbackIndex;
        this.allowSelectSelf = builder.allowSelectSelf;
        this.allowSelectNoPerson = builder.allowSelectNoPerson;
    }

    public int getMode() {
        return mode;
    }

    public boolean isNeedSearch() {
        return needSearch;
    }

    public int getStartDeptID() {
        return startDeptID;
    }

    public boolean isCustomDept() {
        return customDept;
    }

    public boolean isCustomPersonalContactEnable() {
        return customPersonalContactEnable;
    }

    public boolean isAllDept() {
        return isAllDept;
    }

    public int getPersonInfo() {
        return personInfo;
    }

    public boolean isDeptSelectAble() {
        return deptSelectAble;
    }

    /**
     * Returns the builder's list itself, not a copy, and is null unless setSelectedPersons was
     * called.
     */
    public List<String> getSelectedPersons() {
        return selectedPersons;
    }

    public boolean isJudgeImPermission() {
        return judgeImPermission;
    }

    public boolean isJudgeMailPermission() {
        return judgeMailPermission;
    }

    public String getHeadTitle() {
        return headTitle;
    }

    public String getCustomDeptIDs() {
        return customDeptIDs;
    }

    public List<ContactOption> getOptionList() {
        return optionList;
    }

    public String getCallbackIndex() {
        return callbackIndex;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean getStateHiddenPhone() {
        return hiddenPhone;
    }

    /**
     * 是否可以选择“我”
     *
     * @return
     */
    public boolean isAllowSelectSelf() {
        return allowSelectSelf;
    }

    public boolean isAllowSelectNoPerson() {
        return allowSelectNoPerson;
    }

    /**
     * Each setter stores its argument and returns the same builder for chaining. Nothing is
     * checked until build, and calling a setter twice keeps the last value.
     */
    public static class Builder {
        private int mode = CONTACT_NORMAL_MODE;
        private boolean needSearch;
        private int startDeptID = DEFLAUT_START_DEPT_ID;
        private boolean customDept;
        private boolean customPersonalContactEnable;
        private boolean isAllDept;
        private int personInfo = CONTACT_PERSON_PHONE;
        private boolean deptSelectAble;
        private List<String> selectedPersons;
        private List<ContactOption> optionList;
        /**
         * These defaults apply when a setter is never called: the IM permission is checked, the
         * mail permission is not, and phone numbers are shown.
         */
        private boolean judgeImPermission = true;
        private boolean judgeMailPermission = false;
        private String headTitle;
        private boolean isHiddenPhone = false; // 是否隐藏联系人的手机号码
        private String customDeptIDs;
        private String callbackIndex;
        private boolean allowSelectSelf = false; // 是否可以选择“我”
        private boolean allowSelectNoPerson = false;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setNeedSearch(boolean needSearch) {
            this.needSearch = needSearch;
            return this;
        }

        public Builder setStartDeptID(int startDeptID) {
            this.startDeptID = startDeptID;
            return this;
        }

        public Builder setCustomDept(boolean customDept) {
            this.customDept = customDept;
            return this;
        }

        public Builder setAllDept(boolean isAllDept) {
            this.isAllDept = isAllDept;
            return this;
        }

        public Builder setHiddenPhone(boolean isHiddenPhone) {
            this.isHiddenPhone = isHiddenPhone;
            return this;
        }

        public Builder setCustomPersonalContactEnable(boolean customPersonalContactEnable) {
            this.customPersonalContactEnable = customPersonalContactEnable;
            return this;
        }

        public Builder setDeptSelectAble(boolean deptSelectAble) {
            this.deptSelectAble = deptSelectAble;
            return this;
        }

        public Builder setHeadTitle(String headTitle) {
            this.headTitle = headTitle;
            return this;
        }

        public Builder setJudgeImPermission(boolean judgeImPermission) {
            this.judgeImPermission = judgeImPermission;
            return this;
        }

        public Builder setJudgeMailPermission(boolean judgeMailPermission) {
            this.judgeMailPermission = judgeMailPermission;
            return this;
        }

        public Builder setPersonInfo(int personInfo) {
            this.personInfo = personInfo;
            return this;
        }

        public Builder setSelectedPersons(List<String> selectedPersons) {
            this.selectedPersons = selectedPersons;
            return this;
        }

        public Builder setCustomDeptIDs(String customDeptIDs) {
            this.customDeptIDs = customDeptIDs;
            return this;
        }

        public Builder setOptionList(List<ContactOption> optionList) {
            this.optionList = optionList;
            return this;
        }

        public Builder setCallbackIndex(String callbackIndex) {
            this.callbackIndex = callbackIndex;
            return this;
        }

        public Builder setAllowSelectSelf(boolean allowSelectSelf) {
            this.allowSelectSelf = allowSelectSelf;
            return this;
        }

        public Builder setAllowSelectNoPerson(boolean allowSelectNoPerson) {
            this.allowSelectNoPerson = allowSelectNoPerson;
            return this;
        }

        /**
         * Mutates this builder first, so a second build call reuses the option list and title
         * chosen by the first rather than recomputing them after a changed mode.
         */
        public ContactsParams build(Context context) {
            initEmptyFieldsWithDefaultValues(context);
            return new ContactsParams(this);
        }

        /**
         * Fills only fields that are still null; values a caller supplied, even an empty option
         * list, are left alone.
         */
        private void initEmptyFieldsWithDefaultValues(Context context) {
            if (this.optionList == null) {
                optionList = new ArrayList<ContactOption>();
                // Any change from the defaults narrows the options to the company entry alone. For
                // example, setMode(CONTACT_SINGLE_CHOICE_MODE) with the start department left at
                // -1 gives a list holding just getCompanyOption's result, or an empty list if that
                // result is null.
                if (startDeptID != DEFLAUT_START_DEPT_ID || mode != CONTACT_NORMAL_MODE) {
                    ContactOption contactItem = ContactOptionManager.getInstance().getCompanyOption(context);
                    if (contactItem != null) {
                        optionList.add(contactItem);
                    }
                } else {
                    // Only normal mode with the default start department uses the full option
                    // list, replacing the empty list made above with whatever the manager returns.
                    optionList = ContactOptionManager.getInstance().getContactOptions(context);
                }
            }

            // Normal mode gets the mx_contact string; every other mode value, including unknown
            // ones, gets mx_contact_choice.
            if (this.headTitle == null) {
                if (this.mode == CONTACT_NORMAL_MODE) {
                    this.headTitle = context.getString(R.string.mx_contact);
                } else {
                    this.headTitle = context.getString(R.string.mx_contact_choice);
                }
            }
        }
    }
}
