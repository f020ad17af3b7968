package com.lanmelio.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Robolectric is the Android host: it gives the example the application context, nothing else.
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner
{
    @Test
    public void run() throws Exception
    {
        new Example().run(RuntimeEnvironment.getApplication());
    }
}
