/*
 * Builds a search link on a configured engine, searching for a movie title when a Movie expression
 * is set and for a director otherwise. The XML loader fills the fields, initialize checks them,
 * and getURL evaluates the chosen expression on each request.
 */
package org.ow2.opensuit.samples.movies_db.xml;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.xml.base.action.IAction;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * Links to a movie or a director search on a search engine.
 */
@XmlDoc("Links to a movie search, or to a director search, on a search engine.")
@XmlElement
public class SearchAction implements IAction, IInitializable {

	@XmlDoc("The search engine.")
	@XmlAttribute(name = "Engine")
	private SearchEngines engine;

	@XmlDoc("The title of the movie to search for.")
	@XmlChild(name = "Movie", required = false)
	private Expression movie;

	@XmlDoc("The name of the director to search for, when no movie is given.")
	@XmlChild(name = "Director", required = false)
	private Expression director;

	public void initialize(IInitializationSupport initSupport, Object additionalSupport) {
		// Both children are optional, so the rule that at least one is present is checked here,
		// and the error is reported against Movie.
		if (movie == null && director == null) {
			initSupport.addValidationMessage(this, "Movie", IInitializationSupport.ERROR, "A 'Movie' or a 'Director' expression is expected.");
		}
	}

	public String getURL(HttpServletRequest iRequest, boolean encodeHtml) throws Exception {
		// Movie wins when both are set, and the Director expression is then never evaluated.
		String url = movie != null ? engine.getSearchMovieUrl(movie.invoke(iRequest, String.class))
				: engine.getSearchDirectorUrl(director.invoke(iRequest, String.class));
		// For use inside HTML, an '&' in the URL becomes '&amp;', for example.
		return encodeHtml ? HtmlUtils.encode2HTML(url) : url;
	}
}
