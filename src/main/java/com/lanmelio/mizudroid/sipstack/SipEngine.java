package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanmelio.jvoip.SIPNotification;
import com.lanmelio.jvoip.SIPNotificationListener;
import com.lanmelio.jvoip.SipStack;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The process-wide engine: settings, logging, text helpers and the shared state that the stack's
 * threads and the API read and write.
 */
public final class SipEngine
{
    public static SipEngine instance = null;

    // settings shared by every part of the stack
    public static String globalServer = "";
    public static String proxyAddress = "";
    // TLS and WSS are offered only from platform level 40 on
    public static int platformLevel = 40;
    public static int chatFieldLevel = 0;
    public static int accountSwitchMode = 0;
    public static int accountEventMode = 1;
    public static int startMode = 0;
    public static boolean longAccountCheck = false;
    public static String version = "1.0";
    public static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    public Context context = null;
    public DialogState userAgent = null;
    public SipAccount sipConfig = null;
    public AccountManager accountManager = null;
    public CallManager callManager = null;
    public Mediaench mediaench = null;

    public int logLevel = 1;
    public int eventLogLevel = 1;
    public int apiLogMode = 0;
    public List<String> apiLogs = new ArrayList<String>();
    public StringBuilder notificationBuffer = null;
    public String platformInfo = "Android " + android.os.Build.VERSION.RELEASE;

    // 0 not started, 1 starting, 2 started
    public int engineState = 0;
    public boolean autoRegister = true;
    public boolean delayedRegister = false;
    public boolean registerGlobal = false;
    public boolean globalAccountSet = false;
    public int registerReason = 0;
    public int defaultTransport = -1;
    public int transportHint = -1;
    public int transport = -1;
    public String realm = "";
    public long registerInterval = 3600;
    public String serverAddress = "";
    public String password = "";

    public String extraAccounts = "";
    public int extraAccountsState = 0;
    public String lastMainAccount = "";
    public long lastAccountCheck = 0;
    public int lastError = 0;
    public int regLayer = 0;
    public long layerCheckTime = 0;
    public boolean recalcLayer = false;
    public boolean layerChanged = false;
    public long layerChangeTime = 0;
    public long firstLayerChangeTime = 0;
    public boolean layerLocked = false;

    // audio level statistics kept by the voice activity detector
    public int activeCalls = 0;
    public int pendingCalls = 0;
    public long inLevelSum = 0;
    public int inLevelCount = 0;
    public int inLevelPeak = 0;
    public boolean inLevelSeen = false;
    public long outLevelSum = 0;
    public int outLevelCount = 0;
    public int outLevelPeak = 0;
    public boolean outLevelSeen = false;

    private final HashMap<String, String> settings = new HashMap<String, String>();

    // A bare engine for the parsing helpers; it neither starts nor registers anything.
    public static SipEngine create()
    {
        if (instance != null) return(instance);
        return(new SipEngine());
    }

    // The engine of a SipStack: it becomes the process-wide instance and joins the stack's phone.
    public static SipEngine create(Context context, SipStack stack)
    {
        SipEngine e = new SipEngine();
        instance = e;
        e.context = context;
        e.callManager = new CallManager(e);
        if (context != null)
        {
            e.workdir = SipEngine.normalizePath(context.getFilesDir().getAbsolutePath());
            java.io.File ext = context.getExternalFilesDir(null);
            if (ext != null) e.altWorkdir = SipEngine.normalizePath(ext.getAbsolutePath());
        }
        if (stack != null) e.userAgent = stack.GetPhone();
        if (e.userAgent != null)
        {
            e.userAgent.engine = e;
            e.userAgent.callManager = e.callManager;
            e.userAgent.applyInitLevel();
        }
        e.applySettings();
        new AccountManager(e);
        return(e);
    }

    public static SipEngine getInstance()
    {
        if (instance == null) instance = new SipEngine();
        return(instance);
    }

    // ---- logging

    public void log(int level, String msg, boolean force)
    {
        if (!force && level > this.logLevel) return;
        if (msg == null) msg = "";
        if (level <= 1 || msg.startsWith("ERROR")) Log.e("jvoip", msg);
        else if (msg.startsWith("WARNING")) Log.w("jvoip", msg);
        else Log.i("jvoip", msg);
        if (this.apiLogMode >= 1 && this.apiLogs != null)
        {
            synchronized (this.apiLogs)
            {
                this.apiLogs.add(msg);
            }
        }
    }

    public void logWarning(String msg)
    {
        this.log(2, msg, false);
    }

    public void logError(int level, String msg, Throwable e)
    {
        this.log(level, "ERROR, " + msg + " " + (e == null ? "" : e.toString()), false);
    }

    public void logException(int level, String msg, Throwable e)
    {
        this.log(level, "ERROR, catch on " + msg + " " + (e == null ? "" : Log.getStackTraceString(e)), false);
    }

    public static void logError(String msg, Throwable e)
    {
        Log.e("jvoip", "ERROR, " + msg, e);
    }

    // True while a call carries audio.
    public boolean hasActiveMedia()
    {
        return(this.activeCalls > 0);
    }

    // ---- notifications

    public void notifyEvent(int tag, String line)
    {
        if (this.logLevel >= 5) this.log(5, "EVENT, notify " + line, false);
        if (this.notificationType == 4 && this.notificationListeners != null && this.notificationListeners.size() > 0)
        {
            SIPNotification n = this.parseNotification(line);
            if (n != null)
            {
                for (SIPNotificationListener l : new ArrayList<SIPNotificationListener>(this.notificationListeners)) l.OnNotification(n);
                return;
            }
        }
        if (this.notificationBuffer == null) this.notificationBuffer = new StringBuilder();
        synchronized (this.notificationBuffer)
        {
            this.notificationBuffer.append(line).append("\r\n");
        }
    }

    // The notification subclass for a line's type word, parsed; null for an unknown word.
    public SIPNotification parseNotification(String line)
    {
        if (line == null || line.trim().length() < 1) return(null);
        line = line.trim();
        // empty last fields (a presence without email) still count
        String[] parts = line.split(",", -1);
        SIPNotification n;
        String type = parts[0].trim().toUpperCase();
        if (type.equals("STATUS")) n = new SIPNotification.Status(this);
        else if (type.equals("LINE")) n = new SIPNotification.Line(this);
        else if (type.equals("POPUP")) n = new SIPNotification.Popup(this);
        else if (type.equals("EVENT")) n = new SIPNotification.Event(this);
        else if (type.equals("LOG")) n = new SIPNotification.Log(this);
        else if (type.equals("REGISTER")) n = new SIPNotification.Register(this);
        else if (type.equals("PRESENCE")) n = new SIPNotification.Presence(this);
        else if (type.equals("BLF")) n = new SIPNotification.BLF(this);
        else if (type.equals("DTMF")) n = new SIPNotification.DTMF(this);
        else if (type.equals("INFO")) n = new SIPNotification.INFO(this);
        else if (type.equals("USSD")) n = new SIPNotification.USSD(this);
        else if (type.equals("CHAT")) n = new SIPNotification.Chat(this);
        else if (type.equals("CHATREPORT")) n = new SIPNotification.ChatReport(this);
        else if (type.equals("CHATCOMPOSING")) n = new SIPNotification.ChatComposing(this);
        else if (type.equals("CDR")) n = new SIPNotification.CDR(this);
        else if (type.equals("START")) n = new SIPNotification.Start(this);
        else if (type.equals("STOP")) n = new SIPNotification.Stop(this);
        else if (type.equals("SHOULDRESET")) n = new SIPNotification.ShouldReset(this);
        else if (type.equals("GROUP")) n = new SIPNotification.Group(this);
        else if (type.equals("ACCOUNT")) n = new SIPNotification.Account(this);
        else if (type.equals("VREC")) n = new SIPNotification.Vrec(this);
        else if (type.equals("PLAYREADY")) n = new SIPNotification.PlayReady(this);
        else if (type.equals("SIP")) n = new SIPNotification.SIP(this);
        else if (type.equals("BLOCK")) n = new SIPNotification.Block(this);
        else if (type.equals("VAD")) n = new SIPNotification.VAD(this);
        else if (type.equals("RTPE")) n = new SIPNotification.RTPE(this);
        else if (type.equals("RTPT")) n = new SIPNotification.RTPT(this);
        else if (type.equals("RTPSTAT")) n = new SIPNotification.RTPStat(this);
        else if (type.equals("CREDIT")) n = new SIPNotification.Credit(this);
        else if (type.equals("RATING")) n = new SIPNotification.Rating(this);
        else if (type.equals("MWI")) n = new SIPNotification.MWI(this);
        else if (type.equals("NEWUSER")) n = new SIPNotification.NewContact(this);
        else if (type.equals("SERVERCONTACTS")) n = new SIPNotification.ServerContacts(this);
        else if (type.equals("ANSWER")) n = new SIPNotification.Answer(this);
        else if (type.equals("SRS")) n = new SIPNotification.SRS(this);
        else if (type.equals("VIDEO")) n = new SIPNotification.Video(this);
        else if (type.equals("LICKEY")) n = new SIPNotification.LicKey(this);
        else if (type.equals("APIRESULT")) n = new SIPNotification.APIResult(this);
        else return(null);
        try
        {
            n.Parse(line, parts);
        }
        catch (Throwable e)
        {
            this.logException(3, "parse notification " + line, e);
            return(null);
        }
        return(n);
    }

    // ---- settings, kept in the app's shared preferences so that they survive a restart

    private SharedPreferences prefs()
    {
        if (this.context == null) return(null);
        return(this.context.getSharedPreferences("jvoip_settings", Context.MODE_PRIVATE));
    }

    // The stored value, or def when none was stored.
    public String readSetting(String key, String def, boolean trim)
    {
        String val = null;
        SharedPreferences sp = this.prefs();
        if (sp != null) val = sp.getString(key.toLowerCase(), null);
        if (val == null) return(def);
        return(trim ? val.trim() : val);
    }

    public void saveSetting(String key, String value)
    {
        SharedPreferences sp = this.prefs();
        if (sp != null) sp.edit().putString(key.toLowerCase(), value == null ? "" : value).commit();
    }

    // The value set in this run, else the stored one.
    public String getSetting(String key, String def, boolean trim)
    {
        String val;
        synchronized (this.settings)
        {
            val = this.settings.get(key.toLowerCase());
        }
        if (val == null) return(this.readSetting(key, def, trim));
        return(trim ? val.trim() : val);
    }

    public String getSetting(String key)
    {
        return(this.getSetting(key, "", true));
    }

    // The tag names the call site; save keeps the value over a restart, apply takes it into the engine now.
    public void setSetting(String key, String value, int tag, boolean save, boolean apply)
    {
        if (value == null) value = "";
        synchronized (this.settings)
        {
            this.settings.put(key.toLowerCase(), value);
        }
        if (save) this.saveSetting(key, value);
        if (apply) this.applySetting(key.toLowerCase(), value);
    }

    // Takes every setting into the engine's fields.
    public void applySettings()
    {
        String[] keys = {"serveraddress", "proxyaddress", "username", "sipusername", "displayname", "password", "realm", "registerinterval", "transport", "httpproxy", "voicerecupload", "rtcserver", "stunserver"};
        for (String key : keys) this.applySetting(key, this.getSetting(key, "", true));
    }

