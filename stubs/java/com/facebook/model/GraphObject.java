// A plain stand-in for the Facebook SDK 3.x model.GraphObject (a sign-in service that cannot be had here).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
