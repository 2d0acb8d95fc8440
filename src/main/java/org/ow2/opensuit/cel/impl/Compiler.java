/*
 * Turns an expression text into a tree of nodes by recursive descent, with one method per grammar
 * level, all sharing one Lexer and the current token. compile creates a compiler for each text,
 * runs parseText, and turns a thrown CompileError into a level 2 message; function checks can add
 * further messages to the same list. parseText scans the characters for literal parts and hands
 * each ${ or #{ part to the lexer by moving the lexer's position, then resumes after the closing
 * brace token. Each parsing method starts on the first token of its construct and returns with the
 * token that follows it.
 */
package org.ow2.opensuit.cel.impl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ow2.opensuit.cel.ICompilationContext;
import org.ow2.opensuit.cel.ICompilationMessage;
import org.ow2.opensuit.cel.ICompilationResult;
import org.ow2.opensuit.cel.ITypeConverter;
import org.ow2.opensuit.cel.util.NullType;

/**
 * Parses and type-checks an expression text, building the tree of nodes. The first error stops
 * the compilation.
 *
 * <pre>
 * conditional := or ( '?' conditional ':' conditional )?
 * or, and, equality, relational, additive, multiplicative := left-associative binary levels
 * unary := ( '-' | '!' | 'empty' ) unary | postfix
 * postfix := primary ( '.' name ( '(' arguments ')' )? | '[' conditional ']' )*
 * primary := literal | '(' conditional ')' | [prefix ':'] name '(' arguments ')' | bean
 * </pre>
 */
public class Compiler {

