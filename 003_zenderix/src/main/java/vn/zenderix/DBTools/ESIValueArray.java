/*
 * Holds a list of ESIValue items that all share one declared type. It is filled through
 * addArrayValue, or copied from an array-valued ESIValue by fromValue, and read back through
 * toValue, toObjectArray or comma-joined strings. String items are parsed with ESIValue.buildValue
 * using the array's own type.
 */
package vn.zenderix.DBTools;

import java.util.ArrayList;
import java.util.List;

public class ESIValueArray extends ESIBaseType
{
	public ESIValueArray(String typedef) 
	{
		super(typedef,true);
	}
	public int size()
	{
		return array_value.size();
	}		
	public ESIValue[] toArray() 
	{
		return array_value.toArray(new ESIValue[array_value.size()]);
	}
	public ESIValue[] toArray(ESIValue[] t)
	{
		return array_value.toArray(t);
	}
	public static ESIValue[] toArray(ESIValue v) throws ESIException
	{
		ESIValueArray a = fromValue(v);
		if(a!=null)
			return a.toArray();
		return null;
	}
	public void addArrayValue(ESIValue item)
	{
		if(item==null)
			throw new IllegalArgumentException("Value cannot be null");
		// Types are compared as exact strings, so an item whose type text differs from this
		// array's type is rejected.
		if(!item.getType().equals(this.type))
			throw new IllegalArgumentException("Value type mismatch");
		array_value.add(item);
	}
	public void addArrayValue(String val) throws ESIException
    {
    	array_value.add(ESIValue.buildValue(type, val));
    } 
    public boolean containsItem(String val) throws ESIException
    {
    	if(!isArray())
    		throw new ESIException("Must be array type");
    	if(val==null)
    		return false;
    	// The probe is trimmed and parsed to the array's type before the lookup, so a match
    	// depends on how ESIValue compares parsed values.
    	return array_value.contains(ESIValue.buildValue(type, val.trim()));
    }
	private static final Object[] EMPTY_ARRAY = new Object[] {};
	/**
	 * Convert to object array for search, if empty, return empty array
	 * @return
	 */
	public Object[] toObjectArray()
	{
		// The empty case returns one shared static array, so callers must not write into it.
		if(array_value.size()==0)
			return EMPTY_ARRAY;
		Object[] dest = new Object[array_value.size()];
		for(int i=0;i<array_value.size();i++)
			dest[i] = array_value.get(i).value;
		return dest;
	}
	public static ESIValueArray fromValue(ESIValue v) throws ESIException
	{
		// A null reference or a null value yields null rather than an empty array, so
		// toArray(ESIValue) returns null too.
		if(v==null || v.isNull()) return null;
		if(!v.isArray())
			throw new ESIException("Not an array");
		ESIValueArray a = new ESIValueArray(v.getType());
		for(int i=0;i<v.arraySize();i++)
			a.addArrayValue(v.getArrayItem(i));
		return a;
	}
	/**
	 * Convert to string
	 * @return
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<array_value.size();i++)
		{
			// The separator is written before the null check, so a null entry leaves an empty
			// slot, e.g. "1,,3".
			if(i>0) sb.append(',');
			if(array_value.get(i)!=null)
				sb.append(array_value.get(i).toString());
		}
		return sb.toString();
	}
	/**
	 * Convert to string in format
	 * @param format
	 * @return
	 */
	public String toString(String format)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<array_value.size();i++)
		{
			if(i>0) sb.append(',');
			if(array_value.get(i)!=null)
				sb.append(array_value.get(i).toString(format));
		}
		return sb.toString();
	}
	public ESIValue toValue()
	{
		return new ESIValue(type, true, toObjectArray());
	}
	public ESIValue getItem(int i)
	{
		return array_value.get(i);
	}
    private final List<ESIValue> array_value = new ArrayList<ESIValue>();
}
