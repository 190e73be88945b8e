/*
 * Supplies test data. cap builds a complete CAP 1.1 alert document as a string from five values,
 * and everything else in it is fixed. addLocation writes one location row through the database
 * adapter, which gives alert checks and timers a county to work with.
 */
package com.ixsaro.android.coreweatheralert;

import android.content.Context;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/**
 * Builds the CAP alerts that the tests read and serve, and stores their locations.
 */
public final class TestData {

	/**
	 * A CAP alert whose geocode names code. Its eventCode comes before its event, as a reader
	 * that matches names by prefix would trip on.
	 */
	public static String cap(String event, String severity, String urgency, String code, String description) {
		// Only event, severity, urgency, code and description vary. The event appears twice, in
		// event and in the headline, so the headline always reads as the event plus " issued by
		// NWS". Values are inserted as given with no escaping, so callers pass plain text.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.1\">\n"
				+ "<info>\n<eventCode><valueName>SAME</valueName><value>XXX</value></eventCode>\n<event>" + event + "</event>\n"
				+ "<urgency>" + urgency + "</urgency>\n<severity>" + severity + "</severity>\n<certainty>Likely</certainty>\n"
				+ "<effective>2026-12-14T10:00:00-06:00</effective>\n<expires>2026-12-14T22:00:00-06:00</expires>\n"
				+ "<headline>" + event + " issued by NWS</headline>\n<description>" + description + "</description>\n"
				+ "<instruction>Stay tuned.</instruction>\n"
				+ "<area><areaDesc>Test County</areaDesc><geocode><valueName>UGC</valueName><value>" + code + "</value></geocode>"
				+ "<polygon>35.1,-97.5 35.3,-97.5 35.3,-97.3 35.1,-97.5</polygon></area>\n"
				+ "</info>\n</alert>\n";
	}

	/** Stores an enabled location for the county. */
	public static void addLocation(Context context, String fips) {
		// The adapter is opened and closed inside the call, so no connection stays open after it
		// returns.
		AlertDbAdapter db = new AlertDbAdapter(context).open();
		LocationObject loc = new LocationObject();
		loc.setCountyFips(fips);
		db.createLocation(loc);
		db.close();
	}
}
