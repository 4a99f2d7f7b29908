/*
 * Plain serializable bean for one announcement attachment, with one getter and setter per field
 * and no logic between them. It holds ids, a type string, two URLs, a title, a content string and
 * an announcement board flag. MessageItemPO builds it through mapToBean when an mmodule attachment
 * arrives with app_type announcement, or accepts one ready-made in setAnnouceVO.
 */
package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

public class AnnouceAttachmentPO extends AbstractPO {
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMini_app_id() {
        return mini_app_id;
    }

    public void setMini_app_id(int mini_app_id) {
        this.mini_app_id = mini_app_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApi_url() {
        return api_url;
    }

    public void setApi_url(String api_url) {
        this.api_url = api_url;
    }

    public String getM_url() {
        return m_url;
    }

    public void setM_url(String m_url) {
        this.m_url = m_url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isIn_announcement_board() {
        return in_announcement_board;
    }

    public void setIn_announcement_board(boolean in_announcement_board) {
        this.in_announcement_board = in_announcement_board;
    }

    private static final long	serialVersionUID = -1411899722742804433L;

    private int					id;

    private int					mini_app_id;

    private String				type;

    private String				api_url;

    private String				m_url;

    private String				title;

    /**
     * Defaults to false until set; its getter uses the is prefix, isIn_announcement_board, rather
     * than get.
     */
    private boolean 			in_announcement_board;

    private String 				content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}


}
