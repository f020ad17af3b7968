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
}
