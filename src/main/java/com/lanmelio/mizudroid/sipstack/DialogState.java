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
        this.runState = 2;
        this.engine.engineState = 2;
        return(true);
    }

    public int selectedLine = -1;
    public int pendingLine = -1;

    public boolean accept(int line1, int line2, int line3, int line4, int line5)
    {
        return(false);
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
        return(false);
    }

    public boolean addContact(String ccontact)
    {
        return(false);
    }

    public boolean addToBlacklist(String sipuri)
    {
        return(false);
    }

    public boolean addToWhitelist(String sipuri)
    {
        return(false);
    }

    public boolean call(int line1, String text1, int line2, int line3, int line4, String text2)
    {
        return(false);
    }

    public int callIdToLine(String callid)
    {
        return(-1);
    }

    public int canShowLicKeyUserInput()
    {
        return(-1);
    }

    public boolean capabilityRequest(String trunkid, String address)
    {
        return(false);
    }

    public boolean checkBlf(String list)
    {
        return(false);
    }

    public boolean checkConnection()
    {
        return(false);
    }

    public boolean checkPresence(String number)
    {
        return(false);
    }

    public boolean checkVoicemail(int channel)
    {
        return(false);
    }

    public boolean clearRecFiles()
    {
        return(false);
    }

    public boolean clearSettings()
    {
        return(this.delSettings(1));
    }

    public boolean conference(int accountnum, String accountnum_or_ipaddress, boolean insertOneIsSrvSpec, int accounttype)
    {
        return(false);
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
        return(false);
    }

    // Mode 1 and above also forget the accounts.
    public boolean delSettings(int mode)
    {
        if (this.engine == null) return(false);
        this.engine.clearSettings();
        if (mode >= 1 && this.engine.accountManager != null) this.engine.accountManager.clear();
        return(true);
    }

    public boolean deleteRecFiles()
    {
        return(false);
    }

    public boolean disableBlf(String blf_to_disable)
    {
        return(false);
    }

    public boolean dtmf(int accountnum, String dtmfchars)
    {
        return(false);
    }

    public boolean ed137Ptt(int pttflag, int direction, int tone, String text)
    {
        return(false);
    }

    public boolean forward(int lineid, String number)
    {
        return(false);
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

    public int getAccountRegState(String fromnumber_uri, String login_server_port, String proxy, String trunkid, boolean flag)
    {
        return(-1);
    }

    public String getAccountRegStateString(String fromnumber_uri, String login_server_port, String proxy, String trunkid, boolean flag)
    {
        return("");
    }

    public Context getAppContext()
    {
        return(this.context);
    }

    public String getAudioDevice(int lineidortrunkid)
    {
        return("");
    }

    public String getCallerId(int accountnum, int accounttype)
    {
        return("");
    }

    public String getConfigHash()
    {
        if (this.engine == null) return("");
        return(this.engine.getConfigHash());
    }

    public String getContact(String cnumber)
    {
        return("");
    }

    public String getContactName(String cnumber)
    {
        return("");
    }

    public String getContactPhone(String cnumber)
    {
        return("");
    }

    public String getContactPresence(String cnumber)
    {
        return("");
    }

    public String getContactPresenceStr(String cnumber)
    {
        return("");
    }

    public String getContactSip(String cnumber)
    {
        return("");
    }

    public String getContactSpeedDial(String cnumber)
    {
        return("");
    }

    public String getContacts()
    {
        return("");
    }

    public String getDiscReasonText(String notificationheader)
    {
        return("");
    }

    public String getGlobalStatus()
    {
        return("");
    }

    public String getIncomingDisplay(int accountnum)
    {
        return("");
    }

    public String getLastCallDetails()
    {
        return("");
    }

    public String getLastRecSipMessage(String sipmsgid)
    {
        return("");
    }

    public int getLine()
    {
        return(-1);
    }

    public String getLineDetails(int channel)
    {
        return("");
    }

    public String getLineParameter(int channel, String name)
    {
        if (this.engine == null) return("");
        return(this.engine.getSetting("line" + Integer.toString(channel) + "_" + name, "", false));
    }

    public int getLineStatus(int lineidortrunkid)
    {
        return(-1);
    }

    public String getLineStatusText(int lineidortrunkid)
    {
        return("");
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

    public byte[] getMedia(int line)
    {
        return(null);
    }

    public String getMySipUri(boolean full)
    {
        return("");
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

    public String getSdpField(int lineidortrunkid, String sdpfieldid)
    {
        return("");
    }

    public String getSipHeader(int lineidortrunkid, String headername)
    {
        return("");
    }

    public String getSipMessage(int lineidortrunkid, int ismine, int parseheaders)
    {
        return("");
    }

    public String getStatus(int accountnum, int isencrypted)
    {
        return("");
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
        return(-1);
    }

    public boolean hangup(int accountnum, String hangupreason)
    {
        return(false);
    }

    public boolean hasIncomingVideo()
    {
        return(false);
    }

    public boolean hold(int accountnum, boolean onOff)
    {
        return(false);
    }

    public boolean holdChange(int accountnum)
    {
        return(false);
    }

    public String httpGet(String url)
    {
        return("");
    }

    public boolean httpKeepAlive()
    {
        return(false);
    }

    public boolean httpPost(String url, String body)
    {
        return(false);
    }

    public String httpReq(String url, String body)
    {
        return("");
    }

    public boolean httpReqAsync(String url, String body)
    {
        return(false);
    }

    public boolean ignore(int accountnum)
    {
        return(false);
    }

    public boolean info(int accountnum, String dtmfchars)
    {
        return(false);
    }

    public boolean isAcceptInProgress()
    {
        return(false);
    }

    public int isEncrypted()
    {
        return(-1);
    }

    public int isInCall()
    {
        return(-1);
    }

    public int isMuted(int accountnum, boolean flag)
    {
        return(-1);
    }

    public int isOnHold(int accountnum, boolean flag)
    {
        return(-1);
    }

    public String lineToCallId(int linenum)
    {
        return("");
    }

    public String listAccounts(int accounttype, String filter, boolean details, String separator)
    {
        AccountManager am = this.accounts();
        if (am == null) return("");
        return(am.formatAccounts(accounttype, filter, details, separator));
    }

    public String loadFile(String filename)
    {
        return("");
    }

    public boolean loadFileRemote(String filename)
    {
        return(false);
    }

    public String loadFileRemoteSync(String filename)
    {
        return("");
    }

    // The stop is on its way: nothing new is started from here on.
    public void mightStop()
    {
        if (this.runState < 7) this.runState = 7;
    }

    public boolean mute(int accountnum, int mode, boolean dir)
    {
        return(false);
    }

    public boolean natKeepAlive(String hostip)
    {
        return(false);
    }

    public boolean needRatingRequest()
    {
        return(false);
    }

    public boolean newUser(String newuser)
    {
        return(false);
    }

    public String nextCallId(String prev_callid)
    {
        return("");
    }

    public boolean numExists()
    {
        return(false);
    }

    public boolean playFile(String file_to_play, boolean flag)
    {
        return(false);
    }

    public boolean pushContactlist(String ccontactlist)
    {
        return(false);
    }

    public void putToLog(int level, String text)
    {
        if (this.engine != null) this.engine.log(level, text, false);
    }

    public boolean record(int accountnum)
    {
        return(false);
    }

    public boolean register()
    {
        return(false);
    }

    public boolean registerAccount(String username, String password, String serveraddress, String proxy, String trunkid, boolean wait)
    {
        return(false);
    }

    public boolean registerEx(String trunkidorleaveempty)
    {
        return(false);
    }

    public boolean reject(int callorlineid)
    {
        return(false);
    }

    public boolean rejectEx(int callorlineid, String reason)
    {
        return(false);
    }

    public boolean reloadCredentials()
    {
        return(false);
    }

    public boolean restart()
    {
        if (this.engine == null) return(false);
        this.runState = 0;
        return(this.start(2));
    }

    public boolean rtpHeaderExtension(int eptype, int ifexists, String uri)
    {
        return(false);
    }

    public String rtpStat(int channel)
    {
        return("");
    }

    public boolean saveFile(String filename, String content)
    {
        return(false);
    }

    public boolean saveFileRemote(String filename, String content)
    {
        return(false);
    }

    public void saveSettings()
    {
        if (this.engine != null) this.engine.saveSettings();
    }

    public boolean sendChat(int accountnum, String address, String ctype, String text, int notificationlevel)
    {
        return(false);
    }

    public boolean sendChatIsComposing(int accountnum, String address)
    {
        return(false);
    }

    public boolean sendSipMessage(int accountnum, String address, String sip_text, String ctype, String timeout)
    {
        return(false);
    }

    public boolean sendSms(int accountnum, String phonenumber, String ctype, String text, int notificationlevel)
    {
        return(false);
    }

    public boolean sendUssd(int accountnum, String phonenumber, String ussdCode)
    {
        return(false);
    }

    // Sets the account as the main one.
    public boolean setAccount(String acc)
    {
        return(this.setMainAccount(acc));
    }

    public boolean setAccountDetails(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat, int accounttype)
    {
        return(false);
    }

    public boolean setAudioDevice(int lineidortrunkid, int outdir, String audiodevice)
    {
        return(false);
    }

    public boolean setBlacklist(String number_list_with_commas)
    {
        return(false);
    }

    public boolean setContact(String cnumber, String ccontactwpmight)
    {
        return(false);
    }

    public boolean setContactName(String cnumber, String cname)
    {
        return(false);
    }

    public boolean setContactPhone(String cnumber, String ccpnum)
    {
        return(false);
    }

    public boolean setContactSip(String cnumber, String csip)
    {
        return(false);
    }

    public boolean setContactSpeedDial(String cnumber, String speeddial)
    {
        return(false);
    }

    public boolean setContacts(String ccontacts)
    {
        return(false);
    }

    public boolean setCredentials(String txt_username, String txt_password, String login_server_port, String proxy, String fromnumber_uri)
    {
        return(false);
    }

    public boolean setCredentialsMd5(String server, String username, String md5, String realm)
    {
        return(false);
    }

    public boolean setLine(int lineidortrunkid)
    {
        return(false);
    }

    public boolean setLineEx(String fromnumber_uri_or_trunkid)
    {
        return(false);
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
        return(false);
    }

    public boolean setPushNotifications(int account, String notID, String lang, String ph, int numintdot)
    {
        return(false);
    }

    public boolean setSdpField(int lineidortrunkid, int mode, String sdpfieldid)
    {
        return(false);
    }

    public boolean setSipHeader(int lineidortrunkid, String header)
    {
        return(false);
    }

    public boolean setSpeakerMode(boolean onoff)
    {
        return(false);
    }

    public boolean setSsid(String ssid)
    {
        return(false);
    }

    public boolean setUui(int accountnum, int where, String value)
    {
        return(false);
    }

    public boolean setVolume(int direction, int level, int lineid)
    {
        return(false);
    }

    public boolean setWhitelist(String number_list_with_commas)
    {
        return(false);
    }

    public int shouldReset()
    {
        return(-1);
    }

    public boolean shouldResetBeforeCall()
    {
        return(false);
    }

    public boolean startStack()
    {
        return(this.start(1));
    }

    public boolean streamSoundBuff(int mode, int lineid, byte[] buffer, int length)
    {
        return(false);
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

    public boolean transfer(int line1, int line2, String text)
    {
        return(false);
    }

    public boolean unregister(String text1, int line1, String text2, int line2, int line3)
    {
        return(false);
    }

    public boolean unsubscribe()
    {
        return(false);
    }

    public boolean uploadRecFiles()
    {
        return(false);
    }

    public String vad(boolean flag)
    {
        return("");
    }

    public String vadForLine(int ch)
    {
        return("");
    }

    public boolean voiceRecord(int accountnum, int mode, String filename, int lineid)
    {
        return(false);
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
}
