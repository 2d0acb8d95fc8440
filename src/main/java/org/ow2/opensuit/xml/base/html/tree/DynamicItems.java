/*
 * Builds tree items at render time from expressions instead of a fixed list. getItems evaluates
 * RootItems, and DynamicNode.getItems evaluates Children for one parent; each returned object is
 * wrapped as a DynamicNode or a DynamicItem according to IsNode. The current object is passed to
 * the expressions through a request attribute named by iteratorVar, which getBeanValue reads back,
 * so every evaluation is preceded by setting that attribute. initialize must run first, because it
 * resolves the element class and type that getBeanType and getBeanGenericType report for the
 * iterator bean.
 */
package org.ow2.opensuit.xml.base.html.tree;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.core.expression.ExpressionUtils;
import org.ow2.opensuit.core.util.ReflectionHelper;
import org.ow2.opensuit.xml.base.action.IAction;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.interfaces.BaseBeanProvider;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

@XmlDoc("This component provides tree items dynamically (from code).")
@XmlElement
public class DynamicItems extends BaseBeanProvider implements ITreeItemsProvider, IBeanProvider, IInitializable {

    /**
     * Also the request attribute key that carries the current object between the wrappers and
     * getBeanValue.
     */
    @XmlDoc("The name of the iterator contextual bean.<br>" +
            "This bean is available at render-time only.<br>" +
            "Default: $item.")
    @XmlAttribute(name = "IteratorVar", required=false)
    private String iteratorVar="$item";

    @XmlDoc("Expression that returns a vector of tree item objects representing the tree root node(s).")
    @XmlChild(name = "RootItems")
    private Expression rootItems;

    @XmlDoc("Expression that returns a vector of tree item objects representing children nodes.<br>" +
            "The parent node object is accessible with the $item contextual bean.<br>" +
            "The item type must be compatible with the RootItems.")
    @XmlChild(name = "Children")
    private Expression children;

    @XmlDoc("The tree item text.<br>Supported contextual beans: $item.")
    @XmlChild(name = "Text")
    private Expression text;

    @XmlDoc("The tree item tooltip.<br>Supported contextual beans: $item.")
    @XmlChild(name = "Tooltip",required=false)
    private Expression tooltip;

    @XmlDoc("Action to trigger when the tree item is clicked.<br>Supported contextual beans: $item.")
    @XmlChild(name = "OnClick", required=false)
    private IAction onClick;

    @XmlDoc("Expression that determines whether a tree item is a node or a leaf.<br>" +
            "Expected return type: boolean.<br>" +
            "Supported contextual beans: $item.")
    @XmlChild(name = "IsNode")
    private Expression isNode;

    @XmlDoc("The tree item icon.<br>Supported contextual beans: $item.")
    @XmlChild(name = "Icon",required=false)
    private Expression icon;

    /**
     * Element type and class of the RootItems vector, set by initialize; they stay null if
     * RootItems fails to initialize or is not a vector.
     */
    private Type itemType;
    private Class<?> itemClass;
    
    @Override
    public void initialize(IInitializationSupport initSupport,
            Object additionalSupport) {
        super.initialize(initSupport, additionalSupport);

        // The element class is read only when RootItems initializes, so a failing RootItems leaves
        // itemClass null and skips the later compatibility check.
        if (initSupport.initialize(rootItems)) {
            itemClass=ReflectionHelper.getVectorElementClass(rootItems.getGenericType());
            itemType=ReflectionHelper.getVectorElementType(rootItems.getGenericType());
            if (itemClass==null)
                initSupport.addValidationMessage(this, "RootItems", IInitializationSupport.ERROR, "Expression 'RootItems' must be vector type.");
        }

        if (initSupport.initialize(children)) {
        	Class childClass;
            childClass=ReflectionHelper.getVectorElementClass(children.getGenericType());
            if (childClass==null)
                initSupport.addValidationMessage(this, "Children", IInitializationSupport.ERROR, "Expression 'Children' must be vector type.");
             else
                if (itemClass!=null && childClass!=itemClass)
                    initSupport.addValidationMessage(this, "Children", IInitializationSupport.ERROR, "'Children' element type ("+childClass+") not compatible with 'RootItems' element type ("+itemClass+").");
        }

        // The icon is validated as an image source here; a null icon is passed as is, since Icon
        // is optional.
        ExpressionUtils.validateImageSrc(initSupport,additionalSupport,this,"Icon",icon);

    }

