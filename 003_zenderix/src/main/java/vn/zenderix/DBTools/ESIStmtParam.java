package vn.zenderix.DBTools;

import java.util.Set;

import org.w3c.dom.Element;

/**
 * One statement parameter as declared by an XML param element. It holds bind mode, empty-value
 * handling, the bind condition and an optional default value.
 */
public class ESIStmtParam extends ESIValueOutput implements Cloneable {
    /** Name of the parameter */
    protected final String name;
    /** If true, ignore bind when parameter value is empty */
    protected final boolean ignoreBindOnEmpty;
    /** If true, bind <b>NULL</b> when parameter value is empty */
    protected final boolean bindNull;
    /** True, if the parameter is an array and it must be bound as a list */
    protected final boolean bBindList;
    /** Flag if the parameter is <i>input</i> */
    protected final boolean paramIn;
    /** Flag if the parameter is <i>output</i> */
    protected final boolean paramOut;
    /** Name of the parameter whose value is checked by the bind rule. Null if no condition */
    protected final String ruleParamName;
    /** Rule containing condition to check if the parameter should be bound to SQL command or not. Null if no condition */
    protected final ESIRule rule;
    /** Default value, either single or array */
    protected final ESIValue defaultValue;
    /** SQL array type */
    private final String arrayType;

    private final boolean ignoreEmpty;

    private final String ifFlag, notFlag;

    /**
     * Boolean attributes accept "yes" or "true" in any case, or "1". For a batch statement, noBind
     * also sets bindNull.
     */
    public ESIStmtParam(Element elm, boolean isBatch) throws ESIException {
        super(elm);
        // Either name or aliasOf must be present. The attribute of alone is not enough.
        if (!elm.hasAttribute("name") && !elm.hasAttribute("aliasOf")) {
            throw new ESIException("param need to define name or aliasOf attribute");
        }
        // set name
        if (elm.hasAttribute("name")) {
            name = elm.getAttribute("name");
        } else {
            // The name comes from name first, then of, then aliasOf.
            if (elm.hasAttribute("of")) {
                name = elm.getAttribute("of");
            } else {
                name = elm.getAttribute("aliasOf");
            }
        }
        // The isArray attribute is rejected outright. Array parameters are declared by a type
        // ending in "[]".
        if (elm.hasAttribute("isArray")) {
            throw new ESIException("Obsoleted isArray attribute in param '" + name
                    + "', please use type name " + getType() + "[]");
        }
        boolean noBind, ignoreEmpty = false;
        if (elm.hasAttribute("noBind") && (!elm.getAttribute("noBind").isEmpty())
                && (elm.getAttribute("noBind").equalsIgnoreCase("yes")
                        || elm.getAttribute("noBind").equalsIgnoreCase("true")
                        || elm.getAttribute("noBind").equals("1"))) {
            noBind = true;
            bindNull = isBatch;
            ignoreBindOnEmpty = false;
            bBindList = false;
        } else {
            noBind = false;
            if (elm.hasAttribute("bindNull") && (!elm.getAttribute("bindNull").isEmpty())
                    && (elm.getAttribute("bindNull").equalsIgnoreCase("yes")
                            || elm.getAttribute("bindNull").equalsIgnoreCase("true")
                            || elm.getAttribute("bindNull").equals("1"))) {
                bindNull = true;
                ignoreBindOnEmpty = true;
            } else {
                bindNull = false;
                if (elm.hasAttribute("allowEmpty") && (!elm.getAttribute("allowEmpty").isEmpty())
                        && (elm.getAttribute("allowEmpty").equalsIgnoreCase("yes")
                                || elm.getAttribute("allowEmpty").equalsIgnoreCase("true")
                                || elm.getAttribute("allowEmpty").equals("1"))) {
                    ignoreBindOnEmpty = true;
                } else
                    ignoreBindOnEmpty = false;
            }
            // bindList only counts for array types. On a scalar parameter it is silently ignored.
            if (isArray() && elm.hasAttribute("bindList") && (!elm.getAttribute("bindList").isEmpty())
                    && (elm.getAttribute("bindList").equalsIgnoreCase("yes")
                            || elm.getAttribute("bindList").equalsIgnoreCase("true")
                            || elm.getAttribute("bindList").equals("1"))) {
                bBindList = true;
            } else
                bBindList = false;
        }
        // check bind rule
        if (elm.hasAttribute("bindWhen") && elm.hasAttribute("inSet")) {
            ruleParamName = elm.getAttribute("bindWhen");
            rule = ESIRule.buildFromCondition(elm, false, "in-set", elm.getAttribute("inSet"));
        } else {
            ruleParamName = null;
            rule = null;
        }
        // set parameter mode
        if (noBind) {
            paramIn = false;
            paramOut = false;
        } else {
            // paramMode is matched without regard to case. It defaults to in, and any value other
            // than in, out or inout throws.
            if (elm.hasAttribute("paramMode") && elm.getAttribute("paramMode").equalsIgnoreCase("inout")) {
                paramIn = true;
                paramOut = true;
            } else if (elm.hasAttribute("paramMode") && elm.getAttribute("paramMode").equalsIgnoreCase("out")) {
                paramIn = false;
                paramOut = true;
            } else {
                if (elm.hasAttribute("paramMode") && !elm.getAttribute("paramMode").equalsIgnoreCase("in")) {
                    throw new ESIException("paramMode is invalid, '" + elm.getAttribute("paramMode") + "' not in (in,inout, out)!");
                }
                paramIn = true;
                paramOut = false;
            }
        }
        // Any non-empty text, even whitespace, is parsed as the default value.
        if ((elm.getTextContent() != null) && (!elm.getTextContent().isEmpty())) {
            ESIValueParseXML parseXml = new ESIValueParseXML(elm);
            defaultValue = parseXml.getValue();
        } else {
            defaultValue = null;
        }
        // get array type
        if (isArray() && elm.hasAttribute("arrayType") && (!elm.getAttribute("arrayType").isEmpty()))
        {
            arrayType = elm.getAttribute("arrayType");
        } else
        {
            arrayType = null;
        }
        if (elm.hasAttribute("ignoreEmpty"))
        {
            ignoreEmpty = elm.getAttribute("ignoreEmpty").equals("yes") || elm.getAttribute("ignoreEmpty").equals("true")
                    || elm.getAttribute("ignoreEmpty").equals("1");
        }
        this.ignoreEmpty = ignoreEmpty;

        if (elm.hasAttribute("ifFlag"))
        {
            ifFlag = elm.getAttribute("ifFlag");
        } else
        {
            ifFlag = null;
        }
        if (elm.hasAttribute("notFlag"))
        {
            notFlag = elm.getAttribute("notFlag");
        } else
        {
            notFlag = null;
        }
    }

