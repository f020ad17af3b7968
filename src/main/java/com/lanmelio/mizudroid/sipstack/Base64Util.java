package com.lanmelio.mizudroid.sipstack;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 helpers over java.util.Base64.
 */
public final class Base64Util
{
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

    // The first length bytes of data, on one line (the WebSocket accept key).
    public static String encodeToString(int length, byte[] data)
    {
        return(encode(java.util.Arrays.copyOf(data, length)));
    }
}
