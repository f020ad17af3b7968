/*
 * Holds one SIP account's settings as public text, number and flag fields and ties them to the
 * engine's register endpoints. An account is filled from a stored line (loadFromString, which
 * reads the list serialize writes), from explicit values, from an endpoint, or from another
 * account by merge, update or copy. Endpoints in the engine callManager's list are scored against
 * the account through scoreEp, matchLevel and getEpScore, and the best outgoing one in state 4 is
 * taken as its register endpoint, which setToEp creates or configures. Most helpers go through the
 * shared SipEngine in engine, which the constructor fills with SipEngine.getInstance() when given
 * null.
 */
package com.lanmelio.mizudroid.sipstack;

/**
 * SIP account settings with helpers to match them against endpoints
 * and to configure register endpoints.
 */
public final class SipAccount
{
    /**
     * Shared engine used for config lookups, host parsing, logging and the endpoint list; nearly
     * every method dereferences it without a null check.
     */
    public SipEngine engine;

    /**
     * Empty means unset for every text field; the helpers call length() on these fields directly,
     * so they are kept as strings rather than null.
     */
    public String user = "";
    public String authUser = "";
    public String displayName = "";
    public String password = "";
    public String server = "";
    public String proxy = "";
    public String realm = "";
    /**
     * -1 means unset and lets setToEp inherit the endpoint's transport or derive one from the
     * server port; 0 to 4 are the transports loadFromString maps from scheme prefixes.
     */
    public int transport = -1;
    /**
     * Registration expiry; values of 0 or below count as unset in mergeFrom, updateFrom and
     * differsFrom, and setToEp treats anything under 10 as unset.
     */
    public long expiry = -1;
    /**
     * Counts like a main priority in getBaseScore; mergeFrom and updateFrom overwrite it from the
     * other account without condition.
     */
    public boolean originGlobal = false;
    /**
     * -1 means unset, 0 secondary and 1 or more main; describe prints it as ismain and
     * loadFromString sets 1 for a [MAIN] line.
     */
    public int priority = -1;
    /**
     * Picks the register endpoint set when no override is given: true selects endpoints with
     * altRetry above 0, false those with altRetry 0 or below.
     */
    public boolean fcm = false;
    /**
     * A disabled account scores 0 in getBaseScore and one point less per endpoint in getEpScore.
     */
    public boolean enabled = true;

    public SipAccount(SipEngine engine)
    {
        this.engine = engine;
        // Falling back here keeps engine non-null for the many methods that use it.
        if(this.engine==null) this.engine=SipEngine.getInstance();
    }

    /**
     * Matches the global server either in full ignoring case or as a leading part of it, where the
     * prefix test keeps case; for example the name "host" matches a global server of "host:5061".
     */
    public static boolean isGlobalServer(String server)
    {
        // An empty or null name, or an empty global server, never matches; this also stops an
        // empty name from passing the prefix test below, since every string starts with "".
        if (server==null || server.length()<1 || SipEngine.globalServer.length()<1) return(false);
        if (server.equalsIgnoreCase(SipEngine.globalServer)) return(true);
        if (SipEngine.globalServer.startsWith(server)) return(true);
        return(false);
    }

    /**
     * Removes only a lowercase udp:, tcp: or tls: prefix; ws:, wss: and uppercase prefixes pass
     * through unchanged.
     */
    public static String stripTransport(String value)
    {
        // Null is returned as null and values under 5 characters unchanged, so a bare "tcp:" stays
        // whole.
        if (value==null || value.length()<5) return(value);
        if (value.startsWith("udp:") || value.startsWith("tcp:") || value.startsWith("tls:"))
        {
            return(value.substring(4));
        }
        return(value);
    }

    /**
     * Format 3 first asks the account manager for this account's own format; then 2 or 3 give the
     * user@server URI, 4 the user or else the server, 5 the server or else the user, and any other
     * value the full serialized settings line.
     */
    public String getAddressFor(int displayFormat)
    {
        if (displayFormat == 3 && this.engine.accountManager != null)
        {
            displayFormat = this.engine.accountManager.getDisplayFormat(this);
        }
        if (displayFormat == 2 || displayFormat == 3)
        {
            return(this.getUri());
        }
        if (displayFormat == 4)
        {
            // With neither user nor server set, format 4 returns the empty effective server from
            // getServer.
            if (this.getUser().length()>0) return(this.getUser());
            return(this.getServer());
        }
        if (displayFormat == 5)
        {
            if (this.getServer().length()>0) return(this.getServer());
            return(this.getUser());
        }
        return(this.serialize());
    }

    /**
     * Fills only fields that are still unset here from acc, so values already present win; for
     * example an empty server takes acc's, while a set one is kept.
     */
    public void mergeFrom(SipAccount acc)
    {
        if (acc==null) return;
        if (this.user.length() <= 0 && acc.user.length() > 0) this.user = acc.user;
        if (this.authUser.length() <= 0 && acc.authUser.length() > 0) this.authUser = acc.authUser;
        if (this.displayName.length() <= 0 && acc.displayName.length() > 0) this.displayName = acc.displayName;
        if (this.password.length() <= 0 && acc.password.length() > 0) this.password = acc.password;
        if (this.server.length() <= 0 && acc.server.length() > 0) this.server = acc.server;
        if (this.proxy.length() <= 0 && acc.proxy.length() > 0) this.proxy = acc.proxy;
        if (this.realm.length() <= 0 && acc.realm.length() > 0) this.realm = acc.realm;
        if (this.transport < 0 && acc.transport >= 0) this.transport = acc.transport;
        if (this.expiry <= 0 && acc.expiry > 0) this.expiry = acc.expiry;
        // Priority is the exception: a positive priority in acc replaces ours, and a zero fills
        // only an unset value. Ours 0 with acc 1 gives 1, ours -1 with acc 0 gives 0, and ours 1
        // with acc 0 stays 1.
        if (acc.priority > 0 || (this.priority < 0 && acc.priority >= 0)) this.priority = acc.priority;
        // fcm and originGlobal are copied as they are, while enabled can only be switched on here,
        // never off.
        this.fcm = acc.fcm;
        if (acc.enabled) this.enabled = acc.enabled;
        this.originGlobal = acc.originGlobal;
    }

    /**
     * The reverse of mergeFrom: every field acc has set overwrites ours and unset ones keep ours.
     * acc is dereferenced without a null check.
     */
    public void updateFrom(SipAccount acc)
    {
        if (acc.user.length() > 0) this.user = acc.user;
        if (acc.authUser.length() > 0) this.authUser = acc.authUser;
        if (acc.displayName.length() > 0) this.displayName = acc.displayName;
        if (acc.password.length() > 0) this.password = acc.password;
        if (acc.server.length() > 0) this.server = acc.server;
        if (acc.proxy.length() > 0) this.proxy = acc.proxy;
        if (acc.realm.length() > 0) this.realm = acc.realm;
        if (acc.transport >= 0) this.transport = acc.transport;
        if (acc.expiry > 0) this.expiry = acc.expiry;
        // Unlike mergeFrom, a priority of 0 in acc overwrites ours here, so a main account can be
        // turned secondary.
        if (acc.priority >= 0) this.priority = acc.priority;
        if (acc.enabled) this.enabled = acc.enabled;
        this.fcm = acc.fcm;
        this.originGlobal = acc.originGlobal;
    }

    /**
     * True only when the account's names match the engine's current SIP user under mode -1, which
     * may fall back to a single configured account, and its server or proxy passes the global
     * server test with strict set.
     */
    public boolean isRegisterable()
    {
        if (this.matchesUserName(-1))
        {
            if (this.isGlobalServerMatch(true)) return(true);
        }
        return(false);
    }

    /**
     * Overwrites every setting field with acc's, empty and unset values included; engine is left
     * as it is.
     */
    public void copyFrom(SipAccount acc)
    {
        this.user = acc.user;
        this.authUser = acc.authUser;
        this.displayName = acc.displayName;
        this.password = acc.password;
        this.server = acc.server;
        this.proxy = acc.proxy;
        this.realm = acc.realm;
        this.transport = acc.transport;
        this.expiry = acc.expiry;
        this.priority = acc.priority;
        this.fcm = acc.fcm;
        this.enabled = acc.enabled;
        this.originGlobal = acc.originGlobal;
    }

