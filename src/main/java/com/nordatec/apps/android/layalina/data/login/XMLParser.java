package com.nordatec.apps.android.layalina.data.login;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.nordatec.apps.android.layalina.data.objects.LayalinaUser;

/**
 * Reads the user from a CAS serviceValidate response, with the tag names LoginProvider declares.
 */
public class XMLParser {

	/**
	 * Returns null unless the response is an authentication success, or when it can't be parsed.
	 */
	public LayalinaUser getUserInfo(String xml) {
		LoginProvider tags = LoginProvider.getInstance();
		LayalinaUser user = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Without namespace processing the names keep their prefix, as in "cas:user".
			factory.setNamespaceAware(false);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals(tags.TAG_AUTHENTICATION_SUCCESS)) {
						user = new LayalinaUser();
					} else if (user != null) {
						if (name.equals(tags.TAG_CAS_USER)) {
							user.setUsername(parser.nextText());
						} else if (name.equals(tags.TAG_CN)) {
							user.setCn(parser.nextText());
						} else if (name.equals(tags.TAG_MAIL)) {
							user.setEmail(parser.nextText());
						} else if (name.equals(tags.TAG_FIRST_NAME)) {
							user.setFirstName(parser.nextText());
						} else if (name.equals(tags.TAG_LAST_NAME)) {
							user.setLastName(parser.nextText());
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			return null;
		}
		return user;
	}
}
