package com.welbefen.kit.mail.k9.activity;

/**
 * Base of the mail screens that set up their action bar themselves (they override
 * {@link #setupActionBar()}).
 */
public class K9FragmentActivity extends K9Activity {
}
