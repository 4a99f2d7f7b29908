package com.welbefen.kit;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Dialog with a title and a list of options. Tapping an option hands it to the listener, which
 * decides whether to dismiss the dialog.
 */
public class OptionListDialog extends AlertDialog {

    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionListDialog dialog, String selected);
    }

    public OptionListDialog(Context context, String title, final List<String> options,
                            final OnOptionSelectedListener listener) {
        super(context);
        setTitle(title);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, options));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onOptionSelected(OptionListDialog.this, options.get(position));
                }
            }
        });
        setView(listView);
    }
}
