/*
 * Collects a flag definition from an XML element and later turns it into an ESIFlag. setupByXML
 * reads the name, the check children (each a parameter plus a rule), the ifFlag/notFlag references
 * and at most one combo level, whose match attribute and children feed the same lists. build
 * validates the flag references and picks a class: one check with no flag references gives
 * ESIFlagSingle, several checks give ESIFlagCombo, and any flag reference gives ESIFlagComboFlag.
 */
package vn.zenderix.DBTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ESIFlagBuilder {
	/**
	 * Names of the declared parameters; a check param must be one of these or start with
	 * "database_".
	 */
	final Set<String> paramSet;
	final List<String> nameList;
	final List<ESIRule> ruleList;
	final List<String> ifFlagList;
	final List<String> notFlagList;
	
	String name = null;
	String match = null;
	String[] ifFlags = null;
	String[] notFlags = null;
	
	public String getName() {
		return name;
	}
	
	public ESIFlagBuilder(Set<String> paramSet) {
		this.paramSet = paramSet;
		nameList = new ArrayList<String>(1);
		ruleList = new ArrayList<ESIRule>(1);
		ifFlagList = new ArrayList<String>(1);
		notFlagList = new ArrayList<String>(1);
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void addCheck(String var, ESIRule rule) {
		nameList.add(var);
		ruleList.add(rule);
	}
	
	public void setupByXML(Element elm) throws ESIException {
		// The length of the namespace prefix plus its colon. It is cut from both this element's
		// name and its children's names, so the children are expected to use the same prefix.
		final int cutpos = elm.getPrefix() != null ? elm.getPrefix().length() + 1 : 0;
		// A top-level call on an element not named flag is handled as a combo. The recursive call
		// for a combo child also starts with inCombo true, so a combo nested inside a combo is
		// rejected.
		boolean inCombo = true;			
		if (elm.getNodeName().substring(cutpos).equals("flag")) {
			if (elm.hasAttribute("name"))
				name = elm.getAttribute("name");

			if (name == null) {
				throw new ESIException("flag needs to define name.");
			}				
			inCombo = false;			
		}

		for (Node child = elm.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) { 					
				boolean isIfFlag = false;
				// ifFlag falls through into notFlag so both share the name check; isIfFlag decides
				// which list receives the name.
				switch (child.getNodeName().substring(cutpos)) {
					case "ifFlag":
						isIfFlag = true;
					case "notFlag":
						String n = ((Element) child).getAttribute("name");
						if (n == null || n.isEmpty()) {
							throw new ESIException("ifFlag check needs attribute \"name\".");
						}
						if (isIfFlag) {
							ifFlagList.add(n);
						}
						else {
							notFlagList.add(n);
						}
						break;
					case "check":
						String var = ((Element) child).getAttribute("param");						
						if (var != null && !var.isEmpty()) {
							if(!paramSet.contains(var) && !var.startsWith("database_")) {
								throw new ESIException(name, "Flag's check param \"" + var + "\" does not exist!");
							}
							addCheck(var, ESIRule.buildRuleFromXML((Element) child));
						}
						else
							throw new ESIException("flag check needs attribute \"param\".");
						break;
					// The combo's children go into this builder's own lists, and its match
					// attribute, if present, replaces any earlier one.
					case "combo":
						if (inCombo)
						{
							throw new ESIException("flag contains only single check or combo, or combo is not nested.");
						}
						if (((Element) child).hasAttribute("match"))
							match = ((Element) child).getAttribute("match");
						setupByXML((Element) child);
						break;
					default:
						throw new ESIException("flag child element \"" + child.getNodeName() + "\" is invalid.");
				}
			}
		}
		// Also runs at the end of each recursive combo call over the shared lists, so an empty
		// combo passes if the flag already had checks before it.
		if (nameList.size() == 0 && ifFlagList.size() == 0 && notFlagList.size() == 0) {
			throw new ESIException("flag must define \"check\" or \"combo\" child element.");
		}
	}
	
	public ESIFlag build(HashMap<String, Integer> mapFlagIndex) throws ESIException {
		for (String ifFlag : ifFlagList) {
			if (!mapFlagIndex.containsKey(ifFlag)){
				throw new ESIException("Flag " + ifFlag + " is not defined.");
			}
		}
		for (String notFlag : notFlagList) {
			if (!mapFlagIndex.containsKey(notFlag)){
				throw new ESIException("Flag " + notFlag + " is not defined.");
			}
		}		

		// Without a match attribute, all checks are required.
		ESIFlagCombo.FLAG_MATCH_TYPE m = ESIFlagCombo.FLAG_MATCH_TYPE.COMBO_ALL;
		if (match != null) {
			switch (match) {
				case "all":
					m = ESIFlagCombo.FLAG_MATCH_TYPE.COMBO_ALL;
					break;
				case "any":
					m = ESIFlagCombo.FLAG_MATCH_TYPE.COMBO_ANY;
					break;
				case "only-one":
					m = ESIFlagCombo.FLAG_MATCH_TYPE.COMBO_ONE;
					break;
				default:
					throw new ESIException("Flag combo unknown match=" + match);
			}
		}

		ESIFlag flag;
		if(ifFlagList.size() == 0 && notFlagList.size() == 0)
		{
			if(nameList.size() == 1)
				flag = new ESIFlagSingle(name, nameList.get(0), ruleList.get(0));
			else
				flag = new ESIFlagCombo(name, m, nameList.toArray(new String[nameList.size()]), ruleList.toArray(new ESIRule[ruleList.size()]));
		}
		else {
			flag = new ESIFlagComboFlag(name, m, nameList.size() > 0 ? nameList.toArray(new String[nameList.size()]) : null, ruleList.size() > 0 ? ruleList.toArray(new ESIRule[ruleList.size()]) : null, ifFlagList.size() > 0 ? ifFlagList.toArray(new String[ifFlagList.size()]) : null, notFlagList.size() > 0 ? notFlagList.toArray(new String[notFlagList.size()]) : null);
		}
		return flag;		
	}
	
	/**
	 * Default flags are indexed first, then each builder in list order. The index is updated
	 * before build, so ifFlag/notFlag may name a default, an earlier builder or the builder
	 * itself, but not a later builder. A builder whose name equals an existing flag replaces it in
	 * place only when that name is also a parameter name; otherwise it is rejected as a duplicate.
	 * i counts distinct flags and equals the list size at the end.
	 */
	public static ESIFlag[] buildFlags(List<ESIFlagBuilder> builderList, ESIFlag... defaultFlags) throws ESIException {
		List<ESIFlag> flagList = new ArrayList<ESIFlag>(defaultFlags.length + builderList.size());
		HashMap<String, Integer> flagIndex = new HashMap<String, Integer>(defaultFlags.length + builderList.size()); 

		int i=0;
		for(ESIFlag f: defaultFlags) {									
			flagIndex.put(f.getName(), i);
			flagList.add(f);				
			i++;  
		}
		for (ESIFlagBuilder b : builderList) {			
			if(flagIndex.containsKey(b.getName())){
				if(b.paramSet.contains(b.getName())) {
					int j = flagIndex.get(b.getName());
					ESIFlag flag = b.build(flagIndex);
					flagList.set(j, flag);
				} else {
					throw new ESIException("Duplicate flag name \"" + b.getName() + "\"");							
				}
			} else {
				flagIndex.put(b.getName(), i);	
				ESIFlag flag = b.build(flagIndex);
				flagList.add(flag);
				i++;
			}								
		}		
		return flagList.toArray(new ESIFlag[i]);
	}
	
	/**
	 * Checks the references against a caller-supplied set of names, so unlike build it does not
	 * depend on definition order.
	 */
	public void checkFlagSet(Set<String> flagSet) throws ESIException {
		for (String n : ifFlagList) {
			if (!flagSet.contains(n))
				throw new ESIException(this.name, "one of ifFlag refers to undefined \"" + n + "\" flag!");
		}

		for (String n : notFlagList) {
			if (!flagSet.contains(n))
				throw new ESIException(this.name, "one of notFlag refers to undefined \"" + n + "\" flag!");
		}
	}
}
