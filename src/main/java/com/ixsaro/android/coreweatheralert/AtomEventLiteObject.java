/*
 * Wraps the XML of a single feed entry so its tags can be read; AtomLiteObject builds one for each
 * entry it finds.
 */
package com.ixsaro.android.coreweatheralert;

import com.ixsaro.java.utils.XmlReaderLite;

/**
 * One entry of an NWS ATOM feed.
 */
public class AtomEventLiteObject extends XmlReaderLite {

	public AtomEventLiteObject(String entryXml) {
		super(entryXml);
	}

	/**
	 * The entry's id, which is the URL of the full CAP alert.
	 */
	public String getCapUrl() {
		return getValueForTag("id");
	}
}
