/*
 * Serves one page as a complete HTML document built from its views. render sets the content type
 * from the session's charset, runs preRender on every view before any view renders, then lets each
 * view write into an in-memory buffer through a response wrapper. Only after the closing tags does
 * the buffered text go to the real response's writer.
 */
package org.ow2.opensuit.xml.base.page;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.ow2.opensuit.core.session.OpenSuitSession;
import org.ow2.opensuit.xml.base.html.IView;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * A page: one HTML document made of its views.
 */
@XmlDoc("A page, made of views.")
@XmlElement
public class Page implements IPage {

    @XmlDoc("The page path, starting with '/'.")
    @XmlAttribute(name = "Path")
    private String path;

    @XmlDoc("The views of the page, rendered in order.")
    @XmlChildren(name = "Views", minOccurs = 0)
    private IView[] views;

    public String getPath() {
        return path;
    }

    /**
     * Renders the views in the session's charset, after preRender of each. The document is
     * written once complete, so that a failing view leaves the response untouched.
     */
    public void render(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String charSet = OpenSuitSession.getSession(request).getLocaleConfig().getCharSet();
        // The charset is set before the real response's writer is obtained, since the servlet
        // container fixes the writer's encoding when getWriter is first called.
        response.setContentType("text/html;charset=" + charSet);
        StringWriter html = new StringWriter();
        final PrintWriter writer = new PrintWriter(html);
        // Views write through the response they receive; this wrapper hands them the buffer's
        // writer while every other response call passes on to the real response.
        HttpServletResponse bufferedResponse = new HttpServletResponseWrapper(response) {
            public PrintWriter getWriter() {
                return writer;
            }
        };
        // views is null when the Views child is absent (minOccurs 0), so both loops guard against
        // it.
        if (views != null) {
            for (IView view : views) {
                view.preRender(request);
            }
        }
        writer.println("<html>");
        writer.println("<head><meta http-equiv='content-type' content='text/html;charset=" + charSet + "'></head>");
        writer.println("<body>");
        if (views != null) {
            for (IView view : views) {
                view.render(request, bufferedResponse);
            }
        }
        writer.println("</body>");
        writer.println("</html>");
        // Flushing pushes anything held in the PrintWriter into the StringWriter before its text
        // is copied out.
        writer.flush();
        response.getWriter().write(html.toString());
    }
}
