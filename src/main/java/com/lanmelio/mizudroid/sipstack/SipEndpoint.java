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
    public int registerState = 0;
    public int altRetry = 0;
    public boolean closing = false;
    public int transport = -1;
    public long connectTime = 0;
    public String authFailureText = "";

    public String callerName = "";
    public String altNumber = "";
    public String authUser = "";
    public String displayName = "";
    public String password = "";
    public String authPassword = "";
    public String calledNumber = "";
    public String realm = "";
    public String contactUri3 = "";
    public String contactUri4 = "";
    public String cdrServer = "";
    public String authRealm3 = "";
    public String fcmProxy = "";
    public String fcmServer = "";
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
    public MediaStream mediaStream = null;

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

    public String getDisplayName()
    {
        return(this.displayName);
    }

    // The registrar the line registers at.
    public String getRegistrar()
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

    // The call's sample rate, of the sent (true) or the received stream; 0, as the line keeps none.
    public int getSampleRate(boolean outgoing)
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
        return(this.videoCall ? this.engine.getPayloadType("H264") : -1);
    }

    // The H.264 fmtp of our m=video: the profile-level-id and packetization VideoInterface works out.
    public String buildFmtpLine(int payload, int remotePayload)
    {
        VideoInterface vi = this.getVideoInterface(3);
        String mode = vi.getPacketizationMode(payload, this);
        return("a=fmtp:" + Integer.toString(remotePayload) + " profile-level-id=" + vi.getProfileLevelId(payload, this, true) + ";packetization-mode=" + (mode.length() > 0 ? mode : "1") + "\r\n");
    }

    public int getActiveCode()
    {
        return(0);
    }

    public String getUsernameNoSpace(int tag)
    {
        return(this.callerName.replace(" ", ""));
    }

    // The parties of the call for the SIPREC metadata: our user@domain, the far end's uri and both display names.
    public String getFullAddress()
    {
        return(this.valueInBrackets(this.localUri).replaceFirst("^(?i)sips?:", ""));
    }

    public String getRemoteUri()
    {
        return(this.valueInBrackets(this.remoteUri));
    }

    public String buildDisplayName()
    {
        return(this.engine.getSetting("displayname", this.callerName, true));
    }

    // The displayname setting, quoted, as our From carries it before the uri; nothing when it is not set.
    public static String displayNamePart(SipEngine engine)
    {
        String name = engine.getSetting("displayname");
        return(name.length() > 0 ? "\"" + name + "\" " : "");
    }

    public String getOtherPartyDisplayName()
    {
        return(this.displayName.length() > 0 ? this.displayName : this.calledNumber);
    }

    // The recorder sends the call's audio; a reader plays what comes.
    public int startMedia(int mode, String reason)
    {
        try
        {
            this.audioRecorder = new AudioRecorder(this);
            this.audioRecorder.changePayload(this.getPayload(true), 0, false);
            if (this.audioRecorder.openExEx(0, 0, 0, this)) this.audioRecorder.start();
        }
        catch (Throwable e)
        {
            this.engine.logException(3, "call recorder", e);
        }
        this.audioPlayer = new AudioPlayer(this);
        final java.net.DatagramSocket socket = this.rtpSocket;
        this.rtpReader = new Thread("RtpReader")
        {
            public void run()
            {
                SipEndpoint.this.readRtp(socket);
            }
        };
        this.rtpReader.setDaemon(true);
        this.rtpReader.start();
        return(1);
    }

    // ---- audio of the line

    public int payloadType = 0;
    // RTP of the sent audio: the next sequence number, the timestamp and the SSRC
    public int rtpSequence = new java.util.Random().nextInt(0x10000);
    public long rtpTimestamp = new java.util.Random().nextInt() & 0x7fffffffL;
    public long rtpSsrc = new java.util.Random().nextInt() & 0x7fffffffL;
    // where the far end takes its audio, set from the SDP
    public int mediaPort = 0;
    public java.net.DatagramSocket rtpSocket = null;
    public AccountConfig accountConfig = null;
    public AudioRecorder audioRecorder = null;
    public AudioPlayer audioPlayer = null;
    public AEC echoCanceller = null;
    // the voice activity detector of the sent audio
    public VoiceActivityDetector voiceDetector = null;
    public VoiceRecording recording = null;
    // the SIPREC session of a recorded call, of its recording line, or of a recording received
    public SiprecSession siprec = null;
    public Object audioSink = null;
    // memory playback to the far end: playPcm holds the PCM at rate playRate
    public byte[] blockplay = null;
    public byte[] playPcm = null;
    // extra RTP header words
    public byte[] rtpExtraHeader = null;
    public float inputGain = 1.0F;
    public String userPart = "";
    public String endpointId = "";
    public int audioOut = 0;
    public int endpointMemId = 0;
    public int holdState = 0;
    public int keyLength = 0;
    public int memBytes = 0;
    public int muteState = 0;
    public int playRate = 0;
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

    // Sends one RTP packet to the far end's media address. Each packet then takes the next sequence
    // number; an audio packet also moves the timestamp on by one packet, DTMF events (event) keep theirs.
    public boolean sendRtp(long time, int kind, byte[] data, int length, int headerLength, Object target, boolean event)
    {
        boolean sent = false;
        try
        {
            // the tunnel modes send it inside the tunnel; the sender sends later, so a copy
            if (this.getSipTransport() >= 5) sent = this.engine.sendTunnel(5, java.util.Arrays.copyOf(data, length), length);
            else if (this.mediaHost.length() > 0 && this.mediaPort > 0)
            {
                if (this.rtpSocket == null) this.rtpSocket = new java.net.DatagramSocket();
                this.rtpSocket.send(new java.net.DatagramPacket(data, length, java.net.InetAddress.getByName(this.mediaHost), this.mediaPort));
                sent = true;
                if (this.siprec != null) this.siprec.forward(1, data, length);
                this.rtpSent++;
            }
            // the tunnel's packets count too
            if (sent && this.getSipTransport() >= 5) this.rtpSent++;
        }
        catch (Throwable e)
        {
            this.engine.logError(4, "rtp send", e);
        }
        this.rtpSequence = (this.rtpSequence + 1) & 0xffff;
        if (!event) this.rtpTimestamp += this.audioRecorder != null ? this.audioRecorder.bitsPerPacket : 160;
        return(sent);
    }

    public boolean isOnHold()
    {
        return(this.holdState >= 3);
    }

    public boolean isActiveCall()
    {
        return(false);
    }

    public boolean isBusy()
    {
        return(false);
    }

    // A line in a conference shares the recorder, which then mixes narrowband for every line.
    public int computeNeedMix(boolean incoming)
    {
        return(this.conference ? 1 : 0);
    }

    // The call's recording takes the sent blocks through engine.recordAudio; the received ones are mixed into it.
    public void processVoiceRecording(boolean outgoing, byte[] data, int length, boolean mixed, int rate, int tag)
    {
        if (!outgoing && this.engine.voiceRecorder.endpoint == this) this.engine.voiceRecorder.mix(data, length, rate);
    }

    // A wideband call goes over to a narrowband payload the far end offered (G.711 first), with a re-INVITE.
    public void forceNarrowband(boolean now)
    {
        if (this.state < 12 || this.state >= 15 || this.engine.getSampleRate(this.payloadType, false) < 9000 || this.pending.length() > 0 || this.remoteSdp.indexOf("m=audio ") < 0) return;
        String media = " " + this.remoteSdp.substring(this.remoteSdp.indexOf("m=audio ") + 8).split("\r?\n")[0] + " ";
        for (int p : new int[] {0, 8, 3, 18})
        {
            if (media.indexOf(" " + Integer.toString(p) + " ") < 0) continue;
            this.payloadType = p;
            if (this.audioRecorder != null) this.audioRecorder.changePayload(p, 0, false);
            this.sendCall(this.buildCallRequest("INVITE", "", this.buildSdp(true)));
            return;
        }
    }

    // The call's video interface, made on first use; id names the caller in the log.
    public VideoInterface getVideoInterface(int id)
    {
        if (this.videoInterface == null) this.videoInterface = new VideoInterface(this.engine, this, id);
        return(this.videoInterface);
    }

    // With the user: the far end's user@host, as a VideoCall destination takes it; else the server's host.
    public String getRemoteAddress(boolean withUser)
    {
        String uri = this.valueInBrackets(this.remoteUri);
        return(withUser ? this.engine.userFromUri(uri, "") + "@" + this.engine.getHost(uri) : this.remoteHost);
    }

    public int getVideoStreamCount()
    {
        return(0);
    }

    // The far end is a Mizu phone or server by its User-Agent (or Server) header.
    public boolean isMizuPeer()
    {
        return(this.peerAgent.toLowerCase().indexOf("mizu") >= 0);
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

    // 1 TCP, 2 TLS, 3 WS, 4 WSS, 5 to 7 the tunnel; the engine's other modes go over UDP.
    public int getSipTransport()
    {
        int t = this.transport >= 0 ? this.transport : this.engine.transport;
        return(t >= 1 && t <= 7 ? t : 0);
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
        if (expires > 0) this.registerState = 0;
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
        m.addHeader("From", SipEndpoint.displayNamePart(this.engine) + "<sip:" + this.callerName + "@" + domain + ">;tag=" + this.localTag);
        m.addHeader("To", "<sip:" + this.callerName + "@" + domain + ">");
        m.addHeader("Call-ID", register ? this.regCallId : SipEndpoint.newToken());
        m.addHeader("CSeq", (register ? Integer.toString(++this.cseq) : "1") + " " + method);
        m.addHeader("Contact", "<sip:" + this.callerName + "@" + local + (tname.matches("TCP|TLS|WSS?") ? ";transport=" + tname.toLowerCase() : "") + (register ? this.engine.pushContactParams() : "") + ">");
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
        String user = this.authUser.length() > 0 ? this.authUser : this.callerName;
        String ha1 = this.authPassword.length() < 1 && !this.closing && this.phone != null ? this.phone.passwordMd5 : "";
        return(SipEndpoint.digest(challenge, user, this.authPassword, ha1, method, uri));
    }

    // The Digest answer to a challenge (also the engine's to an HTTP proxy's); an empty ha1 is made from the password.
    public static String digest(String challenge, String user, String password, String ha1, String method, String uri)
    {
        String realm = SipMessage.getParam(challenge, "realm");
        String nonce = SipMessage.getParam(challenge, "nonce");
        String opaque = SipMessage.getParam(challenge, "opaque");
        String qop = ("," + SipMessage.getParam(challenge, "qop").replace(" ", "") + ",").contains(",auth,") ? "auth" : "";
        if (ha1.length() < 1) ha1 = SipMessage.md5Hex(user + ":" + realm + ":" + password);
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
        if (msg.getHeader("Server").length() > 0) this.engine.serverAgent = msg.getHeader("Server");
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
            this.registerState = 3;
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
        this.registerState = 1;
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
        this.registerState = this.expires < 1 ? 3 : 2;
        if (this.registerState == 3) this.notifyRegister(3, "Unregistered", reason, code);
        else this.notifyRegister(2, "Register Failed", reason, code);
    }

    // The loop's clock: UDP retransmission (500 ms doubling to 4 s), the 10 s answer timeout and the refresh.
    public synchronized void tick(long now)
    {
        if (this.requests.size() > 0) this.tickRequests(now);
        if (this.subscriptionRefresh.size() > 0) this.tickSubscriptions(now);
        if (this.publication != null && this.publicationRefresh > 0 && now >= this.publicationRefresh) this.publish("", this.publication.body, 3600);
        if (this.type != 4)
        {
            this.callTick(now);
            return;
        }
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

    // ---- calls: the INVITE dialog of a call line (type 0), its transactions and its media.
    // state: 7 calling, 8 ringing in, 9 ringing out, 12 in call, 16 finished

    public String callId = "";
    public String remoteTag = "";
    // the From/To values of the two parties (without tags), where in-dialog requests go and their routes
    public String localUri = "";
    public String remoteUri = "";
    public String remoteTarget = "";
    public final java.util.List<String> routeSet = new java.util.ArrayList<String>();
    // the INVITE of the call (sent or received), its CSeq and branch, and the ACK of its 2xx
    public SipMessage invite = null;
    public int inviteCseq = 0;
    public String inviteBranch = "";
    public String ackText = "";
    public int ackCseq = 0;
    // the o= line's version, one up with each SDP we send
    public int sdpVersion = 0;
    // where a forwarded call goes (the Contact of the 302)
    public String redirectTarget = "";
    // a response sent again until the ACK comes
    public boolean pendingResponse = false;
    public String sourceHost = "";
    public int sourcePort = 0;
    public long startTime = 0;
    public long connectedTime = 0;
    public int discParty = 0;
    public String discReason = "";
    public int discCode = 0;
    public Thread rtpReader = null;

    // The payloads of an offer, in the engine's order: the preferred one first.
    public int[] offerPayloads()
    {
        int[] list = {0, 8, 3, 18, this.engine.ilbcPayload, this.engine.speexNbPayload, this.engine.speexWbPayload, this.engine.opus16Payload};
        if (this.engine.preferredPayload <= 0) return(list);
        for (int i = 1; i < list.length; i++)
        {
            if (list[i] != this.engine.preferredPayload) continue;
            list[i] = list[0];
            list[0] = this.engine.preferredPayload;
        }
        return(list);
    }

    public String rtpmapLine(int payload)
    {
        int codec = this.engine.payloadToCodec(payload, false);
        String name = codec == -100 ? "PCMU" : codec == -103 ? "PCMA" : codec == -106 ? "GSM" : codec == -107 ? "G729" : codec == -102 ? "iLBC" : codec <= -109 || codec == -1011 || codec == -1012 || codec == -1013 ? "opus" : "speex";
        int rate = name.equals("opus") ? 48000 : (int) this.engine.getSampleRate(payload, false);
        return("a=rtpmap:" + Integer.toString(payload) + " " + name + "/" + Integer.toString(rate) + (name.equals("opus") ? "/2" : ""));
    }

    // The SDP of an offer (every payload) or an answer (the chosen one), with RFC 2833 events.
    public String buildSdp(boolean answer)
    {
        String host = this.engine.getHost(this.manager.getLocalAddress(this.getSipTransport(), this.targetHost, this.targetPort));
        int[] list = answer ? new int[] {this.payloadType} : this.offerPayloads();
        String m = "";
        String maps = "";
        for (int p : list)
        {
            m += " " + Integer.toString(p);
            maps += this.rtpmapLine(p) + "\r\n";
        }
        int dtmf = this.dtmfPayload > 0 ? this.dtmfPayload : 101;
        if (this.sessionId.length() < 1) this.sessionId = Long.toString(SipEngine.nowMillis() / 1000);
        return("v=0\r\no=jvoip " + this.sessionId + " " + Integer.toString(++this.sdpVersion) + " IN IP4 " + host + "\r\ns=jvoip\r\nc=IN IP4 " + host + "\r\nt=0 0\r\nm=audio " + Integer.toString(this.localAudioPort) + " RTP/AVP" + m + " " + Integer.toString(dtmf) + "\r\n"
            + maps + "a=rtpmap:" + Integer.toString(dtmf) + " telephone-event/8000\r\na=fmtp:" + Integer.toString(dtmf) + " 0-15\r\na=" + (this.holdState >= 3 ? "sendonly" : "sendrecv") + "\r\n" + this.sdpFields + this.videoSdp());
    }

    // A video call's m=video section, as VideoInterface prepares it for the player.
    public String videoSdp()
    {
        if (!this.videoCall) return("");
        VideoInterface vi = this.getVideoInterface(2);
        vi.prepare(this, "call");
        int i = vi.sessionDescription.indexOf("m=video ");
        return(i < 0 ? "" : vi.sessionDescription.substring(i).trim() + "\r\n");
    }

    // a video call (Call with calltype 1, or an offer with video); where the far end takes its video
    public boolean videoCall = false;
    public String videoHost = "";
    public int videoPort = 0;

    // Takes the far end's media address, its DTMF payload and (from an offer) the first payload we know; false when none fits.
    public boolean applySdp(String sdp, boolean offer)
    {
        if (sdp == null || sdp.indexOf("m=audio") < 0) return(false);
        if (this.siprec != null && this.siprec.call == this) this.siprec.readSdp(sdp);
        this.remoteSdp = sdp;
        String[] media = null;
        java.util.Map<String, String> maps = new java.util.HashMap<String, String>();
        for (String line : sdp.split("\r?\n"))
        {
            if (line.startsWith("c=IN IP4 ") && media == null) this.mediaHost = line.substring(9).trim();
            else if (line.startsWith("m=audio ")) media = line.substring(8).trim().split(" +");
            else if (line.startsWith("m=video ")) this.videoPort = SipEngine.toInt(0, line.substring(8).trim().split(" +")[0]);
            else if (line.startsWith("m=")) break;
            else if (line.startsWith("a=rtpmap:") && line.indexOf(' ') > 0) maps.put(line.substring(9, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1).trim().toLowerCase());
        }
        if (media == null || media.length < 3) return(false);
        this.mediaPort = SipEngine.toInt(0, media[0]);
        // the far end's SDP is what VideoInterface reads the video rules from
        this.request.body = sdp;
        this.videoHost = this.mediaHost;
        if (offer && this.videoPort > 0) this.videoCall = true;
        int chosen = -1;
        for (int i = 2; i < media.length; i++)
        {
            String name = maps.containsKey(media[i]) ? maps.get(media[i]) : "";
            if (name.startsWith("telephone-event")) this.dtmfPayload = SipEngine.toInt(101, media[i]);
            int p = SipEngine.toInt(-1, media[i]);
            for (int mine : this.offerPayloads())
            {
                if (chosen < 0 && p == mine && (p < 96 || this.rtpmapLine(p).toLowerCase().endsWith(" " + name))) chosen = p;
            }
        }
        if (chosen < 0) return(false);
        if (offer || this.payloadType < 0 || this.state < 12) this.payloadType = chosen;
        return(true);
    }

    // The local RTP socket; its port goes into the SDP.
    public boolean openRtp()
    {
        try
        {
            if (this.rtpSocket == null) this.rtpSocket = new java.net.DatagramSocket(0);
            this.localAudioPort = this.rtpSocket.getLocalPort();
            return(true);
        }
        catch (Throwable e)
        {
            this.engine.logError(3, "rtp socket", e);
            return(false);
        }
    }

    // A request in the call's dialog (the INVITE itself included); ACK and CANCEL keep the INVITE's CSeq.
    public String buildCallRequest(String method, String authorization, String body)
    {
        String local = this.manager.getLocalAddress(this.getSipTransport(), this.targetHost, this.targetPort);
        if (local.length() < 1) return("");
        String tname = SipEngine.transportName(this.getSipTransport());
        SipMessage m = new SipMessage();
        m.method = method;
        m.requestUri = method.equals("CANCEL") || this.remoteTarget.length() < 1 ? this.requestUri : this.remoteTarget;
        String branch = method.equals("CANCEL") ? this.inviteBranch : "z9hG4bK" + SipEndpoint.newToken();
        if (method.equals("INVITE")) this.inviteBranch = branch;
        this.branch = branch;
        m.addHeader("Via", "SIP/2.0/" + tname + " " + local + ";branch=" + branch + ";rport");
        m.addHeader("Max-Forwards", "70");
        for (String r : this.routeSet) m.addHeader("Route", r);
        m.addHeader("From", this.localUri + ";tag=" + this.localTag);
        m.addHeader("To", this.remoteUri + (this.remoteTag.length() > 0 ? ";tag=" + this.remoteTag : ""));
        m.addHeader("Call-ID", this.callId);
        if (method.equals("INVITE")) this.inviteCseq = ++this.cseq;
        m.addHeader("CSeq", (method.equals("ACK") || method.equals("CANCEL") ? Integer.toString(this.inviteCseq) : Integer.toString(++this.cseq)) + " " + method);
        m.addHeader("Contact", "<sip:" + this.callerName + "@" + local + (tname.matches("TCP|TLS|WSS?") ? ";transport=" + tname.toLowerCase() : "") + ">");
        if (authorization.length() > 0) m.headers.add(authorization);
        if (!method.equals("ACK") && !method.equals("CANCEL")) for (String h : this.sipHeaders.split("\r\n")) if (h.indexOf(':') > 0) m.headers.add(h);
        m.addHeader("User-Agent", "jvoip " + SipEngine.version);
        if (body.length() > 0 && authorization.indexOf("Content-Type:") < 0) m.addHeader("Content-Type", "application/sdp");
        m.body = body;
        if (method.equals("INVITE"))
        {
            this.invite = m;
            this.engine.lastSentInvite = m.toString();
        }
        return(m.toString());
    }

    // Sends a request of the call, kept for retransmission until its answer (ACK is sent once).
    public synchronized boolean sendCall(String text)
    {
        if (text.length() < 1 || !this.manager.sendMessage(this.getSipTransport(), this.targetHost, this.targetPort, text)) return(false);
        this.lastSent = text;
        if (text.startsWith("ACK ")) return(true);
        this.pending = text;
        this.pendingResponse = false;
        this.sentTime = SipEngine.nowMillis();
        this.retransmitInterval = 500;
        this.retransmitTime = this.sentTime + this.retransmitInterval;
        return(true);
    }

    // Places the call: the INVITE with the offer to the uri.
    public boolean startCall(String uri)
    {
        this.type = 0;
        this.direction = 1;
        this.state = 7;
        this.startTime = SipEngine.nowMillis();
        this.requestUri = uri;
        this.callId = SipEndpoint.newToken() + "@jvoip";
        this.localTag = SipEndpoint.newToken();
        this.localUri = SipEndpoint.displayNamePart(this.engine) + "<sip:" + this.callerName + "@" + this.engine.getHost(this.serverAddress) + ">";
        this.remoteUri = "<" + uri + ">";
        this.calledNumber = this.engine.userFromUri(uri, uri);
        this.targetHost = this.proxyHost.length() > 0 ? this.proxyHost : this.engine.getHost(uri);
        this.targetPort = this.proxyHost.length() > 0 ? this.proxyPort : this.engine.getPort(uri);
        this.notifyCall("Calling");
        if (!this.openRtp() || !this.sendCall(this.buildCallRequest("INVITE", "", this.buildSdp(false))))
        {
            this.endCall(1, "Server address unreachable", 503);
            return(false);
        }
        return(true);
    }

    // A response: the copy of the request's Via, From, To (with our tag), Call-ID and CSeq, and for the INVITE its routes and our Contact.
    public String buildResponse(SipMessage req, int code, String reason, String body)
    {
        SipMessage m = new SipMessage();
        m.statusCode = code;
        m.reason = reason;
        for (String h : req.headers)
        {
            if (h.startsWith("Via:") || h.startsWith("From:") || h.startsWith("Call-ID:") || h.startsWith("CSeq:") || (h.startsWith("Record-Route:") && code < 300)) m.headers.add(h);
        }
        String to = req.getHeader("To");
        m.addHeader("To", to + (SipMessage.getParam(to, "tag").length() < 1 && code > 100 ? ";tag=" + this.localTag : ""));
        if (code >= 300 && code < 400) m.addHeader("Contact", "<" + this.redirectTarget + ">");
        if (req.method.equals("INVITE") && code < 300) m.addHeader("Contact", "<sip:" + this.callerName + "@" + this.manager.getLocalAddress(this.getSipTransport(), this.sourceHost, this.sourcePort) + ">");
        m.addHeader("User-Agent", "jvoip " + SipEngine.version);
        if (body.length() > 0) m.addHeader("Content-Type", "application/sdp");
        m.body = body;
        return(m.toString());
    }

    // Answers a request of the call; a final answer to the INVITE is sent again until its ACK.
    public synchronized void respond(SipMessage req, int code, String reason, String body)
    {
        String text = this.buildResponse(req, code, reason, body);
        this.manager.sendMessage(this.getSipTransport(), this.sourceHost, this.sourcePort, text);
        this.lastSent = text;
        if (!req.method.equals("INVITE") || code < 200) return;
        this.pending = text;
        this.pendingResponse = true;
        this.sentTime = SipEngine.nowMillis();
        this.retransmitInterval = 500;
        this.retransmitTime = this.sentTime + this.retransmitInterval;
    }

    // A new incoming call from the INVITE: it rings; an accept or reject of it waits until it is set up.
    public synchronized void startIncoming(SipMessage msg, String host, int port)
    {
        this.type = 0;
        this.direction = 0;
        this.state = 8;
        this.startTime = SipEngine.nowMillis();
        this.sourceHost = host;
        this.sourcePort = port;
        this.targetHost = host;
        this.targetPort = port;
        this.invite = msg;
        this.lastReceived = msg;
        this.peerAgent = msg.getHeader("User-Agent");
        this.engine.lastInvite = msg.toString();
        this.engine.incomingCallTime = this.startTime;
        this.callId = msg.getHeader("Call-ID");
        this.localTag = SipEndpoint.newToken();
        String from = msg.getHeader("From");
        this.remoteTag = SipMessage.getParam(from, "tag");
        this.remoteUri = from.replaceAll(";\\s*tag=[^;]*", "");
        this.localUri = msg.getHeader("To").replaceAll(";\\s*tag=[^;]*", "");
        this.calledNumber = this.engine.userFromUri(this.valueInBrackets(from), "");
        this.displayName = from.indexOf('<') > 0 ? from.substring(0, from.indexOf('<')).replace("\"", "").trim() : "";
        this.remoteTarget = this.valueInBrackets(msg.getHeader("Contact"));
        this.cseq = 0;
        for (String h : msg.headers) if (h.startsWith("Record-Route:")) for (String r : h.substring(13).split(",(?=\\s*<)")) this.routeSet.add(r.trim());
        if (!this.openRtp() || !this.applySdp(msg.body, true))
        {
            this.respond(msg, 488, "Not Acceptable Here", "");
            this.endCall(1, "Not Acceptable Here", 488);
            return;
        }
        // A SIPREC INVITE offers a recording: as recording server (SRS) it is answered at once and its metadata reported.
        if (msg.getHeader("Require").toLowerCase().indexOf("siprec") >= 0)
        {
            int start = msg.body.indexOf("<?xml"), end = msg.body.indexOf("</recording>");
            this.siprec = new SiprecSession(2, this);
            this.siprec.sendSrsNotification(start >= 0 && end > start ? msg.body.substring(start, end + 12) : "", true);
            this.siprec.answer(msg);
            return;
        }
        this.respond(msg, 180, "Ringing", "");
        this.notifyCall("Ringing");
    }

    public String valueInBrackets(String value)
    {
        return(value.indexOf('<') >= 0 && value.indexOf('>') > value.indexOf('<') ? value.substring(value.indexOf('<') + 1, value.indexOf('>')) : value.split(";")[0].trim());
    }

    // Accept: the 200 with the answer; the ACK connects.
    public synchronized boolean acceptCall()
    {
        if (this.direction != 0 || this.state != 8) return(false);
        this.state = 10;
        this.respond(this.invite, 200, "OK", this.buildSdp(true));
        this.connect();
        return(true);
    }

    // Reject and Ignore: a final error answer to the ringing call.
    public synchronized boolean rejectCall(int code, String reason)
    {
        if (this.direction != 0 || this.state != 8) return(false);
        this.respond(this.invite, code, reason, "");
        this.endCall(1, reason, code);
        return(true);
    }

    // Forward: the ringing call is redirected to the uri.
    public boolean forwardCall(String uri)
    {
        this.redirectTarget = uri;
        return(this.rejectCall(302, "Moved Temporarily"));
    }

    // Hold: a re-INVITE offering sendonly, or sendrecv again.
    public boolean holdCall(boolean on)
    {
        if (this.state < 12 || this.state >= 15 || this.pending.length() > 0) return(false);
        this.holdState = on ? 3 : 0;
        this.notifyCall(on ? "Hold" : "InCall");
        return(this.sendCall(this.buildCallRequest("INVITE", "", this.buildSdp(true))));
    }

    // Mute: 4 both ways, 3 the sent audio (mode 1), 2 the played audio (mode 2); 0 again when off.
    public boolean muteCall(boolean on, int mode)
    {
        if (this.state >= 15) return(false);
        this.muteState = !on ? 0 : mode == 1 ? 3 : mode == 2 ? 2 : 4;
        this.notifyCall(on ? "Muted" : "InCall");
        return(true);
    }

    // Transfer: a REFER sending the far end to the uri (blind), or into the other call (attended, with Replaces).
    public boolean transferCall(String uri, SipEndpoint other)
    {
        if (this.state < 12 || this.state >= 15) return(false);
        String target = uri;
        if (other != null) target = other.valueInBrackets(other.remoteUri) + "?Replaces=" + other.callId.replace("@", "%40") + "%3Bto-tag%3D" + other.remoteTag + "%3Bfrom-tag%3D" + other.localTag;
        this.notifyCall("Transfer");
        return(this.sendCall(this.buildCallRequest("REFER", "Refer-To: <" + target + ">", "")));
    }

    // Hangup: BYE in a call, CANCEL while our INVITE rings, an error answer to a ringing incoming call.
    public boolean hangupCall(String reason)
    {
        if (this.state >= 15) return(false);
        if (this.direction == 0 && this.state == 8) return(this.rejectCall(603, "Decline"));
        if (this.state < 10)
        {
            this.sendCall(this.buildCallRequest("CANCEL", "", ""));
            this.endCall(1, reason, 487);
            return(true);
        }
        this.sendCall(this.buildCallRequest("BYE", "", ""));
        this.endCall(1, reason, 200);
        return(true);
    }

    // The call is up: its RTP starts both ways.
    public void connect()
    {
        if (this.state >= 12 && this.audioRecorder != null) return;
        if (this.siprec != null && this.siprec.connect(this)) return;
        this.state = 12;
        this.connectedTime = SipEngine.nowMillis();
        this.engine.activeEndpoint = this;
        this.engine.activeCalls++;
        // the device records while a call is up
        this.engine.audioState = 2;
        this.notifyCall("InCall");
        this.startMedia(0, "connect");
        // a video call sends the camera with ffmpeg (task 31) and shows the far end's video with ffplay (task 32)
        if (this.videoCall && this.videoPort > 0)
        {
            // the VIDEO notifications carry the SDP session id
            this.getVideoInterface(4).sessionId = this.sessionId;
            new AsyncTaskThread(this.engine, 31, this.counter, 3, this);
            new AsyncTaskThread(this.engine, 32, this.counter, 2, this);
        }
        // a call placed for a conference joins it once it answers
        if (this.conference && this.phone != null) this.phone.conference(this.counter, "", true, -1);
        // a call is recorded to the recording server the settings name
        SiprecSession.startRecording(this);
    }

    public void readRtp(java.net.DatagramSocket socket)
    {
        byte[] b = new byte[2048];
        try
        {
            socket.setSoTimeout(200);
        }
        catch (Throwable e)
        {
        }
        while (this.state < 15 && !socket.isClosed())
        {
            try
            {
                java.net.DatagramPacket p = new java.net.DatagramPacket(b, b.length);
                socket.receive(p);
                int len = p.getLength();
                if (this.siprec != null) this.siprec.forward(2, b, len);
                // the payload follows the 12 byte header, its CSRCs and an extension
                int head = 12 + 4 * (b[0] & 0x0f) + ((b[0] & 0x10) != 0 && len > 16 ? 4 + 4 * (((b[14 + 4 * (b[0] & 0x0f)] & 0xff) << 8) | (b[15 + 4 * (b[0] & 0x0f)] & 0xff)) : 0);
                int pt = b[1] & 0x7f;
                if (len <= head || (pt == this.dtmfPayload && pt > 0) || this.holdState >= 3 || this.muteState == 2 || this.muteState == 4) continue;
                this.remoteSamples++;
                int gap = ((((b[2] & 0xff) << 8) | (b[3] & 0xff)) - this.lastSeq - 1) & 0xffff;
                if (this.rtpReceived++ > 0 && gap > 0 && gap < 1000) this.rtpLost += gap;
                this.lastSeq = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                byte[] data = new byte[len - head];
                System.arraycopy(b, head, data, 0, data.length);
                int seq = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                int ts = ((b[4] & 0xff) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
                int ssrc = ((b[8] & 0xff) << 24) | ((b[9] & 0xff) << 16) | ((b[10] & 0xff) << 8) | (b[11] & 0xff);
                AudioPlayer player = this.audioPlayer;
                if (player != null) player.addPacket(data, pt, ssrc, ts, seq);
            }
            catch (java.net.SocketTimeoutException e)
            {
            }
            catch (Throwable e)
            {
                if (this.state < 15 && !socket.isClosed()) this.engine.logException(4, "rtp receive", e);
                break;
            }
        }
    }

    // The call ended (party 1 local, 2 remote, 3 timeout): media stop, the line goes, the CDR tells.
    public void endCall(int party, String reason, int code)
    {
        synchronized (this)
        {
            if (this.state >= 15) return;
            this.state = 16;
        }
        if (this.siprec != null && this.siprec.stop(this)) return;
        this.discParty = party;
        this.discReason = reason.replace(',', ' ');
        this.discCode = code;
        if (this.connectedTime > 0) this.engine.activeCalls = Math.max(0, this.engine.activeCalls - 1);
        if (this.videoInterface != null) this.videoInterface.stop(this);
        if (this.engine.activeCalls < 1) this.engine.audioState = 0;
        if (this.engine.activeEndpoint == this) this.engine.activeEndpoint = null;
        if (this.phone != null && this.phone.activeLine == this.counter) this.phone.activeLine = -1;
        // another call takes the line the ended one held (task 59)
        if (this.phone != null && this.phone.activeLine < 0 && this.manager.firstActiveEndpoint() != null) new AsyncTaskThread(this.engine, 59);
        AudioRecorder rec = this.audioRecorder;
        this.audioRecorder = null;
        // a conference's recorder goes on for the other lines
        if (rec != null && this.conference && rec.endpoints.size() > 1) rec.removeEndpoint(this);
        else if (rec != null) rec.terminate(this);
        // the call's recording ends with it
        if (this.phone != null && this.engine.voiceRecorder.isActive() && this.engine.voiceRecorder.endpoint == this) this.phone.voiceRecord(0, -1, "", this.counter);
        if (this.audioPlayer != null) this.audioPlayer.closeThread();
        this.audioPlayer = null;
        if (this.rtpSocket != null) this.rtpSocket.close();
        this.notifyCall("Finished");
        String cdr = this.callDetails();
        if (this.phone != null) this.phone.lastCallDetails = cdr;
        this.engine.notifyEvent(603, cdr);
        if (!this.pendingResponse && !this.pending.startsWith("BYE ") && !this.pending.startsWith("CANCEL ")) this.pending = "";
        if (this.pending.length() < 1) this.manager.remove(this);
    }

    // The CDR line of the call; while it lasts (GetLineDetails) with its duration so far and no disconnect yet.
    public String callDetails()
    {
        long now = SipEngine.nowMillis();
        String peer = this.calledNumber;
        String me = this.callerName;
        return("CDR," + Integer.toString(this.counter) + "," + peer + "," + (this.direction == 1 ? me : peer) + "," + (this.direction == 1 ? peer : me) + "," + this.valueInBrackets(this.remoteUri)
            + "," + Long.toString(this.connectedTime > 0 ? this.connectedTime - this.startTime : 0) + "," + Long.toString(this.connectedTime > 0 ? now - this.connectedTime : 0) + "," + Integer.toString(this.discParty) + "," + this.discReason + "," + this.callId + ","
            + (this.direction == 1 ? "1" : "2") + "," + Integer.toString(this.discCode) + "," + this.displayName.replace(',', ' '));
    }

    // The STATUS line of the call.
    public void notifyCall(String text)
    {
        this.engine.notifyEvent(601, "STATUS," + Integer.toString(this.counter) + "," + text + "," + this.calledNumber + "," + this.callerName + "," + (this.direction == 1 ? "1" : "2") + "," + this.displayName.replace(',', ' ') + "," + this.callId + ",1,"
            + (this.engine.registered ? "2" : "0") + "," + (this.state >= 12 && this.state < 15 ? "2" : this.state < 15 ? "1" : "0") + "," + Integer.toString(this.muteState) + "," + (this.holdState >= 3 ? "2" : "0") + ",0,0,,CFROM:");
    }

    // A message of the call's dialog.
    public boolean onCallMessage(SipMessage msg, String host, int port)
    {
        this.lastReceived = msg;
        if (msg.getHeader(msg.statusCode > 0 ? "Server" : "User-Agent").length() > 0) this.peerAgent = msg.getHeader(msg.statusCode > 0 ? "Server" : "User-Agent");
        if (msg.statusCode > 0) return(this.onCallResponse(msg));
        this.sourceHost = host;
        this.sourcePort = port;
        String method = msg.method;
        if (method.equals("ACK"))
        {
            synchronized (this)
            {
                if (this.pendingResponse) this.pending = "";
                this.pendingResponse = false;
            }
            if (this.state >= 15) this.manager.remove(this);
            return(true);
        }
        if (method.equals("INVITE") && msg.getHeader("CSeq").equals(this.invite.getHeader("CSeq")) && SipMessage.getParam(msg.getHeader("To"), "tag").length() < 1)
        {
            // a retransmission: the last answer again
            if (this.state == 8) this.respond(msg, 180, "Ringing", "");
            else if (this.pending.length() > 0) this.manager.sendMessage(this.getSipTransport(), host, port, this.pending);
            return(true);
        }
        if (method.equals("BYE"))
        {
            this.respond(msg, 200, "OK", "");
            this.endCall(2, "Remote Hung Up", 200);
            return(true);
        }
        if (method.equals("CANCEL"))
        {
            this.respond(msg, 200, "OK", "");
            if (this.state == 8)
            {
                this.respond(this.invite, 487, "Request Terminated", "");
                this.endCall(2, "Cancelled", 487);
            }
            return(true);
        }
        if (method.equals("INVITE"))
        {
            // a re-INVITE: the new media and our answer
            this.invite = msg;
            if (msg.body.length() > 0 && !this.applySdp(msg.body, false)) this.respond(msg, 488, "Not Acceptable Here", "");
            else this.respond(msg, 200, "OK", this.buildSdp(true));
            return(true);
        }
        if (method.equals("INFO") || method.equals("OPTIONS") || method.equals("UPDATE") || method.equals("NOTIFY"))
        {
            this.respond(msg, 200, "OK", "");
            // the transfer's NOTIFY tells that the target answered: our part of the call is over
            if (method.equals("NOTIFY") && msg.getHeader("Event").startsWith("refer") && msg.body.startsWith("SIP/2.0 2")) this.hangupCall("Transferred");
            return(true);
        }
        return(false);
    }

    // A response to the call's INVITE, BYE, CANCEL or re-INVITE.
    public boolean onCallResponse(SipMessage msg)
    {
        String branch = SipMessage.getParam(msg.getHeader("Via"), "branch");
        boolean inv = msg.method.equals("INVITE");
        if (inv && msg.statusCode >= 200 && msg.statusCode < 300 && this.ackText.length() > 0 && SipEngine.toInt(0, msg.getHeader("CSeq").split(" ")[0]) == this.ackCseq)
        {
            // the 2xx again: our ACK again
            this.manager.sendMessage(this.getSipTransport(), this.targetHost, this.targetPort, this.ackText);
            return(true);
        }
        if (!branch.equals(this.branch) && !(inv && branch.equals(this.inviteBranch))) return(true);
        synchronized (this)
        {
            if (msg.statusCode >= 200 || inv) this.pending = "";
        }
        if (!inv)
        {
            // after our CANCEL the INVITE's 487 still comes, to be ACKed
            if (msg.statusCode >= 200 && this.state >= 15 && !msg.method.equals("CANCEL")) this.manager.remove(this);
            return(true);
        }
        if (msg.statusCode < 200)
        {
            if (msg.statusCode >= 180 && this.state == 7)
            {
                this.state = 9;
                this.notifyCall("Ringing");
            }
            return(true);
        }
        String to = msg.getHeader("To");
        this.remoteTag = SipMessage.getParam(to, "tag");
        if (msg.statusCode >= 300)
        {
            // the ACK of an error answer goes in the INVITE's transaction
            String ack = this.buildCallRequest("ACK", "", "").replaceFirst("branch=[^;\\r]*", "branch=" + this.inviteBranch);
            this.manager.sendMessage(this.getSipTransport(), this.targetHost, this.targetPort, ack);
            String challenge = msg.getHeader(msg.statusCode == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
            if ((msg.statusCode == 401 || msg.statusCode == 407) && this.authTries < 1 && this.state < 15)
            {
                this.authTries++;
                this.remoteTag = "";
                String header = (msg.statusCode == 407 ? "Proxy-Authorization: " : "Authorization: ") + this.authorize(challenge, "INVITE", this.requestUri);
                this.sendCall(this.buildCallRequest("INVITE", header, this.buildSdp(false)));
                return(true);
            }
            this.inviteFailed(msg.statusCode == 487 ? 1 : 2, msg.statusCode, msg.reason);
            return(true);
        }
        this.remoteTarget = this.valueInBrackets(msg.getHeader("Contact"));
        if (this.routeSet.size() < 1)
        {
            java.util.List<String> rr = new java.util.ArrayList<String>();
            for (String h : msg.headers) if (h.startsWith("Record-Route:")) for (String r : h.substring(13).split(",(?=\\s*<)")) rr.add(0, r.trim());
            this.routeSet.addAll(rr);
        }
        this.ackText = this.buildCallRequest("ACK", "", "");
        this.ackCseq = this.inviteCseq;
        this.sendCall(this.ackText);
        if (this.state >= 15)
        {
            // answered after our CANCEL: the call goes with a BYE
            this.sendCall(this.buildCallRequest("BYE", "", ""));
            return(true);
        }
        if (this.state >= 12) return(true);
        if (!this.applySdp(msg.body, false))
        {
            this.sendCall(this.buildCallRequest("BYE", "", ""));
            this.endCall(1, "Not Acceptable Here", 488);
            return(true);
        }
        this.connect();
        return(true);
    }

    // An INVITE that failed ends the call (unless our CANCEL did).
    public void inviteFailed(int party, int code, String reason)
    {
        this.pending = "";
        if (this.state >= 15) this.manager.remove(this);
        else this.endCall(party, reason, code);
    }

    // The call's clock: retransmissions over UDP (500 ms doubling to 4 s); the INVITE and the answers wait 32 s.
    public synchronized void callTick(long now)
    {
        if (this.pending.length() < 1)
        {
            if (this.state >= 15 && now - this.sentTime > 32000) this.manager.remove(this);
            return;
        }
        if (now - this.sentTime > 32000)
        {
            this.pending = "";
            this.pendingResponse = false;
            if (this.state < 15) this.endCall(3, "Timeout", 408);
            else this.manager.remove(this);
            return;
        }
        if (now < this.retransmitTime || this.getSipTransport() != 0 || (this.state == 9 && this.pending.startsWith("INVITE "))) return;
        if (this.pendingResponse) this.manager.sendMessage(0, this.sourceHost, this.sourcePort, this.pending);
        else this.manager.sendMessage(0, this.targetHost, this.targetPort, this.pending);
        this.retransmitInterval = Math.min(this.retransmitInterval * 2, 4000);
        this.retransmitTime = now + this.retransmitInterval;
    }

    // ---- the line's requests outside a call (MESSAGE, SUBSCRIBE, PUBLISH, the caller's own) by Call-ID, and its subscriptions by event and uri

    public final java.util.Map<String, SipMessage> requests = java.util.Collections.synchronizedMap(new java.util.HashMap<String, SipMessage>());
    public final java.util.Map<String, SipMessage> subscriptions = new java.util.HashMap<String, SipMessage>();

    // The user part of an address: a number, "user@host", a sip uri or a header value such as "Bob" <sip:bob@host>;tag=1.
    public static String userOf(String address)
    {
        String uri = address.indexOf('<') >= 0 ? address.substring(address.indexOf('<') + 1).replaceAll(">.*", "") : address.replaceAll(";.*", "");
        uri = uri.trim().replaceFirst("^(?i)sips?:", "");
        return(uri.indexOf('@') >= 0 ? uri.substring(0, uri.indexOf('@')) : uri);
    }

    // The address as a sip uri; a user alone goes to the registrar's domain.
    public String toSipUri(String address)
    {
        address = address.trim();
        if (address.startsWith("<") && address.endsWith(">")) address = address.substring(1, address.length() - 1);
        address = address.replaceFirst("^(?i)sips?:", "");
        if (address.indexOf('@') < 0) address = address + "@" + this.engine.getHost(this.serverAddress);
        return("sip:" + address);
    }

    // Sends a request to the address through the registrar; extra holds more header lines. Null when it cannot go out.
    public synchronized SipMessage sendRequest(String method, String address, String ctype, String body, String extra)
    {
        this.targetHost = this.proxyHost.length() > 0 ? this.proxyHost : this.remoteHost;
        this.targetPort = this.proxyHost.length() > 0 ? this.proxyPort : this.remotePort;
        if (this.localTag.length() < 1) this.localTag = SipEndpoint.newToken();
        String uri = this.toSipUri(address);
        SipMessage m = SipMessage.parse(this.buildRequest(method, uri, ""));
        if (m == null) return(null);
        m.setHeader("To", "<" + uri + ">");
        for (String h : extra.split("\r\n")) if (h.indexOf(':') > 0) m.headers.add(h);
        if (ctype.length() > 0) m.addHeader("Content-Type", ctype);
        m.body = body;
        return(this.sendTracked(m) ? m : null);
    }

    // Sends the request and keeps it until its final answer.
    public boolean sendTracked(SipMessage m)
    {
        synchronized (this.requests)
        {
            this.requests.put(m.getHeader("Call-ID"), m);
            this.requestTimes.put(m.getHeader("Call-ID"), new long[] {SipEngine.nowMillis(), 500});
        }
        return(this.manager.sendMessage(this.getSipTransport(), this.targetHost, this.targetPort, m.toString()));
    }

    // Sends the request again as a new transaction (next CSeq, new branch); a header line given replaces the credentials.
    public boolean resend(SipMessage m, String header)
    {
        m.setHeader("CSeq", Integer.toString(SipEngine.toInt(1, m.getHeader("CSeq").replaceAll("\\s.*", "")) + 1) + " " + m.method);
        m.setHeader("Via", m.getHeader("Via").replaceAll("branch=[^;]*", "branch=z9hG4bK" + SipEndpoint.newToken()));
        if (header.length() > 0)
        {
            m.headers.removeIf(h -> h.startsWith("Authorization:") || h.startsWith("Proxy-Authorization:"));
            m.headers.add(header);
        }
        return(this.sendTracked(m));
    }

    // A response to one of these requests: a challenge is answered once, the final answer reported.
    public boolean onRequestResponse(SipMessage msg)
    {
        SipMessage req;
        synchronized (this.requests)
        {
            req = this.requests.get(msg.getHeader("Call-ID"));
        }
        if (req == null || msg.statusCode < 200 || !msg.method.equals(req.method)) return(req != null);
        String auth = msg.statusCode == 407 ? "Proxy-Authorization" : "Authorization";
        if ((msg.statusCode == 401 || msg.statusCode == 407) && req.getHeader(auth).length() < 1)
        {
            return(this.resend(req, auth + ": " + this.authorize(msg.getHeader(msg.statusCode == 407 ? "Proxy-Authenticate" : "WWW-Authenticate"), req.method, req.requestUri)));
        }
        synchronized (this.requests)
        {
            this.requests.remove(msg.getHeader("Call-ID"));
        }
        this.onRequestDone(req, msg);
        return(true);
    }

    // The final answer: a chat's is the CHATREPORT (2 sent, 3 failed); a subscription's dialog is kept to end it.
    public void onRequestDone(SipMessage req, SipMessage msg)
    {
        String peer = SipEndpoint.userOf(req.getHeader("To"));
        this.logEvent(3, "EVENT, " + req.method + " to " + peer + ": " + Integer.toString(msg.statusCode) + " " + msg.reason);
        int level;
        synchronized (this)
        {
            level = req.notificationLevel;
        }
        if (req.method.equals("MESSAGE") && req.getHeader("Content-Type").startsWith("application/vnd.3gpp.ussd"))
        {
            // a USSD request's answer: 1 sent, 0 failed
            this.engine.notifyEvent(618, "USSD,-1," + (msg.statusCode < 300 ? "1" : "0") + "," + Integer.toString(msg.statusCode) + " " + msg.reason);
        }
        else if (req.method.equals("MESSAGE") && !req.getHeader("Content-Type").startsWith("application/im-iscomposing") && level != 0)
        {
            this.engine.notifyEvent(613, "CHATREPORT,-1," + peer + "," + (msg.statusCode < 300 ? "2" : "3") + "," + Integer.toString(msg.statusCode) + " " + msg.reason.replace(',', ' ') + ",," + SipMessage.md5Hex(req.body) + ",-1");
        }
        if (req.method.equals("SUBSCRIBE") && msg.statusCode < 300 && !req.getHeader("Expires").equals("0"))
        {
            req.setHeader("To", msg.getHeader("To"));
            synchronized (this.subscriptions)
            {
                this.subscriptions.put(req.getHeader("Event") + " " + req.requestUri, req);
                this.subscriptionRefresh.put(req.getHeader("Event") + " " + req.requestUri, SipEngine.nowMillis() + 900L * SipEngine.toInt(SipEngine.toInt(3600, req.getHeader("Expires")), msg.getHeader("Expires")));
            }
        }
        if (req.method.equals("PUBLISH"))
        {
            synchronized (this)
            {
                if (req != this.publication) return;
                this.publishing = false;
                // a refused publication is gone: the next document is published anew
                if (msg.statusCode >= 300 || msg.getHeader("SIP-ETag").length() < 1) this.publication = null;
                else
                {
                    req.setHeader("SIP-If-Match", msg.getHeader("SIP-ETag"));
                    this.publicationRefresh = SipEngine.nowMillis() + 900L * SipEngine.toInt(SipEngine.toInt(3600, req.getHeader("Expires")), msg.getHeader("Expires"));
                }
                String next = this.publicationNext;
                this.publicationNext = null;
                if (next != null) this.publish(req.requestUri, next, 3600);
            }
        }
    }

    // Subscribes to the event of the address for an hour, or (expires 0) ends the subscription made.
    public boolean subscribe(String event, String accept, String address, int expires)
    {
        SipMessage sub;
        synchronized (this.subscriptions)
        {
            sub = expires > 0 ? null : this.subscriptions.remove(event + " " + this.toSipUri(address));
        }
        if (sub != null)
        {
            sub.setHeader("Expires", "0");
            return(this.resend(sub, ""));
        }
        return(this.sendRequest("SUBSCRIBE", address, "", "", "Event: " + event + "\r\nAccept: " + accept + "\r\nExpires: " + Integer.toString(expires)) != null);
    }

    // the presence publication (RFC 3903): its PUBLISH, which names it by the SIP-ETag of the last answer as SIP-If-Match; whether one
    // is under way, the document given meanwhile (it follows the answer), and when the publication is refreshed
    public SipMessage publication = null;
    public boolean publishing = false;
    public String publicationNext = null;
    public long publicationRefresh = 0;

    // Publishes the presence document: anew, as a change or refresh of the publication made, or with expires 0 its end.
    public synchronized boolean publish(String entity, String pidf, int expires)
    {
        SipMessage pub = this.publication;
        if (this.publishing && expires > 0) this.publicationNext = pidf;
        if (this.publishing || (pub == null && expires < 1)) return(expires > 0);
        this.publicationRefresh = 0;
        boolean sent;
        if (pub == null) sent = (this.publication = this.sendRequest("PUBLISH", entity, "application/pidf+xml", pidf, "Event: presence\r\nExpires: " + Integer.toString(expires))) != null;
        else
        {
            pub.body = expires > 0 ? pidf : "";
            pub.headers.removeIf(h -> h.startsWith("Authorization:") || h.startsWith("Proxy-Authorization:") || (expires < 1 && h.startsWith("Content-Type:")));
            pub.setHeader("Expires", Integer.toString(expires));
            sent = this.resend(pub, "");
        }
        // an ended publication is forgotten at once: nothing more goes in it
        if (expires < 1) this.publication = null;
        this.publishing = this.publication != null;
        return(sent);
    }

    // when each request went out and its retransmission interval
    public final java.util.Map<String, long[]> requestTimes = new java.util.HashMap<String, long[]>();

    // Over UDP a request goes again at 500 ms doubling to 4 s; without an answer in 32 s it ends as 408.
    public void tickRequests(long now)
    {
        java.util.List<SipMessage> expired = new java.util.ArrayList<SipMessage>();
        synchronized (this.requests)
        {
            for (java.util.Map.Entry<String, long[]> e : this.requestTimes.entrySet())
            {
                SipMessage m = this.requests.get(e.getKey());
                long[] t = e.getValue();
                if (m == null) continue;
                if (now - t[0] > 32000) expired.add(m);
                else if (this.getSipTransport() == 0 && now - t[0] >= t[1])
                {
                    this.manager.sendMessage(0, this.targetHost, this.targetPort, m.toString());
                    t[1] = t[1] + Math.min(t[1], 4000);
                }
            }
            for (SipMessage m : expired) this.requests.remove(m.getHeader("Call-ID"));
            this.requestTimes.keySet().retainAll(this.requests.keySet());
        }
        for (SipMessage m : expired)
        {
            SipMessage r = new SipMessage();
            r.statusCode = 408;
            r.reason = "Request Timeout";
            r.method = m.method;
            this.onRequestDone(m, r);
        }
    }

    // RTP that arrives over the TLS or tunnel transport goes to the line's own RTP socket, whose reader plays it as any other.
    public boolean receiveRtp(String host, int port, byte[] data, int length, int localPort, Object transport, boolean video)
    {
        java.net.DatagramSocket s = this.rtpSocket;
        if (s == null || s.isClosed() || length < 1) return(false);
        try
        {
            s.send(new java.net.DatagramPacket(data, length, java.net.InetAddress.getLoopbackAddress(), s.getLocalPort()));
            return(true);
        }
        catch (Throwable e)
        {
            this.engine.logError(4, "rtp hand over", e);
            return(false);
        }
    }

    // ---- call control: SIP INFO, the app's headers and SDP lines, what was last sent and received, RTP counters

    // extra header lines ("Name: value" by CRLF) of the call's requests, extra SDP lines of our offers and answers
    public String sipHeaders = "";
    public String sdpFields = "";
    public String remoteSdp = "";
    public SipMessage lastReceived = null;
    public String lastSent = "";
    public String peerAgent = "";
    public boolean conference = false;
    public long rtpSent = 0;
    public long rtpReceived = 0;
    public long rtpLost = 0;
    public int lastSeq = 0;

    // A SIP INFO in the call's dialog.
    public boolean sendInfo(String ctype, String body)
    {
        if (this.state < 12 || this.state >= 15) return(false);
        return(this.sendCall(this.buildCallRequest("INFO", "Content-Type: " + ctype, body)));
    }

    // when each subscription is renewed: at nine tenths of the time the server granted
    public final java.util.Map<String, Long> subscriptionRefresh = new java.util.HashMap<String, Long>();

    // Sends the due subscriptions again in their dialog; the answer sets the next time.
    public void tickSubscriptions(long now)
    {
        synchronized (this.subscriptions)
        {
            this.subscriptionRefresh.keySet().retainAll(this.subscriptions.keySet());
            for (java.util.Map.Entry<String, Long> e : this.subscriptionRefresh.entrySet())
            {
                if (now < e.getValue()) continue;
                e.setValue(now + 32000);
                SipMessage sub = this.subscriptions.get(e.getKey());
                // the nonce may be stale by now: a new challenge is answered afresh
                sub.headers.removeIf(h -> h.startsWith("Authorization:") || h.startsWith("Proxy-Authorization:"));
                this.resend(sub, "");
            }
        }
    }
}
