/*
 * Starts one Jetty server for the whole class with four OpenSuitServlet mounts: a valid model, no
 * xml parameter, a missing file, and a model with errors. Tests fetch pages over HTTP and check
 * the rendered tree, locale choice, resource serving, 404s and error pages. Counters read by each
 * item are printed in span titles, and hits parses them to trace application, session, request and
 * page scopes. The static web is shared, and a test starts a new session by replacing web.client.
 */
package org.ow2.opensuit.core;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.opensuit.core.testbeans.Prefs;

public class ServletTest {

	private static WebTestSupport web;

	@BeforeClass
	public static void start() throws Exception {
		web = new WebTestSupport("src/test/webapp").servlet("os", "/WEB-INF/app.xml")
				.servlet("noxml", null).servlet("nofile", "/WEB-INF/missing.xml")
				.servlet("notapp", "/WEB-INF/notapp.xml").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	/** The hits of the application, session, request and page context counters of the first item. */
	private static int[] hits(String page) {
		// Only the first match is read, so the counts are those of the first item on the page.
		Matcher m = Pattern.compile("title='(\\d+)/(\\d+)/(\\d+)/(\\d+)'").matcher(page);
		assertTrue(page, m.find());
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)) };
	}

	@Test
	public void pageShowsTreeWithBeansMessagesAndFormats() throws Exception {
		web.client = WebTestSupport.newClient();
		String page = web.text("/app/os/page/home", "Accept-Language", "en");
		// The application counter outlives sessions and tests, so its start is read from the page
		// and the other counts are checked against it.
		int app = hits(page)[0];
		// Each item reads every counter once, so the three items show 1, 2 and 3 in the session,
		// request and page counts.
		assertTrue(page, page.contains("<li><img src='/app/images/blank.gif'> <span title='" + app + "/1/1/1'>Fruits: Hello 1234.50</span>"));
		assertTrue(page, page.contains("<span title='" + (app + 1) + "/2/2/2'>Apple: Hello 0.25</span>"));
		assertTrue(page, page.contains("<span title='" + (app + 2) + "/3/3/3'>Pear: Hello 2.00</span>"));
		// Same page again: the page context stays; then another page starts a new one.
		assertArrayEquals(new int[] { app + 3, 4, 1, 4 }, hits(web.text("/app/os/page", "Accept-Language", "en")));
		// The earlier page rendered three more items, so the application count is app+6 and the
		// session count 7, while request and page counts restart at 1.
		assertArrayEquals(new int[] { app + 6, 7, 1, 1 }, hits(web.text("/app/os/page/other", "Accept-Language", "en")));
		// Another session, in French.
		web.client = WebTestSupport.newClient();
		String fr = web.text("/app/os/page/home", "Accept-Language", "fr-FR,fr");
		// The new client has no cookie, so the session count restarts at 1 while the application
		// count goes on from app+9.
		assertArrayEquals(new int[] { app + 9, 1, 1, 1 }, hits(fr));
		// The French locale gives both the French message and the comma decimal separator.
		assertTrue(fr, fr.contains("Fruits: Bonjour 1234,50</span>"));
		String type = web.get("/app/os/page/home", "Accept-Language", "fr").headers().firstValue("Content-Type").get();
		assertTrue(type, type.toUpperCase().contains("ISO-8859-1"));
	}

	@Test
	public void localeComesFromCodeFirst() throws Exception {
		// Prefs.chosen is static, so it is cleared in finally to leave other tests choosing the
		// locale from the header; here the page is French although English is asked.
		Prefs.chosen = Locale.FRENCH;
		try {
			assertTrue(web.text("/app/os/page/home", "Accept-Language", "en").contains("Fruits: Bonjour"));
		} finally {
			Prefs.chosen = null;
		}
	}

	@Test
	public void servesResourcesAndRefusesUnknownPaths() throws Exception {
		// The mime-type query parameter sets the Content-Type of the served resource.
		assertEquals("hello=Hello\nbye=Bye\n", web.text("/app/os/res/core/messages_en.properties?mime-type=text/plain"));
		assertEquals("text/plain", web.get("/app/os/res/core/messages_en.properties?mime-type=text/plain").headers()
				.firstValue("Content-Type").get());
		// An unknown resource, page, top-level segment or service each gives 404.
		assertEquals(404, web.get("/app/os/res/core/none.properties").statusCode());
		assertEquals(404, web.get("/app/os/page/none").statusCode());
		assertEquals(404, web.get("/app/os/what").statusCode());
		assertEquals(404, web.get("/app/os/srv/none/serve/x.png").statusCode());
	}

	@Test
	public void initErrorPages() throws Exception {
		// Error text is HTML-escaped, so quotes appear as &#39;.
		assertTrue(web.text("/app/noxml/page").contains("Init Parameter &#39;xml&#39; unspecified."));
		assertTrue(web.text("/app/nofile/page").contains("xml file &#39;/WEB-INF/missing.xml&#39; not found."));
		String notApp = web.text("/app/notapp/page");
		assertTrue(notApp, notApp.contains("<h1>Web Site Model has errors.</h1>"));
		// The report names the file, the line, the element type and the attribute in error.
		assertTrue(notApp, notApp.matches("(?s).*notapp\\.xml line 2 - [\\w.]+Page \\[Path\\]: Attribute 'Path' required\\..*"));
	}

	@Test
	public void failingBeanGivesStackPage() throws Exception {
		String page = web.text("/app/os/page/broken");
		// The exception thrown by Catalog.getBroken appears on a stack page with its message and
		// type.
		assertTrue(page, page.contains("<h3 style='color: #990000;'>catalog is broken</h3>"));
		assertTrue(page, page.contains("Exception type : java.lang.IllegalStateException"));
	}
}
