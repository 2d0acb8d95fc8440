/*
 * Embeds Jetty with one /app context serving the given folder. servlet() mounts OpenSuitServlet
 * instances and must be called before start(), which records the base URL that get and text build
 * on. Requests go through the public client, whose cookie manager keeps one session until a test
 * replaces it.
 */
package org.ow2.opensuit.core;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.ow2.opensuit.core.impl.j2ee.OpenSuitServlet;

/** Runs OpenSuitServlet in Jetty, at /app/os/*, on a web application folder. */
public class WebTestSupport {

	/**
	 * Port 0 lets the system pick a free port, read back in start.
	 */
	private final Server server = new Server(0);
	/**
	 * SESSIONS turns on session handling, so cookie-bound sessions exist.
	 */
	private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
	/**
	 * Set by start; get and text need it.
	 */
	private String base;
	public HttpClient client = newClient();

	public WebTestSupport(String webRoot) {
		context.setContextPath("/app");
		context.setResourceBase(webRoot);
		server.setHandler(context);
	}

	/** Adds the servlet at /app/&lt;path&gt;/*, with its xml parameter when not null. */
	public WebTestSupport servlet(String path, String xml) {
		ServletHolder holder = new ServletHolder(new OpenSuitServlet());
		if (xml != null)
			holder.setInitParameter("xml", xml);
		// Each call adds one more mount; names must differ to get distinct paths.
		context.addServlet(holder, "/" + path + "/*");
		return this;
	}

	public WebTestSupport start() throws Exception {
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static HttpClient newClient() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public HttpResponse<byte[]> get(String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// Headers are given as name, value pairs; the call is skipped when none are given.
		if (headers.length > 0)
			request.headers(headers);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** The body decoded in the charset of its content type. */
	public String text(String path, String... headers) throws Exception {
		HttpResponse<byte[]> response = get(path, headers);
		// Without a Content-Type header, the fallback decodes the body as UTF-8.
		String type = response.headers().firstValue("Content-Type").orElse("charset=UTF-8");
		// The charset is everything after charset=, so text/html; charset=ISO-8859-1 gives
		// ISO-8859-1.
		return new String(response.body(), type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8) : "UTF-8");
	}
}
