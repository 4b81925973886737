/*
 * Preference node that holds its parent and its children only through WeakReference, so unused
 * subtrees can be garbage-collected and rebuilt from storage when reached again. getChild and
 * getParent recreate a collected node. flush and sync walk only children that are still alive and
 * turn removed ones into storage deletions, and finalize syncs a node as it is collected. A node
 * created under a synced parent inherits the sync flag and loads itself from the store.
 */
package com.zalnoren.mbs.impl.services.prefs;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Class implementing preferences dealing with a WeakReference to the parent node. 
 * Child nodes are also WeakReferences.
 */
public final class PrefNodeWeak extends AbstractPrefNode
{
  protected WeakReference parent;

  public PrefNodeWeak(PrefNodeWeak parent, String name, String[] nameArr, boolean persistent)
  {
    super(parent,name,nameArr);

    // A root node has no parent reference, and getParent then returns null.
    this.parent = (parent == null) ? null : new WeakReference(parent);

    if(parent != null)
    {
        sync = parent.sync;
    }

    // Persistent or synced nodes read their stored data without loading children; others start
    // modified so the next store writes them.
    if(persistent || sync)
        store.load(this, false);
    else
        modified = true;
  }

  // -----------------------------------------------------------------
  // Preferences methods
  // -----------------------------------------------------------------

  public Preferences parent()
  {
    assertState();
    return getParent();
  }

  public Preferences node(String pathName)
  {
    return node(pathName,false);
  }

  /**
   * A removed node is deleted from storage and detached from its parent first; then live children
   * are flushed recursively and this node is stored.
   */
  public void flush() throws BackingStoreException
  {
    if(removed)
    {
      store.removeNode(this);
      if (getParent() != null)
          getParent().children.remove(name);
      assertState();
    }

    PrefNodeWeak child;

    if(children != null)
    {
      Enumeration e = children.elements();
      while(e.hasMoreElements())
      {
        // A cleared reference means the child was collected, and it is skipped.
        child = (PrefNodeWeak)((WeakReference)e.nextElement()).get();
        if(child != null)
          child.flush0();
      }
    }
    store();
  }

  /**
   * Unlike flush, a removed node is not stored afterwards, and its children are not visited.
   */
  void flush0() throws BackingStoreException
  {
    if(removed)
    {
      store.removeNode(this);
      getParent().children.remove(name);
    }
    else
    {
      PrefNodeWeak child;

      if(children != null)
      {
        Enumeration e = children.elements();
        while(e.hasMoreElements())
        {
          child = (PrefNodeWeak)((WeakReference)e.nextElement()).get();
          if(child != null)
            child.flush0();
        }
      }
      store();
    }
  }

  public void sync() throws BackingStoreException
  {
    assertState();

    PrefNodeWeak child;
    if(children != null)
    {
      Enumeration e = children.elements();
      while(e.hasMoreElements())
      {
        child = (PrefNodeWeak)((WeakReference)e.nextElement()).get();
        if(child != null)
        {
          // Removed children are deleted through flush0 instead of being synced.
          if(child.removed)
            child.flush0();
          else
            child.sync();
        }
      }
    }
    flush();
    // Set after flushing, so children created later inherit sync in the constructor and load from
    // storage.
    sync = true;
  }

  // -----------------------------------------------------------------
  // AbstractPrefNode methods
  // -----------------------------------------------------------------

  protected AbstractPrefNode getChild(String child)
  {
    PrefNodeWeak res = null;
    // A missing entry or a collected referent both lead to a new persistent node, which loads from
    // storage and replaces the stale reference.
    WeakReference childRef = (WeakReference)children.get(child);

    if(childRef != null)
      res = (PrefNodeWeak)childRef.get();

    if(res == null)
    {
      res = new PrefNodeWeak(this, child, PrefNodeImpl.appendArr(nameArr, child),true);
      addChild(child, res);
    }

    return res;
  }

  /**
   * Get parent. Create if collected.
   */
  PrefNodeWeak getParent()
  {
    PrefNodeWeak res = null;
    if(parent != null && (res = (PrefNodeWeak)parent.get()) == null)
    {
      // Rebuilds the parent from the path text before the last '/', so "/a/b" gives "/a", and
      // holds it weakly again.
      res = (PrefNodeWeak)node(absolutePath.substring(0, absolutePath.lastIndexOf('/')));
      parent = new WeakReference(res);
    }

    return res;
  }

    protected AbstractPrefNode createNode(AbstractPrefNode parent, String name, String[] nameArr, boolean persistent)
        throws IllegalArgumentException
    {
        return new PrefNodeWeak((PrefNodeWeak)parent, name, nameArr, persistent);
    }

    protected void addChild(String name, AbstractPrefNode child)
    {
        // Only a WeakReference is stored, so this table alone does not keep a child alive.
        children.put(name, new WeakReference(child));
    }

  protected void finalize()
  {
    try
    {
      // Writes pending changes when the node is collected; storage errors are swallowed.
      sync();
    }
    catch(BackingStoreException e)
    {}
  }
}
