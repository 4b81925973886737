/*
 * Stand-in for the maker's NLS class, which cannot be had: only the members the preferences bundle
 * calls. fmt puts String.valueOf(args[n]) for each {n}; it is not MessageFormat, since the
 * patterns hold lone quotes.
 */
package com.zalnoren.util.propertiesfile;

public class NLS {
  protected NLS() {
  }

  public static String fmt(String pattern, Object... args) {
    String res = pattern;
    for (int i = 0; i < args.length; i++)
      res = res.replace("{" + i + "}", String.valueOf(args[i]));
    return res;
  }
}