    public boolean isValidAccount()
    {
        // A user or an auth user is required; a nameless account is never valid, whatever its
        // server.
        if (this.user.length() > 0 || this.authUser.length() > 0)
        {
            if (SipEngine.isValidServer(this.server)) return(true);
            // Without a usable own server, the engine config string read with 8547 is accepted as
            // the server instead.
            if (SipEngine.isValidServer(this.engine.getConfigString(8547, false))) return(true);
        }
        return(false);
    }

    /**
     * Builds a log line that shows the password only as its length. With server "s", user "u" and
     * password "pw", addr becomes "srv: s, usr: u", the URI is "u@s", and the result starts "uri:
     * u@s, srv: s, usr: u, plen: 2, reg: ...".
     */
    public String describe()
    {
        String res = "";
        String addr = "";
        String tmp = "";

        if (this.server.length() > 0) addr = "srv: " + this.server;
        // Later parts join with "/" under the first label, so a server plus realm reads "srv: s/r"
        // with no realm label.
        if (this.realm.length() > 0) addr = (addr.length() > 0 ? (addr + "/") : "realm: ") + this.realm;
        if (this.proxy.length() > 0) addr = (addr.length() > 0 ? (addr + "/") : "proxy: ") + this.proxy;

        if (this.user.length() > 0) res = "usr: " + this.user;
        if (this.authUser.length() > 0) res = (res.length() > 0 ? (res + "/") : "usr: ") + this.authUser;
        if (this.displayName.length() > 0) res = (res.length() > 0 ? (res + "/") : "display: ") + this.displayName;

        // The address part goes before the name part, and each part ends with ", " so that the
        // fixed fields can follow.
        if (addr.length() > 0)
        {
            if (res.length() > 0) addr = addr + ", " + res;
            res = addr + ", ";
        }
        else
        {
            if (res.length() > 0) res = res + ", ";
        }

        tmp = this.getUri();
        if (tmp.length() > 0) tmp = "uri: " + tmp + ", ";
        // The URI goes first because getUri already uses the effective user and server fallbacks.
        res = tmp + res;

        res = res + "plen: " + this.password.length()
                + ", reg: " + this.expiry
                + ", proto: " + SipEngine.transportName(this.transport)
                + ", ismain: " + this.priority
                + ", isorigglobal: " + (this.originGlobal ? "true" : "false")
                + ", isfcm: " + (this.fcm ? "true" : "false")
                + ", enabled: " + (this.enabled ? "true" : "false");
        return(res);
    }

    /**
     * The field order is server, user, password, expiry, proxy, realm, authUser, displayName,
     * transport, priority, fcm, enabled. It must match the positions in loadFromString. Only the
     * password is base64-protected, so other fields lose their commas.
     */
    public String serialize()
    {
        StringBuilder sa = new StringBuilder();
        sa.append(this.formatField(this.server, false));
        sa.append(",");
        sa.append(this.formatField(this.user, false));
        sa.append(",");
        // formatField encodes the password only when it holds a comma or semicolon; otherwise it
        // is written trimmed as plain text.
        sa.append(this.formatField(this.password, true));
        sa.append(",");
        // Numbers are written raw, so an unset expiry or priority writes -1, which the matching
        // loadFromString case parses with -1 or the old priority as fallback.
        sa.append(this.expiry);
        sa.append(",");
        sa.append(this.formatField(this.proxy, false));
        sa.append(",");
        sa.append(this.formatField(this.realm, false));
        sa.append(",");
        sa.append(this.formatField(this.authUser, false));
        sa.append(",");
        sa.append(this.formatField(this.displayName, false));
        sa.append(",");
        sa.append(this.transport);
        sa.append(",");
        sa.append(this.priority);
        sa.append(",");
        sa.append(this.fcm ? "true" : "false");
        sa.append(",");
        sa.append(this.enabled ? "true" : "false");
        return(sa.toString());
    }

    /**
     * Joins the effective user (user, else authUser) and the effective server (server, else proxy,
     * else the engine parameter read with 8422) with @ only when both are present; otherwise
     * either part alone, or an empty string.
     */
    public String getUri()
    {
        String tmp = this.getUser();
        String sn = this.getServer();
        if (tmp.length() > 0 && sn.length() > 0) return(tmp + "@" + sn);
        if (tmp.length() > 0) return(tmp);
        return(sn);
    }

    /**
     * Adds a bonus for the current register endpoint's state to the base score: state 1 +50, state
     * 0 +40, state 3 +30, other states +20, no endpoint +10, state 2 +0. An enabled secondary
     * account with user, password and server has base 7, so when connected it ranks 57.
     */
    public int getRank()
    {
        SipEndpoint ep = this.findRegisterEp(-1);
        // No endpoint still ranks above an endpoint in state 2, which gets no bonus at all.
        if (ep == null) return(this.getBaseScore() + 10);
        switch (ep.registerState)
        {
            case 0:
                return(this.getBaseScore() + 40);
            case 1:
                return(this.getBaseScore() + 50);
            case 2:
                return(this.getBaseScore());
            case 3:
                return(this.getBaseScore() + 30);
            default:
                return(this.getBaseScore() + 20);
        }
    }

    /**
     * The same attempt ordering is used on a smaller scale: 1→10, 0→4, 3→3, 4 or more→2, 2→1. A
     * disabled account loses 1, so it still scores above 0 unless registerState is 2.
     */
    public int getEpScore(SipEndpoint ep)
    {
        int ret = 0;
        if (ep == null) return(0);
        switch (ep.registerState)
        {
            case 0:
                ret = 4;
                break;
            case 1:
                ret = 10;
                break;
            case 2:
                ret = 1;
                break;
            case 3:
                ret = 3;
                break;
            default:
                ret = 2;
                break;
        }
        // A disabled account's connected endpoint still scores 9, above every enabled endpoint
        // that is not connected.
        if (!this.enabled) ret = ret - 1;
        return(ret);
    }

