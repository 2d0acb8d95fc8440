package org.ow2.opensuit.cel;

/**
 * A message of the compiler.
 */
public interface ICompilationMessage {

    /**
     * 2 error, 1 warning, 0 info.
     */
    public int getLevel();

    /**
     * The text alone, without level or position.
     */
    public String getMessage();

    /**
     * Offset in the expression text where the message applies.
     */
    public int getPosition();
}
