/*
 * Routes each request by its path info to a page, a registered handler method or a class path
 * resource, and supplies the application's languages, message providers and data-source beans. The
 * XML loader fills the configured arrays, and initialize prepares languages, data sources and
 * message providers in that order. service runs each request between the session's begin and end
 * calls, so the request is reachable from the current thread. Handlers must be registered before
 * URLs to them can be built or served.
 */
package org.ow2.opensuit.xml.base;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.core.session.ILocaleConfig;
import org.ow2.opensuit.core.session.OpenSuitSession;
import org.ow2.opensuit.core.util.OpenSuitUrlBuilder;
import org.ow2.opensuit.core.util.UrlBuilder;
import org.ow2.opensuit.xml.base.binding.IDataSource;
import org.ow2.opensuit.xml.base.locale.ILocaleSelector;
import org.ow2.opensuit.xml.base.locale.LocaleConfig;
import org.ow2.opensuit.xml.base.msg.MessageProvider;
import org.ow2.opensuit.xml.base.page.IPage;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xml.interfaces.IRequestProcessor;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * The root of a web application model. It serves <code>/page/&lt;path&gt;</code> (its first page
 * when no path is given), <code>/srv/&lt;handler path&gt;/&lt;method&gt;/&lt;file&gt;</code> (a public
 * (request, response) method of a registered request handler) and <code>/res/&lt;class path
 * resource&gt;</code>; anything else is not found.
 */
@XmlDoc("The web application: its languages, messages, data and pages.")
@XmlElement
public class Application implements IRequestProcessor, IBeanProvider, IInitializable {

    /**
     * getAllLanguages returns this array as is, and the session falls back to its first element
     * when no language matches the user's locale.
     */
    @XmlDoc("The languages of the application; the first one is the default.")
    @XmlChildren(name = "Languages")
    private LocaleConfig[] languages;

    @XmlDoc("Selects the end user's locale. Default: the browser's.")
    @XmlChild(name = "LocaleSelector", required = false)
    private ILocaleSelector localeSelector;

    @XmlDoc("The message providers; the first one is the default.")
    @XmlChildren(name = "MessageProviders", minOccurs = 0)
    private MessageProvider[] messageProviders;

    @XmlDoc("The data sources, providing beans to the whole application.")
    @XmlChildren(name = "DataSources", minOccurs = 0)
    private IDataSource[] dataSources;

    @XmlDoc("The pages; the first one is the home page.")
    @XmlChildren(name = "Pages")
    private IPage[] pages;

    /**
     * Maps a handler path such as "/movies" to its handler; registering again under the same path
     * replaces the earlier object.
     */
    private HashMap<String, Object> path2Handler = new HashMap<String, Object>();

    /*
     * Initialization.
     */

    public void initialize(IInitializationSupport initSupport, Object additionalSupport) {
        // Expressions compile against the languages, beans and messages: initialize them first.
        initializeAll(initSupport, languages);
        initializeAll(initSupport, dataSources);
        initializeAll(initSupport, messageProviders);
    }

    /**
     * Optional children (minOccurs 0) may be left null, which counts as no objects.
     */
    private static void initializeAll(IInitializationSupport initSupport, Object[] objects) {
        if (objects != null) {
            for (Object obj : objects) {
                initSupport.initialize(obj);
            }
        }
    }

    /*
     * Accessors.
     */

    public ILocaleConfig[] getAllLanguages() {
        return languages;
    }

    public ILocaleSelector getLocaleSelector() {
        return localeSelector;
    }

    /**
     * The provider with that name; a null name gives the first one.
     */
    public MessageProvider getMessageProvider(String name) {
        // Null when there are no providers or none has that name; a provider with a null name is
        // reached only as the first one, by passing null.
        if (messageProviders == null || messageProviders.length == 0) {
            return null;
        }
        if (name == null) {
            return messageProviders[0];
        }
        for (MessageProvider provider : messageProviders) {
            if (name.equals(provider.getName())) {
                return provider;
            }
        }
        return null;
    }

    /*
     * Services.
     */

    /**
     * Registers an object whose public (request, response) methods are served under
     * /srv&lt;path&gt;/&lt;method&gt;/&lt;file&gt;.
     */
    public void registerRequestHandler(String path, Object handler) {
        path2Handler.put(path, handler);
    }

