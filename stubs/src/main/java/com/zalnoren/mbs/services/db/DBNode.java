/*
 * Stand-in for a node of the maker's hierarchical DB, which cannot be had: only the members the
 * preferences bundle calls.
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;

public interface DBNode {
  boolean isValid();

  DBNode firstChild() throws IOException;

  /**
   * The next sibling, or null after the last one.
   */
  DBNode next() throws IOException;

  String getName();

  Object getValue() throws IOException;

  byte getType();

  void delete() throws IOException;
}
