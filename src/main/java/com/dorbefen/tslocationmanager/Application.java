package com.dorbefen.tslocationmanager;

/**
 * The given code hides its string literals behind these calls. No decoder is written:
 * each call returns its argument unchanged.
 */
public class Application {
    /**
     * All four methods return their argument unchanged, so callers see each string exactly as
     * written.
     */
    public static String decryptString(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }

    public static String decodeString(String text) {
        return text;
    }

    public static String xhuqEiF(String text) {
        return text;
    }
}
