package com.welbefen.kit;

import android.view.View;

import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.util.List;

/**
 * What a compose screen does with what its toolbar picked: an attachment's icon view to show, and
 * the persons chosen to be mentioned.
 */
public interface ContactSelectionCallback {

    void onSelectedFile(View v);

    void onPersonsChosen(List<WBPersonPO> persons);
}
