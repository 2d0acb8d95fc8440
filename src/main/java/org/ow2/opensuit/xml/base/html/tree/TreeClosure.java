/*
 * Declares a package-private class with no fields, constructors beyond the default, or methods.
 */
package org.ow2.opensuit.xml.base.html.tree;

class TreeClosure {

}
