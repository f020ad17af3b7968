package com.lanmelio.jvoip;

/**
 * Names a value that has no name of its own: the prefix followed by the number.
 */
public final class UnknownValueFormatter
{
    public static String format(int value, StringBuilder prefix)
    {
        return(prefix.append(value).toString());
    }
}
