package org.ow2.opensuit.core.impl.j2ee;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ow2.opensuit.xml.interfaces.IOpenSuitInstContext;
import org.ow2.opensuit.xml.interfaces.IRequestProcessor;
import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * Default implementation of a generic J2EE servlet that serves open SUIT content.
 * <p>
 * This implementation : 
 * <ul>
 * <li>Uses an open SUIT XML model file whose path is passed as the servlet init parameter <code>xml</code></li>.
 * <li>Uses a default XML Model Instantiation Validator that checks resource existence inside the servlet's Web Application context.</li>
 * <li>Delegates service to the processor built by the instantiation of the XML document root node.</li>
 * <li>Renders init errors and stack traces in the servlet's charset (UTF-8 unless set by the <code>encoding</code> init parameter).</li>
 * </ul>
 * 
 */
public class OpenSuitServlet extends HttpServlet {
     
	private static Log logger = LogFactory.getLog(OpenSuitServlet.class);
	private static final long serialVersionUID = 1L;
    /**
     * Default charset; init replaces it only when the encoding init parameter names a charset this
     * JVM supports.
     */
    private String _charset = "UTF-8";
    /**
     * Holds any exception thrown during init. init never rethrows, so the servlet stays deployed
     * and service() shows this exception on an error page instead.
     */
    private Exception _initException;
    private XmlInstantiator _doc;
    /**
     * Set only when the model root is an IRequestProcessor. In every other case it stays null, and
     * service() then renders the init error page.
     */
    private IRequestProcessor _reqProc;
	
    /**
     * Inits the Servlet from XML model, and some servlet setup stuff from init params:
     * <ul>
     * <li><code>encoding</code> : the character encoding used by the servlet to render its messages.</li>
     * <li><code>xml</code> : the open SUIT XML document path inside the Web Application.</li>
     * </ul>
     * Inits the XML model from the open SUIT XML document with a default XML model initialization validator {@link J2EEValidator}.<br>
     * Sets the root node of XML model, cast into an {@link IRequestProcessor}, as IRequestProcessor that will be used to process requests.
     */
    public void init() throws ServletException {
        try {
            if (getInitParameter("encoding") != null) {
                try {
                    // Called only to validate the name. An unsupported or illegal name throws, so
                    // _charset keeps "UTF-8" and init goes on after logging.
                    Charset.forName(getInitParameter("encoding"));
                    _charset = getInitParameter("encoding");
                } catch (Exception e) {
                	logger.error(" --> Warning: encoding charset '" + getInitParameter("encoding") + "' not found.",e);
                }
            }
            
            String xmlfile = getInitParameter("xml");
            if (xmlfile == null) {
                throw new ServletException("Init Parameter 'xml' unspecified.");
            }
            URL url = getServletContext().getResource(xmlfile);
            if (url == null) {
            	throw new ServletException("xml file '" + xmlfile + "' not found.");            	
            }
            IOpenSuitInstContext validSupport = new J2EEValidator(getServletContext());
            _doc = XmlInstantiator.instantiate(url, validSupport);
            // Messages are collected into a string so that an empty dump can choose the
            // "successfully" log line.
            StringWriter messages = new StringWriter();
            // dump warnings and errors (level 3)
            _doc.dumpMessages(IInitializationSupport.WARNING,new PrintWriter(messages));
            if (messages.getBuffer().length()==0) {
            	logger.info("Initialized open SUIT '" + xmlfile + "' successfully.");        		
            } else {
            	logger.info("Initialized open SUIT '" + xmlfile + "' with messages:");
            	logger.info(messages.toString());
            }
            // A null or wrongly typed root is only logged. No exception is stored and _reqProc
            // stays null, so requests still get the init error page.
            if (_doc.getRoot() == null) {
                logger.error(" --> web site root node instantiated from '" + xmlfile + "' is null.");  
            } else if (!(_doc.getRoot() instanceof IRequestProcessor)) {
                logger.error(" --> web site root node instantiated from '" + xmlfile + "' is not a IRequestProcessor: " + _doc.getRoot().getClass().getName());              	
            } else {
                _reqProc = (IRequestProcessor) _doc.getRoot();
            }
        } catch (Exception e) {
            // This also catches the ServletExceptions thrown above for a missing or unknown xml
            // file. Those cases reach clients through service() rather than failing deployment.
            _initException = e;
            logger.error("Error while initializing.", e);
        }
    }
    
    /**
     * Returns the servlet's charset character encoding, either the default UTF-8 or the value as specifed by the <code>encoding</code> servlet's init-param.
     * @return the character encoding
     */
    private String getCharSet() {
        return _charset;
    }
    
