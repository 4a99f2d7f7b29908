/*
 * Holds a notification activity: actor ids and targets as raw fastjson arrays, plus a code string.
 * It also keeps a typed WBTargetPO list that is built from the targets array.
 */
package com.welbefen.kit.internal.common.bean;

import com.alibaba.fastjson.JSONArray;
import com.welbefen.kit.internal.common.bean.circle.WBTargetPO;

import java.util.ArrayList;

public class WBNotifActivityPO extends AbstractPO {
	private static final long serialVersionUID = 3569132316643425294L;
	private JSONArray actor_ids;
	private String e_code;
	private JSONArray targets;

	private ArrayList<WBTargetPO> targetList;

	public JSONArray getActor_ids() {
		return actor_ids;
	}

	public void setActor_ids(JSONArray actor_ids) {
		this.actor_ids = actor_ids;
	}

	public String getE_code() {
		return e_code;
	}

	public void setE_code(String e_code) {
		this.e_code = e_code;
	}

	public JSONArray getTargets() {
		return targets;
	}

	/**
	 * Setting targets also rebuilds targetList from the same array through collectionConvert, so
	 * the two stay paired. The cast requires collectionConvert to return an ArrayList. A later
	 * setTargetList replaces only the typed list and leaves targets unchanged.
	 */
	public void setTargets(JSONArray targets) {
		this.targets = targets;

		targetList = (ArrayList) new WBTargetPO()
				.collectionConvert(targets, WBTargetPO.class);
	}

	public ArrayList<WBTargetPO> getTargetList() {
		return targetList;
	}

	public void setTargetList(ArrayList<WBTargetPO> targetList) {
		this.targetList = targetList;
	}
}
