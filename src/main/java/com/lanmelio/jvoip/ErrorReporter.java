package com.lanmelio.jvoip;

import com.lanmelio.mizudroid.sipstack.SipEngine;

public final class ErrorReporter
{
    // Logs the exception under the text with the step reached appended.
    public static void report(int step, StringBuilder prefix, SipEngine engine, int level, Throwable e)
    {
        engine.logException(level, prefix.append(step).toString(), e);
    }
}
