package com.tordetro.util.http;

import com.tordetro.properties.TordeTroProperties;

/**
 * The control-plane GET that accepts a self-signed server certificate.
 */
public class SelfSignedHttps {

	public static String executeGetRequest(String url, Object[] names, Object[] values, TordeTroProperties props) {
		return TLSHttpsRequestor.executeGet(url, names, values, props, false);
	}
}
