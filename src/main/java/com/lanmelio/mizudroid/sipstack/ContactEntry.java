package com.lanmelio.mizudroid.sipstack;

/**
 * One contact of the engine's contact list.
 */
public final class ContactEntry
{
    public String status = "";

    public void update()
    {
    }
}
