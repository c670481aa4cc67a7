/*
 * Parses a query string such as "a=1&b=x%20y" into the public params map, giving a to "1" and b to
 * "x y", all inside the constructor, with index fields as a cursor.
 */
package com.sellalia.common.social.twitter;

import com.sellalia.common.util.DebugLog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class QueryParser {
    private final String query;
    private final int length;
    /**
     * Index of the '&' ending the current pair, or the string length for the last pair; starting
     * at -1 makes the first pair begin at 0.
     */
    private int end = -1;
    private int start;
    private int equalsIndex;
    private String key;
    private String value;

    public Map<String, String> params = new HashMap<>();

    // Splits the query on '&' and '=' and stores each key with its URL-decoded value.
    public QueryParser(String query) {
        this.query = query;
        length = query.length();
        if (length > 0) {
            // Each pass reads one pair. Parsing stops once end reaches the length, and also at the
            // first empty pair, so in "a=1&&b=2" only a is read.
            while (true) {
                boolean hasMore = false;
                if (end < length) {
                    start = end + 1;
                    end = query.indexOf('&', start);
                    if (end == -1) {
                        end = length;
                    }

                    if (end > start) {
                        int equalsIndex = query.indexOf('=', start);
                        if (equalsIndex == -1 || equalsIndex > end) {
                            equalsIndex = end;
                        }
                        this.equalsIndex = equalsIndex;

                        this.key = null;
                        this.value = null;

                        hasMore = true;
                    }
                }
                if (!hasMore) {
                    break;
                }

                if (this.key == null) {
                    this.key = query.substring(start, equalsIndex);
                }
                // A repeated key keeps its last value; a key without '=' maps to null.
                params.put(this.key, decodeValue());
            }
        }
    }

    private String decodeValue() {
        // A decoding failure is logged and leaves the value null.
        if (value == null && equalsIndex < end) {
            try {
                value = URLDecoder.decode(query.substring(equalsIndex + 1, end), "UTF-8");
            } catch (Exception e) {
                DebugLog.logException(QueryParser.class, "Error URLDecoder when follow twitter: ", e);
            }
        }
        return value;
    }
}
