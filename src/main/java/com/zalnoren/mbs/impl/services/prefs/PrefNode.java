/*
 * Concrete node that links to its parent and keeps children in a Hashtable keyed by name. Children
 * inherit the parent's sync flag, and persistent or synced nodes load their content from the store
 * when built. flush and flush0 walk the subtree depth-first, deleting removed nodes from storage
 * and from their parent's map and storing the others. sync does the same for the subtree and then
 * sets sync, so that later changes write through at once.
 */
package com.zalnoren.mbs.impl.services.prefs;

import java.util.Enumeration;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Implementation for the {@link org.osgi.service.prefs.Preferences} class.
 */
final class PrefNode extends AbstractPrefNode {

	/**
	 * Reference to the parent node. Null if this is the root node.
	 */
	protected final PrefNode parent;

	/**
	 * Constructor.
	 */
	public PrefNode(PrefNode parent, String name, String[] nameArr, boolean persistent) {
	  super(parent, name, nameArr);
	  this.parent = parent;
	  if (parent != null) {
	    // A child inherits sync, so nodes created under a synced node write through too.
	    sync = parent.sync;
	  }
	
	  // Persistent or synced nodes load from the store; others start modified so that their first
	  // flush writes them.
	  if (persistent || sync) {
	    store.load(this, true);
	  } else
	    modified = true;
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#parent()
	 */ 
	public Preferences parent() {
		assertState();
		return parent;
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#node(java.lang.String)
	 */
	public Preferences node(String pathName) {
		return node(pathName, true);
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#flush()
	 */
	public void flush() throws BackingStoreException {
		if(removed) {
			store.removeNode(this);
			if (parent != null) {
			   parent.children.remove(name);
			}
			// A removed node is deleted from storage and from its parent first, and then
			// assertState still throws IllegalStateException.
			assertState();
		}
		// Children are flushed before this node is stored.
		if (children != null) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				PrefNode child = (PrefNode) e.nextElement();
				child.flush0();
			}
		}
		store();
	}
	
	/**
	 * Flushes this node and its children recursively without checking the node state.
	 */
	void flush0() throws BackingStoreException {
		if(removed) {
			store.removeNode(this);
			// flush0 runs only on children reached from flush or sync, so parent is set here.
			parent.children.remove(name);
		} else {
			if (children != null) {
				Enumeration e = children.elements();
				while (e.hasMoreElements()) {
					PrefNode child = (PrefNode) e.nextElement();
					child.flush0();
				}
			}
			store();
		}
	}

	/**
	 * @see org.osgi.service.prefs.Preferences#sync()
	 */
	public void sync() throws BackingStoreException {
	  assertState();
	  if (children != null) {
	    Enumeration e = children.elements();
	    while (e.hasMoreElements()) {
	      PrefNode p = (PrefNode) e.nextElement();
	      // Removed children are deleted through flush0; the others are synced recursively before
	      // this node is flushed.
	      if(p.removed) 
	        p.flush0();
	      else {
	        p.sync();
	      }
	    }
	  }
	  flush();
	  // Set only after a successful flush, so a thrown BackingStoreException leaves sync
	  // unchanged.
	  sync = true;
	}

	// ------------------------------------------------------------

  protected AbstractPrefNode createNode(AbstractPrefNode parent,
                                        String name,
                                        String[] nameArr,
                                        boolean persistent) throws IllegalArgumentException {
    return new PrefNode((PrefNode) parent, name, nameArr, persistent);
  }

  protected void addChild(String name, AbstractPrefNode child) {
    children.put(name, child);
  }

  protected AbstractPrefNode getChild(String child) {
    // Returns null when no child has that name.
    return (AbstractPrefNode) children.get(child); 
  }
	
	
}
