package org.ow2.opensuit.core.impl.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.ow2.opensuit.xml.interfaces.IOpenSuitInstContext;
import org.ow2.opensuit.xmlmap.XmlInstantiator;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.xml.sax.SAXException;

/**
 * 
 * Open SUIT configuration validator main.
 * <p>
 * Validates an open SUIT XML file against a local web application folder.<br>
 * The web application folder should contain a <code>WEB-INF</code> subfolder (a warning is printed otherwise).
 * <ul>
 * <li>Creates a dummy test J2EE servlet context over the web application folder</li>
 * <li>Uses this dummy ServletContext in an {@link IOpenSuitInstContext}
 * to instantiate the XML model from the XML file, then dumps the instantiation messages</li>
 * </ul>
 * Command line parameters are : [xml file] [local web app folder] {[error level]}<br>
 * Error level is optionnal and as valid values [e]rror, [w]arning, [i]nfo, with warning value when unspecified.
 */
public class Validator {
 
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: Validator <xml> <root web app> [<level>]");
            return;
        }
        
        String xmlFileName = args[0];
        String webRootDirName = args[1];
        String level = args.length > 2 ? args[2] : "w";
        // message dump levels: 1 = error, 3 = warning, 5 = info
        int dumpLevel = IInitializationSupport.WARNING;
        // Only the first letter is read, in either case. Any other value, including "w" or
        // something unknown, gives level 3.
        if (level.startsWith("e") || level.startsWith("E")) {
            dumpLevel = IInitializationSupport.ERROR;
        } else if (level.startsWith("i") || level.startsWith("I")) {
            dumpLevel = IInitializationSupport.INFO;
        }

        File xmlFile = new File(xmlFileName);
        if (!xmlFile.exists()) {
            System.err.println("xml file [" + xmlFileName + "] not found.");
            return;
        }
        File webRootDir = new File(webRootDirName);
        // Only existence is checked, so a plain file passes here.
        if (!webRootDir.exists() ) {
            System.err.println("Web App Root directory [" + webRootDirName + "] not found.");
            return;
        }
        File webInfDir = new File(webRootDir,"WEB-INF");
        // A missing WEB-INF only warns; validation still runs.
        if (!webInfDir.exists()) {
            System.err.println("Warning: Directory [" + webRootDirName + "] doesn't look like a Web App Root directory (no WEB-INF found).");
        }
        System.out.println("Validating open SUIT XML: " + xmlFileName);
        // The URL is built from the file itself, so it is right on every system.
        String urlStr = xmlFile.toURI().toString();
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            System.err.println("Error while building xml file url [" + urlStr + "].");
            e.printStackTrace(System.err);
            return;
        }
        try {
            XmlInstantiator doc = instantiate(url,webRootDir);
            System.out.println(" --> XML Model instantiation done.");
            // The label follows the same 1/3/5 mapping as dumpLevel.
            System.out.println("Dumping messages (" + (dumpLevel == IInitializationSupport.ERROR ? "error" : (dumpLevel == IInitializationSupport.WARNING) ? "warning":"info") + "):");
            doc.dumpMessages(dumpLevel,
                new PrintWriter(System.out));
        } catch (Exception e) {
            // Failures are reported on stderr only. main returns normally on every path.
            System.err.println("Error while instantiating xml model.");
            e.printStackTrace(System.err);
            return;            
        }
    }

    /**
     * Instantiates an XmlInstantiator from the URL of a webapp XML content, and a Webapp Root directory.
     *  
     * @param iXmlFile URL of the XML content
     * @param iWebRootDir directory on the local disk 
     * @return created document
     * @throws IOException if an I/O error has occured during URL fetching.
     * @throws SAXException if some XML error has occured.
     * @throws ParserConfigurationException if a parser error has occured.
     * @throws FactoryConfigurationError if a SAX factory configuration error has occured. 
     */
    public static XmlInstantiator instantiate(URL iXmlFile, File iWebRootDir) throws IOException, SAXException, ParserConfigurationException, FactoryConfigurationError {
        // This is the nested J2EEValidator below, backed by a folder on disk, not the servlet's
        // class.
        IOpenSuitInstContext validSupport = new J2EEValidator(iWebRootDir);
        return XmlInstantiator.instantiate(iXmlFile,validSupport);
    }
    
    
    /**
     * Same resource rules as the servlet's validator, but resources resolve against a local folder
     * through J2EEServletContext.
     */
    public static class J2EEValidator implements IOpenSuitInstContext {

        private ServletContext _ctx;
        
        public J2EEValidator(File iWebRoot) {
            _ctx = new J2EEServletContext(iWebRoot);
        }
        
        public ServletContext getServletContext() {
            return _ctx;
        }

        public Object getAncestor(Class type) {
            if (type.isAssignableFrom(ServletContext.class)) {
                return _ctx;
            } else {
                return null;
            }
        }        
        public boolean checkResource(String iResourcePath) {
            if (_ctx == null) {
                return true;
            }
            if (iResourcePath == null) {
                return true;
            }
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
    }
    
    /**
     * A minimal ServletContext over a directory. Attributes are held in memory and resources come
     * from disk. Most other members return null or 0.
     */
    public static class J2EEServletContext implements ServletContext {
        
        File webRootDir;
        
        /**
         * Hashtable rejects null keys and values, so setAttribute with either null throws
         * NullPointerException.
         */
        Hashtable<String, Object> attributes = new Hashtable<String, Object>();
        
        public J2EEServletContext(File webRootDir) {
            this.webRootDir = webRootDir;
        }
        
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        public Enumeration getAttributeNames() {
            return attributes.keys();
        }

        public void removeAttribute(String name) {
            attributes.remove(name);
        }

        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        public ServletContext getContext(String name) {
            return null;
        }

        public String getInitParameter(String name) {
            // Init parameters come from system properties with a "servlet." prefix:
            // getInitParameter("xml") reads -Dservlet.xml.
            return System.getProperty("servlet." + name);
        }

        public Enumeration getInitParameterNames() {
            // Returns null, not an empty enumeration.
            return null;
        }

        public int getMajorVersion() {
            return 0;
        }

        public String getMimeType(String ext) {
            return null;
        }

        public int getMinorVersion() {
            return 0;
        }

        public RequestDispatcher getNamedDispatcher(String name) {
            return null;
        }

        public RequestDispatcher getRequestDispatcher(String path) {
            return null;
        }

        public String getRealPath(String path) {
            // The path is appended directly to the root, so it must start with "/". With root
            // C:\web, "/img/a.png" gives "C:\web\img\a.png", but "a.png" gives "C:\weba.png".
            if (File.separatorChar == '\\') {
                path = path.replace('/','\\');
            }
            return webRootDir.getAbsolutePath() + path;
        }

        public java.net.URL getResource(String path) throws MalformedURLException {
            // Existence on disk alone decides the result, and checkResource relies on that.
            File f = new File(getRealPath(path));
            if (f.exists()) {
                return f.toURL();
            } else {
                return null;
            }
        }

        public InputStream getResourceAsStream(String path) {
            try {
                // The caller owns the returned stream and must close it.
                return new FileInputStream(getRealPath(path));
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        public Set getResourcePaths(String path) {
            // The directory is resolved before the trailing "/" is added. Entries follow the
            // servlet convention: listing "/img" yields "/img/a.png" and "/img/sub/".
            File dir = new File(getRealPath(path));
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            // Returns null both for a missing path and for a path that is not a directory.
            if (!dir.exists()) {
                return null;
            }
            if (!dir.isDirectory()) {
                return null;
            } else {
                File[] files = dir.listFiles();
                Set ret = new HashSet();
                for (File f : files) {
                    if (f.isDirectory()) {
                        ret.add(path + f.getName() + "/");
                    } else {
                        ret.add(path + f.getName());
                    }            
                }
                return ret;
            }
        }

        public String getServerInfo() {
            return null;
        }

        public Servlet getServlet(String name) throws ServletException {
            return null;
        }

        public String getServletContextName() {
            return null;
        }

        public Enumeration getServletNames() {
            return null;
        }

        public Enumeration getServlets() {
            return null;
        }

        /**
         * The message is dropped; only the stack trace goes to stderr.
         */
        public void log(Exception exception, String message) {
            exception.printStackTrace();
        }

        public void log(String message, Throwable throwable) {
            throwable.printStackTrace();
        }

        public void log(String message) {
            System.out.println("J2EEServletContext - log: " + message);
        }
        
    }    
   
}
