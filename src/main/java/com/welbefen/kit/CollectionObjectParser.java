/*
 * Copies the fields of one JSON object into a new CollectionObject, formatting the creation date
 * and rounding the duration up to whole units.
 */
package com.welbefen.kit;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.internal.common.bean.CollectionObject;

import java.util.Date;

public class CollectionObjectParser {

	/**
	 * Returns null for a null object; missing numeric fields read as 0 through getIntValue.
	 */
	public CollectionObject parseCollectionObject(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		CollectionObject collectionObject = new CollectionObject();
		collectionObject.setId(obj.getIntValue("id"));
		collectionObject.setMessage_id(obj.getIntValue("message_id"));
		collectionObject.setMessage_type(obj.getString("message_type"));
		collectionObject.setTitle(obj.getString("title"));
		collectionObject.setUrl(obj.getString("url"));
		collectionObject.setApp_url(obj.getString("app_url"));
		collectionObject.setSender_id(obj.getIntValue("sender_id"));
		// The date string is passed through DateUtils before storing, with null as the second
		// argument.
		String date = DateUtils.formatDateString(obj.getString("created_at"),
				null);
		collectionObject.setCreated_at(date);
		collectionObject.setFile_id(obj.getIntValue("file_id"));
		collectionObject.setDownload_url(obj.getString("download_url"));
		collectionObject.setThumbnail_url(obj.getString("thumbnail_url"));
		collectionObject.setOwa_url(obj.getString("owa_url"));
		collectionObject.setFile_name(obj.getString("file_name"));
		/**
		 * 时长以双精度浮点型存储，向上取整
		 */
		int duration = (int) Math.ceil(obj.getDoubleValue("duration"));
		// For example 12.1 becomes 13 and 12.0 stays 12; a missing duration gives 0.
		collectionObject.setDuration(duration);
		collectionObject.setFile_size(obj.getIntValue("file_size"));
		collectionObject.setApp_type(obj.getString("app_type"));
		collectionObject.setContent_type(obj.getString("content_type"));
		return collectionObject;
	}
}
