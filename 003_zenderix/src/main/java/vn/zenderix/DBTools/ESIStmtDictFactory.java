package vn.zenderix.DBTools;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * JNDI resource factory from which to look up ESI's SQLStmt dictionary.
 *
 * <p>
 * The following attributes can be set:
 * </p>
 * <ul>
 * <li><b>path</b> - <code>SQLStmt</code> dictionary file path (required)
 * <li><b>verbose</b> - <code>true/yes</code> to display more logging information (optional, off by default)
 * <li><b>SQLStmtClassName</b> - Name of the class to construct SQL statement entries (optional, if omitted, the
 * dictionary's default class is used)
 * </ul>
 *
 * <strong>Example Usage:</strong>
 *
 * <pre>
 * ...
 * &lt;Resource auth="Container"
 *   factory="vn.zenderix.DBTools.ESIStmtDictFactory"
 *   path="path/to/SQLStmt/dictionary.xml" name="SQLStmt"
 *   type="vn.zenderix.DBTools.ESIStmtDict"
 *   verbose="false"
 *   SQLStmtClassName="vn.zenderix.DBTools.ESIStmt"/&gt;
 * ...
 * </pre>
 */
public class ESIStmtDictFactory implements ObjectFactory {
    /**
     * Reads the Reference attributes path, verbose and SQLStmtClassName, and builds an ESIStmtDict
     * from the file at path. Returns null when path is absent or empty.
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws NamingException, ParserConfigurationException {
        String pathname = null;
        String stmtClassName = null;
        boolean verbose = false;
        Reference ref = (Reference) obj;
        Enumeration<RefAddr> addrs = ref.getAll();
        while (addrs.hasMoreElements()) {
            RefAddr addr = addrs.nextElement();
            String attrname = addr.getType();
            // A RefAddr whose content is not a String fails this cast with ClassCastException.
            String value = (String) addr.getContent();
            switch (attrname) {
                case "path":
                    pathname = value;
                    break;
                case "verbose":
                    // Only the exact lowercase values "yes" and "true" turn logging on. "Yes",
                    // "TRUE" and "1" leave it off.
                    if (value.equals("yes") || value.equals("true")) {
                        verbose = true;
                    }
                    break;
                case "SQLStmtClassName":
                    stmtClassName = value;
                    break;
            }
        } // end of while enumeration
          // If required attributes are missing
        if ((pathname == null) || pathname.isEmpty()) {
            // Null means no object was created. No dictionary is built without a dictionary file.
            return null;
        } // end of if
        // The dictionary is returned even when loading its file throws ESIException. In that case
        // the stack trace is printed.
        ESIStmtDict dict;
        // create a new SQLStmt dictionary with the default class, or a custom class
        if (stmtClassName != null) {
            dict = new ESIStmtDict(stmtClassName);
        } else {
            dict = new ESIStmtDict();
        }
        dict.setVerbose(verbose);
        // Load SQLStmt entry from its dictionary
        try {
            dict.loadSQLStmtDict(new File(pathname));
        } catch (ESIException e) {
            e.printStackTrace();
        }
        return dict;
    }
}
