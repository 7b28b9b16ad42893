// A plain stand-in for the Facebook SDK 3.x FacebookOperationCanceledException (a sign-in service that cannot be had here).
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
}
