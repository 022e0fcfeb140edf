/*
 * Reads pull-parser events until the closing notification tag, copying the text of each known
 * child element into a new NotificationIQ. Unknown tags are skipped and absent fields stay null.
 */
package com.snail.pushservice;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the notification IQ (registered with Smack's ProviderManager by XmppManager).
 */
public class NotificationIQProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		NotificationIQ notification = new NotificationIQ();
		// The loop ends only on the notification end tag; end tags of the children are consumed by
		// nextText or fall through without effect.
		for (boolean done = false; !done;) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("id".equals(name)) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the next iteration starts after the child.
					notification.setId(parser.nextText());
				} else if ("apiKey".equals(name)) {
					notification.setApiKey(parser.nextText());
				} else if ("title".equals(name)) {
					notification.setTitle(parser.nextText());
				} else if ("message".equals(name)) {
					notification.setMessage(parser.nextText());
				} else if ("uri".equals(name)) {
					notification.setUri(parser.nextText());
				} else if ("expandMessage".equals(name)) {
					notification.setExpandMessage(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& NotificationIQ.ELEMENT_NAME.equals(parser.getName())) {
				done = true;
			}
		}
		return notification;
	}
}
