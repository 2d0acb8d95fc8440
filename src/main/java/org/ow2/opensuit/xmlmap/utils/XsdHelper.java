package org.ow2.opensuit.xmlmap.utils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;

import org.ow2.opensuit.xmlmap.annotations.XmlContent;
import org.ow2.opensuit.xmlmap.annotations.XmlSimpleType;

/**
 * Maps the Java simple types to the XML Schema built-in types, and parses and formats their
 * values.
 */
public class XsdHelper {

	/**
	 * Each Java class appears once, and primitives share the XSD name of their wrapper. char maps
	 * to string because XSD has no character type.
	 */
	private static final Object[][] SIMPLE_TYPES = {
		{ String.class, "string" }, { char.class, "string" }, { Character.class, "string" },
		{ boolean.class, "boolean" }, { Boolean.class, "boolean" },
		{ byte.class, "byte" }, { Byte.class, "byte" },
		{ short.class, "short" }, { Short.class, "short" },
		{ int.class, "int" }, { Integer.class, "int" },
		{ long.class, "long" }, { Long.class, "long" },
		{ float.class, "float" }, { Float.class, "float" },
		{ double.class, "double" }, { Double.class, "double" },
		{ BigInteger.class, "integer" }, { BigDecimal.class, "decimal" },
		{ byte[].class, "base64Binary" } };

	/**
	 * Returns the name of the XSD built-in type (without prefix) for a Java simple type, or null.
	 */
	public static String getSimpleType(Class iClass) {
		for (int i = 0; i < SIMPLE_TYPES.length; i++) {
			// Exact class identity, so a subclass of BigInteger or BigDecimal is not treated as a
			// simple type.
			if (SIMPLE_TYPES[i][0] == iClass)
				return (String) SIMPLE_TYPES[i][1];
		}
		return null;
	}

	/**
	 * Parses a value of a Java simple type; throws an IllegalArgumentException when the text is
	 * not a valid value.
	 */
	public static Object parseSimpleType(String iValue, Class iClass) {
		// String values are returned untrimmed because their whitespace is significant.
		if (iClass == String.class)
			return iValue;
		// Every type other than String needs a non-null iValue, or this throws a
		// NullPointerException.
		String value = iValue.trim();
		if (iClass == char.class || iClass == Character.class) {
			// The untrimmed text is checked, so " a" is rejected and a single space is accepted.
			if (iValue.length() != 1)
				throw new IllegalArgumentException("One character expected: '" + iValue + "'");
			return Character.valueOf(iValue.charAt(0));
		}
		if (iClass == boolean.class || iClass == Boolean.class) {
			// Only the XSD lexical forms are accepted, case-sensitive, so "TRUE" or "yes" throws.
			if (value.equals("true") || value.equals("1"))
				return Boolean.TRUE;
			if (value.equals("false") || value.equals("0"))
				return Boolean.FALSE;
			throw new IllegalArgumentException("Boolean expected: '" + iValue + "'");
		}
		// NumberFormatException extends IllegalArgumentException, so out-of-range input such as
		// "128" for byte keeps the documented contract.
		if (iClass == byte.class || iClass == Byte.class)
			return Byte.valueOf(value);
		if (iClass == short.class || iClass == Short.class)
			return Short.valueOf(value);
		if (iClass == int.class || iClass == Integer.class)
			return Integer.valueOf(value);
		if (iClass == long.class || iClass == Long.class)
			return Long.valueOf(value);
		if (iClass == float.class || iClass == Float.class)
			return Float.valueOf(value);
		if (iClass == double.class || iClass == Double.class)
			return Double.valueOf(value);
		if (iClass == BigInteger.class)
			return new BigInteger(value);
		if (iClass == BigDecimal.class)
			return new BigDecimal(value);
		// The MIME decoder ignores line breaks, so wrapped base64 content parses.
		if (iClass == byte[].class)
			return Base64.getMimeDecoder().decode(value);
		throw new IllegalArgumentException("Not a simple type: " + iClass.getName());
	}

	/**
	 * Formats a value as XML text: a Java simple type, or a project simple type as the text of its
	 * content field. Returns null for any other type.
	 */
	public static String formatSimpleType(Object iValue, Class iClass) {
		if (iValue == null)
			return null;
		// Checked before getSimpleType because String.valueOf on an array gives its identity
		// string, not its bytes. The basic encoder adds no line breaks, and the MIME decoder reads
		// its output back.
		if (iClass == byte[].class)
			return Base64.getEncoder().encodeToString((byte[]) iValue);
		if (getSimpleType(iClass) != null)
			return String.valueOf(iValue);
		// The value must be an instance of the annotated class. The first @XmlContent field found,
		// starting from the class itself and then its superclasses, is formatted by its declared
		// type. This recursion allows nested project simple types, and a null content value yields
		// null.
		if (iClass.isAnnotationPresent(XmlSimpleType.class) && iClass.isInstance(iValue)) {
			for (Class c = iClass; c != null; c = c.getSuperclass()) {
				Field[] fields = c.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].isAnnotationPresent(XmlContent.class)) {
						try {
							fields[i].setAccessible(true);
							return formatSimpleType(fields[i].get(iValue), fields[i].getType());
						} catch (IllegalAccessException e) {
							return null;
						}
					}
				}
			}
		}
		return null;
	}
}
