package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * A new mail handed to the host's MXKit.MXMailNotificationListener. Nothing in the kit fills one
 * yet (no caller of getMailNotifyListener), so it carries no fields.
 */
public class MailMessage implements Serializable {
    private static final long serialVersionUID = 4399728101524407733L;
}
