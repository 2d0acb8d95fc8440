/*
 * Exercises the expression factory end to end. setUp registers each bean with a name, a static
 * type and a value in the types and values maps, which the compilation and evaluation contexts
 * read, and registers function overloads in the functions map. Each test compiles text through
 * compile or assertError, then checks the static type, evaluated value, read-only or static flag,
 * settability or value pattern. JUnit builds a new instance for each test method, so tests that
 * mutate movie and catalog do not affect one another.
 */
package org.ow2.opensuit.cel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.ow2.opensuit.cel.ICompilationContext.ICompilationLogger;
import org.ow2.opensuit.cel.ICompilationContext.IFunctionContext;
import org.ow2.opensuit.cel.impl.misc.RegExpBuilder;
import org.ow2.opensuit.cel.util.StrictTypeConverter;
import org.ow2.opensuit.core.util.ReflectionHelper;

/**
 * Compiles and evaluates expressions against a few beans and functions of its own.
 */
public class ExpressionFactoryTest {

    public static class Movie {
        private String title;
        private int year;
        /**
         * rank is a boxed Integer with no setter, so arithmetic and comparisons are checked on a
         * wrapper type and the property is read-only.
         */
        private Integer rank = 3;

        public Movie(String title, int year) {
            this.title = title;
            this.year = year;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getYear() {
            return year;
        }

        public void setYear(int year) {
            this.year = year;
        }

        public Integer getRank() {
            return rank;
        }

        public String getSummary() {
            return title + " " + year;
        }

        /**
         * Reading boom throws, so the logical test passes only if && and || skip their right
         * operand once the left one decides the result.
         */
        public boolean isBoom() {
            throw new IllegalStateException("evaluated");
        }
    }

    /**
     * The type variable lets tests check that the element type of items resolves to Movie, both
     * through a parameterized declared type and through a subclass that binds T.
     */
    public static class Shelf<T> {
        private final List<T> items = new ArrayList<T>();

        public List<T> getItems() {
            return items;
        }

        public T getFirst() {
            return items.get(0);
        }
    }

    /**
     * Binds T to Movie, so catalog.first has type Movie; the overloaded label and the varargs
     * total exercise how method calls are resolved.
     */
    public static class Catalog extends Shelf<Movie> {
        private final Map<String, Integer> counts = new HashMap<String, Integer>();

        public Map<String, Integer> getCounts() {
            return counts;
        }

        public String[] getTags() {
            return new String[] { "old", "new" };
        }

        public String label(String s) {
            return s;
        }

        public String label(String s, int n) {
            return s + n;
        }

        public long total(int... values) {
            long t = 0;
            for (int v : values) {
                t += v;
            }
            // The sum is a long, so ${catalog.total(1, 2, 3)} evaluates to 6L, not 6.
            return t;
        }
    }

    public static class Functions {
        public String upper(String s) {
            return s.toUpperCase();
        }

        public String upper(String s, int times) {
            return upper(s).repeat(times);
        }

        public String join(String separator, Object... parts) {
            StringBuilder sb = new StringBuilder();
            for (Object part : parts) {
                // The separator is added only after the first part, and no parts at all gives the
                // empty string that fn:join('-') is expected to return.
                sb.append(sb.length() > 0 ? separator : "").append(part);
            }
            return sb.toString();
        }
    }

    /** Gives its generic type to the "shelf" bean. */
    public static Shelf<Movie> shelfField;

    private static final Functions FUNCTIONS = new Functions();

    /** A function of FUNCTIONS with a fixed value pattern and an optional compile warning. */
    static class Fn implements IFunctionContext {
        private final Method method;
        private final String pattern;
        private final String warning;

        Fn(String pattern, String warning, String name, Class<?>... params) throws Exception {
            // getMethod picks one overload of Functions by its exact parameter classes; an unknown
            // name or signature throws NoSuchMethodException out of setUp.
            this.method = Functions.class.getMethod(name, params);
            this.pattern = pattern;
            this.warning = warning;
        }

        public Object getProvider() {
            return FUNCTIONS;
        }

        public Method getMethod() {
            return method;
        }

        public String getValuePattern(List<IExpression> arguments) {
            // The same pattern is returned whatever the arguments; the null pattern of join is
            // expected to give ".*" in valuePatterns.
            return pattern;
        }

