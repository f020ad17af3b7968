package com.lanmelio.mizudroid.sipstack;

/**
 * One line: a registration or a call, with its addresses and state.
 */
public final class SipEndpoint
{
    public SipEngine engine;
    public DialogState phone;
    public CallManager manager;

    // 4 for a register endpoint
    public int type;
    public int state = 4;
    // 1 outgoing, 0 incoming
    public int direction = 1;
    // registration: 0 connecting, 1 connected, 2 failed, 3 unregistered
    public int attempts = 0;
    public int altRetry = 0;
    public boolean closing = false;
    public int transport2 = -1;
    public long connectTime = 0;
    public String authFailureText = "";

    public String callerName = "";
    public String altNumber = "";
    public String authUser = "";
    public String displayName3 = "";
    public String password = "";
    public String authPassword = "";
    public String calledNumber = "";
    public String contactUri2 = "";
    public String contactUri3 = "";
    public String contactUri4 = "";
    public String cdrServer = "";
    public String authRealm3 = "";
    public String authRealm6 = "";
    public String callId2 = "";
    public String callId4 = "";
    public String nonce = "";
    public String requestUri = "";
    public String proxyHost = "";
    public int proxyPort = 0;
    public int remotePort2 = 0;
    public int defaultPort = 5060;
    public String serverAddress = "";
    public String remoteHost = "";
    public int remotePort = 0;

    // audio level statistics of the call
    public long noAudioTime = 0;
    public int remoteSamples = 0;
    public int remoteMaxEnergy = 0;
    public boolean badEndFlag = false;

    public int counter = 0;
    // the call's last request, with its SDP
    public SipMessage request = new SipMessage();
    public String sessionId = "";
    public String callId3 = "";
    public MediaStream transport3 = null;

    public VideoInterface videoInterface = null;
    public String mediaHost = "";
    public long lastCallStamp = 0;
    public int lastRouteIdAlt = 0;
    public int dtmfPayload = 0;
    public int localAudioPort = 0;
    public int slot = 0;
    public int errorCount = 0;

    public SipEndpoint(int type, DialogState phone, CallManager manager, String server, String user, String password, int altRetry)
    {
        this.type = type;
        this.phone = phone;
        this.manager = manager;
        this.engine = SipEngine.getInstance();
        this.callerName = user;
        this.authUser = user;
        this.password = password;
        this.authPassword = password;
        // altRetry marks an fcm line, which only setToEp makes; the argument (1 main, 2 other) is what closing tells
        this.setServerAddress(server);
    }

    public void setServerAddress(String server)
    {
        this.serverAddress = SipEngine.normalizeServer(server);
        this.calledNumber = this.serverAddress;
        this.remoteHost = this.engine.getHost(this.serverAddress);
        this.remotePort = this.engine.getPort(this.serverAddress);
    }

    public String getRemoteHost()
    {
        return(this.remoteHost);
    }

    public int getPort()
    {
        return(this.remotePort);
    }

    public String getDisplayName2()
    {
        return(this.displayName3);
    }

    // The registrar the line registers at.
    public String getExpireTime()
    {
        return(this.serverAddress);
    }

    public String getLocalPartyUsername()
    {
        return(this.callerName);
    }

    public void logEvent(int level, String msg)
    {
        this.engine.log(level, msg, false);
    }

    public boolean register(String reason)
    {
        return(this.sendRegister(this.connectTime >= 10 ? this.connectTime : this.engine.registerInterval, reason));
    }

    // The call's media and party details come with the calls issue; until then these give what SipStack gives without a phone.
    // SiprecSession reads the call's sample rate through this name: of the sent (true) or the received stream.
    public int getPort(boolean outgoing)
    {
        return(0);
    }

    // The RTP payload type of the call's audio, the same both ways.
    public int getPayload(boolean outgoing)
    {
        return(this.payloadType);
    }

    public int getVideoPayload()
    {
        return(-1);
    }

    public String buildFmtpLine(int payload, int remotePayload)
    {
        return("");
    }

    public int getActiveCode()
    {
        return(0);
    }

    public String getUsernameNoSpace(int tag)
    {
        return("");
    }

    public String getFullAddress()
    {
        return("");
    }

    public String toDisplayString()
    {
        return("");
    }

    public String buildDisplayName()
    {
        return("");
    }

    public String getOtherPartyDisplayName()
    {
        return("");
    }

    // Media come with the calls issue.
    public int startMedia(int mode, String reason)
    {
        return(0);
    }

    // ---- audio of the line

