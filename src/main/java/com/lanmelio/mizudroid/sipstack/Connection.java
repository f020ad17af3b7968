package com.lanmelio.mizudroid.sipstack;

/**
 * One peer connection inside the tunnel; TunnelSender only merges packets bound for the same one.
 */
public final class Connection
{
}
