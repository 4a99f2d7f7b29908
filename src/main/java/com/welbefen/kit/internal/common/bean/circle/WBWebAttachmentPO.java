package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * The "mmodule" attachment of a message whose app_type is none of the kit's own kinds (a third
 * party app): m_url is the app's mobile page that the message shows.
 */
public class WBWebAttachmentPO extends AbstractPO {

	private static final long	serialVersionUID	= -4863094573300815223L;

	private String				m_url;

	public String getM_url() {
		return m_url;
	}

	public void setM_url(String m_url) {
		this.m_url = m_url;
	}
}
