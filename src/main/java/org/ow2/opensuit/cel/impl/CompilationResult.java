/*
 * Pairs the compiled tree with the messages gathered during compilation, dropping the expression
 * when any message is an error. Message is the plain record of one message, holding its level,
 * text and offset.
 */
package org.ow2.opensuit.cel.impl;

import java.util.Collections;
import java.util.List;

import org.ow2.opensuit.cel.ICompilationMessage;
import org.ow2.opensuit.cel.ICompilationResult;
import org.ow2.opensuit.cel.IExpression;

/**
 * The expression, kept only when no message has level 2, and the messages of a compilation.
 */
class CompilationResult implements ICompilationResult {

    private final IExpression expression;

    private final List<ICompilationMessage> messages;

    CompilationResult(IExpression expression, List<ICompilationMessage> messages) {
        boolean error = false;
        for (ICompilationMessage message : messages) {
            // Any level of 2 or more counts as an error, so a level 2 message logged by a
            // function's compile check also discards an otherwise complete expression.
            error |= message.getLevel() >= 2;
        }
        this.expression = error ? null : expression;
        // The list is wrapped as a read-only view, not copied.
        this.messages = Collections.unmodifiableList(messages);
    }

    public IExpression getExpression() {
        return expression;
    }

    public List<ICompilationMessage> getMessages() {
        return messages;
    }

    static class Message implements ICompilationMessage {

        private final int level;

        private final String message;

        private final int position;

        Message(int level, String message, int position) {
            this.level = level;
            this.message = message;
            this.position = position;
        }

        public int getLevel() {
            return level;
        }

        public String getMessage() {
            return message;
        }

        public int getPosition() {
            return position;
        }

        @Override
        public String toString() {
            // For example, level 2 at offset 5 prints as "[2@5] Unknown bean 'x'.".
            return "[" + level + "@" + position + "] " + message;
        }
    }
}
