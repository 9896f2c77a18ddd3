package vn.zenderix.DBTools.Writers;

import vn.zenderix.DBTools.ESIException;

/**
 * A resource resolver to find template
 */
public interface ESITemplateResolver
{
	/**
	 * What happens when no template has this name is left to the implementation.
	 */
	ESITemplate findTemplate(String resourceName) throws ESIException;
}