        public void compile(List<IExpression> arguments, ICompilationLogger logger) {
            if (warning != null) {
                // Level 1 is a warning: functionWarning expects the expression to compile anyway
                // and carry this one message, while assertError expects level 2.
                logger.addMessage(1, warning);
            }
        }
    }

    private final ExpressionFactory factory = ExpressionFactory.newInstance(new StrictTypeConverter());
    private final Map<String, Type> types = new HashMap<String, Type>();
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, List<IFunctionContext>> functions = new HashMap<String, List<IFunctionContext>>();
    private final Movie movie = new Movie("Up", 2009);
    private final Catalog catalog = new Catalog();

    /**
     * Unknown names give null from both maps, which the factory is expected to report as errors
     * such as ${foo.x} at position 2.
     */
    private final ICompilationContext ctx = new ICompilationContext() {
        public Type getBeanType(String name) {
            return types.get(name);
        }

        public List<IFunctionContext> getFunctions(String name) {
            return functions.get(name);
        }
    };

    private final IEvaluationContext eval = name -> values.get(name);

    @Before
    public void setUp() throws Exception {
        // Index 0 is the movie bean itself, so catalog.items[0].year is 2009, and index 1 gives
        // "Cars" for shelf.items[1].title.
        catalog.getItems().addAll(Arrays.asList(movie, new Movie("Cars", 2006)));
        catalog.getCounts().put("a", 1);
        bean("m", Movie.class, movie);
        // Checks that an identifier may begin with $.
        bean("$item", Movie.class, movie);
        // nobody is typed Movie but holds null, so nobody.title evaluates to null, adds nothing
        // inside text, and makes empty nobody true.
        bean("nobody", Movie.class, null);
        bean("catalog", Catalog.class, catalog);
        // The value is the catalog, but the declared type comes from shelfField as Shelf<Movie>,
        // so only that generic declaration gives the items their element type.
        bean("shelf", getClass().getField("shelfField").getGenericType(), catalog);
        bean("name", String.class, "Ann");
        // upper has two overloads that are chosen by argument count; only the one-argument
        // overload declares a value pattern.
        functions.put("upper", Arrays.<IFunctionContext>asList(new Fn("[A-Z]+", null, "upper",
                String.class), new Fn(null, null, "upper", String.class, int.class)));
        functions.put("fn:join", Arrays.<IFunctionContext>asList(new Fn(null, null, "join",
                String.class, Object[].class)));
        // warn calls upper(String) but also logs the compile warning "careful".
        functions.put("warn", Arrays.<IFunctionContext>asList(new Fn(null, "careful", "upper",
                String.class)));
    }

    private void bean(String name, Type type, Object value) {
        types.put(name, type);
        values.put(name, value);
    }

    private IExpression compile(String text) {
        ICompilationResult result = factory.compileExpression(ctx, text);
        // Fails with the compiler's messages as the text when no expression was produced.
        assertNotNull(text + ": " + result.getMessages(), result.getExpression());
        return result.getExpression();
    }

    private Object eval(String text) throws Exception {
        return compile(text).invoke(eval);
    }

    /** Checks that the text gives a single error, at that position. */
    private void assertError(String text, int position) {
        ICompilationResult result = factory.compileExpression(ctx, text);
        assertNull(result.getExpression());
        // The whole message list is the failure text, so any extra errors are shown.
        assertEquals(result.getMessages().toString(), 1, result.getMessages().size());
        ICompilationMessage message = result.getMessages().get(0);
        assertEquals(2, message.getLevel());
        assertEquals(message.getMessage(), position, message.getPosition());
    }

    @Test
    public void textParts() throws Exception {
        // Both ${} and #{} are expanded inside text; a backslash keeps ${x} literal, and a null
        // property adds nothing.
        assertEquals("Hello Up (2009)!", eval("Hello ${m.title} (#{m.year})!"));
        // Text around an expression makes the result a String, while a lone expression keeps its
        // own type, int here.
        assertEquals(String.class, compile("a ${m.year}").getType());
        assertEquals(int.class, compile("${m.year}").getType());
        assertEquals("plain ${x}", eval("plain \\${x}"));
        assertEquals("x=", eval("x=${nobody.title}"));
    }

