package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanmelio.jvoip.SipStack;

/**
 * The API operations behind SipStack ("phone").
 */
public final class DialogState
{
    // raised by SipStack's stop path and never lowered
    public static int stopFlag = 0;

    public SipEngine engine = null;
    public CallManager callManager = null;
    public Context context = null;
    public SipStack sipStack = null;
    // 0 created, 1 starting, 2 running, 7 stopping, 8 stopped
    public int runState = 0;
    public String username = "";
    public String authUsername = "";
    public String displayName = "";
    public String password = "";
    public String altPassword = "";
    public String pendingServer = "";
    public String pendingUsername = "";
    public String pendingPassword = "";
    public boolean credentialsPending = false;
    public int activeLine = -1;
    public MediaPlayer mediaPlayer = null;
    public boolean playSoundPending = false;
    public int playSoundMode = 0;
    public String playSoundFile = "";
    public boolean playSoundLoop = false;
    public boolean playSoundStream = false;
    public int playSoundLine = -1;
    public boolean videoRtpSending = false;
    public boolean videoRtpLogPending = false;
    // HA1 (MD5 of user:realm:password) as SetCredentialsMD5 gave it
    public String passwordMd5 = "";
    public String ssid = "";

    public DialogState(Context context, SipStack sipStack)
    {
        this(context, sipStack, -1);
    }

    // A level of 0 or more sets the engine's log level once the engine is there.
    public DialogState(Context context, SipStack sipStack, int level)
    {
        this.context = context;
        this.sipStack = sipStack;
        this.initLevel = level;
    }

    private int initLevel = -1;

    private AccountManager accounts()
    {
        if (this.engine == null) return(null);
        if (this.engine.accountManager == null) new AccountManager(this.engine);
        return(this.engine.accountManager);
    }

    public void applyInitLevel()
    {
        if (this.initLevel >= 0 && this.engine != null) this.engine.logLevel = this.initLevel;
    }

    public String getServer()
    {
        return(this.engine == null ? "" : this.engine.getServerAddress(0));
    }

    public boolean clearCredentials()
    {
        this.username = "";
        this.authUsername = "";
        this.displayName = "";
        this.password = "";
        this.passwordMd5 = "";
        if (this.engine != null) for (String key : new String[] {"username", "sipusername", "password"}) this.engine.setSetting(key, "", 0, false, true);
        return(true);
    }

    // Starts the engine's start-up tasks once; the reason names the caller.
    public boolean start(int reason)
    {
        if (this.engine == null) return(false);
        if (this.runState >= 1 && this.runState < 7) return(true);
        this.runState = 1;
        this.engine.engineState = 1;
        new AsyncTaskThread(this.engine, 9, 0, 0);
        new AsyncTaskThread(this.engine, 44, 0, 0);
        new AsyncTaskThread(this.engine, 46, 0, 0);
        this.runState = 2;
        this.engine.engineState = 2;
        return(true);
    }

    public int selectedLine = -1;
    public int pendingLine = -1;

    public boolean accept(int line, int line2, int line3, int line4, int line5)
    {
        SipEndpoint ep = this.findIncoming(line);
        return(ep != null && ep.acceptCall());
    }

    public void acceptVideo()
    {
    }

    public boolean addAccount(String acc)
    {
        AccountManager am = this.accounts();
        if (am == null) return(false);
        SipAccount sa = new SipAccount(this.engine);
        if (!sa.loadFromString(acc) || am.addOrMerge(sa, -1, false) == null) return(false);
        am.save();
        return(true);
    }

    public boolean addAccountDetails(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat, int accounttype)
    {
        AccountManager am = this.accounts();
        SipAccount sa = am == null ? null : this.detailAccount(phonenumber, password, domain, proxy);
        if (sa == null || am.addOrMerge(sa, -1, false) == null) return(false);
        am.save();
        return(true);
    }

    // The account of the detail forms; SipAccount keeps no second domain or proxy, id, nat or account type.
    private SipAccount detailAccount(String phonenumber, String password, String domain, String proxy)
    {
        SipAccount sa = new SipAccount(this.engine);
        return(sa.load(SipEngine.normalizeServer(domain), proxy, phonenumber, null, null, password, -1, -1, -1) ? sa : null);
    }

    public boolean addContact(String ccontact)
    {
        return(this.engine != null && ContactEntry.put(this.engine, ccontact, true));
    }

    public boolean addToBlacklist(String sipuri)
    {
        if (this.engine == null || sipuri == null || sipuri.trim().length() < 1) return(false);
        this.engine.blacklist = DialogState.addToList(this.engine.blacklist, sipuri);
        return(true);
    }

    public boolean addToWhitelist(String sipuri)
    {
        if (this.engine == null || sipuri == null || sipuri.trim().length() < 1) return(false);
        this.engine.whitelist = DialogState.addToList(this.engine.whitelist, sipuri);
        return(true);
    }

    // A call from the main account (or the settings' user) to the number or uri; a bare number goes to the server.
    public boolean call(int line, String destination, int callType, int line3, int line4, String text2)
    {
        if (this.engine == null || this.callManager == null || destination == null || destination.trim().length() < 1 || !this.callManager.start()) return(false);
        SipEndpoint main = this.callManager.getMainEndpoint();
        String server = main != null ? main.serverAddress : this.engine.serverAddress;
        String uri = destination.trim();
        if (!uri.toLowerCase().startsWith("sip:")) uri = "sip:" + uri;
        if (uri.indexOf('@') < 0) uri = uri + "@" + server;
        String user = this.username.length() > 0 ? this.username : this.engine.getSetting("username");
        SipEndpoint ep = new SipEndpoint(0, this, this.callManager, server.length() > 0 ? server : SipEngine.normalizeServer(uri), main != null ? main.callerName : user, main != null ? main.authPassword : this.engine.getPassword(), 0);
        if (main != null)
        {
            ep.authUser = main.authUser;
            ep.proxyHost = main.proxyHost;
            ep.proxyPort = main.proxyPort;
            ep.transport = main.transport;
        }
        synchronized (this.callManager.endpoints)
        {
            ep.counter = line > 0 && this.callManager.getEndpoint(line, false) == null ? line : this.callManager.nextLine();
            this.callManager.endpoints.add(ep);
        }
        this.activeLine = ep.counter;
        // callType 1 is a SIP video call
        ep.videoCall = callType == 1;
        ep.sipHeaders = this.sipHeaders;
        ep.sdpFields = this.sdpFields;
        return(ep.startCall(uri));
    }

    // The call line the API means: the line, or (below 1) the active call, else the first one.
    public SipEndpoint findCall(int line)
    {
        if (this.callManager == null) return(null);
        SipEndpoint ep = line > 0 ? this.callManager.getEndpoint(line, false) : this.engine.activeEndpoint;
        if (ep != null && ep.type != 4 && ep.state < 15) return(ep);
        return(line > 0 ? null : this.callManager.firstActiveEndpoint());
    }

    // The ringing incoming call on the line, or (below 1) the first one.
    public SipEndpoint findIncoming(int line)
    {
        if (this.callManager == null) return(null);
        for (SipEndpoint ep : this.callManager.snapshot()) if (ep.type != 4 && ep.direction == 0 && ep.state == 8 && (line < 1 || ep.counter == line)) return(ep);
        return(null);
    }

    public int callIdToLine(String callid)
    {
        if (this.callManager == null || callid == null) return(-1);
        for (SipEndpoint ep : this.callManager.snapshot()) if (ep.type != 4 && callid.equals(ep.callId)) return(ep.counter);
        return(-1);
    }

    // Every answer of the licence check is a refusal, so once one came the key input must be shown.
    public int canShowLicKeyUserInput()
    {
        if (this.engine == null || this.engine.licenseStatus < 0) return(-1);
        return(com.lanmelio.jvoip.SIPNotification.LicKey.LICKEY_SHOW_MUST_EXTERN);
    }

