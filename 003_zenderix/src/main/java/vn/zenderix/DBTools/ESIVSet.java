package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * ESIValue set with names definition
 */
public class ESIVSet implements Map<String, ESIValue> {
	
	/**
	 * Name prefix used by addValue, which names values "col1", "col2" and so on.
	 * buildFromResultSet uses the literal "col_" instead.
	 */
	public static final String PREFIX_COLNUM   = "col";
	/**
	 * Capacity of the no-argument constructor. No reserve is added to it.
	 */
	public static final int DEFAULT_COLUMN_COUNT     = 14;
	/**
	 * Extra slots added by ESIVSet(int), and also the step by which a non-fixed set grows.
	 */
	public static final int RESERVED_COLUMN_COUNT    =  8;
	/**
	 * Limit on length, and length counts removed holes as well as live values.
	 */
	public static final int MAX_COLUMN_COUNT         = 5000;
	
	/** Static empty of value set */
	public static final ESIVSet EMPTY_VALUE_SET = new ESIVSet(0, true);
	
	/** Pattern matcher for valid variable names: 
	 * <ul>
	 *   <li>Starts with Latin letter</li>
	 *   <li>Followed by any Latin letter, digit, or underscore</li>
	 * </ul> */
	private static final Pattern PAT_SAFENAME_STR = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
	/** Pattern matcher for values that consist of digital only */
	private static final Pattern PAT_INT_STR      = Pattern.compile("^\\s*\\d+\\s*$");
	
	private final Map<String,    Integer>   indexMap;
	private final boolean      fixed;
	private final int          initCapacity;
	/**
	 * names and values are parallel arrays indexed by slot. A removed slot holds null in both.
	 */
	private String[]           names;
	/**
	 * Number of slots in use, including holes left by removeValue. The live count is length -
	 * (deletedStack + 1).
	 */
	private int                length;
	/**
	 * 1-based slots of removed entries, kept in ascending order. A 0 marks an unused entry.
	 */
	private final int[]        deleted;
	/**
	 * Index of the last recorded hole in deleted, or -1 when there are no holes.
	 */
	private int                deletedStack = -1;
	private ESIValue[]         values;
	
	/**
	 * Create value set with default capacity
	 */
	public ESIVSet(){
		this(DEFAULT_COLUMN_COUNT, false);
	}
	
	/**
	 * Create flexible value set
	 * @param initCapacity - initial capacity
	 */
	public ESIVSet(int initCapacity){
		// The reserve is added on top of the request, e.g. ESIVSet(6) gets 14 slots.
		this(initCapacity + RESERVED_COLUMN_COUNT, false);
	}
	
	/**
	 * Create a value set
	 * @param initCapacity value set size, must not be negative
	 * @param fixed - true is to fix initial capacity of value set, false is that the value set can automatically expand.
	 */
	public ESIVSet(int initCapacity, boolean fixed){
		this.fixed     = fixed;
		names          = new String[initCapacity];
		values         = new ESIValue[initCapacity];
		// Load factor 1.0 lets up to initCapacity names fit without a rehash.
		indexMap       = new HashMap<>(initCapacity, 1.0f);
		length         = 0;
		this.initCapacity = initCapacity;
		// At most five holes are tracked. removeValue compacts the arrays before a sixth.
		this.deleted = new int[5];
	}
	