    public int payloadType = 0;
    // RTP of the sent audio: rtpPort the next sequence number, rtpSeed the timestamp, lastTimestamp the SSRC
    public int rtpPort = new java.util.Random().nextInt(0x10000);
    public long rtpSeed = new java.util.Random().nextInt() & 0x7fffffffL;
    public long lastTimestamp = new java.util.Random().nextInt() & 0x7fffffffL;
    // where the far end takes its audio; the calls issue sets them from the SDP
    public int mediaPort = 0;
    public java.net.DatagramSocket rtpSocket = null;
    public AccountConfig accountConfig = null;
    public AudioRecorder audioRecorder = null;
    public AudioPlayer audioPlayer = null;
    public AEC echoCanceller = null;
    // the voice activity detector of the sent audio
    public VoiceActivityDetector transport = null;
    public VoiceRecording recording = null;
    public Object audioSink = null;
    // memory playback to the far end: cryptoKey holds the PCM at rate participants
    public byte[] blockplay = null;
    public byte[] cryptoKey = null;
    // extra RTP header words
    public byte[] payload = null;
    public float inputGain = 1.0F;
    public String userPart = "";
    public String enpointID3 = "";
    public int audioOut = 0;
    public int endpointMemId = 0;
    public int holdState = 0;
    public int keyLength = 0;
    public int memBytes = 0;
    public int muteState = 0;
    public int participants = 0;
    public int playCapacity = 0;
    public int playLength = 0;
    public int playPos = 0;
    public int recPriority = 0;
    public int recordMode = 0;
    public int recordVoice = 0;
    public int transportType = 0;
    public long lastCheckTime = 0;
    public long lastSentTime = 0;
    public boolean audioActive = false;
    public boolean audioReopenNeeded = false;
    public boolean bypassAudio = false;
    public boolean readIntervalBad = false;

    // Sends one RTP packet to the far end's media address. An audio packet then takes the next
    // sequence number and moves the timestamp on by one packet; DTMF events (event) keep theirs.
    public boolean sendRtp(long time, int kind, byte[] data, int length, int headerLength, Object target, boolean event)
    {
        boolean sent = false;
        try
        {
            if (this.mediaHost.length() > 0 && this.mediaPort > 0)
            {
                if (this.rtpSocket == null) this.rtpSocket = new java.net.DatagramSocket();
                this.rtpSocket.send(new java.net.DatagramPacket(data, length, java.net.InetAddress.getByName(this.mediaHost), this.mediaPort));
                sent = true;
            }
        }
        catch (Throwable e)
        {
            this.engine.logError(4, "rtp send", e);
        }
        if (!event)
        {
            this.rtpPort = (this.rtpPort + 1) & 0xffff;
            this.rtpSeed += this.audioRecorder != null ? this.audioRecorder.bitsPerPacket : 160;
        }
        return(sent);
    }

    public boolean isOnHold()
    {
        return(this.holdState >= 3);
    }

    // Conferences, call switching and recording come with their issues.
    public boolean isActiveCall()
    {
        return(false);
    }

    public boolean isBusy()
    {
        return(false);
    }

    public int computeNeedMix(boolean incoming)
    {
        return(0);
    }

    public void processVoiceRecording(boolean outgoing, byte[] data, int length, boolean mixed, int rate, int tag)
    {
    }

    // A renegotiation to a narrowband payload comes with the calls issue.
    public void forceNarrowband(boolean now)
    {
    }

    // The call's video interface, made on first use; id names the caller in the log.
    public VideoInterface getVideoInterface(int id)
    {
        if (this.videoInterface == null) this.videoInterface = new VideoInterface(this.engine, this, id);
        return(this.videoInterface);
    }

    public String getRemoteAddress(boolean withPort)
    {
        return(withPort ? this.engine.formatAddress(this.remotePort, this.remoteHost) : this.remoteHost);
    }

    public int getVideoStreamCount()
    {
        return(0);
    }

    public boolean isMizuPeer()
    {
        return(false);
    }

    public void receiveVideoRtp(int tag, int mediaType, long timestamp, byte[] data)
    {
    }

    // ---- registration: the REGISTER transaction of the line and its timers

    public String regCallId = "";
    public String localTag = "";
    public int cseq = 0;
    public String branch = "";
    // the request in flight ("" when none), where it goes, when it was first sent and when it is sent again
    public String pending = "";
    public String targetHost = "";
    public int targetPort = 0;
    public long sentTime = 0;
    public long retransmitTime = 0;
    public long retransmitInterval = 500;
    // when the binding is refreshed; 0 when nothing is due
    public long refreshTime = 0;
    // the expiry asked for; 0 unregisters
    public long expires = 0;
    public int authTries = 0;

