// A plain stand-in for the Facebook SDK 3.x model.GraphUser (a sign-in service that cannot be had here).
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getLastName();
}
