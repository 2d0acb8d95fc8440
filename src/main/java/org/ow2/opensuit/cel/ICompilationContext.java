package org.ow2.opensuit.cel;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

/**
 * What an expression is compiled against: the beans it may name and the functions it may call.
 */
public interface ICompilationContext {

    /**
     * Returns the (generic) type of the named bean, or null when no bean has that name.
     */
    public Type getBeanType(String name);

    /**
     * Returns the overloads of the function with that name ("f" or "prefix:f"), or null.
     */
    public List<IFunctionContext> getFunctions(String name);

    /**
     * Receives the messages of a compilation: level 2 error, 1 warning, 0 info.
     */
    public interface ICompilationLogger {
        /**
         * Levels as in ICompilationMessage; a level-2 message drops the compiled expression from
         * the result.
         */
        public void addMessage(int level, String message);
    }

    /**
     * One function: the public method invoked on its provider, with optional compile-time checks
     * and value pattern.
     */
    public interface IFunctionContext {
        /**
         * The object the method is invoked on each time the call is evaluated.
         */
        public Object getProvider();

        /**
         * Overloads are chosen among the methods of all contexts with the same name, by the
         * compiled argument types.
         */
        public Method getMethod();

        /**
         * Returns the regular expression matching the function's results, or null when unknown.
         */
        public String getValuePattern(List<IExpression> arguments);

        /**
         * Called once the arguments are compiled, to check them.
         */
        public void compile(List<IExpression> arguments, ICompilationLogger logger);
    }
}
