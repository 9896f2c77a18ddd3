package vn.zenderix.DBTools;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implement value load from configured sources into ESIVSet
 *
 */
public abstract class ESIVSetReader {
	/**
	 * Build in value source type
	 */
	public static final String VSOURCE_STATIC = "static";
	public static final String VSOURCE_DBSTMT = "stmt";
	public static final String VSOURCE_STRING_MAP = "KVMap";
	public static final String VSOURCE_PROPERTIES = "Properties";
	
	/**
	 * Build mixed ESIVSetReader in source
	 * @param configNodes
	 * @return
	 * @throws ESIException
	 */
	public static Map<String, ESIVSetReader> buildMixedSources(NodeList configNodes) throws ESIException
	{
		ESIVSetReader vsource;
		String sourceType;
		Map<String, ESIVSetReader> sourceMap = new HashMap<String, ESIVSetReader>();
		// Non-element children are skipped, but i counts every child node, so the index in error
		// messages is the position among all child nodes.
		for(int i=0;i<configNodes.getLength();i++)
		{
			if(configNodes.item(i).getNodeType()!=Element.ELEMENT_NODE)
				continue;	
			Element elm = (Element)configNodes.item(i);
			if(!elm.hasAttribute("name")) {
				throw new ESIException("ValueSource element "+i+" must define name attribute to load!");
			}
			// Type resolution order: an explicit source attribute wins, then stmtID or stmtId
			// means stmt, then a field element means KVMap, else static.
			if(elm.hasAttribute("source")) {
				sourceType = elm.getAttribute("source");
			}			
			else if(elm.hasAttribute("stmtID") || elm.hasAttribute("stmtId")) {
				sourceType = VSOURCE_DBSTMT;
			}
			else if(elm.getNodeName().equals("field")){
				sourceType = VSOURCE_STRING_MAP;
			}
			else {
				sourceType = VSOURCE_STATIC;
			}

			// One reader per source type is shared by every element of that type, so names must be
			// unique within a type.
			if(sourceMap.containsKey(sourceType)) {
				vsource = sourceMap.get(sourceType);
			}
			else {
				switch(sourceType)
				{
				case VSOURCE_STATIC:
					vsource = new ESIVSetElementReader();
					break;
				case VSOURCE_DBSTMT:
					vsource = new ESIVSetDBStmtReader();
					break;
				case VSOURCE_STRING_MAP:
					vsource = new ESIVSetMapReader();
					break;
				case VSOURCE_PROPERTIES:
					vsource = new ESIVSetPropertiesReader();
					break;
				default:
					if(!elm.hasAttribute("className")) {
						throw new ESIException("Custom source '"+sourceType+"' must define className attribute to load!");					
					}
					String className = elm.getAttribute("className");
					// A custom reader is loaded through this class's loader and needs a public
					// no-argument constructor.
					ClassLoader loader = ESIVSetReader.class.getClassLoader();
					try {
						vsource = (ESIVSetReader)loader.loadClass(className).newInstance();
					}
					catch(SecurityException|ClassNotFoundException|InstantiationException|IllegalAccessException|IllegalArgumentException e) {
						throw new ESIException(e.getClass().getName()+":"+e.getMessage());
					}
					// A custom reader must report the same source type it was configured under,
					// otherwise the map key and the reader would disagree.
					if(!sourceType.equals(vsource.getSourceType()))
						throw new ESIException("Custom source '"+sourceType+"' miss-matches with className "+className+" sourceType '"+vsource.getSourceType()+"'");
					break;
				}
			}
			if(!sourceMap.containsKey(sourceType)) sourceMap.put(sourceType,  vsource);
			// Elements are added in document order, so a duplicate name in one type fails on its
			// second occurrence.
			vsource.configAdd(elm);
		}
		return sourceMap;
	}	
	/**
	 * Add config source
	 * @param configNodes
	 * @throws ESIException
	 */
	public ESIVSetReader(NodeList configNodes) throws ESIException
	{
		for(int i=0;i<configNodes.getLength();i++)
		{
			if(configNodes.item(i).getNodeType()!=Element.ELEMENT_NODE)
				continue;				
			Element elm = (Element)configNodes.item(i);
			if(!elm.hasAttribute("name")) {
				throw new ESIException("ValueSource '"+getSourceType()+"' element "+i+" must define name attribute to load!");
			}
			configAdd(elm);
		}
	}
	/**
	 * Add given sources
	 * @param sources
	 * @throws ESIException
	 */
	public ESIVSetReader(Map<String, ? extends ESIValueParse> sources) throws ESIException
	{
		for(Map.Entry<String, ? extends ESIValueParse> e : sources.entrySet())
			sourceAdd(e.getKey(), e.getValue());
	}
	/**
	 * Default Constructor
	 */
	public ESIVSetReader() {}
	/**
	 * Class implement must override to better set property
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value) {}
	/**
	 * Add configuration element
	 * @param elm
	 * @throws ESIException
	 */
	public void configAdd(Element elm) throws ESIException
	{
		if(!elm.hasAttribute("name")) {
			throw new ESIException("ValueSource element must define name attribute to load!");
		}
		String name = elm.getAttribute("name");
		// Duplicates are rejected before newSource runs, so newSource never sees a name that is
		// already registered.
		if(contains(name)) {
			throw new ESIException("Duplicate ValueSource name '"+name+"'!");
		}
		ESIValueParse source = newSource(name, elm);
		// When newSource returns null the element is dropped without error, and its cache
		// attribute is ignored.
		if(source!=null) {
			nameSource.put(name, source);
			// cache accepts true, yes or 1 in any letter case; any other value leaves the name
			// uncached.
			if(elm.hasAttribute("cache"))
				if(
					elm.getAttribute("cache").equalsIgnoreCase("true") ||
					elm.getAttribute("cache").equalsIgnoreCase("yes") ||
					elm.getAttribute("cache").equalsIgnoreCase("1")
				) setCachable(name);
		}		
	}
	/**
	 * Add source
	 * @param name
	 * @param source
	 * @throws ESIException
	 */
	public void sourceAdd(String name, ESIValueParse source) throws ESIException
	{
		if(contains(name)) {
			throw new ESIException("Duplicate ValueSource name '"+name+"'!");
		}
		if(source!=null) {
			nameSource.put(name, source);			
		}		
	}
	/**
	 * Check whether config source is available
	 * @param name
	 * @return
	 */
	public boolean contains(String name)
	{
		return nameSource.containsKey(name);
	}
	/**
	 * Set cache
	 * @param name
	 */
	public void setCachable(String name)
	{
		// Both fields are created together, so cachedValues is non-null whenever cachedNames is,
		// which setCacheValue relies on.
		if(cachedNames == null) {
			cachedNames = new HashSet<String>();
			cachedValues = new ESIVSet();
		}
		cachedNames.add(name);
	}
	/**
	 * Set cache value, if not cached names -> just ignore
	 * @param name
	 * @param val
	 * @throws ESIException
	 */
	public void setCacheValue(String name, ESIValue val) throws ESIException
	{
		if(cachedNames == null || !cachedNames.contains(name))
			return;
		cachedValues.putValue(name, val);
	}
	/**
	 * Get value source names
	 * @return
	 */
	public String[] getNames()
	{
		// Names come back in configuration order because nameSource is a LinkedHashMap.
		String[] t = new String[nameSource.size()];
		return nameSource.keySet().toArray(t);
	}
	/**
	 * Get inner source for value
	 * @param name
	 * @return
	 */
	public ESIValueParse getSource(String name)
	{
		return nameSource.get(name);
	}	
	/**
	 * Set format to all sources
	 * @param date
	 * @param time
	 * @param datetime
	 * @param integer
	 * @param number
	 */
	public void setDefaultFormat(String date, String time, 
			String datetime, String integer, String number)
	{
		for(ESIValueParse source : nameSource.values()) {
			// Only the first matching branch applies, and integer is tested before number, so each
			// source gets at most one format; other types keep their own.
			if(source.getType().equals("date"))
				source.setParseFormat(date);
			else if(source.getType().equals("time"))
				source.setParseFormat(time);
			else if(source.getType().equals("datetime"))
				source.setParseFormat(datetime);
			else if(source.isInteger())
				source.setParseFormat(integer);
			else if(source.isNumber())
				source.setParseFormat(number);
		}
	}
	/**
	 * Load values for fields from source
	 * @param source
	 * @return
	 * @throws ESIException
	 */
	public ESIVSet getValueSet(Object source) throws ESIException
	{
		return getValueSet(source, null);
	}
	/**
	 * Load values for fields from source
	 * @param source
	 * @param errors
	 * @return
	 * @throws ESIException
	 */
	public abstract ESIVSet getValueSet(Object source, Map<String, ESIException> errors) throws ESIException;
	/**
	 * Create ESIValueParse from Element
	 * @param name
	 * @param elm
	 * @return
	 * @throws ESIException
	 */
	protected abstract ESIValueParse newSource(String name, Element elm) throws ESIException;
	/**
	 * Source type
	 * @return
	 */
	public abstract String getSourceType();
	
	
	/**
	 * Insertion order is kept so getNames and the format loop follow configuration order.
	 */
	protected final LinkedHashMap<String, ESIValueParse> nameSource = new LinkedHashMap<String, ESIValueParse>();
	
	protected Set<String> cachedNames = null;
	protected ESIVSet cachedValues = null;
}
