package com.lormefen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP GET or POST at a time, synchronously on the calling thread, and hands the reply
 * to the ResponseHandler given to the constructor. The handler from getResponseHandlerInstance
 * passes the body on to an Android Handler, so callers run the request on a worker thread and
 * read the reply in their Handler.
 */
public class HTTPRequestHelper {

	private final ResponseHandler<String> responseHandler;

	public HTTPRequestHelper(ResponseHandler<String> responseHandler) {
		this.responseHandler = responseHandler;
	}

	/**
	 * Sends the reply body to the handler as a Message with what 0 and the body under the
	 * Bundle key "RESPONSE". The body is passed on whatever the status, so a 401 page saying
	 * "Access denied" reaches the screens. A reply without a body becomes "Error - <reason>".
	 */
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
		return new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws IOException {
				HttpEntity entity = response.getEntity();
				String result;
				if (entity != null) {
					// The charset of the Content-Type header is used when given, else UTF-8.
					result = EntityUtils.toString(entity, "UTF-8");
				} else {
					result = "Error - " + response.getStatusLine().getReasonPhrase();
				}
				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("RESPONSE", result);
				message.setData(bundle);
				handler.sendMessage(message);
				return result;
			}
		};
	}

	public void performGet(String url, String user, String pass, Map<String, String> additionalHeaders) {
		try {
			performRequest(new HttpGet(url), user, pass, additionalHeaders);
		} catch (IllegalArgumentException e) {
			// A malformed URL fails in the HttpGet constructor.
			sendError(e);
		}
	}

	/**
	 * Posts the params as a UTF-8 form. A null value is sent as an empty one.
	 */
	public void performPost(String url, String user, String pass, Map<String, String> additionalHeaders,
			Map<String, String> params) {
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> param : params.entrySet()) {
				String value = param.getValue();
				pairs.add(new BasicNameValuePair(param.getKey(), value == null ? "" : value));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
			performRequest(post, user, pass, additionalHeaders);
		} catch (IllegalArgumentException e) {
			sendError(e);
		}
	}

	/**
	 * Adds the headers and, when a user is given, a Basic Authorization header sent with the
	 * first request. Any failure reaches the handler as one "Error - <message>" reply; nothing
	 * is thrown to the caller.
	 */
	private void performRequest(HttpRequestBase request, String user, String pass, Map<String, String> additionalHeaders) {
		for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
			request.addHeader(header.getKey(), header.getValue());
		}
		if (user != null && user.length() > 0) {
			String credentials = user + ":" + pass;
			request.addHeader("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes(Consts.UTF_8), Base64.NO_WRAP));
		}

		Log.d("AAPS2012", request.getMethod() + " " + request.getURI());
		CloseableHttpClient client = HttpClientBuilder.create()
				.setSSLSocketFactory(new PlatformSSLSocketFactory())
				.build();
		boolean delivered = false;
		try {
			CloseableHttpResponse response = client.execute(request);
			try {
				responseHandler.handleResponse(response);
				delivered = true;
			} finally {
				response.close();
			}
		} catch (Exception e) {
			// Once the handler has had the reply, a failure while closing is only logged.
			if (!delivered)
				sendError(e);
			else
				Log.e("AAPS2012", "closing response failed: " + e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				Log.e("AAPS2012", "closing client failed: " + e);
			}
		}
	}

	/**
	 * Hands "Error - <message>" to the response handler as the body of a made-up reply, so it
	 * reaches the caller's Handler the same way a server reply does.
	 */
	private void sendError(Exception e) {
		Log.e("AAPS2012", "HTTP request failed: " + e);
		BasicHttpResponse errorResponse = new BasicHttpResponse(HttpVersion.HTTP_1_1,
				HttpStatus.SC_SERVICE_UNAVAILABLE, "Error");
		errorResponse.setEntity(new StringEntity("Error - " + e.getMessage(),
				ContentType.create("text/plain", Consts.UTF_8)));
		try {
			responseHandler.handleResponse(errorResponse);
		} catch (IOException e2) {
			Log.e("AAPS2012", "error reply not delivered: " + e2);
		}
	}

	/**
	 * Makes TLS connections with the platform's default SSLSocketFactory and checks the
	 * certificate against the host name. HttpClient's own SSLConnectionSocketFactory cannot be
	 * used: the Android runtime carries older org.apache.http.conn.ssl classes, which take the
	 * place of the ones it needs and make it fail to load.
	 */
	private static class PlatformSSLSocketFactory implements LayeredConnectionSocketFactory {

		private static final DefaultHostnameVerifier HOSTNAME_VERIFIER = new DefaultHostnameVerifier();

		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = (socket != null) ? socket : createSocket(context);
			if (localAddress != null)
				plain.bind(localAddress);
			plain.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			SSLSocket ssl = (SSLSocket) factory.createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!HOSTNAME_VERIFIER.verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("certificate does not match host " + target);
			}
			return ssl;
		}
	}
}
