/*
 * Holds a textual action expression that is compiled once in initialize, against the application
 * root and the nearest ancestor bean provider. Both of these are injected as XML ancestors.
 * Compiler messages are turned into validation messages, and the compiled result, which may be
 * null, is kept. The remaining methods delegate to that compiled expression at request time. When
 * compilation produced nothing they fall back to fixed answers (null, false, true or a no-op), so
 * a broken expression shows up through hasErrors instead of throwing.
 */
package org.ow2.opensuit.xml.base.binding;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.cel.ICompilationMessage;
import org.ow2.opensuit.cel.ICompilationResult;
import org.ow2.opensuit.cel.IExpression;
import org.ow2.opensuit.core.expression.ExpressionUtils;
import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.annotations.XmlContent;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * An expression, to modify the application state, or to compose with other
 * expressions to make more sophisticated expressions.
 */
@XmlDoc("Defines an expression to perform when some application event occurs.")
@XmlElement
public class Do implements IInitializable {

	@XmlAncestor
	private Application root;

	@XmlAncestor
	private IBeanProvider parentProvider;

	@XmlDoc("The action to execute.")
	@XmlContent
	private String expressionString;

	private String _id;

	private IExpression _expression;

	/*
	 * Initialization.
	 */

	public void initialize(IInitializationSupport initSupport, Object additionalSupport) {
		// Compile beforehand.
		expressionString = expressionString.trim();
		// The trimmed text is compiled, so whitespace around the XML content never reaches the
		// compiler. root and parentProvider supply the bean names the expression can resolve.
		ICompilationResult compResult = ExpressionUtils.compileExpression(expressionString, root, parentProvider);

		if (compResult.getMessages() != null) {
			for (ICompilationMessage message : compResult.getMessages()) {

				// Map the compilation message level to a validation level.
				int level = IInitializationSupport.ERROR;
				// Level 1 maps to WARNING, level 0 maps to INFO, and any other value stays ERROR.
				// For example, a message at level 2 is reported as an error.
				if (message.getLevel() == 1) {
					level = IInitializationSupport.WARNING;
				} else if (message.getLevel() == 0) {
					level = IInitializationSupport.INFO;
				}

				// The message is followed by the expression text up to the reported position. For
				// example, position 3 in "#{a.b}" appends "#{a".
				initSupport.addValidationMessage(this, "content", level, message.getMessage() + ": \r\n"
						+ expressionString.substring(0, message.getPosition()));
			}
		}

		// This may be null when compilation failed, and every accessor below checks for that
		// first.
		_expression = compResult.getExpression();
	}

	private static String makeCharArrow(int position) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < position - 1; i++) {
			sb.append('-');
		}
		sb.append('^');
		return sb.toString();
	}

	/*
	 * IExpression.
	 */

	public Type getGenericType() {
		if (_expression == null)
			return null;
		return _expression.getGenericType();
	}

	public Class<?> getType() {
		if (_expression == null)
			return null;
		return _expression.getType();
	}

	public boolean isConvertible(Class<?> type) {
		if (_expression == null)
			return false;
		return ExpressionUtils.getTypeConverter().isConvertible(_expression.getType(), type);
	}

	/**
	 * Reports an error only when no compiled expression exists; warnings and info messages from
	 * compilation do not count.
	 */
	public boolean hasErrors() {
		if (_expression == null)
			return true;
		return false;
	}

	public Object invoke(HttpServletRequest iRequest) throws Exception {
		if (_expression == null)
			return null;
		return ExpressionUtils.invokeExpression(_expression, root, parentProvider, iRequest);
	}

	/**
	 * The raw result is passed through the shared type converter, and the unchecked cast relies on
	 * that converter returning an instance of type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T invoke(HttpServletRequest iRequest, Class<T> type) throws Exception {
		if (_expression == null)
			return null;
		Object ret = ExpressionUtils.invokeExpression(_expression, root, parentProvider, iRequest);
		return (T) ExpressionUtils.getTypeConverter().convert(ret, type);
	}

	public String getID() {
		// Derived lazily from the trimmed expression text and cached after the first call.
		if (_id == null) {
			_id = HtmlUtils.formatId(expressionString);
		}
		return _id;
	}

	public boolean isStaticValue() {
		if (_expression == null)
			return true;
		return _expression.isStaticValue();
	}

	public boolean isReadOnly() {
		if (_expression == null)
			return true;
		return _expression.isReadOnly();
	}

	public void set(HttpServletRequest iRequest, Object iValue) throws Exception {
		if (_expression == null)
			return;
		ExpressionUtils.setExpression(_expression, root, parentProvider, iRequest, iValue);
	}

	@Override
	public String toString() {
		return expressionString;
	}
}
