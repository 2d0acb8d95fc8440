/*
 * Declares one named bean tied to a servlet scope and supplies its instance on demand. initialize
 * resolves the class name once and checks for a public no-argument constructor, recording errors
 * or warnings instead of throwing. getType and getGenericType expose the resolved class. getObject
 * looks the instance up in the chosen scope and creates and stores it on first use, so it relies
 * on initialize having resolved the class.
 */
package org.ow2.opensuit.xml.base.binding;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.session.OpenSuitSession;
import org.ow2.opensuit.xml.base.enums.Scope;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * A Java bean (instance of class with public default constructor and public
 * getter and setter methods) declaration, with its life scope.
 */
@XmlDoc("A Java bean declaration.<br/>This is a class with public default constructor and public getter and setter methods.")
@XmlElement
public class Bean implements IInitializable {

	/**
	 * The empty parameter-type array makes getConstructor look up the public no-argument
	 * constructor.
	 */
	private static Class<?>[] DEFAULT_CONSTR = new Class[0];

	@XmlDoc("The bean name.")
	@XmlAttribute(name = "Name")
	private String name;

	@XmlDoc("The life scope of the bean.<br/>Defines when the bean should be instantiated and destroyed.")
	@XmlAttribute(name = "LifeScope")
	private Scope lifeScope;

	@XmlDoc("The bean class. Should have a public default constructor if you expect the presentation layer to instantiate it.")
	@XmlAttribute(name = "Class")
	private String className;

	/**
	 * Resolved from className in initialize. It stays null when the class cannot be loaded, and
	 * getType then throws UnresolvedBeanError.
	 */
	private Class<?> _class;

	/*
	 * Initialization.
	 */

	public void initialize(IInitializationSupport initSupport, Object additionalSupport) {

		try {
			_class = Class.forName(className);
		} catch (ClassNotFoundException e) {
			initSupport.addValidationMessage(this, "Class", IInitializationSupport.ERROR, "Bean class '" + className
					+ "' not found.");
		}

		// Check if instanciable by default constructor.
		if (_class != null) {
			try {
				// A failure here is only a warning: the class still serves for typing, but
				// newInstance in getObject would fail at request time.
				_class.getConstructor(DEFAULT_CONSTR);
			} catch (Exception e) {
				initSupport.addValidationMessage(this, "Class", IInitializationSupport.WARNING, "Bean class '"
						+ className + "' has no default constructor. Won't be able to instantiate.");
			}
		}
	}

	public String getName() {
		return name;
	}

	public Type getGenericType() throws IBeanProvider.UnresolvedBeanError {
		return getType();
	}

	public Class<?> getType() throws IBeanProvider.UnresolvedBeanError {
		if (_class == null) {
			throw new IBeanProvider.UnresolvedBeanError();
		}
		return _class;
	}

	public Object getObject(HttpServletRequest iRequest) throws Exception {
		Object obj = null;
		// Looks the bean up by name in the store for its scope. Application scope is reached
		// through the request's session, and HttpServletRequest.getSession() creates a session if
		// none exists.
		if (lifeScope == Scope.Request) {
			obj = iRequest.getAttribute(getName());
		} else if (lifeScope == Scope.Session) {
			obj = iRequest.getSession().getAttribute(getName());
		} else if (lifeScope == Scope.Application) {
			obj = iRequest.getSession().getServletContext().getAttribute(getName());
		} else if (lifeScope == Scope.PageContext) {
			OpenSuitSession session = OpenSuitSession.getSession(iRequest);
			obj = session.getCurrentPageContext().getAttribute(getName());
		}

		// On the first call within a scope the class is instantiated and stored, and later calls
		// in that scope return the same instance. If lifeScope matches none of the four branches,
		// a new object is created on every call and is never stored.
		if (obj == null) {
			obj = _class.newInstance();
			// Put it in the scope if there is one.
			if (lifeScope == Scope.Request) {
				iRequest.setAttribute(getName(), obj);
			} else if (lifeScope == Scope.Session) {
				iRequest.getSession().setAttribute(getName(), obj);
			} else if (lifeScope == Scope.Application) {
				iRequest.getSession().getServletContext().setAttribute(getName(), obj);
			} else if (lifeScope == Scope.PageContext) {
				OpenSuitSession session = OpenSuitSession.getSession(iRequest);
				session.getCurrentPageContext().setAttribute(getName(), obj);
			}
		}
		return obj;
	}

	@Override
	public String toString() {
		return "Bean '" + name + "' (" + className + ")";
	}
}
