package org.ow2.opensuit.cel;

import java.util.List;

/**
 * The outcome of a compilation.
 */
public interface ICompilationResult {

    /**
     * The compiled expression, or null when the compilation had errors.
     */
    public IExpression getExpression();

    /**
     * Messages in the order they were added; a stopping error comes last.
     */
    public List<ICompilationMessage> getMessages();
}
