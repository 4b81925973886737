/*
 * Keeps a preferences node's values in a lazily created Hashtable and its children in a Hashtable
 * that subclasses fill through createNode, addChild and getChild. Every put goes through _put,
 * which stores a boxed value, sets modified and fires an event only when the value changed; every
 * get goes through _get and converts what it finds. The sync flag decides whether remove, clear
 * and removeNode write to the shared PrefNodeImpl store at once or only set modified, so that
 * store() later writes the whole node. Once removeNode sets removed, assertState makes most later
 * calls throw IllegalStateException.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.prefs.PreferencesNodeEventManager;
import com.zalnoren.util.encode.Base64;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Implementation for the {@link org.osgi.service.prefs.Preferences} class.
 */
public abstract class AbstractPrefNode implements Preferences {
  /**
   * Returned by getByteArray for an empty string value, so that zero-length data skips Base64
   * decoding.
   */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  /**
   * Separate empty string array instance for correct method invocation
   */
  static final String[] EMPTY_STRING_ARRAY = new String[0];
  /**
   * Lazy Properties container.
   */
  protected Hashtable props;
  /**
   * Lazy children collection.
   */
  protected Hashtable children;
  /**
   * The absolute pathname of the node
   */
  protected final String absolutePath;
  /**
   * The name of the node
   */
  protected final String name;
  /**
   * The root of the tree.
   */
  protected final AbstractPrefNode root;
  /**
   * Node full name divided into parts.
   */
  protected final String[] nameArr;
  /**
   * If this node or one of its ancestors has been removed.
   */
  protected boolean removed;
  /**
   * If content of this node is modified. 
   */
  protected boolean modified;
  /**
   * If this node must be synchronized to DB. 
   */
  protected boolean sync;
  /**
   * References to the listeners of this node.
   */
  protected final Vector listeners = new Vector(5);
  /**
   * Reference to the parser of stored to DB nodes' content.
   */
  protected final PrefNodeImpl store;
  /**
   * Lazily created preferences node event manager.
   */
  Object prefMan;
  
  /**
   * Have any prefs listeners been added
   */
  boolean addedListener = false;
  
  /**
   * Constructor.
   */
  protected AbstractPrefNode(AbstractPrefNode parent, String name, String[] nameArr) {
	// A null parent means this is the root, whose name must be "" and whose path is "/".
	if (parent == null) {
		if (name.length() != 0)
			throw new IllegalArgumentException(NLS.fmt(Messages.INVALID_ROOT_NAME, name));
		absolutePath = "/";
		root = this;
	} else {
		// check if name contains illegal characters
		if (name.indexOf('/') != -1) {
			throw new IllegalArgumentException(NLS.fmt(Messages.INVALID_NODE_NAME_SLASH, name));
		}
		if (name.length() == 0) {
			throw new IllegalArgumentException(Messages.INVALID_NODE_NAME_EMPTY);
		}
		root = parent.root;
		// Children of the root get "/name" rather than "//name"; a parent at "/a" with name "b"
		// gives "/a/b".
		absolutePath = parent == root ? ("/" + name) : (parent.absolutePath + "/" + name);
	}
	this.name = name;
	// toString builds its text from nameArr, not from absolutePath.
	this.nameArr = nameArr;
	// Every node takes the store from the activator's static field when it is built, so all nodes
	// built after it is set share one store.
	store = PreferencesActivator.prefNodeImpl;
  }

	public void remove(String key) {
		// assertKey throws IllegalStateException on a removed node and NullPointerException on a
		// null key, even when props was never created.
		assertKey(key);
		if (props != null)
		props.remove(key);
		
		// A synced node deletes the key from storage at once and only logs a failure; an unsynced
		// node just sets modified so store() rewrites the node later.
		if (sync) {
		    try {
				remove0(this, key);
			} catch (BackingStoreException bse) {
			 PreferencesActivator.log.error(NLS.fmt(Messages.FAIL_TO_REMOVE, key, name), bse);
			}
		} else
		{
		    modified = true;
		}
	}

	public void clear() throws BackingStoreException {
		assertState();
		if(props != null) {
			props.clear();
		}
		// Unlike remove, a BackingStoreException from the store reaches the caller here.
		if(sync) {
			removeProps(this);
		} else
		{
		    modified = true;
		}
	}

	public final void put(String key, String value) {
		_put(key, value);
	}

	public final void putInt(String key, int value) {
		assertKey(key);

		// Values are kept boxed and converted back by the matching getter, so the stored type
		// depends on which put was used.
		_put(key, new Integer(value));
	}

	public final void putLong(String key, long value) {
		assertKey(key);
		_put(key, new Long(value));
	}

	public final void putFloat(String key, float value) {
		assertKey(key);
		_put(key, new Float(value));
	}

