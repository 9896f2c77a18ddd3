/*
 * Builds a value set from Properties by running each registered name's parser on that property. It
 * reports the same "KVMap" source type as the map-based reader.
 */
package vn.zenderix.DBTools;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class ESIVSetPropertiesReader extends ESIVSetReader{

	@Override
	public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
		return getValueSet((Properties)source, parseExceptions);
	}
	
	public ESIVSet getValueSet(Properties properties, Map<String, ESIException> parseExceptions) throws ESIException{
		ESIVSet set = new ESIVSet();
		ESIValueParse parser;
		for(String name: nameSource.keySet()){
			parser = nameSource.get(name);
			ESIValue v = null;
			try{
				// Hashtable.containsKey does not look at a Properties object's defaults, so a name
				// found only in the defaults is skipped.
				if(properties.containsKey(name)){
					v = parser.parseValue(properties.getProperty(name));
				}
			} catch(ESIException e){
				// A failed parse is recorded under the name, or printed when no map is given, and
				// that name is left out of the set.
				if(parseExceptions != null){
					parseExceptions.put(name, e);
					continue;
				}else{
					e.printStackTrace();
				}
				continue;
			}
			// Names with no property are left out rather than stored, since putValue rejects null.
			if(v != null)
				set.putValue(name, v);
		}
		return set;
	}

	@Override
	protected ESIValueParse newSource(String name, Element elm) throws ESIException {
		return new ESIValueParse(elm);
	}

	@Override
	public String getSourceType() {
		return "KVMap";
	}

}
