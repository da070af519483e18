/*
 * Stand-in for the ad SDK's ad request (the maker's own ad service, served by no registry): only
 * what the library sets on it.
 */
package com.inmobi.androidsdk;

import java.util.Map;

public class IMAdRequest {

	public enum ErrorCode {
		INVALID_REQUEST
	}

	Map<String, String> requestParams;
	boolean testMode;

	public void setRequestParams(Map<String, String> requestParams) {
		this.requestParams = requestParams;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
}
