package com.dp.sysmonitor.app.util.service;

/**
 * Splits strings on a literal delimiter. A tab in the input also matches a space
 * in the delimiter, and runs of delimiters are treated as one.
 */
public class StringSplitter {

     /**
      * expected is only the starting capacity. The array doubles as needed and is trimmed to the
      * real count. Example: "  a\tb  c " on " " gives a, b, c.
      */
     static private String[] splitSubsequences(String toBeSplit, String delimiter, int expected) {
          int start = 0;
          int end = 0;
          int sequences = 0;
          String[] strings = new String[expected];
          int delimiterLen = delimiter.length();
          int toBeSplitLen = toBeSplit.length();

          while (end < toBeSplitLen) {
               int tmpFind = end;
               int delimiterIndex = 0;
               int foundEqual = 0;
               // Matches the delimiter repeatedly from end and adds a whole delimiter length to
               // foundEqual for each full repeat.
               while (tmpFind < toBeSplitLen &&
                       (toBeSplit.charAt(tmpFind) == delimiter.charAt(delimiterIndex)
                       || (toBeSplit.charAt(tmpFind) == '\t' && delimiter.charAt(delimiterIndex) == ' '))) {
                    delimiterIndex++;
                    tmpFind++;
                    if (delimiterIndex == delimiterLen) {
                         delimiterIndex = 0;
                         foundEqual += delimiterLen;
                    }
               }

               // Accepted only when the scanned run is an exact whole number of delimiters.
               // Otherwise the scan moves on by one character.
               if (foundEqual > 0 && (tmpFind - end) == foundEqual) {
                    // tmpFind equals foundEqual only when end is 0, so a leading run of delimiters
                    // yields no token.
                    if (tmpFind != foundEqual) {
                         // Avoid empty strings by checking foundEqual != tmpFind where:
                         // tmpFind - end == foundEqual
                         if (sequences == expected) {
                              strings = doubleArray(strings);
                              expected = strings.length;
                         }

                         strings[sequences] = toBeSplit.substring(start, end);
                         sequences++;
                    }

                    // Jumps past the entire run, which is why consecutive delimiters never produce
                    // empty tokens in the middle.
                    end = tmpFind;
                    start = end;
               } else {
                    end++;
               }
          }

          // Text after the last run becomes the final token. A trailing run leaves start at the
          // end, so no empty token is added.
          if (start < toBeSplitLen) {
               if (sequences == expected) {
                    strings = doubleArray(strings);
                    expected = strings.length;
               }
               strings[sequences] = toBeSplit.substring(start, toBeSplitLen);
               sequences++;
          }

          // Copies only when the count differs from the capacity. Otherwise the array itself is
          // returned.
          if (sequences != expected) {
               String validStrings[] = new String[sequences];
               System.arraycopy(strings, 0, validStrings, 0, sequences);
               return validStrings;
          } else {
               return strings;
          }
     }

     /**
      * arr must be non-empty, which the check on initialCapacity ensures, since doubling a length
      * of 0 stays 0.
      */
     private static String[] doubleArray(String[] arr) {
          int len = arr.length;
          String[] bigger = new String[len * 2];
          System.arraycopy(arr, 0, bigger, 0, len);
          return bigger;
     }

     //the difference between this method and String.split is that here we don't put "" in the beggin and end of the String array

     /**
      * Breaks a String apart into String array according to the given delimeter
      * @param toBeSplit the String to be split
      * @param delimiter the way the string should be split
      * @return the String array produced by the split
      */
     static public String[] split(String toBeSplit, String delimiter) {
        // 8 is only the starting capacity. Inputs with more pieces still come back complete.
        return splitWithCapacity(toBeSplit, delimiter, 8);
     }

     static public String[] splitWithCapacity(String toBeSplit, String delimiter, int initialCapacity) {
          // Runs before the null-delimiter check, so a null delimiter with null or empty input
          // returns an empty array instead of throwing.
          if (toBeSplit == null || toBeSplit.isEmpty() ||
                  (delimiter != null && delimiter.length() > toBeSplit.length())) {
               return new String[]{};
          }

          if (delimiter == null) {
               throw new IllegalStateException("delimiter is null");
          }

          final int delimiterLen = delimiter.length();
          if (delimiterLen == 0) {
               // Return toBeSplit string as-is.
               return new String[]{ toBeSplit };
          }

          // Checked after the early returns, so a bad capacity throws only when splitting actually
          // happens.
          if (initialCapacity < 1) {
               throw new IllegalStateException("expectedNumberOfSubSequences is less than 1");
          }

          return splitSubsequences(toBeSplit, delimiter, initialCapacity);
     }

     /**
      * Breaks a String apart into String array according to SP character (' ')
      * @param toBeSplit the String to be split
      * @return the String array produced by the split
      */
     static public String[] splitOnSpace(String toBeSplit) {
          return split(toBeSplit, " ");
     }

}