	/**
	 * Just delegates to this servlet's request processor built by XML model instantiation.
	 * In case of error caught, renders an HTML error page with stack traces.
	 */
	public void service(HttpServletRequest iRequest, HttpServletResponse iResponse) throws ServletException, IOException {
        // Both checks are needed, because init can finish without an exception yet leave _reqProc
        // null.
        if (_initException != null || _reqProc == null) {
            renderInitErrors(iRequest, iResponse);
        } else {
            try {
                _reqProc.service(iRequest, iResponse);               
            } catch (IOException ioe) {
            	// IOExceptions go to the container unchanged. Every other Throwable, including
            	// Errors, becomes an HTML stack page.
            	throw ioe;
            } catch (Throwable t) {
                renderStackPage(iRequest, iResponse, t);
            }
        }		
	}
    
	/**
	 * Renders initialization errors, which can be either XML model init messages or servlet's init Exception.
	 * @param iRequest the request
	 * @param iResponse the response
	 * @throws IOException if sth went wrong when writing on the response output stream.
	 */
    private void renderInitErrors(HttpServletRequest iRequest, HttpServletResponse iResponse) throws IOException {
        // Bytes are encoded in the same charset that the meta tag declares. No Content-Type header
        // is set here, so the meta tag is the only charset declaration.
        Writer htmlWriter = new OutputStreamWriter(iResponse.getOutputStream(), getCharSet());
        htmlWriter.write("<html>\n");
        htmlWriter.write("<head>\n");
        htmlWriter.write("<title>Initialization Errors</title>\n");
        htmlWriter.write("<meta http-equiv='content-type' content='text/html;charset=" + getCharSet() + "'>\n");
        htmlWriter.write("</head>\n");
        htmlWriter.write("<body>\n");
        // If a root exists but has no level-1 messages, neither headline is written and only the
        // exception, if any, is shown.
        if (_doc == null || _doc.getRoot() == null) {
            htmlWriter.write("<h1>Web Site Model not initialized.</h1>\n");
        } else if (_doc.hasMessages(IInitializationSupport.ERROR)) {
            htmlWriter.write("<h1>Web Site Model has errors.</h1>\n");
            htmlWriter.write("<pre>\n"); //$NON-NLS-1$
            // Level 1 dumps errors only. init logged level 3, which covers warnings and errors.
            _doc.dumpMessages(IInitializationSupport.ERROR,new PrintWriter(htmlWriter));            
            htmlWriter.write("</pre>\n"); //$NON-NLS-1$
        }
        if (_initException != null) {        	
           renderStack(iRequest, iResponse, htmlWriter, _initException);
        }
        htmlWriter.write("</body>"); //$NON-NLS-1$
        htmlWriter.write("</html>"); //$NON-NLS-1$
        htmlWriter.flush();     	
    }
    
