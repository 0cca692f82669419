package com.dranotec.engine;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TagSplitter {
  
  private Queue tokens;
  private List offsets;
  private int cursor;
  private int position;
  
  //Splits a big string into many shorter ones via tag-based criteria.
  public TagSplitter(String raw) {
    tokens = new LinkedList();
    cursor = 0;
    position = 0;
    offsets = new ArrayList();

    int depth = 0;
    char c;

    for (int i=0; i < raw.length()-1; i++) {
      if ((c = raw.charAt(i)) == '<' && raw.charAt(i+1) != '/') { //start of a token found, save offset of it, scan for end of token
        offsets.add(i);
        depth++;

        int start = i;
        int end = -1;

        for (int j=i+1; j < raw.length()-1; j++) {
          if ((c = raw.charAt(j)) == '<' && raw.charAt(j+1) != '/') {
            depth++;
          }
          if (c == '<' && raw.charAt(j+1) == '/') {
            depth--;
          }

          if (depth == 0) { //end of token found
            while (raw.charAt(j) != '>') {
              j++;
            }
            end = j+1;
            break;
          }
        }

        if (end == -1) { //no end of root tag found, skip this token
          Exception e = new Exception();
          e.printStackTrace();

          ErrorReport report;
          String id = "data_read_fail";
          report = ErrorReport.create(id);

          Event.fire(null, EventType.ERROR, id, report);

          continue;
        }

        String token = raw.substring(start, end); //grab the new token, add to queue
        tokens.add(token);
        i = end - 1; //continue after this token, so nested tags are not split out
      }
    }
    
    offsets.add(raw.length());
  }
  
  //Return next token and advance cursor
  public final String nextToken() {
    if (hasMoreTokens()) {
      String token = (String) tokens.remove();
      cursor++;
      position = (int) offsets.get(cursor);
      return token;
    }
    else return "";
  }
  
  //Check if tokens remain
  private boolean hasMoreTokens() { return tokens.size()==0?false:true; }
  
  //Get cursor value
  private int getCursor() { return cursor; }
  
  //Get offset of the token following the most recently read one
  public final int getPosition() { return position; }
  
  public TagSplitter() { tokens = new LinkedList(); offsets = new ArrayList(); }
  
  //AES
  public static String encryptAes(String content, String password) {
    byte[] encrypted;
    
    try {
      SecretKeySpec key;
      
      try {
        //Format key via SHA-1 digest
        byte[] keyBytes = password.getBytes("UTF-8");
        MessageDigest sha;
        keyBytes = (sha = MessageDigest.getInstance("SHA-1")).digest(keyBytes);
        keyBytes = Arrays.copyOf(keyBytes, 16);
        key = new SecretKeySpec(keyBytes, "AES");
      } catch (Exception e) { e.printStackTrace(); return null; }
      
      try {
        //Key formatted, now to encrypt
        Cipher ciph;
        (ciph = Cipher.getInstance("AES/ECB/PKCS5Padding")).init(Cipher.ENCRYPT_MODE, key);
        encrypted = ciph.doFinal(content.getBytes("UTF-8"));
      } catch (Exception e) { e.printStackTrace(); return null; }
      
      return Engine.browser.encodeBase64(encrypted);
    } catch (Exception e) { e.printStackTrace(); return null; }
  }
  public static String decryptAes(String content, String password) {
    byte[] decrypted;
    
    try {
      SecretKeySpec key;
      
      try {
        //Format key via SHA-1 digest
        byte[] keyBytes = password.getBytes("UTF-8");
        MessageDigest sha;
        keyBytes = (sha = MessageDigest.getInstance("SHA-1")).digest(keyBytes);
        keyBytes = Arrays.copyOf(keyBytes, 16);
        key = new SecretKeySpec(keyBytes, "AES");
      } catch (Exception e) { e.printStackTrace(); return null; }
      
      try {
        //Key formatted, now to decrypt
        Cipher ciph;
        (ciph = Cipher.getInstance("AES/ECB/PKCS5Padding")).init(Cipher.DECRYPT_MODE, key);
        decrypted = ciph.doFinal(Engine.browser.decodeBase64(content));
      } catch (Exception e) { e.printStackTrace(); return null; }
    } catch (Exception e) { e.printStackTrace(); return null; }
    
    return new String(decrypted, Charset.forName("UTF-8"));
  }
  
  //MD5
  public static String md5(String content) {
    MessageDigest digest;
    
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "";
    }
    
    try {
      byte[] hash = digest.digest(content.getBytes());
      BigInteger bigInt = new BigInteger(1, hash);
      String hashedText = bigInt.toString(16);

      //Zero pad to the full 32 chars
      while (hashedText.length() < 32) {
        hashedText = "0" + hashedText;
      }
      
      return hashedText;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }
  
}
