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
        this.altRetry = altRetry;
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
        return(false);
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
}
