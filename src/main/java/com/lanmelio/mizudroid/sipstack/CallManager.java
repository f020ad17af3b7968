package com.lanmelio.mizudroid.sipstack;

import java.util.ArrayList;
import java.util.List;

/**
 * The endpoint list: every register and call line of the engine.
 */
public final class CallManager
{
    public SipEngine engine;
    public final List<SipEndpoint> endpoints = new ArrayList<SipEndpoint>();

    public CallManager(SipEngine engine)
    {
        this.engine = engine;
    }

    public void add(SipEndpoint ep)
    {
        synchronized (this.endpoints)
        {
            this.endpoints.add(ep);
        }
    }

    // The line's endpoint, the main register line for a line below 0; making a call line comes with the calls issue.
    public SipEndpoint getEndpoint(int line, boolean create)
    {
        if (line < 0) return(this.getMainEndpoint());
        for (SipEndpoint ep : this.snapshot()) if (ep.counter == line) return(ep);
        return(null);
    }

    // The register line of the main account: setToEp leaves only it not closing.
    public SipEndpoint getMainEndpoint()
    {
        for (SipEndpoint ep : this.snapshot()) if (ep.type == 4 && ep.altRetry < 1 && !ep.closing) return(ep);
        return(null);
    }

    // Registers acc, or (acc null) the global account and every enabled secondary account that has a password.
    public boolean startRegistration(int mode, SipAccount acc, int line, String server, String reason)
    {
        List<SipAccount> list = new ArrayList<SipAccount>();
        if (acc != null) list.add(acc);
        else
        {
            SipAccount glob = AccountManager.getGlobalAccount();
            if (glob != null && (glob.registrar.length() > 0 || (this.engine.userAgent != null && this.engine.userAgent.passwordMd5.length() > 0))) list.add(glob);
            if (this.engine.accountManager != null && this.engine.accountManager.accounts != null)
            {
                for (SipAccount a : new ArrayList<SipAccount>(this.engine.accountManager.accounts)) if (a.priority < 1 && a.enabled && a.registrar.length() > 0) list.add(a);
            }
        }
        if (list.size() < 1 || !this.start()) return(false);
        boolean ret = false;
        synchronized (this.endpoints)
        {
            for (SipAccount a : list)
            {
                SipEndpoint ep = a.setToEp(0, a.priority >= 1 ? this.getMainEndpoint() : a.findRegisterEp(0));
                if (ep != null && ep.register(reason)) ret = true;
            }
        }
        return(ret);
    }

    // The loop registers every account after the delay.
    public boolean scheduleRegistration(long delay, String reason)
    {
        if (!this.start()) return(false);
        this.registerReason = reason;
        this.registerTime = SipEngine.nowMillis() + Math.max(1, delay);
        return(true);
    }

    // Video comes with the video issue.
    public SipEndpoint findEndpointWithVideo(int line, int mode, SipEndpoint except)
    {
        return(null);
    }

    // The endpoint list's part of the start-up (task 44).
    public void preInit()
    {
        if (this.start() && this.engine.autoRegister) this.startRegistration(5, null, -1, "", "start");
    }

    // API calls that came before the start (task 46).
    public void runApiCalls()
    {
    }

    public void restart(int reason, boolean force)
    {
    }

    public void notifyUi(int event, SipEndpoint ep, int line, String text, String extra)
    {
    }

    public SipEndpoint firstActiveEndpoint()
    {
        return(null);
    }

    public void selectLine(int line)
    {
    }

    public SipEndpoint findEndpoint(int line, int mode, String callId)
    {
        return(null);
    }

    public int getConnectedCallCount()
    {
        return(0);
    }

    public boolean hasCallInProgress()
    {
        return(false);
    }

    public boolean hasCallInSpeaking()
    {
        return(false);
    }

    public boolean hasIncomingCall()
    {
        return(false);
    }

    public SipEndpoint getIncomingVideoEndpoint()
    {
        return(null);
    }

    public boolean sendCallMessage(int tag, SipEndpoint ep, int line, String text, String reason)
    {
        return(false);
    }

    public boolean sendInCallMessage(int tag, SipEndpoint ep, int line, String method, String contentType, String body, String header, String reason, boolean wait)
    {
        return(false);
    }

    // ---- the SIP sockets and the loop that reads them, runs the lines' timers and the scheduled registration

    public Thread loop = null;
    public volatile boolean stopped = false;
    public long registerTime = 0;
    public String registerReason = "";
    private String tcpData = "";

    public List<SipEndpoint> snapshot()
    {
        synchronized (this.endpoints)
        {
            return(new ArrayList<SipEndpoint>(this.endpoints));
        }
    }

