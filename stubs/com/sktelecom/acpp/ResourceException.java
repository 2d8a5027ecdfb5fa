// Stand-in for the T store ACPP licence client's exception.
package com.sktelecom.acpp;

public class ResourceException extends Exception {
	public ResourceException(String msg) {
		super(msg);
	}
}
