package com.lanmelio.mizudroid.sipstack;

// The recorder keeps a provider slot that nothing fills.
public final class Provider
{
}
