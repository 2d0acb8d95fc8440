/*
 * Static helpers that compile and evaluate expressions through one shared factory built with a
 * strict type converter. compileExpression, invokeExpression and setExpression each put a fresh
 * compilation or evaluation context in a thread-local for the length of the call and remove it
 * afterwards. Code running inside that call, such as a function's compile hook, can read it
 * through the getCurrent accessors. getFunctions scans a provider object's public methods for the
 * ExprFunction annotation and wraps each one in a function context, with optional compile and
 * value-pattern hooks looked up by name. The other helpers evaluate or validate Expression objects
 * for messages, booleans and image paths, logging failures instead of throwing them.
 */
package org.ow2.opensuit.core.expression;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ow2.opensuit.cel.ExpressionFactory;
import org.ow2.opensuit.cel.ICompilationContext;
import org.ow2.opensuit.cel.ICompilationResult;
import org.ow2.opensuit.cel.IExpression;
import org.ow2.opensuit.cel.ITypeConverter;
import org.ow2.opensuit.cel.util.StrictTypeConverter;
import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xml.interfaces.IValidationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

public class ExpressionUtils {

    /**
     * Parameter types that a compile hook named by ExprFunction.compileMethod must declare, in
     * this order. getMethod finds only public methods with exactly these types, and
     * OpenSuitFunctionContext.compile passes its arguments in the same order.
     */
    private static Class[] COMPILER_METHOD_SIGNATURE = new Class[] {
            OpenSuitCompilationContext.class, ICompilationContext.ICompilationLogger.class,
            Method.class, List.class };

    /**
     * Parameter types that a value-pattern hook named by ExprFunction.valuePatternMethod must
     * declare; getValuePattern invokes it with the function's method and its argument expressions.
     */
    private static Class[] PATTERN_METHOD_SIGNATURE = new Class[] {
            Method.class, List.class };
    private static Log logger = LogFactory.getLog(ExpressionUtils.class);

    /**
     * One factory shared by all callers and threads; getTypeConverter returns its converter.
     */
    private final static ExpressionFactory expressionFactory = ExpressionFactory
            .newInstance(new StrictTypeConverter());

    public static ExpressionFactory getExpressionFactory() {
        return expressionFactory;
    }

    public static ITypeConverter getTypeConverter() {
        return expressionFactory.getConverter();
    }

    /**
     * Context of the compilation now running on this thread; it is unset outside
     * compileExpression.
     */
    private static ThreadLocal<OpenSuitCompilationContext> compilationContext = new ThreadLocal<OpenSuitCompilationContext>();

    public static ICompilationResult compileExpression(String expression,
            Application application, IBeanProvider provider) {

        OpenSuitCompilationContext ctx = new OpenSuitCompilationContext(
                application, provider);
        // Set before compiling so that function compile hooks, reached through
        // OpenSuitFunctionContext.compile, can get the application and bean provider from
        // getCurrentCompilationContext.
        compilationContext.set(ctx);
        try {
            return expressionFactory.compileExpression(ctx, expression);
        } finally {
            // Removed in finally, even when compilation throws, so a later call on the same thread
            // cannot see a stale context.
            compilationContext.remove();
        }
    }

    /**
     * Returns null unless called from within compileExpression on the same thread.
     */
    public static OpenSuitCompilationContext getCurrentCompilationContext() {
        return compilationContext.get();
    }

    /**
     * Per-thread evaluation context, set only while invokeExpression or setExpression runs.
     */
    private static ThreadLocal<OpenSuitEvaluationContext> evaluationContext = new ThreadLocal<OpenSuitEvaluationContext>();

    /**
     * Builds a new evaluation context for every call from the application, the bean instances and
     * the request. Exceptions thrown by the expression reach the caller after the context has been
     * cleared.
     */
    public static Object invokeExpression(IExpression expression,
            Application application, IBeanProvider instances,
            HttpServletRequest request) throws Exception {

        OpenSuitEvaluationContext ctx = new OpenSuitEvaluationContext(
                application, instances, request);
        evaluationContext.set(ctx);
        try {
            return expression.invoke(ctx);
        } finally {
            evaluationContext.remove();
        }
    }

    /**
     * Handles the context like invokeExpression but assigns value through the expression instead
     * of reading it.
     */
    public static void setExpression(IExpression expression,
            Application application, IBeanProvider instances,
            HttpServletRequest request, Object value) throws Exception {

        OpenSuitEvaluationContext ctx = new OpenSuitEvaluationContext(
                application, instances, request);
        evaluationContext.set(ctx);
        try {
            expression.set(ctx, value);
        } finally {
            evaluationContext.remove();
        }
    }

