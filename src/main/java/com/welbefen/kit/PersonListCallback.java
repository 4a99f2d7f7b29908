/*
 * Receives a list of persons once they have been loaded.
 */
package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.WBPersonPO;

import java.util.List;

public interface PersonListCallback {
  void onPersonsLoaded(List<WBPersonPO> persons);
}
