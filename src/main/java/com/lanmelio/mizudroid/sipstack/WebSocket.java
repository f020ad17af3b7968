/*
 * Implements WebSocket framing and the HTTP upgrade handshake for one SIP engine connection,
 * acting either as server or as client. ParseReceived takes each raw received chunk and moves
 * state from Init through HTTP to Connected and Closing. It queues any handshake, close, pong or
 * ping-text answer in pendingReply and unmasks a complete frame's payload to the start of the
 * caller's buffer. Partial input waits in cacheBuffer, filled by cacheInput, until later chunks
 * complete it. prepareSend works in the other direction, wrapping outgoing bytes in a frame header
 * in place, while HTTP handshake traffic passes through unchanged. Most failure paths add to the
 * shared errorCount, and once it passes 100 ParseReceived reports that the connection should
 * close.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Only ParseReceived locks the instance; the other methods read and write the public fields
 * without synchronization.
 */
public final class WebSocket
{
    /**
     * Counts constructed instances; the constructor pre-increments it, so the first socket gets
     * instanceId 1, which log() prints in every tagged line.
     */
    public static int instanceCount= 0;
    public final int instanceId;
    public final SipEngine owner;
    /**
     * 0 Init, 1 HTTP, 2 Connected, 3 Closing, 4 Closed, 5 Destroyed, as named by getStateName; at
     * 4 or above ParseReceived returns -2 and prepareSend returns 0.
     */
    public int state = 0;
    /**
     * -1 means not yet known, 0 means not a WebSocket peer, positive means WebSocket;
     * getConnectionStatus reports 0 whenever this is 0.
     */
    public int webSocketStatus = -1;
    /**
     * Number of valid bytes at the start of cacheBuffer; ParseReceived resets it to 0 after
     * loading the cache and on every error or exception.
     */
    public int cacheLength = 0;
    /**
     * Running error score: protocol problems add 1, 10 or 20, and values above 100 make
     * ParseReceived return -2; a delivered payload or a completed client handshake resets it to 0.
     */
    public int errorCount = 0;
    /**
     * Usable size that cacheInput plans with; the array it allocates is always 256 bytes longer
     * than this.
     */
    public int cacheCapacity = 0;
    public byte[] cacheBuffer = null;
    /**
     * Set by ParseReceived when pendingReply holds bytes to send back (handshake answer, close
     * ack, pong or the ping-text answer); it is cleared at the start of each call, so the caller
     * must check it after every call.
     */
    public boolean hasPendingReply = false;
    public String pendingReply = "";
    /**
     * Decides whether incoming frames must carry the mask bit and a mask key, and whether outgoing
     * frames are sent unmasked (server) or masked with maskKey (client).
     */
    public boolean isServer = true;
    /**
     * True only after ParseReceived cached bytes that followed a complete frame; it lets a
     * zero-length call parse those leftovers.
     */
    public boolean hasCachedData = false;
    /**
     * The same four bytes are used as the mask key for every frame this socket sends as a client.
     */
    public final byte[] maskKey;
    /**
     * Stays -1 until the first text or binary frame arrives, then 1 for text or 0 for binary;
     * prepareSend picks its outgoing opcode from it.
     */
    public int opcodeType = -1;
    /**
     * Creation time on the elapsedRealtime clock; prepareSend compares against it to detect a
     * client sending within its first 100 ms.
     */
    public long startTime = 0;
    /**
     * Set by getPayloadLength to 2 for the 16-bit length form and 0 otherwise; it shifts the mask
     * key and payload offsets in ParseReceived.
     */
    public int headerExtraLength = 0;
    /**
     * Client handshake key; generated on the first buildHandshakeRequest call and reused by later
     * calls.
     */
    public String secKey = "";
    public byte[] unusedBytes = null;


    /**
     * Every method except log dereferences owner without a null check, so the engine must be
     * non-null.
     */
    public WebSocket(SipEngine owner)
    {
        this.owner = owner;
        instanceId = (++instanceCount);

        this.maskKey=new byte[] { 0x12, 0x34, 0x56, 0x78};
        startTime = SystemClock.elapsedRealtime();

    }


    /**
     * Scans backward from index len-1 for CR LF CR LF anywhere in the first len bytes, not only at
     * the very end; for len 4 holding exactly CR LF CR LF it checks i=3 and returns true.
     */
    public static boolean hasHeaderEnd(int len, byte[] data) {
        if (data == null || len < 4)
            return false;

        for(int i = len - 1; i > 2; i--) {
            if (data[i] == '\n' && data[i-1] == '\r' && data[i-2] == '\n' && data[i-3] == '\r')
                return true;
        }
        return false;
    }

    /**
     * Order matters: the 0 test runs first, so a closed socket reports 0 rather than -1; a closing
     * socket or an error score above 100 reports -1, and otherwise the raw webSocketStatus (-1
     * unknown or positive) is returned.
     */
    public final int getConnectionStatus()
    {
        if(webSocketStatus==0 || state>=4)
            return 0;
        else if(errorCount>100 || state>=3)
            return -1;
        else return webSocketStatus;
    }


    /**
     * Passing 6 substitutes the current state; a state value outside 0..6 yields "Invalid" plus
     * the number, for example 9 gives "Invalid9".
     */
    public final String getStateName(int st)
    {
        if(st==6) st=state;
        switch(st)
        {
            case 0: return "Init";
            case 1: return "HTTP";
            case 2: return "Connected";
            case 3: return "Closing";
            case 4: return "Closed";
            case 5: return "Destroyed";
            case 6: return "Unknown";
        }

        return "Invalid" + st;
    }

    public final String getCurrentStateName()
    {
        return getStateName(state);
    }


