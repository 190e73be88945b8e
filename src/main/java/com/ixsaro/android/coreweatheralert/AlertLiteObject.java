/*
 * Wraps one alert parsed from CAP XML: the superclass receives the raw XML, and the constructor
 * sets fallback text before populateValues pulls each tag's value into a String field. Severity
 * and urgency stay as the feed's words and are only mapped to the int constants on request,
 * through getValueForSeverity, getSeverityInt or getUrgencyInt. The polygon tag is kept as text
 * and also turned into a GeoPoint list for map drawing. getHtmlFormattedAlert combines event,
 * description and instruction into a small HTML page.
 */
package com.ixsaro.android.coreweatheralert;

import com.ixsaro.java.utils.XmlReaderLite;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class AlertLiteObject extends XmlReaderLite {
	public final static int SEVERITY_EXTREME 	= 0;
	public final static int SEVERITY_SEVERE 	= 1;
	public final static int SEVERITY_MODERATE 	= 2;
	public final static int SEVERITY_MINOR 		= 3;
	public final static int SEVERITY_LOW		= 4;
	public final static int SEVERITY_ALL		= 10;
	
	public final static int URGENCY_IMMEDIATE = 0;
	public final static int URGENCY_EXPECTED  = 1;
	public final static int URGENCY_FUTURE    = 2;
	
	private final String TITLE_TAG = "headline";
    private final String URGENCY_TAG = "urgency";
    private final String SEVERITY_TAG = "severity";
    private final String CERTAINTY_TAG = "certainty";
    private final String EVENT_TAG = "event";
    private final String DESCRIPTION_TAG = "description";
    private final String INSTRUCTION_TAG = "instruction";
    private final String EFFECTIVE_TAG = "effective";
    private final String EXPIRES_TAG = "expires";
    private final String ALERT_TAG = "alert";
    private final String POLYGON_TAG = "polygon";
    
	private String headline;
	private String urgency;
	private String severity;
	private String certainty;
	private String event;
	private String description;
	private String instruction;
	private String effective;
	private String expires;
	private String capUrl;
	
	// The polygon value in the warning (this is a string!)
	private String polygon;
	// The polygon converted to lat-lon pairs for mapping
	private List<GeoPoint> polygonLatLon = null;
    
	/**
	 * Matches case-insensitively, so "SEVERE" gives SEVERITY_SEVERE. Any string other than the
	 * five words checked gives -1, and a null argument throws.
	 */
	public static int getValueForSeverity(String sevString) {
		int tmpVal = -1;
		
		if (sevString.equalsIgnoreCase("extreme")) 
			tmpVal = SEVERITY_EXTREME;
		else if (sevString.equalsIgnoreCase("severe"))
			tmpVal = SEVERITY_SEVERE;
		else if (sevString.equalsIgnoreCase("moderate"))
			tmpVal = SEVERITY_MODERATE;
		else if (sevString.equalsIgnoreCase("minor"))
			tmpVal = SEVERITY_MINOR;
		else if (sevString.equalsIgnoreCase("all"))
			tmpVal = SEVERITY_ALL;

		return tmpVal;
	}
	
    public String getInstruction() {
		return instruction;
	}


	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}


	public String getEvent() {
		return event;
	}


	public void setEvent(String event) {
		this.event = event;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public String getEffective() {
		return effective;
	}


	public void setEffective(String effective) {
		this.effective = effective;
	}


	public String getExpires() {
		return expires;
	}


	public void setExpires(String expires) {
		this.expires = expires;
	}


	public void setSeverity(String severity) {
		this.severity = severity;
	}

	public void setCertainty(String certainty) {
		this.certainty = certainty;
	}
	
	/**
	 * The defaults are assigned before populateValues so that a tag's value replaces them only
	 * when the tag is present. polygonLatLon stays null unless a polygon tag is found, which keeps
	 * hasPolygon false.
	 */
	public AlertLiteObject(String cap, String alertCapXml) {
    	super(alertCapXml);
    	capUrl = cap;
        
        polygonLatLon = null;
        polygon = "none";
        description = "No description available";
        instruction = "No instructions available";
    	
    	populateValues();
    }
    
    /**
     * headline, urgency, severity, certainty, event, effective and expires take whatever
     * getValueForTag returns, null included. Description, instruction and polygon are only
     * overwritten on a non-null value, so their constructor defaults survive.
     */
    private void populateValues() {
    	headline = getValueForTag(TITLE_TAG);
        urgency = getValueForTag(URGENCY_TAG);
        severity = getValueForTag(SEVERITY_TAG);
        certainty = getValueForTag(CERTAINTY_TAG);
        event = getValueForTag(EVENT_TAG);
        
        String val = getValueForTag(DESCRIPTION_TAG);
        if (val != null)
        	description = val;
        
        val = getValueForTag(INSTRUCTION_TAG);
        if (val != null)
        	instruction = val;
        
        effective = getValueForTag(EFFECTIVE_TAG);
        
        expires = getValueForTag(EXPIRES_TAG);
        
        val = getValueForTag(POLYGON_TAG);
        if (val != null) {
        	polygon = val;
        	// CAP writes the polygon as space-separated "lat,lon" pairs; GeoPoint takes microdegrees.
        	polygonLatLon = new ArrayList<GeoPoint>();
        	// For example, "38.5,-120.2 38.6,-120.1" splits into two pairs and gives
        	// GeoPoint(38500000, -120200000) and GeoPoint(38600000, -120100000). A non-numeric
        	// part makes parseDouble throw NumberFormatException, which escapes the constructor.
        	for (String pair : val.trim().split("\\s+")) {
        		String[] latLon = pair.split(",");
        		// A token without exactly one comma is skipped rather than rejected, so the list
        		// can hold fewer points than there are tokens.
        		if (latLon.length == 2)
        			polygonLatLon.add(new GeoPoint((int) Math.round(Double.parseDouble(latLon[0]) * 1E6), (int) Math.round(Double.parseDouble(latLon[1]) * 1E6)));
        	}
        }
    }
    
    public String getPolygon() {
		return polygon;
	}
    
	public void setPolygon(String polygon) {
		this.polygon = polygon;
	}
    
	/**
	 * At least four parsed points are needed, so a polygon tag whose pairs were all skipped or too
	 * few still counts as no polygon.
	 */
	public boolean hasPolygon() {
		return (polygonLatLon != null && polygonLatLon.size() > 3);
	}
	
	public List<GeoPoint> getPolygonLatLon() {
		return polygonLatLon;
	}
	
	public String getTitle() {
		return headline;
	}
	
	public void setTitle(String title) {
		this.headline = title;
	}

	public String getUrgency() {
		return urgency;
	}
    
	/**
	 * Words other than immediate, expected and future map to 3, one past URGENCY_FUTURE, so
	 * unknown urgency sorts last.
	 */
	public int getUrgencyInt() {
		return ((urgency.equalsIgnoreCase("immediate")) 
					? URGENCY_IMMEDIATE : (urgency.equalsIgnoreCase("expected")) 
							? URGENCY_EXPECTED : (urgency.equalsIgnoreCase("future")) ? URGENCY_FUTURE : 3);
	}
	
	public void setUrgency(String urgency) {
		this.urgency = urgency;
	}
	
	public String getSeverity() {
		return severity;
	}
	
	/**
	 * Unlike getValueForSeverity, an unrecognised word here falls to SEVERITY_LOW instead of -1.
	 */
	public int getSeverityInt() {
		return ((severity.equalsIgnoreCase("extreme")) 
					? SEVERITY_EXTREME : (severity.equalsIgnoreCase("severe")) 
							? SEVERITY_SEVERE : (severity.equalsIgnoreCase("moderate")) 
									? SEVERITY_MODERATE
											: (severity.equalsIgnoreCase("minor")) ? SEVERITY_MINOR : SEVERITY_LOW);
	}

	public String getCertainty() {
		return certainty;
	}
	
	/**
	 * Builds the contents of the alert in HTML for display
	 * @return		The HTML code representing the alert contents
	 */
	public String getHtmlFormattedAlert() {
		StringBuffer strBuf = new StringBuffer("<html><body>");
		strBuf.append("<h1>" + event + "</h1>");
		// Line breaks become <br> so the text keeps its layout when rendered as HTML. This needs
		// description and instruction to be non-null, which the constructor defaults ensure unless
		// a setter stores null.
		String alteredText = description.replace("\n", "<br>");
		// Escape '%' as an HTML entity
		alteredText = alteredText.replace("%", "&#37;");
		strBuf.append(alteredText);
		
		alteredText = instruction.replace("\n", "<br>");
		alteredText = alteredText.replace("%", "&#37;");
		strBuf.append("<br><b>Instruction:</b><br>");
		strBuf.append(alteredText);
		
		strBuf.append("</body></html>");
		return strBuf.toString();
	}
	
	/**
	 * Sets the original URL to the full CAP xml file
	 * @param capUrl		The full CAP XML file used to generate this alert
	 */
	public void setCapUrl(String capUrl) {
		this.capUrl = capUrl;
	}
	
	/**
	 * Returns the source URL of the full CAP XML file used to generate this alert
	 * @return 		The source URL of the full CAP XML file
	 */
	public String getCapUrl() {
		return this.capUrl;
	}
    
}
