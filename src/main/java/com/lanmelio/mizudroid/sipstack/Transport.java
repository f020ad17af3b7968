/*
 * Relays video RTP through one UDP socket between the local media side and the active endpoint's
 * video address. start binds the socket and launches a daemon thread running relay, which forwards
 * each packet by where it came from. It shares the engine's state, active endpoint and
 * mediaTransport field.
 */
package com.lanmelio.mizudroid.sipstack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The media transport that video shares, listening on one local port: the RTP ffmpeg sends here
 * goes on to the far end's video address, and the far end's RTP goes to ffplay two ports up.
 */
public final class Transport
{
    public SipEngine engine;
    public int port = -1;
    public int timeoutSeconds = 0;
    public DatagramSocket socket = null;

    public Transport(SipEngine engine)
    {
        this.engine = engine;
    }

    public boolean start(int port)
    {
        try
        {
            // A negative port binds an ephemeral one; the real port is read back because relay
            // sends to port + 2.
            this.socket = new DatagramSocket(port < 0 ? 0 : port);
            // The timeout, at least one second even when timeoutSeconds is 0, lets receive return
            // so the loop rechecks engineState.
            this.socket.setSoTimeout(Math.max(1, this.timeoutSeconds) * 1000);
            this.port = this.socket.getLocalPort();
        }
        catch (Throwable e)
        {
            this.engine.logError(3, "video transport", e);
            return(false);
        }
        Thread t = new Thread("VideoTransport")
        {
            public void run()
            {
                Transport.this.relay();
            }
        };
        t.setDaemon(true);
        t.start();
        return(true);
    }

    // Runs until the engine stops.
    public void relay()
    {
        byte[] b = new byte[65536];
        while (this.engine.engineState != 0)
        {
            try
            {
                DatagramPacket p = new DatagramPacket(b, b.length);
                this.socket.receive(p);
                SipEndpoint ep = this.engine.activeEndpoint;
                // Packets are dropped until the active endpoint has both a video host and port.
                if (ep == null || ep.videoPort < 1 || ep.videoHost.length() < 1) continue;
                InetAddress far = InetAddress.getByName(ep.videoHost);
                boolean fromFar = p.getAddress().equals(far) && p.getPort() == ep.videoPort;
                this.socket.send(new DatagramPacket(b, p.getLength(), fromFar ? InetAddress.getLoopbackAddress() : far, fromFar ? this.port + 2 : ep.videoPort));
            }
            catch (java.net.SocketTimeoutException e)
            {
            }
            catch (Throwable e)
            {
                // Other errors skip only that packet unless the socket was closed.
                if (this.socket.isClosed()) break;
            }
        }
        this.socket.close();
        // Cleared only while still the engine's transport, so a newer one is not lost.
        if (this.engine.mediaTransport == this) this.engine.mediaTransport = null;
    }
}
