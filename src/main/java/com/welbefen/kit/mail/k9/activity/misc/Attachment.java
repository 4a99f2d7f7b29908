package com.welbefen.kit.mail.k9.activity.misc;

import android.net.Uri;

/**
 * An attachment of a message being composed: where it comes from and, once loaded, the local
 * copy.
 */
public class Attachment {

    public enum LoadingState {
        METADATA,
        COMPLETE,
        CANCELLED
    }

    public LoadingState loadingState;

    public Uri uri;

    /**
     * The path of the loaded copy.
     */
    public String filename;
}
