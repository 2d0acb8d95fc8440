package org.ow2.opensuit.xml.interfaces;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The root of a model served by the servlet: it answers every request.
 */
public interface IRequestProcessor {

    /**
     * Any exception is left to the servlet that calls this.
     */
    public void service(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception;
}
