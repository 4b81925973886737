/*
 * Stand-in for the maker's Log, which cannot be had: only the members the preferences bundle
 * calls. Levels run from 1 (error) to 4 (debug). A message at or under the log level is recorded
 * on standard error, one at or under the print level is printed on standard output. By default
 * errors are recorded and nothing is printed.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {
  private static final int ERROR = 1;
  private static final int DEBUG = 4;
  private int logLevel = ERROR;
  private int printLevel = 0;

  public Log(BundleContext bc, boolean unused) {
  }

  public void setLogLevel(int level) {
    logLevel = level;
  }

  public void setPrintLevel(int level) {
    printLevel = level;
  }

  public boolean getDebug() {
    return logLevel >= DEBUG || printLevel >= DEBUG;
  }

  public void error(String msg, Throwable t) {
    log(ERROR, "ERROR ", msg, t);
  }

  public void debug(String msg, Throwable t) {
    log(DEBUG, "DEBUG ", msg, t);
  }

  public void close() {
  }

  private void log(int level, String prefix, String msg, Throwable t) {
    if (level <= logLevel)
      write(System.err, prefix + msg, t);
    if (level <= printLevel)
      write(System.out, prefix + msg, t);
  }

  private static void write(java.io.PrintStream out, String msg, Throwable t) {
    out.println(msg);
    if (t != null)
      t.printStackTrace(out);
  }
}
