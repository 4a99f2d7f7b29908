/*
 * A FIFO list of attachments in which each operation locks the list, so several threads can share
 * it. peek returns the head without removing it, and remove and contains match entries by
 * UploadAttachment.equals, that is, by session id.
 */
package com.welbefen.kit;

import java.util.ArrayList;
import java.util.List;

public class UploadFileQueue {

	private List<UploadAttachment> files;

	public UploadFileQueue() {
		files = new ArrayList<UploadAttachment>();
	}

	public void add(UploadAttachment fileInfo) {
		synchronized (files) {
			files.add(fileInfo);
		}
	}

	public UploadAttachment peek() {
		synchronized (files) {

			return files == null || files.size() <= 0 ? null : files.get(0);
		}
	}

	public boolean isEmpty() {
		synchronized (files) {
			return files == null ? true : files.isEmpty();
		}
	}

	public void remove(UploadAttachment fileInfo) {
		synchronized (files) {
			if (files == null || files.isEmpty())
				return;

			files.remove(fileInfo);
		}
	}

	public boolean contains(UploadAttachment fileInfo) {
		synchronized (files) {
			if (files == null || files.isEmpty())
				return false;

			return files.contains(fileInfo);
		}
	}

	public void clear() {
		synchronized (files) {
			if (files == null || files.isEmpty())
				return;

			files.clear();
		}
	}
}
