package com.melvitix.bpf.common;

import java.util.ArrayList;
import java.util.List;

public abstract class StringUtil {

    /**
     * Splits s at each literal delimiter. Pieces are trimmed and empty pieces dropped, so null or
     * empty text gives an empty array.
     */
    public static String[] split(String s, String delimiter) {
        List<String> pieces = new ArrayList<String>();
        if (s != null) {
            int start = 0;
            while (start <= s.length()) {
                int end = s.indexOf(delimiter, start);
                if (end < 0) {
                    end = s.length();
                }
                String piece = s.substring(start, end).trim();
                if (piece.length() > 0) {
                    pieces.add(piece);
                }
                start = end + delimiter.length();
            }
        }
        return pieces.toArray(new String[pieces.size()]);
    }
}
