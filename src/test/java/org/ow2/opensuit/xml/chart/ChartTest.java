/*
 * Serves WEB-INF/chart.xml through WebTestSupport and checks chart pages, images and maps. Before
 * each test a new client gives a new session and ChartData.time is reset to now. The markup tests
 * check the img and map tags and titles in the session language, the image tests sizes and
 * conditional requests, and the build tests compare ChartData's static counters with values read
 * just before, since those counters keep growing across tests. The auto-reload test fetches its
 * scripts, reload map and waiting image.
 */
package org.ow2.opensuit.xml.chart;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.opensuit.core.WebTestSupport;
import org.ow2.opensuit.core.testbeans.ChartData;

/** The charts of WEB-INF/chart.xml: page /pie, and page /auto that auto-reloads and invalidates on each render. */
public class ChartTest {

	private static WebTestSupport web;

	@BeforeClass
	public static void start() throws Exception {
		// One servlet at /app/os on the chart model.
		web = new WebTestSupport("src/test/webapp").servlet("os", "/WEB-INF/chart.xml").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
	}

	/** A new session, and a new chart time. */
	@Before
	public void newSession() {
		web.client = WebTestSupport.newClient();
		// A fresh chart time newer than any chart built by earlier tests.
		ChartData.time = System.currentTimeMillis();
	}

	/** Group 1 of the first match, with its HTML-encoded '&'s decoded. */
	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	private static BufferedImage png(HttpResponse<byte[]> response) throws Exception {
		assertEquals("image/png", response.headers().firstValue("Content-Type").get());
		// The body is decoded as an image only after its type is checked.
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}

	@Test
	public void pageShowsImageAndMapTitledInSessionLanguage() throws Exception {
		String page = web.text("/app/os/page/pie", "Accept-Language", "en");
		assertTrue(page, page.matches("(?s).*<map id=\"Hello_map\" name=\"Hello_map\">\\s*<area shape=\"poly\".*</map>.*"));
		// The img src carries size and title as query parameters, with & encoded as &amp;.
		assertTrue(page, page.contains("<img class='osuit-Chart' name='Hello' usemap='#Hello_map' width=300 height=200 alt='Hello'"
				+ " src='/app/os/srv/pie/Chart/serveImage/Hello.png?w=300&amp;h=200&amp;title=Hello'>"));
		// A new client starts a new session, here in French.
		web.client = WebTestSupport.newClient();
		assertTrue(web.text("/app/os/page/pie", "Accept-Language", "fr").contains("alt='Bonjour'"));
	}

	@Test
	public void servesImageOfAskedSizeWithCacheControl() throws Exception {
		String src = find(web.text("/app/os/page/pie"), "src='([^']*)'");
		// Asks for half the size, 150 by 100, and expects exactly that.
		HttpResponse<byte[]> image = web.get(src.replace("w=300&h=200", "w=150&h=100"));
		BufferedImage img = png(image);
		assertEquals(150, img.getWidth());
		assertEquals(100, img.getHeight());
		String lastModified = image.headers().firstValue("Last-Modified").get();
		// Sending back Last-Modified gives 304, while a date near 1970 is older and gives 200.
		assertEquals(304, web.get(src, "If-Modified-Since", lastModified).statusCode());
		assertEquals(200, web.get(src, "If-Modified-Since", "Thu, 01 Jan 1970 00:00:10 GMT").statusCode());
		// A width of 0 and a height of 201 are both rejected with an error page naming the
		// parameter.
		assertTrue(web.text(src.replace("w=300", "w=0")).contains("Invalid image size parameter &#39;w&#39;: 0"));
		assertTrue(web.text(src.replace("h=200", "h=201")).contains("Invalid image size parameter &#39;h&#39;: 201"));
	}

	@Test
	public void rebuildsWhenChartTimeGrowsOrOnInvalidate() throws Exception {
		web.text("/app/os/page/pie");
		// Baseline read after a first render, so later counts are relative.
		int builds = ChartData.builds, preRenders = ChartData.preRenders;
		web.text("/app/os/page/pie");
		// Same chart time: no rebuild, but preRender runs on each render.
		assertEquals(builds, ChartData.builds);
		assertEquals(preRenders + 1, ChartData.preRenders);
		// Moving the chart time 5000 ms later makes the next render rebuild.
		ChartData.time += 5000;
		web.text("/app/os/page/pie");
		assertTrue(ChartData.builds > builds);
		assertEquals(preRenders + 2, ChartData.preRenders);
		// Page /auto calls $control.invalidate() at prerender: the same chart time rebuilds.
		web.text("/app/os/page/auto");
		// Baseline after the first /auto render, so only the second one is counted.
		builds = ChartData.builds;
		web.text("/app/os/page/auto");
		assertTrue(ChartData.builds > builds);
	}

	@Test
	public void autoReloadServesScriptsNewMapThenWaitingImage() throws Exception {
		String page = web.text("/app/os/page/auto");
		for (String script : new String[] { "core/js/Common.js", "xml/chart/Chart.js" }) {
			String url = "/app/os/res/org/ow2/opensuit/" + script + "?mime-type=text%2Fjavascript";
			assertTrue(page, page.contains("<script type='text/javascript' src='" + url + "'></script>"));
			// Each served script must define the function named here.
			assertTrue(web.text(url).contains(script.startsWith("core") ? "function Common_get(" : "function Chart_reload(imgName, mapUrl)"));
		}
		// The page reloads every 5000 ms through Chart_reload with the map URL captured here.
		String mapUrl = find(page, "setInterval\\(\"Chart_reload\\('Live_shares', '([^']*)'\\)\", 5000\\)");
		int builds = ChartData.builds;
		// Fetching the reload map builds the chart again.
		String map = web.text(mapUrl);
		assertTrue(map, map.matches("(?s)<map id=\"Live_shares_map\" name=\"Live_shares_map\">\\s*<area .*</map>\\s*"));
		assertTrue(ChartData.builds > builds);
		// The waiting image has the map's size, whatever is asked; then the asked size is drawn.
		String src = find(page, "src='(/app/os/srv/[^']*)'").replace("w=300&h=200", "w=30&h=20");
		// The first request gets the waiting image at the map width of 300, the second the asked
		// width of 30.
		assertEquals(300, png(web.get(src)).getWidth());
		assertEquals(30, png(web.get(src)).getWidth());
		// The waiting image served directly has the asked height of 10.
		assertEquals(10, png(web.get("/app/os/srv/auto/Chart/serveWaiting/wait.png?w=20&h=10")).getHeight());
	}
}
