package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of person ids with its count, e.g. a message's liked_by and bookmarked_by or one answer
 * group of an event ({"ids":["3","7"],"count":2}). Ids are held as decimal strings.
 */
public class MessageAttributePO extends AbstractPO {

	private static final long	serialVersionUID	= -6216463802361950714L;

	private List<String>		ids					= new ArrayList<String>();

	private int					count;

	public List<String> getIds() {
		return ids;
	}

	/**
	 * Takes a List (a parsed JSONArray included); each id is kept in its decimal string form, so
	 * 7 and "7" are the same id.
	 */
	public void setIds(Object ids) {
		if (ids != null && ids instanceof List<?>) {
			this.ids = new ArrayList<String>();
			for (Object id : (List<?>) ids) {
				this.ids.add(String.valueOf(id));
			}
		}
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