    /**
     * Builds the client upgrade request. The Host header comes from extractHost applied to the
     * untouched argument, while the argument itself is reduced to the text placed after "GET /".
     */
    public final String buildHandshakeRequest(String host)
    {
        SipEngine engine = owner;

        String hostforhead="",remote_target = engine.extractHost(host, false);
        // An empty argument leaves the path empty, so the request line becomes "GET / HTTP/1.1".
        if(host.length()<1) host="";
        else {
            // A leading '*' is dropped, then any scheme up to "://" is cut away before textAfter
            // takes the part following "/".
            if(host.length()>0 && host.charAt(0)=='*') host=host.substring(1);
            if(host.indexOf("://")>=0)
            {
                host = engine.textAfter(-1, host, true, "://");
                host = host.trim();
            }
            host = engine.textAfter(-1, host, false, "/");
            host = host.trim();
        }
        // The Host header is written only when extractHost returned something non-empty.
        if(remote_target.length()>0) hostforhead = remote_target;

        StringBuilder cr=new StringBuilder(600);
        cr.append("GET /").append(host).append(" HTTP/1.1\r\n");
        if(hostforhead.length()>0) cr.append("Host: ").append(hostforhead).append("\r\n");

        // Appends the fixed upgrade headers with version 13 and ends on "Sec-WebSocket-Key: ", so
        // the key must be appended next.
        cr.append("User-Agent: ").append(engine.appTitle()).append('/').append(engine.version).append("\r\n".concat("Origin: null\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nPragma: no-cache\r\nCache-Control: no-cache\r\nSec-WebSocket-Version: 13\r\n").concat("Sec-WebSocket-Key: "));
        String skey;
        // Reusing secKey means repeated calls on one socket send the same key.
        if (secKey.length()>0) skey=secKey;
        else {
            // A 16-character random string from the engine is Base64-encoded and stored in secKey
            // for reuse.
            String nonce=engine.randomString(16);
            skey = secKey = new String(Base64Util.encode(nonce.getBytes()));
        }
        // Requests the "sip" subprotocol, and the blank line ends the header block.
        cr.append(skey).append("\r\n").append("Sec-WebSocket-Protocol: sip\r\n\r\n");

        return cr.toString();
    }

    /**
     * key is the accept value already computed by computeAcceptKey and may be empty. pref becomes
     * "Sec-" when any request header starts with "Sec-", so a request without such headers is
     * answered with plain "WebSocket-Accept".
     */
    public final String buildHandshakeResponse(String req, String key)
    {
        String pref="";
        if(req.indexOf("\nSec-")>=0) pref="Sec-";
        SipEngine engine = owner;
        // Reads the offered protocol from Sec-WebSocket-Protocol and falls back to
        // WebSocket-Protocol.
        String proto = engine.valueBetween(req, "\nSec-WebSocket-Protocol:", "\r", false).trim();
        if(proto.length()<1) proto = engine.valueBetween(req, "\nWebSocket-Protocol:", "\r", false).trim();
        // For a list, "sip" wins when it is a whole item, for example "chat,sip" becomes
        // ",chat,sip,", which contains ",sip,"; otherwise textBefore picks from the list with its
        // leading comma removed.
        if(proto.length()>0 && !proto.equalsIgnoreCase("sip")) {
            String s="," + proto + ",";
            if (s.contains(",sip,")) {
                proto = "sip";
            } else {
                s = s.substring(1);
                proto = engine.textBefore(-1, s, false, ",");
            }
        }

        StringBuilder cr=new StringBuilder(600);
        // The accept header is written even when key is empty, with an empty value.
        cr.append("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n").append(pref).append("WebSocket-Accept: ").append(key).append("\r\n");
        // A protocol header is added only when the request offered one.
        if(proto.length()>0) cr.append(pref).append("WebSocket-Protocol: ").append(proto).append("\r\n");
        // Content-Length 0 and the blank line end the 101 reply, so no body follows.
        cr.append("Server: ").append(engine.appTitle()).append('/').append(engine.version).append("\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Credentials: true\r\nAccess-Control-Allow-Private-Network: true\r\nAccept-Encoding: identity\r\nCache-Control: no-cache\r\nPragma: no-cache\r\nContent-Length: 0\r\n\r\n");

        return cr.toString();
    }

    /**
     * Logs only real changes, at level 9; reason is a numeric tag used in that log line alone.
     */
    public final void setState(int state,int reason)
    {
        if(state!=this.state) {
            if(owner.logLevel >= 9) log(9,"EVENT, (websocket) switch state from " + getStateName(this.state) + " to " + getStateName(state) + " by " + Integer.toString(reason));
            this.state = state;
        }
    }

    /**
     * Messages above the engine level are dropped, except levels 0 and 1. Those are passed on
     * untagged when the engine level is 5 or lower; otherwise the text gets a suffix with instance
     * id, state name, WebSocket status, role and error count.
     */
    public final void log(int lev, String txt)
    {
        SipEngine eng=owner;
        if(eng==null || (lev>1 && lev>eng.logLevel)) return;

        if(lev<2 && eng.logLevel<=5)
        {
            eng.log(lev, txt, false);
            return;
        }

        txt=txt + " [websocket ";
        txt=txt + instanceId + " " + getStateName(state) + "/";
        txt=txt + ((webSocketStatus > 0) ? "IsWebSocket" : (webSocketStatus < 0) ? "Unknown" : "NotWebsocket");
        txt=txt + " " + (isServer ? "server" : "client");
        if(errorCount>0) txt=txt + " er: " + errorCount;
        txt=txt + "]";

        eng.log(lev, txt, false);
    }

