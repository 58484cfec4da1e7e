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
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class HttpManager {

	private HttpManager() {
	}

	/**
	 * Returns the live response; the caller reads and consumes its entity. Each call has its own
	 * client, because TwitterActivity leaves the entity of a response other than 200 unconsumed,
	 * and a shared client would then run out of pooled connections and wait for ever. The client
	 * speaks plain http only (the Twitter search is http): HttpClient's SSLConnectionSocketFactory
	 * fails to load on the Android runtime, whose older org.apache.http.conn.ssl classes take the
	 * place of the ones it needs.
	 */
	public static HttpResponse execute(HttpGet get) throws IOException {
		HttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
		return client.execute(get);
	}
}
