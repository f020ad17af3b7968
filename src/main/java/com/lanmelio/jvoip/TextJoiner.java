package com.lanmelio.jvoip;

public final class TextJoiner
{
    // Appends the number and then the text.
    public static StringBuilder appendInt(int value, StringBuilder builder, String text)
    {
        return(builder.append(value).append(text));
    }
}
