/*
 * Describes a template that can be looked up, giving the template object and the content type it
 * produces.
 */
package vn.zenderix.DBTools.Writers;

import vn.zenderix.DBTools.ESIException;

public interface ESITemplate
{
	Object getTemplate() throws ESIException;
	String getContentType();
}
