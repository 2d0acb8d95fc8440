/*
 * Holds the locale settings for one language: its Locale, its character set name and six date,
 * time and date-time formats for input and output. initialize must be called before the getters,
 * because it builds the Locale and every DateFormat from the XML attributes and reports invalid
 * patterns or charsets as validation errors. When an input format is not configured, the matching
 * output format object is reused, and unconfigured output formats fall back to the medium style of
 * the configured locale.
 */
package org.ow2.opensuit.xml.base.locale;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.ow2.opensuit.core.session.ILocaleConfig;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

@XmlDoc("Component that defines locale specific settings.")
@XmlElement
public class LocaleConfig implements ILocaleConfig, IInitializable {

    @XmlDoc("Language code (ex: 'en', 'fr', ...)")
    @XmlAttribute(name="Language")
    private String language;

    @XmlDoc("Country code (ex: 'us', 'uk', ...)")
    @XmlAttribute(name="Country",required=false)
    private String country;

    /**
     * Only checked for validity in initialize; the name is returned unchanged by getCharSet and
     * never converted to a Charset here.
     */
    @XmlDoc("Character encoding to use with this language.")
    @XmlAttribute(name = "CharSet", required = false)
    private String charSet="iso-8859-1";

    @XmlDoc("The date output format (see java.text.SimpleDateFormat).")
    @XmlAttribute(name="DateOutputFormat",required=false)
    private String dateOutputFormat;

    @XmlDoc("The date input format (see java.text.SimpleDateFormat).")
    @XmlAttribute(name="DateInputFormat",required=false)
    private String dateInputFormat;

    @XmlDoc("The time output format (see java.text.SimpleDateFormat).")
    @XmlAttribute(name="TimeOutputFormat",required=false)
    private String timeOutputFormat;

    @XmlDoc("The time input format (see java.text.SimpleDateFormat).")
    @XmlAttribute(name="TimeInputFormat",required=false)
    private String timeInputFormat;

    @XmlDoc("The date and time output format (see java.text.SimpleDateFormat).")
    @XmlAttribute(name="DateTimeOutputFormat",required=false)
    private String dateTimeOutputFormat;

    @XmlDoc("The date and time input format (see java.text.SimpleDateFormat).")
    @XmlAttribute(name="DateTimeInputFormat",required=false)
    private String dateTimeInputFormat;

    /**
     * Derived fields, all null until initialize runs.
     */
    private Locale locale;
    private DateFormat _dateOutputFormat;
    private DateFormat _dateInputFormat;
    private DateFormat _timeOutputFormat;
    private DateFormat _timeInputFormat;
    private DateFormat _dateTimeOutputFormat;
    private DateFormat _dateTimeInputFormat;
	
    public LocaleConfig() {
    }

    public void initialize(IInitializationSupport initSupport,
                           Object additionalSupport) {

        // For example, Language "fr" with Country "ca" gives Locale("fr","ca"); with no Country,
        // the Locale carries only the language.
        locale=country==null ? new Locale(language) : new Locale(language,country);

        if (dateOutputFormat!=null)
            try {
                // A custom pattern is parsed by SimpleDateFormat with the JVM default locale; only
                // the fallbacks below use the configured locale. An invalid pattern leaves the
                // field null and records an error.
                _dateOutputFormat=new SimpleDateFormat(dateOutputFormat);
            } catch (IllegalArgumentException e) {
                initSupport.addValidationMessage(this,"DateOutputFormat",IInitializationSupport.ERROR,"Invalid Date Output Format: '"+dateOutputFormat+"'");
             }
        else
            _dateOutputFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);

        if (dateInputFormat!=null)
            try {
                // When no input pattern is given, the input format is the same object as the
                // output format, so the two share one instance.
                _dateInputFormat=new SimpleDateFormat(dateInputFormat);
            } catch (IllegalArgumentException e) {
                initSupport.addValidationMessage(this,"DateInputFormat",IInitializationSupport.ERROR,"Invalid Date Input Format: '"+dateInputFormat+"'");
            }
        else
            _dateInputFormat=_dateOutputFormat;

        // Time formats follow the same rules as dates: a custom pattern, otherwise MEDIUM time
        // style for the locale, and input reuses output.
        if (timeOutputFormat!=null)
            try {
                _timeOutputFormat=new SimpleDateFormat(timeOutputFormat);
            } catch (IllegalArgumentException e) {
                initSupport.addValidationMessage(this,"TimeOutputFormat",IInitializationSupport.ERROR,"Invalid Time Output Format: '"+timeOutputFormat+"'");
            }
        else
            _timeOutputFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);

        if (timeInputFormat!=null)
            try {
                _timeInputFormat=new SimpleDateFormat(timeInputFormat);
            } catch (IllegalArgumentException e) {
                initSupport.addValidationMessage(this,"TimeInputFormat",IInitializationSupport.ERROR,"Invalid Time Input Format: '"+timeInputFormat+"'");
            }
        else
            _timeInputFormat=_timeOutputFormat;

        if (dateTimeOutputFormat!=null)
            try {
                _dateTimeOutputFormat=new SimpleDateFormat(dateTimeOutputFormat);
            } catch (IllegalArgumentException e) {
                initSupport.addValidationMessage(this,"DateTimeOutputFormat",IInitializationSupport.ERROR,"Invalid Date Time Output Format: '"+dateTimeOutputFormat+"'");
            }
        else
            _dateTimeOutputFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);

        // If the output pattern was invalid, the fallback copies the null output field, so the
        // input format stays null as well.
        if (dateTimeInputFormat!=null)
            try {
                _dateTimeInputFormat=new SimpleDateFormat(dateTimeInputFormat);
            } catch (IllegalArgumentException e) {
                initSupport.addValidationMessage(this,"DateTimeInputFormat",IInitializationSupport.ERROR,"Invalid Date Time Input Format: '"+dateTimeInputFormat+"'");
            }
        else
            _dateTimeInputFormat=_dateTimeOutputFormat;

        // The lookup result is discarded; the call only triggers the exceptions below for an
        // illegal or unsupported name, such as one containing spaces.
        try {
			Charset.forName(charSet);
		} catch (IllegalCharsetNameException e) {
            initSupport.addValidationMessage(this, "CharSet", IInitializationSupport.ERROR, "Invalid CharSet: '" + charSet + "'");			
		} catch (UnsupportedCharsetException e) {
            initSupport.addValidationMessage(this, "CharSet", IInitializationSupport.ERROR, "Unsupported CharSet: '" + charSet + "'");			
		}

    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Returns the same instance as getDateOutputFormat when DateInputFormat is not configured.
     */
    public DateFormat getDateInputFormat() {
        return _dateInputFormat;
    }

    public DateFormat getDateOutputFormat() {
        return _dateOutputFormat;
    }

    public DateFormat getDateTimeInputFormat() {
        return _dateTimeInputFormat;
    }

    public DateFormat getDateTimeOutputFormat() {
        return _dateTimeOutputFormat;
    }

    public DateFormat getTimeInputFormat() {
        return _timeInputFormat;
    }

    public DateFormat getTimeOutputFormat() {
        return _timeOutputFormat;
    }

	/**
	 * Returns the configured name as written, or the iso-8859-1 default, even when initialize
	 * reported it as invalid.
	 */
	public String getCharSet() {
		return charSet;
	}

}
