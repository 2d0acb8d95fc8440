/*
 * Built-in expression functions for formatting strings and looking up localized messages, together
 * with the compile-time and value-pattern hooks that ExpressionUtils.getFunctions attaches to them
 * through ExprFunction. message resolves a key against a named message provider of the application
 * in the session's locale. Its hook, compileMessageFn, checks at compile time that the provider
 * exists and that a static key, or the keys matching a dynamic key's value pattern, exist for each
 * configured language, and reports through the compilation logger. stringFormatPattern and
 * messageFormatPattern build a regex for the formatted result by quoting a static format and
 * substituting each argument's value pattern, with ".*" as the fallback when the format is not
 * static.
 */
package org.ow2.opensuit.core.expression;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ow2.opensuit.cel.ICompilationContext;
import org.ow2.opensuit.cel.IExpression;
import org.ow2.opensuit.cel.impl.misc.RegExpBuilder;
import org.ow2.opensuit.core.session.ILocaleConfig;
import org.ow2.opensuit.core.session.OpenSuitSession;
import org.ow2.opensuit.xml.base.msg.MessageProvider;

public class OpenSuitBaseFunctionsProvider {

    private static Log logger = LogFactory
    .getLog(OpenSuitBaseFunctionsProvider.class);

    /**
     * Matches the compile-hook signature in ExpressionUtils. Level 1 messages report problems and
     * level 0 messages are informational.
     */
    public void compileMessageFn(
            OpenSuitCompilationContext compilationContext,
            ICompilationContext.ICompilationLogger compilationLogger, Method method,
            List<IExpression> arguments) {

        String provider = null;
        // Two parameters means the message(key, provider) overload. With one parameter, provider
        // stays null and the application is asked for the provider named null.
        if (method.getParameterTypes().length == 2) {
            // provider is specified. Make sure it's static.
            if (!arguments.get(1).isStaticValue()) {
                // A provider chosen at run time cannot be checked, so the whole check is skipped
                // without a message.
                return;
            }
            try {
                provider = (String) ExpressionUtils.getTypeConverter().convert(
                        arguments.get(1).invoke(null), String.class);
            } catch (Exception e) {
                logger.warn("Could not retrieve static provider name.", e);
                compilationLogger.addMessage(
                        1,
                        "Could not retrieve static provider name.");
                return;
            }
        }

        MessageProvider providerObj = compilationContext.getApplication()
                .getMessageProvider(provider);
        if (providerObj == null) {
            compilationLogger.addMessage(
                    1, "Provider ["
                    + provider + "] not found.");
        } else {
            // A static key is checked in every language. checkMessage returning false is reported
            // as "is null", and an exception from it is reported as "not found".
            if (arguments.get(0).isStaticValue()) {
                // Expression is static. Let's evaluate it now.
                String key;
                try {
                    key = (String) ExpressionUtils.getTypeConverter().convert(
                            arguments.get(0).invoke(null), String.class);
                } catch (Exception e) {
                    logger.warn("Could not retrieve static key value.", e);
                    compilationLogger.addMessage(
                            1,
                            "Could not retrieve static key value.");
                    return;
                }

                ILocaleConfig[] langs = compilationContext.getApplication()
                        .getAllLanguages();
                for (int i = 0; i < langs.length; i++) {
                    try {
                        if (!providerObj
                                .checkMessage(langs[i].getLocale(), key)) {
                            compilationLogger.addMessage(
                                    1,
                                    "Message [" + key + "] in provider ["
                                    + providerObj.getName()
                                    + "] is null for language "
                                    + langs[i].getLocale().getLanguage()
                                    + ".");
                        }
                    } catch (Exception e) {
                        compilationLogger.addMessage(
                                1,
                                "Message [" + key + "] in provider ["
                                + providerObj.getName()
                                + "] not found for language "
                                + langs[i].getLocale().getLanguage()
                                + ".");
                    }
                }
            } else {
                // Not a static value
                String keyPatternStr = arguments.get(0).getValuePattern();
                // A null or ".*" pattern means the key could be anything, so no useful check is
                // possible.
                if (keyPatternStr == null || ".*".equals(keyPatternStr)) {
                    return;
                }
                Pattern keyPattern = Pattern.compile(keyPatternStr);
                ILocaleConfig[] langs = compilationContext.getApplication()
                        .getAllLanguages();
                for (int i = 0; i < langs.length; i++) {
                    // At most 30 matches are requested per language, and reaching that cap is
                    // reported as "more than". For example, 30 returned keys give "Found more than
                    // 30 matching keys", followed by the first 8 sorted keys and "...".
                    int max = 30;
                    List<String> matchingKeys = providerObj.getMatchingKeys(
                            langs[i].getLocale(), keyPattern, max);
                    if (matchingKeys == null || matchingKeys.size() == 0) {
                        compilationLogger.addMessage(
                                1,
                                "No key message matching [" + keyPatternStr
                                        + "] in provider ["
                                        + providerObj.getName()
                                        + "] is null for language "
                                        + langs[i].getLocale().getLanguage()
                                        + ".");
                    } else {
                        StringBuffer infoMessage = new StringBuffer();
                        infoMessage.append("Found ");
                        if (matchingKeys.size() >= max) {
                            infoMessage.append("more than ");
                        }
                        infoMessage.append(String.valueOf(matchingKeys.size()));
                        infoMessage.append(" matching keys ");
                        infoMessage.append(" for language ");
                        infoMessage
                                .append(langs[i].getLocale().getLanguage());
                        infoMessage.append(":");
                        Collections.sort(matchingKeys);
                        int nb = Math.min(8, matchingKeys.size());
                        for (int j = 0; j < nb; j++) {
                            infoMessage.append("\n\t [");
                            infoMessage.append(matchingKeys.get(j));
                            infoMessage.append("]");
                        }
                        if (matchingKeys.size() > nb) {
                            infoMessage.append("\n\t ...");
                        }
                        compilationLogger
                                .addMessage(
                                        0,
                                        infoMessage.toString());
                    }
                }
            }
        }
    }