	/**
	 * Build ValueSet from JDBC ResultSet:
	 * If there are column names, the order will be processed first with columns[i-1]
	 * then use ResultSet meta column names, column labels by default are prioritized
	 * if these names are not appropriate as variable column names, prefixed 'col' if the column index
	 * are used for the final column naming.
	 * @param prefname - name prefix (optional)
	 * @param rs - result set to read
	 * @param columns - optional names of columns (if any or not enough, use default names by JDBC meta)
	 * @return ValueSet instance which read all data of the result set
	 * @throws ESIException if the value of result set can not be created
	 * @throws SQLException if the result set meta data can not be read
	 */
	public static ESIVSet buildFromResultSet(String prefname, ResultSet rs, String... columns) throws ESIException, SQLException{
		String k, label;
		// Only the row the cursor is on now is read. The caller must have called rs.next().
		ResultSetMetaData meta = rs.getMetaData();
		ESIValue v;
		// Capacity is exactly the column count and cannot grow, so each column yields one slot.
		ESIVSet s = new ESIVSet(meta.getColumnCount(), true);
		for(int index = 0; index < meta.getColumnCount(); ++index){
			// Names given in columns are used as they are, without the safe-name check.
			if(index < columns.length){
				// use defined column name with given index
				k = columns[index];
				try{
					v = ESIValue.buildValue(rs, meta.getColumnType(index + 1), index + 1);
				}catch(ESIException e){
					throw new ESIException(k, e.getMessage());
				}catch(SQLException e){
					throw new ESIException(k, e);
				}
			} else {
				// read column meta for value and name if not given name
				label = meta.getColumnLabel(index + 1);
				try{
					v = ESIValue.buildValue(rs, meta.getColumnType(index + 1), index + 1);
				}catch(ESIException e){
					throw new ESIException(label, e.getMessage());
				}catch(SQLException e){
					throw new ESIException(label, e);
				}
				
				// if the column label value qualified as an integer or "". Then we will use default
				if(label == null || label.isEmpty() || PAT_INT_STR.matcher(label).matches()){
					if(prefname != null && !prefname.isEmpty()){
						k = String.format(prefname + "_%d", index + 1);
					}else{
						k = String.format("col_%d", index + 1);
					}
				} else if(!PAT_SAFENAME_STR.matcher(label).matches()) {
					k = meta.getColumnName(index + 1);
					// An unsafe label falls back to the column name. If that is unsafe too, spaces
					// become underscores and other characters are dropped, e.g. "Unit Price($)"
					// becomes "Unit_Price".
					if(!PAT_SAFENAME_STR.matcher(k).matches())
						k = k.replace(" ", "_").replaceAll("[^a-zA-Z0-9_]+", "");
				} else {
					k = label;
				}
			}
			// check for containing unique name to put by 'col_' index
			if(s.contains(k)){
				String nameFormat = k + "_%d";
				int j = 1;
				while(s.contains(String.format(nameFormat, j)) && j < 10){
					++ j;
				}
				s.putValue(String.format(nameFormat, j), v);
			}else{
				s.putValue(k, v);
			}
		}
		return s;
	}
	
	/**
	 * Build ValueSet from a Map of data
	 * @param valMap - String key to ESIValue value
	 * @return The new ValueSet with data given
	 */
	public static ESIVSet buildFromMap(Map<String, ESIValue> valMap) throws ESIException{
		// A flexible set with size + RESERVED_COLUMN_COUNT slots, filled in the map's own
		// iteration order.
		ESIVSet s = new ESIVSet(valMap.size());
		for(String k: valMap.keySet())
			s.putValue(k, valMap.get(k));
		return s;
	}

	
	/**
	 * Add specific value at end of index
	 * @param v - ESIValue value to add
	 */
	public void addValue(ESIValue v){
		// Always appends after the last slot and never reuses holes. The name comes from the slot
		// number, e.g. the fourth slot gets "col4".
		if(v == null) 
			throw new IllegalArgumentException("ESIValue to put can not be null");
		if(length >= MAX_COLUMN_COUNT)
			throw new ArrayStoreException("Maximum " + MAX_COLUMN_COUNT + " storage of ESIVSet");
		if(length >= values.length){
			if(fixed){ // fixed options, no expansion
				throw new IllegalStateException("Can not add more item to fixed length ordered ESIVSet.");
			}
			// Grows by RESERVED_COLUMN_COUNT slots at a time.
			names  = Arrays.copyOf(names , names.length  + RESERVED_COLUMN_COUNT);
			values = Arrays.copyOf(values, values.length + RESERVED_COLUMN_COUNT);
		}
		String k = PREFIX_COLNUM + (length + 1);
		if(indexMap.containsKey(k))
			throw new IllegalStateException("EVSet can not put same old key of " + k);
		names[length] = k;
		values[length]= v;
		indexMap.put(k, length);
		length++;
	}
	