    /**
     * Renders a stack trace page for an uncaught exception thrown by the request processor.
     * @param iRequest the request
     * @param iResponse the response
     * @param iThrowable the uncaught exception
     * @throws IOException if sth went wrong when writing on the response output stream.
     */
	private void renderStackPage(HttpServletRequest iRequest, HttpServletResponse iResponse, Throwable iThrowable) throws IOException {
		iResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		Writer htmlWriter = new OutputStreamWriter(iResponse.getOutputStream(),getCharSet()); 
		htmlWriter.write("<html>\n"); //$NON-NLS-1$
		htmlWriter.write("<head>\n"); //$NON-NLS-1$
		htmlWriter.write("<title>Error</title>\n"); //$NON-NLS-1$
		htmlWriter.write("<meta http-equiv='content-type' content='text/html;charset=" + getCharSet() + "'>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		htmlWriter.write("</head>\n"); //$NON-NLS-1$
		htmlWriter.write("<body bgcolor='#FFFFFF' style='font-family: Verdana' text='#192c8f'>\n"); //$NON-NLS-1$ 
		renderStack(iRequest, iResponse, htmlWriter, iThrowable);
		htmlWriter.write("</body>\n"); //$NON-NLS-1$
		htmlWriter.write("</html>\n"); //$NON-NLS-1$
		htmlWriter.flush();       
	}
	
	/**
	 * Writes a headline from the message, then the top frame, then a trimmed frame list, then the
	 * full trace in a hidden block. All text taken from the throwable is escaped.
	 */
	private void renderStack(HttpServletRequest iRequest, HttpServletResponse iResponse, Writer writer, Throwable e) throws IOException {
		// Render error properties
		writer.write("<h3 style='color: #990000;'>" + escapeHtml(e.getMessage() == null ? e.getClass()
		        .getName() : e.getMessage()) + "</h3>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		writer.write("Exception type : " + escapeHtml(e.getClass().getName()) + "<BR>\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// See in which method it was thrown
		StringWriter stackInString = new StringWriter();
		PrintWriter print = new PrintWriter(stackInString);
		e.printStackTrace(print);
		print.close();
		// Splits on "\n" only. A trailing "\r" from Windows line separators is removed by the trim
		// below.
		StringTokenizer tokens = new StringTokenizer(stackInString.toString(), "\n"); //$NON-NLS-1$
		if (tokens.hasMoreElements()) {
		    // The first line is the throwable's own summary, which the headline above already
		    // covers.
		    tokens.nextElement(); // skip the first line
		}
		while (tokens.hasMoreElements()) {
		    String token = tokens.nextToken().trim();
		    // The first "at " line is the top frame. "Caused by" and "... n more" lines never
		    // start with "at ", so they are skipped.
		    if (token.startsWith("at ")) { //$NON-NLS-1$
		        token = token.substring(3);
		        writer.write("Exception thrown in :<BR><A style='color: #990000;'>" + escapeHtml(token) + "</A>\n<P>"); //$NON-NLS-1$ //$NON-NLS-2$
		        break;
		    }
		}
		
		// Render the stack trace in bullet points
		tokens = new StringTokenizer(stackInString.toString(), "\n"); //$NON-NLS-1$
		writer.write("Stack trace :<BR><UL>\n"); //$NON-NLS-1$
		if (tokens.hasMoreElements()) {
		    tokens.nextElement(); // skip the first line
		}
		while (tokens.hasMoreElements()) {
			String token = tokens.nextToken().trim();
			if (token.startsWith("at ")) { //$NON-NLS-1$
				token = token.substring(3);
				// The list stops at the first reflective call or HttpServlet.service frame. If
				// neither frame appears, every "at " line is listed, including those of chained
				// causes.
				if (token.indexOf("java.lang.reflect.Method.invoke") >= 0 || token.indexOf("javax.servlet.http.HttpServlet.service") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
	                break;
				}
				writer.write("<LI>" + escapeHtml(token) + "</LI>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		writer.write("</UL>\n"); //$NON-NLS-1$
		
		// Render the full stack trace
		writer.write("<A style='text-decoration: underline; cursor: hand;' onClick='stack.style.visibility=\"visible\";'>Show Full Stack</A><BR>\n"); //$NON-NLS-1$
		writer.write("<PRE id=stack style='visibility: hidden;'>\n"); //$NON-NLS-1$
		writer.write(escapeHtml(stackInString.toString()));
		writer.write("\n</PRE>\n"); //$NON-NLS-1$
		// Only the writer is flushed. The response stream is not closed here.
		writer.flush();
	}

	/**
	 * Null passes through as null. Quotes are escaped too, so the output also fits attribute
	 * values. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
    
    /**
     * The {@link IOpenSuitInstContext} implementation used by the servlet to validate its open SUIT model during instantiation.
     * It stores the web application context ({@link ServletContext}) used to check if resources referenced in the model exist in the web application. 
     */
    public static class J2EEValidator implements IOpenSuitInstContext {

        private ServletContext _ctx;
                
        /**
         * Builds J2EE validator with the servlet context.
         * @param iServletContext the servlet context.
         */
        public J2EEValidator(ServletContext iServletContext) {
            _ctx = iServletContext;
        }
        
        /* (non-Javadoc)
         * @see org.ow2.opensuit.xml.interfaces.IOpenSuitInstContext#getAncestor(java.lang.Class)
         */
        public Object getAncestor(Class type) {
            // Matches ServletContext and every supertype of it. For example,
            // getAncestor(Object.class) also returns the context.
            if (type.isAssignableFrom(ServletContext.class)) {
                return _ctx;
            } else {
                return null;
            }
        }        
        
        /**
         * Checks if a resource, given its context local path, if it exists in the servlet's Web Application context.
         * @param iResourcePath the resource local path.
         * @return true if the resource exists inside the servlet's Web Application context.
         */
        public boolean checkResource(String iResourcePath) {
            // Without a context, every resource counts as existing, so validation cannot fail on
            // missing files.
            if (_ctx == null) {
                return true;
            }
            if (iResourcePath == null) {
                return true;
            }
            // Relative paths are made context-relative: "img/a.png" is checked as "/img/a.png".
            if (!iResourcePath.startsWith("/")) { //$NON-NLS-1$
                iResourcePath = "/" + iResourcePath; //$NON-NLS-1$
            }
            try {
                if (_ctx.getResource(iResourcePath) != null) {
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e) {
                return false;
            }
        }

        /**
         * Gets the servlet's web application Servlet context.
         * @return the servlet context
         */
        public ServletContext getServletContext() {
            return _ctx;
        }
    }	
}
