/*
 * Stand-in for the maker's DBManager service, which cannot be had: keeps one MemDB per alias, read
 * from a file in the stubs bundle's data area on getCustomDB and written there on ungetCustomDB
 * and on the bundle's stop.
 */
package com.zalnoren.stubs.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

class MemDBManager implements DBManager {
  private final BundleContext bc;
  private final Map<String, MemDB> dbs = new HashMap<>();

  MemDBManager(BundleContext bc) {
    this.bc = bc;
  }

  public synchronized DB getCustomDB(String alias) throws IOException {
    MemDB db = dbs.get(alias);
    if (db == null) {
      db = MemDB.read(file(alias));
      dbs.put(alias, db);
    }
    return db;
  }

  public synchronized void ungetCustomDB(String alias) throws IOException {
    MemDB db = dbs.get(alias);
    if (db != null)
      db.write(file(alias));
  }

  synchronized void writeAll() throws IOException {
    for (String alias : dbs.keySet())
      ungetCustomDB(alias);
  }

  private File file(String alias) {
    return bc.getDataFile(alias + ".db");
  }
}
