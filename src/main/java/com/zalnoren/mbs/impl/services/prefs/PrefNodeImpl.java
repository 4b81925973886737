/*
 * Maps preference nodes onto a hierarchical DB. A node's path array (nameArr) is its key path, its
 * properties sit as leaves under a reserved child named by PROPS, and its subnodes are the other
 * children. load reads a node's properties and child names, optionally recursing. store writes the
 * in-memory node back and prunes stored children and properties that memory no longer has, while
 * the remove and clear methods delete entries. retrieveFromMemory walks or builds the in-memory
 * tree for a path and consults the DB only to mark new nodes as present. The DB is a static field
 * that may be null; then load and retrieveFromMemory skip storage and the other storage methods
 * throw BackingStoreException.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.service.prefs.BackingStoreException;

/**
 * Class handling general loading / storing / initing / removing from storage for preferences nodes.
 *
 */

class PrefNodeImpl
{
  /**
   * Reserved child name holding a node's properties; loadChildren and store treat the first child
   * with this name as the property container, not as a subnode.
   */
  private static final String PROPS = "Pr0pS";
  /**
   * Static, so the assignment in the constructor and those in PreferencesActivator.initDB and
   * closeDB change it for every instance; null means no storage.
   */
  protected static DB db;

  protected PrefNodeImpl(DB db)
  {
    PrefNodeImpl.db = db;
  }

  /**
   * Does nothing when there is no DB or no entry at the node's path; IO errors are logged rather
   * than thrown, so the node keeps whatever was loaded before the failure.
   */
  protected void load(AbstractPrefNode node, boolean loadChildren)
  {
    if(db != null)
    {
      try
      {
        if(db.isPresent(node.nameArr))
        {
          loadProps(node);
          loadChildren(node, loadChildren);
        }
        
      }
      catch (IOException ie)
      {
    	  PreferencesActivator.log.error(NLS.fmt(Messages.DB_FAIL_READ_NODE, reverseParsePath(node.nameArr)), ie);
      }
    }
  }

  private void loadProps(AbstractPrefNode node) throws IOException
  {
    DBNode propNode, prC;
    try
    {
      Object o;
      // The lock is held for the whole read of the property subtree and released in finally even
      // when a DB call throws.
      db.lock();

      propNode = db.getNode(appendArr(node.nameArr, PROPS));
      if (propNode.isValid())
      {
        for (prC = propNode.firstChild(); prC != null; prC = prC.next())
        {
          o = prC.getValue();
          // Null-valued leaves are skipped, and the map is created lazily, so props stays null for
          // a node with no stored values.
          if(o != null)
          {
            if (node.props == null)
              node.props = new Hashtable<String, Object>(20);

            // stored value types: boolean, int, long, string, byte array, float, double
            switch (prC.getType())
            {
              // The codes match getType: 10 Boolean, 4 Integer, 8 Long, 2 String, 12 byte array,
              // 16 Float, 18 Double. Only code 2 goes through toString; the others keep the DB
              // object as is, and unknown codes are dropped.
              case 10:
                node.props.put(prC.getName(), o);
                break;
              case 4:
                node.props.put(prC.getName(), o);
                break;
              case 8:
                node.props.put(prC.getName(), o);
                break;
              case 2:
                node.props.put(prC.getName(), o.toString());
                break;
              case 12:
                node.props.put(prC.getName(), o);
                break;
              case 16:
                node.props.put(prC.getName(), o);
                break;
              case 18:
                node.props.put(prC.getName(), o);
                break;
            }
          }
        }
      }
    }
    finally
    {
      db.unlock();
    }
  }

  /**
   * Rebuilds node.children from the DB children at the node's path. With loadChildren false each
   * name is registered with a null node, to be created later. With true each child is created as
   * persistent, registered and loaded recursively, so the whole stored subtree is read.
   */
  protected void loadChildren(AbstractPrefNode node, boolean loadChildren) throws IOException
  {
    DBNode child;
    String name;
    try
    {
      boolean doCheck = true;
      db.lock();
      child = db.getNode(node.nameArr);
      child = child.isValid() ? child.firstChild() : null;
      if (child != null)
      {
        // A fresh table replaces any existing children map, but only when the stored entry has at
        // least one child.
        node.children = new Hashtable<>(10);
        AbstractPrefNode ch;

        do
        {
          if (doCheck && child.getName().equals(PROPS))
          {
            doCheck = false;
            // In a do-while, continue jumps to the loop condition, so child still advances to the
            // next sibling.
            continue;
          }

          if (!loadChildren)
            node.addChild(child.getName(), null);
          else
          {
            name = child.getName();
            ch = node.createNode(node, name, appendArr(node.nameArr, name), true);
            node.addChild(name, ch);
            load(ch, loadChildren);
          }
        }while ( (child=child.next()) != null );
      }
    }
    finally
    {
      db.unlock();
    }
  }

