/*
 * Converts between reflection types and runtime values: Type objects are mapped to classes, arrays
 * and collections are both treated as "vectors" with an element type, and strings are parsed for a
 * target class. obj2Collection wraps an array in ArrayReadOnlyCollection, a view read through
 * java.lang.reflect.Array, and collection2Obj unwraps that view or copies the elements into the
 * array or collection class a caller asks for. Primitive classes are mapped to their wrappers by
 * getNonPrimitiveClass, both for assignability checks and when primitive arrays are boxed.
 */
package org.ow2.opensuit.core.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ReflectionHelper
{

    /**
     * Gets the class of a type.
     * <p>if t is null, null is returned</p>
     * <p>if t is Class object, returned value is t casted to Class object</p>
     * <p>if t is ParametrizedType object, returned value is the raw class of t</p>
     * <p>if t is GenericArrayType object, the component type of t is mapped to a Class object; an array of
     * this component type is then created, and its Class object is returned
     * <em>e.g.</em>
     * type2Class(GenericArrayType :: { type = int }) ==> int[].class</p>
     */
    public static Class type2Class(Type iType)
    {
        if (iType instanceof Class)
        {
            return (Class)iType;
        }
        else if (iType instanceof ParameterizedType)
        {
            return (Class)((ParameterizedType)iType).getRawType();
        }
        else if (iType instanceof GenericArrayType)
        {
            Type componentType = ((GenericArrayType)iType).getGenericComponentType();
            Class componentClass = type2Class(componentType);
            // A zero-length array is created only to get its class. An int component gives
            // int[].class, and nested generic arrays are resolved by the recursion; a component
            // with no class, such as a type variable, gives null.
            return componentClass == null ? null : Array.newInstance(componentClass, 0).getClass();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns a non-primitive class unchanged and otherwise its wrapper, e.g. int.class gives
     * Integer.class; void.class is primitive but matches none of the checks, so it gives null.
     */
    public static Class getNonPrimitiveClass(Class iClass)
    {
    	if (!iClass.isPrimitive())
        {
    		return iClass;
        }
    	if (iClass == int.class)
        {
    		return Integer.class;
        }
    	if (iClass == boolean.class)
        {
    		return Boolean.class;
        }
    	if (iClass == double.class)
        {
    		return Double.class;
        }
    	if (iClass == long.class)
        {
    		return Long.class;
        }
    	if (iClass == float.class)
        {
    		return Float.class;
        }
    	if (iClass == short.class)
        {
    		return Short.class;
        }
    	if (iClass == byte.class)
        {
    		return Byte.class;
        }
    	if (iClass == char.class)
        {
    		return Character.class;
        }
    	return null;
    }

    /**
     * True when a value of iClass2 can be stored where iClass1 is expected once both are boxed,
     * e.g. (Number.class, int.class) compares Number with Integer and gives true, while
     * (long.class, int.class) compares Long with Integer and gives false; a null argument gives
     * false.
     */
    public static boolean isAssignable(Class iClass1, Class iClass2)
    {
    	if (iClass1 == null ||iClass2 == null)
        {
    		return false;
        }

    	iClass1 = getNonPrimitiveClass(iClass1);
    	iClass2 = getNonPrimitiveClass(iClass2);

    	return iClass1.isAssignableFrom(iClass2);
    }

    public static Class getVectorElementClass(Type iType)
    {
    	Type t = getVectorElementType(iType);
    	if (t == null)
    	{
    		return null;
    	}
    	else
    	{
    		return type2Class(t);
    	}
    }

    /**
     * Examples: String[].class gives String.class, raw ArrayList.class gives Object.class,
     * List<Integer> gives Integer, and a generic array T[] gives T; any other type gives null.
     */
    public static Type getVectorElementType(Type iType)
    {
    	if (iType instanceof Class)
    	{
    		Class c = (Class) iType;
    		if (c.isArray())
    		{
    			return c.getComponentType();
    		}
    		else if (Collection.class.isAssignableFrom(c))
    		{
    			return Object.class;
    		}
    		else
    		{
    			return null;
    		}
    	}
    	else if (iType instanceof ParameterizedType)
    	{
    		ParameterizedType t = (ParameterizedType)iType;
    		Class c = (Class)t.getRawType();
    		if (c.isArray())
    		{
    			return c.getComponentType();
    		}
    		if (Collection.class.isAssignableFrom(c))
    		{
    			// The first type argument is returned as it is, so it may itself be a
    			// parameterized type, a type variable or a wildcard.
    			return t.getActualTypeArguments()[0];
    		}
    		else
    		{
    			return null;
    		}
    	}
    	else if (iType instanceof GenericArrayType)
    	{
    		return ((GenericArrayType)iType).getGenericComponentType();
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * A type counts as a vector only if its element type resolves to a class, so List<String> and
     * int[] are vectors, while List<T> with T a type variable is not.
     */
    public static boolean isVector(Type iType)
    {
    	if (getVectorElementClass(iType) != null)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    /**
     * An array is wrapped without copying, so the view reads the live array, and a collection is
     * returned as the same object; null and any other object give null.
     */
    public static Collection<Object> obj2Collection(Object iObject)
    {
    	if (iObject == null)
    	{
    		return null;
    	}
    	if (iObject.getClass().isArray())
    	{
    		return new ArrayReadOnlyCollection(iObject);
    	}
        else if (iObject instanceof Collection)
    	{
    		return (Collection)iObject;
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * iTarget must be an array class or a Collection class; any other target gives null, as does a
     * null collection.
     */
    public static Object collection2Obj(Collection iColl, Class iTarget)
    {
    	if (iColl == null)
    	{
    		return null;
    	}
    	if (iTarget.isArray())
    	{
    		if (iTarget.getComponentType().isPrimitive())
    		{
    			if (iColl instanceof ArrayReadOnlyCollection)
    			{
    				ArrayReadOnlyCollection ac = (ArrayReadOnlyCollection)iColl;
    				if (ac.array.getClass().getComponentType() == iTarget.getComponentType())
    				{
    					// coll is an array with the same component type
    					// so just return it
    					return ac.array;
    				}
    			}
    			// Otherwise each element is unboxed into a new primitive array by Array.set, which
    			// throws IllegalArgumentException for an element that is null or cannot be
    			// converted, e.g. a String going into an int[].
    			Object ret = Array.newInstance(iTarget.getComponentType(), iColl.size());
    			int i = 0;
    			for (Object o: iColl)
    			{
    				Array.set(ret, i++, o);
    			}
    			return ret;
    		}
    		else
    		{
    			// The zero-length prototype only carries the component type; toArray allocates the
    			// sized result, and an array view may hand back its own array when its class fits.
    			Object[] prototype = (Object[])Array.newInstance(iTarget.getComponentType(), 0);
    			return iColl.toArray(prototype);
    		}
    	}
    	else if (Collection.class.isAssignableFrom(iTarget))
    	{
    		if (iTarget.isAssignableFrom(iColl.getClass()))
    		{
    			// coll is instance of target
    			// so just return it
    			return iColl;
    		}
    		// Interfaces and abstract classes cannot be instantiated, so Collection and List fall
    		// back to ArrayList.
    		if (iTarget.isInterface() || ((iTarget.getModifiers() & Modifier.ABSTRACT) != 0))
    		{
    			if (iTarget == Collection.class || iTarget == List.class)
    			{
    				iTarget = ArrayList.class;
    			}
    			else
    			{
    				System.out.println("error: could not find instantiable class for " + iTarget);
    			}
    		}
    		// newInstance needs an accessible no-argument constructor; if instantiation fails, the
    		// stack trace is printed and null is returned.
    		try {
    			Collection ret = (Collection)iTarget.newInstance();
    			ret.addAll(iColl);
    			return ret;
    		} catch (InstantiationException e) {
    			e.printStackTrace();
    			return null;
    		} catch (IllegalAccessException e) {
    			e.printStackTrace();
    			return null;
    		}
    	}
    	else
    	{
    		return null;
    	}
    }

    /**
     * Integer targets are range-checked through BigInteger, and a string that is not a base-10
     * integer makes BigInteger throw NumberFormatException; a null value gives null for every
     * target.
     */
    public static Object parse2Type(String iValue, Class target)
    {
    	if (iValue == null)
    	{
    		return null;
    	}

    	if (target == int.class || target == Integer.class)
    	{
    		// Example: "2147483648" for int is one above Integer.MAX_VALUE, so
    		// NumberOutOfBoundsException is thrown with bounds -2147483648 and 2147483647.
    		BigInteger bi = new BigInteger(iValue);
    		if (bi.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) >= 0 &&
    				bi.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0)
    		{
    			return bi.intValue();
    		}
    		else
    		{
    			throw new NumberOutOfBoundsException(Integer.MIN_VALUE, Integer.MAX_VALUE);
    		}
    	}

    	else if (target == BigInteger.class)
    	{
    		return new BigInteger(iValue);
    	}

    	else if (target == short.class || target == Short.class)
    	{
    		BigInteger bi = new BigInteger(iValue);
    		if (bi.compareTo(BigInteger.valueOf(Short.MIN_VALUE)) >= 0 &&
    				bi.compareTo(BigInteger.valueOf(Short.MAX_VALUE)) <= 0)
    		{
    			return bi.shortValue();
    		}
    		else
    		{
    			throw new NumberOutOfBoundsException(Short.MIN_VALUE, Short.MAX_VALUE);
    		}
    	}

    	else if (target == long.class || target == Long.class)
    	{
    		BigInteger bi = new BigInteger(iValue);
    		if (bi.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0 &&
    				bi.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0)
    		{
    			return bi.longValue();
    		}
    		else
    		{
    			throw new NumberOutOfBoundsException(Long.MIN_VALUE, Long.MAX_VALUE);
    		}
    	}

    	else if (target == boolean.class || target == Boolean.class)
    	{
    		// Only "true", in any case, gives true; every other string, such as "yes" or "1",
    		// gives false.
    		return "true".equalsIgnoreCase(iValue);
    	}

    	else if (target == String.class)
    	{
    		return iValue;
    	}

   		// Any target not matched above gets the string itself.
   		return iValue;

    }



    /**
     * Boxes an int array element by element into an Integer array through Array.get and Array.set,
     * then prints whether Object[] is assignable to Integer[], which is false.
     */
    public static void main(String[] args)
    {
        int[] array = new int[] { 0, 1, 2};
        Object copy = Array.newInstance(Integer.class, array.length);
        for (int i = 0; i < array.length; i++)
        {
            Array.set(copy, i, Array.get(array, i));
        }
        System.out.println("array: " + copy);

        System.out.println("instance: " + Integer[].class.isAssignableFrom(Object[].class));
    }




    /**
     * Collection view over an array of any component type, primitives included; elements are read
     * with Array.get, so primitive values come out boxed, and every mutating method throws
     * UnsupportedOperationException.
     */
    private static class ArrayReadOnlyCollection implements Collection<Object>
    {
    	private int len;
    	private Object array;
    	private ArrayReadOnlyCollection(Object array)
    	{
    		this.array = array;
    		len = Array.getLength(array);
    	}
    	public boolean add(Object o)
    	{
    		throw new UnsupportedOperationException("This collection may be used for read-only access.");
    	}
    	public boolean addAll(Collection<? extends Object> c) {
    		throw new UnsupportedOperationException("This collection may be used for read-only access.");
    	}
    	public void clear() {
    		throw new UnsupportedOperationException("This collection may be used for read-only access.");
    	}
    	/**
    	 * Matching uses equals on the boxed elements, so an int[] holding 1 contains Integer 1 but
    	 * not Long 1.
    	 */
    	public boolean contains(Object obj) {
    		if (obj == null)
    		{
    			for (Object o: this)
    			{
    				if (o == null)
    				{
    					return true;
    				}
    			}
    			return false;
    		}

    		for (Object o: this)
    		{
    			if (obj.equals(o))
    			{
    				return true;
    			}
    		}
    		return false;
    	}
    	public boolean containsAll(Collection<?> c)
    	{
    		for (Object o: c)
    		{
    			if (! contains(o))
    			{
    				return false;
    			}
    		}
    		return true;
    	}
    	/**
    	 * Two views are equal only when they wrap the same array object, since arrays keep
    	 * identity equals and hashCode; a view never equals any other kind of Collection.
    	 */
    	@Override
    	public boolean equals(Object obj) {
    		if (! (obj instanceof ArrayReadOnlyCollection))
    		{
    			return false;
    		}
    		ArrayReadOnlyCollection c = (ArrayReadOnlyCollection)obj;
    		return array.equals(c.array);
    	}
    	@Override
    	public int hashCode() {
    		return array.hashCode();
    	}
    	public boolean isEmpty() {
    		if (len == 0)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	public Iterator<Object> iterator() {
    		return new ArrayIterator();
    	}
    	public boolean remove(Object o)
    	{
    		throw new UnsupportedOperationException("This collection may be used for read-only access.");
    	}
    	public boolean removeAll(Collection<?> c) {
    		throw new UnsupportedOperationException("This collection may be used for read-only access.");
    	}
    	public boolean retainAll(Collection<?> c) {
    		throw new UnsupportedOperationException("This collection may be used for read-only access.");
    	}
    	public int size() {
    		return len;
    	}
    	public Object[] toArray() {
    		// An array whose component type is not primitive is returned itself, not copied; a
    		// primitive array is copied into an array of its wrapper type, e.g. int[]{1, 2}
    		// becomes Integer[]{1, 2}.
    		if (! array.getClass().getComponentType().isPrimitive())
    		{
    			return (Object[])array;
    		}
    		else
    		{
    			Object ret = Array.newInstance(getNonPrimitiveClass(array.getClass().getComponentType()), len);
    			for (int i = 0; i < len; i++)
    			{
    				Array.set(ret, i, Array.get(array, i));
    			}
    			return (Object[])ret;
    		}
    	}
    	/**
    	 * When a is too short and its class accepts the backing array, e.g. Object[] for a
    	 * String[], the backing array itself is returned; otherwise the elements are copied into
    	 * a, or into a new array of a's component type with length len.
    	 */
    	public <T> T[] toArray(T[] a)
    	{
    		if (a.length < len)
    		{
    			if (a.getClass().isAssignableFrom(array.getClass()))
    			{
    				return (T[])array;
    			}
    			a = (T[])Array.newInstance(a.getClass().getComponentType(), len);
    		}

    		for (int i = 0; i < len; i++)
    		{
    			a[i] = (T)Array.get(array, i);
    		}

    		return a;

    	}
    	private class ArrayIterator implements Iterator<Object>
    	{
    		private int index = 0;
    		public boolean hasNext()
    		{
    			if (index < len)
    			{
    				return true;
    			}
    			else
    			{
    				return false;
    			}
    		}

    		/**
    		 * Calling next after the last element makes Array.get throw
    		 * ArrayIndexOutOfBoundsException.
    		 */
    		public Object next() {
    			return Array.get(array, index++);
    		}
    		public void remove() {
    			throw new UnsupportedOperationException("This iterator may be used for read-only access.");
    		}
    	}
    }

    /**
     * Thrown by parse2Type when an integer falls outside the target type's range; the bounds are
     * held as long so that the int, short and long limits all fit.
     */
    public static class NumberOutOfBoundsException extends IllegalArgumentException
    {
    	private long min;
    	private long max;

    	public NumberOutOfBoundsException(long min, long max)
    	{
    		this.min = min;
    		this.max = max;
    	}

    	public long getMin()
    	{
    		return min;
    	}

    	public long getMax()
    	{
    		return max;
    	}

    }

}
