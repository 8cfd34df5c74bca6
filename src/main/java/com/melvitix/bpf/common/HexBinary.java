package com.melvitix.bpf.common;

public abstract class HexBinary {

    /**
     * Decodes two hex digits, in either case, into each byte. Odd length or a non-hex digit throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length of hex text: " + s);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex text: " + s);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
