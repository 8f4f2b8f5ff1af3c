package com.dp.sysmonitor.app.util.service;

public final class SubstringCounter {
    // Counts non-overlapping occurrences of a substring in a string
    static public int countOccurrences(final String haystack, final String needle) {
        int count = 0;

        // Stepping by the needle's length keeps matches from overlapping. Example: "aaaa" with
        // "aa" counts 2.
        for (int i = 0; (i = haystack.indexOf(needle, i)) != -1;  i += needle.length()) {
            count++;
        }

        return count;
    }
}
