/*
 * A node in a tree of REST resources. Each entity maps method keys to actions, may map names to
 * child entities, and carries the key parameter names whose values follow its name in the URL.
 * resolve walks the request path segments down the tree and fills a parameter map with key values;
 * spare segments go in as path1, path2 and so on. findAction then uses that map to pick the most
 * specific action, registered under the method plus a concrete or placeholder path suffix.
 * RESTEntityBuilder creates entities through newAction and newSubEntity, and detroy clears the
 * whole subtree.
 */
package vn.zenderix.DBTools.RestApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

public class RESTEntity {

	public static final String		METHOD_OPTIONS = "options";
	public static final String		METHOD_HEAD = "head";
	public static final String		METHOD_TRACE = "trace";
	public static final String		METHOD_GET = "get";
	public static final String		METHOD_POST = "post";
	public static final String		METHOD_PUT = "put";
	public static final String		METHOD_DELETE = "delete";

	public static final String[] COMMON_METHODS = {
		METHOD_GET, METHOD_POST, METHOD_PUT, METHOD_DELETE
	};

	/**
	 * Matches case-insensitively and also accepts the compound key post-all; a suffixed key such
	 * as get/{id} or put/{id} does not match.
	 */
	public static final Pattern updateMethodPat = Pattern.compile(
			"^(post|post-all|put|delete)$", Pattern.CASE_INSENSITIVE);

	private final String name;
	private final String documentName;
	private final String entity_dn;
	private final String description;
	private final String[] keys;
	private final boolean keyIsId;
	private final Map<String, RESTAction> methodActionMap;
	private final Map<String, RESTEntity> subEntity;
	private final String[] roles;

	RESTEntity (String name, String docname, String entity_dn, String description,
			String[] keys, String[] roles, boolean hasChild) {
		this.name = name;
		this.documentName = docname;
		this.entity_dn = entity_dn;
		this.description = description;
		this.keys = keys;
		// Any non-null keys array marks the entity as keyed, even an empty one, although
		// getEntityIdKey then returns null.
		this.keyIsId = (keys != null);
		this.roles = roles;
		methodActionMap = new HashMap<>(3);
		if (hasChild) {
			subEntity = new HashMap<>(10);
		}
		else {
			subEntity = null;
		}
	}

	public String getName() {
		return name;
	}

	public String getDocumentName() {
		if (documentName == null) {
			return name;
		}
		return documentName;
	}

	public String getEntityDN() {
		return entity_dn;
	}

	public String getDescription() {
		return description;
	}

	public String[] getKeyParams() {
		return keys;
	}

	public boolean keyIsId () {
		return keyIsId;
	}

	public boolean isAccessById() {
		// True only for a keyed entity that has a bare get action or one registered under a get/
		// suffix, such as get/{id}.
		return (keyIsId && methodActionMap.keySet().stream().anyMatch(m -> m.equals(METHOD_GET) || m.startsWith(METHOD_GET + "/")));
	}

	public String getEntityIdKey() {
		if ( keyIsId && keys.length > 0) {
			return keys[0];
		}
		return null;
	}

	public String[] getRoles() {
		return roles;
	}

	public Map<String, RESTAction> getMethodActionMap() {
		return methodActionMap;
	}

	public Map<String, RESTEntity> getSubEntity() {
		return subEntity;
	}

	public Set<String> getMethodSet () {
		// Keeps the part of each key before the first ':', '-' or '/' and uppercases it, so
		// post-all becomes POST and get/{id} becomes GET.
		return methodActionMap.keySet().stream()
				.map(m -> m.split("[:\\-/]", 2)[0].toUpperCase())
				.collect(Collectors.toSet());
	}

	/**
	 * The Allow header text: the entity's methods joined by ", "
	 */
	public String getMethods () {
		return getMethodSet().stream().collect(Collectors.joining(", "));
	}

	public static boolean isHeadMethod (String method) {
		return METHOD_HEAD.equals(method);
	}

	public static boolean isUpdateMethod (String method) {
		return updateMethodPat.matcher(method).matches();
	}

	public void detroy () {
		methodActionMap.clear();
		if (subEntity != null) {
			for (RESTEntity entity : subEntity.values()) {
				entity.detroy();
			}
			subEntity.clear();
		}
	}

	public RESTAction newAction (String method, RESTActionBuilder builder) {
		RESTAction action = builder.build(this);
		// A second action under the same method key replaces the first.
		methodActionMap.put(method, action);
		return action;
	}

	public RESTEntity newSubEntity (String subname, RESTEntityBuilder builder) {
		if (subEntity == null) {
			throw new IllegalArgumentException("Can not add sub-entity to entity "
					+ "declared without child.");
		}
		RESTEntity entity = builder.build(this);
		subEntity.put(subname, entity);
		return entity;
	}

