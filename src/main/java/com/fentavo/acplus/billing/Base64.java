package com.fentavo.acplus.billing;

/**
 * Base64 decoding for the keys kept in the code; the platform's decoder does the work.
 */
public class Base64 {
    private Base64() {
    }

    /**
     * Decodes standard Base64 text. Text that is not valid Base64 throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
