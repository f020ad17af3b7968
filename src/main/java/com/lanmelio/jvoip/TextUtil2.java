package com.lanmelio.jvoip;

public final class TextUtil2
{
    // Appends the number and then the text, and gives the whole.
    public static String appendIntToString(int value, StringBuilder builder, String text)
    {
        return(TextJoiner.appendInt(value, builder, text).toString());
    }
}
