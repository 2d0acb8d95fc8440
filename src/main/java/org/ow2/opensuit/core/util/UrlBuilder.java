package org.ow2.opensuit.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a URL from a request URI and parameters.
 */
public class UrlBuilder
{
    private String requestUri;

    /**
     * The map keeps parameters in first-insertion order in the URL. Setting an existing name again
     * keeps its place.
     */
    private LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

    public UrlBuilder(String iRequestUri)
    {
        requestUri = iRequestUri;
    }

    public String getRequestUri()
    {
        return requestUri;
    }

    /**
     * Sets a parameter; a null value removes it.
     */
    public void setParameter(String iName, String iValue)
    {
        if (iValue == null)
        {
            parameters.remove(iName);
        }
        else
        {
            parameters.put(iName, iValue);
        }
    }

    /**
     * Returns the URL with its parameters encoded in the charset (UTF-8 when null), and with
     * '&amp;' as separator when encodeHtml is true.
     */
    public String toUrl(String iCharset, boolean iEncodeHtml) throws UnsupportedEncodingException
    {
        String charset = iCharset == null ? "UTF-8" : iCharset;
        StringBuilder sb = new StringBuilder(getRequestUri());
        char sep = '?';
        for (Map.Entry<String, String> param : parameters.entrySet())
        {
            // The first parameter gets '?' and the rest get the separator. For example, a=1 and
            // b=2 give uri?a=1&b=2.
            sb.append(sep == '?' ? "?" : (iEncodeHtml ? "&amp;" : "&"));
            sep = '&';
            // URLEncoder turns a space into '+', e.g. "a b" becomes "a+b".
            sb.append(URLEncoder.encode(param.getKey(), charset)).append('=');
            sb.append(URLEncoder.encode(param.getValue(), charset));
        }
        return sb.toString();
    }
}