	/**
	 * Add or replace existed value
	 * @param locName Specific name of value
	 * @param s Values of String type
	 * @throws IllegalArgumentException if the value can not be built
	 */
	public void putValue(String locName, String s){
		try {
			// A null string is stored as a typed NULL value, not rejected.
			if(s == null){
				putValue(locName, ESIValueNULL.buildNULLValue("string"));
			}else{
				putValue(locName, ESIValue.buildValue("string", s));
			}
		} catch (ESIException e) {
			// Checked build failures reach callers as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Add or replace existed value
	 * @param locName Specific name of value
	 * @param v Values of integer type
	 */
	public void putValue(String locName, int v){
		try {
			putValue(locName, ESIValue.buildValue("int", v));
		} catch (ESIException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Add or replace existed value
	 * @param locName Specific name of value
	 * @param v Values of long type
	 */
	public void putValue(String locName, long v){
		try {
			putValue(locName, ESIValue.buildValue("long", v));
		} catch (ESIException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Add or replace existed value
	 * @param locName Specific name of value
	 * @param v Values of double type
	 */
	public void putValue(String locName, double v){
		try {
			putValue(locName, ESIValue.buildValue("double", v));
		} catch (ESIException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Add or replace existed value
	 * @param locName Name of value
	 * @param v Values of boolean type
	 */
	public void putValue(String locName, boolean v){
		try {
			// Booleans are stored under type "boolean" as the long 1 or 0.
			putValue(locName, ESIValue.buildValue("boolean", v?1l:0l));
		} catch (ESIException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Add or replace existed value
	 * @param locName Specific name of value
	 * @param v ESIValue instance to insert into
	 * @throws IllegalArgumentException if the value is null
	 */
	public void putValue(String locName, ESIValue v){
		if(v == null) 
			throw new IllegalArgumentException("ESIValue[\"" + locName + "\"] to put can not be null");
		// An existing name is replaced in place and keeps its position.
		Integer pos = indexMap.get(locName);
		if(pos != null){
			values[ pos ] = v;
		}else{
			if(length >= MAX_COLUMN_COUNT)
				throw new ArrayStoreException("Maximum " + MAX_COLUMN_COUNT + " storage of ESIVSet");
			
			int di = length;
			// Reuses the top of the stack, which is the highest-numbered hole, since deleted is
			// ascending. The stored value is 1-based, hence the - 1.
			if(deletedStack >= 0){
				di = deleted[deletedStack] - 1;
				deleted[deletedStack] = 0;
				deletedStack--;
			} 
			// Only an append can run past the array, because a reused hole always lies below
			// length.
			if(di >= values.length){
				if(fixed){ // fixed options, no expansion
					throw new IllegalStateException("Can not add more item to fixed length ordered ESIVSet.");
				}
				names  = Arrays.copyOf(names , names.length  + RESERVED_COLUMN_COUNT);
				values = Arrays.copyOf(values, values.length + RESERVED_COLUMN_COUNT);
			}
			names[ di ] = locName;
			values[di]= v;
			indexMap.put(locName, di);
			// length grows only on append. Filling a hole leaves it unchanged.
			if(di == length){
				length++;
			}
		}
	}

	/**
	 * Add or replace existed value from ESIValueArray
	 * @param locName name of value to add
	 * @param a ESIValueArray source to add into ValueSet
	 */
	public void putValue(String locName, ESIValueArray a){
		// A null array is ignored silently.
		if(a != null){
			putValue(locName, a.toValue());
		}
	}
	
	/**
	 * Add or replace existed value of a ValueSet
	 * @param vs ValueSet instance to put in
	 */
	public void putAll(ESIVSet vs){
		// A null set adds nothing.
		if(vs == null) return;
		// Walks raw slots, skipping holes, so the source order is kept.
		for(int i=0; i<vs.length; i++){
			if(vs.values[i] != null && vs.names[i] != null)
				putValue(vs.names[i], vs.values[i]);
		}
	}

	/**
	 * Get notation name in set
	 * @param col index, which from 1 to length of set
	 * @return name String at index
	 */
	public String getName(int col){
		if(col < 1 || col > length) 
			throw new ArrayIndexOutOfBoundsException("Out of range with index '" + col + "', index of ValueSet is starting from 1 and not exceed " + length);
		// Maps a 1-based live position to a slot by stepping over earlier holes, relying on
		// deleted being ascending. E.g. with deleted {2,4}, col 3 goes to 4 and then 5, giving
		// names[4].
		int ni = col;
		for(int i = 0; i <= deletedStack; ++i){
			if(deleted[i] > 0 && deleted[i] <= ni){
				ni ++;
			}
		}
		
		return names[ ni - 1 ];
	}

	/**
	 * Get notation names in set
	 * @return String array of names at index.
	 */
	public String[] getNames(){
		// Returns live names in slot order, with holes left out.
		int di = deletedStack + 1;
		if(di > 0){
			String[] nns = new String[length - di];
			di = 0;
			for(int i = 0, j = 0; i < length;){
				if(di < deletedStack + 1 && deleted[ di ] - 1 == i){
					if(deleted[ di ] - 1 == i){
						di ++;
					}
					i ++;
				} else {
					nns[ j ++ ] = names[ i ++ ];
				}
			}
			return nns;
		}
		
		return Arrays.copyOf(names, length);
	}
	
	/**
	 * Get specific value at index
	 * @param col Index, which from 1 to length of set
	 * @return ESIValue at index
	 */
	public ESIValue get(int col) throws ESIException{
		if(col < 1 || col > length) 
			throw new ArrayIndexOutOfBoundsException("Out of range with index " + col + ", index of ValueSet is starting from 1 and not exceed " + length);
		
		int ni = col;
		for(int i = 0; i <= deletedStack; ++i){
			if(deleted[i] > 0 && deleted[i] <= ni){
				ni ++;
			}
		}
		return values[ ni - 1 ];
	}
	
	public ESIValue get(String name){
		Integer pos = indexMap.get(name);
		if(pos == null)
			return null;
		return values[pos];
	}
	
	/**
	 * Check for a value of specific name
	 * @param name - name tag of value to check
	 * @return true if ValueSet holding such value
	 */
	public boolean contains(String name){
		// A name counts only if its slot still holds a value.
		Integer pos = indexMap.get(name);
		return pos != null && values[pos] != null;
	}
	
	/**
	 * Move out value specific with name of notation
	 * @param name - parameter name
	 * @return ESIValue to move out
	 */
	public ESIValue removeValue(String name){
		// With five holes already recorded, the arrays are rebuilt rather than recording another.
		if(deletedStack + 1 >= deleted.length){
			return removeAndCompactData(name);
		}
		Integer pos = indexMap.remove(name);
		ESIValue v = null;
		if(pos != null){
			v = values[pos];
			names[ pos ] = null;
			values[ pos ] = null;
			deletedStack ++;
			// Stored 1-based so that 0 can mark unused entries.
			final int di = pos + 1;
			deleted[deletedStack] = di;
			// Moves the new hole down past larger ones, so deleted stays ascending for getName,
			// get and getNames.
			for(int j = deletedStack - 1; j >= 0; --j){
				if(deleted[j] > di){
					deleted[j + 1] = deleted[j];
					deleted[j] = di;
				}
			}
		}
		
		// These checks run only with assertions enabled.
		assert !indexMap.entrySet().stream().filter( (e) -> values[e.getValue()] == null ).findFirst().isPresent() : "Index map " + indexMap + " point to invalid values: " + Arrays.toString(values);

		// check for deleted
		assert !Arrays.stream(deleted).filter( (i) -> i > 0 && values[i - 1] != null ).findAny().isPresent() : "deleted indexes " + Arrays.toString(deleted) + " point to " + Arrays.stream(deleted).filter( (i) -> i > 0 && values[i - 1] != null ).findFirst() + " at least one exist value: " + Arrays.toString(values);
		
		return v;
	}
	
	private ESIValue removeAndCompactData(String name){
		Integer pos = indexMap.remove(name);
		if(pos == null)
			return null;
		
		names[pos] = null;
		
		final ESIValue v = values[pos];
		values[pos] = null;
		// E.g. length 20 with five holes plus this removal gives max(8 + 20 - 5 - 1, initCapacity)
		// slots for the 14 survivors.
		final ESIVSet newset = new ESIVSet(Math.max(RESERVED_COLUMN_COUNT + length - deleted.length - 1, initCapacity), this.fixed);
		newset.putAll(this);
		// Overwrites each surviving name's position with its compacted slot.
		indexMap.putAll(newset.indexMap);
		names = newset.names;
		values= newset.values;
		
		Arrays.fill(deleted, 0);
		deletedStack = -1;
		length = newset.length;
		return v;
	}
	
	@Override
	public int size(){
		// Live count is length minus recorded holes.
		assert indexMap.size() == (this.length - this.deletedStack - 1) : "invalid size from map " + indexMap.size() + " to length " + (this.length - this.deletedStack - 1);
		
		return indexMap.size();
	}

	@Override
	public boolean isEmpty() {
		return indexMap.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return indexMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		if(value == null) 
			return false;
		// Scans the whole array, including spare capacity. Null slots never match.
		return Arrays.stream(values).anyMatch( (t) -> value.equals(t) );
	}

	@Override
	public ESIValue get(Object key) {
		// A null key throws, unlike HashMap, which allows it.
		if(key == null) throw new IllegalArgumentException();
		Integer pos = indexMap.get(key);
		if(pos != null) {
			ESIValue v = values[ pos ];
			assert(v != null) : "Not point to valid value at " + pos;
			return v;
		}
		return null;
	}

	@Override
	public ESIValue put(String key, ESIValue value) {
		// Returns the previous value, or null for a new name.
		ESIValue o = get(key);
		putValue(key, value);
		return o;
	}

	@Override
	public ESIValue remove(Object key) {
		// Uses the key's string form, so a null key throws NullPointerException.
		return removeValue(key.toString());
	}

	@Override
	public void putAll(Map<? extends String, ? extends ESIValue> m) {
		for(Entry<? extends String, ? extends ESIValue> kvs: m.entrySet()){
			putValue(kvs.getKey(), kvs.getValue());
		}
	}

	@Override
	public void clear() {
		if(names != null)
			Arrays.fill(names, null);
		indexMap.clear();
		// Capacity is kept. Only contents and hole records are reset.
		Arrays.fill(values, null);
		Arrays.fill(deleted, 0);
		length = 0;
		deletedStack = -1;
	}

	@Override
	public Set<String> keySet() {
		// A read-only view of the index map's keys, not a copy, and it iterates in hash order, not
		// slot order.
		return Collections.unmodifiableSet(indexMap.keySet());
	}

	@Override
	public Collection<ESIValue> values() {
		// return a copy but not a reference to values as it could be cleared and changed
		return Arrays.stream(values).limit(length).filter((v) -> (v != null)).collect(Collectors.toList());
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("ESIVSet[fixed=").append(fixed).append("]: ");
		for(int i = 0, j = 0; i < length; ++i){
			if(i > 0) sb.append(", ");
			if(names[i] == null){
				sb.append("null[").append(i).append("]=");
			}else{
				sb.append(names[i]).append("[").append(i).append("]=");
			}
			ESIValue v = values[i];
			if(v == null) {
				sb.append("{removed}");
				// Throws even when assertions are disabled.
				if(j > deletedStack)
					throw new AssertionError("no deleted marking at " + i + " vs " + Arrays.toString(deleted));
				assert deleted[j] - 1 == i : "Invalid removed position " + i + " vs " + (deleted[j] - 1);
				j ++;
			} else if(v.isNull()){
				sb.append("{null}");
				}
			else{
				sb.append(v.toString());
			}
		}
		return sb.toString();
	}

	@Override
	public Set<Entry<String, ESIValue>> entrySet() {
		// A fresh set on each call, in slot order. Entries are snapshots, so changes do not write
		// back.
		LinkedHashSet<Entry<String, ESIValue>> set = new LinkedHashSet<>();
		
		for(int i = 0; i < length; i ++) {
			if(values[i] != null) {
				set.add(new EVEntry(names[i], values[i]));
			}
		}
		
		return set;
	}
	
	/**
	 * Read-only entry. setValue always throws.
	 */
	static class EVEntry implements Entry<String, ESIValue> {

		private final String key;
		private final ESIValue value;
		
		EVEntry(String key, ESIValue value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public String getKey() {
			return key;
		}

		@Override
		public ESIValue getValue() {
			return value;
		}

		@Override
		public ESIValue setValue(ESIValue value) {
			throw new UnsupportedOperationException();
		}
		
	}
}
