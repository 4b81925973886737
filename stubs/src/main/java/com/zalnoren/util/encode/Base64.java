/*
 * Stand-in for the maker's Base64, which cannot be had: hands on to java.util.Base64.
 */
package com.zalnoren.util.encode;

public class Base64 {
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }

  public static byte[] decode(byte[] data) {
    return java.util.Base64.getDecoder().decode(data);
  }
}
