package com.welbefen.kit.plugin.web;

import android.os.Bundle;

/**
 * A web page shown as a pop-up over the current screen (WebService.showPopView). It is an
 * MXWebActivity started with MXKIT_WEB_IS_POPUP: no title bar, tool bar or menu, and the page is
 * told by ext_params popupStyle=true to draw itself as a pop-up. The window is translucent, so
 * what the page leaves transparent shows the screen below.
 */
public class MXPopUpWebActivity extends MXWebActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
    }
}
