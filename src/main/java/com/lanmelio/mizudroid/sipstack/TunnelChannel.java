package com.lanmelio.mizudroid.sipstack;

/**
 * The TCP tunnel to the provider's server (transport modes 5 to 7) that TunnelSender writes to.
 * Each packet goes as one frame ended by its mark: "Da6A" after SIP, after RTP (sent behind a 'g')
 * the six marker bytes TlsTransportThread looks for; the server frames what it sends back alike.
 * In the scrambled modes (6, 7) key packets are swapped first and the frames go xored with the key.
 */
public final class TunnelChannel
{
    public volatile boolean delayHandled = false;
    public int tunnelMode = 0;
    public int activeCallCount = 0;
    public int connectionCount = 0;
    public int rtpQuality = 0;
    public final SipEngine engine;
    public java.net.Socket socket = null;
    public String target = "";
    public long connectedTime = 0;
    public byte sendKey = 0;
    public byte recvKey = 0;
    private final byte[] frame = new byte[8192];

    public TunnelChannel(SipEngine engine)
    {
        this.engine = engine;
    }

    public long getConnectedSeconds()
    {
        return(this.connectedTime > 0 ? (SipEngine.nowMillis() - this.connectedTime) / 1000 : 0);
    }

    public boolean isReadyToSend()
    {
        java.net.Socket s = this.socket;
        return(s != null && s.isConnected() && !s.isClosed());
    }

    // Connects once per server; a reader thread hands what comes back to the engine.
    public synchronized boolean connect(String host, int port)
    {
        String to = this.engine.formatAddress(port, host);
        if (this.isReadyToSend() && to.equals(this.target)) return(true);
        this.close();
        try
        {
            int mode = this.engine.getTransportMode();
            java.net.Socket s;
            if (mode == 7 && this.engine.httpProxyPort > 0)
            {
                // mode 7 goes through the https proxy: the transport thread reaches it by TLS and has it CONNECT to the target (the engine's digest uri)
                this.target = to;
                TlsTransportThread t = new TlsTransportThread(this.engine.callManager);
                if (t.connectWithDomain(port, host, "") < 1) throw new java.io.IOException("no proxy connect");
                s = t.sslSocket;
            }
            else
            {
                s = new java.net.Socket();
                s.connect(new java.net.InetSocketAddress(host, port), 5000);
            }
            s.setTcpNoDelay(true);
            if ((mode == 6 || mode == 7) && SipEngine.scrambleLevel >= 1)
            {
                // our key first; the server's key packet comes back before any frame
                if (this.engine.sendKeyByte == 0) this.engine.sendKeyByte = (byte) this.engine.randomInt(1, 120);
                byte[] key = new byte[64];
                s.getOutputStream().write(key, 0, this.engine.buildKeyPacket(key, this.engine.sendKeyByte, true));
                s.setSoTimeout(5000);
                int n = s.getInputStream().read(key);
                if (n < 7 || this.engine.detectKeyPacket(n, key) < 1) throw new java.io.IOException("no tunnel key");
                this.sendKey = this.engine.sendKeyByte;
                this.recvKey = key[0];
            }
            s.setSoTimeout(0);
            this.socket = s;
            this.target = to;
            this.connectedTime = SipEngine.nowMillis();
            this.connectionCount++;
            Thread reader = new Thread(() -> this.readLoop(s), "tunnelreader");
            reader.setDaemon(true);
            reader.start();
            return(true);
        }
        catch (Throwable e)
        {
            this.engine.logError(3, "tunnel connect " + to, e);
            return(false);
        }
    }

    public synchronized void close()
    {
        try
        {
            if (this.socket != null) this.socket.close();
        }
        catch (Throwable e)
        {
        }
        this.socket = null;
        this.target = "";
        this.sendKey = 0;
        this.recvKey = 0;
    }

    // The frames are built in send; this only tells whether the length can go now.
    public int prepare(int length, byte[] buffer, int offset)
    {
        return(this.isReadyToSend() ? length : 0);
    }

