package com.lanmelio.mizudroid.sipstack;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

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
    public static int sdkVersion = android.os.Build.VERSION.SDK_INT;

    public Context context = null;
    public DialogState userAgent = null;
    public SipAccount sipConfig = null;
    public AccountManager accountManager = null;
    public CallManager callManager = null;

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
                this.apiLogs.add(msg + "\r\n");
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
        if (this.notificationBuffer == null) this.notificationBuffer = new StringBuilder();
        synchronized (this.notificationBuffer)
        {
            this.notificationBuffer.append(line).append("\r\n");
        }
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
        String[] keys = {"serveraddress", "proxyaddress", "username", "sipusername", "displayname", "password", "realm", "registerinterval", "transport"};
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
}
