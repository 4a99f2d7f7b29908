package com.welbefen.kit.health;

/**
 * Base of the health screens (rankings, praise list, main page, settings, privacy). They use only
 * Activity members, so the kit's own base screen, with its link routing and lifecycle callbacks,
 * is all they need.
 */
public class BaseActivity extends com.welbefen.kit.internal.BaseActivity {
}