    public static OpenSuitEvaluationContext getCurrentEvaluationContext() {
        return evaluationContext.get();
    }

    /**
     * Returns null both for a null provider and for a provider with no annotated public methods,
     * so callers must handle null rather than an empty map. Names are "prefix:methodName", or the
     * bare method name when prefix is null. Overloads share a name and end up in the same list,
     * one context each. getMethods also returns inherited public methods.
     */
    public static HashMap<String, List<ICompilationContext.IFunctionContext>> getFunctions(
            String prefix, Object provider) {
        if (provider == null)
            return null;

        HashMap<String, List<ICompilationContext.IFunctionContext>> functionsMap = null;
        for (Method method : provider.getClass().getMethods()) {

            ExprFunction functionAnnot = method
                    .getAnnotation(ExprFunction.class);
            if (functionAnnot != null) {
                String name = prefix == null ? method.getName() : prefix + ":"
                        + method.getName();
                if (functionsMap == null) {
                    functionsMap = new HashMap<String, List<ICompilationContext.IFunctionContext>>();
                }
                List<ICompilationContext.IFunctionContext> functions = functionsMap.get(name);
                if (functions == null) {
                    functions = new ArrayList<ICompilationContext.IFunctionContext>();
                    functionsMap.put(name, functions);
                }
                Method compilerMethod = null;
                // A null or empty compileMethod means no hook. A hook that is missing or denied is
                // only logged, and the function is still registered with a null compiler method,
                // so no compile-time check runs for it.
                if (functionAnnot.compileMethod() != null
                        && functionAnnot.compileMethod().length() > 0) {
                    try {
                        compilerMethod = provider.getClass().getMethod(
                                functionAnnot.compileMethod(),
                                COMPILER_METHOD_SIGNATURE);
                    } catch (SecurityException e) {
                        logger
                                .warn(
                                        "Security error while trying to retrieve compiler method '"
                                                + functionAnnot.compileMethod()
                                                + "' for function " + method, e);
                    } catch (NoSuchMethodException e) {
                        logger
                                .warn("Compiler method '"
                                        + functionAnnot.compileMethod()
                                        + "' not found for function " + method);
                    }
                }

                Method patternMethod = null;
                // Handled like the compile hook: when the lookup fails, the function is registered
                // without a value pattern.
                if (functionAnnot.valuePatternMethod() != null
                        && functionAnnot.valuePatternMethod().length() > 0) {
                    try {
                        patternMethod = provider.getClass().getMethod(
                                functionAnnot.valuePatternMethod(),
                                PATTERN_METHOD_SIGNATURE);
                    } catch (SecurityException e) {
                        logger
                                .warn(
                                        "Security error while trying to retrieve value pattern method '"
                                                + functionAnnot
                                                        .valuePatternMethod()
                                                + "' for function " + method, e);
                    } catch (NoSuchMethodException e) {
                        logger
                                .warn("Value pattern method '"
                                        + functionAnnot.valuePatternMethod()
                                        + "' not found for function " + method);
                    }
                }

                functions.add(new OpenSuitFunctionContext(provider, method,
                        compilerMethod, patternMethod));
            }
        }
        return functionsMap;
    }

    /**
     * A null expression gives null. Any failure during evaluation is logged and yields the literal
     * marker "!error!" so rendering can go on.
     */
    public static final String getMessage(Expression expression,
            HttpServletRequest request) {
        if (expression == null)
            return null;
        try {
            return expression.invoke(request, String.class);
        } catch (Exception e) {
            logger.error("Exception occured while evaluating message.", e);
        }
        return "!error!";
    }

    /**
     * A null expression and a failed evaluation both give false. A null Boolean result throws
     * inside the try, so it also ends as false.
     */
    public static final boolean getBoolean(Expression expression,
            HttpServletRequest request) {
        if (expression == null)
            return false;
        try {
            return expression.invoke(request, Boolean.class).booleanValue();
        } catch (Exception e) {
            logger.error("Exception occured while evaluating boolean expression.",
                    e);
        }
        return false;
    }

    public static final String getImageSrc(Expression expression,
            HttpServletRequest request) {
        if (expression == null)
            return null;
        try {
            // The path is made absolute under the web application's context path. With context
            // path "/app", both "img/a.png" and "/img/a.png" become "/app/img/a.png". A null
            // result throws inside the try and yields "!error!".
            String path = expression.invoke(request, String.class);
            if (path.startsWith("/"))
                return request.getContextPath() + path;
            else
                return request.getContextPath() + "/" + path;
        } catch (Exception e) {
            logger.error("Exception occured while evaluating image path.", e);
        }
        return "!error!";
    }