    /**
     * Returns 2 when value equals one of the endpoint's address fields ignoring case, 1 when
     * engine.getHost gives the same host for value and one of those fields, and 0 otherwise; an
     * empty value always gives 0. value is read without a null check.
     */
    public int matchLevel(SipEndpoint ep, String value)
    {
        if (value.length() < 1) return(0);
        if (value.equalsIgnoreCase(ep.getRemoteHost())) return(2);
        if (value.equalsIgnoreCase(ep.calledNumber)) return(2);
        if (value.equalsIgnoreCase(ep.contactUri3)) return(2);
        if (value.equalsIgnoreCase(ep.proxyHost)) return(2);
        // The proxy is also tried as host:port, so a value carrying the proxy's port still counts
        // as an exact match.
        if (value.equalsIgnoreCase(ep.proxyHost + ":" + Integer.toString(ep.proxyPort))) return(2);
        if (value.equalsIgnoreCase(ep.contactUri4)) return(2);
        if (value.equalsIgnoreCase(ep.cdrServer)) return(2);
        if (value.equalsIgnoreCase(ep.authRealm3)) return(2);
        // These endpoint fields may carry a transport prefix from setToEp, so they are compared
        // with the udp:, tcp: or tls: prefix removed.
        if (value.equalsIgnoreCase(SipAccount.stripTransport(ep.fcmServer))) return(2);
        if (value.equalsIgnoreCase(SipAccount.stripTransport(ep.fcmProxy))) return(2);
        if (value.equalsIgnoreCase(SipAccount.stripTransport(ep.nonce))) return(2);
        if (value.equalsIgnoreCase(ep.requestUri)) return(2);
        if (value.equalsIgnoreCase(ep.callId4)) return(2);
        if (value.equalsIgnoreCase(ep.getDisplayName())) return(2);
        if (value.equalsIgnoreCase(ep.getRegistrar())) return(2);
        // The host pass runs only after every exact test failed, so an exact hit on any field
        // always wins over a host hit.
        String host = engine.getHost(value);
        if (host.equalsIgnoreCase(engine.getHost(ep.getRemoteHost()))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.calledNumber))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.contactUri3))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.proxyHost))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.contactUri4))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.cdrServer))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.authRealm3))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(SipAccount.stripTransport(ep.fcmServer)))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(SipAccount.stripTransport(ep.fcmProxy)))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(SipAccount.stripTransport(ep.nonce)))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.requestUri))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.callId4))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.getDisplayName()))) return(1);
        if (host.equalsIgnoreCase(engine.getHost(ep.getRegistrar()))) return(1);
        return(0);
    }

    /**
     * Scans the engine's endpoint list for this account's register endpoint: only non-null
     * endpoints with state 4 and direction 1 qualify, split by altRetry into the fcm set and the
     * plain set. The highest scoreEp wins and a score of 0 never qualifies, so null means no
     * endpoint belongs to the account.
     */
    public SipEndpoint findRegisterEp(int priorityOverride)
    {
        SipEndpoint best = null;
        int bestScore = 0;
        try
        {
            // Without a call manager or endpoint list there is nothing to scan.
            if (this.engine.callManager == null || this.engine.callManager.endpoints == null) return(null);
            // -1 uses the account's fcm flag, 1 for fcm and 0 otherwise; isConnected passes 0 and
            // 1 itself to check both sets.
            if (priorityOverride < 0) priorityOverride = this.fcm ? 1 : 0;
            for (SipEndpoint ep : this.engine.callManager.endpoints)
            {
                if (ep == null) continue;
                if (ep.state != 4) continue;
                if (ep.direction != 1) continue;
                if (priorityOverride >= 1 && ep.altRetry < 1) continue;
                if (priorityOverride < 1 && ep.altRetry > 0) continue;
                int epScore = this.scoreEp(ep);
                // Only a strictly higher score replaces the best, so the earliest endpoint wins a
                // tie.
                if (epScore > bestScore)
                {
                    best = ep;
                    bestScore = epScore;
                }
            }
            return(best);
        }
        catch (Throwable e)
        {
            // Any throwable from the scan is logged and the best endpoint found up to that point
            // is returned.
            engine.logException(2, "(account) GetRegisterEpB", e);
            return(best);
        }
    }

    // Registered: the register endpoint's registerState is 1 (connected).
    public boolean isRegistered(int priorityOverride)
    {
        SipEndpoint ep = this.findRegisterEp(priorityOverride);
        return(ep != null && ep.registerState == 1);
    }

    // Connected on either register endpoint; with pending set a registration under way counts too.
    public boolean isConnected(boolean pending)
    {
        // Checks the plain set (0) and then the fcm set (1), whatever the account's own fcm flag
        // is.
        for (int p = 0; p <= 1; p++)
        {
            SipEndpoint ep = this.findRegisterEp(p);
            if (ep != null && (ep.registerState == 1 || (pending && ep.registerState == 0))) return(true);
        }
        return(false);
    }

    // Configure a register endpoint; a newly created one is added to the endpoint list.
    public SipEndpoint setToEp(int priority, SipEndpoint ep)
    {
        String tmp = "";
        try
        {
            // Without a call manager a new endpoint cannot be added, so only an endpoint passed in
            // can be configured then.
            if (ep == null && this.engine.callManager == null) return(null);
            // This local priority selects the fcm path (1 or more) or the plain path; it differs
            // from the account's priority field, which marks main versus secondary.
            if (priority < 0) priority = this.fcm ? 1 : 0;
            if (this.engine.eventLogLevel >= 3)
            {
                tmp = "";
                if (priority > 0) tmp = "fcm ";
                if (this.priority >= 1) tmp += "main ";
                else tmp += "secondary ";
                this.engine.log(3, "EVENT, (account) register " + tmp + this.describe(), false);
            }
            boolean freshEp = (ep == null);
            String authUserV = this.authUser;
            String usernameText = this.user;
            String displayNameText = this.displayName;
            String passwordV = this.password;
            String serverText = this.server;
            String proxyText = this.proxy;
            String realmText = this.realm;
            int transportId = this.transport;
            long expTime = this.expiry;
            // An empty user falls back to the auth user, and an empty display name to that
            // effective user.
            if (usernameText.length() < 1) usernameText = authUserV;
            if (displayNameText.length() < 1) displayNameText = usernameText;
            // The server is chosen in order: own server, then the given endpoint's calledNumber or
            // registrar, then the user agent's server, then the engine parameter read with 8422;
            // each step runs only while the value so far fails isValidServer.
            if (!SipEngine.isValidServer(serverText) && ep != null)
            {
                if (ep.calledNumber.length() > 0) serverText = ep.calledNumber;
                else serverText = ep.getRegistrar();
            }
            if (!SipEngine.isValidServer(serverText) && this.engine.userAgent != null)
            {
                serverText = this.engine.userAgent.getServer();
            }
            if (!SipEngine.isValidServer(serverText)) serverText = this.engine.getParameter(8422);
            // Transport order is the account's, then the endpoint's; only a still-unset transport
            // is derived from the server port below.
            if (transportId < 0 && ep != null) transportId = ep.transport;
            if (transportId < 0)
            {
                int dp = this.engine.extractPort(-1, 0, serverText); // SIP default is tls on port 5061
                if (dp == 5061 && SipEngine.platformLevel >= 40)
                {
                    transportId = 2;
                }
            }
            // tls (2) and wss (4) need platformLevel 40; below it the endpoint's transport is
            // reused unless it is the same unsupported one, which leaves -1, and a warning is
            // logged.
            if (transportId == 2 && SipEngine.platformLevel < 40)
            {
                transportId = -1;
                if (ep != null) transportId = ep.transport;
                if (transportId == 2) transportId=-1;
                this.engine.logWarning("WARNING, TLS " + this.engine.platformInfo);
            }
            else if (transportId == 4 && SipEngine.platformLevel < 40)
            {
                transportId = -1;
                if (ep != null) transportId = ep.transport;
                if (transportId == 4) transportId=-1;
                this.engine.logWarning("WARNING, WSS " + this.engine.platformInfo);
            }
            // The first plain registration with a transport above 0 sets the engine's
            // transportHint to 2, and only while no hint is set yet.
            if (this.engine.transportHint < 0 && transportId > 0 && priority < 1) this.engine.transportHint = 2;
            long connectTime = 3600;
            String serverAddress;
            // The fcm path always registers to SipEngine.globalServer with an expiry of at least
            // 3600, while the plain path uses the server chosen above.
            if (priority > 0)
            {
                serverAddress = SipEngine.globalServer;
                if (expTime < 3600) expTime = 3600;
            }
            else
            {
                serverAddress = serverText;
            }
            // Expiry under 10 counts as unset: the endpoint's connectTime is used when it is 10 or
            // more, otherwise connectTime stays 3600 and a main account on the plain path restarts
            // registration in the engine. Expiry -1 with an endpoint at 600 gives 600; with no
            // endpoint it gives 3600.
            if (expTime < 10)
            {
                if (ep != null) expTime = ep.connectTime;
                if (expTime < 10)
                {
                    if (this.priority >= 1 && priority < 1) this.engine.restartRegistration(true, false);
                }
                else
                {
                    connectTime = expTime;
                }
            }
            else
            {
                connectTime = expTime;
            }
            // altRetry is 1 for a main account on the plain path and 2 otherwise; it is passed
            // only to a new endpoint, and the fcm path sets it again below.
            int altRetry = 2;
            if (priority <= 0 && this.priority >= 1) altRetry = 1;
            String chosenServer = serverText;
            if (ep == null)
            {
                // A new endpoint is built with the server address, effective user, password and
                // altRetry, but it is added to the call manager only at the end, once every field
                // is set.
                ep = new SipEndpoint(4, this.engine.userAgent, this.engine.callManager, serverAddress, usernameText, passwordV, altRetry);
                freshEp = true;
            }
            else
            {
                freshEp = false;
            }
            // Fields are copied only when non-empty, so configuring an existing endpoint never
            // blanks what it already holds.
            if (serverAddress.length() > 0) ep.setServerAddress(serverAddress);
            if (authUserV.length() > 0) ep.authUser = authUserV;
            // The raw user, not the auth fallback, sets callerName, and it becomes the auth user
            // when no auth user is given.
            if (this.user.length() > 0) ep.callerName = this.user;
            if (this.user.length() > 0 && authUserV.length() < 1) ep.authUser = this.user;
            if (displayNameText.length() > 0) ep.displayName = displayNameText;
            if (this.password.length() > 0) ep.password = this.password;
            if (this.password.length() > 0) ep.authPassword = this.password;
            if (realmText.length() > 0) ep.realm = realmText;
            // From here on serverText holds the normalized proxy, while chosenServer
            // keeps the chosen server.
            serverText = SipEngine.normalizeServer(proxyText);
            // Only the plain path resolves the proxy into proxyHost and proxyPort; the fcm path
            // keeps the normalized proxy text in fcmProxy instead. A proxy of 2 characters or
            // fewer is treated as none.
            if (serverText.length() > 2 && priority < 1)
            {
                ep.proxyPort = this.engine.getPort(serverText);
                ep.proxyHost = this.engine.resolveAddress(711147, this.engine.getHost(serverText), true, false);
            }
            // Only a main account's plain endpoint is left open; loadFromEp reads closing back as
            // priority, with an open endpoint meaning main.
            if (this.priority >= 1 && priority < 1) ep.closing = false;
            else ep.closing = true;
            // A connect time already at 10 or more is kept, so configuring the same endpoint again
            // does not change it.
            if (ep.connectTime < 10) ep.connectTime = connectTime;
            if (transportId >= 0) ep.transport = transportId;
            if (priority > 0)
            {
                ep.closing = true;
                ep.fcmProxy = serverText;
                ep.fcmServer = chosenServer;
                // A main fcm account whose names and server match the global settings takes its
                // nonce from the engine parameter read with 87157, and its fcmServer is replaced
                // by that parameter's text when it equals the configured host; a secondary one
                // gets the literal "null" nonce.
                if (this.priority >= 1 && this.isRegisterable())
                {
                    if (ep.fcmServer.equalsIgnoreCase(this.engine.getHost(this.engine.getConfigString(87157, true)))) ep.fcmServer = this.engine.getParameterText(87157);
                    ep.nonce = this.engine.getParameter(87157);
                }
                else if (this.priority < 1)
                {
                    ep.nonce = "null";
                }
                // The transport prefix goes on only the first non-empty field among the proxy, a
                // real nonce and fcmServer. The "null" nonce is skipped. The endpoint transport is
                // then reset to 0.
                if (transportId == 0 || transportId == 1 || transportId == 2 || transportId == 3 || transportId == 4)
                {
                    if (ep.fcmProxy.length() > 0) ep.fcmProxy = SipEngine.transportName(transportId).toLowerCase() + ":" + ep.fcmProxy;
                    else if (ep.nonce.length() > 0 && !ep.nonce.equalsIgnoreCase("null")) ep.nonce = SipEngine.transportName(transportId).toLowerCase() + ":" + ep.nonce;
                    else if (ep.fcmServer.length() > 0) ep.fcmServer = SipEngine.transportName(transportId).toLowerCase() + ":" + ep.fcmServer;
                }
                ep.transport = 0;
                // On the fcm path closing is always true, so altRetry alone marks main (1) versus
                // secondary (2).
                if (this.priority >= 1) ep.altRetry = 1;
                else ep.altRetry = 2;
            }
            // Only a newly built endpoint is added; if configuring threw before this point, the
            // new endpoint is returned without being added.
            if (freshEp)
            {
                this.engine.callManager.add(ep);
            }
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "(account) SetToEp", e);
        }
        return(ep);
    }

    /**
     * Trims source and, for ordinary fields, turns commas and semicolons into spaces so they
     * cannot split the serialized list. With base64 set, text free of both is returned trimmed;
     * otherwise it becomes "_BASE64_" plus its base64 encoding, with = turned into -, + into _ and
     * / into a dot. source is read without a null check.
     */
    public String formatField(String source, boolean base64)
    {
        String tmp = source.trim();
        if (base64)
        {
            // An empty value holds no separator, so it also leaves here unchanged.
            if (!tmp.contains(",") && !tmp.contains(";")) return(tmp);
            if (tmp.length() < 1) return("");
            String encoded = "";
            String value = tmp.trim();
            if (value.length() >= 1)
            {
                encoded = Base64Util.encode(value);
                // replace the base64 characters that are not kept as they are in the stored string
                if (encoded.indexOf('=') >= 0) encoded = encoded.replace('=', '-');
                if (encoded.indexOf('+') >= 0) encoded = encoded.replace('+', '_');
                if (encoded.indexOf("/") >= 0) encoded = encoded.replace('/', '.');
            }
            return("_BASE64_" + encoded);
        }
        if (tmp.contains(",")) tmp = this.engine.replaceText(tmp, ",", " ", true);
        if (tmp.contains(";")) tmp = this.engine.replaceText(tmp, ";", " ", true);
        return(tmp);
    }

    /**
     * If extractPort yields its -1 fallback or any other standard port, the name matches, since
     * isStandardPort accepts every value below 6. Otherwise a port equal to defaultPort matches
     * only when the name is the global server or a leading part of it; empty or null names never
     * match.
     */
    public boolean matchesServer(int defaultPort, String name)
    {
        if (name == null || name.length() < 1) return(false);
        int relatedPort = this.engine.extractPort(-1, 0, name);
        if (this.isStandardPort(relatedPort)) return(true);
        if (relatedPort == defaultPort) return(SipAccount.isGlobalServer(name));
        return(false);
    }

    /**
     * An all-empty filter never matches. With fuzzyLevel 1 or more the user test ignores case and
     * also accepts the display name. region is tried only when serverName fails and differs from it.
     */
    public boolean matchesFilter(int fuzzyLevel, String userName, String serverName, String region)
    {
        if (userName == null) userName = "";
        if (serverName == null) serverName = "";
        if (region == null) region = "";
        if (userName.length() < 1 && serverName.length() < 1 && region.length() < 1) return(false);
        if (userName.length() > 0)
        {
            // The exact test compares with case against user and authUser only; the display name
            // joins only in the fuzzy retry.
            if (userName.length() < 1 || (!this.user.equals(userName) && !this.authUser.equals(userName)))
            {
                if (fuzzyLevel < 1) return(false);
                if (!this.user.equalsIgnoreCase(userName) && !this.authUser.equalsIgnoreCase(userName) && !this.displayName.equalsIgnoreCase(userName)) return(false);
            }
        }
        if (serverName.length() > 0 || region.length() > 0)
        {
            boolean serverOk = false;
            // fuzzyLevel is passed on as matchesServerName's mode: 0 needs an exact name, 1 also
            // accepts an equal domain, 2 also compares resolved addresses.
            if (serverName.length() > 0) serverOk = this.matchesServerName(fuzzyLevel, serverName);
            if (!serverOk && region.length() > 0 && (!region.equalsIgnoreCase(serverName))) serverOk = this.matchesServerName(fuzzyLevel, region);
            if (!serverOk) return(false);
        }
        return(true);
    }

    /**
     * Reports whether acc sets any connection value that disagrees with ours; values acc leaves
     * unset never count, and display name, priority, fcm and enabled are not compared. Password
     * and login name compare with case, the others without. acc with only password "x" differs
     * from an account with "y" but not from one with "x".
     */
    public boolean differsFrom(SipAccount acc)
    {
        // The login name is the auth user, or the user when that is empty, on both sides.
        String authName = acc.authUser;
        if (authName.length() <= 0) authName = acc.user;
        String ownAuthName = this.authUser;
        if (ownAuthName.length() <= 0) ownAuthName = this.user;
        if ((acc.password.length() > 0 && !acc.password.equals(this.password))
            || (authName.length() > 0
                && !authName.equals(ownAuthName))
            || (acc.getUser().length() > 0 && !acc.getUser().equalsIgnoreCase(this.getUser()))
            || (acc.getServer().length() > 0 && !acc.getServer().equalsIgnoreCase(this.getServer()))
            || (acc.proxy.length() > 0 && !acc.proxy.equalsIgnoreCase(this.proxy))
            || (acc.realm.length() > 0 && !acc.realm.equalsIgnoreCase(this.realm))
            || (acc.transport >= 0 && acc.transport != this.transport)
            || (acc.expiry > 0 && acc.expiry != this.expiry))
        {
            return(true);
        }
        return(false);
    }

    /**
     * Field-by-field equality: user, auth user, display name, password and realm compare with
     * case, server and proxy without. Transport and expiry that differ only between unset values
     * still count as equal, so -1 and 0 match but 0 and 5 do not.
     */
    public boolean equalsAccount(SipAccount sa, boolean quiet)
    {
        if (sa == this) return(true);
        if (sa == null) return(false);
        if (!this.user.equals(sa.user)) return(false);
        if (!this.authUser.equals(sa.authUser)) return(false);
        if (!this.displayName.equals(sa.displayName)) return(false);
        if (!this.password.equals(sa.password)) return(false);
        if (!this.server.equalsIgnoreCase(sa.server))
        {
            // With quiet set, a server or proxy that differs in text can still pass when the
            // checkAddress tests allow it and engine.getDomain gives both the same domain.
            if (!quiet) return(false);
            if (!this.engine.checkAddress(3, 1, this.server) || this.engine.checkAddress(3, 1, sa.server)) return(false);
            if (!this.engine.getDomain(0, this.server).equalsIgnoreCase(this.engine.getDomain(0, sa.server))) return(false);
        }
        if (!this.proxy.equalsIgnoreCase(sa.proxy))
        {
            if (!quiet) return(false);
            if (!this.engine.checkAddress(3, 1, this.proxy) || this.engine.checkAddress(3, 1, sa.proxy)) return(false);
            if (!this.engine.getDomain(0, this.proxy).equalsIgnoreCase(this.engine.getDomain(0, sa.proxy))) return(false);
        }
        if (!this.realm.equals(sa.realm)) return(false);
        if (this.transport != sa.transport && (this.transport > 0 || sa.transport > 0)) return(false);
        if (this.expiry != sa.expiry && (this.expiry > 0 || sa.expiry > 0)) return(false);
        if (this.fcm != sa.fcm) return(false);
        if (this.enabled != sa.enabled) return(false);
        return(true);
    }

    /**
     * Sets settings from explicit values, keeping current text fields for null arguments, while
     * transport, expiry and priority are always taken and fcm is cleared. Returns
     * isValidAccount(); the fields stay set even when it returns false.
     */
    public boolean load(String srv, String proxyV, String userName, String authUserV, String displayNameV, String password, int transportV, long registerExpire, int priorityV)
    {
        boolean ret = false;
        try
        {
            if (srv != null) this.server = srv;
            if (proxyV != null) this.proxy = proxyV;
            if (userName != null) this.user = userName;
            if (authUserV != null) this.authUser = authUserV;
            if (displayNameV != null) this.displayName = displayNameV;
            if (password != null) this.password = password;
            this.transport = transportV;
            this.expiry = registerExpire;
            this.priority = priorityV;
            this.fcm = false;
            if (!this.isValidAccount())
            {
                if (this.engine.logLevel >= 5) this.engine.log(5, "WARNING, (account) invalid account load B: " + this.describe(), false);
                return(false);
            }
            if (this.engine.logLevel >= 8) this.engine.log(8, "EVENT, (account) loaded B: " + this.describe(), false);
            return(true);
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "(account) LoadFrom", e);
            return(ret);
        }
    }

    /**
     * Like load, but only for the address and user names plus fcm; password, display name,
     * transport, expiry and priority keep their values.
     */
    public boolean loadAuth(String srv, String proxyV, String userName, String authUserV, boolean fcmV)
    {
        boolean ret = false;
        try
        {
            if (srv != null) this.server = srv;
            if (proxyV != null) this.proxy = proxyV;
            if (userName != null) this.user = userName;
            if (authUserV != null) this.authUser = authUserV;
            this.fcm = fcmV;
            if (!this.isValidAccount())
            {
                if (this.engine.logLevel >= 5) this.engine.log(5, "WARNING, (account) invalid account load A: " + this.describe(), false);
                return(false);
            }
            if (this.engine.logLevel >= 8) this.engine.log(8, "EVENT, (account) loaded A: " + this.describe(), false);
            return(true);
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "(account) LoadFrom", e);
            return(ret);
        }
    }

    /**
     * With neither server nor proxy, the account matches only if it has a name, the engine config
     * string read with 8547 is empty and matchesUserName(1) succeeds. Otherwise server, then
     * proxy, go through isGlobalServerAddress with false, and when strict is set and both fail,
     * again with true. Throwables are logged and give false.
     */
    public boolean isGlobalServerMatch(boolean strict)
    {
        boolean res = false;
        try
        {
            if (this.server.length() < 1 && this.proxy.length() < 1)
            {
                if ((this.user.length() > 0 || this.authUser.length() > 0)
                    && this.engine.getConfigString(8547, false).length() < 1
                    && this.matchesUserName(1))
                {
                    return(true);
                }
            }
            else
            {
                res = false;
                if (this.server.length() > 0 && this.engine.isGlobalServerAddress(this.server, false))
                {
                    res = true;
                }
                else if (this.proxy.length() > 0 && this.engine.isGlobalServerAddress(this.proxy, false))
                {
                    res = true;
                }
                else if (strict)
                {
                    if ((this.server.length() > 0 && this.engine.isGlobalServerAddress(this.server, true))
                        || (this.proxy.length() > 0 && this.engine.isGlobalServerAddress(this.proxy, true)))
                    {
                        return(true);
                    }
                }
                else
                {
                    return(res);
                }
            }
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "(account) GlobalServerMatch", e);
        }
        return(res);
    }

    /**
     * Scores how well ep belongs to this account, 0 meaning not at all; findRegisterEp keeps the
     * highest. A name relation comes first: 2 when user or authUser equals the endpoint's number,
     * name or auth user ignoring case, 1 when the account has no names. matchLevel then bounds it
     * by address, and an exact-case name match can reach 200 or 300 by ports; any non-zero result
     * adds getEpScore.
     */
    public int scoreEp(SipEndpoint ep)
    {
        int ret = 0;
        if (ep == null) return(0);
        String epName = ep.callerName;
        String epNumber = ep.altNumber;
        String epAuthUser = ep.authUser;
        // For direction 0 the local party username stands in for callerName, and the alternate
        // number is ignored once a name or auth user is present.
        if (ep.direction == 0)
        {
            epName = ep.getLocalPartyUsername();
            if (epName.length() > 0 || epAuthUser.length() > 0) epNumber = "";
        }
        int relScore = 0;
        if ((this.user.length() > 0 && (epNumber.equalsIgnoreCase(this.user)
                || epName.equalsIgnoreCase(this.user)
                || epAuthUser.equalsIgnoreCase(this.user)) )
            || (this.authUser.length() > 0 && (epNumber.equalsIgnoreCase(this.authUser)
                    || epName.equalsIgnoreCase(this.authUser)
                    || epAuthUser.equalsIgnoreCase(this.authUser)) ))
        {
            relScore = 2;
        }
        else if(this.user.length() < 1 && this.authUser.length() < 1)
        {
            relScore = 1;
        }
        if (relScore >= 1)
        {
            // getServer falls back to the proxy and the 8422 parameter, so this branch also runs
            // for an account without server or proxy whenever that parameter is non-empty.
            if (this.getServer().length() >= 1)
            {
                int match = this.matchLevel(ep, this.server);
                // When the server gives no match the proxy is tried, and for an account with
                // neither, the engine parameter read with 8422; a match found this way is capped
                // at 1.
                if (match < 1)
                {
                    match = this.matchLevel(ep, this.proxy);
                    if (match < 1 && this.server.length() < 1 && this.proxy.length() < 1)
                    {
                        match = this.matchLevel(ep, this.engine.getParameter(8422));
                    }
                    // No address relation at all means the endpoint does not belong to this
                    // account, whatever the names say.
                    if (match < 1) return(0);
                    if (match > 1) match = 1;
                }
                if (relScore == 2 && match >= 1)
                {
                    relScore = 2;
                    // Exact-case names raise the relation to 3: user must equal the number or name
                    // exactly and authUser the endpoint's auth user exactly, where an empty
                    // account field counts as matched.
                    if ((this.user.length() <= 0 || epNumber.equals(this.user) || epName.equals(this.user))
                        && (this.authUser.length() <= 0 || epAuthUser.equals(this.authUser)) ) relScore = 3;
                    if (relScore == 3)
                    {
                        // The port starts at 5060 and goes through extractPort for the server and
                        // then the proxy, each using the value so far as fallback; a global server
                        // or proxy is skipped and cannot set it.
                        int localPort = 5060;
                        if (!SipAccount.isGlobalServer(this.server)) localPort = this.engine.extractPort(localPort, 0, this.server);
                        if (!SipAccount.isGlobalServer(this.proxy)) localPort = this.engine.extractPort(localPort, 0, this.proxy);
                        // With a standard port, 300 needs both endpoint ports and every address
                        // field to be standard or on the global server's port; dp stays -1 for an
                        // endpoint with altRetry 0 or below. Otherwise the result is 200.
                        if (this.isStandardPort(localPort))
                        {
                            int dp = -1;
                            if (ep.altRetry > 0) dp = this.engine.extractPort(dp, 0, SipEngine.globalServer);
                            int tp;
                            tp = ep.getPort();
                            boolean srvGlobal = (tp == dp || this.isStandardPort(tp));
                            tp = ep.remotePort2;
                            srvGlobal = srvGlobal && (tp == dp || this.isStandardPort(tp));
                            srvGlobal = srvGlobal && (this.matchesServer(dp, ep.calledNumber)
                                                && this.matchesServer(dp, ep.contactUri3)
                                                && this.matchesServer(dp, ep.authRealm3)
                                                && this.matchesServer(dp, SipAccount.stripTransport(ep.fcmServer))
                                                && this.matchesServer(dp, SipAccount.stripTransport(ep.fcmProxy))
                                                && this.matchesServer(dp, SipAccount.stripTransport(ep.nonce))
                                                && this.matchesServer(dp, ep.requestUri)
                                                && this.matchesServer(dp, ep.callId4)
                                                && this.matchesServer(dp, ep.getRegistrar())
                                                );
                            if (srvGlobal) return(this.getEpScore(ep) + 300);
                            return(this.getEpScore(ep) + 200);
                        }
                        else
                        {
                            // With a non-standard port, 300 needs that port to appear on any one
                            // of the endpoint's ports or addresses; otherwise 200.
                            if (localPort == ep.getPort() || localPort == ep.proxyPort || localPort == ep.remotePort2 || localPort == ep.defaultPort
                                        || localPort == this.engine.extractPort(-1, 0, ep.calledNumber)
                                        || localPort == this.engine.extractPort(-1, 0, ep.contactUri3)
                                        || localPort == this.engine.extractPort(-1, 0, ep.authRealm3)
                                        || localPort == this.engine.extractPort(-1, 0, SipAccount.stripTransport(ep.fcmServer))
                                        || localPort == this.engine.extractPort(-1, 0, SipAccount.stripTransport(ep.fcmProxy))
                                        || localPort == this.engine.extractPort(-1, 0, SipAccount.stripTransport(ep.nonce))
                                        || localPort == this.engine.extractPort(-1, 0, ep.requestUri)
                                        || localPort == this.engine.extractPort(-1, 0, ep.callId4)
                                        || localPort == this.engine.extractPort(-1, 0, ep.getRegistrar()) )
                            {
                                return(this.getEpScore(ep) + 300);
                            }
                            return(this.getEpScore(ep) + 200);
                        }
                    }
                }
                // The relation is bounded by the match level: a name relation 2 with a host-only
                // match scores getEpScore + 100, and a nameless account with an exact match also
                // scores + 100.
                if (match < relScore) relScore = match;
                return(this.getEpScore(ep) + relScore * 100);
            }
            else
            {
                // With no effective server at all only a name match counts, at 100.
                if (relScore >= 2) return getEpScore(ep) + 100;
            }
        }
        return(ret);
    }

    /**
     * Effective server: server, else proxy, else the engine parameter read with 8422, which may
     * itself be empty.
     */
    public String getServer()
    {
        if (this.server.length() > 0) return(this.server);
        if (this.proxy.length() > 0) return(this.proxy);
        return(this.engine.getParameter(8422));
    }

    public String getUser()
    {
        if (this.user.length() > 0) return(this.user);
        return(this.authUser);
    }

    /**
     * Checks whether the account's user or auth user equals, ignoring case, a user name the engine
     * knows: the user agent's username and auth username, then getSipUserName(true) or, when
     * empty, getSipUserName(false), then the sipusername and username settings. If any counted
     * name existed but none matched, the answer is false; with none, mode decides.
     */
    public boolean matchesUserName(int mode)
    {
        if (this.user.length() >= 1 || this.authUser.length() >= 1)
        {
            try
            {
                int score = 0;

                if (this.engine.userAgent != null)
                {
                    score = 0;
                    String dialogUser = this.engine.userAgent.username;
                    if (dialogUser.length() > 0)
                    {
                        score++;
                        if (dialogUser.equalsIgnoreCase(this.user) || dialogUser.equalsIgnoreCase(this.authUser)) return(true);
                    }
                    dialogUser = this.engine.userAgent.authUsername;
                    if (dialogUser.length() > 0)
                    {
                        score++;
                        if (dialogUser.equalsIgnoreCase(this.user) || dialogUser.equalsIgnoreCase(this.authUser)) return(true);
                    }
                }
                String sipUserName = this.engine.getSipUserName(true);
                if (sipUserName.length() > 0)
                {
                    score++;
                    if (sipUserName.equalsIgnoreCase(this.user) || sipUserName.equalsIgnoreCase(this.authUser)) return(true);
                }
                else
                {
                    // This fallback name can still match but is not counted, so the settings below
                    // are still consulted when it is the only name found.
                    sipUserName = this.engine.getSipUserName(false);
                    if (sipUserName.length() > 0)
                    {
                        if (sipUserName.equalsIgnoreCase(this.user) || sipUserName.equalsIgnoreCase(this.authUser)) return(true);
                    }
                }
                // The stored settings are read only when no counted name came from the user agent
                // or getSipUserName(true).
                if (score < 1)
                {
                    sipUserName = this.engine.getSetting("sipusername", "", true);
                    if (sipUserName.length() > 0)
                    {
                        score++;
                        if (sipUserName.equalsIgnoreCase(this.user) || sipUserName.equalsIgnoreCase(this.authUser)) return(true);
                    }

                    sipUserName = this.engine.getSetting("username", "", true);
                    if (sipUserName.length() > 0)
                    {
                        score++;
                        if (sipUserName.equalsIgnoreCase(this.user) || sipUserName.equalsIgnoreCase(this.authUser)) return(true);
                    }
                }
                // A known name that did not match is a definite mismatch, whatever the mode.
                if (score >= 1) return(false);
                // No names known: mode 0 accepts the account, a positive mode refuses, and a
                // negative mode defers to the account list.
                if (mode != 0)
                {
                    if (mode > 0) return(false);
                    if (this.engine.accountManager == null) return(false);
                    boolean found = false;
                    // Trust only if there is no other account in the config.
                    if (this.engine.accountManager.accounts != null && this.engine.accountManager.accounts.size() == 1)
                    {
                        // With exactly one entry, that entry must be non-null, enabled and equal
                        // to this account under the quiet comparison, which lets server and proxy
                        // differ in form when their domains agree.
                        for (SipAccount acc : this.engine.accountManager.accounts)
                        {
                            if (acc == null) continue;
                            if (!acc.enabled) continue;
                            if (acc.equalsAccount(this, true)) found = true;
                            break;
                        }
                    }
                    if (!found) return(false);
                }
                return(true);
            }
            catch (Throwable e)
            {
                this.engine.logException(2, "(account) GlobalUserNameMatch", e);
            }
        }
        return(false);
    }

    /**
     * Mode 0 needs name to equal server or proxy ignoring case; mode 1 also accepts an equal
     * domain from engine.getDomain; mode 2 also resolves a domain that is not an IP address and
     * accepts when server's or proxy's domain resolves to the same address. An empty name never
     * matches, and name is read without a null check.
     */
    public boolean matchesServerName(int mode, String name)
    {
        if (name.length() >= 1)
        {
            if ((this.server.length() > 0 && this.server.equalsIgnoreCase(name))
                    || (this.proxy.length() > 0 && this.proxy.equalsIgnoreCase(name)))
            {
                return(true);
            }
            else if (mode >= 1)
            {
                String domain = this.engine.getDomain(0, name);
                if (domain.length() < 1) return(false);
                if ((this.server.length() > 0 && this.engine.getDomain(0, this.server).equalsIgnoreCase(domain))
                        || (this.proxy.length() > 0 && this.engine.getDomain(0, this.proxy).equalsIgnoreCase(domain)))
                {
                    return(true);
                }
                if (mode >= 2 && this.engine.isIpAddress(domain) == false)
                {
                    String addr = this.engine.resolveAddress(84442, domain, true, false);
                    if (this.engine.isIpAddress(addr))
                    {
                        if ((this.server.length() > 0 && this.engine.resolveAddress(84441, this.engine.getDomain(0, this.server), true, false).equalsIgnoreCase(addr))
                                || (this.proxy.length() > 0 && this.engine.resolveAddress(84441, this.engine.getDomain(0, this.proxy), true, false).equalsIgnoreCase(addr)))
                        {
                            return(true);
                        }
                    }
                }
            }
        }
        return(false);
    }

    /**
     * Decides whether acc names the same registration: same fcm flag, agreeing names, and same
     * server domain and port. Auth users set on both sides must be equal with case; then a user or
     * auth user of acc must equal one of ours ignoring case, or both accounts must be nameless.
     */
    public boolean sameAs(SipAccount acc)
    {
        if (acc == null) return(false);
        if (acc == this) return(true);
        if (this.fcm != acc.fcm) return(false);
        int relName = 0;
        if (acc.authUser.length() <= 0 || this.authUser.length() <= 0 || acc.authUser.equals(this.authUser))
        {
            if (acc.user.length() > 0 && (this.user.equalsIgnoreCase(acc.user) || this.authUser.equalsIgnoreCase(acc.user))) relName = 2;
            else if (acc.authUser.length() > 0 && (this.user.equalsIgnoreCase(acc.authUser) || this.authUser.equals(acc.authUser))) relName = 2;
            else if ((acc.user.length() < 1 && acc.authUser.length() < 1) && (this.user.length() < 1 && this.authUser.length() < 1)) relName = 1;
        }
        if (relName < 1) return(false);
        // Two accounts without server or proxy can match only by name, so two nameless ones with
        // no address are not the same.
        if ((acc.server.length() < 1 && acc.proxy.length() < 1) && (this.server.length() < 1 && this.proxy.length() < 1))
        {
            if (relName < 2) return(false);
            return(true);
        }
        if (!this.engine.getDomain(0, this.getServer()).equalsIgnoreCase(this.engine.getDomain(0, acc.getServer()))) return(false);
        // Ports start at 5060 and go through extractPort for server then proxy on each side; two
        // different standard ports, such as 5060 and 5061, still count as the same.
        int ownPort = this.engine.extractPort(5060, 0, this.server);
        ownPort = this.engine.extractPort(ownPort, 0, this.proxy);
        int accPort = this.engine.extractPort(5060, 0, acc.server);
        accPort = this.engine.extractPort(accPort, 0, acc.proxy);
        if (ownPort == accPort) return(true);
        if (this.isStandardPort(ownPort) && this.isStandardPort(accPort)) return(true);
        return(false);
    }

    /**
     * Parses one stored account line and returns isValidAccount() afterwards. A line with @ but no
     * comma is read as a SIP address, a line with commas as the positional list serialize writes,
     * and anything else as a bare server or user name. Fields are set in place, so a line that
     * fails validation may still have changed them.
     */
    public boolean loadFromString(String strparam)
    {
        String tmp = "";
        String original="";
        boolean mainsetting = false;
        int pos;
        try
        {
            if (strparam != null && strparam.length() >= 1)
            {
                // A leading [DISABLED] rejects the line before any field is touched; a leading
                // [MAIN] is removed and marks the account as main.
                if (strparam.indexOf("[DISABLED]") == 0) return(false);
                if (strparam.indexOf("[MAIN]") == 0)
                {
                    mainsetting = true;
                    strparam = this.engine.textAfter(-1, strparam, false, "[MAIN]");
                    if (strparam.length() < 1) return(false);
                }
                else mainsetting = false;
                strparam = strparam.trim();
                if (strparam.length() < 1) return(false);
                original = strparam;
                // Address form, such as "\"Name\" <sip:user@host>": the text up to the next quote
                // becomes the display name "Name", the angle brackets and the sip: scheme are
                // stripped, and "user@host" is split by the engine's URI helpers.
                if (!strparam.contains(",") && strparam.contains("@"))
                {
                    // with or without display name
                    if (strparam.charAt(0) == '"')
                    {
                        // A fully quoted line just loses its outer quotes; when the part after the
                        // display name is under 3 characters, the whole line is restored with no
                        // display name.
                        if (strparam.charAt(strparam.length() - 1) == '"')
                        {
                            strparam = strparam.substring(1, strparam.length() - 1);
                        }
                        else
                        {
                            strparam = strparam.substring(1);
                            if (strparam.contains("\""))
                            {
                                this.displayName = this.engine.textBefore(-1, strparam, false, "\"").trim();
                                strparam = this.engine.textAfter(-1, strparam, false, "\"").trim();
                                if (strparam.length() < 3)
                                {
                                    displayName = "";
                                    strparam = original;
                                }
                            }
                            else
                            {
                                strparam = original;
                            }
                        }
                    }
                    if (strparam.charAt(0) == '<') strparam = strparam.substring(1);
                    if (strparam.charAt(strparam.length() - 1) == '>') strparam = strparam.substring(0, strparam.length() - 1);
                    strparam = strparam.trim();
                    if (strparam.length() < 1) return(false);
                    if (strparam.contains(":"))
                    {
                        // The scheme or transport prefix sets transport: sips and tls give 2, udp
                        // 0, tcp 1, ws 3, wss 4; sip and tel leave it unchanged.
                        if (strparam.toLowerCase().startsWith("sips:")) { strparam = strparam.substring(5); transport = 2; }
                        else if (strparam.toLowerCase().startsWith("sip:")) strparam = strparam.substring(4);
                        else if (strparam.toLowerCase().startsWith("tel:")) strparam = strparam.substring(4);
                        else if (strparam.toLowerCase().startsWith("udp:")) { strparam = strparam.substring(4); transport = 0; }
                        else if (strparam.toLowerCase().startsWith("tcp:")) { strparam = strparam.substring(4); transport = 1; }
                        else if (strparam.toLowerCase().startsWith("tls:")) { strparam = strparam.substring(4); transport = 2; }
                        else if (strparam.toLowerCase().startsWith("ws:")) { strparam = strparam.substring(3); transport = 3; }
                        else if (strparam.toLowerCase().startsWith("wss:")) { strparam = strparam.substring(4); transport = 4; }
                        // A single backslash and then a single slash left after the scheme are
                        // dropped.
                        if (strparam.toLowerCase().startsWith("\\")) strparam = strparam.substring(1);
                        if (strparam.toLowerCase().startsWith("/")) strparam = strparam.substring(1);
                        strparam = strparam.trim();
                        if (strparam.length() < 1) return(false);
                    }
                    // The current server and user are passed as fallbacks, so parts the URI lacks
                    // keep their earlier values.
                    this.server = this.engine.serverFromUri(strparam, this.server);
                    this.user = this.engine.userFromUri(strparam, this.user);
                    // DO NOT CLEAR the displayname if only @ in strparam
                    String value = this.displayName;
                    // A quote still present in the address overrides the display name with the
                    // quoted text when that text is non-empty.
                    if (strparam.length() >= 1 && strparam.contains("\""))
                    {
                        value = this.engine.textBetween(strparam, "\"", "\"", false).trim();
                        if (value.length() < 1) value = displayName;
                    }
                    this.displayName = value;
                    // A "user:secret" form moves the text after the first colon into password and
                    // clears authUser, so an inline credential always overrides any auth name seen
                    // before.
                    if (user.contains(":"))
                    {
                        value=this.engine.textAfter(-1, this.user, false, ":");
                        this.password=this.engine.decodeValue(value, value);
                        this.user=SipEngine.normalizeText(this.engine.textBefore(-1, this.user, false, ":"));
                        this.authUser="";
                    }
                    // In the address form a non-main line leaves priority as it was.
                    if (mainsetting)
                    {
                        this.priority = 1;
                    }
                }
                else if (strparam.contains(","))
                {
                    String rest = strparam + ",";
                    pos=0;
                    // The list gets an extra comma at its end so that the last field is read too.
                    // At most 20 fields are read, and positions above 11 are skipped. For example
                    // "srv,bob,pw,300" sets server, user, password and an expiry of 300.
                    while (pos<20 && rest.length() > 0)
                    {
                        tmp = this.engine.textBefore(-1, rest, false, ",").trim();
                        // Up to two layers of surrounding quotes are removed before the value is
                        // decoded and normalized.
                        if (tmp.length() > 1 && tmp.charAt(0) == '"' && tmp.charAt(tmp.length() - 1) == '"') tmp = tmp.substring(1, tmp.length() - 1).trim();
                        if (tmp.length() > 1 && tmp.charAt(0) == '"' && tmp.charAt(tmp.length() - 1) == '"') tmp = tmp.substring(1, tmp.length() - 1).trim();
                        tmp = SipEngine.normalizeText(this.engine.decodeValue(tmp, tmp)).trim();
                        // DEF keeps the field's current value, while NULL and undefined clear it
                        // to empty.
                        if (tmp.length() != 3 || !tmp.equals("DEF"))
                        {
                            if ((tmp.length() == 4 && tmp.equals("NULL")) || (tmp.length() == 9 && tmp.equals("undefined"))) tmp = "";
                            switch (pos)
                            {
                                case 0:
                                    this.server = tmp;
                                    break;
                                case 1:
                                    this.user = tmp;
                                    break;
                                case 2:
                                    this.password = tmp;
                                    break;
                                case 3:
                                    // toInt gets -1 as its fallback, so an expiry that does not
                                    // parse becomes unset.
                                    this.expiry = SipEngine.toInt(-1, tmp);
                                    break;
                                case 4:
                                    this.proxy = tmp;
                                    break;
                                case 5:
                                    this.realm = tmp;
                                    break;
                                case 6:
                                    this.authUser=SipEngine.normalizeText(tmp);
                                    break;
                                case 7:
                                    this.displayName = tmp;
                                    break;
                                case 8:
                                    // parseTransport gets -1 as its fallback, so an unknown
                                    // transport name leaves the transport unset.
                                    this.transport = this.engine.parseTransport(-1, tmp, false);
                                    break;
                                case 9:
                                    // An empty priority field follows the [MAIN] prefix; true and
                                    // false give 1 and 0, and any other text is parsed with the
                                    // old priority as fallback.
                                    if (tmp.length() < 1)
                                    {
                                        if (mainsetting) this.priority = 1;
                                        else this.priority = 0;
                                    }
                                    else if (tmp.equalsIgnoreCase("true")) this.priority = 1;
                                    else if (tmp.equalsIgnoreCase("false")) this.priority = 0;
                                    else this.priority = SipEngine.toInt(this.priority, tmp);
                                    break;
                                case 10:
                                    this.fcm = SipEngine.toBoolean(tmp, this.fcm);
                                    break;
                                case 11:
                                    this.enabled = SipEngine.toBoolean(tmp, this.enabled);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Advancing happens for DEF fields too, so later positions stay aligned.
                        rest = this.engine.textAfter(-1, rest, false, ",");
                        ++pos;
                    }
                }
                else
                {
                    // A single token becomes the server when isValidServer accepts it, else the
                    // user name.
                    if (SipEngine.isValidServer(strparam))
                    {
                        this.server = strparam;
                    }
                    else
                    {
                        this.user = strparam;
                    }
                }
                // Any text up to a [MAIN] marker inside the server field is dropped before the
                // server is normalized.
                if (this.server.indexOf("[MAIN]") >= 0)
                {
                    this.server = this.engine.textAfter(-1, this.server, false, "[MAIN]");
                }
                this.server = SipEngine.normalizeServer(this.server);
                // prefer the user name variant that has no spaces
                if (this.authUser.length() > 0 && this.authUser.contains(" ") && this.user.length() > 0 && !user.contains(" "))
                {
                    this.authUser = this.user;
                }
                if (this.user.length() > 0 && user.contains(" ") && this.authUser.length() > 0 && !this.authUser.contains(" "))
                {
                    this.user = this.authUser;
                }
                if (!this.isValidAccount())
                {
                    if (this.engine.logLevel >= 5) this.engine.log(5, "WARNING, (account) invalid account string (" + this.describe() + ")", false);
                    return(false);
                }
                if (this.engine.logLevel >= 8) this.engine.log(8, "EVENT, (account) loaded from string (" + this.describe() + ")", false);
                return(true);
            }
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "(account) LoadFromString", e);
        }
        return(false);
    }

    /**
     * Scores completeness: 0 when disabled, otherwise 5 for a user with password, 4 for a user
     * without, 1 with no user, plus 2 for a server or proxy and 1 for a main priority or
     * originGlobal. The highest base is 8, and getRank adds endpoint state on top.
     */
    public int getBaseScore()
    {
        int ret = 0;
        if (!this.enabled) return(0);
        if (this.getUser().length() > 0)
        {
            if (this.password.length() > 0) ret = 5;
            else ret = 4;
        }
        else
        {
            ret = 1;
        }
        // The proxy is checked only when the server is empty, so one of the two is enough for the
        // 2 points.
        if (((this.server.length() > 0) ? this.server : this.proxy).length() > 0) ret += 2;
        if (this.priority > 0 || this.originGlobal) ++ret;
        return(ret);
    }

    /**
     * Values below 6 (so -1 and 0 too), 5060 and 5061 are always standard; 80 counts for ws (3)
     * and 443 for wss (4), taken from the account's transport or, when that is unset, the engine's
     * defaultTransport.
     */
    public boolean isStandardPort(int port)
    {
        if (port < 6 || port == 5060 || port == 5061) return(true);
        if (port == 80)
        {
            if (this.transport == 3) return(true);
            if (this.transport < 0 && this.engine.defaultTransport == 3) return(true);
        }
        if (port == 443)
        {
            if (this.transport == 4) return(true);
            if (this.transport < 0 && this.engine.defaultTransport == 4) return(true);
        }
        return(false);
    }

    /**
     * Rebuilds settings from a register endpoint in the terms setToEp uses: altRetry above 0 means
     * fcm, an open endpoint means main priority, and the proxy becomes the endpoint's remote host
     * and port. The account is enabled only when the result is valid; realm, transport and expiry
     * are copied as they are.
     */
    public boolean loadFromEp(SipEndpoint ep)
    {
        try
        {
            if (ep != null)
            {
                this.fcm = (ep.altRetry > 0);
                if (ep.closing) this.priority = 0;
                else this.priority = 1;
                this.authUser=ep.authUser;
                // callerName wins over the alternate number, password over authPassword, and
                // calledNumber over the registrar.
                if (ep.callerName.length() > 0) this.user = ep.callerName;
                else this.user = ep.altNumber;
                this.displayName=ep.displayName;
                if (ep.password.length() > 0) this.password = ep.password;
                else this.password = ep.authPassword;
                if (ep.calledNumber.length() > 0) this.server = ep.calledNumber;
                else this.server = ep.getRegistrar();
                String remoteIp=ep.getRemoteHost();
                this.proxy = this.engine.formatAddress(ep.getPort(), remoteIp);
                this.realm=ep.realm;
                this.transport=ep.transport;
                this.expiry = ep.connectTime;

                if (!isValidAccount())
                {
                    if (this.engine.logLevel >= 5) this.engine.log(5, "WARNING, (account) invalid account load from ep", false);
                    return(false);
                }
                this.enabled = true;
                return(true);
            }
            return(false);
        }
        catch (Throwable e)
        {
            this.engine.logException(2, "(account) LoadFromEp", e);
        }
        return(false);
    }

    /**
     * A looser form of sameAs: fcm and ports are ignored, and a name relation of 1 already holds
     * when either side is nameless. That weak relation also needs both effective servers
     * non-empty, and in every case the server domains must agree.
     */
    public boolean matchesIdentity(SipAccount acc)
    {
        if (acc == null) return(false);
        if (acc == this) return(true);
        int relName = 0;
        if (acc.authUser.length() <= 0 || this.authUser.length() <= 0 || acc.authUser.equals(this.authUser))
        {
            if (acc.user.length() > 0 && (this.user.equalsIgnoreCase(acc.user) || this.authUser.equalsIgnoreCase(acc.user))) relName = 2;
            else if (acc.authUser.length() > 0 && (this.user.equalsIgnoreCase(acc.authUser) || this.authUser.equals(acc.authUser))) relName = 2;
            else if ((acc.user.length() < 1 && acc.authUser.length() < 1) || (this.user.length() < 1 && this.authUser.length() < 1)) relName = 1;
        }
        if (relName < 1) return(false);
        if (relName < 2 && (acc.getServer().length() < 1 || this.getServer().length() < 1 )) return(false);

        String csrv = this.getServer();
        // An empty effective server is replaced by the engine config string read with 8428 before
        // the domains are compared.
        if (csrv.length() < 1) csrv=this.engine.getConfigString(8428, true);
        String ssrv = acc.getServer();
        if (ssrv.length() < 1) ssrv=this.engine.getConfigString(8428, true);
        if (!this.engine.getDomain(0, csrv).equalsIgnoreCase(this.engine.getDomain(0, ssrv))) return(false);
        return(true);
    }

}