    private static final java.util.Random random = new java.util.Random();

    public static String newToken()
    {
        return(Long.toHexString(random.nextLong() & 0x7fffffffffffffffL));
    }

    // 1 TCP; the other transports go over UDP here (TLS and WebSocket come with the transports issue).
    public int getSipTransport()
    {
        return((this.transport2 >= 0 ? this.transport2 : this.engine.transport) == 1 ? 1 : 0);
    }

    // Starts a REGISTER transaction; an expiry of 0 unregisters.
    public synchronized boolean sendRegister(long expires, String reason)
    {
        this.logEvent(3, "EVENT, " + (expires > 0 ? "register " : "unregister ") + this.callerName + "@" + this.serverAddress + " (" + reason + ")");
        if (this.regCallId.length() < 1)
        {
            this.regCallId = SipEndpoint.newToken() + "@jvoip";
            this.localTag = SipEndpoint.newToken();
        }
        this.expires = expires;
        this.authTries = 0;
        this.refreshTime = 0;
        this.authFailureText = "";
        if (expires > 0) this.attempts = 0;
        this.notifyRegister(0, expires > 0 ? "Registering..." : "Unregistering", "", -1);
        this.targetHost = this.proxyHost.length() > 0 ? this.proxyHost : this.remoteHost;
        this.targetPort = this.proxyHost.length() > 0 ? this.proxyPort : this.remotePort;
        return(this.send(this.buildRequest("REGISTER", "sip:" + this.serverAddress, "")));
    }

    // A request from the line: REGISTER in its registration dialog, another method on its own; authorization is a whole header line or "".
    public String buildRequest(String method, String uri, String authorization)
    {
        String local = this.manager.getLocalAddress(this.getSipTransport(), this.targetHost, this.targetPort);
        if (local.length() < 1) return("");
        String tname = SipEngine.transportName(this.getSipTransport());
        String domain = this.engine.getHost(this.serverAddress);
        SipMessage m = new SipMessage();
        m.method = method;
        m.requestUri = uri;
        boolean register = method.equals("REGISTER");
        String branch = "z9hG4bK" + SipEndpoint.newToken();
        if (register) this.branch = branch;
        m.addHeader("Via", "SIP/2.0/" + tname + " " + local + ";branch=" + branch + ";rport");
        m.addHeader("Max-Forwards", "70");
        m.addHeader("From", "<sip:" + this.callerName + "@" + domain + ">;tag=" + this.localTag);
        m.addHeader("To", "<sip:" + this.callerName + "@" + domain + ">");
        m.addHeader("Call-ID", register ? this.regCallId : SipEndpoint.newToken());
        m.addHeader("CSeq", (register ? Integer.toString(++this.cseq) : "1") + " " + method);
        m.addHeader("Contact", "<sip:" + this.callerName + "@" + local + (tname.equals("TCP") ? ";transport=tcp" : "") + ">");
        if (authorization.length() > 0) m.headers.add(authorization);
        if (register) m.addHeader("Expires", Long.toString(this.expires));
        m.addHeader("User-Agent", "jvoip " + SipEngine.version);
        return(m.toString());
    }

    // Sends the request and keeps it for retransmission; a request that cannot go out fails the line at once.
    public synchronized boolean send(String text)
    {
        this.pending = text;
        this.sentTime = SipEngine.nowMillis();
        this.retransmitInterval = 500;
        this.retransmitTime = this.sentTime + this.retransmitInterval;
        if (text.length() > 0 && this.manager.sendMessage(this.getSipTransport(), this.targetHost, this.targetPort, text)) return(true);
        this.fail("Server address unreachable", -1);
        return(false);
    }

    // The Authorization value for a digest challenge: MD5, qop auth when offered; HA1 from the password or as SetCredentialsMD5 gave it.
    public String authorize(String challenge, String method, String uri)
    {
        String realm = SipMessage.getParam(challenge, "realm");
        String nonce = SipMessage.getParam(challenge, "nonce");
        String opaque = SipMessage.getParam(challenge, "opaque");
        String qop = ("," + SipMessage.getParam(challenge, "qop").replace(" ", "") + ",").contains(",auth,") ? "auth" : "";
        String user = this.authUser.length() > 0 ? this.authUser : this.callerName;
        String ha1 = SipMessage.md5Hex(user + ":" + realm + ":" + this.authPassword);
        if (this.authPassword.length() < 1 && !this.closing && this.phone != null && this.phone.passwordMd5.length() > 0) ha1 = this.phone.passwordMd5;
        String cnonce = SipEndpoint.newToken();
        String ret = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + SipMessage.digestResponse(ha1, nonce, "00000001", cnonce, qop, method, uri) + "\", algorithm=MD5";
        if (opaque.length() > 0) ret += ", opaque=\"" + opaque + "\"";
        if (qop.length() > 0) ret += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"";
        return(ret);
    }

