/*
 * Strips the package from a class name and appends "[]" for an array, so java.lang.String[] gives
 * "String[]"; a class in the default package keeps its whole name.
 */
package org.ow2.opensuit.xmlmap.utils;

public class ClassHelper {

	public static final String getSimpleName(Class iClass) {
		boolean array = false;
		if (iClass.isArray()) {
			iClass = iClass.getComponentType();
			array = true;
		}
		String cn = iClass.getName();
		int idx = cn.lastIndexOf('.');
		if (idx > 0)
			return array ? cn.substring(idx+1) + "[]" : cn.substring(idx + 1);
		else
			return array ? cn + "[]" : cn;
	}
}
