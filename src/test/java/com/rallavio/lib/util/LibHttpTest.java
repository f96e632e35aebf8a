package com.rallavio.lib.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;

/** HttpHandler GETs a URL with query parameters from a server on a loopback port and returns its body. */
@RunWith(RobolectricTestRunner.class)
public class LibHttpTest {
	@Test
	public void getWithQueryReturnsTheBody() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pages", exchange -> {
			byte[] body = ("query " + exchange.getRequestURI().getRawQuery()).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try (InputStream in = new HttpHandler().openStream("http://127.0.0.1:" + server.getAddress().getPort() + "/pages",
				new BasicNameValuePair("name", "Kim Lee"), new BasicNameValuePair("page", "2"))) {
			assertEquals("query name=Kim+Lee&page=2", new String(in.readAllBytes(), UTF_8));
		} finally {
			server.stop(0);
		}
	}
}
