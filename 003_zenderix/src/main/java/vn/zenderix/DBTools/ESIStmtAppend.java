/*
 * Turns one append element of a statement definition into a SQL fragment and renders it for each
 * query. A fragment takes one of three forms: paging text with limit and offset numbers inserted
 * after chosen pieces, a join that repeats a placeholder pattern once per array element, or plain
 * text that a rule on a parameter can switch off. ESIStmt.getSQL picks appends by their flag sets
 * and calls getString with the values and the paging numbers. Every field is final and set once in
 * the constructor.
 */
package vn.zenderix.DBTools;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class ESIStmtAppend {
	protected final ESIRule appendRule;
	protected final String paramName;
	protected final String[] mainString;
	protected final boolean joinArray;
	protected final boolean paging;
	/** index of limit/offset attribute in mainString */
	protected final int limit, offset;
	protected final Set<String> ifFlagSet, notFlagSet;
	protected final String joinSep, prefixString, postfixString;
	
	public ESIStmtAppend (Element elm) throws ESIException {
		String content;
		
		String isAttr=null;
		if (elm.hasAttribute("is")) {
			isAttr = elm.getAttribute("is");
		}
		
		// Flag lists are split on commas or semicolons, with the spaces around them dropped, so
		// "a, b;c" gives {a,b,c}. ESIStmt.getSQL keeps the append only when every ifFlag is set
		// and not every notFlag is set.
		if (elm.hasAttribute("ifFlag")) {
			ifFlagSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(elm.getAttribute("ifFlag").split("\\s*[,;]\\s*"))));
		} else {
			ifFlagSet = Collections.emptySet();
		}
		
		if (elm.hasAttribute("notFlag")) {
			notFlagSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(elm.getAttribute("notFlag").split("\\s*[,;]\\s*"))));
		} else {
			notFlagSet = Collections.emptySet();
		}
		
		if (elm.hasAttribute("prefix")) {
			prefixString = elm.getAttribute("prefix");
		} else {
			prefixString = null;
		}
		
		if (elm.hasAttribute("postfix")) {
			postfixString = elm.getAttribute("postfix");
		} else {
			postfixString = null;
		}
		
		// A content attribute takes priority over the element's text.
		if (elm.hasAttribute("content")) {
			content = elm.getAttribute("content");
		} else if (elm.hasChildNodes() && elm.getTextContent()!=null) {
			content = elm.getTextContent();
		} else {
			content = null;
		}
		
		if (elm.hasAttribute("paging") || (isAttr!=null && isAttr.startsWith("paging"))) {
			// stringLimit as DEFAULT if content is not defined
			String[] stringLimitOffset = {" LIMIT ", " OFFSET "};
			String[] stringLimit = {" LIMIT "};
			String[] stringTopN = {" TOP "};
			
			String[] stringOracle12 = {" OFFSET ", " ROWS FETCH NEXT ", " ROWS ONLY"};
			String pagingAttr = elm.getAttribute("paging");
			// A non-empty paging attribute replaces the is attribute as the preset name.
			if (pagingAttr!=null && !pagingAttr.isEmpty()) {
				isAttr = pagingAttr;
			}
			// get the mainString 
			int limitIndex = -1, offsetIndex = -1 ;
			if ( isAttr.equals("paging-limit") || isAttr.equals("limit")) {
				if (content==null || content.isEmpty()) {
					mainString = stringLimit;
				} else  {
					mainString = content.split("\\$\\#");
				}
				limitIndex = 0;
			} else if (isAttr.equals("paging-topn") || isAttr.equals("topn")) {
				mainString = stringTopN;
				limitIndex = 0;
			} else if (isAttr.equals("paging-limit-offset") || isAttr.equals("limit-offset")) {
				mainString = stringLimitOffset;
				limitIndex = 0;
				offsetIndex = 1;
			} else if (isAttr.equals("paging-oracle12") || isAttr.equals("oracle12")) {
				// Offset is piece 0 and limit is piece 1, so a limit of 10 and an offset of 20
				// render " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY".
				mainString = stringOracle12;
				limitIndex = 1;
				offsetIndex = 0;
			} else {
				// In a custom layout, the position of each limit or offset word picks which
				// content piece its number follows. For example, paging="offset,limit" with the
				// content "OFFSET $# LIMIT $#" splits into ["OFFSET "," LIMIT "], because split
				// drops the trailing empty piece, and renders "OFFSET 20 LIMIT 10".
				if (!pagingAttr.isEmpty()) {
					String[] pagingParts = pagingAttr.split("\\s*,\\s*");
					for(int i=0;i<pagingParts.length;i++) {
						if (pagingParts[i].equalsIgnoreCase("limit")) {
							if (limitIndex<0) { 
								limitIndex = i;
							} else {
								throw new ESIException("append-paging", "paging attribute can not define repeated \"limit\"");
							}
						} else if (pagingParts[i].equalsIgnoreCase("offset")) {
							if (offsetIndex<0) { 
								offsetIndex = i;
							} else {
								throw new ESIException("append-paging", "paging attribute can not define repeated \"offset\"");
							}
						}
					}
				}
				if (content==null || content.isEmpty()) {
					mainString = null;
				} else  {
					mainString = content.split("\\$#");
				}
			}
			paging = true;
			limit = limitIndex;
			offset = offsetIndex;
			
			joinArray = false;
			joinSep = null;
			appendRule = null;
			paramName = null;
		} else {
			paging = false;
			limit = -1; 
			offset = -1;
			// CHECK THE JOINING.
			if (elm.hasAttribute("join")) {
				joinArray = true;
				// Joins always carry a rule built from the "empty" condition, and getString
				// returns null whenever that rule rejects the parameter's value.
				appendRule = ESIRule.buildFromCondition(null, true, "empty", null);
				if (isAttr!=null && isAttr.equals("join")) {
					if (!elm.hasAttribute("param"))
						throw new ESIException("append joining require 'param' attribute");
					paramName = elm.getAttribute("param"); 
					if (elm.hasAttribute("to")) {
						joinSep = elm.getAttribute("to");
					} else {
						// SPAGHETTI. JOIN == TO
						joinSep = elm.getAttribute("join");
					}
				} else {
					// SPAGHETTI. JOIN = PARAM
					paramName = elm.getAttribute("join");
					if (elm.hasAttribute("with")) {
						joinSep = elm.getAttribute("with");
					} else {
						joinSep = " ";
					}
				}
				// DEFAULT JOIN SQL
				if (content == null)
					content = "$$ ";
				else 
					content += " ";
			} else {
				if (isAttr!=null && isAttr.equals("join"))
					throw new ESIException("append joining require \"join\" attribute");
				joinArray = false;
				joinSep = null;
				// CHECK THE RULE PARAM
				if (elm.hasAttribute("param")) {
					paramName = elm.getAttribute("param");
					appendRule = ESIRule.buildRuleFromXML(elm); 
				} else {
					paramName = null;
					appendRule = null;
				}
			}
			if (content==null || content.isEmpty())
				throw new ESIException("append require text content.");
			
			
			// Both "$$" and "$#" act as markers. In join mode a '?' goes at each marker. In plain
			// mode the pieces are joined with the markers removed.
			mainString = content.split("\\$[$#]");
		}
		
	}
	
	public String getParamName() {
		return paramName;
	}

	/**
	 * This form never renders a paging append, because paging needs a limit.
	 */
	public String getString(ESIVSet params) throws ESIException {
		if (isPaging())
			return null;
		else
			return getString(params, -1, -1);
	}
	
	public String getString(ESIVSet params, int resultLimit, int resultOffset) throws ESIException {
		StringBuilder sb;
		int i,j;
		// A null result makes ESIStmt.getSQL leave this append out.
		if (appendRule != null && !appendRule.checkValue(params!=null?params.get(paramName):null, null)) 
			return null;

		if (prefixString!=null) {
			sb = new StringBuilder(prefixString);
			sb.append(' ');
		} else {
			sb = new StringBuilder();
		}

		// Paging output is null unless the limit is positive and the offset is not negative.
		// getSQL(flag, params) passes -1 for both, so it never adds paging.
		if (isPaging()) {
			// ADD PAGING STRING WITH LIMIT/OFFSET CALCULATED 
			if (resultLimit<=0 || resultOffset<0 || mainString==null)
				return null;
			for(j=0;j<mainString.length;j++) {
				sb.append(mainString[j]);
				if (j==limit && isLimit()) {
					sb.append(resultLimit);
				} else if (j==offset && isOffset()) {
					sb.append(resultOffset);	
				}
			}
		} else {
			// ADD JOINING OR NORMAL STRING
			if (params != null && joinArray) {
				// The empty string returned here carries no prefix or postfix, but ESIStmt.getSQL
				// still appends a space before it.
				if (!params.contains(paramName) || params.get(paramName).isEmpty() || !params.get(paramName).isArray())
					return "";
				// With the default content "$$ " the pieces are ["", " "], so a 3-element array
				// with the separator "," gives "? ,? ,? ".
				for(i=1;i<=params.get(paramName).arraySize();i++)
				{
					if (i>1)
						sb.append(joinSep);
					if (mainString.length>0) 
						sb.append(mainString[0]);
					for(j=1;j<mainString.length;j++) 
						sb.append('?').append(mainString[j]);
				}
			} else {
				for(String s : mainString)
					sb.append(s);
			}
		}
		if (postfixString!=null) 
			sb.append(' ').append(postfixString);
		return sb.toString();
	}
	
	/**
	 * @return the paging
	 */
	public boolean isPaging() {
		return paging;
	}
	
	/**
	 * @return the limit
	 */
	public boolean isLimit() {
		return limit>=0;
	}
	/**
	 * @return the offset
	 */
	public boolean isOffset() {
		return offset>=0;
	}
	
	public Set<String> getIfFlagSet() {
		return ifFlagSet;
	}
	
	public Set<String> getNotFlagSet() {
		return notFlagSet;
	}
}
