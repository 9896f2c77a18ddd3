/*
 * Parses a REST definition file into a RESTInstance, reading the dictionary, writers, roles,
 * authorization statement and entity tree in that order. The dictionary is read first because the
 * authorization lookup and every action need it. buildEntity walks nested entity elements
 * recursively and passes each entity's roles down to its children. addPaths then flattens each
 * built top-level entity into a map keyed by entity DN. Child elements are matched by local name,
 * so any namespace prefix works.
 */
package vn.zenderix.DBTools.RestApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;
import vn.zenderix.DBTools.RestApi.Default.DefaultActionBuilder;
import vn.zenderix.DBTools.RestApi.Stmt.RESTStmtActionBuilder;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterFactory;
import vn.zenderix.DBTools.Writers.ESIWriterSimpleDescriptor;

/**
 * Reads a REST definition file and builds its RESTInstance. The format:
 *
 * <pre>
 * &lt;rest index="/index.html" document-root="..."&gt;
 *   &lt;dictionary resource="java:comp/env/SQLStmt"/&gt;  or  &lt;dictionary file="dict.xml"/&gt;
 *   &lt;writer type="JSON" default="yes" [accept="mime ..."] [for="entity DN, stmtID or entity name"] .../&gt;
 *   &lt;role&gt;user&lt;/role&gt;  &lt;update-role&gt;admin&lt;/update-role&gt;
 *   &lt;authorization stmtID="..."/&gt;
 *   &lt;entity name="person" [document="..."] [description="..."]&gt;
 *     &lt;key name="id"/&gt;  &lt;role&gt;...&lt;/role&gt;
 *     &lt;action method="get" [by-key="yes"] stmtID="..." [multi-rows, input-wrap, result-wrap, redirector,
 *         lob-content-field, lob-content-type]&gt;[&lt;role&gt;...&lt;/role&gt;]&lt;/action&gt;
 *     &lt;entity name="..."&gt;...&lt;/entity&gt;
 *   &lt;/entity&gt;
 * &lt;/rest&gt;
 * </pre>
 */
public class RESTInstanceLoader {

	/**
	 * Passed unchanged to the RESTInstance, so it must be set before load is called.
	 */
	private boolean resolveServletPath = false;

	public void setResolveServletPath(boolean resolveServletPath) {
		this.resolveServletPath = resolveServletPath;
	}

	public RESTInstance load(File xml) throws ESIException, ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed because children compares getLocalName, which a parser that ignores namespaces
		// leaves null.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
		// Relative dictionary and writer files resolve against the folder of the definition file.
		File baseDir = xml.getAbsoluteFile().getParentFile();

		ESIStmtDict dict = null;
		// With several dictionary elements the last one wins; a non-empty resource attribute means
		// a JNDI lookup, otherwise the file attribute is read.
		for (Element e : children(root, "dictionary")) {
			if (!e.getAttribute("resource").isEmpty()) {
				try {
					dict = (ESIStmtDict) new InitialContext().lookup(e.getAttribute("resource"));
				} catch (NamingException ex) {
					throw new ESIException("dictionary resource " + e.getAttribute("resource") + " not found", ex);
				}
			} else {
				dict = new ESIStmtDict();
				dict.loadSQLStmtDict(new File(baseDir, e.getAttribute("file")));
			}
		}
		if (dict == null) {
			throw new ESIException("No SQLStmt dictionary in " + xml);
		}

		ESIWriterDescriptor defaultWriter = null;
		Map<String, ESIWriterDescriptor> writers = new HashMap<>();
		for (Element e : children(root, "writer")) {
			ESIWriterDescriptor desc = ESIWriterFactory.buildWriterDescriptor(baseDir, e);
			// Each MIME type in accept (or the writer's own content type) becomes a key. For
			// example, for="person" with accept "application/json text/json" gives two keys, each
			// "person" plus the delimiter plus one type.
			String prefix = e.getAttribute("for").isEmpty() ? "" : e.getAttribute("for") + RESTWriterHelper.MIME_PART_DELIMITER;
			String accept = e.getAttribute("accept").isEmpty() ? desc.getContentType() : e.getAttribute("accept");
			for (String mime : accept.trim().split("\\s+")) {
				writers.put(prefix + mime, desc);
			}
			// The first writer is the default until a writer marked exactly "true" or "yes"
			// replaces it; the last such writer wins.
			if (defaultWriter == null || e.getAttribute("default").matches("(true|yes)")) {
				defaultWriter = desc;
			}
		}
		if (defaultWriter == null) {
			defaultWriter = new ESIWriterSimpleDescriptor();
		}

