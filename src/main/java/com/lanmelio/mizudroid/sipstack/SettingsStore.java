package com.lanmelio.mizudroid.sipstack;

/**
 * The engine's stored state; lastModified tells when it changed and must be written again.
 */
public final class SettingsStore
{
    public long lastModified = 0;
}
