/*
 * One tab of a conversation's custom menu: a FrameLayout showing the menu's name, plus, for menus
 * of type OCU_MENU_TYPE_MENU, an OcuMenuPopWindow listing its submenus. Other menu types get no
 * popup and no list, so showSubMenu, hideSubMenu and setOnSubMenuClickListener do nothing for
 * them. The position given at construction is handed to the popup to offset the last tab.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.ConversationSubMenuAdapter;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;

public class OcuMenuView extends FrameLayout {
    private OcuMenuPopWindow ocuMenuPop;
    private ConversationOcuMenu menu;
    private ListView subMenuList;
    private Context context;
    private int index;

    public OcuMenuView(Context context, ConversationOcuMenu menu, int position) {
        super(context);
        this.menu = menu;
        this.context = context;
        this.index = position;

        initView();
    }

    private void initView() {
        FrameLayout menuItemContainer = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_custom_menu_item, null);

        TextView menuNameTV = (TextView) menuItemContainer.findViewById(R.id.conversation_footer_menu_text);

        // The submenu indicator icon is made invisible, not removed, for other types, so the item
        // keeps the same layout space.
        if (this.menu.getMenu_type() != ConversationOcuMenu.OCU_MENU_TYPE_MENU) {
            ((ImageView) menuItemContainer.findViewById(R.id.tab_text_btn_textmenuicon)).setVisibility(View.INVISIBLE);
        }

        menuNameTV.setText(this.menu.getName());

        this.addView(menuItemContainer);


        if (this.menu.getMenu_type() == ConversationOcuMenu.OCU_MENU_TYPE_MENU) {
            initSubmenuList();
        }
    }


    private void initSubmenuList() {
        ocuMenuPop = new OcuMenuPopWindow(context);
        RelativeLayout submenu = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_footer_custom_submenu, null);

        subMenuList = (ListView) submenu.findViewById(R.id.conversation_footer_submenu_lv);
        // The adapter also gets the ListView itself; the popup later reads this adapter back to
        // size and place itself.
        subMenuList.setAdapter(new ConversationSubMenuAdapter(context, this.menu.getSubMenus(), subMenuList));

        ocuMenuPop.setMenu(submenu);
    }

    public void showSubMenu() {
        if (ocuMenuPop != null) {
            // The popup takes this tab's current width, so this is meant to be called after
            // layout; before it, getWidth() is 0.
            ocuMenuPop.setSubMenuWidth(this.getWidth());
            ocuMenuPop.showAsPullUp(this, index);
        }
    }

    public void setOnSubMenuClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        if (subMenuList != null) {
            subMenuList.setOnItemClickListener(onItemClickListener);
        }
    }

    public void hideSubMenu() {
        if (ocuMenuPop != null) {

            ocuMenuPop.dismiss();
        }
    }
}
