/*
 * Splits an ATOM feed into its entries once, at construction, and sorts each one into the usable
 * events list or the invalid list. The counters and getters only read those two lists, so a newer
 * feed needs a new object.
 */
package com.ixsaro.android.coreweatheralert;

import android.text.TextUtils;

import com.ixsaro.java.utils.XmlReaderLite;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An NWS ATOM feed. Entries with a cap:event are events. The "no active alerts" entry has no
 * cap:event and is skipped. An entry with an event but no CAP URL is invalid.
 */
public class AtomLiteObject extends XmlReaderLite {
	private List<AtomEventLiteObject> events = new ArrayList<AtomEventLiteObject>();
	private List<String> invalidEvents = new ArrayList<String>();

	public AtomLiteObject(String atomXml) {
		super(atomXml);
		// DOTALL lets an entry span lines, the lazy match stops at the first closing tag, and
		// [\s>] keeps a tag such as <entryX> from matching.
		Matcher m = Pattern.compile("<entry[\\s>].*?</entry>", Pattern.DOTALL).matcher(atomXml);
		while (m.find()) {
			AtomEventLiteObject entry = new AtomEventLiteObject(m.group());
			String event = entry.getValueForTag("cap:event");
			if (event == null) {
				continue;
			}
			String capUrl = entry.getCapUrl();
			// An empty or blank id, as in <id></id>, is as invalid as a missing one.
			if (capUrl == null || capUrl.trim().length() == 0) {
				invalidEvents.add(event);
			} else {
				events.add(entry);
			}
		}
	}

	public int numEvents() {
		return events.size();
	}

	public AtomEventLiteObject getEvent(int index) {
		return events.get(index);
	}

	public boolean isHasInvalidAlerts() {
		return !invalidEvents.isEmpty();
	}

	public String getInvalidEventSummary() {
		// Gives a count and then the names, e.g. "1 without a CAP URL: Wind Advisory".
		return invalidEvents.size() + " without a CAP URL: " + TextUtils.join(", ", invalidEvents);
	}
}
