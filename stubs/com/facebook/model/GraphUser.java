// Plain stand-in for the Facebook sign-in service: the signed-in user's profile.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {

	private Map<String, Object> map = new HashMap<String, Object>();

	/**
	 * The Facebook SDK's GraphUser is an interface; this stub builds users from four fields.
	 */
	public GraphUser(String id, String name, String username, String email) {
		map.put("id", id);
		map.put("name", name);
		map.put("username", username);
		map.put("email", email);
	}

	public String getId() {
		return (String) map.get("id");
	}

	public String getName() {
		return (String) map.get("name");
	}

	public String getUsername() {
		return (String) map.get("username");
	}

	public Map<String, Object> asMap() {
		return map;
	}
}
