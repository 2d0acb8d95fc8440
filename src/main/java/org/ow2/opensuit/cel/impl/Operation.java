/*
 * Compiles and evaluates unary and binary operators. The factories unary and binary check operand
 * types at compile time, pick the result type and, for numbers, the promoted type kept in numeric.
 * invoke evaluates the left node first, then the right one unless && or || short-circuits, and
 * dispatches to arithmetic, equality or comparison. The promoted type decides whether arithmetic
 * and numeric comparison run on longs or doubles.
 */
package org.ow2.opensuit.cel.impl;

import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.cel.util.NullType;
import org.ow2.opensuit.cel.util.StrictTypeConverter;

/**
 * A unary or binary operator. Numeric operands follow Java's numeric promotion; the operator
 * symbols are the lexer's ("&&" for "and", "<" for "lt"...).
 */
class Operation extends Node {

    private final String operator;

    private final Node left;

    /**
     * Null for a unary operator.
     */
    private final Node right;

    /**
     * The promoted type of numeric operands, null for other operands.
     */
    private final Class<?> numeric;

    private Operation(int position, String operator, Node left, Node right, Class<?> numeric,
            Class<?> type) {
        super(position, type);
        this.operator = operator;
        this.left = left;
        this.right = right;
        this.numeric = numeric;
    }

    static Operation unary(int position, String operator, Node operand) throws CompileError {
        Class<?> c = operand.getType();
        // empty accepts any operand type, because isEmpty sorts out null and non-container values
        // at run time.
        if (operator.equals("empty")) {
            return new Operation(position, operator, operand, null, null, boolean.class);
        } else if (operator.equals("!") && Types.isBoolean(c)) {
            return new Operation(position, operator, operand, null, null, boolean.class);
        } else if (operator.equals("-") && Types.isNumeric(c)) {
            // Promoting a type with itself widens byte, short and char to int, so -x on a char
            // yields an int.
            Class<?> p = Types.promote(c, c);
            return new Operation(position, operator, operand, null, p, p);
        }
        throw new CompileError(position, "Operator '" + operator + "' cannot be applied to type "
                + Types.name(operand.getGenericType()) + ".");
    }

    static Operation binary(int position, String operator, Node left, Node right)
            throws CompileError {
        Class<?> a = left.getType();
        Class<?> b = right.getType();
        // Computed before the switch because arithmetic, equality and comparison all keep the
        // promoted type p.
        boolean numbers = Types.isNumeric(a) && Types.isNumeric(b);
        Class<?> p = numbers ? Types.promote(a, b) : null;
        switch (operator) {
        case "&&":
        case "||":
            if (Types.isBoolean(a) && Types.isBoolean(b)) {
                return new Operation(position, operator, left, right, null, boolean.class);
            }
            break;
        case "+":
        case "-":
        case "*":
        case "/":
        case "%":
            if (numbers) {
                return new Operation(position, operator, left, right, p, p);
            }
            break;
        case "==":
        case "!=":
            // Boxing lets int meet Integer; the types must be related by assignment unless both
            // are numeric or one is the null literal's type.
            Class<?> x = StrictTypeConverter.box(a);
            Class<?> y = StrictTypeConverter.box(b);
            if (numbers || a == NullType.class || b == NullType.class || x.isAssignableFrom(y)
                    || y.isAssignableFrom(x)) {
                return new Operation(position, operator, left, right, p, boolean.class);
            }
            break;
        default:
            // Any other operator is treated as a comparison: non-numeric operands must be a
            // reference Comparable type related to the other by assignment, e.g. String with
            // String.
            if (numbers || !a.isPrimitive() && Comparable.class.isAssignableFrom(a)
                    && (a.isAssignableFrom(b) || b.isAssignableFrom(a))) {
                return new Operation(position, operator, left, right, p, boolean.class);
            }
        }
        throw new CompileError(position, "Operator '" + operator
                + "' cannot be applied to types " + Types.name(left.getGenericType()) + " and "
                + Types.name(right.getGenericType()) + ".");
    }