	public final void putDouble(String key, double value) {
		assertKey(key);
		_put(key, new Double(value));
	}

	public final void putBoolean(String key, boolean value) {
		_put(key, (value ? Boolean.TRUE
				: Boolean.FALSE));
	}

	public final void putByteArray(String key, byte[] value) {
		assertKey(key);
		// A non-empty array is stored Base64-encoded and an empty one is stored as it is; a null
		// array throws NullPointerException from value.length.
		_put(key, value.length > 0 ? Base64.encode(value) : value);
	}

	public final String get(String key, String def) {
		Object o = _get(key);
		// A stored byte[] is turned into a String with the platform default charset; any other
		// non-null value gives its toString().
		if (o instanceof byte[]) { 
		    try {
		        return new String((byte[]) o);
			} catch (Throwable e) {
			    return def;
			}
		} else if ( o != null )
			return o.toString();
		return def;
	}

	public final int getInt(String key, int def) {
		Object o = _get(key);
		if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o != null) {
			try {
				// Other types are parsed from their text: a Long of 5 gives "5" and then 5, while
				// a Long of 5000000000 overflows int, throws NumberFormatException, is logged and
				// yields def.
				return Integer.parseInt(o.toString());
			} catch (NumberFormatException nfe) {
			    PreferencesActivator.log.error(NLS.fmt(Messages.FAIL_CONVERT, o), nfe);
				return def;
			}
		}
		return def;
	}
	
	
	public final long getLong(String key, long def) {
		Object o = _get(key);
		if (o instanceof Long) {
			return ((Long) o).longValue();
		} else if (o != null) {
			try {
				return Long.parseLong(o.toString());
			} catch (NumberFormatException nfe) {
			    PreferencesActivator.log.error(NLS.fmt(Messages.FAIL_CONVERT, o), nfe);
				return def;
			}
		}
		return def;
	}
	
	
	public final float getFloat(String key, float def) {
		Object o = _get(key);
		if (o instanceof Float) {
			return ((Float) o).floatValue();
		} else if (o != null) {
			try {
				// An Integer of 3 becomes "3" and then 3.0f; text that does not parse is logged
				// and def is returned.
				return Float.valueOf(o.toString()).floatValue();
			} catch (NumberFormatException nfe) {
			    PreferencesActivator.log.error(NLS.fmt(Messages.FAIL_CONVERT, o), nfe);
				return def;
			}
		}
		return def;
	}
	
	public final double getDouble(String key, double def) {
		Object o = _get(key);
		if (o instanceof Double) {
			return ((Double) o).doubleValue();
		} else if (o != null) {
			try {
				return Double.valueOf(o.toString()).doubleValue();
			} catch (NumberFormatException nfe) {
			    PreferencesActivator.log.error(NLS.fmt(Messages.FAIL_CONVERT, o), nfe);
				return def;
			}
		}
		return def;
	}
	
	public final boolean getBoolean(String key, boolean def) {
		Object o = _get(key);
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		} else if (o != null && o instanceof String)
			return new Boolean((String)o).booleanValue();
		
		return def;
	}
	
	public final byte[] getByteArray(String key, byte[] def) {
		Object o = _get(key);
		byte[] bytes = null;
		if (o instanceof byte[]) {
			bytes = (byte[]) o;
		} else if (o != null) {
			String text = o.toString();
			bytes = text.length() > 0 ? text.getBytes() : EMPTY_BYTE_ARRAY;
		}
		if(bytes != null)
			try {
				// The raw bytes are Base64-decoded; if decoding throws, def is returned.
				return bytes.length > 0 ? Base64.decode(bytes) : bytes;
			} catch (Exception e) {
				return def;
			}
		return def;
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#name()
	 */
	public final String name() {
		return name;
	}
	
	/**
	 * @see org.osgi.service.prefs.Preferences#absolutePath()
	 */
	public final String absolutePath() {
		return absolutePath;
	}
	
	/**
	 * @see org.osgi.service.prefs.Preferences#keys()
	 */
	public final String[] keys() throws BackingStoreException {
		assertState();
		// A synced node asks the store for this node's keys before props is read.
		if (sync)
			loadKeys(this);
		if (props == null) {
			return EMPTY_STRING_ARRAY;
		}
		// The array is sized from props.size() and filled in Hashtable enumeration order.
		return toStringArray(props.keys(), new String[props.size()]);
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#childrenNames()
	 */
	public final String[] childrenNames() throws BackingStoreException {
		assertState();		
		// On a modified node, children marked removed but not yet flushed are left out; otherwise
		// every key in children is returned.
		if(modified) {
			// 1. do not store this!!! 
			// 2. return names of nodes that have not been deleted!!!
			Vector v = null;
			if (children == null) {
				return EMPTY_STRING_ARRAY;
			}

			synchronized (children)
			{
				int size;
				if (( size = children.size()) == 0) {
					return EMPTY_STRING_ARRAY;
				}
				v = new Vector(size);
				Enumeration e = children.keys();
				while (e.hasMoreElements()) {
					AbstractPrefNode child = getChild((String) e.nextElement());
					if(!child.removed) {
						v.addElement(child.name());
					}
				}
			}
			return toStringArray(v);
		} else {
			if (children == null) {
                return EMPTY_STRING_ARRAY;
            }
			return toStringArray(children.keys(), new String[children.size()]);
		}
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#nodeExists(java.lang.String)
	 */
	public final boolean nodeExists(String pathName) throws BackingStoreException {
		if (pathName == null) {
			return false;
		}
		assertName(pathName);
		
		// On a removed node "" gives false and any other path throws IllegalStateException through
		// assertState.
		if(removed) {
			if (pathName.length() == 0) {
				return false;
			} else {
				assertState();
			}
		}
		
		if (pathName.length() == 0 || pathName.equals(absolutePath)) {
			return true;
		}
		String[] parsedPath = PrefNodeImpl.parsePath(pathName);
		// Absolute paths are walked from the root and relative ones from this node, using only
		// in-memory children; a missing or removed segment gives false.
		AbstractPrefNode tmpNode = pathName.startsWith("/") ? root : this;
		for(int i = 0; i < parsedPath.length; i++) {
			String nextChild = parsedPath[i];
			if(tmpNode.children != null) {
				if((tmpNode = tmpNode.getChild(nextChild)) == null || tmpNode.removed) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;		
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#removeNode()
	 */
	public final void removeNode() throws BackingStoreException {
		assertState();
		// removed is set before the children are visited, so a second call on this node throws
		// IllegalStateException.
		removed = true;
		if (children != null) {
			Enumeration e = children.keys();
			while (e.hasMoreElements()) {
				AbstractPrefNode child = getChild((String) e.nextElement());
				if(!child.removed) {
					child.removeNode();
				}
			}
		}
		// Without sync the node stays in its parent's children until a flush deletes it from
		// storage.
		if(sync) {
			store.removeNode(this);
		} else
		{
		    modified = true;
		}
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public final String toString() {
		String path = "";
		// nameArr {"a","b"} gives "PrefNode:/a/b"; an empty nameArr gives "PrefNode:".
		for (int i = 0; i < nameArr.length; i++) {
			path += ("/" + nameArr[i]);
		}
		return "PrefNode:" + path;
	}

	final Preferences node(String pathName, boolean loadChildren) {
		assertState();
		assertName(pathName);
		// Marking this node modified makes childrenNames filter out removed children.
		modified = true;
		AbstractPrefNode pref = store.retrieveFromMemory(this, pathName, loadChildren);
		try {
			// A synced result is synced again here, and a BackingStoreException is dropped, so
			// node() itself never throws it.
			if(pref.sync) pref.sync();
		} catch (BackingStoreException e) {}
		return pref;
	}

	/**
	 * Throws IllegalStateException if the node has been removed.
	 */
	final void assertState() {
		if (removed)
			throw new IllegalStateException(Messages.NODE_REMOVED);
	}

	/**
	 * Assert <code>state()</code> and check that the key is not null.
	 * @param key the preferences key
	 */
	final void assertKey(String key) {
		assertState();
		if (key == null) {
			throw new NullPointerException(Messages.KEY_IS_NULL);
		}
	}

	/**
	 * write the preference to DB
	 * @throws BackingStoreException if
	 *         could not write to the database
	 */
	final void store() throws BackingStoreException {
		// modified is cleared only after the store write returns, so a failed write leaves it set
		// for the next try.
		if(modified) {
			store.store(this);
			modified = false;
		} else {
			// An unmodified node writes nothing but still reports a missing database.
			if(PrefNodeImpl.db == null) 
				throw new BackingStoreException(Messages.DB_NOT_AVAIL);
		}
	}
	
	/**
	 * Copy enumeration in array of strings.
	 */
	static final String[] toStringArray(Enumeration e, String[] arr) {
		// arr must hold at least as many slots as the enumeration has elements; the callers size
		// it from the Hashtable they enumerate.
		int i = 0;
		while (e.hasMoreElements()) {
			arr[i] = (String) e.nextElement();
			i++;
		}
		return arr;
	}

	/**
	 * Copy vector in array of strings.
	 */
	static final String[] toStringArray(Vector v) {
		int size = 0;
		if (v == null || 0 == (size = v.size())) {
			return EMPTY_STRING_ARRAY;
		}
		String[] ret = new String[size];
		v.copyInto(ret);
		return ret;
	}

	/**
	 * Check that a non-root name does not end with a slash or contain double slashes.
	 */
	static final void assertName(String name) throws IllegalArgumentException {
		// Names of length 0 or 1, such as "" or "/", skip every check.
		if (name.length() <= 1)
			return;
		
		if(name.charAt(name.length()-1)=='/')
			throw new IllegalArgumentException(Messages.INVALID_NODE_NAME_SLASH_END);
		
		// Double slashes anywhere, as in "a//b" or "//a", are rejected.
		if(name.indexOf("//")>=0)
			throw new IllegalArgumentException(NLS.fmt(Messages.INVALID_NODE_NAME_SLASH, name));
	}
	
	/**
	 * Create object of inherited type.
	 * @param parent - parent object.
	 * @param name - name of the new node
	 * @param nameArr - names of node
	 * @param persistent - indicates if this is a persistent node
	 * @return object of inherited type
	 */
	protected abstract AbstractPrefNode createNode(AbstractPrefNode parent, String name, String[] nameArr, boolean persistent) throws IllegalArgumentException;

	/**
	 * add the created object in the children table
	 * @param name - name of the child node
	 * @param child - the object
	 */
	protected abstract void addChild(String name,AbstractPrefNode child);

	/**
	 * return child node with the specified name
	 * @param child
	 * @return the child node
	 */
	protected abstract AbstractPrefNode getChild(String child);

	/**
	 * Remove the specified key from the specified preferences node in DB.
	 * @param node the preferences node
	 * @param key the preferences key to remove
	 */
	private final void remove0(AbstractPrefNode node, String key) throws BackingStoreException {
	    store.removeProp(node, key);
	}
	
	/**
	 * Remove all properties from the specified preferences node in DB.
	 * @param node the preference node
	 */
	private final void removeProps(AbstractPrefNode node) throws BackingStoreException {
		// Passes this node to the store's clearProps.
		store.clearProps(this);
	}
	
	
	/**
	 * Load keys from DB.
	 */
	private final void loadKeys(AbstractPrefNode node) throws BackingStoreException {
		store.keys(node);
	}



	/**
	 * Common <code>put[Type]</code> method.
	 * @param key
	 * @param value
	 */
	private final void _put(String key, Object value) {
		assertKey(key);
		
		if (value == null) {
			throw new NullPointerException(Messages.VALUE_IS_NULL);
		}
		if (props == null) {
			props = new Hashtable(5);
		}
        // Replacing a value with an equal one, such as put("k","v") twice, neither sets modified
        // nor fires an event; put("k","5") followed by putInt("k",5) does fire, because a String
        // never equals an Integer.
        final Object oldValue = props.put(key, value);
        if ((null == oldValue) || (!value.equals(oldValue))) {
            modified = true;
            firePrefNodeEvent(value, oldValue, key);
        }
		
	}

	/**
	 * Common <code>get[Type]</code> method.
	 * @param key
	 * @return return object of the specified key.
	 */
	private final Object _get(String key) {
		assertKey(key);		
		return props == null ? null :props.get(key);
	}	

	/**
	 * Stays true until init runs, and init clears it whether or not loading works, so loading is
	 * tried only once.
	 */
	boolean firstTime = true;
	
	private final void init() {
	    firstTime = false;
	    
	    try {
	        // The manager class is looked up by name at runtime; on failure prefMan stays null and
	        // events are dropped from then on.
	        prefMan = Class.forName("com.zalnoren.mbs.listener.PreferencesNodeEventManagerImpl").newInstance();
	    } catch (Throwable t) {
	        PreferencesActivator.log.error(Messages.ERROR_GETTING_INSTANCE, t);
	    }
	    }
	    
	/**
	 * Node events are sent only after some listener has been added and the manager has loaded; any
	 * Throwable is logged, so a put never fails because of delivery. The change also goes to the
	 * PreferencesListener services of the bundle that owns the node.
	 */
	private final void firePrefNodeEvent(Object newValue, Object oldValue, String key) {
	    // Initialize the PreferencesNodeEventManager, if there is a listener.
	    if (firstTime && addedListener) {
	        init();
	    }
        // If the event manager is available, pass the preference node event to it
        if (!firstTime && (null != prefMan)) {
            try {
                ((PreferencesNodeEventManager)prefMan).addEvent(listeners, this, newValue, oldValue, key);
            } catch (Throwable t) {
                PreferencesActivator.log.error(Messages.ERROR_SENDING_EVENT, t);
            }
        }
        if (PreferencesActivator.evtMan != null)
            PreferencesActivator.evtMan.fireEvent(nameArr[0], this, key, oldValue, newValue);
	}
}
