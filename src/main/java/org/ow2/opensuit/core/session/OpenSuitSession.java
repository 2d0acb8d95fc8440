package org.ow2.opensuit.core.session;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xml.base.Application;

/**
 * The framework's state for one user session: the application, the page context of the page the
 * user is on, and the locale.
 */
public class OpenSuitSession {

    private static final String SESSION_KEY = OpenSuitSession.class.getName();

    /**
     * Request attribute that caches the chosen language, so the choice is made once per request.
     */
    private static final String LOCALE_CONFIG_KEY = OpenSuitSession.class.getName() + ".locale";

    /**
     * Every beginRequest needs a matching endRequest on the same thread, or a pooled thread keeps
     * the old request.
     */
    private static ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    private Application application;

    /**
     * The path starts as null, so the first openPage with a non-null path always creates a new
     * context.
     */
    private PageContext currentPageContext = new PageContext(null);

    private OpenSuitSession(Application iApplication) {
        application = iApplication;
    }

    /**
     * Marks the request as the one the application serves on this thread, and returns its session
     * (created when new).
     */
    public static OpenSuitSession beginRequest(Application iApplication, HttpServletRequest iRequest) {
        currentRequest.set(iRequest);
        OpenSuitSession session = getSession(iRequest);
        if (session == null) {
            session = new OpenSuitSession(iApplication);
            iRequest.getSession().setAttribute(SESSION_KEY, session);
        }
        return session;
    }

    public static void endRequest() {
        currentRequest.remove();
    }

    /**
     * The request being served on this thread, or null.
     */
    public static HttpServletRequest getCurrentRequest() {
        return currentRequest.get();
    }

    /**
     * The session of the request, or null before the application served it.
     */
    public static OpenSuitSession getSession(HttpServletRequest iRequest) {
        // getSession() creates an HTTP session when there is none, so this lookup has that side
        // effect.
        return (OpenSuitSession) iRequest.getSession().getAttribute(SESSION_KEY);
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Starts a new page context when the user opens another page than the current one.
     */
    public void openPage(String iPagePath) {
        // iPagePath must not be null. Reopening the same path keeps the existing attributes.
        if (!iPagePath.equals(currentPageContext.getPagePath())) {
            currentPageContext = new PageContext(iPagePath);
        }
    }

    public PageContext getCurrentPageContext() {
        return currentPageContext;
    }

    /**
     * The language of the current request: the locale from the application's locale selector,
     * else the browser's, matched against the languages (same language and country, then same
     * language); the first language when none matches.
     */
    public ILocaleConfig getLocaleConfig() {
        // This needs a request set by beginRequest on this thread; without one, the next line
        // throws NullPointerException.
        HttpServletRequest request = getCurrentRequest();
        ILocaleConfig config = (ILocaleConfig) request.getAttribute(LOCALE_CONFIG_KEY);
        if (config != null) {
            return config;
        }
        Locale locale = null;
        if (application.getLocaleSelector() != null) {
            locale = application.getLocaleSelector().getLocale(request);
        }
        if (locale == null) {
            locale = request.getLocale();
        }
        ILocaleConfig sameLanguage = null;
        for (ILocaleConfig language : application.getAllLanguages()) {
            // The first exact match wins, and the first same-language entry is kept as a fallback.
            // For a request in fr_CA with languages [en, fr_FR, fr], fr_FR is chosen.
            if (language.getLocale().getLanguage().equals(locale.getLanguage())) {
                if (language.getLocale().getCountry().equals(locale.getCountry())) {
                    config = language;
                    break;
                }
                if (sameLanguage == null) {
                    sameLanguage = language;
                }
            }
        }
        if (config == null) {
            // getAllLanguages must not be empty here, or the indexing throws.
            config = sameLanguage != null ? sameLanguage : application.getAllLanguages()[0];
        }
        request.setAttribute(LOCALE_CONFIG_KEY, config);
        return config;
    }

    public Locale getLocale() {
        return getLocaleConfig().getLocale();
    }
}
