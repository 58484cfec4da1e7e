/*
 * Small working replacement for the helper class of the same name, written from the call in
 * TwitterActivity. The library is not served by any registry, so the build compiles this instead.
 * It runs on Apache HttpClient 4.5.
 */
package org.curiouscreature.android.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;

public final class HttpManager {

	private HttpManager() {
	}

	/**
	 * Returns the live response; the caller reads and consumes its entity. Each call has its own
	 * client, because TwitterActivity leaves the entity of a response other than 200 unconsumed,
	 * and a shared client would then run out of pooled connections and wait for ever.
	 */
	public static HttpResponse execute(HttpGet get) throws IOException {
		HttpClient client = HttpClients.createDefault();
		return client.execute(get);
	}
}