    /**
     * Appends len bytes of buff from offs to cacheBuffer, growing it as needed. It returns false
     * for empty input or when the total would exceed 10000, and callers then reset cacheLength
     * themselves.
     */
    public final boolean cacheInput(int offs,byte[] buff, int len)
    {
        SipEngine engine=owner;
        if(len<1 || buff==null)
        {
            if(engine.logLevel >= 5) log(5,"WARNING, (websocket) cache no input " + Integer.toString(len));
            return false;
        }
        if(cacheLength+len>10000)
        {
            if(engine.logLevel >= 5) log(5,"WARNING, (websocket) cache buff overflow1 " + Integer.toString(len) + " " + Integer.toString(cacheLength));
            return false;
        }
        // When buff is the cache array itself, as when ParseReceived hands cacheBuffer back, the
        // bytes are already stored. Only the slice from offs is moved to index 0 and the length
        // set, so cacheInput(0, cacheBuffer, n) simply makes cacheLength n.
        if(buff==cacheBuffer)
        {
            if(engine.logLevel >= 12) log(12,"EVENT, (websocket) cache same buff already cached ignored  " + Integer.toString(len) + " " + Integer.toString(cacheLength));
            //the remaining data must start at the beginning of the cache
            if(offs > 0) System.arraycopy(buff, offs, cacheBuffer, 0, len);
            cacheLength=len;
            return true;
        }

        if(engine.logLevel >= 12) log(8,"EVENT, (websocket) cache " + Integer.toString(len) + " " + Integer.toString(cacheLength));

        // amount (256) is the slack added both to new capacities and beyond each array's usable
        // size.
        int newlength, amount = 256;

        // Because cacheCapacity starts at 0, the first allocation always sets capacity 512 (array
        // 768), whatever len is; a larger len is then handled by the growth step just below.
        if (cacheBuffer == null) {
            newlength = len + 128;

            if (cacheCapacity < amount) newlength = 512;

            if (newlength > 10000)
                newlength = 10000;

            cacheBuffer = new byte[newlength + amount];
            cacheCapacity = newlength;
        }

        // Grows when fewer than 64 spare bytes would remain. For example, with cacheLength 500 and
        // len 300, 864 exceeds 512, so the capacity becomes 1056 and the array 1312; capacity is
        // at least 1024 and at most 10000.
        if (cacheLength + len + (amount / 4) > cacheCapacity) {
            newlength = cacheLength + len + amount;
            if (newlength < amount * 2) newlength = amount * 4;

            if (newlength > 10000)
                newlength = 10000;

            // Existing contents are copied out before the array is replaced, then copied back to
            // the front of the new one.
            byte[] oldCache = new byte[cacheLength];
            if (cacheLength > 0) System.arraycopy(cacheBuffer, 0, oldCache, 0, cacheLength);

            byte[] inputCopy = null;
            // Input that aliases the array being replaced is copied first so it survives the
            // reallocation.
            if (buff == cacheBuffer) {
                inputCopy = new byte[len];
                if (len > 0) System.arraycopy(buff, offs, inputCopy, 0, len);
            }

            cacheBuffer = null;
            cacheBuffer = new byte[newlength + amount];
            cacheCapacity = newlength;

            if (cacheLength > 0) System.arraycopy(oldCache, 0, cacheBuffer, 0, cacheLength);
            if (inputCopy != null) {
                if (len > 0) System.arraycopy(inputCopy, 0, cacheBuffer, cacheLength, len);
            }
            else {
                if (len > 0) System.arraycopy(buff, offs, cacheBuffer, cacheLength, len);
            }
        } else {
            // Enough room already exists, so the new bytes are appended right after the cached
            // ones.
            if (len > 0) System.arraycopy(buff, offs, cacheBuffer, cacheLength, len);
        }

        cacheLength += len;

        return true;
    }