    private void applySetting(String key, String value)
    {
        if (key.equals("serveraddress")) this.serverAddress = SipEngine.normalizeServer(value);
        else if (key.equals("proxyaddress")) SipEngine.proxyAddress = SipEngine.normalizeServer(value);
        else if (key.equals("password")) this.password = value;
        else if (key.equals("realm")) this.realm = value;
        else if (key.equals("registerinterval")) this.registerInterval = SipEngine.toLong((int) this.registerInterval, value);
        else if (key.equals("transport")) this.transport = SipEngine.toInt(this.transport, value);
        else if (key.equals("loglevel")) this.logLevel = SipEngine.toInt(this.logLevel, value);
        else if (key.equals("voicerecupload")) this.uploadUrl = value;
        else if (key.equals("rtcserver")) SipEngine.rtcServer = value;
        else if (key.equals("stunserver"))
        {
            // host:port of the NAT server the check asks at start
            SipEngine.stunHost1 = this.getHost(value);
            SipEngine.stunPort1 = this.extractPort(0, 0, value);
        }
        else if (key.equals("httpproxy"))
        {
            // user:password@ before the address answers the proxy's challenge
            int at = value.lastIndexOf('@');
            this.proxyUsername = at > 0 ? value.substring(0, at).split(":", 2)[0] : "";
            this.proxyPassword = at > 0 && value.indexOf(':') < at ? value.substring(value.indexOf(':') + 1, at) : "";
            value = value.substring(at + 1);
            this.httpProxyHost = this.getHost(value);
            this.httpProxyPort = this.extractPort(0, 0, value);
            // the TLS transport connects through it as well
            this.proxy = this.httpProxyPort > 0 ? new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(this.httpProxyHost, this.httpProxyPort)) : null;
        }
    }

    // Keeps every setting set in this run over a restart.
    public void saveSettings()
    {
        synchronized (this.settings)
        {
            for (String key : this.settings.keySet()) this.saveSetting(key, this.settings.get(key));
        }
    }

    public void clearSettings()
    {
        synchronized (this.settings)
        {
            this.settings.clear();
        }
        SharedPreferences sp = this.prefs();
        if (sp != null) sp.edit().clear().commit();
        this.extraAccounts = "";
        this.applySettings();
    }

    // A short hash of the settings in force, to tell whether they changed.
    public String getConfigHash()
    {
        java.util.TreeMap<String, String> all = new java.util.TreeMap<String, String>();
        SharedPreferences sp = this.prefs();
        if (sp != null) for (java.util.Map.Entry<String, ?> en : sp.getAll().entrySet()) all.put(en.getKey(), String.valueOf(en.getValue()));
        synchronized (this.settings)
        {
            all.putAll(this.settings);
        }
        return(Integer.toHexString(all.toString().hashCode()));
    }

    // A setting value may be given as _BASE64_ text, with '-', '_' and '.' standing for '=', '+' and '/'.
    public String decodeValue(String value, String def)
    {
        if (value == null) return(def);
        if (!value.startsWith("_BASE64_")) return(value);
        try
        {
            return(Base64Util.decode(value.substring(8).replace('-', '=').replace('_', '+').replace('.', '/')));
        }
        catch (Throwable e)
        {
            return(def);
        }
    }

    // Parameters named by a call-site tag: the server address the settings give.
    public String getParameter(int tag)
    {
        return(this.getServerAddress(tag));
    }

    public String getParameterText(int tag)
    {
        return(this.getServerAddress(tag));
    }

    public String getConfigString(int tag, boolean fallback)
    {
        String val = this.serverAddress;
        if (val.length() < 1) val = SipEngine.normalizeServer(this.getSetting("serveraddress"));
        if (val.length() < 1 && fallback) val = SipEngine.globalServer;
        return(val);
    }

    public String getServerAddress(int tag)
    {
        return(this.getConfigString(tag, true));
    }

    public String getPassword()
    {
        if (this.password.length() > 0) return(this.password);
        return(this.getSetting("password"));
    }

    public String getSipUserName(boolean fallback)
    {
        String name = this.getSetting("sipusername", "", true);
        if (name.length() < 1 && fallback) name = this.getSetting("username", "", true);
        return(name);
    }

    public void restartRegistration(boolean now, boolean force)
    {
        if (this.callManager != null) this.callManager.scheduleRegistration(now ? 0 : 3500L, "restart registration");
    }

    // ---- threads and time

    public void registerThread(String name)
    {
        Thread.currentThread().setName(name);
        if (this.logLevel >= 5) this.log(5, "EVENT, thread started: " + name, false);
    }

    // Marks how far a thread got, for the trace log.
    public void checkpoint(String label)
    {
        if (this.logLevel >= 10) this.log(10, "EVENT, at " + label, false);
    }

    // Wall-clock milliseconds; SystemClock would not advance on the stack's own threads under a test host.
    public static long nowMillis()
    {
        return(System.currentTimeMillis());
    }

    // False when the sleep was interrupted.
    public static boolean sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
            return(true);
        }
        catch (InterruptedException e)
        {
            return(false);
        }
    }

    // Hidden texts stay hidden: no decoder is written here.
    public String decrypt(String text)
    {
        return("");
    }

    // ---- number and text helpers

    public static int toInt(int def, String s)
    {
        try
        {
            return(Integer.parseInt(s.trim()));
        }
        catch (Throwable e)
        {
            return(def);
        }
    }

    public static long toLong(int def, String s)
    {
        try
        {
            return(Long.parseLong(s.trim()));
        }
        catch (Throwable e)
        {
            return(def);
        }
    }

    public static boolean toBoolean(String s, boolean def)
    {
        if (s == null) return(def);
        s = s.trim().toLowerCase();
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return(true);
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) return(false);
        return(def);
    }

    // A flag field: any number but 0, or a true word.
    public static boolean toFlag(String s)
    {
        if (s == null) return(false);
        if (SipEngine.toInt(0, s) != 0) return(true);
        return(SipEngine.toBoolean(s, false));
    }

    // The licence path refines a rejected key's status; until it has an answer the status stays.
    public static int mapLicKeyStatus(int status)
    {
        return(status);
    }

    public static String normalizeText(String s)
    {
        if (s == null || s.equalsIgnoreCase("null")) return("");
        return(s.trim());
    }

    public static String intToString(int value)
    {
        return(Integer.toString(value));
    }

    public static String longToString(long value)
    {
        return(Long.toString(value));
    }

    public static String boolToString(boolean value)
    {
        return(value ? "true" : "false");
    }

    public static String bytesToString(int length, byte[] buffer)
    {
        return(new String(buffer, 0, length, java.nio.charset.StandardCharsets.UTF_8));
    }

    public static byte[] stringToBytes(String text)
    {
        return(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // The fields from index start on, joined again with the comma they were split at.
    public String joinFrom(String[] parts, int start)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < parts.length; i++)
        {
            if (i > start) sb.append(",");
            sb.append(parts[i]);
        }
        return(sb.toString());
    }

    // The text before the first sep, or all of it when sep is missing.
    public String textBefore(int start, String text, boolean ignoreCase, String sep)
    {
        int pos = this.indexOf(text, sep, start, ignoreCase);
        if (pos < 0) return(text);
        return(text.substring(0, pos));
    }

    // The text after the first sep, or "" when sep is missing.
    public String textAfter(int start, String text, boolean ignoreCase, String sep)
    {
        int pos = this.indexOf(text, sep, start, ignoreCase);
        if (pos < 0) return("");
        return(text.substring(pos + sep.length()));
    }

    private int indexOf(String text, String sep, int start, boolean ignoreCase)
    {
        if (text == null || sep == null) return(-1);
        if (start < 0) start = 0;
        if (ignoreCase) return(text.toLowerCase().indexOf(sep.toLowerCase(), start));
        return(text.indexOf(sep, start));
    }

    // The text between begin and the end that follows it; "" when begin is missing, the rest when end is.
    public String valueBetween(String text, String begin, String end, boolean ignoreCase)
    {
        int pos = this.indexOf(text, begin, 0, ignoreCase);
        if (pos < 0) return("");
        pos += begin.length();
        int epos = this.indexOf(text, end, pos, ignoreCase);
        if (epos < 0) return(text.substring(pos));
        return(text.substring(pos, epos));
    }

    public String textBetween(String text, String begin, String end, boolean ignoreCase)
    {
        return(this.valueBetween(text, begin, end, ignoreCase));
    }

    // Removes the enclosing begin and end marks.
    public String unwrap(String text, String begin, String end)
    {
        if (text.startsWith(begin)) text = text.substring(begin.length());
        if (text.endsWith(end)) text = text.substring(0, text.length() - end.length());
        return(text);
    }

    public String replaceText(String text, String from, String to, boolean all)
    {
        if (text == null || from == null || from.length() < 1) return(text);
        if (all) return(text.replace(from, to));
        int pos = text.indexOf(from);
        if (pos < 0) return(text);
        return(text.substring(0, pos) + to + text.substring(pos + from.length()));
    }

    // ---- addresses

    // A host name with a dot, an address or localhost; a bare word is a user name.
    public static boolean isValidServer(String server)
    {
        if (server == null) return(false);
        server = SipEngine.normalizeServer(server);
        if (server.length() < 3 || server.indexOf(' ') >= 0) return(false);
        return(server.indexOf('.') > 0 || server.indexOf(':') >= 0 || server.toLowerCase().startsWith("localhost"));
    }

    // Strips the sip: scheme, a user part and uri parameters: "sip:u@host:5060;transport=tcp" gives "host:5060".
    public static String normalizeServer(String server)
    {
        if (server == null) return("");
        server = server.trim();
        String lower = server.toLowerCase();
        if (lower.startsWith("sips:")) server = server.substring(5);
        else if (lower.startsWith("sip:")) server = server.substring(4);
        if (server.indexOf('@') >= 0) server = server.substring(server.lastIndexOf('@') + 1);
        if (server.indexOf(';') >= 0) server = server.substring(0, server.indexOf(';'));
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        return(server.trim());
    }

    public static String transportName(int transport)
    {
        switch (transport)
        {
            case 0: return("UDP");
            case 1: return("TCP");
            case 2: return("TLS");
            case 3: return("WS");
            case 4: return("WSS");
            // the tunnel server relays the SIP inside as UDP
            case 5: case 6: case 7: return("UDP");
            default: return("AUTO");
        }
    }

    public int parseTransport(int def, String text, boolean strict)
    {
        if (text == null) return(def);
        String t = text.trim().toLowerCase();
        if (t.equals("udp")) return(0);
        if (t.equals("tcp")) return(1);
        if (t.equals("tls")) return(2);
        if (t.equals("ws")) return(3);
        if (t.equals("wss")) return(4);
        return(SipEngine.toInt(def, t));
    }

    // The host part of an address: no scheme, user, port or parameters.
    public String getHost(String address)
    {
        String s = SipEngine.normalizeServer(address);
        if (s.startsWith("["))
        {
            int end = s.indexOf(']');
            return(end > 0 ? s.substring(1, end) : s);
        }
        if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) s = s.substring(0, s.indexOf(':'));
        return(s);
    }

    // The port given in an address, or def when none is.
    public int extractPort(int def, int mode, String address)
    {
        String s = SipEngine.normalizeServer(address);
        int pos = s.startsWith("[") ? s.indexOf("]:") + 1 : s.indexOf(':');
        if (pos <= 0 || pos != s.lastIndexOf(':')) return(def);
        return(SipEngine.toInt(def, s.substring(pos + 1)));
    }

    // "host:port", with an ipv6 host in brackets.
    public String formatAddress(int port, String host)
    {
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        return(host + ":" + Integer.toString(port));
    }

    public int getPort(String address)
    {
        return(this.extractPort(5060, 0, address));
    }

    public boolean isIpAddress(String host)
    {
        if (host == null || host.length() < 2) return(false);
        if (host.indexOf(':') >= 0) return(true);
        return(host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"));
    }

    // The host of an address in lower case, for comparing; the tag names the call site.
    public String getDomain(int tag, String address)
    {
        return(this.getHost(address).toLowerCase());
    }

    // The last two levels of a host name (an ip address stays whole).
    public String getBaseDomain(int tag, String host, boolean lowerCase, boolean keepPort)
    {
        String h = keepPort ? SipEngine.normalizeServer(host) : this.getHost(host);
        if (lowerCase) h = h.toLowerCase();
        if (this.isIpAddress(this.getHost(h))) return(h);
        String[] parts = h.split("\\.");
        if (parts.length <= 2) return(h);
        return(parts[parts.length - 2] + "." + parts[parts.length - 1]);
    }

    public boolean isGlobalServerAddress(String address, boolean domainOnly)
    {
        if (SipAccount.isGlobalServer(address)) return(true);
        if (!domainOnly || SipEngine.globalServer.length() < 1) return(false);
        return(this.getBaseDomain(0, address, true, false).equalsIgnoreCase(this.getBaseDomain(0, SipEngine.globalServer, true, false)));
    }

    // True when the host of the address resolves; the tag and mode name the call site.
    public boolean checkAddress(int tag, int mode, String address)
    {
        String host = this.getHost(address);
        if (host.length() < 1) return(false);
        return(this.resolveAddress(tag, host, true, false).length() > 0);
    }

    // The numeric address of a host name, or "" (or the name itself when keepName is set) when it does not resolve.
    public String resolveAddress(int tag, String host, boolean keepName, boolean ipv6)
    {
        if (host == null || host.length() < 1) return("");
        if (this.isIpAddress(host)) return(host);
        try
        {
            return(InetAddress.getByName(host).getHostAddress());
        }
        catch (Throwable e)
        {
            this.log(4, "WARNING, cannot resolve " + host, false);
            return(keepName ? host : "");
        }
    }

    // The server part of a sip uri, or def when the uri has none.
    public String serverFromUri(String uri, String def)
    {
        String s = SipEngine.normalizeServer(uri);
        return(s.length() > 0 ? s : def);
    }

    // The user part of a sip uri, or def when the uri has none.
    public String userFromUri(String uri, String def)
    {
        String s = uri.trim();
        if (s.toLowerCase().startsWith("sip:")) s = s.substring(4);
        else if (s.toLowerCase().startsWith("sips:")) s = s.substring(5);
        if (s.indexOf('@') < 1) return(def);
        return(s.substring(0, s.lastIndexOf('@')));
    }

    // recordings and their upload (FtpUploadThread)
    public long ftpActivityTime = 0;
    public int ftpUploadMode = 0;
    public int defaultUploadMode = 0;
    // above 0 the uploads not yet done are kept in pendingUploads as "name,path," pairs
    public int pendingUploadMode = 0;
    public String pendingUploads = "";
    public SettingsStore storage = new SettingsStore();
    public String primaryUploadUrl = "";
    public String uploadUrl = "";
    public int serverConfigLevel = 0;
    public String lastRecordFile = "";
    public static int uploadCounter = 0;

    // For the last catch, when the engine's own logging failed.
    public static void logFatal(String msg)
    {
        Log.e("jvoip", msg);
    }

    // The file name of a path, without its directory.
    public static String fileNameFromPath(String path)
    {
        if (path == null) return("");
        return(path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1));
    }

    // A file name safe in an upload url: other characters than letters, digits, '.', '-' and '_' become '_'.
    public static String normalizeFileName(String name)
    {
        return(name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    // The name a file is uploaded under; the pending uploads are listed by it too.
    public static String toUploadFileName(String path)
    {
        return(SipEngine.normalizeFileName(SipEngine.fileNameFromPath(path)));
    }

    // The path with its extension replaced, or added when it has none.
    public static String changeExtension(String path, String ext)
    {
        int dot = path.lastIndexOf('.');
        if (dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) return(path + "." + ext);
        return(path.substring(0, dot + 1) + ext);
    }

    // GMT date and time as one token, "yyyyMMddHHmmss".
    public static String dateTimeString()
    {
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
        fmt.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return(fmt.format(new java.util.Date()));
    }

    // A field of a notification line may hold neither the comma that separates the fields nor a line break.
    public static String escapeField(String text)
    {
        if (text == null) return("");
        return(text.replace(',', ';').replace('\r', ' ').replace('\n', ' '));
    }

    // Settings named by a call-site tag: the upload url's SERVER (5343) is the server address, like getParameter.
    public String getStringSetting(int tag)
    {
        if (tag == 5343) return(this.getServerAddress(tag));
        return("");
    }

    // Waits until the file is there and no longer being recorded.
    public boolean waitForFile(long timeoutMs, String path)
    {
        long end = SipEngine.nowMillis() + timeoutMs;
        while (!new java.io.File(path).exists() || (this.voiceRecorder.isActive() && path.equals(this.voiceRecorder.path)))
        {
            if (SipEngine.nowMillis() > end || !SipEngine.sleep(50)) return(false);
        }
        return(true);
    }

    public boolean deleteFile(String path)
    {
        return(path.length() > 0 && new java.io.File(this.filePath(path)).delete());
    }

    // SIPREC: the recording client (SRC) and server (SRS) states
    public int srcStatus = 0;
    public int srsStatus = 0;
    public static String sipUriPrefix = "sip:";

    // The port of a "host:port" text or a bare number, or def when there is none.
    public static int parsePort(int def, String text)
    {
        if (text == null) return(def);
        text = text.trim();
        if (text.lastIndexOf(':') >= 0) text = text.substring(text.lastIndexOf(':') + 1);
        return(SipEngine.toInt(def, text));
    }

    // video (VideoInterface): the endpoint with video, the preview states (5 direct, 6 stream) and the media ports
    public SipEndpoint activeEndpoint = null;

    public VideoInterface videoOwner = null;
    public int directPreviewState = 0;
    public int streamPreviewState = 0;
    public Transport mediaTransport = null;
    public int mediaPort = 0;
    public int videoPort = 0;
    public int payloadOverride = 0;
    public String localAddress = "";
    public String sdpHost = "";
    public String fallbackHost = "";
    public String pathSeparator = java.io.File.separator;
    public boolean ipv6Enabled = false;
    public String sdpFileName = "mvideo_play.sdp";
    public boolean sdpFileSaved = false;
    public boolean disableStopVerification = false;
    public String logPrefix = "";
    public String workdir = "";
    public static boolean videoDisabled = false;

    public String getLocalIp()
    {
        return(this.localAddress);
    }

    public String getDataDirectory()
    {
        return(this.workdir);
    }

    // Resource texts are hidden strings: no decoder is written here.
    public String getResourceString(int id)
    {
        return("");
    }

    // 2 for an ipv6 address, 1 otherwise; the tag names the call site.
    public int getAddressFamily(int tag, String address)
    {
        return(address != null && address.indexOf(':') >= 0 ? 2 : 1);
    }

    public boolean isPrivateAddress(String address)
    {
        InetAddress ia = this.literalAddress(address);
        return(ia != null && ia.isSiteLocalAddress());
    }

    public boolean isLinkLocal(String address)
    {
        InetAddress ia = this.literalAddress(address);
        return(ia != null && ia.isLinkLocalAddress());
    }

    public boolean isLoopback(String address)
    {
        InetAddress ia = this.literalAddress(address);
        return(ia != null && ia.isLoopbackAddress());
    }

    // The address of a numeric host, without a name lookup; null for a name.
    private InetAddress literalAddress(String address)
    {
        if (!this.isIpAddress(address)) return(null);
        try
        {
            return(InetAddress.getByName(address));
        }
        catch (Throwable e)
        {
            return(null);
        }
    }

    // Video's ports and codec (H.264); the socket range, port release and video ownership need no work here,
    // and buildVideoSdp is reached only through VideoInterface.getLocalAddress, which nothing calls.
    public void configureSocket(int minPort, int maxPort)
    {
    }

    // The port asked for when it is free, else one the system picks; -1 when none.
    public int allocateLocalPort(int port, SipEndpoint ep, boolean audio)
    {
        for (int p : new int[] {port, 0})
        {
            if (p < 0) continue;
            try
            {
                java.net.DatagramSocket s = new java.net.DatagramSocket(p);
                int got = s.getLocalPort();
                s.close();
                return(got);
            }
            catch (Throwable e)
            {
            }
        }
        return(-1);
    }

    public void releasePort(int port)
    {
    }

    public void notifyPort(int port)
    {
    }

    public void releaseVideoOwner(SipEndpoint ep)
    {
    }

    public void redirectVideo(SipEndpoint ep)
    {
    }

    public void bindCall(SipEndpoint ep)
    {
    }

    public String buildVideoSdp(boolean local, boolean full)
    {
        return("");
    }

    // The section of next (the video one) up to the following m= line; def when the SDP has none.
    public String extractSdpSection(String sdp, String begin, String next, String def)
    {
        int i = sdp.indexOf(next);
        if (i < 0) return(def);
        int j = sdp.indexOf("\nm=", i + 1);
        return(j < 0 ? sdp.substring(i) : sdp.substring(i, j + 1));
    }

    // The video codec offered is H.264 on the dynamic payload 96.
    public String getEncodingName(String codec)
    {
        return("H264");
    }

    public String normalizeCodecName(String codec)
    {
        return(codec.toLowerCase());
    }

    public int getPayloadType(String codec)
    {
        return(96);
    }

    // -1020 marks H.264 (the video codec ids of AsyncTaskThread's ffmpeg table); 0 for others.
    public int getCodecErrorCode(int payload, boolean strict)
    {
        return(payload == 96 ? -1020 : 0);
    }

    // The local address that routes to the active call's far end (no packet is sent); loopback without one.
    public String detectLocalAddress()
    {
        String a = this.addressToward(this.activeEndpoint != null ? this.activeEndpoint.targetHost : "127.0.0.1", 9);
        return(a.length() > 0 ? a : "127.0.0.1");
    }

    // The local address a socket connected to the host takes (no packet is sent); "" without a route.
    public String addressToward(String host, int port)
    {
        try
        {
            java.net.DatagramSocket s = new java.net.DatagramSocket();
            s.connect(InetAddress.getByName(host), port);
            String a = s.getLocalAddress().getHostAddress();
            s.close();
            return(a);
        }
        catch (Throwable e)
        {
            this.logError(4, "local address", e);
            return("");
        }
    }

    public String getRouteAddress(int route)
    {
        return("");
    }

    public boolean isReachable(String from, String address, boolean probe)
    {
        return(false);
    }

    // the server check of the contact list (task 5)
    public String serverContactsQuery = "";
    public String serverContactsFound = "";
    public String serverContactsMissing = "";
    public boolean contactsNotify = false;
    public String contactsTarget = "";

    // set while the engine stops or exits; the tasks' waits end on them
    public boolean shuttingDown = false;
    public boolean exiting = false;

    // ffmpeg and ffplay processes of the previews (5 direct, 6 stream) and their windows
    public Process directPreviewProcess = null;
    public java.io.BufferedReader directPreviewOut = null;
    public java.io.BufferedReader directPreviewErr = null;
    public String directPreviewTitle = "";
    public Process streamPreviewProcess = null;
    public java.io.BufferedReader streamPreviewOut = null;
    public java.io.BufferedReader streamPreviewErr = null;
    public String streamPreviewTitle = "";
    public String remoteVideoTitle = "";
    // 3: an external module captures and shows the video
    public int videoEngineMode = 0;
    // -1 until read from the settings
    public int wasVideoCall = -1;
    public int ffmpegStopMode = 0;
    public int ffplayStopMode = 0;
    public Object ffmpegCheckLock = null;
    public Process watchedProcess = null;
    // every ffmpeg and ffplay the tasks start (31, 32), so a stop can end them through their handles
    public final java.util.concurrent.ConcurrentLinkedQueue<Process> videoProcesses = new java.util.concurrent.ConcurrentLinkedQueue<Process>();

    // DNS lookups in flight and their last answers
    public String pendingDnsLookups = "";
    public int pendingSrvLookups = 0;
    public int pendingALookups = 0;
    public int pendingLocalIpLookups = 0;
    public String pendingServerLookups = "";
    public String resolvedServers = "";
    public String lastSrvHost = "";
    public String lastSrvResult = "";
    public int srvLookupDone = 0;
    public String lastAHost = "";
    public String lastAResult = "";
    public int aLookupDone = 0;
    public String localIpResult = "";
    public int nativeResolver = 0;

    // file writes handed to tasks 29 and 30

    public AsyncTaskThread writeTask = null;
    public String pendingWrites = "";

    // the HTTP proxy setting, "host:port"
    public String httpProxyHost = "";
    public int httpProxyPort = 0;

    // start-up tasks, licence and port knocking
    public int apiCallsDone = 0;
    public boolean startupTasksDone = false;
    public int licenseDialog = 0;
    public int licenseResult = 0;
    public static int licenseLevel = 0;
    public static int licenseMode = 0;
    // the last LICKEY status the licence check gave, -1 before any
    public int licenseStatus = -1;
    public static int portKnockType = 0;
    public static int portKnockA = 0;
    public static int portKnockB = 0;
    public PortKnocker portKnocker = null;
    public String serviceDomain = "";

    // registration and restart state, calls and the async tcp connect (task 56)
    public int configState = 0;
    public boolean registered = false;
    public boolean registering = false;
    public long lastCallStart = 0;
    public long lastDisconnectTime = 0;
    public long lastLineSwitchTime = 0;
    public long restartCount = 0;
    public long lastRestartTime = 0;
    public int restartMode = 0;
    public boolean restartOnAddressChange = false;
    public static boolean serverAddressChanged = false;
    public boolean ringDisabled = false;
    public String bindAddress = "";
    public java.net.Socket tcpSocket = null;
    public String tcpTarget = "";
    public int localPort = 0;
    public java.net.DatagramSocket udpSocket = null;

    // The second part of the start-up (task 9).
    public void runCommonInit()
    {
        // only the NAT servers a run names are asked, never the provider's defaults
        if (SipEngine.stunHost1.length() > 1) this.startNatCheck();
    }

    public void startNatCheck()
    {
        if (this.natCheckThread != null && this.natCheckThread.isAlive()) return;
        this.natAttempts++;
        NatCheckThread t = new NatCheckThread(this);
        this.natCheckThread = t;
        t.setDaemon(true);
        t.start();
    }

    // Transport modes 5 to 7: the SIP and RTP go through the tunnel server (the SIP server), queued on the tunnel sender.
    public TunnelSender tunnelSender = null;
    public Connection tunnelConnection = new Connection();

    public synchronized boolean openTunnel(String host, int port)
    {
        if (this.tunnel == null) this.tunnel = new TunnelChannel(this);
        // the scrambled modes reach the server on its https port when one is set
        if (this.httpsPort > 0 && (this.transport == 6 || this.transport == 7)) port = this.httpsPort;
        if (!this.tunnel.connect(host, port)) return(false);
        if (this.tunnelSender == null || !this.tunnelSender.isAlive())
        {
            this.tunnelSender = new TunnelSender(this);
            this.tunnelSender.setDaemon(true);
            this.tunnelSender.start();
        }
        return(true);
    }

    public boolean sendTunnel(int type, byte[] data, int length)
    {
        QueuedPacket p = new QueuedPacket();
        p.type = type;
        p.data = data;
        p.length = length;
        p.connection = this.tunnelConnection;
        p.queuedTime = SipEngine.nowMillis();
        return(this.tunnelSender != null && this.tunnelSender.enqueue(p));
    }

    // At stop: the tunnel and its sender end, a NAT check in flight is cut short.
    public synchronized void stopTransports()
    {
        if (this.tunnelSender != null) this.tunnelSender.shutdown();
        this.tunnelSender = null;
        if (this.tunnel != null) this.tunnel.close();
        if (this.natCheckThread instanceof NatCheckThread) ((NatCheckThread) this.natCheckThread).terminate();
    }

    // The calling task's thread priority; the name is the task's.
    public void highPriority(String name)
    {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public void lowPriority(String name)
    {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    }

    public void normalPriority(String name)
    {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
    }

    public int readIntSetting(int def, String key)
    {
        return(SipEngine.toInt(def, this.readSetting(key, "", true)));
    }

    public void saveIntSetting(int value, String key)
    {
        this.saveSetting(key, SipEngine.intToString(value));
    }

    // The server's HTTP API sits at the server address the settings give.
    public String apiUrl(String request)
    {
        return("http://" + this.getServerAddress(0) + "/api/?" + request);
    }

    public String apiRequest(String request)
    {
        return(this.httpRequest(this.apiUrl(request), ""));
    }

    // A GET, or a POST when there is data, through the HTTP proxy when one is set.
    // The answer's text, or "" when no 2xx answer came.
    public String httpRequest(String url, String data)
    {
        java.net.HttpURLConnection conn = null;
        try
        {
            java.net.URL u = new java.net.URL(url);
            if (this.httpProxyHost.length() > 0 && this.httpProxyPort > 0) conn = (java.net.HttpURLConnection) u.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(this.httpProxyHost, this.httpProxyPort)));
            else conn = (java.net.HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (data != null && data.length() > 0)
            {
                byte[] body = data.getBytes("UTF-8");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                java.io.OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299)
            {
                this.log(2, "WARNING,http request to " + url + " answered " + SipEngine.intToString(code), false);
                return("");
            }
            return(new String(SipEngine.readStream(conn.getInputStream()), "UTF-8"));
        }
        catch (Throwable e)
        {
            this.log(2, "WARNING,http request to " + url + " failed: " + e.toString(), false);
            return("");
        }
        finally
        {
            if (conn != null) conn.disconnect();
        }
    }

    public static byte[] readStream(java.io.InputStream in) throws java.io.IOException
    {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        try
        {
            for (int n = in.read(chunk); n >= 0; n = in.read(chunk)) buf.write(chunk, 0, n);
        }
        finally
        {
            in.close();
        }
        return(buf.toByteArray());
    }

    public static String urlEncode(String text)
    {
        try
        {
            return(java.net.URLEncoder.encode(text == null ? "" : text, "UTF-8"));
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return("");
        }
    }

    // A relative file name is taken from the work dir, as SipStack.SaveFileRaw does.
    public String filePath(String name)
    {
        if (name == null) return("");
        if (this.workdir.length() < 1 || name.indexOf(this.workdir) >= 0 || (this.rootPath.length() > 0 && name.startsWith(this.rootPath.substring(0, 1)))) return(name);
        return(this.workdir + name);
    }

    // A raw path is taken as it is given.
    public String readTextFile(String path, boolean raw)
    {
        try
        {
            java.io.File f = new java.io.File(raw ? path : this.filePath(path));
            if (!f.isFile()) return("");
            return(new String(SipEngine.readStream(new java.io.FileInputStream(f)), "UTF-8"));
        }
        catch (Throwable e)
        {
            this.logException(3, "ReadTextFile " + path, e);
            return("");
        }
    }

    public boolean fileExists(String path)
    {
        return(path != null && path.length() > 0 && new java.io.File(this.filePath(path)).exists());
    }

    public boolean writeTextFile(String text, String path, boolean append)
    {
        if (text == null) text = "";
        try
        {
            return(this.writeFileBytes(path, text.getBytes("UTF-8"), append));
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            return(false);
        }
    }

    public boolean writeBinaryFile(int length, String path, byte[] data)
    {
        if (data == null) return(false);
        return(this.writeFileBytes(path, length < data.length ? java.util.Arrays.copyOf(data, Math.max(0, length)) : data, false));
    }

    private boolean writeFileBytes(String path, byte[] data, boolean append)
    {
        if (path == null || path.length() < 1) return(false);
        try
        {
            java.io.FileOutputStream out = new java.io.FileOutputStream(this.filePath(path), append);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            return(true);
        }
        catch (Throwable e)
        {
            this.logException(3, "WriteFile " + path, e);
            return(false);
        }
    }

    // Waits a while for a background write of the file (tasks 29 and 30) to end.
    public void waitForWrite(String path)
    {
        for (int i = 0; i < 250 && this.pendingWrites.indexOf("," + path + ",") >= 0; i++) SipEngine.sleep(20);
    }

    // The server names resolved so far and their addresses (tasks 7, 8 and 45).
    public final java.util.Map<String, String> dnsCache = new java.util.concurrent.ConcurrentHashMap<>();

    // The SIP SRV target of a name as "host:port" (JNDI DNS); an address, localhost, a name in
    // /etc/hosts and a name without SRV record fall back to the A address.
    public String lookupSrv(int tag, String host, boolean forced)
    {
        if (!this.isIpAddress(host) && !host.equalsIgnoreCase("localhost") && !SipEngine.isHostsName(host))
        {
            try
            {
                java.util.Hashtable<String, String> env = new java.util.Hashtable<>();
                env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
                javax.naming.directory.Attribute a = new javax.naming.directory.InitialDirContext(env).getAttributes("dns:///_sip._" + (this.transport == 1 ? "tcp." : "udp.") + host, new String[] {"SRV"}).get("SRV");
                if (a != null && a.size() > 0)
                {
                    // priority weight port target
                    String[] f = a.get(0).toString().trim().split("\\s+");
                    String target = f[3].endsWith(".") ? f[3].substring(0, f[3].length() - 1) : f[3];
                    return(this.formatAddress(SipEngine.toInt(5060, f[2]), target));
                }
            }
            catch (Throwable e)
            {
                this.log(5, "EVENT, no srv record for " + host, false);
            }
        }
        return(this.lookupA(tag, host, forced));
    }

    public static boolean isHostsName(String host)
    {
        try
        {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/etc/hosts")))
            {
                String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < f.length; i++) if (f[i].equalsIgnoreCase(host)) return(true);
            }
        }
        catch (Throwable e)
        {
        }
        return(false);
    }

    public String lookupA(int tag, String host, boolean forced)
    {
        String ip = this.resolveAddress(tag, host, false, false);
        if (ip.length() > 0) this.dnsCache.put(host, ip);
        return(ip);
    }

    public String lookupANative(int tag, String host, boolean forced)
    {
        return("");
    }

    public String cachedAddress(String host)
    {
        String ip = this.dnsCache.get(host);
        return(ip == null ? "" : ip);
    }

    // 1 when the lookup is forced past the cache.
    public static int dnsLookupFlags(String mode)
    {
        return("forced".equals(mode) ? 1 : 0);
    }

    // The address of a server name through its SRV target; the cache keeps it for the change check of task 45.
    public String resolveServer(int tag, String host, int flags, boolean wait)
    {
        String ip = this.resolveAddress(tag, this.getHost(this.lookupSrv(tag, this.getHost(host), (flags & 1) != 0)), false, false);
        if (this.isIpAddress(ip)) this.dnsCache.put(host, ip);
        return(ip);
    }

    // This machine's address as a socket pointed at the configured server (or proxy) sees it (task 14); nothing is sent.
    public String localIpFromGoogle()
    {
        String server = SipEngine.proxyAddress.length() > 0 ? SipEngine.proxyAddress : this.serverAddress;
        return(server.length() < 1 ? "" : this.addressToward(this.getHost(server), this.getPort(server)));
    }

    // The local address task 56 binds to: the one toward the configured server.
    public InetAddress localInetAddress()
    {
        return(this.toInetAddress(30, this.localIpFromGoogle()));
    }

    // An address as given (an IP literal or a name); null when it does not resolve.
    public InetAddress toInetAddress(int tag, String address)
    {
        return(this.literalAddress(this.resolveAddress(tag, address, false, false)));
    }

    public boolean isServerInUse(String server, boolean strict)
    {
        if (this.getHost(this.serverAddress).equalsIgnoreCase(server)) return(true);
        if (this.callManager != null) for (SipEndpoint ep : this.callManager.snapshot()) if (this.getHost(ep.serverAddress).equalsIgnoreCase(server)) return(true);
        return(false);
    }

    public void updateServerAddress(int line, String server, String address, String oldAddress, int port)
    {
        this.dnsCache.put(server, address);
    }

    // The connections to the old address close; the next request opens them anew.
    public void resetConnections()
    {
        try
        {
            if (this.tcpSocket != null) this.tcpSocket.close();
        }
        catch (Throwable e)
        {
        }
        if (this.tunnel != null) this.tunnel.close();
    }

    public void downloadTlsCert(boolean force)
    {
    }

    public boolean isInCall()
    {
        return(false);
    }

    // A tone of android.media.ToneGenerator (a DTMF digit, a beep, ...) on the voice stream, 500 ms unless a length is given.
    public android.media.ToneGenerator toneGenerator = null;

    public synchronized boolean playTone(int tone, int duration, SipEndpoint ep)
    {
        try
        {
            if (this.toneGenerator == null) this.toneGenerator = new android.media.ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, 80);
            return(this.toneGenerator.startTone(tone, duration > 0 ? duration : 500));
        }
        catch (Throwable e)
        {
            this.logException(3, "playtone", e);
            return(false);
        }
    }

    // The beep (task 58): type 2 the second beep, any other the first.
    public void playBeep(int type)
    {
        this.playTone(type == 2 ? android.media.ToneGenerator.TONE_PROP_BEEP2 : android.media.ToneGenerator.TONE_PROP_BEEP, 150, null);
    }

    // Video with ffmpeg and ffplay: the codec and the child processes.
    public int videoPayloadType(String codec)
    {
        return(this.getPayloadType(codec));
    }

    public int videoCodecId(String codec)
    {
        return(this.getCodecErrorCode(this.videoPayloadType(codec), false));
    }

    public String codecName(int codec)
    {
        return(codec == -1020 ? "H264" : "");
    }

    public int previewPort()
    {
        return(-1);
    }

    public String appTitle()
    {
        return("");
    }

    // The words of a command line; a double-quoted part is one word, without its quotes.
    public static String[] splitCommandLine(String cmd)
    {
        ArrayList<String> words = new ArrayList<String>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : cmd.toCharArray())
        {
            if (c == '"')
            {
                quoted = !quoted;
                any = true;
            }
            else if (c == ' ' && !quoted)
            {
                if (any) words.add(w.toString());
                w.setLength(0);
                any = false;
            }
            else
            {
                w.append(c);
                any = true;
            }
        }
        if (any) words.add(w.toString());
        return(words.toArray(new String[0]));
    }

    public boolean isRunning(Process process)
    {
        return(process != null && process.isAlive());
    }

    public void destroyProcess(Process process, boolean force)
    {
        if (process == null) return;
        if (force) process.destroyForcibly();
        else process.destroy();
    }

    // Ends our own child process: asked first, forced after 2 s.
    public void stopProcess(Process process, int mode, String file)
    {
        if (process == null) return;
        try
        {
            process.destroy();
            if (!process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
        }
        catch (Throwable e)
        {
            process.destroyForcibly();
        }
    }

    // Stop's end of the video: the stop tasks' quit keys and fallbacks take seconds, so the processes are ended here.
    public void stopVideoProcesses()
    {
        for (Process p; (p = this.videoProcesses.poll()) != null; ) this.stopProcess(p, this.ffmpegStopMode, "");
    }

    // Processes are ended only through their own handles, never by name across the machine.
    public void killProcesses(String name)
    {
    }

    public void terminateProcesses(String name)
    {
    }

    // The ffmpeg check (tasks 42, 53): the ffmpeg on the PATH runs with -version; with wait its answer is logged.
    public void checkFfmpegBinary(boolean wait, boolean force)
    {
        try
        {
            Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            if (!wait) return;
            String first = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            this.log(3, "EVENT, ffmpeg check: " + first, false);
        }
        catch (Throwable e)
        {
            this.log(2, "WARNING, ffmpeg check failed: " + e.getMessage(), false);
        }
    }

    public void listVideoDevices()
    {
    }

    // The key goes to the licence server the "licenseserver" setting names (host:port), which answers
    // a LICKEY status. Only refusals are taken: a grant would need the provider's own server, so any
    // other answer, and no answer, count as a failed check and the licence levels stay as they are.
    public void checkLicense(String key)
    {
        String server = this.getSetting("licenseserver", "", true);
        int status = SIPNotification.LicKey.LICKEY_FAIL_TMP;
        if (server.length() > 0)
        {
            int got = SipEngine.toInt(-1, this.httpRequest("http://" + server + "/license?key=" + SipEngine.urlEncode(key == null ? "" : key.trim()), "").trim());
            if ((got >= 1 && got <= 3) || (got >= 6 && got <= 13)) status = got;
        }
        // the licenseResult codes task 46 shows messages for
        if (status <= 3) this.licenseResult = 1;
        else if (status == SIPNotification.LicKey.LICKEY_FAIL_REJECTED) this.licenseResult = 10;
        else if (status == SIPNotification.LicKey.LICKEY_FAIL_NOTFOUND) this.licenseResult = 9;
        else if (status == SIPNotification.LicKey.LICKEY_FAIL_USED || status == SIPNotification.LicKey.LICKEY_FAIL_TOOMANY) this.licenseResult = status;
        else this.licenseResult = 2;
        this.licenseStatus = status;
        if (this.logLevel >= 2) this.log(2, "WARNING,licence check refused: " + SipEngine.intToString(status), false);
        this.notifyEvent(35, "LICKEY," + SipEngine.intToString(status));
    }

    // The key typed into the key input (task 6); an empty one is a user abort, which the server tells.
    public void licenseKeyInput(String key)
    {
        this.licenseDialog = 1;
        this.checkLicense(key);
    }

    // The start-up check (task 46) asks without a key; with no licence server set nothing is asked.
    public void triggerLicense(int mode, boolean force)
    {
        if (this.getSetting("licenseserver", "", true).length() < 1) return;
        this.licenseDialog = mode;
        this.checkLicense("");
    }

    // The licence error display (task 21): the check stays refused, so a licence is asked for.
    public void showLicenseError()
    {
        this.showMessage(2, "License required");
    }

    // Messages for the user go to the log and out as POPUP notifications.
    public void showMessage(int level, String text)
    {
        if (this.logLevel >= level) this.log(level, "EVENT,message: " + text, false);
        this.notifyEvent(4, "POPUP," + text);
    }

    public void checkGeoCountry(int mode, int timeoutMs)
    {
    }

    public void checkGeoGps(int mode, boolean wait)
    {
    }

    // ---- audio: the settings and state the recorder, its queues and the player read

    public AccountConfig accountConfig = null;
    public AudioRecorder activeRecorder = null;
    public AudioRecorder secondaryRecorder = null;
    public final Object aecLock = new Object();
    public final Object playLock = new Object();
    public VoiceRecording voiceRecorder = new VoiceRecording();
    public SipEndpoint memEndpoint = null;
    public byte[] playData = null;
    public byte[] rtpExtraHeader = null;
    public int[] queueStats = null;
    public String audioDeviceName = "";
    public String recorderInfo = "";
    public String recorderIntervalStat = "";
    public float volumeIn = 1.0F;
    public int channels = 1;
    public int forcedCodec = -1;
    public int fastAecDivider = 1;
    public int maxQueueSize = 50;
    public int dtmfPayloadType = 101;
    public int ilbcPayload = 97;
    public int speexNbPayload = 104;
    public int speexWbPayload = 105;
    public int speexUwbPayload = 106;
    public int opus8Payload = 110;
    public int opus16Payload = 111;
    public int opus48Payload = 112;
    public int opus24Payload = 113;
    public int opusSampleRate = -1;
    public int opusBitrate = -1;
    public int opusPacketLoss = -1;
    public int opusComplexity = -1;
    public int useOpusFec = -1;
    public int useOpusDtx = -1;
    public int useOpusVbr = -1;
    public static int speexOption = 3;
    public static boolean opusOption = false;
    // codec use: above 0 the payload is encoded when negotiated
    public int g729Usage = 1;
    public int gsmUsage = 1;
    public int ilbcUsage = 1;
    public int speexNbUsage = 1;
    public int speexWbUsage = 1;
    public int speexUwbUsage = 1;
    public int opus8Usage = 1;
    public int opus16Usage = 1;
    public int opus24Usage = 1;
    public int opus48Usage = 1;
    public int aec = 0;
    public int aecLevel = 0;
    public int aecMode = 0;
    public int aecOffLevel = 0;
    public int aecStartMode = 0;
    public int agc = 0;
    public int agcLevel = 0;
    public int agcMode = 0;
    public int alawMode = 0;
    public int alternativeDevice = 0;
    public int audioErrorCode = 0;
    public int audioFilterMode = 0;
    public int audioMode = 0;
    public int audioRecordMode = 0;
    public int audioSourceMode = 0;
    public int audioState = 0;
    public int autoGain = 0;
    public int bitperse = 0;
    public int bufferMultiplier = 0;
    public int callState = 0;
    public int closeRecorderMode = 0;
    public int denoise = 0;
    public int denoiseLevel = 0;
    public int denoiseMode = 0;
    public int deviceType = 0;
    public int doAecCalculated = 0;
    public int doubleSendLimit = 0;
    public int dtmfLogLevel = 0;
    public int dtmfPause = 0;
    public int echoCancel = 0;
    public int echoMode = 0;
    public int effectMode = 0;
    public int endpointCount = 0;
    public int errTerminate = 0;
    public int extensionMode = 0;
    public int fastAec = 0;
    public int filterFlags = 0;
    public int filterLevel = 0;
    public int filterSetting = 0;
    public int fixRtpSkew = 0;
    public int headsetState = 0;
    public int highCpuUsage = 0;
    public int highCpuUsageCount = 0;
    public int highRecorderCpuUsage = 0;
    public int instanceId = 0;
    public int instanceState = 0;
    public int lastRecFrameBytes = 0;
    public int lastRecPayload = 0;
    public int latencyTestMode = 0;
    public int maxAverageBitrate = 0;
    public int mediaState = 0;
    public int memCounter = 0;
    public int memEndpointId = 0;
    public int memLimit = 0;
    public int mixFormat = 0;
    public int multiEndpointMode = 0;
    public int noiseSuppression = 0;
    public int opusFecCount = 0;
    public int opusLimitMode = 0;
    public int opusReopenCount = 0;
    public int opusReopenRate = 0;
    public int packetBytes = 0;
    public int packetLossLevel = 0;
    public int packetSamples = 0;
    public int phoneState = 0;
    public int playAsyncMode = 0;
    public int playCapacity = 0;
    public int playLength = 0;
    public int playMode = 0;
    public int playPos = 0;
    public int playSampleRate = 0;
    public int playToCalls = 0;
    public int playingCount = 0;
    public int preferredCodec = 0;
    public int preferredPayload = 0;
    public int processingFlags = 0;
    public int ptimeMode = 0;
    public int rateCheckMode = 0;
    public int realtimePlay = 0;
    public int recCount = 0;
    public int recHeadset = 0;
    public int recPriority = 0;
    public int recordGapMs = 0;
    public int recordMode = 0;
    public int recorderChannelCount = 0;
    public int recorderCount = 0;
    public int recorderMode = 0;
    public int recorderIndex = 0;
    public int routeMode = 0;
    public int routeSetting = 0;
    public int rtpExtraHeaderCount = 0;
    public int rtpExtraHeaderProfile = 0;
    public int rtpLogLevel = 0;
    public int sampleRateError = 0;
    public int sendEmptyPackets = 0;
    public int silenceSuppression = 0;
    public int sipState = 0;
    public int speakerMode = 0;
    public int useSendQueue = 0;
    public int vadLevel = 0;
    public int vadMode = 0;
    public int voiceRecord = 0;
    public long aecOffUntil = 0;
    public long aecStartTime = 0;
    public long audioStopTime = 0;
    public long rtpKeepAliveInterval = 0;
    public long lastActivityTime = 0;
    public long recRestartTime = 0;
    public long recordedFrames = 0;
    public boolean aborted = false;
    public boolean aecFailed = false;
    public boolean aecOffForProcess = false;
    public boolean appActive = true;
    public boolean asyncAudioClose = false;
    public boolean audioActive = false;
    public boolean audioError = false;
    public boolean audioProcessingOn = false;
    public boolean closing = false;
    public boolean echooff = false;
    public boolean recorderDisabled = false;
    public boolean headsetChecked = false;
    public boolean opusActive = false;
    public boolean opusStereo = false;
    public boolean playIncomingOnly = false;
    public boolean recMode = false;
    public boolean recorderFailed = false;
    public boolean recorderReady = false;
    public boolean recorderTrick = false;
    public boolean reopenRecorder = false;
    public boolean sendWhenMuted = false;
    public boolean speakerOn = false;
    public boolean speaking = false;
    public boolean speakingChanged = false;
    public boolean stopping = false;
    public boolean terminated = false;
    public boolean terminating = false;

    // ---- audio helpers

    public static String floatToStr(float value)
    {
        return(Float.toString(value));
    }

    public static String msToStr(int ms)
    {
        return(Integer.toString(ms) + " ms");
    }

    // An AudioManager mode.
    public static String modeToStr(int mode)
    {
        switch (mode)
        {
            case 0: return("NORMAL");
            case 1: return("RINGTONE");
            case 2: return("IN_CALL");
            case 3: return("IN_COMMUNICATION");
            default: return(Integer.toString(mode));
        }
    }

    public static String getTimeStamp()
    {
        return(SipEngine.longToString(SipEngine.nowMillis()));
    }

    // The platform's recording source for calls.
    public static int getAudioSource()
    {
        return(android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    }

    public static String getAudioSourceName()
    {
        return("VOICE_COMMUNICATION");
    }

    // The length in ms of 16-bit mono PCM.
    public static int bytesToMs(int bytes, float rate)
    {
        return((int) (bytes / 2 * 1000L / (rate < 1 ? 8000 : (long) rate)));
    }

    public static int toSampleRate(float rate)
    {
        return(Math.round(rate));
    }

    // Rates within 2 Hz count as one.
    public static boolean isSameRate(float a, float b)
    {
        return(a - b > -2.0F && a - b < 2.0F);
    }

    // Big-endian into the first four bytes.
    public static void writeInt(int value, byte[] buffer)
    {
        SipEngine.writeBytes(value, buffer, 0, 4);
    }

    // Big-endian into buffer[from] up to buffer[to - 1].
    public static void writeBytes(int value, byte[] buffer, int from, int to)
    {
        for (int i = to - 1; i >= from; i--)
        {
            buffer[i] = (byte) value;
            value >>= 8;
        }
    }

    // The RFC 4733 event code of a DTMF digit.
    public static byte dtmfEventCode(String digit)
    {
        char c = digit == null || digit.length() < 1 ? '0' : Character.toUpperCase(digit.charAt(0));
        if (c >= '0' && c <= '9') return((byte) (c - '0'));
        if (c == '*') return(10);
        if (c == '#') return(11);
        if (c >= 'A' && c <= 'D') return((byte) (c - 'A' + 12));
        return(0);
    }

    // The bytes of PCM at rate toRate that last as long as length bytes at fromRate (whole samples).
    public static int convertLength(int length, int fromRate, int toRate)
    {
        if (fromRate < 1) return(length);
        return((int) ((long) length / 2 * toRate / fromRate) * 2);
    }

    // 16-bit mono PCM from one rate to another (nearest sample); returns the bytes written.
    public static int resample(byte[] src, int offset, int length, byte[] dst, int fromRate, int toRate)
    {
        int count = SipEngine.convertLength(length, fromRate, toRate) / 2;
        if (count * 2 > dst.length) count = dst.length / 2;
        for (int i = 0; i < count; i++)
        {
            int pos = offset + (int) ((long) i * fromRate / toRate) * 2;
            if (pos + 1 >= src.length) return(i * 2);
            dst[2 * i] = src[pos];
            dst[2 * i + 1] = src[pos + 1];
        }
        return(count * 2);
    }

    // ---- codecs. Codec ids: -100 PCMU, -103 PCMA, -106 GSM, -107 G.729, -102 iLBC, -101/-104/-105
    // Speex nb/wb/uwb, -109/-1011/-1012/-1013 Opus at 8/16/24/48 kHz.

    public int payloadToCodec(int payload, boolean own)
    {
        if (payload == 8) return(-103);
        if (payload == 3) return(-106);
        if (payload == 18) return(-107);
        if (payload == this.ilbcPayload) return(-102);
        if (payload == this.speexNbPayload || payload == 104) return(-101);
        if (payload == this.speexWbPayload || payload == 105) return(-104);
        if (payload == this.speexUwbPayload || payload == 106) return(-105);
        if (payload == this.opus8Payload || payload == 110) return(-109);
        if (payload == this.opus16Payload || payload == 111) return(-1011);
        if (payload == this.opus48Payload || payload == 112) return(-1013);
        if (payload == this.opus24Payload || payload == 113) return(-1012);
        return(-100);
    }

    // {sample rate, frame ms, frames per packet, RTP clock rate} of a codec id
    private static int[] codecFraming(int codec)
    {
        switch (codec)
        {
            case -107: return(new int[] {8000, 10, 2, 8000});
            case -102: return(new int[] {8000, 30, 1, 8000});
            case -104: return(new int[] {16000, 20, 1, 16000});
            case -105: return(new int[] {32000, 20, 1, 32000});
            case -109: return(new int[] {8000, 20, 1, 48000});
            case -1011: return(new int[] {16000, 20, 1, 48000});
            case -1012: return(new int[] {24000, 20, 1, 48000});
            case -1013: return(new int[] {48000, 20, 1, 48000});
            default: return(new int[] {8000, 20, 1, 8000});
        }
    }

    public String getCodecName(int codec, int mode)
    {
        switch (codec)
        {
            case -100: return("PCMU");
            case -103: return("PCMA");
            case -106: return("GSM");
            case -107: return("G729");
            case -102: return("iLBC");
            case -101: return("speex");
            case -104: return("speex-wb");
            case -105: return("speex-uwb");
            case -109: return("opus-nb");
            case -1011: return("opus-wb");
            case -1012: return("opus-swb");
            case -1013: return("opus-fb");
            default: return(Integer.toString(codec));
        }
    }

    public String getPayloadName(int payload)
    {
        return(this.getCodecName(this.payloadToCodec(payload, false), 0));
    }

    public float getSampleRate(int payload, boolean keep)
    {
        return(SipEngine.codecFraming(this.payloadToCodec(payload, false))[0]);
    }

    public int getFrameTime(int codec)
    {
        return(SipEngine.codecFraming(codec)[1]);
    }

    // A frame in eighths of the RTP clock rate: the timestamp moves 8 times this per frame.
    public int getFrameBytes(int codec)
    {
        int[] f = SipEngine.codecFraming(codec);
        return(f[1] * f[3] / 8000);
    }

    // PCM bytes of one frame.
    public int getFrameSize(int codec)
    {
        int[] f = SipEngine.codecFraming(codec);
        return(f[0] / 1000 * f[1] * 2);
    }

    // The smallest read worth processing: 5 ms of PCM.
    public int getBlockSize(int codec)
    {
        return(SipEngine.codecFraming(codec)[0] / 1000 * 10);
    }

    public int getFramesPerPacket(int codec)
    {
        return(SipEngine.codecFraming(codec)[2]);
    }

    public int getPreferredCodec()
    {
        return(this.preferredCodec);
    }

    public boolean isCodecSupported(int payload)
    {
        return(payload >= 0 && payload < 128);
    }

    public boolean isPayloadChangeAllowed(int payload)
    {
        return(true);
    }

    // ---- audio state of the lines

    // A line in a call whose audio flows: states 10 to 14.
    public boolean isEndpointReady(SipEndpoint ep)
    {
        return(ep != null && ep.state >= 10 && ep.state < 15);
    }

    public boolean isActiveEndpoint(SipEndpoint ep)
    {
        return(ep != null && ep.state >= 12 && ep.state < 15);
    }

    // Every line records from the device microphone.
    public boolean usesPhysicalRecorder(SipEndpoint ep)
    {
        return(ep != null);
    }

    public boolean canFixRtpSkew(SipEndpoint ep)
    {
        return(ep != null);
    }

    // A muted line sends nothing between its keep-alive packets.
    public boolean needsRtp(SipEndpoint ep)
    {
        return(false);
    }

    public boolean isPlayingTo(SipEndpoint ep)
    {
        return(false);
    }

    public boolean isVadEnabled()
    {
        return(this.vadMode > 0);
    }

    public boolean isSamsung()
    {
        return("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER));
    }

    // The call recording VoiceRecord started (engine.voiceRecorder) takes the recorder's blocks.
    public boolean isRecording(int source, boolean any)
    {
        return(this.voiceRecorder.isActive());
    }

    public void recordAudio(int source, SipEndpoint ep, boolean incoming, byte[] data, int length, Object target, int rate, int tag)
    {
        this.voiceRecorder.write(data, length, rate);
    }

    public Object getSystemService(String name)
    {
        if (this.context == null) return(null);
        return(this.context.getSystemService(name));
    }

    // Sets the AudioManager mode; the tag names the call site in the log.
    public void setAudioParam(android.media.AudioManager am, int mode, int tag)
    {
        if (am == null) return;
        this.log(5, "EVENT, audio mode " + SipEngine.modeToStr(mode) + " (" + Integer.toString(tag) + ")", false);
        am.setMode(mode);
    }

    // 1 when a wired headset is plugged in.
    public int firstHeadset()
    {
        android.media.AudioManager am = (android.media.AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        return(am != null && am.isWiredHeadsetOn() ? 1 : 0);
    }

    public int getDeviceMetric()
    {
        return(0);
    }

    public String getRecordDevice(int index)
    {
        return(this.audioDeviceName);
    }

    public int randomInt(int min, int max)
    {
        return(min + new java.util.Random().nextInt(max - min + 1));
    }

    public String describe(AudioRecorder recorder)
    {
        return("recorder " + Integer.toString(recorder.recorderId) + ", payload " + Integer.toString(recorder.payloadType) + ", recorders " + Integer.toString(this.recorderCount));
    }

    public int getActiveCallCount()
    {
        return(this.activeCalls);
    }

    // 0: the recorder processes its frames on its own thread.
    public int getAudioPath()
    {
        return(0);
    }

    // Device speed estimates; these values take the fast-device paths.
    public int getPerformanceLevel()
    {
        return(6);
    }

    public int getPerformanceScore(boolean cached)
    {
        return(10000);
    }

    public int getHardwareClass(boolean cached)
    {
        return(2600);
    }

    // 2: good; 1 and 0 lower the Opus bitrate.
    public int getNetworkQuality()
    {
        return(2);
    }

    public long getTimestamp()
    {
        return(SipEngine.nowMillis());
    }

    public void onRecovery(String reason)
    {
        this.log(3, "WARNING, audio recovery: " + reason, false);
    }

    public void requestRestart(AudioQueue queue, String reason)
    {
        this.log(3, "WARNING, audio queue stalls: " + reason, false);
    }

    // The text with what stands between begin and the end after it replaced by value; unchanged when begin is missing.
    public String replaceBetween(String text, String begin, String end, String value)
    {
        int pos = this.indexOf(text, begin, 0, false);
        if (pos < 0) return(text);
        pos += begin.length();
        int epos = this.indexOf(text, end, pos, false);
        if (epos < 0) epos = text.length();
        return(text.substring(0, pos) + value + text.substring(epos));
    }

    // Stops the stack for the app (task 10); mode and save are the numbers of SipStack's Stop call.
    // Stops the stack for the app (task 10 and SipStack's direct stop); the numbers are those of the Stop call.
    public void apiStop(SipStack stack, int mode, int save)
    {
        this.stopRequested = true;
        this.terminating = true;
        if (save == 0) this.saveSettings();
        // the registrations end with the stack, as Unregister ends them; a line the server leaves unanswered counts as ended
        if (this.userAgent != null && this.userAgent.unregister("", -1, "", -1, -1)) for (int i = 0; i < 40 && this.isRegistered(); i++) SipEngine.sleep(50);
        if (this.callManager != null) for (SipEndpoint ep : this.callManager.snapshot()) if (ep.type == 4 && ep.registerState <= 1) ep.fail("Stop", -1);
        if (this.userAgent != null) this.userAgent.runState = 8;
        if (this.callManager != null) this.callManager.stop();
        this.engineState = 0;
        this.terminated = true;
        this.log(3, "EVENT, stack stopped", false);
        if (stack != null) stack.Internal_OnStop();
    }

    // Ends the stack for the app (task 12).
    // Ends the stack for the app (task 12): a stop that also lets the instance go.
    public void apiExit(SipStack stack)
    {
        this.apiStop(stack, 1, 0);
        if (instance == this) instance = null;
    }

    // The engine's video interface for a task without a call.
    public VideoInterface defaultVideoInterface(int tag)
    {
        if (this.defaultVideo == null) this.defaultVideo = new VideoInterface(this, null, tag);
        return(this.defaultVideo);
    }

    public VideoInterface defaultVideo = null;
    // the camera device or the file/stream SetVideoDevice names; "" for /dev/video0
    public String videoDevice = "";

    public static boolean fullStopRequested = false;
    public static boolean stopPreviousInstance = true;
    // 0 and 2 refuse chat
    public static int chatSupport = 1;
    public static int notificationFormat = -1;
    public static int streamingLicensed = 0;
    public static int videoEnabled = 1;
    public static int videoSupport = 1;
    public static String rtcServer = "";
    public long apiThreadId = 0;
    public String altWorkdir = "";
    public String rootPath = "/";
    public boolean stopRequested = false;
    public boolean userActivity = false;
    public String presenceStatus = "";
    public String whitelist = "";
    public String blacklist = "";
    public int bluetoothState = 0;
    public long chatTimestamp = 0;
    public int fatalErrorCode = 0;
    public String fatalErrorText = "";
    public int h263Payload = 34;
    public int h264Payload = 99;
    public int videoCodecLevel = 2;
    public int videoMode = 0;
    public SipEndpoint hiddenEndpoint = null;
    public long incomingCallTime = 0;
    public String lastInvite = "";
    // the last message received of each request method, response code and Call-ID ("" of any), the newest 100 kept
    public final java.util.Map<String, String> lastReceived = new java.util.LinkedHashMap<String, String>(16, 0.75f, true)
    {
        protected boolean removeEldestEntry(java.util.Map.Entry<String, String> eldest)
        {
            return(this.size() > 100);
        }
    };
    public String lastSentInvite = "";
    public String lastRecFileName = "";
    public List<SIPNotificationListener> notificationListeners = null;
    public StringBuilder notificationBuilder = null;
    public int notificationMode = 1;
    // 4: each notification goes to the listeners as a parsed SIPNotification
    public int notificationType = 0;
    public int notificationTypeOverride = -1;
    public long ringBlockedUntil = 0;
    public int ringRequested = 0;
    public int ringStopReason = 0;
    public javax.net.ssl.SSLContext sslContext = null;
    public String streamingInfo = "";

    // The API log list that SipStack.GetLogs drains is kept while logging is on.
    public void applyLogLevel()
    {
        this.apiLogMode = this.logLevel >= 1 ? 1 : 0;
    }

    // the contact list (ContactEntry), read from the settings on first use
    public java.util.List<ContactEntry> contacts = null;

    public ContactEntry findContact(String number)
    {
        return(ContactEntry.find(this, number));
    }

    // The device's first IPv4 address that is not loopback, else the loopback one.
    public String getAddress(int mode)
    {
        try
        {
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
            {
                for (java.net.InetAddress a : java.util.Collections.list(ni.getInetAddresses())) if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress()) return(a.getHostAddress());
            }
        }
        catch (Throwable e)
        {
            this.logError(4, "getaddress", e);
        }
        return("127.0.0.1");
    }

    // Mode 1 the device's own id (ANDROID_ID), else this install's id, made once and kept in the settings.
    public String getDeviceId(int mode)
    {
        String id = mode == 1 && this.context != null ? android.provider.Settings.Secure.getString(this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) : null;
        if (id != null && id.length() > 0) return(id);
        id = this.getSetting("deviceid", "", true);
        if (id.length() < 1)
        {
            id = java.util.UUID.randomUUID().toString().replace("-", "");
            this.setSetting("deviceid", id, 0, true, false);
        }
        return(id);
    }

    // 0 offline, 1 unknown, 2 a mobile network, 3 Wi-Fi or Ethernet.
    public int getNetworkSpeed()
    {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        if (ni == null) return(cm == null ? 1 : 0);
        if (!ni.isConnected()) return(0);
        int type = ni.getType();
        return(type == android.net.ConnectivityManager.TYPE_WIFI || type == android.net.ConnectivityManager.TYPE_ETHERNET ? 3 : type == android.net.ConnectivityManager.TYPE_MOBILE ? 2 : 1);
    }

    // 0 without a push id; 13 when the registered line's REGISTER carries it, 1 until then.
    public int getPushNotificationState(boolean check)
    {
        if (this.getSetting("pushid", "", true).length() < 1) return(0);
        return(this.isRegistered() ? 13 : 1);
    }

    // The push parameters of RFC 8599 the REGISTER's Contact carries, "" without a push id.
    public String pushContactParams()
    {
        String id = this.getSetting("pushid", "", true);
        if (id.length() < 1) return("");
        return(";pn-provider=fcm;pn-prid=" + id + ";pn-param=" + this.getSetting("pushph", "", true) + (this.getSetting("pushlang", "", true).length() > 0 ? ";pn-lang=" + this.getSetting("pushlang", "", true) : ""));
    }

    public static String pushStateToString(int state)
    {
        return(Integer.toString(state));
    }

    // Why the main line's registration failed; "" unless it did.
    public String getRegFailReason(boolean line)
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        return(ep == null || ep.registerState != 2 ? "" : ep.authFailureText);
    }

    // The main line's state as SIPNotification.Status.REGISTER_STATE_ gives it.
    public int getRegisteredState()
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        if (ep == null || ep.registerState < 0 || ep.registerState > 3) return(0);
        return(new int[] {4, 2, 7, 6}[ep.registerState]);
    }

    public long getRtpTimestamp()
    {
        return(0);
    }

    public boolean hasFatalError()
    {
        return(this.fatalErrorCode != 0);
    }

    // the app said the phone is idle (SetIdle); a call in progress ends it
    public boolean idle = false;
    // the registrar's Server header
    public String serverAgent = "";

    public boolean isIdle()
    {
        if (this.callManager != null && this.callManager.hasCallInProgress()) this.idle = false;
        return(this.idle);
    }

    // Idle only without a call in progress, unless forced.
    public boolean setIdle(int tag, boolean force, boolean idle)
    {
        if (idle && !force && this.callManager != null && this.callManager.hasCallInProgress()) return(false);
        this.idle = idle;
        return(true);
    }

    // A Mizu server by the agent given, else by the registrar's Server header, or by the server's name.
    public boolean isMizuServer(String server, String agent)
    {
        String a = (agent != null && agent.length() > 0 ? agent : this.serverAgent) + " " + (server == null ? "" : server);
        return(a.toLowerCase().indexOf("mizu") >= 0);
    }

    public boolean isOnline(boolean check)
    {
        return(this.getNetworkSpeed() != 0);
    }

    // Presence goes through the main line.
    public boolean isPresenceEnabled()
    {
        return(this.callManager != null && this.callManager.getMainEndpoint() != null);
    }

    // The rule for incoming calls: a caller on the blacklist is refused, and while the whitelist has entries only the callers on it get through.
    public boolean isBlocked(String caller)
    {
        return(SipEngine.isListed(this.blacklist, caller) || (this.whitelist.length() > 0 && !SipEngine.isListed(this.whitelist, caller)));
    }

    // Whether the comma list names the caller: numbers, users and sip uris compare by their user part.
    public static boolean isListed(String list, String caller)
    {
        String user = SipEndpoint.userOf(caller);
        for (String s : list.split(",")) if (s.trim().length() > 0 && SipEndpoint.userOf(s.trim()).equalsIgnoreCase(user)) return(true);
        return(false);
    }

    public boolean isPrivateServer()
    {
        return(false);
    }

    public boolean isRegistered()
    {
        SipEndpoint ep = this.callManager == null ? null : this.callManager.getMainEndpoint();
        return(ep != null && ep.registerState == 1);
    }

    // The local voice, as the call recorder's voice activity detector heard it last.
    public boolean isSpeaking()
    {
        return(this.speaking);
    }

    // A folder path with its trailing separator.
    public static String normalizePath(String path)
    {
        if (path == null) return("");
        if (path.length() > 0 && !path.endsWith("/")) path = path + "/";
        return(path);
    }

    // The call states of a line by their status words, a register line's (4) by the main line's STATUS words; the others by number.
    public static String stateToString(int state)
    {
        int reg = state == 4 && SipEngine.instance != null ? SipEngine.instance.getRegisteredState() : 0;
        if (reg > 0) return(reg == 4 ? "Registering..." : reg == 2 ? "Registered" : reg == 7 ? "Register Failed" : "Unregistered");
        if (state == 7) return("Calling");
        if (state == 8 || state == 9) return("Ringing");
        if (state == 10 || state == 11) return("CallConnect");
        if (state >= 12 && state < 15) return("InCall");
        if (state >= 15) return("Finished");
        return(Integer.toString(state));
    }

    // The write goes to a background task (29); an earlier write of the same file ends first.
    public int writeFile(String content, String path, boolean append)
    {
        if (content == null || path == null || path.length() < 1) return(0);
        this.waitForWrite(path);
        synchronized (this.pendingWrites)
        {
            this.pendingWrites = this.pendingWrites + "," + path + ",";
        }
        AsyncTaskThread task = new AsyncTaskThread(this);
        task.stringParam1 = content;
        task.stringParam2 = path;
        task.playback = append;
        task.doInit(this, 29);
        return(1);
    }

    public String getParameter(String name, String def, boolean trim)
    {
        return(this.getSetting(name, def, trim));
    }

    // ---- transports and the NAT check
    public boolean allowAnyAddress = false;
    public int allowMultiple = 0;
    public int blockTraffic = 0;
    public String clientCertPath = "";
    public String clientCertType = "";
    public String clientCertPassword = "";
    public int connectTimeout = 0;
    public long firstPacketTime = 0;
    public int httpsPort = 0;
    public long lastNetworkErrorTime = 0;
    public long lastReceiveTime = 0;
    public long lastRecoveryTime = 0;
    public long lastRemoteSendTime = 0;
    public int markerByte = 0;
    public int markerMask1 = 0;
    public int markerMask2 = 0;
    public int markerMask3 = 0;
    public int markerMask4 = 0;
    public int networkUnreachable = 0;
    public int presenceState = 0;
    public java.net.Proxy proxy = null;
    public boolean useProxy = false;
    public boolean proxyPreferred = false;
    public String proxyUsername = "";
    public String proxyPassword = "";
    public String proxyAuthHeader = "";
    public int proxyFailCount = 0;
    public boolean randomSocketOptions = false;
    public boolean recoveryEnabled = false;
    public int recoveryCount = 0;
    public boolean resetReconnectDelay = false;
    public int sendFailState = 0;
    public byte sendKeyByte = 0;
    public boolean suppressErrors = false;
    public int tcpNoDelay = 0;
    public int tlsInitFailures = 0;
    public int tlsVerifyLevel = 0;
    public String tlsVersion = "";
    public String successfulTlsVersion = "";
    public long workerThreadId = 0;
    public static long mainThreadId = 0;
    public static boolean permissionErrorDetected = false;
    public static int recvKeyOffset = 0;
    public static int scrambleLevel = 0;
    public static String websocketUrl = "";
    public static int websocketWaitMs = 0;
    public static java.util.Locale locale = java.util.Locale.ROOT;
    // -2: the frame type saved in settings is not loaded yet
    public int webSocketType = -2;
    public static int runMode = 0;
    public TunnelChannel tunnel = null;
    public static long bytesSent = 0;
    public boolean fastPolling = false;
    public long lastDelayTime = 0;
    public int maxTunnelPacketSize = 0;
    public int redundancyMode = 0;
    public boolean suppressSendWarnings = false;
    public java.util.Random random = new java.util.Random();
    public int natStatus = 0;
    public int portStatus = 0;
    public int natAttempts = 0;
    public int natMatch = 0;
    public int natYear = 0;
    public int natMonth = 0;
    public long natTime = 0;
    public boolean randomPortMode = false;
    public boolean wideRange = false;
    public static boolean useWideRange = false;
    public int configuredPort = 0;
    public int boundPort = 0;
    public int lastPort = 0;
    public int savedPort = 0;
    public int publicPort = 0;
    public int publicPortSeen = 0;
    public String publicAddr = "";
    public String firstAddr = "";
    public String externAddr = "";
    public int externPort = 0;
    public String stunHost = "";
    public String region = "";
    public static String stunHost1 = "";
    public static String stunHost2 = "";
    public static int stunPort1 = 0;
    public static int stunPort2 = 0;
    public static int natDetectMode = 0;
    public static int natStableFlag = 0;
    public static int natMode = 0;
    public static int mediaenchWait = 0;
    public int mediaenchTimeout = 0;
    public long lastPacketTime = 0;
    public int idleCount = 0;
    public boolean accessDenied = false;
    public long startTime = 0;
    public Thread natCheckThread = null;

    public static String bytesToString(int offset, byte[] buffer, int length)
    {
        return(new String(buffer, offset, length, java.nio.charset.StandardCharsets.UTF_8));
    }

    // A SIP request or status line opens the text.
    public static boolean isSipMessage(String text, boolean strict)
    {
        if (text == null) return(false);
        int end = text.indexOf("\r\n");
        String line = end < 0 ? text : text.substring(0, end);
        return(line.startsWith("SIP/2.0 ") || line.endsWith(" SIP/2.0"));
    }

    // A host name, not an address.
    public boolean isDomainName(String host)
    {
        return(host != null && host.indexOf('.') > 0 && !this.isIpAddress(this.getHost(host)));
    }

    public String getHostPart(String def, String address)
    {
        String host = this.getHost(address);
        return(host.length() > 0 ? host : def);
    }

    public String addrToString(InetAddress address)
    {
        return(address == null ? "" : address.getHostAddress());
    }

    // The host of a url: no scheme and no path.
    public String extractHost(String url, boolean keepPort)
    {
        String host = url.startsWith("*") ? url.substring(1) : url;
        if (host.indexOf("://") >= 0) host = host.substring(host.indexOf("://") + 3);
        if (host.indexOf('/') >= 0) host = host.substring(0, host.indexOf('/'));
        return(keepPort ? host : this.getHost(host));
    }

    public String randomString(int length)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(this.random.nextInt(36)));
        return(sb.toString());
    }

    public int getTransportMode()
    {
        return(this.transport);
    }

    public void configureSocket(java.net.Socket socket, boolean tls)
    {
    }

    public int getSocketBufferSize(int tag, int type, boolean send)
    {
        return(0);
    }

    public void installTrustedCerts()
    {
    }

    public boolean isKnownHost(String host)
    {
        return(false);
    }

    // The host of the configured server, the name a TLS certificate is checked against.
    public String getServerDomain(int port)
    {
        return(this.getHost(this.serverAddress));
    }

    public String getAlternativeAddress(String host)
    {
        return("");
    }

    public boolean isMobileNetwork()
    {
        return(false);
    }

    public boolean isNetworkRestricted()
    {
        return(false);
    }

    public int getConnectionType()
    {
        return(0);
    }

    public boolean isHttpForced()
    {
        return(false);
    }

    public void markAddressFailed(String host)
    {
    }

    public void markThreadActive(String name)
    {
    }

    public void markThreadBusy(String name)
    {
    }

    public void markThreadIdle(String name)
    {
    }

    public void onConnectionLost(boolean force)
    {
    }

    public void refreshNetwork()
    {
    }

    // A web address without its path; wss and https, the default, also lose their scheme unless keepScheme.
    public String normalizeUrl(String url, boolean keepScheme)
    {
        String s = url.trim();
        if (s.startsWith("*")) s = s.substring(1);
        int start = s.indexOf("://") < 0 ? 0 : s.indexOf("://") + 3;
        if (s.indexOf('/', start) >= 0) s = s.substring(0, s.indexOf('/', start));
        if (!keepScheme && s.toLowerCase().matches("(wss|https)://.*")) s = s.substring(start);
        return(s);
    }

    // A wss or https address, or (mode 1) one without a scheme.
    public boolean isSecureUrl(int tag, int mode, String url)
    {
        return(url.toLowerCase().matches("(wss|https)://.*") || (mode == 1 && url.indexOf("://") < 0));
    }

    public String stripPort(int tag, String url)
    {
        return(this.getHost(url));
    }

    public static boolean isValidUrl(String url)
    {
        return(url != null && url.trim().length() > 0 && url.indexOf(' ') < 0);
    }

    // A key packet of the scrambled modes: the key, "KEY", then "KEY" xored with the key; 1 when the data is one.
    public int detectKeyPacket(int length, byte[] data)
    {
        if (length < 7 || data[1] != 75 || data[2] != 69 || data[3] != 89) return(0);
        return(data[4] == (byte) (data[0] ^ 75) && data[5] == (byte) (data[0] ^ 69) && data[6] == (byte) (data[0] ^ 89) ? 1 : 0);
    }

    public int buildKeyPacket(byte[] buffer, byte key, boolean first)
    {
        buffer[0] = key;
        buffer[1] = 75;
        buffer[2] = 69;
        buffer[3] = 89;
        buffer[4] = (byte) (key ^ 75);
        buffer[5] = (byte) (key ^ 69);
        buffer[6] = (byte) (key ^ 89);
        return(7);
    }

    // The frames carry their bytes as they are (the key's xor is undone on receipt): copies them
    // behind offset and gives the new length.
    public int decodeInto(int offset, int length, byte[] target, byte[] data)
    {
        if (length < 1 || offset + length > target.length) return(offset);
        System.arraycopy(data, 0, target, offset, length);
        return(offset + length);
    }

    // The header line answering the proxy's challenge line to the tunnel's CONNECT (its target is the digest's uri).
    public String digestAuth(String challenge, String user, String password)
    {
        String uri = this.tunnel != null ? this.tunnel.target : "";
        return(SipEngine.authHeaderName(challenge) + SipEndpoint.digest(challenge, user, password, "", "CONNECT", uri));
    }

    public String basicAuth(String challenge, String user, String password)
    {
        return(SipEngine.authHeaderName(challenge) + "Basic " + Base64Util.encode(user + ":" + password));
    }

    private static String authHeaderName(String challenge)
    {
        return(challenge.toLowerCase(SipEngine.locale).startsWith("www-") ? "Authorization: " : "Proxy-Authorization: ");
    }

    public boolean isConnected()
    {
        return(this.tunnel != null && this.tunnel.isReadyToSend());
    }

    public boolean isReconnecting()
    {
        return(false);
    }

    public void onConnected(String tag)
    {
    }

    public void onReconnecting(String tag)
    {
    }

    public void onDisconnected(String tag)
    {
    }

    // The NAT server's request is its type as text.
    public static byte[] buildRequest(String type)
    {
        return(SipEngine.stringToBytes(type));
    }

    public String decodeHostKey(String key)
    {
        return("");
    }

    public String fetchHost(int tag, String host)
    {
        return(this.resolveAddress(tag, host, false, false));
    }

    // The NAT check's public address (host or host:port): from now on the UDP messages' Contact, Via and SDP carry
    // its host (CallManager.getLocalAddress); the port is the check's own socket's, not the SIP socket's.
    public void setExternAddr(String address)
    {
        this.externAddr = this.getHost(address);
    }
}
