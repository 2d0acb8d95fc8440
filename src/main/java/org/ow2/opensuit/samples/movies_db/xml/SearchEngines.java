package org.ow2.opensuit.samples.movies_db.xml;

import java.net.URLEncoder;

import org.ow2.opensuit.xmlmap.annotations.XmlEnumeration;

/**
 * XML enumeration used in the samples. Builds search URLs for movies and directors.
 */
@XmlEnumeration
public abstract class SearchEngines {

	/** XML enumeration values. */
	public static SearchEngines ALLOCINE = new SearchEngines() {
		@Override
		public String getSearchMovieUrl(final String title) {
			// URLEncoder.encode(String) uses the platform default charset and form encoding, so
			// spaces become "+"; a null title throws NullPointerException.
			return "http://www.allocine.fr/recherche/?rub=1&motcle=" + URLEncoder.encode(title);
		}

		@Override
		public String getSearchDirectorUrl(final String name) {
			return "http://www.allocine.fr/recherche/?rub=2&motcle=" + URLEncoder.encode(name);
		}
	};
	
	/** XML enumeration values. */
	public static SearchEngines IMDB = new SearchEngines() {
		@Override
		public String getSearchMovieUrl(final String title) {
			// The "s" parameter picks the result kind: "tt" for titles here, "nm" for names below.
			return "http://www.imdb.com/find?s=tt&q=" + URLEncoder.encode(title);
		}
		
		@Override
		public String getSearchDirectorUrl(final String name) {
			return "http://www.imdb.com/find?s=nm&q=" + URLEncoder.encode(name);
		}
	};
	
	/** XML enumeration values. */
	public static SearchEngines ALLMOVIE = new SearchEngines() {
		@Override
		public String getSearchMovieUrl(final String title) {
			return "http://www.allmovie.com/cg/avg.dll?p=avg&opt1=6&sql=" + URLEncoder.encode(title);
		}
		
		@Override
		public String getSearchDirectorUrl(final String name) {
			// Same URL as the movie search: this engine does not separate directors from titles,
			// so both lookups yield identical results for the same text.
			return "http://www.allmovie.com/cg/avg.dll?p=avg&opt1=6&sql=" + URLEncoder.encode(name);
		}
	};

	/** Gets the search movie url from a title. */
	public abstract String getSearchMovieUrl(String title);
	
	/** Gets the search director url from a name. */
	public abstract String getSearchDirectorUrl(String name);
}
