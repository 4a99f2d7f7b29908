/*
 * Shows a menu of three rows, each opening its own screen: ContactQueryByNameActivity,
 * ContactQueryByStarActivity, or MXContactsActivity for the company directory. onCreate calls
 * initView first, which inflates the layout, binds the row and icon fields, hides rows according
 * to the kit configuration, and loads the row icons through the shared ImageLoader. Only after
 * that are the click listeners attached to the bound rows. The title-bar left button and the
 * hardware back key both simply finish the activity.
 */
package com.welbefen.kit.internal.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.Constants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.ui.contacts.MXContactsActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.utils.DiskCacheUtils;

public class AddPersonalContactActivity extends BaseActivity {
    /**
     * Assigned in initView from the inflated layout and null before it runs, so the listeners in
     * onCreate depend on that call having completed.
     */
    private RelativeLayout searchByNameLayout, findMoreStarFriendLayout, searchContactsLayout;
    private ImageButton leftbutton;
    private ImageView searchNameIcon,
            publicNumIcon,
            companyContactsIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the listener setup below, since setOnClickListener on a still-null row
        // field would throw.
        initView();

        searchByNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchintent = new Intent(AddPersonalContactActivity.this, ContactQueryByNameActivity.class);
                startActivity(searchintent);
            }
        });

        findMoreStarFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchintent = new Intent(AddPersonalContactActivity.this, ContactQueryByStarActivity.class);
                startActivity(searchintent);
            }
        });

        searchContactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The builder is seeded with the company start department id, so the contacts
                // screen opens at the top of the company directory rather than at a caller-chosen
                // department.
                MXContactsActivity.startContactActivity(AddPersonalContactActivity.this,
                        new ContactsParams.Builder().setStartDeptID(ContactsParams.COMPANY_START_DEPT_ID).build(AddPersonalContactActivity.this));
            }
        });
    }


    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated with no parent and then becomes the whole content view, so
        // findViewById below searches this tree.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.mx_contact_search_main,
                null);
        setContentView(layout);
        TextView title = (TextView) findViewById(R.id.title_name);
        TextView tv = (TextView) findViewById(R.id.title_name);
        tv.setText(R.string.mx_top_right_add_contact);
        searchByNameLayout = (RelativeLayout) findViewById(R.id.search_by_name);
        findMoreStarFriendLayout = (RelativeLayout) findViewById(R.id.find_more_star_friend);
        searchContactsLayout = (RelativeLayout) findViewById(R.id.search_contacts);
        // The company-directory row is shown only when the kit configuration enables company
        // contacts; GONE also removes its space from the layout.
        if (MXKit.getInstance().getKitConfiguration().isContactCompany()) {
            searchContactsLayout.setVisibility(View.VISIBLE);
        } else {
            searchContactsLayout.setVisibility(View.GONE);
        }
        // The same rule applies to the find-more row, which follows the isContactOcu flag.
        if (MXKit.getInstance().getKitConfiguration().isContactOcu()) {
            findMoreStarFriendLayout.setVisibility(View.VISIBLE);
        } else {
            findMoreStarFriendLayout.setVisibility(View.GONE);
        }

        if (MXKit.getInstance().getKitConfiguration().isContactOcu()) {
            findMoreStarFriendLayout.setVisibility(View.VISIBLE);
        } else {
            findMoreStarFriendLayout.setVisibility(View.GONE);
        }

        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setVisibility(View.VISIBLE);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchNameIcon = (ImageView) findViewById(R.id.search_name_icon);
        publicNumIcon = (ImageView) findViewById(R.id.mx_add_public_num);
        companyContactsIcon = (ImageView) findViewById(R.id.mx_add_contacts_company);

        final String searchByNameDrawable = "drawable://" + R.drawable.mx_contacts_icon_search_by_name;
        final String addAccountDrawable = "drawable://" + R.drawable.mx_contacts_icon_add_account;
        final String companyContactsIconDrawable = "drawable://" + R.drawable.mx_contacts_icon_compony_contacts;

        // Each URI's disk-cache entry is deleted before display, so displayImage cannot serve a
        // stale cached file for these icons and decodes the resource again.
        DiskCacheUtils.removeFromCache(searchByNameDrawable, ImageLoader.getInstance().getDiskCache());
        DiskCacheUtils.removeFromCache(addAccountDrawable, ImageLoader.getInstance().getDiskCache());
        DiskCacheUtils.removeFromCache(companyContactsIconDrawable, ImageLoader.getInstance().getDiskCache());

        // All three icons use the kit's avatar display options and the shared default loading
        // listener, so they render with the same settings as avatars.
        ImageLoader.getInstance().displayImage(searchByNameDrawable,
                searchNameIcon,
                MXKit.getInstance().getAvatarDisplayImageOptions(),
                Constants.DEFAULT_IMAGE_LOADING_LISTENER);

        ImageLoader.getInstance().displayImage(addAccountDrawable,
                publicNumIcon,
                MXKit.getInstance().getAvatarDisplayImageOptions(),
                Constants.DEFAULT_IMAGE_LOADING_LISTENER);

        ImageLoader.getInstance().displayImage(companyContactsIconDrawable,
                companyContactsIcon,
                MXKit.getInstance().getAvatarDisplayImageOptions(),
                Constants.DEFAULT_IMAGE_LOADING_LISTENER);
    }


    /**
     * Returning true for the back key consumes the event, so super.onKeyDown is skipped and
     * finish() is the only effect; every other key falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(key, event);
    }
}
