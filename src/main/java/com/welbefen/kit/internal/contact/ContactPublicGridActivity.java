/*
 * Shows the user's service accounts in a ContactOcuView grid, with an add button and an edit mode.
 * onCreate builds the views, turns on the grid's change monitor and loads its data, and onDestroy
 * turns the monitor off, so the two calls pair up across the lifecycle. The grid's edit listener
 * swaps the add button for a finish-edit button, and onPause ends any edit in progress.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.ui.contacts.ContactOcuView;

@SuppressLint("UseSparseArrays")
public class ContactPublicGridActivity extends BaseActivity {
    /**
     * OCU列表控件
     */
    private ContactOcuView ocuView = null;
    private ImageButton leftbutton = null;
    private ImageButton addButton = null;
    private Button finishEditButton = null;
    private TextView system_titleName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Turned on here and turned off in onDestroy; the two calls have to stay paired.
        ocuView.enableOcuChangeMonitor();
        ocuView.loadData(true);
    }

    @Override
    protected void onDestroy() {
        // Balances the enableOcuChangeMonitor call in onCreate and runs before super.onDestroy.
        ocuView.disableOcuChangeMonitor();
        super.onDestroy();
    }

    private void initView() {
        setContentView(R.layout.mx_public_grid);
        leftbutton = (ImageButton) findViewById(R.id.title_left_button);
        leftbutton.setVisibility(View.VISIBLE);
        leftbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton = (ImageButton) findViewById(R.id.right_btn_new_public_account);
        finishEditButton = (Button) findViewById(R.id.finish_edit_btn);
        // 完成编辑
        finishEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocuView.endEdit();
            }
        });

        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a service account is handed to the contact manager, with this activity
                // passed as the context.
                MXUIEngine.getInstance().getContactManager().addOcu(ContactPublicGridActivity.this);
            }
        });
        system_titleName = (TextView) findViewById(R.id.title_name);
        system_titleName.setText(R.string.mx_service_contact);

        ocuView = (ContactOcuView) findViewById(R.id.ocu_grid_view);
        // The listener keeps exactly one of the add button and the finish-edit button visible, to
        // match the grid's edit state.
        ocuView.setEditListener(new ContactOcuView.OnEditListener() {
            @Override
            public void onStartEdit() {
                addButton.setVisibility(View.GONE);
                finishEditButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEndEdit() {
                addButton.setVisibility(View.VISIBLE);
                finishEditButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends edit mode, so the add button is visible again when the user
        // returns.
        ocuView.endEdit();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and just finishes the activity; other keys get the default
            // handling.
            case KeyEvent.KEYCODE_BACK: {
                this.finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
