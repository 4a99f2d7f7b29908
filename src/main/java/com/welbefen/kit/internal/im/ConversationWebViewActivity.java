/*
 * Declares an activity that adds nothing to BaseActivity and takes all its behaviour from it.
 */
package com.welbefen.kit.internal.im;

import com.welbefen.kit.internal.BaseActivity;

public class ConversationWebViewActivity extends BaseActivity {
}
