/*
 * Stand-in for the maker's hierarchical DB, which cannot be had: only the members the preferences
 * bundle calls. A path is the array of node names from the top.
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;

public interface DB {
  boolean isPresent(String[] path) throws IOException;

  /**
   * Never null; isValid() is false when nothing is at the path.
   */
  DBNode getNode(String[] path) throws IOException;

  /**
   * Sets value and type at the path, making the missing parents.
   */
  void setValue(String[] path, Object value, byte type) throws IOException;

  /**
   * Deletes the node at the path with its subtree.
   */
  void delete(String[] path) throws IOException;

  /**
   * Names of the children at the path that have this type; type 0 means all.
   */
  String[] list(String[] path, byte type) throws IOException;

  /**
   * Re-entrant lock held across several calls.
   */
  void lock();

  void unlock();
}
