/*
 * Indexes the declared beans by name during initialize and answers type and value lookups by bean
 * name. Each child bean is initialized through the support object first. Only beans that this step
 * accepts and that have a name get indexed. Unknown names return null instead of throwing, while
 * getBeanType can still throw when a known bean's class failed to load.
 */
package org.ow2.opensuit.xml.base.binding;

import java.lang.reflect.Type;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * Declares of Java beans, accessible from the presentation layer.
 */
@XmlDoc("This allows to declare standard Java beans with their scope.")
@XmlElement
public class JavaBeans implements IDataSource, IInitializable {

	@XmlDoc("Java beans declarations.")
	@XmlChildren(direct = true, name = "Beans")
	private Bean[] beans;

	private HashMap<String, Bean> _name2Bean;

	/*
	 * Initialization.
	 */

	public void initialize(IInitializationSupport initSupport, Object additionalSupport) {
		// The map is created even when there are no beans, so later lookups never hit a null map.
		_name2Bean = new HashMap<String, Bean>();
		if (beans == null)
			return;

		for (int i = 0; i < beans.length; i++) {
			// Initialize.
			if (initSupport.initialize(beans[i])) {
				// Make sure bean names do not conflict.
				if (beans[i].getName() != null) {
					// The first declaration of a name wins. Later beans with the same name are
					// flagged as errors and left out of the index.
					if (_name2Bean.get(beans[i].getName()) != null) {
						initSupport.addValidationMessage(beans[i], "Beans", IInitializationSupport.ERROR,
								"More than one bean with name '" + beans[i].getName() + "'.");
					} else {
						_name2Bean.put(beans[i].getName(), beans[i]);
					}
				}
			}
		}
	}

	/*
	 * IBeanProvider.
	 */

	public Class<?> getBeanType(String name) throws IBeanProvider.UnresolvedBeanError {
		Bean bean = _name2Bean.get(name);
		if (bean == null)
			return null;
		else {
			return bean.getType();
		}
	}

	public Type getBeanGenericType(String name) throws IBeanProvider.UnresolvedBeanError {
		Bean bean = _name2Bean.get(name);
		if (bean == null)
			return null;
		else {
			return bean.getGenericType();
		}
	}

	public Object getBeanValue(HttpServletRequest request, String name) throws Exception {
		Bean bean = _name2Bean.get(name);
		if (bean == null)
			return null;
		else {
			// Delegates to the bean, which fetches or creates the instance in its own scope.
			return bean.getObject(request);
		}
	}
}
