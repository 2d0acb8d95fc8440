/*
 * Holds an expression given as plain string content in the XML and compiles it once in initialize.
 * Compilation runs against the injected application root and the nearest ancestor bean provider.
 * After that, callers read its type, evaluate it, or assign through it for each request. Compiler
 * diagnostics become validation messages attached to the content. If compilation yields no
 * expression, every accessor returns a fixed fallback instead of failing: null type, not
 * convertible, has errors, null result, static, read-only, and set does nothing.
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
import org.ow2.opensuit.xmlmap.annotations.XmlSimpleType;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * Java expression(EL) class.
 */
@XmlDoc("This simple type allows to declare expressions that interact with the presentation layer:<ul>"
		+ "<li>get values,<li>set values (when submitting a form for instance),<li>call methods (to react to application events)."
		+ "</ul>The underlying engine is fully compatible with Java Unified Expression Language (see "
		+ "http://java.sun.com/products/jsp/reference/techart/unifiedEL.html),"
		+ "except that expressions are <strong>compiled</strong>, and <strong>strongly-typed</strong> "
		+ "(no weak-type conversion).")
@XmlSimpleType(base = String.class)
public class Expression implements IInitializable {

	@XmlAncestor
	private Application root;

	@XmlAncestor
	private IBeanProvider parentProvider;

	@XmlDoc("Expression.")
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
		// Trimming first keeps whitespace around the XML text out of compilation, and it also
		// means the id and toString use the trimmed form.
		ICompilationResult compResult = ExpressionUtils.compileExpression(expressionString, root, parentProvider);

		if (compResult.getMessages() != null) {
			for (ICompilationMessage message : compResult.getMessages()) {

				// Map the compilation message level to a validation level.
				int level = IInitializationSupport.ERROR;
				// Level 1 maps to WARNING, level 0 maps to INFO, and any other level falls through
				// to ERROR. For example, a message at level 5 is recorded as an error.
				if (message.getLevel() == 1) {
					level = IInitializationSupport.WARNING;
				} else if (message.getLevel() == 0) {
					level = IInitializationSupport.INFO;
				}

				// The message is followed by the expression prefix up to the compiler's position.
				// For example, position 4 in "#{x.y}" appends "#{x.".
				initSupport.addValidationMessage(this, "content", level, message.getMessage() + ": \r\n"
						+ expressionString.substring(0, message.getPosition()));
			}
		}

		// Left null when compilation failed, and every method below treats null as the failed
		// state.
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

	/**
	 * Checks convertibility from the compiled static type, not from a runtime value, so no request
	 * is needed.
	 */
	public boolean isConvertible(Class<?> type) {
		if (_expression == null)
			return false;
		return ExpressionUtils.getTypeConverter().isConvertible(_expression.getType(), type);
	}

	/**
	 * True only when there is no compiled expression; a compiled expression with warnings still
	 * counts as error-free.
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

	@SuppressWarnings("unchecked")
	public <T> T invoke(HttpServletRequest iRequest, Class<T> type) throws Exception {
		if (_expression == null)
			return null;
		Object ret = ExpressionUtils.invokeExpression(_expression, root, parentProvider, iRequest);
		// The result is converted to the requested type by the shared converter before the
		// unchecked cast.
		return (T) ExpressionUtils.getTypeConverter().convert(ret, type);
	}

	public String getID() {
		// Computed lazily from expressionString on the first call and reused afterwards.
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
		// A missing expression reports as read-only, so callers checking this will not attempt
		// set.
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
