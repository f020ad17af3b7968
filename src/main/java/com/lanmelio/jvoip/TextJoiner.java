package com.lanmelio.jvoip;

public final class TextJoiner
{
    // Appends the number and then the text.
    public static StringBuilder appendInt(int value, StringBuilder builder, String text)
    {
        return(builder.append(value).append(text));
    }

    // Appends the number and then the text, and gives the whole.
    public static String appendIntToString(int value, StringBuilder builder, String text)
    {
        return(TextJoiner.appendInt(value, builder, text).toString());
    }
}