  /**
   * Refreshes node.props from storage before the caller reads the keys; an IO failure becomes a
   * BackingStoreException.
   */
  protected void keys(AbstractPrefNode node) throws BackingStoreException
  {
    if(db != null)
    {
      try
      {
        loadProps(node);
      }
      catch (IOException ie)
      {
        throwBSError(ie);
      }
    }
    else
      throwBSUnavail();
  }

  /**
   * Makes storage match the in-memory node: stored subnodes missing from node.children and stored
   * properties missing from node.props are deleted, then every in-memory property is written. A
   * null children or props map leaves that kind of stored entry untouched.
   */
  protected void store(AbstractPrefNode node) throws BackingStoreException
  {
    DBNode nodeImpl = null;
    DBNode tempNode = null;
    DBNode propsNode = null;
    DBNode tempNodeNext = null;

    if(db != null)
    {
      String[] nameArr = node.nameArr;

      if(PreferencesActivator.log.getDebug())
        PreferencesActivator.log.debug(NLS.fmt(Messages.DB_STORING_NODE, reverseParsePath(nameArr)), null);
      
      try
      {
        db.lock();
        
        // If the node already has an entry, stale children and properties are pruned; otherwise an
        // empty entry is created at the path, so the node exists even with no properties.
        if((nodeImpl = db.getNode(nameArr)).isValid())
        {
          tempNode = nodeImpl.firstChild();
          String name = null;
          boolean doCheck = true;

			while(tempNode != null)
			{
				name = tempNode.getName();
				// next() is read before the possible delete, so the walk continues past a deleted
				// sibling.
				tempNodeNext = tempNode.next();
				if(doCheck && PROPS.equals(name))
				{
					propsNode = tempNode;
					doCheck = false;
					tempNode = tempNodeNext;

					continue;
				}

				if(node.children != null && !node.children.containsKey(name))
					tempNode.delete();

				tempNode = tempNodeNext;
			}
        	
			tempNodeNext = null;
			tempNode = propsNode != null ? propsNode.firstChild() : null;

			while(tempNode != null)
			{
				name = tempNode.getName();
				tempNodeNext = tempNode.next();
				if(node.props != null && !node.props.containsKey(name))
					tempNode.delete();

				tempNode = tempNodeNext;
			}
        }
        else
          db.setValue(nameArr,null,(byte) 0);

        // Example: nameArr {"42","a"} gives {"42","a",PROPS,null}; the loop overwrites the last
        // slot with each key and writes the value with the type code from getType.
        String[] propsName = makePropsNameArr(node);
        Object key,value;

        if(node.props != null)
        {
          for (Enumeration keys = node.props.keys();keys.hasMoreElements();)
          {
            key = keys.nextElement();
            value = node.props.get(key);
            propsName[propsName.length - 1] = (String)key;

            db.setValue(propsName, value, getType(value));
          }
        }
      }
      catch(IOException ie)
      {
        throwBSError(ie);
      }
      finally
      {
        db.unlock();
      }      
    }
    else
      throwBSUnavail();
  }

  /**
   * Resolves a path relative to prefNode, or to its root when the path starts with "/"; "" or the
   * node's own absolute path returns prefNode. It follows existing non-removed in-memory children
   * first, then creates each missing segment. Example: for "a/b/c" with only a in memory, the
   * first loop stops with existingCount 1 and the second loop creates b under a and c under b.
   */
  protected AbstractPrefNode retrieveFromMemory(AbstractPrefNode prefNode,String pathName, boolean loadChildren)
  {
    if(pathName.equals("") || pathName.equals(prefNode.absolutePath))
      return prefNode;
    else if(pathName.equals("/"))
      return prefNode.root;
    else
    {
      AbstractPrefNode tmpNode;
      if(pathName.startsWith("/"))
        tmpNode = prefNode.root;
      else
        tmpNode = prefNode;

      String tmpName;
      String[] tmpNameArr;
      String[] parsedPath = parsePath(pathName);

      boolean here=false;
      int existingCount = 0;
      AbstractPrefNode child = null, found = null;

      for(;existingCount < parsedPath.length;)
      {
        if(tmpNode.children != null)
        {
          found = tmpNode.getChild(parsedPath[existingCount]);

          if(found != null)
          {
           // A removed child stops the walk, so the second loop creates a new node in its place.
           if(!found.removed)
           {
             tmpNode = found;
             existingCount++;
           }
           else
             break;
          }
          else
            break;
        }
        else
          break;
      }
      for(int j=existingCount;j < parsedPath.length;j++)
      {
        if(tmpNode.children == null)
          tmpNode.children = new Hashtable<>(5, 1);

        tmpName = parsedPath[j];
        tmpNameArr = appendArr(tmpNode.nameArr,tmpName);
        here = false;

        try
        {
          // Without a DB, or on an IO error, here stays false and the new node is treated as not
          // stored.
          if(db != null)
            here = db.isPresent(tmpNameArr);
        }
        catch(IOException e)
        {
          // treat as not present
        }

        child = tmpNode.createNode(tmpNode, tmpName, tmpNameArr, here);

        tmpNode.addChild(tmpName,child);
        tmpNode = child;
      }
      return tmpNode;
    }
  }

