package com.lanmelio.example;

import android.content.Context;

import com.lanmelio.jvoip.SipStack;

import java.util.function.BooleanSupplier;

/**
 * What an app does: register at the local registrar, call the sipp echo phone, hang up and stop.
 */
public class Example
{
    public void run(Context context) throws InterruptedException
    {
        SipStack stack = new SipStack();
        stack.Init(context);
        stack.SetNotificationListener(System.out::println);
        stack.SetParameter("serveraddress", "127.0.0.1:5060");
        stack.SetParameter("username", "alice");
        stack.SetParameter("password", "alice-pw");
        try
        {
            stack.Register();
            waitFor(10000, stack::IsRegistered);
            stack.Call(-1, "sip:echo@127.0.0.1:5099");
            // 2 is connected; sipp echoes our audio until we hang up
            if (!waitFor(10000, () -> stack.IsInCall() == 2)) throw new IllegalStateException("the call did not connect");
            Thread.sleep(2000);
            stack.Hangup(-1);
            // the line is free once the BYE is answered; the CDR notification follows it
            waitFor(5000, () -> stack.IsInCall() == 0);
            Thread.sleep(500);
        }
        finally
        {
            stack.Stop(true, false, 0);
        }
    }

    private static boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        return(done.getAsBoolean());
    }
}