    // Opens the UDP socket (on the engine's local port when free) and starts the loop, once.
    public synchronized boolean start()
    {
        if (this.loop != null && this.loop.isAlive()) return(true);
        try
        {
            if (this.engine.udpSocket == null || this.engine.udpSocket.isClosed())
            {
                try
                {
                    this.engine.udpSocket = new java.net.DatagramSocket(this.engine.localPort);
                }
                catch (java.net.BindException e)
                {
                    this.engine.udpSocket = new java.net.DatagramSocket(0);
                }
                this.engine.udpSocket.setSoTimeout(100);
                this.engine.localPort = this.engine.udpSocket.getLocalPort();
            }
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "sip socket", e);
            return(false);
        }
        this.stopped = false;
        this.loop = new Thread("SipLoop")
        {
            public void run()
            {
                CallManager.this.runLoop();
            }
        };
        this.loop.setDaemon(true);
        this.loop.start();
        return(true);
    }

    // Ends the loop and closes the sockets.
    public void stop()
    {
        this.stopped = true;
        if (this.engine.udpSocket != null) this.engine.udpSocket.close();
        this.closeTcp();
        Thread t = this.loop;
        if (t != null && t != Thread.currentThread())
        {
            try
            {
                t.join(2000);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    private void runLoop()
    {
        this.engine.registerThread("SipLoop");
        byte[] buf = new byte[65535];
        while (!this.stopped)
        {
            try
            {
                java.net.DatagramPacket pkt = new java.net.DatagramPacket(buf, buf.length);
                this.engine.udpSocket.receive(pkt);
                this.onPacketReceived(pkt.getAddress().getHostAddress(), pkt.getPort(), buf, pkt.getLength(), this.engine.localPort, 0, null, null, null, null);
            }
            catch (java.net.SocketTimeoutException e)
            {
            }
            catch (Throwable e)
            {
                if (this.stopped) break;
                this.engine.logException(3, "sip receive", e);
                SipEngine.sleep(100);
            }
            this.readTcp();
            long now = SipEngine.nowMillis();
            for (SipEndpoint ep : this.snapshot()) ep.tick(now);
            if (this.registerTime > 0 && now >= this.registerTime)
            {
                this.registerTime = 0;
                this.startRegistration(5, null, -1, "", this.registerReason);
            }
        }
    }

    // Cuts the messages out of the TCP stream by their Content-Length.
    private void readTcp()
    {
        java.net.Socket s = this.engine.tcpSocket;
        try
        {
            if (s == null || s.isClosed() || s.getInputStream().available() < 1) return;
            byte[] data = new byte[s.getInputStream().available()];
            int n = s.getInputStream().read(data);
            this.tcpData += SipEngine.bytesToString(n, data);
            while (true)
            {
                while (this.tcpData.startsWith("\r\n")) this.tcpData = this.tcpData.substring(2);
                int end = this.tcpData.indexOf("\r\n\r\n");
                if (end < 0) return;
                SipMessage head = SipMessage.parse(this.tcpData.substring(0, end + 4));
                int len = end + 4 + Math.max(0, head == null ? 0 : SipEngine.toInt(0, head.getHeader("Content-Length")));
                if (this.tcpData.length() < len) return;
                byte[] msg = SipEngine.stringToBytes(this.tcpData.substring(0, len));
                this.tcpData = this.tcpData.substring(len);
                this.onPacketReceived(s.getInetAddress().getHostAddress(), s.getPort(), msg, msg.length, s.getLocalPort(), 1, null, null, null, null);
            }
        }
        catch (Throwable e)
        {
            this.engine.logException(3, "sip tcp receive", e);
            this.closeTcp();
        }
    }

    private void closeTcp()
    {
        try
        {
            if (this.engine.tcpSocket != null) this.engine.tcpSocket.close();
        }
        catch (Throwable e)
        {
        }
        this.engine.tcpSocket = null;
        this.tcpData = "";
    }

    // Hands one received message to the line it belongs to (transport 0 udp, 1 tcp; the transport threads pass themselves).
    public boolean onPacketReceived(String host, int port, byte[] data, int length, int localPort, int transport, Object udp, Object tcp, Object tls, Object ws)
    {
        String text = SipEngine.bytesToString(length, data);
        if (this.engine.logLevel >= 5) this.engine.log(5, "EVENT, sip received from " + this.engine.formatAddress(port, host) + "\r\n" + text, false);
        SipMessage msg = SipMessage.parse(text);
        if (msg == null) return(false);
        msg.engine = this.engine;
        String callId = msg.getHeader("Call-ID");
        for (SipEndpoint ep : this.snapshot())
        {
            if (callId.equals(ep.regCallId) && ep.onMessage(msg)) return(true);
        }
        return(false);
    }

    // The local "address:port" the messages to the target carry; a TCP connection is made here. "" when the target is unreachable.
    public synchronized String getLocalAddress(int transport, String host, int port)
    {
        try
        {
            if (!this.start()) return("");
            java.net.InetAddress addr = java.net.InetAddress.getByName(host);
            if (transport == 1)
            {
                String target = this.engine.formatAddress(port, addr.getHostAddress());
                if (this.engine.tcpSocket == null || this.engine.tcpSocket.isClosed() || !target.equals(this.engine.tcpTarget))
                {
                    this.closeTcp();
                    java.net.Socket s = new java.net.Socket();
                    s.connect(new java.net.InetSocketAddress(addr, port), 5000);
                    this.engine.tcpSocket = s;
                    this.engine.tcpTarget = target;
                }
                return(this.engine.formatAddress(this.engine.tcpSocket.getLocalPort(), this.engine.tcpSocket.getLocalAddress().getHostAddress()));
            }
            java.net.DatagramSocket probe = new java.net.DatagramSocket();
            probe.connect(addr, port);
            String local = probe.getLocalAddress().getHostAddress();
            probe.close();
            return(this.engine.formatAddress(this.engine.localPort, local));
        }
        catch (Throwable e)
        {
            this.engine.logError(3, "sip target " + host, e);
            return("");
        }
    }

    public synchronized boolean sendMessage(int transport, String host, int port, String text)
    {
        try
        {
            if (this.getLocalAddress(transport, host, port).length() < 1) return(false);
            if (this.engine.logLevel >= 5) this.engine.log(5, "EVENT, sip send to " + this.engine.formatAddress(port, host) + "\r\n" + text, false);
            byte[] data = SipEngine.stringToBytes(text);
            if (transport == 1) this.engine.tcpSocket.getOutputStream().write(data);
            else this.engine.udpSocket.send(new java.net.DatagramPacket(data, data.length, java.net.InetAddress.getByName(host), port));
            return(true);
        }
        catch (Throwable e)
        {
            this.engine.logError(3, "sip send to " + host, e);
            if (transport == 1) this.closeTcp();
            return(false);
        }
    }
}
