/*
 * Turns "key=value" command-line arguments into a map, trimming keys and values; duplicate keys
 * keep the last value.
 */
package com.cynerio.commons.process.run;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ArgumentsConvertor {

  
  public static Map<String, String> convertToMap(String[] args) {
    Map<String, String> result = new HashMap<>();
    
    int index = -1;
    int end = -1;
    String key = "";
    String value = "";
    
    for (String arg : args) {
      index = arg.indexOf('=');
      end = arg.length();
      
      key = "";
      value = "";
      
      // Examples: "a=1" gives a→"1", "a=" gives a→"", "flag" gives flag→"", and "=x" is skipped
      // because its key is empty.
      if (index > 0) {
        key = arg.substring(0, index).trim();
        if (index + 1 < end) {
          value = arg.substring(index + 1).trim();
        }
      } else if (index < 0) {
        key = arg.trim();
      }
      if (!StringUtils.isEmpty(key)) {
        result.put(key, value);
      }
    }
    return result;
  }
}
