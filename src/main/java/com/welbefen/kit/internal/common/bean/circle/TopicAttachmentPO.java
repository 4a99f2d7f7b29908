package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * A topic, as served by the topic list, the autocomplete and a thread's "topic" references.
 * checked is a local flag of the topic pickers and is never sent by the server.
 */
public class TopicAttachmentPO extends AbstractPO {

	private static final long	serialVersionUID	= 3507924431257317465L;

	private int					id;

	private String				name;

	private boolean				checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Two topics are the same topic when their ids match, so a topic loaded again from the server
	 * is found in a list of checked topics.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof TopicAttachmentPO))
			return false;
		return id == ((TopicAttachmentPO) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
