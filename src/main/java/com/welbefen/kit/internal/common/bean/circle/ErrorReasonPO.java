package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * One reason a message can be reported for: its type (sent as reason_type) and its text.
 * placeHolder marks a cell that only fills the reason grid and can't be chosen.
 */
public class ErrorReasonPO extends AbstractPO {

	private static final long	serialVersionUID	= 8873425097746032619L;

	private int					type;

	private String				content;

	private boolean				placeHolder;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isPlaceHolder() {
		return placeHolder;
	}

	public void setPlaceHolder(boolean placeHolder) {
		this.placeHolder = placeHolder;
	}
}
