package com.welbefen.kit.internal.common.bean.circle;

import com.welbefen.kit.internal.common.bean.AbstractPO;

/**
 * A mini app of the network (GET mini apps): id, name, display text and whether it is a plug-in.
 * CacheManager keeps the list in the "apps" file.
 */
public class MiniApp extends AbstractPO {

	private static final long	serialVersionUID	= -5066135911404762261L;

	private int					id;

	private String				name;

	private String				text;

	private boolean				plugin;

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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isPlugin() {
		return plugin;
	}

	public void setPlugin(boolean plugin) {
		this.plugin = plugin;
	}
}
