/*
 * Common type for entries in a contact list, letting people, departments and option rows share one
 * list while each reports its kind and parent department ID.
 */
package com.welbefen.kit.internal.common.bean.contact;

public interface IContact {
    public static final String CONTACT_TYPE_STRING_PEOPLE = "user";
    public static final String CONTACT_TYPE_STRING_DEPARTMENT = "department";
    public static enum ContactType {
        /**
         * 人员
         */
        PEOPLE,
        /**
         * 单位
         */
        DEPARTMENT,

        OPTION_SERVICE,

        OPTION_COMPANY,

        OPTION_RECENT,

        OPTION_MULTICHAT,

        OPTION_AT,

        OPTION_VIP,

        OPTION_CUSTOM
    }

    ContactType getContactType();

    int getParentDeptID();
}