    public Object invoke(IEvaluationContext context) throws Exception {
        Object a = left.invoke(context);
        if (right == null) {
            return evaluateUnary(a);
        }
        switch (operator) {
        case "&&":
            // Java's && and || skip the right node when the left value decides; a null on any
            // evaluated side throws.
            return bool(a, operator) && bool(right.invoke(context), operator);
        case "||":
            return bool(a, operator) || bool(right.invoke(context), operator);
        case "==":
            // Equality accepts null operands, so it is handled before the null checks below.
            return equal(a, right.invoke(context));
        case "!=":
            return !equal(a, right.invoke(context));
        }
        a = operand(a, operator);
        Object b = operand(right.invoke(context), operator);
        // Arithmetic results carry the promoted numeric type, so a boolean result type here means
        // a comparison.
        if (getType() == boolean.class) {
            return compare(a, b);
        }
        if (numeric == int.class || numeric == long.class) {
            long x = Types.number(a).longValue();
            long y = Types.number(b).longValue();
            // Integer arithmetic runs in long and toPromoted narrows back, so int overflow wraps
            // as in Java, e.g. Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE; dividing by zero
            // throws ArithmeticException.
            long r = operator.equals("+") ? x + y : operator.equals("-") ? x - y
                    : operator.equals("*") ? x * y : operator.equals("/") ? x / y : x % y;
            return Types.toPromoted(r, numeric);
        }
        // Float operations computed in double then rounded give the same result as in float.
        double x = Types.number(a).doubleValue();
        double y = Types.number(b).doubleValue();
        // Double division by zero yields infinity or NaN instead of throwing.
        double r = operator.equals("+") ? x + y : operator.equals("-") ? x - y
                : operator.equals("*") ? x * y : operator.equals("/") ? x / y : x % y;
        return Types.toPromoted(r, numeric);
    }

    private Object evaluateUnary(Object a) {
        if (operator.equals("empty")) {
            return isEmpty(a);
        } else if (operator.equals("!")) {
            return !bool(a, operator);
        }
        Number n = Types.number(operand(a, operator));
        // Negation happens in the promoted type, e.g. a Byte holding -5 becomes the Integer 5.
        return numeric == int.class ? (Object) (-n.intValue()) : numeric == long.class
                ? (Object) (-n.longValue()) : numeric == float.class ? (Object) (-n.floatValue())
                        : (Object) (-n.doubleValue());
    }

    /**
     * Null, empty strings, collections, maps and zero-length arrays are empty; any other value, a
     * number included, is not.
     */
    private static boolean isEmpty(Object a) {
        if (a == null) {
            return true;
        } else if (a instanceof CharSequence) {
            return ((CharSequence) a).length() == 0;
        } else if (a instanceof java.util.Collection) {
            return ((java.util.Collection<?>) a).isEmpty();
        } else if (a instanceof java.util.Map) {
            return ((java.util.Map<?, ?>) a).isEmpty();
        } else if (a.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(a) == 0;
        }
        return false;
    }

    private boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            // Null equals only null.
            return a == b;
        } else if (numeric == null) {
            // Non-numeric operands rely on the left value's equals.
            return a.equals(b);
        } else if (numeric == int.class || numeric == long.class) {
            // Numbers compare by value in the promoted type, so Integer 3 equals Long 3 although
            // Integer.equals would say false.
            return Types.number(a).longValue() == Types.number(b).longValue();
        }
        // In double, NaN equals nothing, itself included.
        return Types.number(a).doubleValue() == Types.number(b).doubleValue();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private boolean compare(Object a, Object b) {
        int c;
        if (numeric == null) {
            c = ((Comparable) a).compareTo(b);
        } else if (numeric == int.class || numeric == long.class) {
            c = Long.compare(Types.number(a).longValue(), Types.number(b).longValue());
        } else {
            double x = Types.number(a).doubleValue();
            double y = Types.number(b).doubleValue();
            // Any ordering against NaN is false, as in Java.
            if (Double.isNaN(x) || Double.isNaN(y)) {
                return false;
            }
            c = x < y ? -1 : x > y ? 1 : 0;
        }
        switch (operator) {
        case "<":
            return c < 0;
        case ">":
            return c > 0;
        case "<=":
            return c <= 0;
        default:
            // The operator left for this branch is >=.
            return c >= 0;
        }
    }

    @Override
    public boolean isStaticValue() {
        // Static only when every operand is, e.g. 1 + 2 but not a property read.
        return left.isStaticValue() && (right == null || right.isStaticValue());
    }
}
