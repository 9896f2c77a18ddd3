/*
 * Builds a value set from a string map by running each registered name's parser on that name's
 * entry. A failed parse is recorded in parseExceptions, or printed if that map is null, and the
 * name is left out.
 */
package vn.zenderix.DBTools;

import java.util.Map;

import org.w3c.dom.Element;

public class ESIVSetMapReader extends ESIVSetReader{

	@Override
	public ESIVSet getValueSet(Object source, Map<String, ESIException> parseExceptions) throws ESIException {
		// A source that is not a Map fails this cast with ClassCastException.
		return getValueSet((Map<String, String>) source, parseExceptions);
	}
	
	public ESIVSet getValueSet(Map<String,String> inStringMap, Map<String, ESIException> parseExceptions) throws ESIException{
		ESIVSet set = new ESIVSet();
		ESIValueParse parser;
		ESIValue v;
		for(String name: nameSource.keySet()){
			parser = nameSource.get(name);
			try{
				// A missing key passes null to the parser.
				v  = parser.parseValue(inStringMap.get(name));
			}catch(ESIException e){
				if(parseExceptions != null){
					parseExceptions.put(name, e);
				}else{
					e.printStackTrace();
				}
				continue;
			}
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
