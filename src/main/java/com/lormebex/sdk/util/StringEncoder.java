package com.lormebex.sdk.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of passwords before they are sent: the MD5 digest of the UTF-8 bytes, in
 * lower-case hex.
 */
public class StringEncoder
{
  public static String encode(String text)
  {
    try
    {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest)
      {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