    @Test
    public void genericPropertyChain() throws Exception {
        IExpression items = compile("${shelf.items}");
        assertEquals(Movie.class, ReflectionHelper.getVectorElementType(items.getGenericType()));
        IExpression title = compile("${shelf.items[1].title}");
        assertEquals(String.class, title.getType());
        assertEquals("Cars", title.invoke(eval));
        assertEquals(Movie.class, compile("${catalog.first}").getType());
        assertEquals(Movie.class, compile("${$item}").getType());
        // An array of arrays of a type variable has no element class.
        assertFalse(ReflectionHelper.isVector(ExpressionFactoryTest.class.getMethod("grid").getGenericReturnType()));
    }

    public static <T> T[][] grid() {
        return null;
    }

    @Test
    public void mapListAndArrayAccess() throws Exception {
        assertEquals(Integer.class, compile("${catalog.counts['a']}").getType());
        assertEquals(1, eval("${catalog.counts['a']}"));
        // Dot syntax reads a map key just as ['a'] does.
        assertEquals(1, eval("${catalog.counts.a}"));
        assertEquals(2009, eval("${catalog.items[0].year}"));
        assertEquals("new", eval("${catalog.tags[1]}"));
        assertEquals("Up", eval("${m['title']}"));
    }

    @Test
    public void methodCalls() throws Exception {
        assertEquals("x2", eval("${catalog.label('x', 2)}"));
        assertEquals("x", eval("${catalog.label('x')}"));
        // Three int arguments are gathered into the int... parameter of total.
        assertEquals(6L, eval("${catalog.total(1, 2, 3)}"));
        assertEquals(2, eval("${catalog.items.size()}"));
    }

    @Test
    public void functions() throws Exception {
        assertEquals("AB", eval("${upper('ab')}"));
        assertEquals("ABAB", eval("${upper('ab', 2)}"));
        assertEquals("1-b-Up", eval("${fn:join('-', 1, 'b', m.title)}"));
        assertEquals("", eval("${fn:join('-')}"));
        // name is a bean and no function is called name:upper, so this is a conditional.
        assertEquals("X", eval("${false ? name:upper('x')}"));
    }

    @Test
    public void arithmetic() throws Exception {
        assertEquals(7, eval("${1 + 2 * 3}"));
        // Two int operands keep int and truncate, so 7 / 2 gives 3; div with a double operand
        // gives 3.5.
        assertEquals(int.class, compile("${7 / 2}").getType());
        assertEquals(3, eval("${7 / 2}"));
        assertEquals(3.5, eval("${7 div 2.0}"));
        // 3000000000 is beyond int range, so the sum is computed and returned as the long
        // 3000000001.
        assertEquals(3000000001L, eval("${1 + 3000000000}"));
        assertEquals(1, eval("${m.year mod 2}"));
        // year 2009 negated plus rank 3 gives -2009 + 3 = -2006.
        assertEquals(-2006, eval("${-m.year + m.rank}"));
    }

    @Test
    public void comparisons() throws Exception {
        assertEquals(true, eval("${1 < 2.5}"));
        assertEquals(true, eval("${m.year ge 2009}"));
        assertEquals(true, eval("${'a' lt 'b'}"));
        // 1 and 1.0 compare equal across int and double.
        assertEquals(true, eval("${1 == 1.0}"));
        assertEquals(true, eval("${m.title == 'Up'}"));
        assertEquals(false, eval("${m.title ne 'Up'}"));
        assertEquals(true, eval("${m.rank > 2}"));
    }

    @Test
    public void logical() throws Exception {
        assertEquals(true, eval("${true && !false}"));
        assertEquals(true, eval("${false or not false}"));
        assertEquals(false, eval("${true and false}"));
        // m.boom would throw, so these results prove the right operand is never evaluated.
        assertEquals(false, eval("${false && m.boom}"));
        assertEquals(true, eval("${true || m.boom}"));
    }

    @Test
    public void empty() throws Exception {
        assertEquals(true, eval("${empty ''}"));
        assertEquals(false, eval("${empty catalog.items}"));
        assertEquals(true, eval("${empty null}"));
        assertEquals(true, eval("${empty nobody}"));
        assertEquals(true, eval("${not empty m.title}"));
    }

    @Test
    public void conditional() throws Exception {
        // An int branch and a double branch give a double, so 1 comes back as 1.0; a null branch
        // takes the other branch's type, boxed to Integer for an int.
        assertEquals(1.0, eval("${true ? 1 : 2.5}"));
        assertEquals(String.class, compile("${false ? null : 'x'}").getType());
        assertEquals("x", eval("${false ? null : 'x'}"));
        assertEquals(Integer.class, compile("${true ? 1 : null}").getType());
    }