    /**
     * Get parameter name.
     * 
     * @return parameter name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Convert parameter name to bind name.
     *
     * @return the name with dashes replaced by underscores and other non-alphanumeric characters removed.
     */
    public String getBindName() {
        // Example: "order--id.x" becomes "order_id.x", then "order_idx".
        return name.replaceAll("-+", "_").replaceAll("[^a-zA-Z0-9_]", "");
    }

    /**
     * Tests if the parameter is <i>input</i>.
     * 
     * @return true if the parameter is <i>input</i>.
     */
    public final boolean isParamIn() {
        return paramIn;
    }

    /**
     * Tests if the parameter is <i>output</i>.
     * 
     * @return true if the parameter is <i>output</i>.
     */
    public final boolean isParamOut() {
        return paramOut;
    }

    /**
     * Tests if the parameter must not be bound.
     * 
     * @return true if the parameter must not be bound.
     */
    public final boolean isNoBind() {
        return (!paramIn && !paramOut);
    }

    public final boolean isBindList() {
        return bBindList;
    }

    /**
     * Get default value from XML <code>param</code> element text.
     * 
     * @return default value as a {@link vn.zenderix.DBTools.ESIValue}, null if none
     */
    public final ESIValue getDefault() {
        return defaultValue;
    }

    public final boolean isIgnoreBindOnEmpty() {
        // The bindNull branch also sets ignoreBindOnEmpty. Masking it here makes bindNull win, so
        // such a parameter binds NULL instead of being skipped.
        return ignoreBindOnEmpty && !bindNull;
    }

    public final boolean isBindNull() {
        return bindNull;
    }

    public String getIfFlag() {
        return ifFlag;
    }

    public String getNotFlag() {
        return notFlag;
    }

    /**
     * Check bind condition of a parameter. Uses the "bindWhen" rule if its parameter is present, otherwise the
     * <i>if</i> and <i>not</i> flags.
     * 
     * @param flag
     *            application's flags containing conditions as <i>if</i>, <i>not</i>
     * @param params
     *            application's current context parameters
     * @param dbgInfo
     *            variable set receiving debugging information, may be null
     * @return TRUE if the parameter must be bound to SQL statement
     * @throws ESIException
     *             on errors while checking the bind rule
     */
    public boolean checkBindCondition(Set<String> flag, ESIVSet params, ESIVSet dbgInfo) throws ESIException {
        // The bindWhen rule decides alone when its parameter is in params. Otherwise the flags
        // decide, and flag must then be non-null if ifFlag or notFlag is set.
        if ((rule != null) && (params != null) && (params.contains(ruleParamName))) {
            if (dbgInfo != null) {
                dbgInfo.putValue(name + "_bind_check", "Using " + ruleParamName + " to check");
            }
            return rule.checkValue(params.get(ruleParamName), dbgInfo);
        } else if ((ifFlag != null) && !flag.contains(ifFlag)) {
            // check conditions with "if" flag first
            return false;
        } else if ((notFlag != null) && flag.contains(notFlag)) {
            return false;
        }
        // With no rule and no flags, the parameter is always bound.
        return true;
    }

    /**
     * Get a parameter value parser using this parameter's output format.
     * 
     * @return a parameter value parser.
     */
    public ESIValueParse getParser() {
        ESIValueParse valueParse = new ESIValueParse(this);
        // With no output format, the parser keeps its own default format.
        if (this.getOutputFormat() != null) {
            valueParse.setParseFormat(this.getOutputFormat());
        }
        valueParse.setIgnoreEmpty(this.ignoreEmpty);
        return valueParse;
    }

    /**
     * Get SQL array data type of this array parameter.
     * 
     * @return SQL array data type of this array parameter, null if none.
     */
    public String getArrayType()
    {
        return arrayType;
    }
}
