/*
 * Starts a message builder with the first text followed by the second.
 */
package com.lanmelio.jvoip;

public final class TextUtil
{
    public static StringBuilder startMessage(String first, String second)
    {
        return(new StringBuilder(first).append(second));
    }
}