    /**
     * Processes one received chunk. Returns the payload length, now unmasked at the start of
     * readbuf and followed by a 0 byte; 0 when more data is needed or only a control reply is
     * pending; rlen for raw HTTP passed through; -1 on a recoverable error; -2 when the connection
     * should close. readbuf must have room for payload + 1 bytes.
     */
    public final int ParseReceived(int rlen,byte[]readbuf)
    {
        // Serializes chunk processing, because the cache, state and reply fields are all rewritten
        // here.
        synchronized(this) //process one chunk from the recv stream at a time
        {
            SipEngine engine=owner;
            // wserr counts frame-level protocol violations in this chunk only; it decides below
            // whether the frame is rejected.
            int incount=rlen, wserr=0;

            try
            {
                if (engine.logLevel >= 9) log(9, "EVENT, (websocket) processing recv " + SipEngine.intToString(incount));

                // A closed or destroyed socket returns before the reply flag is touched.
                if (state >= 4) return -2;
                // Cleared so a reply queued for an earlier chunk is not reported again.
                this.hasPendingReply = false;
                // Each receive while closing adds 20. Starting from 0, the first five calls return
                // -1 and the sixth (120) returns -2.
                if (state >= 3) {
                    if (engine.logLevel >= 5) log(5, "WARNING, (websocket) recv on closed");
                    if (this.webSocketStatus > 0) this.webSocketStatus = -1;
                    this.errorCount += 20;
                    if (errorCount > 100) return -2;
                    else return -1;
                }

                // A zero-length call means parse the cached leftovers. It proceeds only when
                // hasCachedData is set, the connection status is positive and the cache really
                // holds bytes.
                boolean nonew = incount < 1;
                if (nonew && !this.hasCachedData) { //no new input and no cached data
                    if (engine.logLevel >= 5) log(5, "WARNING, (websocket) no input " + SipEngine.intToString(incount));
                    return 0;
                }
                if (nonew && this.getConnectionStatus() <= 0) {
                    if (engine.logLevel >= 5)
                        log(5, "WARNING, (websocket) no input " + SipEngine.intToString(incount));
                    return 0;
                }
                if (nonew && (this.cacheLength < 1 || this.cacheBuffer == null)) { //there is actualy no cached data
                    if (engine.logLevel >= 5)
                        log(5, "WARNING, (websocket) no input " + SipEngine.intToString(incount));
                    return 0;
                }
                // The flag is consumed here; it is set again below if this chunk also leaves bytes
                // over.
                if (this.hasCachedData) this.hasCachedData = false;

                int inputLength = incount;
                byte[] input = readbuf;
                // A single chunk of 10000 bytes or more is rejected outright with 10 added errors.
                if (incount >= 10000) {
                    if (engine.logLevel >= 5)
                        log(5, "WARNING, (websocket) too big input");
                    this.errorCount += 10;
                    if (errorCount > 100) return -2;
                    else return -1;
                }

                // Joins cached bytes with the new chunk so frame parsing always begins at byte 0
                // of input. cacheLength is reset here because any leftovers are cached again
                // below.
                if (this.cacheLength > 0 && cacheBuffer != null) //input buffer preceded by cached data
                {
                    // When cache plus chunk would overflow, the cache is dropped and the new chunk
                    // is parsed alone from readbuf.
                    if (incount + this.cacheLength >= 10000) {
                        if (engine.logLevel >= 5) log(5, "WARNING, (websocket) recv buffer overflow " + SipEngine.intToString(incount) + " " + SipEngine.intToString(this.cacheLength) + " " + SipEngine.intToString(10000) + " ");
                        this.cacheLength = 0;
                    } else {
                        if (engine.logLevel >= 6) log(6, "EVENT, (websocket) load cache " + SipEngine.intToString(incount) + " " + SipEngine.intToString(this.cacheLength));

                        // After appending, input points at cacheBuffer, so later cacheInput(0,
                        // input, ...) calls take the same-buffer path and keep the data in place.
                        if (incount > 0)
                            if (!cacheInput(0, readbuf, incount)) {
                                this.cacheLength = 0;
                                return -1;
                            }
                        inputLength = this.cacheLength;
                        input = cacheBuffer;
                        this.cacheLength = 0;
                    }
                }

                // A client awaiting the upgrade answer treats any complete header block as success
                // and moves to Connected. Whether the status line looks like "HTTP/1.1 101" only
                // changes what is logged.
                if (this.state == 1 && !this.isServer) //http upgrade response received as client
                {
                    if (hasHeaderEnd(inputLength, input)) {
                        if (engine.logLevel >= 6) {
                            if (inputLength > 14 && input[0] == 72 && input[1] == 84 && input[2] == 84 && input[3] == 80 && input[4] == 47 && input[9] == 49 && input[10] == 48 && input[11] == 49)
                                log(8, "EVENT, (websocket) 101 answer received");
                            else log(6, "EVENT, (warn) (websocket) unknow answer instead of 101:\r\n" + SipEngine.bytesToString(inputLength,input));
                        }
                        this.setState(2,5);
                        // Unknown status becomes WebSocket; a status already set to 0 is left as
                        // it is.
                        if (this.webSocketStatus < 0) this.webSocketStatus = 1;
                        this.errorCount = 0;
                        if (engine.logLevel >= 10) log(6, "EVENT, (websocket) receiving HTTP answer as client completed B " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                        if (engine.logLevel >= 6)
                            if (input[inputLength - 1] != 10 || input[inputLength - 2] != 13 || input[inputLength - 3] != 10 || input[inputLength - 4] != 13)
                                log(6, "EVENT, (warn) (websocket) crlf not at the end:\r\n" + SipEngine.bytesToString(inputLength,input));
                        return 0;
                    } else {
                        if (engine.logLevel >= 10) log(6, "EVENT, (websocket) receiving HTTP as client in progress " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength) + ":\r\n" + SipEngine.bytesToString(inputLength, input));
                        // Incomplete answer header: each chunk costs 1 error and is cached until
                        // the blank line arrives.
                        this.errorCount += 1;
                        if (errorCount > 100) return -2;
                        else {
                            if (cacheInput(0, input, inputLength)) return 0;
                            else {
                                this.cacheLength = 0;
                                this.webSocketStatus = 0;
                                this.errorCount += 10;
                                if (errorCount > 100) return -2;
                                else return -1;
                            }
                        }
                    }
                }

                //incoming data is http
                if ((inputLength >= 10)
                        &&
                        ((input[0] == 72 && input[1] == 84 && input[2] == 84 && input[3] == 80 && input[4] == 47 && input[8] == 32)
                                ||
                                ((!this.isServer || this.state > 1) && (input[0] == 71 && input[1] == 69 && input[2] == 84 && input[3] == 32))
                        )
                        )
                {
                    // HTTP-looking data (a status line, or a GET when acting as client or past the
                    // handshake) is handed back unparsed by returning its length. Init moves to
                    // HTTP, and each such chunk costs 1 error.
                    if (this.state > 1)
                    {
                        if (engine.logLevel >= 6) log(6, "WARNING, (websocket) receiving HTTP while state is " + this.getCurrentStateName() + " " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                    }
                    else if (this.state == 0)
                    {
                        if (engine.logLevel >= 11) log(11, "EVENT, (websocket) receiving HTTP in progress A " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                        setState(1,7);
                    }
                    else if (engine.logLevel >= 11) log(11, "EVENT, (websocket) receiving HTTP in progress B " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));

                    this.errorCount++;
                    if (this.errorCount > 100) return -2;
                    else return inputLength;
                }

                //handle client hello get key method, if server
                if (this.state <= 1 && this.isServer) {
                    // A server in Init or HTTP with fewer than 4 bytes cannot test for "GET ", so
                    // it caches them and waits.
                    if (inputLength < 4) ////this is the client websocket hello part 1, GET, second part will came later
                    {
                        if (engine.logLevel >= 6) log(6, "EVENT, (websocket) caching a " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                        this.errorCount++;
                        if (this.webSocketStatus > 0) this.webSocketStatus = -1;

                        if (cacheInput(0, input, inputLength))
                            return 0;
                        else {
                            this.cacheLength = 0;
                            this.webSocketStatus = 0;
                            this.errorCount += 10;
                            if (errorCount > 100) return -2;
                            else return -1;
                        }

                    } else if (input[0] == 71 && input[1] == 69 && input[2] == 84 && input[3] == 32) //getting GET method
                    {
                        // A GET whose header block is not yet complete is cached; the next chunk
                        // is appended and the test repeats.
                        if (!hasHeaderEnd(inputLength, input)) {
                            log(5, "WARNING, (websocket) no http header end");

                            if (++this.errorCount > 100) return -2;
                            else {
                                if (cacheInput(0, input, inputLength))
                                    return 0;
                                else {
                                    this.cacheLength = 0;
                                    this.webSocketStatus = 0;
                                    this.errorCount += 10;
                                    if (errorCount > 100) return -2;
                                    else return -1;
                                }
                            }
                        }

                        //client init ws
                        String headers = SipEngine.bytesToString(inputLength,input);
                        // Reads the Upgrade header, falling back to a search on "pgrade:" without
                        // the newline and first letter.
                        String value = engine.valueBetween(headers, "\nUpgrade:", "\r", false).trim();
                        if (value.length() < 1) value = engine.valueBetween(headers, "pgrade:", "\r", false).trim();

                        //we dont test Connection:
                        if (!(value.toLowerCase(SipEngine.locale).equals("websocket")))
                        {
                            if (engine.logLevel >= 5) log(5, "WARNING, (websocket) not websocket upgrade: \r\n " + headers);
                            return -1;
                        }

                        // The version header is read only when logging at level 5 or higher, and a
                        // mismatch is only logged, never rejected.
                        if (engine.logLevel >= 5) {
                            value = engine.valueBetween(headers, "WebSocket-Version:", "\r", false).trim();
                            if (!value.equals("13"))
                                if (engine.logLevel >= 5) log(5, "WARNING, (websocket) version mismatch " + value);
                        }

                        // Reads the client key, falling back to the key name without the "\nSec-"
                        // prefix.
                        value = engine.valueBetween(headers, "\nSec-WebSocket-Key:", "\r", false).trim();
                        if (value.length() < 1) value = engine.valueBetween(headers, "WebSocket-Key:", "\r", false).trim();

                        String answer = "";
                        // A missing key costs 1 error, but the handshake is still answered, with
                        // an empty accept value.
                        if (value.length() < 1) {
                            if (engine.logLevel >= 5) log(5, "WARNING, (websocket) no key request");
                            if (++this.errorCount > 100) return -2;
                        } else {
                            answer = this.computeAcceptKey(value);
                            if (answer.length() < 1) {
                                if (engine.logLevel >= 5) log(5, "WARNING, (websocket) no key answer");
                            }
                        }

                        // The 101 reply is only queued here. State stays at HTTP until the caller
                        // sends it through prepareSend, whose server branch then switches to
                        // Connected.
                        this.pendingReply = buildHandshakeResponse(headers, answer);
                        this.hasPendingReply = true;
                        this.setState(1,8);
                        this.webSocketStatus = 1; //connected as server, the handshake reply is pending
                        if (engine.logLevel >= 5) log(5, "EVENT, (websocket) set up");
                        return 0;
                    } else {
                        // Non-GET data during a server handshake is tolerated once, while
                        // errorCount is still 0, and falls through to frame parsing; any later
                        // occurrence marks the peer as not WebSocket.
                        if (this.errorCount >= 1) {
                            if (engine.logLevel >= 5) log(5, "WARNING, (websocket) not http get");
                            this.webSocketStatus = 0;
                            this.errorCount += 10;
                            if (errorCount > 100) return -2;
                            else return -1;
                        } else {
                            if (engine.logLevel >= 5) log(5, "EVENT, (warn) (websocket) might recv SIP before full connect");
                            this.errorCount++;
                        }
                    }
                }

                // A frame needs at least its two fixed header bytes before anything can be read.
                if (inputLength < 2) //not enough data was received to continue
                {
                    if (engine.logLevel >= 6) log(6, "EVENT, (websocket) caching b " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                    if (++this.errorCount > 100) return -2;
                    else if (cacheInput(0, input, inputLength)) return 0;
                    else {
                        this.errorCount += 10;
                        if (this.errorCount > 100) return -2;
                        else {
                            this.cacheLength = 0;
                            this.webSocketStatus = 0;
                            return -1;
                        }
                    }
                }


                // Byte 0 holds FIN (0x80), three RSV bits (0x70) and the opcode (0x0F); byte 1
                // holds the mask bit and the 7-bit length.
                byte firstByte = input[0];
                byte op = (byte)(firstByte & 0x0F); //mask non-opcode bits, 0 continue, 1 txt, 2 bin, 8 close, 9 ping, 10 pong
                byte rsvBits=(byte)(firstByte & 0x70);
                if(rsvBits!=0) //rsv 1,2,3 must be zero, we don't negociate any protocol extensions
                {
                    wserr++;
                    if(engine.logLevel >= 5) log(5, "EVENT, (websocket) proto extenstions are on " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                }
                if((input[0] & 0x80) != 0x80) //fin bit must be set, continuation frames not permited
                {
                    wserr ++;
                    if(engine.logLevel >= 5) log(5, "EVENT, (websocket) proto fin flag is not set " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                }
                // Besides counting toward wserr, a missing client mask bit adds 1 error straight
                // away.
                if(this.isServer && (input[1] & 0x80) != 0x80) //mask is a must by the client
                {
                    wserr ++;
                    if(engine.logLevel >= 5) log(5, "EVENT, (websocket) proto masking bit error " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                    if(++this.errorCount > 100) return -2;
                }


                // The first text or binary frame fixes opcodeType. The engine's webSocketType
                // setting is updated and saved as "oldwebsockettype" only when it differs, so
                // prepareSend on later sockets can default to the same frame type.
                if (op == 0x1 || op == 0x2 || op == 0x8 || op == 0x9 || op == 0xA) //text,binary,close,ping,pong
                {
                    if(this.opcodeType < 0) {
                        if(op == 0x2) {
                            opcodeType = 0;
                            if(engine.webSocketType!=0) {
                                engine.webSocketType = 0;
                                engine.saveIntSetting(0,"oldwebsockettype");
                            }
                        }
                        else if(op == 0x1) {
                            opcodeType = 1;
                            if(engine.webSocketType!=1) {
                                engine.webSocketType = 1;
                                engine.saveIntSetting(1,"oldwebsockettype");
                            }
                        }
                    }
                }
                else
                {
                    wserr ++;
                    if(engine.logLevel >= 5) log(5, "WARNING, (websocket) unknown opcode " + SipEngine.intToString(op));
                    if(++this.errorCount > 100) return -2;
                }


                // A close frame always ends with -2. In HTTP or Connected a close ack is queued
                // and the state moves to Closing; Init moves to Closing with no ack, and any later
                // state returns at once.
                if (op == 8) //close
                {
                    if(engine.logLevel >= 5) log(5, "EVENT, (websocket) closing frame received");
                    if(this.state != 1 && this.state != 2)
                    {
                        if (this.state > 0)
                            return -2;
                        this.setState(3,11);
                    }
                    else
                    {
                        this.setState(3,10);
                        byte[] reply = new byte[this.isServer ? 2 : 6];
                        // Close reply is 0x88 (FIN plus close opcode) with empty payload, masked
                        // (with a zero key) as client; the bytes travel as ISO-8859-1 text.
                        reply[0] = (byte)0x88; //just reply a close ack
                        reply[1] = (byte)(this.isServer ? 0 : 0x80); //payload len
                        this.pendingReply = new String(reply, java.nio.charset.StandardCharsets.ISO_8859_1);
                        this.hasPendingReply = true;
                    }
                    return -2;
                }


                // A single violation is tolerated. A server rejects at three or more and a client
                // at two or more: for example, a frame with RSV set and FIN clear (2) is still
                // parsed by a server but rejected by a client.
                if(wserr>0)
                {
                    if(engine.logLevel >= 12)
                    {
                        // Writes a terminating 0 just past the data, and only when detail logging
                        // is on.
                        if (inputLength < input.length) input[inputLength] = 0;
                        log(12, "EVENT, (websocket) packet details " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                    }
                    if(wserr>=2 && (wserr>=3 || !this.isServer))
                    {
                        if(engine.logLevel >= 5) log(5, "WARNING, (websocket) invalid packet " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                        this.errorCount += 10;
                        if(errorCount > 100) return -2;
                        else return -1;
                    }
                }


                // Firstly, get payload length.
                int payload = this.getPayloadLength(inputLength,input);
                // -1 from getPayloadLength means the extended length bytes have not all arrived,
                // so the whole frame is cached and parsing restarts from byte 0 next time.
                if(payload==-1) //not enough data was received to continue
                {
                    if(engine.logLevel >= 6) log(6, "EVENT, (websocket) caching and wait for more d " + SipEngine.intToString(payload) + " " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength));
                    if(++this.errorCount > 100) return -2;
                    else if(cacheInput(0, input, inputLength)) return 0;
                    else
                    {
                        this.cacheLength = 0;
                        this.errorCount += 10;
                        if(this.errorCount > 100) return -2;
                        else return -1;
                    }
                }

                // The pong is an empty 0x8A frame, masked as the close reply is.
                if (op == 9) //ping
                {
                    // The pong is queued and parsing continues, so the ping frame's own length is
                    // still handled below.
                    if(engine.logLevel >= 5) log(5, "EVENT, (websocket) ping");
                    byte[] reply = new byte[this.isServer ? 2 : 6];
                    reply[0] = (byte)0x8A; //reply a pong ack
                    reply[1] = (byte)(this.isServer ? 0 : 0x80); //payload len
                    this.pendingReply = new String(reply, java.nio.charset.StandardCharsets.ISO_8859_1);
                    this.hasPendingReply = true;
                } else if (op == 10) //pong
                    if (engine.logLevel >= 6) log(6, "EVENT, (websocket) pong");


                // An empty data frame costs 1 error; an empty ping or pong is normal and returns
                // 0.
                if(payload <= 0) //empty frame
                {
                    if(op != 9 && op != 10) //ping,pong
                    {
                        if(++this.errorCount > 100) return -2;
                        if(engine.logLevel >= 5) log(5, "EVENT, (websocket) no payload");
                    }
                    return 0;
                }

                //reduce buffer to the single frame size if more data then the frame expects is received
                int possibleLength; //for mask and opcode
                // Full frame size is 2 header bytes, plus 4 mask bytes when acting as server, plus
                // extended length bytes, plus payload. For example, a server receiving a 300-byte
                // payload in the 16-bit form needs 2+4+2+300 = 308 bytes.
                if (!this.isServer) possibleLength = 2 + payload;
                else possibleLength = 2 + 4 + payload;
                possibleLength += this.headerExtraLength; //for extra lenght fields

                if (inputLength >= possibleLength)
                {
                    // readbuf must hold the payload plus the terminating 0, so a payload equal to
                    // or larger than the buffer is refused.
                    if (readbuf == null || payload >= readbuf.length)
                    {
                        if(engine.logLevel >= 5) log(5, "WARNING, (websocket) payload exceeds buffer " + SipEngine.intToString(payload) + " " + SipEngine.intToString(inputLength));
                        this.cacheLength = 0;
                        this.errorCount += 10;
                        if(this.errorCount > 100) return -2;
                        else return -1;
                    }

                    // Unmasks from input into readbuf. Even when both are the same array this
                    // works, because each write index i stays below the read index, which starts
                    // at 6 or more.
                    if(this.isServer) //mask bit must be 1
                    {
                        byte[] mask = new byte[4];
                        mask[0] = input[2 + this.headerExtraLength];
                        mask[1] = input[3 + this.headerExtraLength];
                        mask[2] = input[4 + this.headerExtraLength];
                        mask[3] = input[5 + this.headerExtraLength];

                        int payloadIndex = 4 + 2 + this.headerExtraLength; //payload, skip mask and opcode
                        for (int i = 0; i < payload; i++) {
                            readbuf[i] = (byte)(input[payloadIndex] ^ mask[i % 4]); //unmask data
                            payloadIndex++;
                        }
                    }
                    else {
                        // Server frames are unmasked, so the payload is only moved down past the
                        // header; arraycopy copes with overlapping ranges.
                        int payloadIndex = 2 + this.headerExtraLength; //payload, skip opcode
                        System.arraycopy(input, payloadIndex, readbuf, 0, payload); //payload,skip flags
                    }

                    // Bytes past this frame are cached with hasCachedData set, once the frame is
                    // read out; the caller should call again with zero length to parse them.
                    if (inputLength > possibleLength)
                    {
                        if (engine.logLevel >= 6) log(6, "EVENT, (websocket) length is more then payload " + SipEngine.intToString(possibleLength) + " " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(payload) + " " + SipEngine.intToString(this.headerExtraLength) + ". will cache.");
                        // Leftovers start at possibleLength, past the payload already written to
                        // readbuf, so they are intact when cached. With input equal to cacheBuffer
                        // the same-buffer path moves them to the front.
                        if (cacheInput(possibleLength, input, inputLength - possibleLength)) //we cache it and use it on the next R event
                            this.hasCachedData = true;
                    }

                    // The ten-byte ping text is answered through pendingReply and returns 0, so
                    // the caller never receives it as a payload.
                    if(payload == 10 && readbuf[0] == 109 && readbuf[1] == 114 && readbuf[2] == 116 && readbuf[3] == 99 &&  //answer mrtcping with mrtcpong
                            readbuf[4] == 112 && readbuf[5] == 105 && readbuf[6] == 110 && readbuf[7] == 103 && readbuf[8] == 13 && readbuf[9] == 10) {
                        this.pendingReply = "mrtcpong\r\n";
                        this.hasPendingReply = true;
                        return 0;
                    }

                    // The terminating 0 sits right after the payload; a delivered frame clears the
                    // error score.
                    readbuf[payload] = (byte)0;
                    this.errorCount = 0;
                    return payload;
                }
                else //not enough data was received to continue
                {
                    // The whole frame, header included, is cached, so the next call reparses it
                    // from byte 0 once more data arrives.
                    if(engine.logLevel >= 6) log(6, "EVENT, (websocket) caching c " + SipEngine.intToString(inputLength) + " " + SipEngine.intToString(this.cacheLength) + " (need more data)");
                    if (cacheInput(0, input, inputLength)) return 0;
                    else
                    {
                        this.cacheLength = 0;
                        this.webSocketStatus = 0;
                        if(++this.errorCount > 100) return -2;
                        else return -1;
                    }
                }

            }
            catch(Throwable e)
            {
                // Any exception is logged, then the code below drops the cache and leftover flag,
                // adds 1 error and returns -1.
                engine.logError(3, new StringBuilder("websocket.ParseReceived (").append(0).append(")").toString(), e);
            }
            this.errorCount++;
            this.hasCachedData = false;
            this.cacheLength = 0;
            return  -1;
        }
    }


    /**
     * Reads the payload length from byte 1 and sets headerExtraLength. Supports 7-bit lengths and
     * the 16-bit form (126); the 64-bit form (127) is treated as 0. A 126 or 127 length without
     * enough bytes is reported as -1, so the frame is cached until the rest comes.
     */
    public final int getPayloadLength(int len, byte[] input)
    {
        // The low seven bits of byte 1 give the length directly for 0..125, while 126 and 127
        // select the extended forms.
        int payload = (input[1] & 0x7F);
        this.headerExtraLength = 0; //length is in extra bytes
        SipEngine engine=owner;

        // The 16-bit form needs 4 bytes and the 64-bit form 10 before the length can be read.
        if ((payload == 126 && len < 4) || (payload == 127 && len < 10)) {
            if(engine.logLevel >= 5) log(5, "WARNING, (websocket) payload error a " + payload + " " + len);
            payload = -1;
        }
        else if (payload == 127 && (input[2] & (byte)0x80) != 0) {
            if(engine.logLevel >= 5) log(5, "WARNING, (websocket) payload error b " + payload + " " + len);
            payload = -1;
        }
        else if (payload == 126) {
            this.headerExtraLength = 2;
            // Bytes 2 and 3 are read as a big-endian unsigned short, ByteBuffer's default order;
            // for example 0x01 0x2C gives 300.
            ByteBuffer wrapped = ByteBuffer.wrap(input, 2, 2); // unsigned short
            payload = (wrapped.getShort() & 0xFFFF);
        }
        else if (payload == 127) {
            if(engine.logLevel >= 5) log(5, "WARNING, (websocket) no 64bit mode");
            payload = 0;
        }
        return payload;
    }


    /**
     * Wraps sendlen bytes of readbuf in a input in place and returns the new length (0 means send
     * nothing). readbuf must have at least 8 spare bytes after the data because the payload is
     * shifted right to make room for the header. HTTP handshake data is returned unchanged.
     */
    public final int prepareSend(int sendlen, byte[] readbuf)
    {
        SipEngine engine = owner;

        try
        {
            // A closed or destroyed socket, or a positive length with no buffer, costs 1 error and
            // sends nothing.
            if(this.state >= 4 || (sendlen > 0 && readbuf == null))
            {
                if(engine.logLevel >= 12) log(12, "EVENT, (websocket) processing send ret A " + Integer.toString(sendlen));
                this.errorCount++;
                return 0;
            }

            if(engine.logLevel >= 12 && readbuf!=null && sendlen > 0) log(9, "EVENT, (websocket) processing send " + Integer.toString(sendlen)  + ":\r\n" + SipEngine.bytesToString(sendlen,readbuf));
            else if(engine.logLevel >= 9) log(9, "EVENT, (websocket) processing send " + Integer.toString(sendlen));

            // In HTTP state a server sending a complete header block (its queued 101 reply)
            // completes the handshake by moving to Connected.
            if(this.state == 1) //handle http
            {
                if(readbuf == null)
                {
                    if (engine.logLevel >= 12) log(12, "EVENT, (websocket) processing send ret B " + Integer.toString(sendlen));
                    this.errorCount++;
                    return 0;
                }

                if (this.isServer && hasHeaderEnd(sendlen, readbuf)) //sending upgrade reply as server
                {
                    if (engine.logLevel >= 9) log(9, "EVENT, (websocket) sending eof http " + Integer.toString(sendlen));
                    this.setState(2,13);
                    if (this.webSocketStatus < 0) this.webSocketStatus = 1;
                    return sendlen;
                }
                else if (this.isServer || !SipEngine.isSipMessage(SipEngine.bytesToString(sendlen,readbuf), false))
                {
                    // Other server output, and client output that is not a SIP message, is sent
                    // as-is during the handshake.
                    if (engine.logLevel >= 9) log(9, "EVENT, (websocket) sending http " + Integer.toString(sendlen));
                    return sendlen;
                }
                else {
                    // A client already sending SIP falls through to be framed.
                    if (engine.logLevel >= 8) log(8, "EVENT, (websocket) sending sip while not fully connected yet " + Integer.toString(sendlen));
                }
            }
            else if (sendlen > 9 && readbuf != null && this.state < 3)
            {
                // In Init or Connected, data starting like an HTTP status line or a GET goes out
                // unframed, and Init moves to HTTP. Both later branches return the full length,
                // whether or not the header block is complete.
                if ((readbuf[0] == 72 && readbuf[1] == 84 && readbuf[2] == 84 && readbuf[3] == 80 && readbuf[4] == 47 && readbuf[8] == 32)
                        ||
                        (readbuf[0] == 71 && readbuf[1] == 69 && readbuf[2] == 84 && readbuf[3] == 32)) //sending http as-is
                {
                    if (this.state == 0)
                    {
                        setState(1,12);
                    }

                    if (this.state >= 3) {
                        if (engine.logLevel >= 9) log(9, "EVENT, (websocket) not sending http as-is " + Integer.toString(sendlen));
                        return 0;
                    }
                    else if (hasHeaderEnd(sendlen, readbuf)) {
                        if (engine.logLevel >= 9) log(9, "EVENT, (websocket) sending full http as-is " + Integer.toString(sendlen));
                        return sendlen;
                    } else {
                        if (engine.logLevel >= 9) log(9, "EVENT, (websocket) sending partial http as-is " + Integer.toString(sendlen));
                        return sendlen;
                    }
                }
            }

            // Data that still reaches here in Init goes out raw; framing starts only from HTTP or
            // Connected.
            if (this.state < 1 || this.state > 3) //sending as-is if not ready yet
            {
                if (engine.logLevel >= 9) log(9, "EVENT, (websocket) send as raw (" + getStateName(state) + ") " + Integer.toString(sendlen));
                if (state < 5) return sendlen;
                else return 0; //always return 0 on dead socket
            }

            if (this.state == 1)
            {
                // In run mode 1, a client sending non-HTTP data within 100 ms of creation blocks
                // this thread for 50 ms before framing.
                if (SipEngine.runMode==1 && !this.isServer && SystemClock.elapsedRealtime() - startTime < 100)
                {
                    String str=SipEngine.bytesToString(sendlen, readbuf);
                    if(str.indexOf("HTTP/")<0)
                    {
                        if (engine.logLevel >= 9) log(9, "EVENT, (websocket) not fully connected yet on send " + Integer.toString(sendlen));
                        SipEngine.sleep(50L);
                    }
                }
            }

            // The opcode follows what the peer sent. Before any frame has been received it comes
            // from webSocketType: -2 or lower is reloaded from the saved setting with default -1,
            // and any value other than 0 selects text.
            byte opcode = 2; //binary frame
            if (this.opcodeType > 0) opcode = 1; //text frame
            else if (this.opcodeType == 0) opcode = 2; //binary
            else {
                if(engine.webSocketType<=-2)
                    engine.webSocketType = engine.readIntSetting(-1,"oldwebsockettype");
                if(engine.webSocketType<=-2)
                    engine.webSocketType = -1;
                if (engine.webSocketType == 0) opcode = 2; //binary
                else opcode = 1; //text frame
            }
            byte[] temp;

            // With no data, a two-byte empty frame with no mask is written, for a client too.
            if (sendlen <= 0) {
                if (readbuf != null) {
                    readbuf[0] = (byte)(0x80 | opcode);
                    readbuf[1] = 0; // bit 0 = 0 = no masking. len=zero
                    return 2;
                }
                return 0;
            }

            int blen=sendlen;
            // Up to 125 bytes fit the 7-bit length. A server shifts the data by 2, while a client
            // masks it in place first and then shifts it by 6, so 100 client bytes become a
            // 106-byte frame.
            if(blen <= 125)
            {
                if(this.isServer)
                {
                    // Shifting by 2 frees bytes 0 and 1 for the header; arraycopy handles the
                    // overlap.
                    System.arraycopy(readbuf, 0, readbuf, 2, blen);
                    readbuf[0] = (byte)((opcode | 0x80));
                    readbuf[1] = (byte)(blen);
                    blen += 2;
                }
                else
                {
                    // Masking is applied before the shift, so the key index matches each payload
                    // byte's position in the final frame.
                    int index=0;
                    for (; index < blen; index++)
                    {
                        readbuf[index] = (byte)((readbuf[index] ^ maskKey[index & 0x03]));
                    }

                    // The six freed bytes take FIN plus opcode, the length with the mask bit set,
                    // and the four key bytes.
                    System.arraycopy(readbuf, 0, readbuf, 6, blen);
                    readbuf[0] = (byte)((opcode | 0x80));
                    readbuf[1] = (byte)((blen & 0xFF | 0x80)); // mask bit set
                    readbuf[2] = maskKey[0];
                    readbuf[3] = maskKey[1];
                    readbuf[4] = maskKey[2];
                    readbuf[5] = maskKey[3];

                    blen += 6;
                }
            }
            else if (blen <= 65535)
            {
                // 126 to 65535 bytes use the 16-bit form, written big-endian into bytes 2 and 3. A
                // server frame is 4 bytes longer, so 300 bytes become 304.
                if(this.isServer)
                {
                    System.arraycopy(readbuf, 0, readbuf, 4, blen);
                    readbuf[0] = (byte)((opcode | 0x80));
                    readbuf[1] = (byte)126;
                    temp = new byte[2];
                    ByteBuffer bb = ByteBuffer.wrap(temp);
                    bb.putShort((short)blen);
                    System.arraycopy(temp, 0, readbuf, 2, 2);
                    blen += 4;
                } else {
                    // Client data is masked in place the same way, then shifted by 8 to leave room
                    // for the length and key.
                    int index= 0;
                    for (; index < blen; index++)
                    {
                        readbuf[index] = (byte)((readbuf[index] ^ maskKey[index&0x03]));
                    }

                    System.arraycopy(readbuf, 0, readbuf, 8, blen);
                    readbuf[0] = (byte)((opcode | 0x80));
                    // 0xFE is the mask bit combined with the 126 length marker.
                    readbuf[1] = (byte)0xFE;
                    temp = new byte[2];
                    ByteBuffer bb = ByteBuffer.wrap(temp);
                    bb.putShort((short)blen);
                    System.arraycopy(temp, 0, readbuf, 2, 2);

                    readbuf[4] = maskKey[0];
                    readbuf[5] = maskKey[1];
                    readbuf[6] = maskKey[2];
                    readbuf[7] = maskKey[3];

                    blen += 8;
                }
            } else {
                // Lengths above 65535 would need the 64-bit form, which is not produced; the call
                // adds 10 errors and sends nothing.
                if(engine.logLevel >= 5) log(5, "WARNING, (websocket) invalid send length " + Integer.toString(blen));
                this.errorCount += 10;
                return 0;
            }

            return blen;
        }
        catch(Throwable e)
        {
            engine.logError(3, new StringBuilder("websocket.ParseSendData (").append(0).append(")").toString(), e);
        }
        // After an exception, 10 errors are added and nothing is sent.
        this.errorCount += 10;
        return  0;
    }


    public final String computeAcceptKey(String clientKey)
    {
        try
        {
            // An empty client key yields an empty accept value, which buildHandshakeResponse still
            // places in its reply.
            if(clientKey.length()<1) return "";
            // Appends the fixed GUID that the WebSocket handshake defines; the SHA-1 of the
            // combined string, Base64-encoded, is the value the client expects in the accept
            // header.
            clientKey += "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.reset();
            sha1.update(SipEngine.stringToBytes(clientKey));
            byte[] sha1Data = sha1.digest();
            // An empty digest, or any exception below, also yields the empty string.
            if(sha1Data==null || sha1Data.length<1) return "";
            return Base64Util.encodeToString(sha1Data.length, sha1Data);
        }
        catch(Throwable e)
        {
            StringBuilder buf=new StringBuilder("websocket.ParseReceived (").append(0).append(")");
            owner.logError(3, buf.toString(), e);
        }
        return "";
    }

}
