/*
 * Checks that HTTPRequestHelper hands every reply to a main-thread Handler as text: a server body
 * whatever its status, or "Error - " text for a failed connection or a bad URL. Each perform call
 * finishes synchronously and only queues a Message, so the replies list fills once the main looper
 * is idled.
 */
package com.lormefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.lormefen.swiftnav.Host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestHelperTest
{
	private final List<String> replies = new ArrayList<String>();
	private HTTPRequestHelper helper;
	private final Map<String, String> headers = new HashMap<String, String>();

	@Before
	public void helperReportingToTheMainThread()
	{
		Host.prepare();
		// Collects each message's "RESPONSE" string in arrival order; the test then checks both
		// count and order.
		Handler handler = new Handler(Looper.getMainLooper(), m -> replies.add(m.getData().getString("RESPONSE")));
		helper = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(handler));
		headers.put("Accept", "text/html");
	}

	@Test
	public void theBodyOfA401IsPassedOnAndBasicAuthIsSent()
	{
		String url = "https://demo.events.example/api/profile?cid=10";
		// The test expects the wrong password to get a 401 whose body is "Access denied"; the
		// right one gets the profile JSON.
		helper.performGet(url, "emily.carter@lakeview.example", "wrong", headers);
		helper.performGet(url, "emily.carter@lakeview.example", "fellow2012", headers);
		// Runs the two queued messages in the order they were sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, replies.size());
		assertEquals("Access denied", replies.get(0));
		assertTrue(replies.get(1), replies.get(1).startsWith("{\"id\":3,"));
	}

	@Test
	public void aTransportErrorOrABadUrlComesAsErrorText()
	{
		// Nothing listens on port 1, so the connection is refused and sendError turns the
		// exception into error text.
		helper.performGet("http://127.0.0.1:1/venue_pages.json", "", "", headers);
		// The space in the host makes the HttpPost constructor throw IllegalArgumentException
		// before any request is sent.
		helper.performPost("http://bad host/form", "", "", headers, new HashMap<String, String>());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, replies.size());
		assertTrue(replies.get(0), replies.get(0).startsWith("Error - ") && replies.get(0).contains("refused"));
		assertTrue(replies.get(1), replies.get(1).startsWith("Error - Illegal character"));
	}
}
