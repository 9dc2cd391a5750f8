/*
 * Holds a logged-in user's name fields, read from JSON by key with each key optional and written
 * back by getJson. getJson leaves out null and empty values, so a round trip keeps only the fields
 * that had text. getUsername answers with cn, not with the stored username.
 */
package com.nordatec.apps.android.layalina.data.objects;

import org.json.JSONObject;

public class LayalinaUser {
	String username = null;
	String email = null;
	String cn = null;
	String firstName = null;
	String lastName = null;

	public LayalinaUser() {

	}

	public LayalinaUser(JSONObject json) {
		try {
			this.username = json.getString("username");
		} catch (Exception e) {
		}
		try {
			this.email = json.getString("email");
		} catch (Exception e) {
		}
		try {
			this.cn = json.getString("cn");
		} catch (Exception e) {
		}
		try {
			this.firstName = json.getString("firstName");
		} catch (Exception e) {
		}
		try {
			this.lastName = json.getString("lastName");
		} catch (Exception e) {
		}
	}

	public JSONObject getJson() {
		JSONObject json = new JSONObject();

		// Each key is added only when its value is non-null and non-empty, so an empty user gives
		// "{}".
		if (username != null && !username.isEmpty())
			try {
				json.put("username", username);
			} catch (Exception e) {			
			}
	
		if (email != null && !email.isEmpty())
			try {
				json.put("email", email);
			} catch (Exception e) {
			}
		
		if (cn != null && !cn.isEmpty())
			try {
				json.put("cn", cn);
			} catch (Exception e) {
			}
		
		if (firstName != null && !firstName.isEmpty())
			try {
				json.put("firstName", firstName);
			} catch (Exception e) {
			}
		
		if (lastName != null && !lastName.isEmpty())
			try {
				json.put("lastName", lastName);
			} catch (Exception e) {
			}

		return json;
	}


	/**
	 * Returns cn; the username field is only set, never read here.
	 */
	public String getUsername() {
		return getCn();
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

}