	public RESTAction findAction (String method, Map<String, String> pathData)
			throws RESTException {
		if (methodActionMap == null) {
			throw new RESTException(this, HttpServletResponse.SC_FORBIDDEN, "No method defined for this entity, "
					+ "you should try for sub-entities.");
		}
		RESTAction action = null;
		int i = 0;
		// concretePaths[j] holds the concrete path for the first j+1 segments and placeholderPaths[j]
		// the placeholder form. At most 20 levels are recorded.
		String[] concretePaths = new String[20];
		String[] placeholderPaths = new String[20];
		StringBuilder concretePath = new StringBuilder();
		StringBuilder placeholderPath = new StringBuilder();
		// Key values come first, in declared order; a key missing from pathData is skipped without
		// leaving a gap, so both arrays stay dense up to i.
		if (keys != null) {
			for(String k: keys) {
				if (i < concretePaths.length && pathData.containsKey(k)) {
					concretePath.append('/').append(pathData.get(k));
					concretePaths[i] = concretePath.toString();
					placeholderPath.append("/{").append(k).append('}');
					placeholderPaths[i] = placeholderPath.toString();
					i++;
				}
			}
		}
		// Spare segments that resolve stored as path1 to path3 extend both paths until every
		// pathData entry has been used.
		if (i < pathData.size()) {
			String[] pathKeys = {"path1", "path2", "path3"};
			for(String k: pathKeys) {
				if (i < concretePaths.length && pathData.containsKey(k)) {
					concretePath.append('/').append(pathData.get(k));
					concretePaths[i] = concretePath.toString();
					placeholderPath.append("/{").append(k).append('}');
					placeholderPaths[i] = placeholderPath.toString();
					i++;
				}
				if (i >= pathData.size()) {
					break;
				}
			}
		}
		// Tries the longest suffix first, concrete form before placeholder form. Example: keys
		// {id} with id=7 and path1=items probe get/7/items, get/{id}/{path1}, get/7, then
		// get/{id}. A head request that finds nothing is retried once as get.
		while (action == null) {
			for (int j = i-1; j >= 0; j--) {
				action = methodActionMap.get(method + concretePaths[j]);
				if (action != null) {
					break;
				}
				action = methodActionMap.get(method + placeholderPaths[j]);
				if (action != null) {
					break;
				}
			}
			if (action != null) {
				continue;
			}
			if (METHOD_HEAD.equals(method)) {
				method = METHOD_GET;
			}
			else {
				break;
			}
		}
		if (action == null) {
			// A head request that matched nothing has method set to get by now, so the bare get
			// key is looked up; the result may be null.
			action = methodActionMap.get(method);
		}
		return action;
	}

	public RESTEntity resolve (Map<String, String> params, int pos, String[] parts)
			throws RESTException {
		RESTEntity result = null;
		int i;
		// pos is the index in parts of this entity's first key value; the segment after its keys
		// may name a child. Example: for orders keyed by id, parts {orders, 5, lines, 2} with pos
		// 1 sends lines to the child with pos 3.
		int shift = pos;
		if (keys != null) {
			shift += keys.length;
		}
		// With no segments left, this entity is the target and no parameters are added.
		if (parts.length == pos) {
			return this;
		}
		if (subEntity != null && parts.length > shift) {
			String subname = parts[shift];
			// A name with a dot, such as lines.json, is first tried without its last extension;
			// the full name is tried only when the stripped name is not a child.
			int ei = subname.lastIndexOf('.');
			if (ei > 0) {
				String sub2name = subname.substring(0, ei);
				if (subEntity.containsKey(sub2name)) {
					result = subEntity.get(sub2name).resolve(params, shift+1, parts);
				}
			}
			if (result == null && subEntity.containsKey(subname)) {
				result = subEntity.get(subname).resolve(params, shift+1, parts);
			}
		}
		if (result == null) {
			result = this;
		}
		// Keys are recorded even when a child matched, so each entity along the path adds its own
		// key values to params.
		i = pos;
		if (keys != null) {
			for (String s: keys) {
				if (i >= parts.length) {
					break;
				}
				params.put(s, parts[i]);
				i++;
			}
		}
		// Only the deepest resolved entity turns leftover segments into path1, path2 and so on,
		// and findAction reads at most path1 to path3.
		if (i < parts.length && result == this) {
			int pc = 1;
			for (; i < parts.length; i++) {
				params.put("path"+(pc++), parts[i]);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "RESTEntity [name=" + name + ", entity_dn=" + entity_dn
				+ ", description=" + description + "]";
	}


}
