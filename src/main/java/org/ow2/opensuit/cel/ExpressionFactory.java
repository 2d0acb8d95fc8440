package org.ow2.opensuit.cel;

import org.ow2.opensuit.cel.impl.Compiler;
import org.ow2.opensuit.cel.util.StrictTypeConverter;

/**
 * Compiles expression texts into typed expressions. Texts mix literal parts with ${..} or #{..}
 * parts written in the Unified EL syntax, without weak typing: operands must fit their operators.
 */
public class ExpressionFactory {

    /**
     * Never null when built by newInstance, which replaces a null converter; the same converter
     * serves every compilation of this factory.
     */
    private final ITypeConverter converter;

    /**
     * Does not replace a null converter; newInstance does.
     */
    protected ExpressionFactory(ITypeConverter converter) {
        this.converter = converter;
    }

    /**
     * Creates a factory using the converter to check and convert arguments and assigned values; a
     * null converter means a StrictTypeConverter.
     */
    public static ExpressionFactory newInstance(ITypeConverter converter) {
        return new ExpressionFactory(converter == null ? new StrictTypeConverter() : converter);
    }

    public ITypeConverter getConverter() {
        return converter;
    }

    /**
     * Compiles the text. The result has no expression when a message has level 2.
     */
    public ICompilationResult compileExpression(ICompilationContext ctx, String text) {
        // Syntax and type errors come back as level-2 messages in the result instead of being
        // thrown.
        return Compiler.compile(ctx, converter, text);
    }
}
