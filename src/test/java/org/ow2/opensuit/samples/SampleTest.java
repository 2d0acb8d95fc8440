/*
 * Runs the movies_db sample from its web.xml in Jetty and checks its home page in English and
 * French and the chart image it links to. Validator is run on the sample model both unchanged and
 * with an unknown search engine. XsdGenerator builds schemas against which the sample model files
 * must validate. Altered models and schemas live in a TemporaryFolder removed after each test.
 */
package org.ow2.opensuit.samples;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.opensuit.core.ValidatorTest;
import org.ow2.opensuit.core.WebTestSupport;
import org.ow2.opensuit.xmlmap.XsdGenerator;

/** The movies_db sample, as its README command runs it: its web.xml in Jetty. */
public class SampleTest {

	/**
	 * Relative path, resolved against the working directory.
	 */
	private static final String WEBAPP = "samples/movies_db/src/main/webapp";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sends one GET with the given Accept-Language and returns the body decoded as text.
	 */
	private static String get(HttpClient client, String url, String language) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Accept-Language", language).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void homePageInEnglishAndFrench() throws Exception {
		Server server = new Server(0);
		// WebAppContext reads the folder's web.xml and mounts it at the root, so pages start with
		// /os/.
		server.setHandler(new WebAppContext(WEBAPP, "/"));
		server.start();
		try {
			// The port chosen at start is read from the first connector.
			String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpClient client = WebTestSupport.newClient();
			String en = get(client, base + "/os/page/home", "en");
			// The chart's image map comes first, with polygon areas.
			assertTrue(en, en.contains("name=\"Movies_per_genre_map\">\n<area shape=\"poly\""));
			// Captures the chart image URL, whose &amp; is decoded before it is requested.
			Matcher img = Pattern.compile("<img class='osuit-Chart' name='Movies_per_genre'.* alt='Movies per genre' src='([^']*)'>").matcher(en);
			assertTrue(en, img.find());
			HttpResponse<byte[]> png = client.send(HttpRequest.newBuilder(URI.create(base + img.group(1).replace("&amp;", "&"))).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			assertEquals("image/png", png.headers().firstValue("Content-Type").get());
			assertTrue(en, en.contains("<a href='http://www.imdb.com/find?s=tt&amp;q=Alien' title='Directed by Ridley Scott'>Alien (1979)</a>"));
			assertTrue(en, en.contains("<a href='http://www.imdb.com/find?s=tt&amp;q=Aliens' title='Directed by James Cameron'>Aliens (1986)</a>"));
			assertTrue(en, en.contains("<a href='http://www.allocine.fr/recherche/?rub=2&amp;motcle=Ridley+Scott' title='Search for movies by Ridley Scott'>Ridley Scott</a>"));

			// HttpClient.newHttpClient has no cookie handler, so no session from the English
			// requests carries over.
			String fr = get(HttpClient.newHttpClient(), base + "/os/page/home", "fr-FR,fr;q=0.9");
			assertTrue(fr, fr.contains("alt='Films par genre'"));
			assertTrue(fr, fr.contains("title='Réalisé par Ridley Scott'>Alien (1979)</a>"));
			assertTrue(fr, fr.contains("title='Chercher les films de Ridley Scott'>Ridley Scott</a>"));
		} finally {
			// Stopped in finally so a failed assertion still frees the port.
			server.stop();
		}
	}

	@Test
	public void validatorReportsUnknownEngine() throws Exception {
		// The unchanged model prints only the header.
		String clean = ValidatorTest.validate(WEBAPP + "/WEB-INF/MoviesDBApp.xml", WEBAPP, "w");
		assertTrue(clean, clean.endsWith("Dumping messages (warning):\n"));

		File dir = tmp.newFolder("WEB-INF");
		String model = new String(Files.readAllBytes(new File(WEBAPP, "WEB-INF/MoviesDBApp.xml").toPath()), StandardCharsets.UTF_8);
		// Only the Engine attribute changes; Directors.xml is copied beside the altered model, and
		// the web root stays the sample folder.
		Files.write(new File(dir, "MoviesDBApp.xml").toPath(), model.replace("Engine=\"IMDB\"", "Engine=\"BING\"").getBytes(StandardCharsets.UTF_8));
		Files.copy(new File(WEBAPP, "WEB-INF/Directors.xml").toPath(), new File(dir, "Directors.xml").toPath());
		String out = ValidatorTest.validate(new File(dir, "MoviesDBApp.xml").getPath(), WEBAPP, "e");
		assertTrue(out, out.matches("(?s).*ERROR in file:/[^ ]*/MoviesDBApp\\.xml line 38 - [\\w.]+SearchAction \\[Engine\\]: Simple type attribute 'Engine' could not be parsed\\..*BING.*"));
	}

	@Test
	public void sampleModelValidatesAgainstGeneratedSchemas() throws Exception {
		String os = new File(tmp.getRoot(), "os.xsd").getPath();
		String movies = new File(tmp.getRoot(), "movies.xsd").getPath();
		// The first call writes a schema for one package; the second also gets that schema and its
		// package.
		XsdGenerator.main(new String[] { os, "org.ow2.opensuit.xml" });
		XsdGenerator.main(new String[] { movies, "org.ow2.opensuit.samples.movies_db.xml", os, "org.ow2.opensuit.xml" });
		// validate throws on an invalid document, which fails the test.
		Validator validator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(movies)).newValidator();
		validator.validate(new StreamSource(new File(WEBAPP, "WEB-INF/MoviesDBApp.xml")));
		validator.validate(new StreamSource(new File(WEBAPP, "WEB-INF/Directors.xml")));
	}
}