    /**
     * Returns null when RootItems yields null; otherwise returns one wrapper per element, in
     * collection order.
     */
    public List<ITreeLeaf> getItems(HttpServletRequest iRequest) throws Exception {
        Collection<?> lChildren = ReflectionHelper.obj2Collection(rootItems.invoke(iRequest));
        if (lChildren==null)
            return null;

        List<ITreeLeaf> childrenItems=new ArrayList<ITreeLeaf>();
        for (Object child: lChildren) {
            // The attribute must be set before IsNode is invoked, because IsNode reads the current
            // item through the iterator bean. After the loop it still holds the last element.
            iRequest.setAttribute(iteratorVar, child);
            // IsNode must yield a non-null Boolean for every element, since the result is cast and
            // unboxed.
            boolean isnode=((Boolean)isNode.invoke(iRequest)).booleanValue();
            if (isnode)
                childrenItems.add(new DynamicNode(child));
            else
                childrenItems.add(new DynamicItem(child));
        }
        return childrenItems;
    }

    /**
     * Only the iterator name is resolved here; other names go to the parent provider. Before a
     * successful initialize this throws for the iterator name.
     */
    public Class<?> getBeanType(String iName) throws UnresolvedBeanError {
        if (iteratorVar.equals(iName))
            if (itemClass==null)
                throw new UnresolvedBeanError();
            else
                return itemClass;
        else
            return getParentBeanType(iName);
    }

    public Type getBeanGenericType(String iName) throws UnresolvedBeanError {
        if (iteratorVar.equals(iName)) {
            if (itemType==null)
                throw new UnresolvedBeanError();
            return itemType;
        } else
            return getParentBeanGenericType(iName);
    }

    /**
     * Reads back whatever object the most recent wrapper or loop stored under the iterator name in
     * this request.
     */
    public Object getBeanValue(HttpServletRequest iRequest, String iName)
            throws Exception {
        if (iteratorVar.equals(iName))
            return iRequest.getAttribute(iName);
        else
            return getParentBeanValue(iRequest, iName);
    }

    /* Tree leaf wrapping one object returned by the expressions */
    private class DynamicItem implements ITreeLeaf {

        /**
         * The wrapped object, which equals, hashCode and each expression evaluation use as the
         * current item.
         */
        protected Object obj;

        public DynamicItem(Object iObj) {
            obj=iObj;
        }

        public String getText(HttpServletRequest iRequest) {
            // Sets the current item again because other items may have overwritten the shared
            // attribute since this wrapper was built.
            iRequest.setAttribute(iteratorVar, obj);
            return ExpressionUtils.getMessage(text,iRequest);
        }

        public String getTooltip(HttpServletRequest iRequest) {
            if (tooltip==null)
                return null;
            else
                iRequest.setAttribute(iteratorVar, obj);
                return ExpressionUtils.getMessage(tooltip,iRequest);
        }

        public String getUrl(HttpServletRequest request, boolean encodeHtml) throws Exception {
            // The attribute is set even when there is no OnClick action, in which case null is
            // returned.
            request.setAttribute(iteratorVar, obj);
            return onClick==null ? null : onClick.getURL(request, encodeHtml);
        }

        public String getIcon(HttpServletRequest iRequest) {
            if (icon==null)
                return null;
            else {
                iRequest.setAttribute(iteratorVar, obj);
                return ExpressionUtils.getImageSrc(icon,iRequest);
            }
        }

        @Override
		public boolean equals(Object o) {
			// Two wrappers are equal when their wrapped objects are equal, whether each is a node
			// or a leaf.
			if (!(o instanceof DynamicItem))
				return false;
			return obj.equals(((DynamicItem)o).obj);
		}

		@Override
		public int hashCode() {
			return obj.hashCode();
		}
        
    }
    
    /**
     * A node whose children are computed lazily, only when getItems is called on it.
     */
    private class DynamicNode extends DynamicItem implements ITreeNode {

        public DynamicNode(Object iObj) {
            super(iObj);
        }

        public List<ITreeLeaf> getItems(HttpServletRequest iRequest) throws Exception {
            // The parent is exposed as the current item so that Children can read it; the loop
            // below then overwrites it with each child in turn.
            iRequest.setAttribute(iteratorVar, obj);
            Collection<?> lChildren = ReflectionHelper.obj2Collection(children.invoke(iRequest));
            if (lChildren==null)
                return null;

            List<ITreeLeaf> childrenItems=new ArrayList<ITreeLeaf>();
            for (Object child: lChildren) {
                iRequest.setAttribute(iteratorVar, child);
                boolean isnode=((Boolean)isNode.invoke(iRequest)).booleanValue();
                if (isnode)
                    childrenItems.add(new DynamicNode(child));
                else
                    childrenItems.add(new DynamicItem(child));
            }
            return childrenItems;
        }
        
    }
    
}
