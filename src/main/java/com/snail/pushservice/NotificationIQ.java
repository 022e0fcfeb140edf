/*
 * Holds the push server's notification IQ as six optional string fields. NotificationIQProvider
 * fills them while parsing, and getChildElementXML writes them back as XML. The element name and
 * namespace constants are shared with the provider and with XmppManager's provider registration,
 * which is how Smack routes this child element to this type.
 */
package com.snail.pushservice;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The notification IQ the push server sends (namespace androidpn:iq:notification).
 */
public class NotificationIQ extends IQ {

	/**
	 * Must match the server's child element; the provider's parse loop ends on the end tag with
	 * this name.
	 */
	public static final String ELEMENT_NAME = "notification";

	public static final String NAMESPACE = "androidpn:iq:notification";

	private String id;

	private String apiKey;

	private String title;

	private String message;

	private String uri;

	private String expandMessage;

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\">");
		appendElement(buf, "id", id);
		appendElement(buf, "apiKey", apiKey);
		appendElement(buf, "title", title);
		appendElement(buf, "message", message);
		appendElement(buf, "uri", uri);
		appendElement(buf, "expandMessage", expandMessage);
		buf.append("</").append(ELEMENT_NAME).append(">");
		return buf.toString();
	}

	/**
	 * Values pass through Smack's escapeForXML, so a title containing < or & keeps the XML
	 * well-formed.
	 */
	private static void appendElement(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(value))
					.append("</").append(name).append(">");
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getExpandMessage() {
		return expandMessage;
	}

	public void setExpandMessage(String expandMessage) {
		this.expandMessage = expandMessage;
	}
}