    /**
     * Value-pattern hook for stringFormat. The static format is quoted for regex use by
     * RegExpBuilder, then String.format fills its specifiers with the arguments' value patterns,
     * so the result matches the literal text around any value the arguments can produce.
     */
    public String stringFormatPattern(Method method,
            List<IExpression> arguments) {
        if (!arguments.get(0).isStaticValue()) {
            return ".*";
        }

        String message = null;
        try {
            message = (String) ExpressionUtils.getTypeConverter().convert(
                    arguments.get(0).invoke(null), String.class);
        } catch (Exception e) {
            logger.warn("Could not retrieve static message value.", e);
            return ".*";
        }
        StringBuilder formattedMessage = new StringBuilder();
        RegExpBuilder.appendString(formattedMessage, message);
        // Holds one pattern per format argument after the message. A null pattern is written by
        // String.format as the text "null".
        String[] argPatterns = new String[arguments.size() - 1];
        for (int i = 0; i < argPatterns.length; i++) {
            argPatterns[i] = arguments.get(i + 1).getValuePattern();
        }
        return String.format(formattedMessage.toString(), argPatterns);
    }

    public String messageFormatPattern(Method method,
            List<IExpression> arguments) {
        if (!arguments.get(0).isStaticValue()) {
            return ".*";
        }

        String message = null;
        try {
            message = (String) ExpressionUtils.getTypeConverter().convert(
                    arguments.get(0).invoke(null), String.class);
        } catch (Exception e) {
            logger.warn("Could not retrieve static message value.", e);
            return ".*";
        }

        // Process {} in MessageFormat pattern.
        StringBuilder formattedMessage = new StringBuilder();
        // Braces are swapped for marker strings before quoting so the regex escaping cannot alter
        // MessageFormat's {n} placeholders, and they are restored afterwards. A literal "%%%" or
        // "###" in the message would also turn into a brace.
        message = message.replace("{", "%%%").replace("}", "###");
        RegExpBuilder.appendString(formattedMessage, message);
        message = formattedMessage.toString().replace("%%%", "{").replace(
                "###", "}");

        String[] argPatterns = new String[arguments.size() - 1];
        for (int i = 0; i < argPatterns.length; i++) {
            argPatterns[i] = arguments.get(i + 1).getValuePattern();
        }
        // Quotes are doubled first so MessageFormat treats them as literal apostrophes and not as
        // its quoting syntax.
        return MessageFormat.format(escapeForMessageFormat(message), argPatterns);
    }

    /**
     * Formats with the current session's locale, so it works only while a request is being served
     * through OpenSuitSession.
     */
    @ExprFunction(valuePatternMethod = "stringFormatPattern")
    public String stringFormat(String message, Object... args) {

        HttpServletRequest request = OpenSuitSession.getCurrentRequest();
        OpenSuitSession session = OpenSuitSession.getSession(request);

        Locale locale = session.getLocale();

        return String.format(locale, message, args);
    }

    @ExprFunction(valuePatternMethod = "messageFormatPattern")
    public String messageFormat(String message, Object... args) {
        // Unlike stringFormat, this uses MessageFormat's default locale and not the session's.
        return MessageFormat.format(escapeForMessageFormat(message), args);
    }

    @ExprFunction(compileMethod = "compileMessageFn")
    public String message(String key) {
        // Delegates with a null provider name, so the lookup uses whatever provider the
        // application returns for null.
        return message(key, null);
    }

    @ExprFunction(compileMethod = "compileMessageFn")
    public String message(String key, String provider) {

        // The key is resolved in the session's locale, and null is passed as getMessage's third
        // argument.
        HttpServletRequest request = OpenSuitSession.getCurrentRequest();
        OpenSuitSession session = OpenSuitSession.getSession(request);

        Locale locale = session.getLocale();

        // processes the selected provider
        return session.getApplication().getMessageProvider(provider)
                .getMessage(locale, key, null);
    }

    /**
     * Doubles every single quote, so "it's {0}" becomes "it''s {0}", which MessageFormat renders
     * as "it's" followed by the argument. Null input, or input without quotes, is returned
     * unchanged.
     */
    private static String escapeForMessageFormat(String pattern) {
        if (pattern == null || pattern.indexOf('\'') < 0) {
            return pattern;
        } else {
            int n = pattern.length();
            StringBuffer sb = new StringBuffer(n);
            for (int i = 0; i < n; ++i) {
                char ch = pattern.charAt(i);
                if (ch == '\'') {
                    sb.append('\'');
                }
                sb.append(ch);
            }
            return sb.toString();
        }
    }
}