    // An OPTIONS request from the main line to the address, or to its server.
    public boolean capabilityRequest(String trunkid, String address)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (ep == null) return(false);
        String target = address == null || address.length() < 1 ? ep.serverAddress : SipEngine.normalizeServer(address);
        String text = ep.buildRequest("OPTIONS", "sip:" + target, "");
        return(text.length() > 0 && this.callManager.sendMessage(ep.getSipTransport(), this.engine.getHost(target), this.engine.getPort(target), text));
    }

    public boolean checkBlf(String list)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (ep == null || list == null) return(false);
        boolean ret = false;
        for (String number : list.split(",")) if (number.trim().length() > 0 && ep.subscribe("dialog", "application/dialog-info+xml", number.trim(), 3600)) ret = true;
        return(ret);
    }

    // Registers every register line again that is not unregistered.
    public boolean checkConnection()
    {
        boolean ret = false;
        if (this.callManager == null) return(false);
        for (SipEndpoint ep : this.callManager.snapshot()) if (ep.type == 4 && ep.registerState != 3 && ep.register("check connection")) ret = true;
        return(ret);
    }

    public boolean checkPresence(String number)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (ep == null || number == null || number.trim().length() < 1) return(false);
        return(ep.subscribe("presence", "application/pidf+xml", number, 3600));
    }

    public boolean checkVoicemail(int channel)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getEndpoint(channel, false);
        if (ep == null || ep.type != 4) ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (ep == null) return(false);
        return(ep.subscribe("message-summary", "application/simple-message-summary", ep.callerName, 3600));
    }

    // Forgets the recordings waiting for RecFiles_Upload; the files stay.
    public boolean clearRecFiles()
    {
        if (this.engine == null) return(false);
        this.engine.pendingUploads = "";
        return(true);
    }

    public boolean clearSettings()
    {
        return(this.delSettings(1));
    }

    // The connected lines (all, or the line and the one the text names) share the first one's recorder, which
    // sends the microphone to each (narrowband). A number that is no line is called and joins when it answers.
    public boolean conference(int accountnum, String accountnum_or_ipaddress, boolean insertOneIsSrvSpec, int accounttype)
    {
        if (this.callManager == null) return(false);
        String target = accountnum_or_ipaddress == null ? "" : accountnum_or_ipaddress.trim();
        int other = SipEngine.toInt(-1, target);
        if (target.length() > 0 && (other < 1 || this.callManager.getEndpoint(other, false) == null))
        {
            if (!this.call(-1, target, -1, -1, -1, "")) return(false);
            SipEndpoint ep = this.callManager.getEndpoint(this.activeLine, false);
            if (ep != null) ep.conference = true;
            return(ep != null);
        }
        SipEndpoint first = target.length() > 0 ? this.findCall(accountnum) : null;
        java.util.List<SipEndpoint> lines = new java.util.ArrayList<SipEndpoint>();
        if (first != null) lines.add(first);
        for (SipEndpoint ep : this.callManager.snapshot())
        {
            if (ep != first && ep.type != 4 && ep.state >= 12 && ep.state < 15 && ep.audioRecorder != null && (target.length() < 1 || ep.counter == other)) lines.add(ep);
        }
        if (lines.size() < 2 || lines.get(0).audioRecorder == null) return(false);
        AudioRecorder rec = lines.get(0).audioRecorder;
        this.engine.multiEndpointMode = 3;
        for (SipEndpoint ep : lines)
        {
            ep.conference = true;
            AudioRecorder old = ep.audioRecorder;
            if (old == rec) continue;
            if (old != null) old.terminate(ep);
            rec.assignEndpoint(ep);
        }
        return(true);
    }

    public boolean delAccount(String acc, boolean flag)
    {
        AccountManager am = this.accounts();
        if (am == null || !am.delete(acc)) return(false);
        if (flag) am.save();
        return(true);
    }

    public boolean delContact(String cnumber)
    {
        return(this.engine != null && ContactEntry.remove(this.engine, cnumber));
    }

    // Mode 1 and above also forget the accounts.
    public boolean delSettings(int mode)
    {
        if (this.engine == null) return(false);
        this.engine.clearSettings();
        if (mode >= 1 && this.engine.accountManager != null) this.engine.accountManager.clear();
        return(true);
    }

    // Removes the recordings waiting for RecFiles_Upload, files and all.
    public boolean deleteRecFiles()
    {
        if (this.engine == null) return(false);
        String[] parts = this.engine.pendingUploads.split(",");
        for (int i = 0; i + 1 < parts.length; i += 2) this.engine.deleteFile(parts[i + 1]);
        return(this.clearRecFiles());
    }

    public boolean disableBlf(String blf_to_disable)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (ep == null || blf_to_disable == null) return(false);
        boolean ret = false;
        for (String number : blf_to_disable.split(",")) if (number.trim().length() > 0 && ep.subscribe("dialog", "application/dialog-info+xml", number.trim(), 0)) ret = true;
        return(ret);
    }

    // RFC 2833 events when the far end takes them, else tones in the audio; both go out through the call's recorder.
    public boolean dtmf(int accountnum, String dtmfchars)
    {
        SipEndpoint ep = this.findCall(accountnum);
        AudioRecorder rec = ep == null ? null : ep.audioRecorder;
        if (rec == null) return(false);
        return(ep.dtmfPayload > 0 ? rec.appendDtmf(ep, dtmfchars) : rec.appendInfo(dtmfchars));
    }

    // ED-137 radio push-to-talk: the PTT type (and squelch when receiving) goes in every RTP packet's header
    // extension (profile 0x0167); a tone, when given, is played.
    public boolean ed137Ptt(int pttflag, int direction, int tone, String text)
    {
        SipEndpoint ep = this.findCall(-1);
        if (ep == null) return(false);
        this.engine.rtpExtraHeaderProfile = 359;
        ep.rtpExtraHeader = new byte[] {(byte) (((pttflag & 7) << 5) | (direction == 1 ? 0x10 : 0)), 0, 0, 0};
        if (tone >= 0) this.engine.playTone(tone, -1, null);
        return(true);
    }

    // A 302 to the number (on the server when it is a bare number).
    public boolean forward(int lineid, String number)
    {
        SipEndpoint ep = this.findIncoming(lineid);
        if (ep == null || number == null || number.trim().length() < 1) return(false);
        String uri = number.trim().toLowerCase().startsWith("sip:") ? number.trim() : "sip:" + number.trim();
        return(ep.forwardCall(uri.indexOf('@') < 0 ? uri + "@" + this.engine.getHost(ep.serverAddress) : uri));
    }

    // The stored account that matches key, or the main one when asked and none does.
    public String getAccount(String key, boolean flag)
    {
        AccountManager am = this.accounts();
        if (am == null) return("");
        SipAccount sa = new SipAccount(this.engine);
        SipAccount found = sa.loadFromString(key) ? am.find(sa, true) : null;
        if (found == null && flag) found = am.getMain(0);
        return(found == null ? "" : found.serialize());
    }

    public String getAccountForLine(int lineidortrunkid, int accountype, boolean default_if_not_found)
    {
        AccountManager am = this.accounts();
        if (am == null) return("");
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getEndpoint(lineidortrunkid, false);
        SipAccount found = ep == null ? null : am.findForEndpoint(ep);
        if (found == null && default_if_not_found) found = am.getMain(0);
        return(found == null ? "" : found.getAddressFor(accountype));
    }

    // The register line's state: 0 connecting, 1 connected, 2 failed, 3 unregistered; -1 when there is none.
    public int getAccountRegState(String fromnumber_uri, String login_server_port, String proxy, String trunkid, boolean flag)
    {
        SipEndpoint ep = this.findRegisterEndpoint(fromnumber_uri, login_server_port);
        return(ep == null ? -1 : ep.registerState);
    }

    // The register line of the user the uri names (on the server, when given), else the main one.
    private SipEndpoint findRegisterEndpoint(String uri, String server)
    {
        if (this.callManager == null) return(null);
        String user = uri == null || uri.length() < 1 ? "" : this.engine.userFromUri(uri, uri);
        String host = this.engine.getHost(server == null || server.length() < 1 ? (uri == null || uri.indexOf('@') < 0 ? "" : this.engine.serverFromUri(uri, "")) : server);
        if (user.length() < 1) return(this.callManager.getMainEndpoint());
        for (SipEndpoint ep : this.callManager.snapshot())
        {
            if (ep.type == 4 && user.equalsIgnoreCase(ep.callerName) && (host.length() < 1 || host.equalsIgnoreCase(ep.remoteHost) || host.equalsIgnoreCase(this.engine.getHost(ep.serverAddress)))) return(ep);
        }
        return(null);
    }

    public String getAccountRegStateString(String fromnumber_uri, String login_server_port, String proxy, String trunkid, boolean flag)
    {
        AccountManager am = this.accounts();
        SipEndpoint ep = this.findRegisterEndpoint(fromnumber_uri, login_server_port);
        SipAccount acc = ep == null || am == null ? null : am.findForEndpoint(ep);
        if (acc == null && ep != null && !ep.closing) acc = AccountManager.getGlobalAccount();
        return(acc == null ? "" : am.getRegStateString(acc));
    }

    public Context getAppContext()
    {
        return(this.context);
    }

    public String getAudioDevice(int lineidortrunkid)
    {
        return(this.engine == null ? "" : this.engine.audioDeviceName);
    }

    // The far party's number of the call.
    public String getCallerId(int accountnum, int accounttype)
    {
        SipEndpoint ep = this.findCall(accountnum);
        return(ep == null ? "" : ep.calledNumber);
    }

    public String getConfigHash()
    {
        if (this.engine == null) return("");
        return(this.engine.getConfigHash());
    }

    public String getContact(String cnumber)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        return(c == null ? "" : c.toString());
    }

    public String getContactName(String cnumber)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        return(c == null ? "" : c.name);
    }

    public String getContactPhone(String cnumber)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        return(c == null ? "" : c.phone);
    }

    public String getContactPresence(String cnumber)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        return(c == null ? "" : c.presence);
    }

    public String getContactPresenceStr(String cnumber)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        return(c == null ? "" : c.presenceText);
    }

    public String getContactSip(String cnumber)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        return(c == null ? "" : c.sip);
    }

    public String getContactSpeedDial(String cnumber)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        return(c == null ? "" : c.speedDial);
    }

    public String getContacts()
    {
        return(this.engine == null ? "" : ContactEntry.text(this.engine));
    }

    // The text of a Reason header (its text parameter), else the reason the last call ended with.
    public String getDiscReasonText(String notificationheader)
    {
        String text = notificationheader == null ? "" : SipMessage.getParam(notificationheader, "text").replace("\"", "");
        if (text.length() > 0) return(text);
        String[] cdr = this.lastCallDetails.split(",");
        return(cdr.length > 9 ? cdr[9] : "");
    }

    // The active call's state, else the registration's.
    public String getGlobalStatus()
    {
        SipEndpoint ep = this.findCall(-1);
        if (ep != null) return(SipEngine.stateToString(ep.state));
        if (this.engine == null || this.runState < 2) return("Not started");
        return(this.engine.isRegistered() ? "Registered" : "Started");
    }

    // The caller's display name of the ringing call, else its number.
    public String getIncomingDisplay(int accountnum)
    {
        SipEndpoint ep = this.findIncoming(accountnum);
        if (ep == null) return("");
        return(ep.displayName.length() > 0 ? ep.displayName : ep.calledNumber);
    }

    // the CDR line of the last call that ended
    public String lastCallDetails = "";

    public String getLastCallDetails()
    {
        return(this.lastCallDetails);
    }

    // The last message received whose method, status code or Call-ID the id is; an empty id: the last of any kind.
    public String getLastRecSipMessage(String sipmsgid)
    {
        if (this.engine == null || sipmsgid == null) return("");
        synchronized (this.engine.lastReceived)
        {
            String msg = this.engine.lastReceived.get(sipmsgid.trim());
            return(msg == null ? "" : msg);
        }
    }

    public int getLine()
    {
        SipEndpoint ep = this.findCall(-1);
        return(this.activeLine > 0 ? this.activeLine : ep == null ? -1 : ep.counter);
    }

    // The CDR line of the call on the line (below 1 the active call) so far; "" without a call.
    public String getLineDetails(int channel)
    {
        SipEndpoint ep = this.findCall(channel);
        return(ep == null ? "" : ep.callDetails());
    }

    public String getLineParameter(int channel, String name)
    {
        if (this.engine == null) return("");
        return(this.engine.getSetting("line" + Integer.toString(channel) + "_" + name, "", false));
    }

    // The state of the call on the line; -1 when it has none.
    public int getLineStatus(int lineidortrunkid)
    {
        SipEndpoint ep = this.findCall(lineidortrunkid);
        return(ep == null ? -1 : ep.state);
    }

    public String getLineStatusText(int lineidortrunkid)
    {
        SipEndpoint ep = this.findCall(lineidortrunkid);
        return(ep == null ? "" : SipEngine.stateToString(ep.state));
    }

    public String getLogPath()
    {
        if (this.engine == null) return("");
        return(this.engine.workdir + "log.txt");
    }

    public String getMac()
    {
        return("");
    }

    public String getMainAccount(int accountype, boolean default_if_not_found)
    {
        AccountManager am = this.accounts();
        if (am == null) return("");
        SipAccount found = default_if_not_found ? am.getMain(1) : am.getMainIfExists();
        return(found == null ? "" : found.getAddressFor(accountype));
    }

    // The far end's audio on the line (0 the active call) since the last GetMedia, 16-bit PCM at the line's rate; null without a call.
    public byte[] getMedia(int line)
    {
        SipEndpoint ep = this.findCall(line);
        AudioPlayer player = ep == null ? null : ep.audioPlayer;
        return(player == null ? null : player.takeMedia());
    }

    // The main line's uri, or before one exists the settings' one; full as our From gives it, with the server's port.
    public String getMySipUri(boolean full)
    {
        if (this.engine == null) return("");
        SipEndpoint main = this.callManager == null ? null : this.callManager.getMainEndpoint();
        String user = main != null ? main.callerName : this.engine.getSetting("username");
        String server = main != null ? main.serverAddress : this.engine.serverAddress;
        if (user.length() < 1 || server.length() < 1) return("");
        if (!full) return("sip:" + user + "@" + this.engine.getHost(server));
        return(SipEndpoint.displayNamePart(this.engine) + "<sip:" + user + "@" + server + ">");
    }

    // The buffered notification lines, each given once: all of them, or only the oldest.
    public String getNotificationStrings(boolean flag)
    {
        if (this.engine == null || this.engine.notificationBuffer == null) return("");
        StringBuilder buf = this.engine.notificationBuffer;
        synchronized (buf)
        {
            int end = flag ? buf.length() : buf.indexOf("\r\n");
            if (end < 0) end = buf.length();
            String ret = buf.substring(0, end);
            buf.delete(0, Math.min(buf.length(), end + (flag ? 0 : 2)));
            return(ret);
        }
    }

    public String getNotifications()
    {
        return(this.getNotificationStrings(true));
    }

    // The value of the field in the far end's SDP: what follows the name (and its ':').
    public String getSdpField(int lineidortrunkid, String sdpfieldid)
    {
        SipEndpoint ep = this.findCall(lineidortrunkid);
        if (ep == null || sdpfieldid == null || sdpfieldid.length() < 1) return("");
        for (String line : ep.remoteSdp.split("\r?\n"))
        {
            if (line.startsWith(sdpfieldid)) return(line.substring(sdpfieldid.length()).replaceFirst("^:", "").trim());
        }
        return("");
    }

    // The header of the last message the call received.
    public String getSipHeader(int lineidortrunkid, String headername)
    {
        SipEndpoint ep = this.findCall(lineidortrunkid);
        if (ep == null || ep.lastReceived == null || headername == null) return("");
        return(ep.lastReceived.getHeader(headername.trim()));
    }

    // The last message the call sent (ismine 1) or received; parseheaders 1 leaves the body out.
    public String getSipMessage(int lineidortrunkid, int ismine, int parseheaders)
    {
        SipEndpoint ep = this.findCall(lineidortrunkid);
        String text = ep == null ? "" : ismine == 1 ? ep.lastSent : ep.lastReceived == null ? "" : ep.lastReceived.toString();
        return(parseheaders == 1 && text.indexOf("\r\n\r\n") >= 0 ? text.substring(0, text.indexOf("\r\n\r\n") + 2) : text);
    }

    public String getStatus(int accountnum, int isencrypted)
    {
        SipEndpoint ep = this.findCall(accountnum);
        if (ep == null && this.callManager != null) ep = this.callManager.getEndpoint(-1, false);
        return(ep == null ? "Unknown" : SipEngine.stateToString(ep.state));
    }

    public String getUsername()
    {
        return(this.username);
    }

    public String getVersion()
    {
        return(SipEngine.version);
    }

    public String getVideoContainer()
    {
        return("");
    }

    public String getVideoRtpAddrForPlayback()
    {
        return("");
    }

    public int getVolume(int direction, int lineid)
    {
        if (this.engine == null) return(-1);
        if (direction == 0) return(Math.round(this.engine.volumeIn * 50));
        android.media.AudioManager am = (android.media.AudioManager) this.engine.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return(-1);
        return(Math.round(am.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL) * 100.0F / Math.max(1, am.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL))));
    }

    public boolean hangup(int accountnum, String hangupreason)
    {
        SipEndpoint ep = this.findCall(accountnum);
        return(ep != null && ep.hangupCall(hangupreason == null || hangupreason.length() < 1 ? "User Hung Up" : hangupreason));
    }

    public boolean hasIncomingVideo()
    {
        return(this.callManager != null && this.callManager.getIncomingVideoEndpoint() != null);
    }

    public boolean hold(int accountnum, boolean onOff)
    {
        SipEndpoint ep = this.findCall(accountnum);
        return(ep != null && ep.holdCall(onOff));
    }

    public boolean holdChange(int accountnum)
    {
        SipEndpoint ep = this.findCall(accountnum);
        return(ep != null && ep.holdCall(!ep.isOnHold()));
    }

    public String httpGet(String url)
    {
        if (this.engine == null) return("");
        return(this.engine.httpRequest(url, ""));
    }

    // Tells the server's API that this user is still there.
    public boolean httpKeepAlive()
    {
        if (this.engine == null) return(false);
        return(this.engine.apiRequest("apientry=keepalive&authid=" + SipEngine.urlEncode(this.apiUser())).equals("OK"));
    }

    // true when the server answered the post with text
    public boolean httpPost(String url, String body)
    {
        if (this.engine == null) return(false);
        return(this.engine.httpRequest(url, body).length() > 0);
    }

    public String httpReq(String url, String body)
    {
        if (this.engine == null) return("");
        return(this.engine.httpRequest(url, body));
    }

    // The answer comes as an ANSWER notification (task 4).
    public boolean httpReqAsync(String url, String body)
    {
        if (this.engine == null || url == null || url.length() < 1) return(false);
        new AsyncTaskThread(4, this.engine, url, body == null ? "" : body);
        return(true);
    }

    public boolean ignore(int accountnum)
    {
        SipEndpoint ep = this.findIncoming(accountnum);
        return(ep != null && ep.rejectCall(480, "Temporarily Unavailable"));
    }

    // Each digit in a SIP INFO (application/dtmf-relay) of the call.
    public boolean info(int accountnum, String dtmfchars)
    {
        SipEndpoint ep = this.findCall(accountnum);
        if (ep == null || dtmfchars == null || dtmfchars.length() < 1) return(false);
        boolean ret = true;
        for (char c : dtmfchars.toCharArray()) ret = ep.sendInfo("application/dtmf-relay", "Signal=" + c + "\r\nDuration=160\r\n") && ret;
        return(ret);
    }

    public boolean isAcceptInProgress()
    {
        return(false);
    }

    // 1 when the call's signalling goes over TLS, 0 when not, -1 without a call.
    public int isEncrypted()
    {
        SipEndpoint ep = this.findCall(-1);
        return(ep == null ? -1 : ep.getSipTransport() == 2 ? 1 : 0);
    }

    // 2 a call is connected, 1 one is being set up, 0 none.
    public int isInCall()
    {
        if (this.callManager == null) return(0);
        if (this.callManager.getConnectedCallCount() > 0) return(2);
        return(this.callManager.hasCallInProgress() ? 1 : 0);
    }

    // 1 muted (either way), 0 not, -1 no call.
    public int isMuted(int accountnum, boolean flag)
    {
        SipEndpoint ep = this.findCall(accountnum);
        return(ep == null ? -1 : (ep.muteState >= 2 ? 1 : 0));
    }

    // 1 on hold, 0 not, -1 no call.
    public int isOnHold(int accountnum, boolean flag)
    {
        SipEndpoint ep = this.findCall(accountnum);
        return(ep == null ? -1 : (ep.isOnHold() ? 1 : 0));
    }

    public String lineToCallId(int linenum)
    {
        SipEndpoint ep = this.findCall(linenum);
        return(ep == null ? "" : ep.callId);
    }

    public String listAccounts(int accounttype, String filter, boolean details, String separator)
    {
        AccountManager am = this.accounts();
        if (am == null) return("");
        return(am.formatAccounts(accounttype, filter, details, separator));
    }

    // A background write of the file (SaveFileRaw) ends first.
    public String loadFile(String filename)
    {
        if (this.engine == null || filename == null || filename.length() < 1) return("");
        this.engine.waitForWrite(this.engine.filePath(filename));
        return(this.engine.readTextFile(filename, false));
    }

    // The file's text comes as an ANSWER notification (task 4).
    public boolean loadFileRemote(String filename)
    {
        if (this.engine == null || filename == null || filename.length() < 1) return(false);
        new AsyncTaskThread(4, this.engine, this.apiFileUrl("loadfile", filename), "");
        return(true);
    }

    public String loadFileRemoteSync(String filename)
    {
        if (this.engine == null || filename == null || filename.length() < 1) return("");
        return(this.engine.httpRequest(this.apiFileUrl("loadfile", filename), ""));
    }

    // The stop is on its way: nothing new is started from here on.
    public void mightStop()
    {
        if (this.runState < 7) this.runState = 7;
    }

    public boolean mute(int accountnum, int mode, boolean dir)
    {
        SipEndpoint ep = this.findCall(accountnum);
        return(ep != null && ep.muteCall(dir, mode));
    }

    // A CRLF keep-alive (RFC 5626) over UDP to the host, or to the main line's server.
    public boolean natKeepAlive(String hostip)
    {
        if (this.callManager == null) return(false);
        SipEndpoint ep = this.callManager.getMainEndpoint();
        if ((hostip == null || hostip.length() < 1) && ep != null) hostip = ep.serverAddress;
        if (hostip == null || hostip.length() < 1) return(false);
        return(this.callManager.sendMessage(0, this.engine.getHost(hostip), this.engine.getPort(hostip), "\r\n\r\n"));
    }

    // Once after each call that connected.
    public boolean needRatingRequest()
    {
        String[] cdr = this.lastCallDetails.split(",");
        boolean ret = cdr.length > 7 && SipEngine.toInt(0, cdr[7]) > 0 && !this.lastCallDetails.equals(this.ratedCall);
        this.ratedCall = this.lastCallDetails;
        return(ret);
    }

    // The server's API makes the user; newuser is "name,password,display name".
    public boolean newUser(String newuser)
    {
        if (this.engine == null || newuser == null || newuser.trim().length() < 1) return(false);
        return(this.engine.apiRequest("apientry=newuser&user=" + SipEngine.urlEncode(newuser.trim())).equals("OK"));
    }

    // The Call-ID of the call after the given one, the first for "".
    public String nextCallId(String prev_callid)
    {
        if (this.callManager == null) return("");
        boolean found = prev_callid == null || prev_callid.length() < 1;
        for (SipEndpoint ep : this.callManager.snapshot())
        {
            if (ep.type == 4 || ep.state >= 15) continue;
            if (found) return(ep.callId);
            found = ep.callId.equals(prev_callid);
        }
        return("");
    }

    // Whether the server's API knows this phone's user.
    public boolean numExists()
    {
        if (this.engine == null) return(false);
        String user = this.apiUser();
        if (user.length() < 1) return(false);
        return(("," + this.engine.apiRequest("apientry=contactsexist&list=" + SipEngine.urlEncode(user)) + ",").contains("," + user + ":"));
    }

    // A WAV (16-bit mono PCM) or raw 8 kHz PCM file goes into the call in place of the mic; the recorder
    // sends PLAYREADY when it is through.
    public boolean playFile(String file_to_play, boolean flag)
    {
        if (this.engine == null || file_to_play == null || this.findCall(-1) == null) return(false);
        int[] rate = new int[1];
        byte[] data = this.loadSound(file_to_play, rate);
        if (data == null) return(false);
        synchronized (this.engine.playLock)
        {
            this.engine.playData = data;
            this.engine.playSampleRate = rate[0];
            this.engine.playCapacity = data.length;
            this.engine.playLength = data.length;
            this.engine.playPos = 0;
            this.engine.playMode = 3;
        }
        return(true);
    }

    // Asks the server's API which of the contacts are its users (task 5): the SERVERCONTACTS
    // notification and the engine's found and missing lists tell.
    public boolean pushContactlist(String ccontactlist)
    {
        if (this.engine == null || ccontactlist == null || ccontactlist.trim().length() < 1) return(false);
        this.engine.serverContactsQuery = ccontactlist.trim();
        new AsyncTaskThread(this.engine, 5, "apientry=contactsexist&list=" + SipEngine.urlEncode(ccontactlist.trim()));
        return(true);
    }

    public void putToLog(int level, String text)
    {
        if (this.engine != null) this.engine.log(level, text, false);
    }

    // Starts or stops recording the call on the line.
    public boolean record(int accountnum)
    {
        return(this.voiceRecord(4, 2, "", accountnum));
    }

    // Takes staged credentials and registers the global and the secondary accounts; starts the stack when needed.
    public boolean register()
    {
        if (this.engine == null || this.callManager == null) return(false);
        if (this.credentialsPending) this.reloadCredentials();
        if (this.runState < 1) this.start(3);
        return(this.callManager.startRegistration(5, null, -1, "", "api register"));
    }

    // With wait it returns whether the registration came through, waiting up to the 10 s answer timeout.
    public boolean registerAccount(String username, String password, String serveraddress, String proxy, String trunkid, boolean wait)
    {
        if (!this.setCredentials(username, password, serveraddress, proxy, "") || !this.register()) return(false);
        SipEndpoint ep = this.callManager.getMainEndpoint();
        for (int i = 0; wait && i < 120 && ep != null && ep.registerState == 0; i++) SipEngine.sleep(100);
        return(!wait || (ep != null && ep.registerState == 1));
    }

    // Registers the stored account the text names, or all of them.
    public boolean registerEx(String trunkidorleaveempty)
    {
        if (trunkidorleaveempty == null || trunkidorleaveempty.trim().length() < 1) return(this.register());
        AccountManager am = this.accounts();
        SipAccount sa = new SipAccount(this.engine);
        SipAccount found = am != null && sa.loadFromString(trunkidorleaveempty) ? am.find(sa, true) : null;
        return(found != null && this.callManager.startRegistration(5, found, -1, "", "api registerex"));
    }

    public boolean reject(int callorlineid)
    {
        SipEndpoint ep = this.findIncoming(callorlineid);
        return(ep != null && ep.rejectCall(486, "Busy Here"));
    }

    // 603 with the reason as its phrase.
    public boolean rejectEx(int callorlineid, String reason)
    {
        SipEndpoint ep = this.findIncoming(callorlineid);
        return(ep != null && ep.rejectCall(603, reason == null || reason.trim().length() < 1 ? "Decline" : reason.trim()));
    }

    // Takes the credentials SetCredentials(server, username, password) staged.
    public boolean reloadCredentials()
    {
        if (this.engine == null) return(false);
        if (!this.credentialsPending) return(true);
        this.credentialsPending = false;
        return(this.setCredentials(this.pendingUsername, this.pendingPassword, this.pendingServer, "", ""));
    }

    public boolean restart()
    {
        if (this.engine == null) return(false);
        // a stop still on its way (task 10 may not have run yet) ends first; then its flags fall, or they would hold back the new start's audio and threads
        for (long end = SipEngine.nowMillis() + 6000; this.engine.terminating && !this.engine.terminated && SipEngine.nowMillis() < end; ) SipEngine.sleep(20);
        this.engine.stopRequested = false;
        this.engine.terminating = false;
        this.engine.terminated = false;
        this.runState = 0;
        return(this.start(2));
    }

    // An RTP header extension of the profile eptype: the value (a number as one word, else its text) in every
    // packet of the call (ifexists 1) or of all calls; an empty value removes it.
    public boolean rtpHeaderExtension(int eptype, int ifexists, String uri)
    {
        SipEndpoint ep = ifexists == 1 ? this.findCall(-1) : null;
        if ((ifexists == 1 && ep == null) || uri == null) return(false);
        byte[] data = null;
        if (uri.length() > 0 && SipEngine.toInt(-1, uri) >= 0) data = java.nio.ByteBuffer.allocate(4).putInt(SipEngine.toInt(0, uri)).array();
        else if (uri.length() > 0) data = java.util.Arrays.copyOf(SipEngine.stringToBytes(uri), (uri.length() + 3) / 4 * 4);
        this.engine.rtpExtraHeaderProfile = eptype;
        if (ep != null) ep.rtpExtraHeader = data;
        else this.engine.rtpExtraHeader = data;
        return(true);
    }

    // RTPSTAT,quality,sent,received,lost packets,loss %: of the line, or the active call.
    public String rtpStat(int channel)
    {
        SipEndpoint ep = this.findCall(channel);
        if (ep == null) return("");
        long loss = ep.rtpReceived + ep.rtpLost < 1 ? 0 : ep.rtpLost * 100 / (ep.rtpReceived + ep.rtpLost);
        int quality = ep.rtpReceived < 1 ? 0 : loss < 1 ? 5 : loss < 3 ? 4 : loss < 8 ? 3 : loss < 15 ? 2 : 1;
        return("RTPSTAT," + Integer.toString(quality) + "," + Long.toString(ep.rtpSent) + "," + Long.toString(ep.rtpReceived) + "," + Long.toString(ep.rtpLost) + "," + Long.toString(loss));
    }

    public boolean saveFile(String filename, String content)
    {
        if (this.engine == null || filename == null || filename.length() < 1) return(false);
        this.engine.waitForWrite(this.engine.filePath(filename));
        return(this.engine.writeTextFile(content, filename, false));
    }

    public boolean saveFileRemote(String filename, String content)
    {
        if (this.engine == null || filename == null || filename.length() < 1) return(false);
        return(this.engine.httpRequest(this.apiFileUrl("savefile", filename), content).equals("OK"));
    }

    public void saveSettings()
    {
        if (this.engine != null) this.engine.saveSettings();
    }

    public boolean sendChat(int accountnum, String address, String ctype, String text, int notificationlevel)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getEndpoint(accountnum, false);
        if (ep == null || ep.type != 4) ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (ep == null || address == null || address.trim().length() < 1 || text == null) return(false);
        // the level is set before the answer can be read (onRequestDone reads it under the same lock)
        synchronized (ep)
        {
            SipMessage m = ep.sendRequest("MESSAGE", address, ctype == null || ctype.length() < 1 ? "text/plain;charset=UTF-8" : ctype, text, "");
            if (m != null) m.notificationLevel = notificationlevel;
            return(m != null);
        }
    }

    public boolean sendChatIsComposing(int accountnum, String address)
    {
        return(this.sendChat(accountnum, address, "application/im-iscomposing+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype><refresh>60</refresh></isComposing>", -1));
    }

    public boolean sendSipMessage(int accountnum, String address, String sip_text, String ctype, String timeout)
    {
        // a whole request goes to the registrar as it is (its answer comes back like a chat's); other text is a MESSAGE to the address
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        String raw = sip_text != null && sip_text.length() > 0 ? sip_text : address;
        SipMessage m = SipMessage.parse(raw == null ? "" : raw.replaceAll("(?<!\r)\n", "\r\n"));
        if (ep == null || m == null || m.statusCode > 0) return(m == null && this.sendChat(accountnum, address, ctype, sip_text, -1));
        ep.targetHost = ep.proxyHost.length() > 0 ? ep.proxyHost : ep.remoteHost;
        ep.targetPort = ep.proxyHost.length() > 0 ? ep.proxyPort : ep.remotePort;
        return(ep.sendTracked(m));
    }

    public boolean sendSms(int accountnum, String phonenumber, String ctype, String text, int notificationlevel)
    {
        return(this.sendChat(accountnum, phonenumber, ctype, text, notificationlevel));
    }

    public boolean sendUssd(int accountnum, String phonenumber, String ussdCode)
    {
        if (ussdCode == null) return(false);
        return(this.sendChat(accountnum, phonenumber, "application/vnd.3gpp.ussd+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ussd-data><language>en</language><ussd-string>" + ussdCode + "</ussd-string></ussd-data>", -1));
    }

    // Sets the account as the main one.
    public boolean setAccount(String acc)
    {
        return(this.setMainAccount(acc));
    }

    public boolean setAccountDetails(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat, int accounttype)
    {
        AccountManager am = this.accounts();
        SipAccount sa = am == null ? null : this.detailAccount(phonenumber, password, domain, proxy);
        if (sa == null || !am.switchMain(sa)) return(false);
        am.save();
        return(true);
    }

    // The recorder opens this device on its next start (AudioRecorder.openExEx).
    public boolean setAudioDevice(int lineidortrunkid, int outdir, String audiodevice)
    {
        if (this.engine == null || audiodevice == null) return(false);
        this.engine.audioDeviceName = audiodevice.trim();
        return(true);
    }

    public boolean setBlacklist(String number_list_with_commas)
    {
        if (this.engine == null || number_list_with_commas == null) return(false);
        this.engine.blacklist = DialogState.addToList("", number_list_with_commas);
        return(true);
    }

    public boolean setContact(String cnumber, String ccontactwpmight)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        if (c == null || ccontactwpmight == null) return(false);
        c.set(ccontactwpmight);
        c.update();
        return(true);
    }

    public boolean setContactName(String cnumber, String cname)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        if (c == null || cname == null) return(false);
        c.name = cname.trim();
        c.update();
        return(true);
    }

    public boolean setContactPhone(String cnumber, String ccpnum)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        if (c == null || ccpnum == null) return(false);
        c.phone = ccpnum.trim();
        c.update();
        return(true);
    }

    public boolean setContactSip(String cnumber, String csip)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        if (c == null || csip == null) return(false);
        c.sip = csip.trim();
        c.update();
        return(true);
    }

    public boolean setContactSpeedDial(String cnumber, String speeddial)
    {
        ContactEntry c = this.engine == null ? null : this.engine.findContact(cnumber);
        if (c == null || speeddial == null) return(false);
        c.speedDial = speeddial.trim();
        c.update();
        return(true);
    }

    public boolean setContacts(String ccontacts)
    {
        return(this.engine != null && ccontacts != null && ContactEntry.setAll(this.engine, ccontacts));
    }

    // Sets the global account's credentials; nothing is sent. With a from number, txt_username is the auth name.
    public boolean setCredentials(String txt_username, String txt_password, String login_server_port, String proxy, String fromnumber_uri)
    {
        if (this.engine == null) return(false);
        if (login_server_port != null && login_server_port.length() > 0) this.engine.setSetting("serveraddress", login_server_port, 0, false, true);
        if (proxy != null && proxy.length() > 0) this.engine.setSetting("proxyaddress", proxy, 0, false, true);
        this.username = txt_username == null ? "" : txt_username;
        this.authUsername = "";
        this.password = txt_password == null ? "" : txt_password;
        if (fromnumber_uri != null && fromnumber_uri.length() > 0)
        {
            this.authUsername = this.username;
            this.username = this.engine.userFromUri(fromnumber_uri, fromnumber_uri);
        }
        this.engine.setSetting("username", this.username, 0, false, true);
        this.engine.setSetting("sipusername", this.authUsername, 0, false, true);
        this.engine.setSetting("password", this.password, 0, false, true);
        return(true);
    }

    // The password is given as HA1, so it never leaves the app in clear.
    public boolean setCredentialsMd5(String server, String username, String md5, String realm)
    {
        if (this.engine == null) return(false);
        if (realm != null && realm.length() > 0) this.engine.setSetting("realm", realm, 0, false, true);
        this.passwordMd5 = md5 == null ? "" : md5.trim().toLowerCase();
        // the main line forgets its password (setToEp keeps it when the new one is empty), so it answers with the HA1
        SipEndpoint main = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (main != null) main.password = main.authPassword = "";
        return(this.setCredentials(username, "", server, "", ""));
    }

    // The line the calls without a line go to.
    public boolean setLine(int lineidortrunkid)
    {
        if (this.callManager == null || this.callManager.getEndpoint(lineidortrunkid, false) == null) return(false);
        this.activeLine = lineidortrunkid;
        this.engine.activeEndpoint = this.callManager.getEndpoint(lineidortrunkid, false);
        return(true);
    }

    // A line by its number, or the register line of the user the uri names.
    public boolean setLineEx(String fromnumber_uri_or_trunkid)
    {
        if (fromnumber_uri_or_trunkid == null) return(false);
        int line = SipEngine.toInt(-1, fromnumber_uri_or_trunkid.trim());
        if (line < 1)
        {
            SipEndpoint ep = this.findRegisterEndpoint(fromnumber_uri_or_trunkid, "");
            if (ep == null) return(false);
            line = ep.counter;
        }
        return(this.setLine(line));
    }

    public boolean setLineParameter(int channel, String name, String value, int accounttype)
    {
        if (this.engine == null) return(false);
        this.engine.setSetting("line" + Integer.toString(channel) + "_" + name, value, 0, false, false);
        return(true);
    }

    public boolean setMainAccount(String inparam)
    {
        AccountManager am = this.accounts();
        if (am == null) return(false);
        SipAccount sa = new SipAccount(this.engine);
        if (!sa.loadFromString(inparam) || !am.switchMain(sa)) return(false);
        am.save();
        return(true);
    }

    public boolean setParameter(String key, String value)
    {
        if (this.engine == null || key == null || key.trim().length() < 1) return(false);
        this.engine.setSetting(key.trim(), value, 0, false, true);
        return(true);
    }

    // Licence keys go to the licence check, which answers with the LICKEY notification.
    public boolean setParameters(String txtlicensekeys)
    {
        if (this.engine == null || txtlicensekeys == null || txtlicensekeys.trim().length() < 1) return(false);
        this.engine.checkLicense(txtlicensekeys.trim());
        return(false);
    }

    public boolean setPresenceStatus(String text)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (this.engine == null || ep == null || text == null) return(false);
        this.engine.presenceStatus = text;
        int status = com.lanmelio.jvoip.SIPNotification.Presence.StringToPresence(text, "");
        String entity = ep.toSipUri(ep.callerName);
        String pidf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + entity + "\"><tuple id=\"jvoip\"><status><basic>"
            + (status == 1 || status == 7 ? "closed" : "open") + "</basic></status><note>" + text + "</note></tuple></presence>";
        return(ep.publish(entity, pidf, 3600));
    }

    public boolean setPushNotifications(int account, String notID, String lang, String ph, int numintdot)
    {
        // kept in the settings; the next REGISTER of the lines carries them
        if (this.engine == null || notID == null) return(false);
        this.engine.setSetting("pushid", notID.trim(), numintdot, true, false);
        this.engine.setSetting("pushlang", lang == null ? "" : lang.trim(), numintdot, true, false);
        this.engine.setSetting("pushph", ph == null ? "" : ph.trim(), numintdot, true, false);
        if (this.callManager != null && this.engine.isRegistered()) this.callManager.startRegistration(5, null, -1, "", "push");
        return(true);
    }

    // A line added to the SDP we send (a field of the same name is replaced); mode 0 removes it.
    public boolean setSdpField(int lineidortrunkid, int mode, String sdpfieldid)
    {
        if (sdpfieldid == null || sdpfieldid.indexOf('=') != 1) return(false);
        String name = sdpfieldid.replaceAll("^(a=[^:]*|.=).*$", "$1");
        SipEndpoint ep = lineidortrunkid > 0 ? this.findCall(lineidortrunkid) : null;
        if (lineidortrunkid > 0 && ep == null) return(false);
        String fields = DialogState.removeLines(ep != null ? ep.sdpFields : this.sdpFields, name) + (mode == 0 ? "" : sdpfieldid.trim() + "\r\n");
        if (ep != null) ep.sdpFields = fields;
        else this.sdpFields = fields;
        return(true);
    }

    // A header ("Name: value") on the call's requests, or on the next calls' for a line below 1; a name
    // without value removes it, an empty text removes all.
    public boolean setSipHeader(int lineidortrunkid, String header)
    {
        if (header == null || (header.trim().length() > 0 && header.indexOf(':') < 1)) return(false);
        SipEndpoint ep = lineidortrunkid > 0 ? this.findCall(lineidortrunkid) : null;
        if (lineidortrunkid > 0 && ep == null) return(false);
        String name = header.indexOf(':') > 0 ? header.substring(0, header.indexOf(':')).trim() + ":" : "";
        String headers = header.trim().length() < 1 ? "" : DialogState.removeLines(ep != null ? ep.sipHeaders : this.sipHeaders, name);
        if (header.substring(header.indexOf(':') + 1).trim().length() > 0) headers += header.trim() + "\r\n";
        if (ep != null) ep.sipHeaders = headers;
        else this.sipHeaders = headers;
        return(true);
    }

    // speakerMode 2 is the loudspeaker, 1 the earpiece.
    public boolean setSpeakerMode(boolean onoff)
    {
        android.media.AudioManager am = this.engine == null ? null : (android.media.AudioManager) this.engine.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return(false);
        am.setSpeakerphoneOn(onoff);
        this.engine.speakerMode = onoff ? 2 : 1;
        return(true);
    }

    // Another Wi-Fi network: the lines register again.
    public boolean setSsid(String ssid)
    {
        if (ssid == null || ssid.equals(this.ssid)) return(ssid != null);
        boolean changed = this.ssid.length() > 0;
        this.ssid = ssid;
        if (changed) this.checkConnection();
        return(true);
    }

    // The User-to-User header (RFC 7433) on the call's requests; where it goes is not told apart.
    public boolean setUui(int accountnum, int where, String value)
    {
        return(value != null && this.setSipHeader(accountnum, "User-to-User: " + value.trim()));
    }

    // Levels are 0..100. Direction 0 is the mic gain in the recorder (50 leaves it as it is), else the
    // call stream's volume.
    public boolean setVolume(int direction, int level, int lineid)
    {
        if (this.engine == null || level < 0 || level > 100) return(false);
        if (direction == 0)
        {
            this.engine.volumeIn = level / 50.0F;
            SipEndpoint ep = this.findCall(lineid < 0 ? -1 : lineid);
            if (ep != null) ep.inputGain = this.engine.volumeIn;
            return(true);
        }
        android.media.AudioManager am = (android.media.AudioManager) this.engine.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return(false);
        am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, Math.round(level * am.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL) / 100.0F), 0);
        return(true);
    }

    public boolean setWhitelist(String number_list_with_commas)
    {
        if (this.engine == null || number_list_with_commas == null) return(false);
        this.engine.whitelist = DialogState.addToList("", number_list_with_commas);
        return(true);
    }

    // 1 after a fatal error of the engine: the app should start the stack again.
    public int shouldReset()
    {
        return(this.engine != null && this.engine.hasFatalError() ? 1 : 0);
    }

    public boolean shouldResetBeforeCall()
    {
        return(this.engine == null || this.runState != 2 || this.engine.hasFatalError());
    }

    public boolean startStack()
    {
        return(this.start(1));
    }

    // 8 kHz PCM added to what the recorder still has to send in place of the mic; streaming is licensed, as StreamSoundStream checks.
    public boolean streamSoundBuff(int mode, int lineid, byte[] buffer, int length)
    {
        if (this.engine == null || SipEngine.streamingLicensed < 1 || buffer == null || length < 1) return(false);
        synchronized (this.engine.playLock)
        {
            byte[] rest = this.engine.playData == null ? new byte[0] : java.util.Arrays.copyOfRange(this.engine.playData, Math.min(this.engine.playPos, this.engine.playLength), this.engine.playLength);
            byte[] data = java.util.Arrays.copyOf(rest, rest.length + Math.min(length, buffer.length));
            System.arraycopy(buffer, 0, data, rest.length, data.length - rest.length);
            this.engine.playData = data;
            this.engine.playSampleRate = 8000;
            this.engine.playCapacity = data.length;
            this.engine.playLength = data.length;
            this.engine.playPos = 0;
            this.engine.playMode = mode > 1 ? mode : 2;
        }
        return(true);
    }

    // The engine answers: its settings and log work.
    public boolean test()
    {
        return(this.engine != null && this.engine.context != null);
    }

    public String testEcho(String param)
    {
        return(param);
    }

    // To the number (blind), or without one into the other call (otherLine, or -2 any other).
    public boolean transfer(int line, int otherLine, String number)
    {
        SipEndpoint ep = this.findCall(line);
        if (ep == null) return(false);
        if (number != null && number.trim().length() > 0)
        {
            String uri = number.trim().toLowerCase().startsWith("sip:") ? number.trim() : "sip:" + number.trim();
            return(ep.transferCall(uri.indexOf('@') < 0 ? uri + "@" + this.engine.getHost(ep.serverAddress) : uri, null));
        }
        for (SipEndpoint other : this.callManager.snapshot())
        {
            if (other != ep && other.type != 4 && other.state >= 12 && other.state < 15 && (otherLine < 1 || other.counter == otherLine)) return(ep.transferCall("", other));
        }
        return(false);
    }

    // Unregisters every register line, or those of the user uri names.
    public boolean unregister(String uri, int line1, String text2, int line2, int line3)
    {
        if (this.callManager == null) return(false);
        String user = uri == null || uri.length() < 1 ? "" : this.engine.userFromUri(uri, uri);
        boolean ret = false;
        for (SipEndpoint ep : this.callManager.snapshot())
        {
            if (ep.type == 4 && ep.registerState <= 1 && (user.length() < 1 || user.equalsIgnoreCase(ep.callerName)) && ep.sendRegister(0, "api unregister")) ret = true;
        }
        return(ret);
    }

    // Ends every subscription of the register lines (SUBSCRIBE with Expires: 0 in its dialog), and so its renewal; true when one was ended.
    public boolean unsubscribe()
    {
        if (this.callManager == null) return(false);
        boolean ret = false;
        for (SipEndpoint ep : this.callManager.snapshot())
        {
            if (ep.type != 4) continue;
            java.util.List<String> keys;
            synchronized (ep.subscriptions)
            {
                keys = new java.util.ArrayList<String>(ep.subscriptions.keySet());
            }
            // the keys are "event uri"
            for (String key : keys) if (ep.subscribe(key.substring(0, key.indexOf(' ')), "", key.substring(key.indexOf(' ') + 1), 0)) ret = true;
        }
        return(ret);
    }

    // Each waiting recording goes to the upload url in its own FtpUploadThread; the file stays.
    public boolean uploadRecFiles()
    {
        if (this.engine == null || this.engine.pendingUploads.length() < 1) return(false);
        String[] parts = this.engine.pendingUploads.split(",");
        this.engine.pendingUploads = "";
        for (int i = 0; i + 1 < parts.length; i += 2) new FtpUploadThread(parts[i + 1], parts[i], this.engine, 3, true, false).start();
        return(true);
    }

    // Turns voice activity detection on (it runs on the call's sent and received audio) and tells its state.
    public String vad(boolean flag)
    {
        return(this.vadForLine(-1));
    }

    // VAD,line: .. local_vad: .. local_avg: .. local_max: .. local_speaking: .. remote_vad: ..: the levels so far.
    public String vadForLine(int ch)
    {
        if (this.engine.vadMode < 1) this.engine.vadMode = 1;
        SipEndpoint ep = this.findCall(ch);
        SipEngine e = this.engine;
        VoiceActivityDetector remote = ep == null || ep.audioPlayer == null ? null : ep.audioPlayer.vad;
        return("VAD,line: " + Integer.toString(ep == null ? ch : ep.counter) + " local_vad: " + SipEngine.boolToString(e.inLevelSeen) + " local_avg: " + Long.toString(e.inLevelCount < 1 ? -1 : e.inLevelSum / e.inLevelCount)
            + " local_max: " + Integer.toString(e.inLevelPeak) + " local_speaking: " + SipEngine.boolToString(ep != null && ep.voiceDetector != null && ep.voiceDetector.isTalking()) + " remote_vad: " + SipEngine.boolToString(e.outLevelSeen)
            + " remote_avg: " + Long.toString(e.outLevelCount < 1 ? -1 : e.outLevelSum / e.outLevelCount) + " remote_max: " + Integer.toString(e.outLevelPeak) + " remote_speaking: " + SipEngine.boolToString(remote != null && remote.isTalking()));
    }

    // accountnum: 0 stops, 1 starts, other values toggle. mode, when the recording ends: 0 keeps the file,
    // 1 also lists it for RecFiles_Upload, 2 uploads it (and removes it) when an upload url is set, else lists it.
    public boolean voiceRecord(int accountnum, int mode, String filename, int lineid)
    {
        if (this.engine == null) return(false);
        VoiceRecording rec = this.engine.voiceRecorder;
        boolean start = accountnum == 1 || (accountnum != 0 && !rec.isActive());
        if (!start)
        {
            if (!rec.stop()) return(false);
            SipEndpoint ep = rec.endpoint;
            if (ep != null) ep.recordVoice = 0;
            String callid = ep == null ? "" : ep.callId;
            String name = SipEngine.toUploadFileName(rec.path);
            this.engine.notifyEvent(229, "VREC," + (ep == null ? "-1" : SipEngine.intToString(ep.counter)) + ",3,1," + SipEngine.escapeField(rec.path) + ",saved,USER," + callid);
            if (rec.uploadMode == 2 && (this.engine.uploadUrl.length() > 0 || this.engine.primaryUploadUrl.length() > 0 || this.engine.serverConfigLevel >= 2))
            {
                String me = ep == null ? "" : ep.callerName;
                String peer = ep == null ? "" : ep.calledNumber;
                boolean out = ep == null || ep.direction == 1;
                new FtpUploadThread(rec.path, name, this.engine, 2, callid, this.username, out ? me : peer, out ? peer : me).start();
            }
            else if (rec.uploadMode >= 1) this.engine.pendingUploads += (name + "," + rec.path + ",");
            return(true);
        }
        SipEndpoint ep = this.findCall(lineid);
        if (ep == null || rec.isActive()) return(false);
        if (filename == null || filename.length() < 1) filename = "rec_" + SipEngine.dateTimeString() + "_" + SipEngine.intToString(ep.counter) + ".wav";
        String path = this.engine.filePath(filename);
        if (!rec.start(path)) return(false);
        rec.endpoint = ep;
        ep.recordVoice = 1;
        rec.uploadMode = mode;
        this.engine.lastRecFileName = path;
        this.engine.lastRecordFile = path;
        return(true);
    }

    // Waits up to the given milliseconds for the stack to stop.
    public boolean waitFor(int min_callcount_to_exit)
    {
        long end = SipEngine.nowMillis() + min_callcount_to_exit;
        while (this.runState < 8 && SipEngine.nowMillis() < end) SipEngine.sleep(20);
        return(this.runState >= 8);
    }

    public void hangupAll()
    {
    }

    public ApiServer apiServer = null;

    // The user the server's API knows this phone as.
    private String apiUser()
    {
        return(this.username.length() > 0 ? this.username : this.engine.getSipUserName(true));
    }

    private String apiFileUrl(String entry, String filename)
    {
        return(this.engine.apiUrl("apientry=" + entry + "&authid=" + SipEngine.urlEncode(this.apiUser()) + "&filename=" + SipEngine.urlEncode(filename)));
    }

    // The comma list with the numbers or uris added that it does not name yet.
    public static String addToList(String list, String add)
    {
        for (String s : add.split(","))
        {
            if (s.trim().length() > 0 && !SipEngine.isListed(list, s.trim())) list = list.length() > 0 ? list + "," + s.trim() : s.trim();
        }
        return(list);
    }

    // the TLS settings TlsTransportThread reads
    public String credential = "";
    public String primaryHost = "";
    public int primaryPort = 0;
    public String secondaryHost = "";
    public int secondaryPort = 0;

    // the headers and SDP lines SetSIPHeader/SetSDPField gave for the next calls; the last call a rating was asked for
    public String sipHeaders = "";
    public String sdpFields = "";
    public String ratedCall = "";

    // The CRLF lines without those that start with the name.
    public static String removeLines(String lines, String name)
    {
        String ret = "";
        for (String line : lines.split("\r\n")) if (line.length() > 0 && (name.length() < 1 || !line.toLowerCase().startsWith(name.toLowerCase()))) ret += line + "\r\n";
        return(ret);
    }

    // The 16-bit mono PCM of a WAV (its rate in rate[0]) or of a raw 8 kHz file; null when it cannot be read.
    public byte[] loadSound(String file, int[] rate)
    {
        byte[] data;
        try
        {
            java.io.FileInputStream in = new java.io.FileInputStream(this.engine.filePath(file));
            try { data = SipEngine.readStream(in); } finally { in.close(); }
        }
        catch (Throwable e)
        {
            this.engine.logException(3, "loadSound " + file, e);
            return(null);
        }
        rate[0] = 8000;
        if (data.length <= 44 || !new String(data, 0, 4).equals("RIFF")) return(data);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        rate[0] = b.getInt(24);
        // the chunks after the header, up to "data"
        int pos;
        for (pos = 12; pos + 8 <= data.length && !new String(data, pos, 4).equals("data"); pos += 8 + b.getInt(pos + 4)) { }
        if (pos + 8 > data.length) return(null);
        return(java.util.Arrays.copyOfRange(data, pos + 8, pos + 8 + Math.min(b.getInt(pos + 4), data.length - pos - 8)));
    }

    // the sound PlaySound plays on this phone, and the ringtone StartRing asks for
    public Thread soundThread = null;
    public android.media.Ringtone ringtone = null;
    public boolean ringing = false;

    // The SIP loop's turn for sounds: the queued PlaySound (mode 0 stops), the ringtone, and Bluetooth SCO as SetBluetooth left it (8 asked for, 10 on, 4 off).
    public void tickSounds()
    {
        if (this.playSoundPending)
        {
            if (this.soundThread != null) this.soundThread.interrupt();
            this.soundThread = null;
            if (this.playSoundMode != 0) this.startSound(this.playSoundFile, this.playSoundLoop, this.playSoundLine);
            this.playSoundPending = false;
        }
        boolean ring = this.engine.ringRequested == 1 && !this.engine.ringDisabled && android.os.SystemClock.elapsedRealtime() >= this.engine.ringBlockedUntil;
        if (ring != this.ringing)
        {
            this.ringing = ring;
            try
            {
                if (ring) this.ringtone = android.media.RingtoneManager.getRingtone(this.context, android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE));
                if (this.ringtone != null && ring) this.ringtone.play();
                else if (this.ringtone != null) this.ringtone.stop();
            }
            catch (Throwable e)
            {
                this.engine.logException(3, "ringtone", e);
            }
            if (!ring) this.ringtone = null;
            // task 18 keeps the ring state
            AsyncTaskThread task = new AsyncTaskThread(this.engine);
            task.taskType = 18;
            task.playback = ring;
            task.start();
        }
        android.media.AudioManager am = (android.media.AudioManager) this.engine.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && this.engine.bluetoothState == 8)
        {
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            this.engine.bluetoothState = 10;
        }
        else if (am != null && this.engine.bluetoothState == 4 && am.isBluetoothScoOn())
        {
            am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
        }
    }

    // Plays the file through an AudioTrack (the voice stream while a call is on) and sends PLAYREADY when it is through.
    public void startSound(String file, final boolean loop, int line)
    {
        final int[] rate = new int[1];
        final byte[] pcm = file == null ? null : this.loadSound(file, rate);
        if (pcm == null || pcm.length < 2) return;
        final SipEndpoint ep = this.findCall(line);
        final SipEngine engine = this.engine;
        this.soundThread = new Thread("PlaySound")
        {
            public void run()
            {
                android.media.AudioTrack track = null;
                try
                {
                    int size = Math.max(android.media.AudioTrack.getMinBufferSize(rate[0], android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT), 3200);
                    track = new android.media.AudioTrack(ep == null ? android.media.AudioManager.STREAM_MUSIC : android.media.AudioManager.STREAM_VOICE_CALL, rate[0], android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, size, android.media.AudioTrack.MODE_STREAM);
                    track.play();
                    do
                    {
                        for (int pos = 0; pos < pcm.length && !this.isInterrupted(); pos += 3200) track.write(pcm, pos, Math.min(3200, pcm.length - pos));
                    }
                    while (loop && !this.isInterrupted());
                }
                catch (Throwable e)
                {
                    engine.logException(3, "PlaySound", e);
                }
                if (track != null) track.release();
                if (!this.isInterrupted()) engine.notifyEvent(213, ep == null ? "PLAYREADY,null,global" : "PLAYREADY," + SipEngine.intToString(ep.counter) + "," + ep.callId3);
            }
        };
        this.soundThread.setDaemon(true);
        this.soundThread.start();
    }
}
