/*
 * Keeps an XML string and answers tag lookups with regular expressions, each call scanning from
 * the start.
 */
package com.ixsaro.java.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads element text out of an XML string without a full parser.
 */
public class XmlReaderLite {
	private String mXmlString;

	public XmlReaderLite(String xml) {
		mXmlString = xml;
	}

	public String getmXmlString() {
		return mXmlString;
	}

	/**
	 * Returns the decoded text of the first element named exactly tag (a prefix such as "cap:" is
	 * part of the name), an empty string for an empty element, or null when there is none.
	 */
	public String getValueForTag(String tag) {
		if (mXmlString == null) {
			return null;
		}
		String name = Pattern.quote(tag);
		// The quoted name is matched literally, and attributes must follow whitespace, so looking
		// up "event" skips "<eventCode/>". Group 3 is the body of <tag>...</tag>; for a
		// self-closing <tag/> it is null.
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*?)?(/>|>(.*?)</" + name + "\\s*>)", Pattern.DOTALL).matcher(mXmlString);
		if (!m.find()) {
			return null;
		}
		return (m.group(3) == null) ? "" : decodeEntities(m.group(3));
	}

	private static String decodeEntities(String text) {
		// Entities not listed here, such as &nbsp;, stay as written.
		Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);").matcher(text);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String value;
			if (entity.startsWith("#x")) {
				// A number too large for int makes parseInt throw NumberFormatException; one
				// beyond the Unicode range makes toChars throw IllegalArgumentException.
				value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
			} else if (entity.startsWith("#")) {
				value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
			} else {
				value = entity.equals("lt") ? "<" : entity.equals("gt") ? ">" : entity.equals("quot") ? "\""
						: entity.equals("apos") ? "'" : "&";
			}
			// quoteReplacement stops a decoded "$" or "\" from being read as a group reference.
			m.appendReplacement(buf, Matcher.quoteReplacement(value));
		}
		m.appendTail(buf);
		return buf.toString();
	}
}