		String[] roles = texts(root, "role");
		String[] updateRoles = texts(root, "update-role");
		ESIStmt authCheck = null;
		// The last authorization element wins, and its stmtID must exist in the dictionary.
		for (Element e : children(root, "authorization")) {
			authCheck = dict.getSQLStmt(e.getAttribute("stmtID"));
			if (authCheck == null) {
				throw new ESIException("authorization statement " + e.getAttribute("stmtID") + " not defined");
			}
		}
		// getAttribute returns "" for a missing attribute, so empty is turned into null here.
		String indexFile = root.getAttribute("index").isEmpty() ? null : root.getAttribute("index");
		String documentRoot = root.getAttribute("document-root").isEmpty() ? null : root.getAttribute("document-root");

		Map<String, RESTEntity> rootEntities = new HashMap<>();
		Map<String, RESTEntity> pathEntities = new HashMap<>();
		for (Element e : children(root, "entity")) {
			// Roles are passed as null when the root has none, while updateRoles is passed even
			// when empty; top-level entities are built with a null parent.
			RESTEntity entity = buildEntity(e, documentRoot, roles.length > 0 ? roles : null, updateRoles, dict, baseDir).build(null);
			rootEntities.put(entity.getName(), entity);
			addPaths(entity, pathEntities);
		}
		return new RESTInstance(rootEntities, pathEntities, defaultWriter, writers, roles, updateRoles, authCheck,
				resolveServletPath, indexFile, documentRoot);
	}

	/**
	 * Returns the builder unbuilt; nested entities are stored as builders through putSubEntity.
	 */
	private RESTEntityBuilder buildEntity(Element elm, String documentRoot, String[] roles, String[] updateRoles,
			ESIStmtDict dict, File baseDir) throws ESIException {
		RESTEntityBuilder builder = new RESTEntityBuilder(elm.getAttribute("name"), documentRoot, roles);
		if (!elm.getAttribute("document").isEmpty()) {
			builder.setDocumentName(elm.getAttribute("document"));
		}
		if (!elm.getAttribute("description").isEmpty()) {
			builder.setDescription(elm.getAttribute("description"));
		}
		for (Element k : children(elm, "key")) {
			// Flagged true only while the builder's key path is still empty.
			builder.addKey(k.getAttribute("name"), builder.getKeyPathLength() == 0);
		}
		for (String r : texts(elm, "role")) {
			builder.addRole(r);
		}
		for (Element a : children(elm, "action")) {
			String method = a.getAttribute("method").toLowerCase();
			// With neither spelling of the statement id, the action gets a default builder named
			// after the document, or the entity name when there is no document.
			RESTActionBuilder action = a.getAttribute("stmtID").isEmpty() && a.getAttribute("stmtId").isEmpty()
					? DefaultActionBuilder.getInstance(builder.getDocumentName() != null ? builder.getDocumentName() : builder.getName(), null)
					: new RESTStmtActionBuilder(a);
			action.setMethod(method);
			action.setUpdate(RESTEntity.isUpdateMethod(method));
			// Action roles come first; without them an update method takes the root update roles,
			// and otherwise no roles are set.
			String[] actionRoles = texts(a, "role");
			if (actionRoles.length > 0) {
				action.setRoles(actionRoles);
			} else if (action.isUpdate() && updateRoles.length > 0) {
				action.setRoles(updateRoles);
			}
			action.setStmtDict(dict);
			action.setBaseDir(baseDir);
			// With by-key exactly "true" or "yes", the key is the method joined with the entity's
			// key path, for example "get" followed by it; otherwise it is the bare method.
			builder.putMethod(a.getAttribute("by-key").matches("(true|yes)") ? method + builder.getKeyPath() : method, action);
		}
		for (Element s : children(elm, "entity")) {
			// Children default to the parent's roles, including those added from its own role
			// elements.
			builder.putSubEntity(s.getAttribute("name"), buildEntity(s, documentRoot, builder.getRoles(), updateRoles, dict, baseDir));
		}
		return builder;
	}

	/**
	 * Entities sharing a DN overwrite each other; the one visited last stays.
	 */
	private static void addPaths(RESTEntity entity, Map<String, RESTEntity> paths) {
		paths.put(entity.getEntityDN(), entity);
		if (entity.getSubEntity() != null) {
			for (RESTEntity sub : entity.getSubEntity().values()) {
				addPaths(sub, paths);
			}
		}
	}

	/**
	 * Looks only at direct children, not deeper descendants.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String[] texts(Element parent, String name) {
		List<String> list = new ArrayList<>();
		for (Element e : children(parent, name)) {
			list.add(e.getTextContent().trim());
		}
		return list.toArray(new String[list.size()]);
	}
}
