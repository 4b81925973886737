/*
 * Stand-in for the maker's DBManager service, which cannot be had: only the members the
 * preferences bundle calls. com.zalnoren.stubs.db.MemDBManager implements it.
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;

public interface DBManager {
  /**
   * The DB kept under this alias, read from storage when it is not in memory.
   */
  DB getCustomDB(String alias) throws IOException;

  /**
   * Hands the DB back; its content is written to storage.
   */
  void ungetCustomDB(String alias) throws IOException;
}
