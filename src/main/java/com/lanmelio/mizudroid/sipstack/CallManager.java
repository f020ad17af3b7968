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

    // The line's endpoint, the main register line for a line below 0.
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
            if (glob != null && (glob.password.length() > 0 || (this.engine.userAgent != null && this.engine.userAgent.passwordMd5.length() > 0))) list.add(glob);
            if (this.engine.accountManager != null && this.engine.accountManager.accounts != null)
            {
                for (SipAccount a : new ArrayList<SipAccount>(this.engine.accountManager.accounts)) if (a.priority < 1 && a.enabled && a.password.length() > 0) list.add(a);
            }
        }
        if (list.size() < 1 || !this.start()) return(false);
        boolean ret = false;
        List<SipEndpoint> eps = new ArrayList<SipEndpoint>();
        synchronized (this.endpoints)
        {
            for (SipAccount a : list)
            {
                SipEndpoint ep = a.setToEp(0, a.priority >= 1 ? this.getMainEndpoint() : a.findRegisterEp(0));
                if (ep != null) eps.add(ep);
            }
        }
        // outside the lock: a TLS or WSS connect can hang in its handshake, and the API calls read the lines meanwhile
        for (SipEndpoint ep : eps) if (ep.register(reason)) ret = true;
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

    // Another video call than except that is not over, on the line when line is 1 or more.
    public SipEndpoint findEndpointWithVideo(int line, int mode, SipEndpoint except)
    {
        for (SipEndpoint ep : this.snapshot()) if (ep != except && ep.videoCall && ep.state < 15 && (line < 1 || ep.counter == line)) return(ep);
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
        // line 0 is a recording line to a recording server (SiprecSession), no call of the user's
        for (SipEndpoint ep : this.snapshot()) if (ep.type != 4 && ep.counter > 0 && ep.state < 15) return(ep);
        return(null);
    }

    // The line the API acts on from now on (task 59 switches to it after a disconnect).
    public void selectLine(int line)
    {
        if (this.engine.userAgent != null) this.engine.userAgent.activeLine = line;
        this.engine.lastLineSwitchTime = SipEngine.nowMillis();
    }

    public SipEndpoint findEndpoint(int line, int mode, String callId)
    {
        return(null);
    }

    public int getConnectedCallCount()
    {
        int n = 0;
        for (SipEndpoint ep : this.snapshot()) if (ep.type != 4 && ep.counter > 0 && ep.state >= 12 && ep.state < 15) n++;
        return(n);
    }

    public boolean hasCallInProgress()
    {
        return(this.firstActiveEndpoint() != null);
    }

    // A call whose either side speaks, as its voice activity detectors heard it.
    public boolean hasCallInSpeaking()
    {
        for (SipEndpoint ep : this.snapshot())
        {
            if (ep.type != 4 && ep.state >= 12 && ep.state < 15 && ((ep.voiceDetector != null && ep.voiceDetector.isTalking()) || (ep.audioPlayer != null && ep.audioPlayer.vad != null && ep.audioPlayer.vad.isTalking()))) return(true);
        }
        return(false);
    }

    public boolean hasIncomingCall()
    {
        for (SipEndpoint ep : this.snapshot()) if (ep.type != 4 && ep.direction == 0 && ep.state == 8) return(true);
        return(false);
    }

    // The first ringing incoming call that offers video.
    public SipEndpoint getIncomingVideoEndpoint()
    {
        for (SipEndpoint ep : this.snapshot()) if (ep.type != 4 && ep.direction == 0 && ep.state == 8 && ep.videoCall) return(ep);
        return(null);
    }

    // The API's call messages: 10 accepts every ringing call, 22 and 45 the one on the line (or the first).
    public boolean sendCallMessage(int tag, SipEndpoint ep, int line, String text, String reason)
    {
        boolean ret = false;
        for (SipEndpoint e : this.snapshot())
        {
            if (e.type == 4 || e.direction != 0 || e.state != 8 || (ep != null && e != ep) || (tag != 10 && line > 0 && e.counter != line)) continue;
            ret = e.acceptCall() || ret;
            if (tag != 10) break;
        }
        return(ret);
    }

    // The API's in-call messages: 7 mutes the line's call (or the first), 13 every call; contentType "1" turns it on.
    public boolean sendInCallMessage(int tag, SipEndpoint ep, int line, String method, String contentType, String body, String header, String reason, boolean wait)
    {
        boolean ret = false;
        for (SipEndpoint e : this.snapshot())
        {
            if (e.type == 4 || e.state >= 15 || (ep != null && e != ep) || (tag == 7 && line > 0 && e.counter != line)) continue;
            if (tag == 7 || tag == 13) ret = e.muteCall(contentType.equals("1"), 0) || ret;
            if (tag != 13) break;
        }
        return(ret);
    }

    // ---- the SIP sockets and the loop that reads them, runs the lines' timers and the scheduled registration

    public Thread loop = null;
    public volatile boolean stopped = false;
    public long registerTime = 0;
    public String registerReason = "";
    private String tcpData = "";
    // the TLS or WebSocket connection (transports 2 to 4)
    public TlsTransportThread tls = null;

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
        // the calls end first, their recorders with them
        for (SipEndpoint ep : this.snapshot()) if (ep.type != 4) ep.hangupCall("Stop");
        // and the presence publication (Expires 0), which would outlive the stack at the server
        for (SipEndpoint ep : this.snapshot()) if (ep.publication != null) ep.publish("", "", 0);
        this.stopped = true;
        if (this.engine.udpSocket != null) this.engine.udpSocket.close();
        this.closeTcp();
        this.closeTls();
        this.engine.stopTransports();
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
            if (this.engine.userAgent != null) this.engine.userAgent.tickSounds();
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

    private void closeTls()
    {
        TlsTransportThread t = this.tls;
        this.tls = null;
        if (t == null) return;
        t.stopped = true;
        t.shutdown();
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
        // for GetLastRecSIPMessage, as the last INVITE for GetLastRecInvite
        synchronized (this.engine.lastReceived)
        {
            String kept = msg.toString();
            for (String key : new String[] {"", msg.statusCode > 0 ? Integer.toString(msg.statusCode) : msg.method, callId}) this.engine.lastReceived.put(key, kept);
        }
        for (SipEndpoint ep : this.snapshot())
        {
            if (callId.equals(ep.regCallId) && ep.onMessage(msg)) return(true);
        }
        if (msg.statusCode > 0)
        {
            for (SipEndpoint ep : this.snapshot()) if (ep.requests.containsKey(callId) && ep.onRequestResponse(msg)) return(true);
        }
        else if (msg.method.equals("MESSAGE") || (msg.method.equals("NOTIFY") && msg.getHeader("Event").matches("(?i)\\s*(presence|dialog|message-summary)\\b.*"))) return(this.onMessageRequest(msg, host, port, transport));
        // the calls: their dialogs, a new INVITE, and the answers for what no call takes
        for (SipEndpoint ep : this.snapshot())
        {
            if (ep.type != 4 && callId.equals(ep.callId) && ep.onCallMessage(msg, host, port)) return(true);
        }
        if (msg.method.equals("INVITE") && msg.statusCode < 1 && SipMessage.getParam(msg.getHeader("To"), "tag").length() < 1) return(this.onIncomingCall(msg, host, port, transport));
        if (msg.statusCode < 1 && (msg.method.equals("BYE") || msg.method.equals("CANCEL") || msg.method.equals("INVITE"))) return(this.reply(msg, host, port, transport, 481, "Call/Transaction Does Not Exist"));
        if (msg.statusCode < 1 && msg.method.equals("OPTIONS")) return(this.reply(msg, host, port, transport, 200, "OK"));
        return(false);
    }

    // The local "address:port" the messages to the target carry; a TCP connection is made here. "" when the target is unreachable.
    public synchronized String getLocalAddress(int transport, String host, int port)
    {
        try
        {
            if (!this.start()) return("");
            java.net.InetAddress addr = java.net.InetAddress.getByName(host);
            if (transport >= 5 && transport <= 7)
            {
                // every message goes to the tunnel server (the SIP server); it relays them on
                String server = this.engine.serverAddress.length() > 0 ? this.engine.serverAddress : this.engine.formatAddress(port, addr.getHostAddress());
                if (!this.engine.openTunnel(this.engine.resolveAddress(0, this.engine.getHost(server), false, false), this.engine.getPort(server))) return("");
                java.net.Socket s = this.engine.tunnel.socket;
                return(this.engine.formatAddress(s.getLocalPort(), s.getLocalAddress().getHostAddress()));
            }
            if (transport >= 2 && transport <= 4)
            {
                // one connection of the transport thread, made again when it dropped or the target changed; WS and WSS go over TLS
                if (this.tls == null || !this.tls.isReady() || this.tls.port != port || !this.tls.host.equals(addr.getHostAddress()))
                {
                    this.closeTls();
                    TlsTransportThread t = new TlsTransportThread(this);
                    if (transport >= 3 ? t.connectWebsocket(port, "wss://" + this.engine.formatAddress(port, addr.getHostAddress())) < 1 : t.connectWithDomain(port, addr.getHostAddress(), this.engine.isDomainName(host) ? host : "") < 1) return("");
                    if (transport < 3) t.start();
                    // no SIP before the upgrade answer
                    for (int i = 0; i < 50 && t.webSocket != null && t.webSocket.state < 2; i++) SipEngine.sleep(100);
                    this.tls = t;
                }
                return(this.engine.formatAddress(this.tls.localPort, this.tls.sslSocket.getLocalAddress().getHostAddress()));
            }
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
            // behind a NAT the public address the NAT check found (SipEngine.setExternAddr)
            if (this.engine.externAddr.length() > 0) local = this.engine.externAddr;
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
            if (transport >= 5 && transport <= 7) return(this.engine.sendTunnel(1, data, data.length));
            if (transport >= 2 && transport <= 4) return(this.tls.sendText(port, java.net.InetAddress.getByName(host).getHostAddress(), text));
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

    // ---- call lines

    public void remove(SipEndpoint ep)
    {
        synchronized (this.endpoints)
        {
            this.endpoints.remove(ep);
        }
    }

    // The lowest line number from 1 that no line holds.
    public int nextLine()
    {
        int line = 1;
        List<SipEndpoint> list = this.snapshot();
        for (boolean used = true; used; line++)
        {
            used = false;
            for (SipEndpoint ep : list) if (ep.type != 4 && ep.counter == line) used = true;
            if (!used) return(line);
        }
        return(line);
    }

    // A new INVITE: a call line in the name of the main account rings.
    public boolean onIncomingCall(SipMessage msg, String host, int port, int transport)
    {
        // the black and white lists decide whether it rings
        if (this.engine.isBlocked(msg.getHeader("From"))) return(this.reply(msg, host, port, transport, 603, "Decline"));
        SipEndpoint main = this.getMainEndpoint();
        String user = main != null ? main.callerName : this.engine.userFromUri(msg.requestUri, "");
        SipEndpoint ep = new SipEndpoint(0, this.engine.userAgent, this, main != null ? main.serverAddress : this.engine.formatAddress(port, host), user, main != null ? main.authPassword : "", 0);
        if (main != null) ep.authUser = main.authUser;
        synchronized (this.endpoints)
        {
            ep.counter = this.nextLine();
            this.endpoints.add(ep);
        }
        ep.startIncoming(msg, host, port);
        return(true);
    }

    // A stateless answer to a request no line takes.
    public boolean reply(SipMessage req, String host, int port, int transport, int code, String reason)
    {
        SipMessage m = new SipMessage();
        m.statusCode = code;
        m.reason = reason;
        for (String h : req.headers) if (h.startsWith("Via:") || h.startsWith("From:") || h.startsWith("To:") || h.startsWith("Call-ID:") || h.startsWith("CSeq:")) m.headers.add(h);
        m.addHeader("User-Agent", "jvoip " + SipEngine.version);
        return(this.sendMessage(transport, host, port, m.toString()));
    }

    // ---- MESSAGE and NOTIFY outside a call: answered 200, reported as CHAT, CHATCOMPOSING, PRESENCE, BLF or MWI

    public boolean onMessageRequest(SipMessage msg, String host, int port, int transport)
    {
        this.reply(msg, host, port, transport, 200, "OK");
        String peer = SipEndpoint.userOf(msg.getHeader("From"));
        String body = msg.body;
        String event = msg.getHeader("Event").replaceAll(";.*", "").trim().toLowerCase();
        if (msg.method.equals("MESSAGE") && msg.getHeader("Content-Type").toLowerCase().startsWith("application/im-iscomposing"))
        {
            this.engine.notifyEvent(614, "CHATCOMPOSING,-1," + peer + "," + (CallManager.xmlValue(body, "state").equals("active") ? "1" : "2"));
        }
        else if (msg.method.equals("MESSAGE") && msg.getHeader("Content-Type").toLowerCase().startsWith("application/vnd.3gpp.ussd"))
        {
            this.engine.notifyEvent(619, "USSD,-1,2," + CallManager.xmlValue(body, "ussd-string"));
        }
        else if (msg.method.equals("MESSAGE"))
        {
            // the text goes as base64 when it would break the line's fields
            String text = body.matches("(?s).*[,\r\n].*") || body.startsWith("_BASE64_") ? "_BASE64_" + Base64Util.encode(body) : body;
            this.engine.notifyEvent(612, "CHAT,-1," + (SipEngine.chatFieldLevel > 0 ? "-1," : "") + (SipEngine.chatFieldLevel > 1 ? msg.getHeader("Call-ID") + "," : "") + peer + "," + text);
        }
        else if (event.equals("presence"))
        {
            // pidf: basic open/closed, the rpid activity or else the note as details
            String basic = CallManager.xmlValue(body, "basic");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?activities[^>]*>\\s*<(?:\\w+:)?([\\w-]+)").matcher(body);
            String details = m.find() ? m.group(1) : CallManager.xmlValue(body, "note");
            // no body: nothing published yet, or the subscription's state
            if (body.trim().length() < 1) basic = msg.getHeader("Subscription-State").startsWith("terminated") ? "offline" : msg.getHeader("Subscription-State").startsWith("pending") ? "pending" : "unknown";
            details = details.replace(',', ' ');
            ContactEntry c = this.engine.findContact(peer);
            if (c != null)
            {
                c.presence = Integer.toString(com.lanmelio.jvoip.SIPNotification.Presence.StringToPresence(basic, details));
                c.presenceText = details.length() > 0 ? details : basic;
            }
            this.engine.notifyEvent(615, "PRESENCE," + peer + "," + basic + "," + details + ",,");
        }
        else if (event.equals("dialog"))
        {
            // dialog-info: the first dialog's direction, state and call id; none means the line is free
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?dialog-info\\s([^>]*)>").matcher(body);
            String entity = m.find() ? SipEndpoint.userOf(SipMessage.getParam(m.group(1), "entity")) : "";
            m = java.util.regex.Pattern.compile("<(?:\\w+:)?dialog\\s([^>]*)>").matcher(body);
            String attrs = m.find() ? m.group(1) : "";
            // RFC 4235's "recipient" is the parser's "receiver"
            String direction = SipMessage.getParam(attrs, "direction").replace("recipient", "receiver");
            String state = CallManager.xmlValue(body, "state");
            this.engine.notifyEvent(616, "BLF," + (entity.length() > 0 ? entity : peer) + "," + (direction.length() > 0 ? direction : "undefined") + "," + (attrs.length() > 0 && state.length() > 0 ? state : "terminated") + "," + SipMessage.getParam(attrs, "call-id"));
        }
        else if (event.equals("message-summary"))
        {
            // simple-message-summary: Messages-Waiting, Message-Account and the new/old Voice-Message counts
            String waiting = CallManager.bodyField(body, "Messages-Waiting");
            String voice = CallManager.bodyField(body, "Voice-Message");
            this.engine.notifyEvent(617, "MWI," + (waiting.equalsIgnoreCase("yes") ? "true" : "false") + "," + SipEndpoint.userOf(CallManager.bodyField(body, "Message-Account")) + "," + SipEndpoint.userOf(msg.getHeader("To")) + ","
                + Integer.toString(SipEngine.toInt(0, voice.replaceAll("/.*", "").trim())) + "," + voice.replace(',', ' '));
        }
        return(true);
    }

    // The text of the first element with the name (any namespace prefix), or "".
    public static String xmlValue(String xml, String name)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return(m.find() ? m.group(1).trim() : "");
    }

    // A "Name: value" line of a body, or "".
    public static String bodyField(String body, String name)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?im)^" + name + "\\s*:\\s*(.*?)\\s*$").matcher(body);
        return(m.find() ? m.group(1) : "");
    }
}