    public synchronized void send(int type, int length, Connection connection, byte[] buffer) throws java.io.IOException
    {
        java.net.Socket s = this.socket;
        if (s == null || length < 1 || length + 7 > this.frame.length) return;
        int n = 0;
        if (type == 5) this.frame[n++] = 103;
        System.arraycopy(buffer, 0, this.frame, n, length);
        n += length;
        if (type == 5)
        {
            byte x = (byte) this.engine.random.nextInt();
            this.frame[n] = (byte) (this.engine.markerByte != 0 ? this.engine.markerByte : 46);
            this.frame[n + 1] = x;
            this.frame[n + 2] = (byte) (this.engine.markerMask1 ^ x);
            this.frame[n + 3] = (byte) (this.engine.markerMask2 ^ x);
            this.frame[n + 4] = (byte) (this.engine.markerMask3 ^ x);
            this.frame[n + 5] = (byte) (x ^ this.engine.markerMask4);
            n += 6;
        }
        else
        {
            System.arraycopy(SipEngine.stringToBytes("Da6A"), 0, this.frame, n, 4);
            n += 4;
        }
        if (this.sendKey != 0) for (int i = 0; i < n; i++) this.frame[i] ^= this.sendKey;
        s.getOutputStream().write(this.frame, 0, n);
    }

    // Cuts the frames out of the stream at their marks: SIP goes to the CallManager, RTP to the line in a call.
    private void readLoop(java.net.Socket s)
    {
        this.engine.registerThread("tunnelreader");
        byte[] buf = new byte[65536];
        int len = 0;
        try
        {
            java.io.InputStream in = s.getInputStream();
            while (!s.isClosed())
            {
                int n = in.read(buf, len, buf.length - len);
                if (n < 0) break;
                if (this.recvKey != 0) for (int i = len; i < len + n; i++) buf[i] ^= this.recvKey;
                len += n;
                int start = 0;
                for (int i = 0; i + 3 < len; i++)
                {
                    boolean sip = buf[i] == 68 && buf[i + 1] == 97 && buf[i + 2] == 54 && buf[i + 3] == 65;
                    boolean rtp = !sip && i + 5 < len && (buf[i] == 46 || buf[i] == this.engine.markerByte) && buf[start] == 103
                            && buf[i + 2] == (byte) (this.engine.markerMask1 ^ buf[i + 1]) && buf[i + 3] == (byte) (this.engine.markerMask2 ^ buf[i + 1])
                            && buf[i + 4] == (byte) (this.engine.markerMask3 ^ buf[i + 1]) && buf[i + 5] == (byte) (buf[i + 1] ^ this.engine.markerMask4);
                    if (!sip && !rtp) continue;
                    if (sip && i - start > 1)
                    {
                        byte[] msg = java.util.Arrays.copyOfRange(buf, start, i);
                        this.engine.callManager.onPacketReceived(s.getInetAddress().getHostAddress(), s.getPort(), msg, msg.length, s.getLocalPort(), this.engine.getTransportMode(), null, null, null, null);
                    }
                    else if (rtp)
                    {
                        for (SipEndpoint ep : this.engine.callManager.snapshot()) if (ep.type != 4 && ep.state >= 7 && ep.state < 15) ep.receiveRtp(s.getInetAddress().getHostAddress(), s.getPort(), java.util.Arrays.copyOfRange(buf, start + 1, i), i - start - 1, -1, this, false);
                    }
                    i += sip ? 3 : 5;
                    start = i + 1;
                }
                System.arraycopy(buf, start, buf, 0, len - start);
                len -= start;
                if (len == buf.length) len = 0;
            }
        }
        catch (Throwable e)
        {
            if (!s.isClosed()) this.engine.logException(3, "tunnel receive", e);
        }
        try
        {
            s.close();
        }
        catch (Throwable e)
        {
        }
    }
}
