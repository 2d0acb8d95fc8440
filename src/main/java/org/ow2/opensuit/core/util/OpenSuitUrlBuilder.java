/*
 * Builds URLs that point back into the same servlet application from a request's context path,
 * servlet path and path info. The factory methods either copy the current request, optionally with
 * its parameters, or replace the path info with a resource path under RESOURCE_SELECTOR.
 * Parameters go through the inherited setParameter, and getRequestUri joins the three stored path
 * parts into the request URI.
 */
package org.ow2.opensuit.core.util;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class OpenSuitUrlBuilder extends UrlBuilder
{
    /**
     * values copied from the request
     */
    private String contextPath;
    private String servletPath;
    /**
     * Null when the request had no extra path after the servlet path; getRequestUri then leaves it
     * out.
     */
    private String pathInfo;
    
    //
    // Static factory methods
    //
    
    public static OpenSuitUrlBuilder copyFromRequest(HttpServletRequest iRequest, boolean iCopyParameters)
    {
        return new OpenSuitUrlBuilder(iRequest, iCopyParameters);
    }
    
    
    /**
     * Example: with context path "/app", servlet path "/os" and iResourcePath "img/a.png", the
     * path info becomes "/res/img/a.png" and the request URI "/app/os/res/img/a.png"; request
     * parameters are never copied, and mime-type is set only when one is given.
     */
    public static OpenSuitUrlBuilder createResourceUrl(HttpServletRequest iRequest, String iResourcePath, String iMimeType)
    {
        OpenSuitUrlBuilder url = new OpenSuitUrlBuilder(iRequest, false);
        url.setPathInfo(RESOURCE_SELECTOR + "/" + iResourcePath);
        if (iMimeType != null)
            url.setParameter("mime-type", iMimeType);
        return url;
    }
    
    
    //
    // Constructors
    //
    private OpenSuitUrlBuilder()
    {
        super(null);
    }


    private OpenSuitUrlBuilder(HttpServletRequest iRequest, boolean iCopyParameters)
    {
        super(null);
        this.contextPath = iRequest.getContextPath();
        this.servletPath = iRequest.getServletPath();
        this.pathInfo = iRequest.getPathInfo();
        
        if (! iCopyParameters)
        {
            return;
        }
        
        // The method name is compared ignoring case, so "POST" and "post" both take the
        // query-string branch.
        boolean ispost = "post".equalsIgnoreCase(iRequest.getMethod());
        
        // in a POST, only the parameters named in the query string are copied
        // (parameters starting with '_' are skipped)
        if (ispost)
        {
            String query = iRequest.getQueryString();
            if (query == null)
            {
                return;
            }
            
            if (query.startsWith("?"))
            {
                query = query.substring(1);
            }
            // Example: the query "a=1&_t=2&b" yields the names "a" and "b"; "_t" is skipped, and a
            // token without '=' is taken whole as a name.
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens())
            {
                String name = st.nextToken();
                int idxEq = name.indexOf('=');
                if (idxEq >= 0)
                {
                    name = name.substring(0, idxEq);
                }
                if (name.startsWith("_"))
                {
                    continue;
                }
                // The value comes from getParameter, so only the first value of a repeated name is
                // kept.
                setParameter(name, iRequest.getParameter(name));
            }
        }
        else
        {
            Enumeration params = iRequest.getParameterNames();
            if (params != null)
            {
                while (params.hasMoreElements())
                {
                    String name = (String) params.nextElement();
                    if (name.startsWith("_"))
                    {
                        continue;
                    }
                    setParameter(name, iRequest.getParameter(name));
                }
            }
        }
    }


    //
    // Public API
    //

    public String getContextPath()
    {
        return contextPath;
    }

    public String getServletPath()
    {
        return servletPath;
    }

    public String getPathInfo()
    {
        return pathInfo;
    }
    
    public void setPathInfo(String pathInfo) {
    	this.pathInfo = pathInfo;
    }

    // 
    // URL factory API
    //
    
    public static final String PAGE_SELECTOR = "/page";

    public static final String SERVICE_SELECTOR = "/srv";
    
    public static final String RESOURCE_SELECTOR = "/res";
    

    @Override
    public String getRequestUri()
    {
        // The parts are joined as they are, e.g. "/app" + "/os" + "/page/home" gives
        // "/app/os/page/home".
        StringBuffer sb = new StringBuffer();
        sb.append(contextPath);
        sb.append(servletPath);
        if (pathInfo != null)
        {
            sb.append(pathInfo);
        }
        return sb.toString();
    }

}