    @Test
    public void nullLiteral() throws Exception {
        IExpression n = compile("${null}");
        assertTrue(n.isStaticValue());
        assertNull(n.invoke(null));
        // The null literal's type has to convert to String so that null can stand where a String
        // is expected.
        assertTrue(factory.getConverter().isConvertible(n.getType(), String.class));
        assertEquals(false, eval("${m.title == null}"));
        assertNull(eval("${nobody.title}"));
    }

    @Test
    public void set() throws Exception {
        IExpression title = compile("${m.title}");
        assertFalse(title.isReadOnly());
        title.set(eval, "Down");
        assertEquals("Down", movie.getTitle());
        // The Integer 1999 is stored in the primitive int year.
        compile("${m.year}").set(eval, 1999);
        assertEquals(1999, movie.getYear());
        // Setting a key the map does not yet hold adds it.
        compile("${catalog.counts['z']}").set(eval, 5);
        assertEquals(Integer.valueOf(5), catalog.getCounts().get("z"));
    }

    @Test
    public void readOnly() throws Exception {
        // A property without a setter, a bare bean, mixed text and arithmetic are all read-only,
        // and set on them must throw IllegalStateException.
        for (String text : new String[] { "${m.summary}", "${m}", "a ${m.title}", "${1 + 2}" }) {
            IExpression e = compile(text);
            assertTrue(text, e.isReadOnly());
            try {
                e.set(eval, "x");
                fail(text);
            } catch (IllegalStateException expected) {
                // read-only
            }
        }
    }

    @Test
    public void staticValues() throws Exception {
        assertTrue(compile("abc").isStaticValue());
        assertEquals("abc", compile("abc").invoke(null));
        IExpression sum = compile("${1 + 2 * 3}");
        assertTrue(sum.isStaticValue());
        assertEquals(7, sum.invoke(null));
        // A conditional whose condition is a constant folds to a static value, here "x b".
        assertEquals("x b", compile("x ${true ? 'b' : 'c'}").invoke(null));
        assertFalse(compile("${m.year}").isStaticValue());
        // A function call is never static, even with constant arguments.
        assertFalse(compile("${upper('a')}").isStaticValue());
    }

    @Test
    public void compilationErrors() {
        // Positions are zero-based indexes into the text: 6 is the closing brace where an operand
        // is missing, 9 is the end of "${m.title", 2 is the opening quote or the start of a name,
        // 4 is the unknown property, 12 is the + and 7 is the ?.
        assertError("${1 + }", 6);
        assertError("${m.title", 9);
        assertError("${'abc}", 2);
        assertError("${foo.x}", 2);
        assertError("${m.nope}", 4);
        assertError("a ${m.title + 1}", 12);
        assertError("${!m.year}", 2);
        assertError("${true ? m : 'x'}", 7);
        assertError("${upper(1)}", 2);
    }

    @Test
    public void functionWarning() {
        ICompilationResult result = factory.compileExpression(ctx, "x ${warn('a')}");
        assertNotNull(result.getExpression());
        assertEquals(1, result.getMessages().size());
        assertEquals(1, result.getMessages().get(0).getLevel());
        assertEquals("careful", result.getMessages().get(0).getMessage());
        // Position 4 is where the function name warn starts in "x ${warn('a')}".
        assertEquals(4, result.getMessages().get(0).getPosition());
    }

    @Test
    public void valuePatterns() {
        // Literal text is regex-escaped, an expression becomes .*, a constant such as 42 is folded
        // into its text, and a function call uses the pattern its function declares.
        assertEquals("a\\.b \\(c\\)", compile("a.b (c)").getValuePattern());
        assertEquals("Id .*\\.", compile("Id ${m.year}.").getValuePattern());
        assertEquals("Id 42", compile("Id ${42}").getValuePattern());
        assertEquals("[A-Z]+", compile("${upper(m.title)}").getValuePattern());
        assertEquals(".*", compile("${fn:join('-')}").getValuePattern());
        assertEquals(".*", compile("${m.title}").getValuePattern());
        StringBuilder sb = new StringBuilder();
        // appendString escapes regex metacharacters but leaves %s as it is, so String.format can
        // put a pattern in its place, ".*" here.
        RegExpBuilder.appendString(sb, "%s #{x}.");
        assertEquals("%s #\\{x\\}\\.", sb.toString());
        assertEquals(".* #\\{x\\}\\.", String.format(sb.toString(), ".*"));
    }
}