    /**
     * Does nothing for a null expression. It adds an error only when initialization succeeds and
     * the expression cannot convert to Boolean; it adds no message of its own when initialization
     * fails.
     */
    public final static void validateBooleanExpr(
            IInitializationSupport initSupport, Object additionalSupport,
            Object fromNode, String mappingName, Expression expression) {
        if (expression == null)
            return;

        if (initSupport.initialize(expression)) {
            if (!expression.isConvertible(Boolean.class)) {
                initSupport.addValidationMessage(
                        fromNode,
                        mappingName,
                        IInitializationSupport.ERROR,
                        mappingName + " expression must evaluate as a boolean.");
            }
        }
    }

    public final static void validateImageSrc(
            IInitializationSupport initSupport, Object additionalSupport,
            Object fromNode, String mappingName, Expression expression) {
        if (expression == null)
            return;

        if (initSupport.initialize(expression)) {
            // Only static values are checked, since a path that depends on request data cannot be
            // known at validation time; dynamic paths pass unchecked.
            if (expression.isStaticValue()) {
                // We can evaluate the expression without any additional
                // context.
                try {
                    String path = expression
                            .invoke(null, String.class);
                    // additionalSupport must be an IValidationSupport here. Any other type throws
                    // a ClassCastException, which the catch below only logs. The path is checked
                    // as evaluated, without the context-path prefix that getImageSrc adds.
                    if (!((IValidationSupport) additionalSupport).checkResource(path)) {
                        initSupport.addValidationMessage(fromNode, mappingName,
                                IInitializationSupport.ERROR,
                                "Image '" + path + "' not found.");
                    }
                } catch (Exception e) {
                    logger.error("Exception occured while evaluating image path.", e);
                }
            }
        }
    }

    /**
     * Function descriptor given to the expression compiler. It holds the provider instance, the
     * annotated method that is called at evaluation time, and the optional compile and pattern
     * hooks, either of which may be null.
     */
    protected static class OpenSuitFunctionContext implements ICompilationContext.IFunctionContext {

        private Object provider;

        private Method method;

        private Method compilerMethod;

        private Method patternMethod;

        public OpenSuitFunctionContext(Object provider, Method method,
                Method compilerMethod, Method patternMethod) {
            this.provider = provider;
            this.method = method;
            this.compilerMethod = compilerMethod;
            this.patternMethod = patternMethod;
        }

        public Object getProvider() {
            return provider;
        }

        public Method getMethod() {
            return method;
        }

        /**
         * Asks the pattern hook for a regular expression that describes the values this call can
         * produce, given its argument expressions. Returns null when there is no hook or when the
         * hook fails, and a failure is only logged.
         */
        public String getValuePattern(List<IExpression> arguments) {
            if (patternMethod != null) {
                Object[] args = { method, arguments };
                try {
                    return (String) patternMethod.invoke(provider, args);
                } catch (IllegalArgumentException e) {
                    logger.error("Error occured while compiling expression function "
                                    + method, e);
                } catch (IllegalAccessException e) {
                    logger.error("Error occured while compiling expression function "
                                    + method, e);
                } catch (InvocationTargetException e) {
                    logger.error("Error occured while compiling expression function "
                                    + method, e.getTargetException());
                }
            }
            return null;
        }

        /**
         * Passes the current thread's compilation context to the hook, so this must run inside
         * compileExpression or the hook gets null. Reflection failures are logged and also
         * reported to the compilation logger at level 1; for an exception thrown by the hook
         * itself, the hook's own message is reported.
         */
        public void compile(List<IExpression> arguments,
                ICompilationContext.ICompilationLogger compLogger) {
            if (compilerMethod != null) {
                OpenSuitCompilationContext ctx = ExpressionUtils
                        .getCurrentCompilationContext();
                Object[] args = { ctx, compLogger, method, arguments };
                try {
                    compilerMethod.invoke(provider, args);
                } catch (IllegalArgumentException e) {
                    logger.error("Error occured while compiling expression function "
                                    + method, e);
                    compLogger
                            .addMessage(
                                    1,
                                    "Error occured while compiling expression function "
                                            + method + ": " + e.getMessage());
                } catch (IllegalAccessException e) {
                    logger.error("Error occured while compiling expression function "
                                    + method, e);
                    compLogger
                            .addMessage(
                                    1,
                                    "Error occured while compiling expression function "
                                            + method + ": " + e.getMessage());
                } catch (InvocationTargetException e) {
                    logger.error("Error occured while compiling expression function "
                                    + method, e.getTargetException());
                    compLogger
                            .addMessage(
                                    1,
                                    "Error occured while compiling expression function "
                                            + method
                                            + ": "
                                            + e.getTargetException()
                                                    .getMessage());
                }
            }
        }

    }
}
