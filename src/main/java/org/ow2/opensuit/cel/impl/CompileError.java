package org.ow2.opensuit.cel.impl;

/**
 * A compilation error at an offset of the expression text. It stops the compilation.
 */
class CompileError extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Offset in the whole text, counting any literal text before ${, not in the expression part
     * alone.
     */
    final int position;

    CompileError(int position, String message) {
        super(message);
        this.position = position;
    }
}
