/*
 * Holds one local file, read in segments of at most 30 KB, together with its upload state. offset
 * is the first byte of the current segment. readChunk loads the bytes from offset into data and
 * sets endOffset to the inclusive last byte, and advance moves past that segment. setOffset and
 * refreshData reread the segment in place. The session id, a hash of the path, the name and a
 * time-based salt, identifies the upload to the server and also drives equals and hashCode.
 */
package com.welbefen.kit;

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.UploadFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UploadAttachment {

	// 要上传的本地文件
	private UploadFile uploadFile;

	// 文件类型
	private String mimeType;

	// 掠过的字节数量
	private long offset;

	// 当前组的结束字节
	private long endOffset;

	/**
	 * 30 * 1024 = 30720 bytes per segment; the last segment may be shorter.
	 */
	private int segmentSize = 30 * 1024;

	// 文件总共多大
	private long totalSize;

	private byte[] data;

	private int status = STATUS_IDLE;

	String tag;

	public static int STATUS_IDLE = 0;

	public static int STATUS_UPLOADING = 1;

	public static int STATUS_REUPLOAD = 8;

	public static int STATUS_FAILED = 9;

	public static int STATUS_COMPLETE = 10;

	// 进度条
	private int progress = 0;

	/**
	 * Null until the session id is first computed, then fixed to the current time in milliseconds,
	 * so each upload of the same file gets its own session id until reset clears it.
	 */
	private String salt = null;

	private FilePO filePO;

	public UploadAttachment(UploadFile uploadFile) {
		this.uploadFile = uploadFile;
		// detectMimeType always gives application/octet-stream; only setMimeType changes it.
		mimeType = detectMimeType(uploadFile.getFile());
		totalSize = uploadFile.getFile().length();
		refreshData();
	}

	public void refreshData() {
		data = readChunk();
	}

	private int computeSessionId(UploadFile file) {
		File raw = file.getFile();
		String path = raw.getAbsolutePath();

		if (salt == null) {
			salt = System.currentTimeMillis() + "";
		}
		// The hash of path + name + salt; the same file with the same salt always maps to the same
		// id.
		return (path + raw.getName() + salt).hashCode();
	}

	public UploadFile getUploadFile() {
		return uploadFile;
	}

	public int getSessionId() {
		return computeSessionId(uploadFile);
	}

	private String detectMimeType(File file) {
		return "application/octet-stream";
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getOffset() {
		return offset;
	}

	/**
	 * Moving the offset also reloads data from the new position.
	 */
	public void setOffset(long offset) {
		this.offset = offset;

		data = readChunk();
	}

	public long getEndOffset() {
		return endOffset;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public boolean isComplete() {
		return offset >= totalSize;
	}

	private byte[] readChunk() {

		long remainingData = totalSize - offset;

		// len is the smaller of 30720 and the bytes left. For a 50000-byte file at offset 30720,
		// 19280 bytes are left, so endOffset becomes 49999.
		int len = (int) (segmentSize < remainingData ? segmentSize : remainingData);

		byte[] buffer = null;

		try {
			buffer = new byte[len];
			RandomAccessFile raf = new RandomAccessFile(uploadFile.getFile(), "r");
			raf.seek(offset);
			int numRead;

			// read may return fewer bytes than asked for, so the loop keeps reading until the
			// segment is full or end of file.
			for (int total = 0; total < len; total += numRead) {
				numRead = raf.read(buffer, total, len - total);
				if (numRead == -1) {
					break;
				}
			}

			endOffset = offset + len - 1;
			raf.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			buffer = null;
		} catch (IOException e) {
			e.printStackTrace();
			buffer = null;
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			buffer = null;
		}

		return buffer;
	}

	public byte[] getData() {
		return data;
	}

	public void advance() {
		offset = endOffset + 1;
		// progress is taken from the segment just sent; endOffset 30719 of a 100000-byte file
		// gives 30.
		progress = (int) (endOffset * 100 / totalSize);
		data = readChunk();
	}

	public int getProgress() {
		return progress;
	}

	public void setStatus(int status) {
		this.status = status;
		// Marking a file complete forces progress to 100 and offset to totalSize, so isComplete
		// holds from then on.
		if (status == STATUS_COMPLETE) {
			progress = 100;
			offset = totalSize;
		}
	}

	public int getStatus() {
		return status;
	}

	@Override
	public boolean equals(Object o) {

		// Attachments are equal when their session ids match, and each id depends on its salt; two
		// attachments for one file match only if they share a salt.
		if (!(o instanceof UploadAttachment)) {
			return false;
		}
		UploadAttachment a = (UploadAttachment) o;
		if (a.getSessionId() == getSessionId()) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return getSessionId();
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isLastSegment() {

		// For example, endOffset 49999 with a totalSize of 50000 means the current segment ends
		// the file.
		return (endOffset + 1) >= totalSize;
	}

	/**
	 * This does not reread data; the manager's uploadNext calls refreshData before sending.
	 * Computing the id right away fixes a new salt, so the restarted upload uses a fresh session
	 * id.
	 */
	public void reset() {
		offset = 0;
		status = STATUS_IDLE;
		salt = null;
		computeSessionId(uploadFile);
	}

	public FilePO getFilePO() {
		return filePO;
	}

	public void setFilePO(FilePO filePO) {
		this.filePO = filePO;
	}

}
