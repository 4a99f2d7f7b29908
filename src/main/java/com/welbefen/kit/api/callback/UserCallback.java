package com.welbefen.kit.api.callback;

import com.welbefen.kit.api.bean.MXUser;

import java.util.List;

/**
 * Receives the user looked up or picked: one user, or the list of a multiple choice.
 */
public interface UserCallback extends MXApiCallback {

	public void onResult(MXUser user);

	public void onResult(List<MXUser> users);
}
