/*
 * Parses an XML stream once with an XmlPullParser, copying the text of the update_url and
 * device_prefix elements into fields, and keeps the result as a lazily created shared instance.
 * devicePrefix keeps its default and updateUrl stays null when the matching tag is absent.
 */
package com.belnenex.businessclient;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateConfig {
	private String devicePrefix = "BelneNex";
	private String updateUrl;
	private static UpdateConfig instance;
	
	private UpdateConfig(InputStream is) {
		parseConfig(is);
		
	}
	
	/**
	 * Only the stream given on the first call is parsed; later calls return the existing instance
	 * and never read their argument.
	 */
	public static synchronized UpdateConfig getInstance(InputStream is) {
		if (instance == null) {
			instance = new UpdateConfig(is);
		}
		return instance;
	}
	
	/**
	 * Always returns null, so its results live only in the fields. An exception inside the loop
	 * ends parsing early and keeps whatever fields were already set.
	 */
	private String parseConfig(InputStream is) {
		// 记录事件名字
		String eventName = null;
		try {
			// 创建xml解析器
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// 设置编码
			parser.setInput(is, "utf-8");
			// 读取事件类型
			int evenType = parser.getEventType();
			// 开始循环解析
			while (evenType != XmlPullParser.END_DOCUMENT) {
				try {
					// 获取对应的事件名字
					eventName = parser.getName();
					switch (evenType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// nextText reads the element's text and leaves the parser on its END_TAG,
						// so the following next() continues after the element.
						if ("update_url".equals(eventName)) {
							// 如果是update_url,则立即解析
							updateUrl = parser.nextText();
						} else if ("device_prefix".equals(eventName)) {
							// 如果是device_prefix,则立即解析
							devicePrefix = parser.nextText();
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					// 解析下一个事件
					evenType = parser.next();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}
	
	public String getDevicePrefix() {
		return devicePrefix;
	}
}
