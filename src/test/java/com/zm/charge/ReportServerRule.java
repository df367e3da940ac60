/*
 * A JUnit rule that binds an HTTP server to a fixed port before each test and stops it afterwards.
 * The server answers every path with 200 "ok" and queues the request line and body for next().
 * Because the port is fixed, a second server, or tests running in parallel, would fail to bind.
 */
package com.zm.charge;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The order/report server on 127.0.0.1:8989 (stubs/hosts points the code's hosts here): keeps each request. */
public class ReportServerRule extends ExternalResource {
	private final BlockingQueue<String[]> mRequests = new LinkedBlockingQueue<String[]>();
	private HttpServer mServer;

	@Override
	protected void before() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8989), 0);
		mServer.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			// The length 2 must match the two bytes of "ok" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes("UTF-8"));
			exchange.close();
			// The request is queued only after the reply is sent and the exchange closed. So once
			// next() returns, the sender already has its answer, and the blocking queue passes the
			// pair safely from the server thread to the test thread.
			mRequests.add(new String[] { exchange.getRequestMethod() + " " + exchange.getRequestURI(),
					body });
		});
		mServer.start();
	}

	@Override
	protected void after() {
		// A delay of 0 stops at once, without waiting for open exchanges.
		mServer.stop(0);
	}

	/** {request line, body} of the next request, or null after 10 s. */
	public String[] next() throws InterruptedException {
		// A test that reads request[0] from a null result fails with a NullPointerException rather
		// than an assertion.
		return mRequests.poll(10, TimeUnit.SECONDS);
	}
}