    /**
     * Binary operator levels from lowest to highest precedence; binary(level) parses level+1 for
     * its operands, so "a + b * c" groups as a + (b * c). Word operators such as "and" arrive here
     * as their symbols.
     */
    private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" },
            { "<", ">", "<=", ">=" }, { "+", "-" }, { "*", "/", "%" } };

    private final ICompilationContext context;

    private final ITypeConverter converter;

    private final String text;

    private final Lexer lexer;

    /**
     * Collects the error that stops compilation as well as the messages logged by function compile
     * checks, and is handed to the CompilationResult.
     */
    private final List<ICompilationMessage> messages = new ArrayList<ICompilationMessage>();

    /**
     * The current token.
     */
    private Lexer.Token token;

    private Compiler(ICompilationContext context, ITypeConverter converter, String text) {
        this.context = context;
        this.converter = converter;
        this.text = text;
        this.lexer = new Lexer(text);
    }

    public static ICompilationResult compile(ICompilationContext context,
            ITypeConverter converter, String text) {
        Compiler compiler = new Compiler(context, converter, text);
        Node node = null;
        try {
            // On error the node stays null; CompilationResult would drop it anyway, because a
            // level 2 message has been added.
            node = compiler.parseText();
        } catch (CompileError e) {
            compiler.messages.add(new CompilationResult.Message(2, e.getMessage(), e.position));
        }
        return new CompilationResult(node, compiler.messages);
    }

    /**
     * Splits the text into literal parts and ${..} or #{..} parts; a backslash before ${ or #{
     * makes it literal.
     */
    private Node parseText() throws CompileError {
        List<Node> parts = new ArrayList<Node>();
        StringBuilder literal = new StringBuilder();
        int literalStart = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The escape drops the backslash and keeps the next two characters, so "\${a}" gives
            // the literal "${a}": scanning resumes at 'a', which is then read as literal text.
            if (c == '\\' && (text.startsWith("${", i + 1) || text.startsWith("#{", i + 1))) {
                literal.append(text, i + 1, i + 3);
                i += 3;
            } else if ((c == '$' || c == '#') && text.startsWith("{", i + 1)) {
                if (literal.length() > 0) {
                    parts.add(new Literal(literalStart, String.class, literal.toString()));
                    literal.setLength(0);
                }
                // The lexer reads the whole text, so setting its position just past the brace
                // starts tokenizing inside the part; the closing '}' comes back as an operator
                // token.
                lexer.position = i + 2;
                next();
                parts.add(conditional());
                if (!token.is("}")) {
                    throw unexpected("'}'");
                }
                // Scanning resumes after the '}', so "a${x}b" yields the parts Literal "a", the
                // node for x and Literal "b".
                i = token.end;
                literalStart = i;
            } else {
                literal.append(c);
                i++;
            }
        }
        // An empty text still yields one part, the empty string literal, so the result is never an
        // empty composite.
        if (literal.length() > 0 || parts.isEmpty()) {
            parts.add(new Literal(literalStart, String.class, literal.toString()));
        }
        // A single part is returned as it is, so "${x}" keeps x's own type instead of becoming a
        // String; two or more parts are joined into a String.
        return parts.size() == 1 ? parts.get(0) : new Composite(parts);
    }

    private void next() throws CompileError {
        token = lexer.next();
    }

    private void expect(String operator) throws CompileError {
        if (!token.is(operator)) {
            throw unexpected("'" + operator + "'");
        }
        next();
    }

    private CompileError unexpected(String expected) {
        // For example, "${a + }" gives "Syntax error: value expected, found '}'." at offset 6.
        String found = token.kind == Lexer.END ? "end of expression"
                : "'" + text.substring(token.start, token.end) + "'";
        return new CompileError(token.start, "Syntax error: " + expected + " expected, found "
                + found + ".");
    }

    private Node conditional() throws CompileError {
        Node condition = binary(0);
        if (!token.is("?")) {
            return condition;
        }
        int position = token.start;
        next();
        // The true branch is a full conditional and the false branch recurses as well, so "a ? b :
        // c ? d : e" groups to the right as a ? b : (c ? d : e).
        Node whenTrue = conditional();
        expect(":");
        return Conditional.create(position, condition, whenTrue, conditional());
    }

    private Node binary(int level) throws CompileError {
        // Past the highest level, the operands are unary expressions.
        if (level == LEVELS.length) {
            return unary();
        }
        Node left = binary(level + 1);
        // The loop keeps each level left-associative: "a - b - c" builds (a - b) - c.
        while (token.kind == Lexer.OPERATOR && contains(LEVELS[level], token.text)) {
            Lexer.Token operator = token;
            next();
            left = Operation.binary(operator.start, operator.text, left, binary(level + 1));
        }
        return left;
    }

    private static boolean contains(String[] operators, String operator) {
        for (String s : operators) {
            if (s.equals(operator)) {
                return true;
            }
        }
        return false;
    }

    private Node unary() throws CompileError {
        // Unary operators recurse, so in "!!x" the inner operator applies first; "not" arrives
        // here as "!".
        if (token.is("-") || token.is("!") || token.is("empty")) {
            Lexer.Token operator = token;
            next();
            return Operation.unary(operator.start, operator.text, unary());
        }
        return postfix();
    }

    private Node postfix() throws CompileError {
        Node node = primary();
        while (true) {
            if (token.is(".")) {
                next();
                // isWord also accepts word operators, so "a.empty" still names a property, and the
                // original word is kept in value.
                if (!token.isWord()) {
                    throw unexpected("property name");
                }
                Lexer.Token name = token;
                next();
                // A name followed by '(' is a method call; otherwise a Map base reads the entry
                // keyed by the original word (so "m.eq" uses the key "eq"), and any other base
                // reads a property.
                if (token.is("(")) {
                    node = CallNode.method(name.start, node, (String) name.value, arguments(),
                            converter);
                } else if (Map.class.isAssignableFrom(node.getType())) {
                    // As in EL, map.key reads the entry of that key.
                    Node key = new Literal(name.start, String.class, name.value);
                    node = IndexNode.create(name.start, node, key, converter);
                } else {
                    node = PropertyNode.create(name.start, node, (String) name.value, converter);
                }
            } else if (token.is("[")) {
                int position = token.start;
                next();
                // The index is a full conditional, so "a[b ? 0 : 1]" is accepted.
                Node index = conditional();
                expect("]");
                node = index(position, node, index);
            } else {
                return node;
            }
        }
    }

    private Node index(int position, Node base, Node index) throws CompileError {
        // Arrays, Lists and Maps are indexed directly; any other base accepts only a static String
        // index, which is read as a property name at compile time, so bean['name'] is the same as
        // bean.name.
        if (IndexNode.accepts(base.getType())) {
            return IndexNode.create(position, base, index, converter);
        }
        if (index.isStaticValue() && index.getType() == String.class) {
            String name;
            try {
                // A static index depends on no bean, so it can be invoked with a null context.
                name = (String) index.invoke(null);
            } catch (Exception e) {
                throw new CompileError(position, "Cannot evaluate property name: " + e);
            }
            return PropertyNode.create(position, base, name, converter);
        }
        throw new CompileError(position, "Type " + Types.name(base.getGenericType())
                + " cannot be indexed.");
    }

    private Node primary() throws CompileError {
        Lexer.Token t = token;
        if (t.kind == Lexer.LITERAL) {
            next();
            // Integer, Long and Double values get the primitive types int, long and double; the
            // remaining literal values, the strings, are typed String.
            Class<?> type = t.value instanceof Integer ? int.class : t.value instanceof Long
                    ? long.class : t.value instanceof Double ? double.class : String.class;
            return new Literal(t.start, type, t.value);
        } else if (t.is("true") || t.is("false")) {
            // true, false and null reach the parser as operator tokens, which is why they are
            // tested with is() rather than by kind.
            next();
            return new Literal(t.start, boolean.class, Boolean.valueOf(t.text));
        } else if (t.is("null")) {
            next();
            return new Literal(t.start, NullType.class, null);
        } else if (t.is("(")) {
            next();
            Node node = conditional();
            expect(")");
            return node;
        } else if (t.kind != Lexer.IDENTIFIER) {
            // Any other token that is not an identifier, such as an operator or '}', cannot start
            // a value.
            throw unexpected("value");
        }
        String name = t.text;
        String function = prefixedFunction(t);
        if (function != null) {
            // "prefix:name(" with no space around ':' when a function has that name or no bean is
            // named prefix; otherwise "c ? bean:f(x)" reads as a conditional.
            if (context.getFunctions(function) != null || context.getBeanType(name) == null) {
                // Moving the lexer past the whole "prefix:name" keeps the colon and the name from
                // being read as separate tokens; for "fn:len(x)" the next token read is '('.
                lexer.position = t.start + function.length();
                name = function;
            }
        }
        // For a bean or an unprefixed function this moves past the identifier; for a prefixed
        // function the lexer already sits after the full name.
        next();
        if (token.is("(")) {
            // An unknown name followed by '(' fails here as an unknown function, never as an
            // unknown bean.
            CallNode call = CallNode.function(t.start, name, context.getFunctions(name),
                    arguments(), converter);
            // The function's own check runs after the overload is chosen. Its messages carry the
            // offset of the function name and do not stop parsing, although a level 2 message
            // later discards the expression.
            call.getFunction().compile(call.getArguments(),
                    new ICompilationContext.ICompilationLogger() {
                        public void addMessage(int level, String message) {
                            messages.add(new CompilationResult.Message(level, message, t.start));
                        }
                    });
            return call;
        }
        // An identifier that is not followed by '(' must name a bean known to the compilation
        // context.
        Type type = context.getBeanType(name);
        if (type == null) {
            throw new CompileError(t.start, "Unknown bean '" + name + "'.");
        }
        return new BeanRef(t.start, name, type);
    }

    /**
     * Returns "prefix:name" when the identifier token is directly followed by ":name(", else null.
     */
    private String prefixedFunction(Lexer.Token t) {
        // t.end is just past the identifier, so the colon must follow it with no space, while
        // whitespace is allowed before '('; for "fn:len (x)" this returns "fn:len".
        int colon = t.end;
        if (colon + 1 >= text.length() || text.charAt(colon) != ':'
                || !Character.isJavaIdentifierStart(text.charAt(colon + 1))) {
            return null;
        }
        int end = lexer.identifierEnd(colon + 1);
        int i = end;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        // Only the text up to the end of the name is returned; the lexer is not moved here.
        return i < text.length() && text.charAt(i) == '(' ? text.substring(t.start, end) : null;
    }

    private List<Node> arguments() throws CompileError {
        expect("(");
        List<Node> args = new ArrayList<Node>();
        // An empty "()" is allowed; otherwise the arguments are comma-separated full conditionals.
        if (!token.is(")")) {
            args.add(conditional());
            while (token.is(",")) {
                next();
                args.add(conditional());
            }
        }
        expect(")");
        return args;
    }
}