    // A response to the line's request: a challenge is answered once (again when the nonce went stale).
    public synchronized boolean onMessage(SipMessage msg)
    {
        if (msg.statusCode < 1 || this.pending.length() < 1 || !SipMessage.getParam(msg.getHeader("Via"), "branch").equals(this.branch)) return(false);
        if (msg.statusCode < 200) return(true);
        this.pending = "";
        String challenge = msg.getHeader(msg.statusCode == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
        if ((msg.statusCode == 401 || msg.statusCode == 407) && (this.authTries < 1 || SipMessage.getParam(challenge, "stale").equalsIgnoreCase("true")) && this.authTries < 3)
        {
            this.authTries++;
            String header = (msg.statusCode == 407 ? "Proxy-Authorization: " : "Authorization: ") + this.authorize(challenge, msg.method, "sip:" + this.serverAddress);
            return(this.send(this.buildRequest(msg.method, "sip:" + this.serverAddress, header)));
        }
        if (msg.statusCode >= 300)
        {
            this.fail(Integer.toString(msg.statusCode) + " " + msg.reason, msg.statusCode);
            return(true);
        }
        if (this.expires < 1)
        {
            this.attempts = 3;
            this.notifyRegister(3, "Unregistered", "", msg.statusCode);
            return(true);
        }
        // the expiry the registrar granted to this contact, refreshed ahead of time
        long granted = this.expires;
        String local = this.manager.getLocalAddress(this.getSipTransport(), this.targetHost, this.targetPort);
        for (String h : msg.headers)
        {
            if (h.startsWith("Contact:") && h.contains("@" + local)) granted = SipEngine.toLong((int) granted, SipMessage.getParam(h.substring(h.indexOf("@" + local)), "expires"));
        }
        if (granted == this.expires) granted = SipEngine.toLong((int) granted, msg.getHeader("Expires"));
        this.refreshTime = SipEngine.nowMillis() + Math.max(granted / 2, granted - 60) * 1000L;
        this.attempts = 1;
        this.notifyRegister(1, "Registered", "", msg.statusCode);
        return(true);
    }

    // The line failed: unregistering ends unregistered anyway.
    public void fail(String reason, int code)
    {
        this.pending = "";
        this.refreshTime = 0;
        this.authFailureText = reason;
        this.logEvent(2, "WARNING, register failed: " + this.callerName + "@" + this.serverAddress + " " + reason);
        this.attempts = this.expires < 1 ? 3 : 2;
        if (this.attempts == 3) this.notifyRegister(3, "Unregistered", reason, code);
        else this.notifyRegister(2, "Register Failed", reason, code);
    }

    // The loop's clock: UDP retransmission (500 ms doubling to 4 s), the 10 s answer timeout and the refresh.
    public synchronized void tick(long now)
    {
        if (this.pending.length() > 0)
        {
            if (now - this.sentTime > 10000) this.fail("No response from server", 408);
            else if (now >= this.retransmitTime && this.getSipTransport() == 0)
            {
                this.manager.sendMessage(0, this.targetHost, this.targetPort, this.pending);
                this.retransmitInterval = Math.min(this.retransmitInterval * 2, 4000);
                this.retransmitTime = now + this.retransmitInterval;
            }
        }
        else if (this.refreshTime > 0 && now >= this.refreshTime) this.register("refresh");
    }

    // The STATUS and REGISTER notification lines: status 0 in progress, 1 registered, 2 failed, 3 unregistered.
    public void notifyRegister(int status, String text, String reason, int code)
    {
        int[] regState = {4, 2, 7, 6};
        reason = reason.replace(',', ' ');
        if (!this.closing)
        {
            this.engine.registered = status == 1;
            this.engine.registering = status == 0;
            this.engine.notifyEvent(601, "STATUS,-1," + text + "," + this.serverAddress + "," + this.callerName + ",0,,,1," + Integer.toString(regState[status]) + ",0,0,0,0,0,,CFROM:");
        }
        this.engine.notifyEvent(602, "REGISTER," + Integer.toString(Math.max(0, this.manager.endpoints.indexOf(this))) + "," + Integer.toString(status) + "," + text + "," + (this.closing ? "false" : "true") + ",0," + this.callerName + "@" + this.serverAddress + "," + reason + "," + Integer.toString(code));
    }
}
