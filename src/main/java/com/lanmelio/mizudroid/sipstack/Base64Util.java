package com.lanmelio.mizudroid.sipstack;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 helpers over java.util.Base64.
 */
public final class Base64Util
{
    public static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // The text that the base64 value encodes.
    public static String decode(String value)
    {
        return(new String(Base64.getMimeDecoder().decode(value.trim()), StandardCharsets.UTF_8));
    }

    public static String encode(String value)
    {
        return(encode(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String encode(byte[] data)
    {
        return(Base64.getEncoder().encodeToString(data));
    }

    // Flags as android.util.Base64 takes them: 2 (NO_WRAP) gives one line, else lines of 76.
    public static String encodeToString(int flags, byte[] data)
    {
        if ((flags & 2) != 0) return(encode(data));
        return(Base64.getMimeEncoder().encodeToString(data) + "\n");
    }
}
