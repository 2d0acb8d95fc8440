package org.ow2.opensuit.core.util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTML writing helpers.
 */
public class HtmlUtils
{
    /**
     * Class path folder of the framework's own scripts.
     */
    public static final String BASE_JS_PATH = "org/ow2/opensuit/core/js/";

    /**
     * Request attribute holding the set of script paths already written in this request.
     */
    private static final String INCLUDED_SCRIPTS = HtmlUtils.class.getName() + ".scripts";

    /**
     * Turns a text into an HTML id: every character other than a letter or a digit becomes '_'.
     */
    public static String formatId(String iText)
    {
        // For example, "my-form.1" gives "my_form_1". Non-ASCII letters such as 'é' are kept, and
        // a null text throws.
        StringBuilder sb = new StringBuilder(iText.length());
        for (int i = 0; i < iText.length(); i++)
        {
            char c = iText.charAt(i);
            sb.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Escapes the HTML special characters; null gives the empty string.
     */
    public static String encode2HTML(String iText)
    {
        if (iText == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(iText.length());
        for (int i = 0; i < iText.length(); i++)
        {
            char c = iText.charAt(i);
            // Both kinds of quote are escaped, so the text can sit inside an attribute quoted
            // either way.
            switch (c)
            {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a script element loading a class path resource, once per request.
     */
    @SuppressWarnings("unchecked")
    public static void includeJavaScript(HttpServletRequest iRequest, HttpServletResponse iResponse, String iResourcePath)
            throws IOException
    {
        Set<String> included = (Set<String>) iRequest.getAttribute(INCLUDED_SCRIPTS);
        if (included == null)
        {
            included = new HashSet<String>();
            iRequest.setAttribute(INCLUDED_SCRIPTS, included);
        }
        // add returns false for a path already written, so a second include in the same request
        // writes nothing.
        if (included.add(iResourcePath))
        {
            String url = OpenSuitUrlBuilder.createResourceUrl(iRequest, iResourcePath, "text/javascript")
                    .toUrl(iResponse.getCharacterEncoding(), true);
            // The tag goes to the response writer, so the response must not already have used
            // getOutputStream.
            iResponse.getWriter().println("<script type='text/javascript' src='" + url + "'></script>");
        }
    }

    /**
     * Includes one of the framework's own scripts (see {@link #BASE_JS_PATH}).
     */
    public static void includeBaseJavaScript(HttpServletRequest iRequest, HttpServletResponse iResponse, String iName)
            throws IOException
    {
        includeJavaScript(iRequest, iResponse, BASE_JS_PATH + iName);
    }
}
