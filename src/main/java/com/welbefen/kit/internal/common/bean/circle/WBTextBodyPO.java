package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * A message body: plain is the text as typed, rich the HTML form (links for @persons, topics and
 * smileys) that the views show.
 */
public class WBTextBodyPO extends AbstractPO {

	private static final long	serialVersionUID	= 4410312580367295482L;

	private String				plain;

	private String				rich;

	public String getPlain() {
		return plain;
	}

	public void setPlain(String plain) {
		this.plain = plain;
	}

	public String getRich() {
		return rich;
	}

	public void setRich(String rich) {
		this.rich = rich;
	}
}
