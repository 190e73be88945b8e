/*
 * Unit tests for CAP alert parsing and feed-entry sorting, built from inline XML and TestData.cap
 * fixtures. They pin down entity decoding, the rank mapping, the placeholders for missing tags and
 * which feed entries count as events.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12: reading CAP alerts, and the feed reading the alert check rests on.
 */
public class AlertLiteObjectTest {

	@Test
	public void capAlertIsReadIntoFieldsRanksAndHtml() {
		// The "&amp;" in the description must come out as "&" in the HTML, and its newline as
		// "<br>".
		AlertLiteObject alert = new AlertLiteObject("http://cap/1",
				TestData.cap("Tornado Warning", "Extreme", "Immediate", "OKC069", "Take cover &amp; stay low.\n100% sure."));

		assertEquals("Tornado Warning", alert.getEvent());
		assertEquals("Tornado Warning issued by NWS", alert.getTitle());
		// Certainty and expiry come from the fixture itself, since no argument supplies them.
		assertEquals("Likely", alert.getCertainty());
		assertEquals("2026-12-14T22:00:00-06:00", alert.getExpires());
		assertEquals("http://cap/1", alert.getCapUrl());
		assertEquals(AlertLiteObject.SEVERITY_EXTREME, alert.getSeverityInt());
		assertEquals(AlertLiteObject.URGENCY_IMMEDIATE, alert.getUrgencyInt());
		assertTrue(alert.hasPolygon());
		assertEquals("<html><body><h1>Tornado Warning</h1>Take cover & stay low.<br>100&#37; sure."
				+ "<br><b>Instruction:</b><br>Stay tuned.</body></html>", alert.getHtmlFormattedAlert());
	}

	@Test
	public void severityAndUrgencyRanks() {
		AlertLiteObject alert = new AlertLiteObject("u", "");
		String[] severities = { "EXTREME", "severe", "Moderate", "minor", "low", "Unknown" };
		// Ranks ignore case; "low" and "Unknown" share rank 4, below minor at 3.
		int[] severityRanks = { 0, 1, 2, 3, 4, 4 };
		for (int i = 0; i < severities.length; i++) {
			alert.setSeverity(severities[i]);
			assertEquals(severities[i], severityRanks[i], alert.getSeverityInt());
		}
		String[] urgencies = { "immediate", "Expected", "FUTURE", "Past" };
		for (int i = 0; i < urgencies.length; i++) {
			alert.setUrgency(urgencies[i]);
			// Each urgency's rank equals its index here, from immediate at 0 to past at 3.
			assertEquals(urgencies[i], i, alert.getUrgencyInt());
		}
		assertEquals(AlertLiteObject.SEVERITY_ALL, AlertLiteObject.getValueForSeverity("All"));
		// Unlike setSeverity, getValueForSeverity gives -1 for an unrecognized name instead of
		// rank 4.
		assertEquals(-1, AlertLiteObject.getValueForSeverity("low"));
	}

	@Test
	public void missingTagsKeepPlaceholders() {
		AlertLiteObject alert = new AlertLiteObject("u", "<?xml version=\"1.0\"?><alert><event>Fog</event><eventCode/></alert>");

		// A missing headline leaves the title null, while a missing description and polygon get
		// placeholder text.
		assertNull(alert.getTitle());
		assertEquals("No description available", alert.getDescription());
		assertEquals("none", alert.getPolygon());
		assertFalse(alert.hasPolygon());
		// A self-closing tag reads as an empty string, not null.
		assertEquals("", alert.getValueForTag("eventCode"));
	}

	@Test
	public void feedEntriesAreEventsInvalidOrSkipped() {
		// Three entries: one event, one "no active alerts" entry without cap:event, which is
		// skipped, and one with an empty id, which is invalid.
		AtomLiteObject atom = new AtomLiteObject("<?xml version=\"1.0\"?><feed>"
				+ "<entry><id>http://cap/1</id><cap:event>Flood Warning</cap:event></entry>"
				+ "<entry><title>There are no active watches, warnings or advisories</title><id>http://feed</id></entry>"
				+ "<entry><id></id><cap:event>Wind Advisory</cap:event></entry></feed>");

		assertEquals(1, atom.numEvents());
		assertEquals("http://cap/1", atom.getEvent(0).getCapUrl());
		assertTrue(atom.isHasInvalidAlerts());
		// The invalid entry is not counted by numEvents and is reported by its event name.
		assertTrue(atom.getInvalidEventSummary().contains("Wind Advisory"));
	}
}
