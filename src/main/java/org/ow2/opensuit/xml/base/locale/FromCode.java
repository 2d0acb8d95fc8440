/*
 * Supplies the end user's locale by evaluating a configured expression that must yield
 * java.util.Locale; initialize checks that type, and getLocale evaluates it per request.
 */
package org.ow2.opensuit.xml.base.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

@XmlDoc("This component defines how to retrieve the end user's locale from code (bean).")
@XmlElement
public class FromCode implements ILocaleSelector, IInitializable {

    @XmlDoc("Defines the binding to retrieve the locale. Expected type is java.utils.Locale.")
    @XmlChild(direct = false, name = "Locale")
    private Expression locale;

    public FromCode() {
    }

    public void initialize(IInitializationSupport initSupport,
                           Object additionalSupport) {

        if (initSupport.initialize(locale)) {
            // Exact class equality is required, so an expression declared with a wider type such
            // as Object is rejected.
            if (!Locale.class.equals(locale.getType())) {
                initSupport.addValidationMessage(this, "Locale", IInitializationSupport.ERROR,
                        "Expression " + locale + " has invalid type: java.util.Locale expected.");
            }
        }

    }

    public Locale getLocale(HttpServletRequest iRequest) {
        try {
            // Any exception thrown by the expression, including a ClassCastException from a wrong
            // runtime type, is swallowed, and the method then returns null.
            return (Locale) locale.invoke(iRequest);
        } catch (Exception e) {
            return null;
        }
    }

}
