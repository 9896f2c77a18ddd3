/*
 * Accepts file names ending in .xml or .xsql, in any letter case, when listing a directory.
 */
package vn.zenderix.DBTools;

import java.io.File;
import java.io.FilenameFilter;

final class OnlyXMLExt implements FilenameFilter {
	String ext;
	@Override
	public boolean accept(File dir, String name) {
		// The name is lower-cased first, so "Report.XSQL" passes.
		if( !name.toLowerCase().endsWith(".xml") && ! name.toLowerCase().endsWith(".xsql") ) {
			return false;
		} else {
			return true;
		}
	}

}
