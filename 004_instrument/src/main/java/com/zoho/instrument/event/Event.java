package com.zoho.instrument.event;

import java.util.List;

/**
 * A monitoring alert. name is the key of its event configuration; source is the entity it is
 * about (a pool, a port, a thread pool). getEvent only builds one; createEvent also hands it to
 * EventHandler.
 */
public class Event {

	private String name;
	private String message;
	private String source;
	private String category;
	private long time;
	private Long eventVal;
	private Long threshold;
	private boolean memMapNeeded = false;
	private List<? extends List<String>> details;
	private String detailsName;

	private Event(String name, String message, String source, String category) {
		this.name = name;
		this.message = message;
		this.source = source;
		this.category = category;
		this.time = System.currentTimeMillis();
	}

	public static Event getEvent(String name, String message, String source, String category) {
		return new Event(name, message, source, category);
	}

	public static Event createEvent(String name, String message, String source, String category) {
		Event event = getEvent(name, message, source, category);
		EventHandler.add(event);
		return event;
	}

	/**
	 * details is a table whose first row holds the column names; detailsName names the table.
	 */
	public static Event createEvent(String name, String message, String source, String category,
			List<? extends List<String>> details, String detailsName, Long eventVal) {
		Event event = getEvent(name, message, source, category);
		event.details = details;
		event.detailsName = detailsName;
		event.eventVal = eventVal;
		EventHandler.add(event);
		return event;
	}

	public void setEventVal(Long eventVal) {
		this.eventVal = eventVal;
	}

	public void setThreshold(Long threshold) {
		this.threshold = threshold;
	}

	public void setMemMapNeeded(boolean memMapNeeded) {
		this.memMapNeeded = memMapNeeded;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public String getSource() {
		return source;
	}

	public String getCategory() {
		return category;
	}

	public long getTime() {
		return time;
	}

	public Long getEventVal() {
		return eventVal;
	}

	public Long getThreshold() {
		return threshold;
	}

	public boolean isMemMapNeeded() {
		return memMapNeeded;
	}

	public List<? extends List<String>> getDetails() {
		return details;
	}

	public String getDetailsName() {
		return detailsName;
	}
}
