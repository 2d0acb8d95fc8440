package org.ow2.opensuit.xml.base.msg;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * Localized messages read from a resource bundle: one properties file per language
 * (<code>&lt;bundle&gt;_&lt;language&gt;.properties</code>), with no fallback to the JVM's default
 * locale, so that a key missing in a language shows.
 */
@XmlDoc("Provides localized messages from a resource bundle (one properties file per language).")
@XmlElement
public class MessageProvider {

    /**
     * Loads only properties files and skips the default-locale fallback. The base file without a
     * language suffix is still a parent, so a key missing in 'fr' can come from it.
     */
    private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    @XmlDoc("The provider name, used by the message(key, provider) function.")
    @XmlAttribute(name = "Name")
    private String name;

    @XmlDoc("The resource bundle base name, from the class path (ex: 'com.foo.messages').")
    @XmlAttribute(name = "Bundle")
    private String bundle;

    public String getName() {
        return name;
    }

    private ResourceBundle getBundle(Locale locale) {
        // ResourceBundle caches bundles per base name, locale and loader, so repeated calls do not
        // reread the files.
        return ResourceBundle.getBundle(bundle, locale, getClass().getClassLoader(), NO_FALLBACK);
    }

    /**
     * The message for the key in the locale, formatted with MessageFormat when args are given;
     * throws MissingResourceException when the key or the bundle is missing.
     */
    public String getMessage(Locale locale, String key, Object[] args) {
        String message = getBundle(locale).getString(key);
        // Null args returns the raw text. With args, a single quote escapes: "it''s {0}" with
        // {"x"} gives "it's x".
        return args == null ? message : MessageFormat.format(message, args);
    }

    /**
     * False when the message is null; throws MissingResourceException when it is missing.
     */
    public boolean checkMessage(Locale locale, String key) {
        return getBundle(locale).getString(key) != null;
    }

    /**
     * The keys that match the pattern in the locale, at most max of them, in a list the caller may
     * change.
     */
    public List<String> getMatchingKeys(Locale locale, Pattern pattern, int max) {
        List<String> keys = new ArrayList<String>();
        Enumeration<String> allKeys = getBundle(locale).getKeys();
        // Stops after max matches; max of 0 or less gives an empty list. getKeys has no defined
        // order and includes parent keys. matches() needs the whole key: 'menu\..*' matches
        // 'menu.open' but not 'menu'.
        while (allKeys.hasMoreElements() && keys.size() < max) {
            String key = allKeys.nextElement();
            if (pattern.matcher(key).matches()) {
                keys.add(key);
            }
        }
        return keys;
    }
}
