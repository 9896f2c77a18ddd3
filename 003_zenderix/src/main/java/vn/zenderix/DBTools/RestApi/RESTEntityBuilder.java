/*
 * Mutable description of one entity, gathered before the tree is made: keys, roles, document name,
 * description, action builders per method key and child builders per name. build creates the
 * RESTEntity and computes its DN from the parent's DN, the name and the key placeholders. It then
 * adds each action and builds each child recursively, with the new entity as the parent.
 */
package vn.zenderix.DBTools.RestApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RESTEntityBuilder {

	private final String name;
	private final String[] roles;
	private final String documentRoot;
	private String	documentName;
	private String description = null;
	private String[] myroles = null;

	private final List<String> keyList;
	private final Map<String, RESTActionBuilder> methodStmtMap;
	private final Map<String, RESTEntityBuilder> subEntity;
	private final Set<String> roleList;

	public RESTEntityBuilder (String name, String documentRoot, String[] roles) {
		this.name = name;
		this.roles = roles;
		this.documentRoot = documentRoot;
		this.documentName = null;
		keyList = new ArrayList<>();
		methodStmtMap = new HashMap<>(7);
		subEntity = new HashMap<>();
		roleList = new HashSet<>();
	}

	public String getName() {
		return name;
	}

	public String getDocumentRoot() {
		return documentRoot;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String name) {
		documentName = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKeyPath () {
		if (keyList.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String p: keyList) {
			sb.append("/{").append(p).append('}');
		}
		return sb.toString();
	}

	public int getKeyPathLength() {
		return keyList.size();
	}

	/**
	 * Keys are appended in call order with duplicates kept, and that order sets both the DN
	 * placeholders and the segment positions that RESTEntity.resolve reads.
	 */
	public RESTEntityBuilder addKey (String name, boolean isIdKey) {
		keyList.add(name);
		return this;
	}

	public boolean isKeyExists (String name) {
		return keyList.contains(name);
	}

	public boolean isMethodExists (String method) {
		return methodStmtMap.containsKey(method);
	}

	public boolean isAccessById () {
		return (keyList.size() > 0);
	}

	public RESTEntityBuilder putMethod (String method, RESTActionBuilder action) {
		methodStmtMap.put(method, action);
		return this;
	}

	public RESTEntityBuilder putSubEntity (String name, RESTEntityBuilder entity) {
		subEntity.put(name, entity);
		return this;
	}

	public RESTEntityBuilder addRole (String role) {
		roleList.add(role);
		return this;
	}

	/**
	 * Roles added here replace the constructor's roles. The sorted array is cached on the first
	 * call, so an addRole after that call does not show up.
	 */
	public String[] getRoles () {
		if (roleList.size() == 0) {
			return roles;
		}
		if ( myroles == null) {
			myroles = roleList.toArray(new String[roleList.size()]);
			Arrays.sort(myroles);
		}
		return myroles;
	}

	public RESTEntity build (RESTEntity parentEntity) {
		// Example: name lines with key no, under a parent whose DN is /orders/{id}, gives
		// /orders/{id}/lines/{no}.
		StringBuilder dnb = new StringBuilder();
		if (parentEntity != null) {
			dnb.append(parentEntity.getEntityDN());
		}
		dnb.append('/').append(name);
		if (keyList.size() > 0) {
			dnb.append(getKeyPath());
		}
		RESTEntity entity = new RESTEntity(name, documentName, dnb.toString(), description,
				(keyList.size() > 0 ? keyList.toArray(new String[keyList.size()]) : null),
				getRoles(), (subEntity.size() > 0));
		for (String method : methodStmtMap.keySet()) {
			entity.newAction(method, methodStmtMap.get(method));
		}
		for (String sub : subEntity.keySet()) {
			entity.newSubEntity(sub, subEntity.get(sub));
		}
		return entity;
	}
}