  /**
   * Deletes only the stored leaf PROPS/key under the node; the in-memory props are not touched
   * here.
   */
  protected void removeProp(AbstractPrefNode node, String key) throws BackingStoreException
  {
    if(db != null)
    {
      String[] propName = makePropsNameArr(node);
      propName[propName.length - 1] = key;
      try
      {
        db.delete(propName);
      }
      catch (IOException ie)
      {
        throwBSError(ie);
      }      
    }
    else
      throwBSUnavail();
  }

  /**
   * Deletes the whole PROPS subtree, so all stored properties of the node go in one call.
   */
  protected void clearProps(AbstractPrefNode node) throws BackingStoreException
  {
    if(db != null)
    {
      String[] nameArr;
      nameArr = appendArr(node.nameArr, PROPS);
      try
      {
        db.delete(nameArr);
      }
      catch (IOException ie)
      {
        throwBSError(ie);
      }
    }
    else
      throwBSUnavail();
  }

  /**
   * Deletes the stored entry at the node's path; in-memory state is left to the caller.
   */
  protected void removeNode(AbstractPrefNode node) throws BackingStoreException
  {
    if(db != null)
    {
      if(PreferencesActivator.log.getDebug())
        PreferencesActivator.log.debug(NLS.fmt(Messages.DB_REMOVING_NODE, reverseParsePath(node.nameArr)), null);

      try
      {
        db.delete(node.nameArr);
      }
      catch (IOException ie)
      {
        throwBSError(ie);
      }
    }
    else
      throwBSUnavail();
  }

  /**
   * Returns an array two longer than nameArr, with PROPS in the second-to-last slot and the last
   * slot left null for the caller to fill with a key.
   */
  private String[] makePropsNameArr(AbstractPrefNode node)
  {
    String[] propsName = new String[node.nameArr.length + 2];
    System.arraycopy(node.nameArr, 0, propsName, 0, node.nameArr.length);
    propsName[node.nameArr.length] = PROPS;
    return propsName;
  }

  /**
   * Picks the DB type code from the exact runtime class; any other class, including subclasses,
   * falls back to 2, the String code. o must not be null.
   */
  private static byte getType(Object o)
  {
    byte type = 2;
    Class valueClass = o.getClass();

    if(String.class.equals(valueClass))
      type = 2;
    else if(Boolean.class.equals(valueClass))
      type = 10;
    else if(Integer.class.equals(valueClass))
      type = 4;
    else if(Long.class.equals(valueClass))
      type = 8;
    else if(Float.class.equals(valueClass))
      type = 16;
    else if(Double.class.equals(valueClass))
      type = 18;
    else if(byte.class.equals(valueClass.getComponentType()))
      type = 12;

    return type;
  }

  //UTILITY METHODS
  static final String[] parsePath(String path) throws IllegalArgumentException
  {
    // Splitting on '/' means leading and trailing slashes produce no segments, so "/a/b/" yields a
    // and b.
    Vector pathV = new Vector(5);
    StringTokenizer sTok = new StringTokenizer(path, "/");

    String nextToken;
    for(;sTok.hasMoreElements();)
    {
        nextToken = sTok.nextToken();
      if(nextToken.length() == 0)
        throw new IllegalArgumentException(Messages.INVALID_NODE_PATH);
      else
        pathV.addElement(nextToken);
    }

    return AbstractPrefNode.toStringArray(pathV);
  }

  /**
   * Builds text for log messages: {"42","a"} becomes "/42/a", and an empty array gives an empty
   * string.
   */
  private static final String reverseParsePath(Object[] arr)
  {
      String path = "";

      for(int i = 0; i < arr.length; i++)
          path += "/" + arr[i];
      
      return path;
  }

  /**
   * Copies into a new array instead of changing nameArr, so a child never shares its parent's
   * array: {"42"} plus "a" gives {"42","a"}.
   */
  static final String[] appendArr(String[] nameArr, String nameToAppend)
  {
    String[] newNameArr = new String[nameArr.length + 1];
    System.arraycopy(nameArr, 0, newNameArr, 0, nameArr.length);
    newNameArr[nameArr.length] = nameToAppend;
    return newNameArr;
  }

  /**
   * Keeps the DB failure as the cause of the thrown BackingStoreException.
   */
  private static final void throwBSError(Throwable t) throws BackingStoreException
  {
    throw new BackingStoreException(Messages.DB_ERROR, t);
  }

  private static final void throwBSUnavail() throws BackingStoreException
  {
    throw new BackingStoreException(Messages.DB_NOT_AVAIL);
  }
}
