/*
 * Holds one received push message. Its id is 0 until notifications saves or reads it, and its
 * timestamp is milliseconds since 1970.
 */
package com.awi.core;

/**
 * A received push message, as kept by {@link notifications}.
 */
public class NotificationItem {

	/**
	 * The row id; after a failed insert it is -1.
	 */
	int id;
	long timestamp;
	String msg;
	String type;
	String destination;

	public NotificationItem() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
}
