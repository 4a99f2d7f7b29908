package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * The "mmodule" attachment of a message whose app_type is "question". MessageItemPO.parseAttach
 * keeps it; no view reads its fields.
 */
public class WBQuestionAttachmentPO extends AbstractPO {

	private static final long	serialVersionUID	= 2256390918457212650L;

}