    /**
     * The URL of a registered handler's method; the file name ends the URL.
     */
    public UrlBuilder createServiceUrl(HttpServletRequest request, Object handler, String method, String file)
            throws Exception {
        // Handlers are matched by identity, not equals; if one object sits under several paths,
        // whichever the HashMap iteration yields last is used.
        String path = null;
        for (String p : path2Handler.keySet()) {
            if (path2Handler.get(p) == handler) {
                path = p;
            }
        }
        if (path == null) {
            throw new IllegalArgumentException("Request handler not registered: " + handler);
        }
        OpenSuitUrlBuilder url = OpenSuitUrlBuilder.copyFromRequest(request, false);
        // URLEncoder turns spaces into '+', which a path keeps literally, so "my file.csv" becomes
        // "my%20file.csv"; a real '+' is already encoded as %2B.
        url.setPathInfo(OpenSuitUrlBuilder.SERVICE_SELECTOR + path + "/" + method + "/"
                + URLEncoder.encode(file, "UTF-8").replace("+", "%20"));
        return url;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Called before the try so the thread-local request is set for all that follows; the
        // finally clears it so a pooled thread does not keep this request.
        OpenSuitSession session = OpenSuitSession.beginRequest(this, request);
        try {
            String pathInfo = request.getPathInfo() == null ? "" : request.getPathInfo();
            // Matching the selector exactly, or followed by '/', keeps a path that merely begins
            // with the same letters from counting as a page; the remainder is then empty or starts
            // with '/'.
            if (pathInfo.equals(OpenSuitUrlBuilder.PAGE_SELECTOR) || pathInfo.startsWith(OpenSuitUrlBuilder.PAGE_SELECTOR + "/")) {
                servePage(session, pathInfo.substring(OpenSuitUrlBuilder.PAGE_SELECTOR.length()), request, response);
            } else if (pathInfo.startsWith(OpenSuitUrlBuilder.SERVICE_SELECTOR + "/")) {
                serveService(pathInfo.substring(OpenSuitUrlBuilder.SERVICE_SELECTOR.length()), request, response);
            } else if (pathInfo.startsWith(OpenSuitUrlBuilder.RESOURCE_SELECTOR + "/")) {
                // The extra 1 drops the slash after the selector, because class loader resource
                // names have no leading slash.
                serveResource(pathInfo.substring(OpenSuitUrlBuilder.RESOURCE_SELECTOR.length() + 1), request, response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } finally {
            OpenSuitSession.endRequest();
        }
    }

    private void servePage(OpenSuitSession session, String path, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        IPage page = null;
        // A remainder of "" or "/" selects the home page; other paths must equal a page's path,
        // leading slash included, and the last equal page wins.
        if (path.length() <= 1) {
            page = pages[0];
        } else {
            for (IPage p : pages) {
                if (path.equals(p.getPath())) {
                    page = p;
                }
            }
        }
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Opening before rendering gives the render a fresh page context when the user comes from
        // another page, and the same context when the user stays on the same page.
        session.openPage(page.getPath());
        page.render(request, response);
    }

    /**
     * Path is &lt;handler path&gt;/&lt;method&gt;/&lt;file&gt;, the handler path having slashes of its own.
     */
    private void serveService(String path, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // For "/movies/search/list.csv", fileIdx is 14 and methodIdx is 7, giving handler path
        // "/movies" and method "search"; the file part is not read here.
        int fileIdx = path.lastIndexOf('/');
        int methodIdx = path.lastIndexOf('/', fileIdx - 1);
        // With fewer than two slashes methodIdx is -1, and the request ends as not found.
        Object handler = methodIdx < 0 ? null : path2Handler.get(path.substring(0, methodIdx));
        Method method = null;
        if (handler != null) {
            try {
                // getMethod finds only public methods, inherited ones included, that take exactly
                // a request and a response; any other name or signature ends as not found.
                method = handler.getClass().getMethod(path.substring(methodIdx + 1, fileIdx),
                        HttpServletRequest.class, HttpServletResponse.class);
            } catch (NoSuchMethodException e) {
                // Not found below.
            }
        }
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            method.invoke(handler, request, response);
        } catch (InvocationTargetException e) {
            // Unwrapping lets the handler's own exception reach the caller as thrown; an Error
            // stays wrapped.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    private void serveResource(String path, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        InputStream in = getClass().getClassLoader().getResourceAsStream(path);
        if (in == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            if (request.getParameter("mime-type") != null) {
                response.setContentType(request.getParameter("mime-type"));
            }
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1; only the input stream is closed
            // here.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    /*
     * IBeanProvider: the beans of the data sources.
     */

    public Class<?> getBeanType(String name) throws UnresolvedBeanError {
        if (dataSources != null) {
            for (IDataSource dataSource : dataSources) {
                Class<?> type = dataSource.getBeanType(name);
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * An UnresolvedBeanError from a data source passes through; OpenSuitCompilationContext turns
     * it into null, as for an unknown bean.
     */
    public Type getBeanGenericType(String name) throws UnresolvedBeanError {
        if (dataSources != null) {
            for (IDataSource dataSource : dataSources) {
                Type type = dataSource.getBeanGenericType(name);
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    public Object getBeanValue(HttpServletRequest request, String name) throws Exception {
        if (dataSources != null) {
            for (IDataSource dataSource : dataSources) {
                // The source is chosen by getBeanType in the same first-match order, so a bean's
                // value comes from the source that gave its type.
                if (dataSource.getBeanType(name) != null) {
                    return dataSource.getBeanValue(request, name);
                }
            }
        }
        return null;
    }
}
