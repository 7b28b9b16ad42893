// A plain stand-in for the Facebook SDK 3.x HttpMethod (a sign-in service that cannot be had here).
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
