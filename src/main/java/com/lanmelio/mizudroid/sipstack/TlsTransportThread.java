package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * One instance owns one connection and runs one reader thread. Only startThreadedSend and
 * connectWebsocket (which checks isAlive first) call start(). A second start() on the same Thread
 * throws IllegalThreadStateException, which startThreadedSend turns into a false return.
 */
public final class TlsTransportThread extends Thread {

    /**
     * Shared by all instances and set after any successful connect; connectLoop checks it so the
     * recovery message goes out only if some earlier connection had succeeded.
     */
    public static boolean wasConnected;
    public int localPort = 0;
    public SSLSocket sslSocket = null;
    public SSLSocketFactory socketFactory = null;
    /**
     * getConnectStatus returns the values 1 and 2 as they are; 0 means not yet recorded, and
     * sendData, openSocket and connectLoop fill it from client.getAddressFamily.
     */
    public int connectStatus = 0;
    public SipEndpoint sipEndpoint = null;
    /**
     * Endpoint that receives media records. An endpoint replaces an existing one only when its
     * state is in 7..14.
     */
    public SipEndpoint rtpEndpoint = null;
    public CallManager dispatcher = null;
    public DialogState tlsSettings = null;
    public boolean connected = false;
    /**
     * Volatile because other threads set it to end run() and connectLoop. Both check it only
     * between blocking steps, so setting it does not interrupt a read already in progress.
     */
    public volatile boolean stopped = false;
    public SipEngine client = null;
    public InputStream input = null;
    public OutputStream output = null;
    /**
     * XOR key bytes for modes 6 and 7; a value below 1 means no key yet. connectLoop resets both
     * to 0, so each connection negotiates afresh. Because byte is signed, a derived key of 128 or
     * more wraps negative and still counts as unset.
     */
    public byte sendKey = 0;
    public byte recvKey = 0;
    /**
     * True until the key packet has been written on this connection; sendData writes it once,
     * before the first masked payload.
     */
    public boolean needsFirstPacket = true;
    /**
     * Set on any successful write or read. While it is false, send and read failures mark the
     * current host as failed.
     */
    public boolean hasSent = false;
    public String host = "";
    public int port = 1;
    /**
     * Address taken from the first connectLoop call with a port of 9 or more. It is used when
     * neither the request nor the current host/port supplies one.
     */
    public String fallbackHost = "";
    public int fallbackPort = 1;
    /**
     * Upper bound for a single read, a buffered message and an outgoing payload. The 10350-byte
     * buffers leave room for the terminator written at recvBuff[recvLength].
     */
    public final int maxRecordSize = 10000;
    public long lastRecvTime = 0L;
    public long lastSendTime = 0L;
    /**
     * Destination a caller asked for while the socket was unusable or pointed elsewhere. run()
     * treats a nonzero pendingPort that differs from port/host as a request to reconnect.
     */
    public String pendingHost = "";
    public int pendingPort = 0;
    /**
     * Method connectLoop used on the current attempt: 0 direct with NO_PROXY, 1 connectDefault, 2
     * explicit host, or -1. On success it is copied into proxyMode, so later connects reuse the
     * method that worked.
     */
    public int connectMode = -1;
    public int proxyMode = -1;
    public String tlsProtocol = "";
    /**
     * Protocol name of the last successful connect on this instance. Once set, it overrides every
     * other source, and the switching between TLS and TLSv1.2 on retries stops.
     */
    public String preferredProtocol = "";
    /**
     * When 2 or more, overrides client.transport in getTransportMode. connectWebsocket sets 3, the
     * proxy fallback in connectLoop sets 6, and parseIncoming may set 5.
     */
    public int forcedTransport = -1;
    public WebSocket webSocket = null;
    public String domainName = "";
    /**
     * Limits the "need connect" warnings to one per 5 s. connectWarnCount counts the mismatch
     * warnings that were logged; from 5 on, sendData accepts any destination on the current
     * socket.
     */
    public long lastWarnTime = 0L;
    public int connectWarnCount = 0;

    // parameters of the threaded init and send
    public String initHost = "";
    public String altHost = "";
    public int initPort = 0;
    /**
     * Copy of the payload for the thread's first send, allocated as psize + 256 bytes;
     * initDataLength holds the real length.
     */
    public byte[] initData = null;
    public int initDataLength = 0;
    public SipEndpoint initEndpoint = null;
    public boolean initFlag = false;
    public boolean sentOk = false;
    /**
     * Positive when the reader or sender finds the connection broken: 1 end of stream, 2 repeated
     * read timeouts, 3 read error, 5 send error, 6 socket not open, 7 WebSocket error. run()
     * reconnects while it is positive, and connectLoop clears it.
     */
    public int reconnectReason = -1;
    /**
     * Consecutive SO_TIMEOUT expiries; reset after each successful read.
     */
    public int readTimeoutCount = 0;

    /**
     * Collects received bytes until a whole message or record can be cut out; recvLength is the
     * filled length.
     */
    public final byte[] recvBuff = new byte[10350];
    public int recvLength = 0;
    /**
     * Holds the one message extracted by parseIncoming; currBuffLen is its length.
     */
    public final byte[] currBuff = new byte[10350];
    public int currBuffLen = 0;
    /**
     * Holds one marker-delimited record; records of 3000 bytes or more are never copied here.
     */
    public final byte[] recordBuff = new byte[3200];
    public long lastBufferTime = 0L;
    /**
     * Scratch target for client.decodeInto; the results are copied back into the source buffer.
     */
    public final byte[] decodeBuff = new byte[10350];

    /**
     * Creates the per-endpoint transport. Both endpoint fields start null, so a non-null ep
     * becomes both the SIP and the media endpoint. With a null ep the engine-wide call manager is
     * used, which needs SipEngine.instance to exist.
     */
    public TlsTransportThread(SipEndpoint ep) {
        setName("TTLSep");
        localPort = 0;
        if (ep != null) {
            if (sipEndpoint != ep) {
                sipEndpoint = ep;
            }
            if (rtpEndpoint == null || rtpEndpoint != ep && ep.state >= 7 && ep.state < 15) {
                rtpEndpoint = ep;
            }
        }
        dispatcher = ep != null ? ep.manager : SipEngine.instance.callManager;
        connected = false;
        stopped = false;
        client = dispatcher.engine;
        tlsSettings = client.userAgent;
        initConfig();
    }

    /**
     * Creates the main transport bound to a call manager; it has no endpoint until sendData
     * supplies one.
     */
    public TlsTransportThread(CallManager conn) {
        setName("TTLSmain");
        localPort = 0;
        dispatcher = conn;
        connected = false;
        stopped = false;
        client = conn.engine;
        tlsSettings = client.userAgent;
        initConfig();
    }

    /**
     * Each close has its own catch, so one failing close does not skip the others. Clearing the
     * references makes isSocketOpen report false. connected is left as it is; shutdown clears it.
     */
    public final void closeSocket() {
        try {
            if (input != null) {
                try {
                    input.close();
                } catch (final Throwable e) {
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (final Throwable e) {
                }
            }

            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (final Throwable e) {
                }
            }

            input = null;
            output = null;
            sslSocket = null;
        } catch (final Throwable e) {
        }
    }

    /**
     * Adopts askhost as the TLS domain only when no domain is known yet and askhost looks like a
     * name, then runs the full connect loop.
     */
    public final int connect(int askport, final String askhost) {
        if (domainName.length() < 1 && client.isDomainName(askhost)) {
            domainName = askhost;
        }
        return connectLoop(askport, askhost);
    }

    /**
     * A non-empty askdomain always replaces the known domain, so a caller can connect to an IP
     * address while the certificate is checked against a name.
     */
    public final int connectWithDomain(int askport, final String askip, final String askdomain) {
        if (askdomain.length() > 0) {
            domainName = askdomain;
        } else if (domainName.length() < 1 && client.isDomainName(askip)) {
            domainName = askip;
        }
        return connectLoop(askport, askip);
    }

    /**
     * Port 0 makes connectWebsocket wait for the WebSocket upgrade to finish before returning.
     */
    public final int connectWss(String ip) {
        return connectWebsocket(0, ip);
    }

    /**
     * If connectStatus is not 1 or 2, a value is derived from the first non-empty address, in this
     * order: pending host, current host, and (unless skipFallback) the fallback host and the
     * client's server address. Returns 0 when none of these exists.
     */
    public final int getConnectStatus(boolean skipFallback) {
        int status = connectStatus;
        if (status != 1 && status != 2) {
            if (pendingHost.length() > 0) {
                return client.getAddressFamily(0, pendingHost);
            }
            if (host.length() > 0) {
                return client.getAddressFamily(0, host);
            }
            if (!skipFallback && fallbackHost.length() > 0) {
                return client.getAddressFamily(0, fallbackHost);
            }
            if (!skipFallback && client.serverAddress.length() > 0) {
                return client.getAddressFamily(0, client.serverAddress);
            }
            return 0;
        }
        return status;
    }

    /**
     * Handles one read in four steps: detect and answer a key packet, unmask the data in modes 6
     * and 7, answer keepalives, and pass everything else to the stream or record parser. Its
     * replies are written straight to output from the reader thread.
     */
    public final void onReceive(int nread, byte[] buff) throws IOException {
        // This first check runs on the raw bytes before unmasking, so a key packet sent in the
        // clear is found while no receive key is set.
        if (nread > 6 && recvKey < 1 && client.detectKeyPacket(nread, buff) > 0) {
            if (getTransportMode() == 6 || getTransportMode() == 7) {
                if (client.detectKeyPacket(nread, buff) == 3) {
                    // The key is the first byte plus an offset. For example, buff[0] = 20 gives 27
                    // when recvKeyOffset is 0 or 1, and 29 with an offset of 9. Other detection
                    // results take buff[0] unchanged.
                    if (SipEngine.recvKeyOffset <= 1) {
                        recvKey = (byte) (buff[0] + 7);
                    } else {
                        recvKey = (byte) (buff[0] + SipEngine.recvKeyOffset);
                    }
                } else {
                    recvKey = buff[0];
                }

                client.log(5, "EVENT,reckk = " + Byte.toString(recvKey), false);
            }

            // Adopts the client's send key byte if this connection has none, so replies and later
            // sends are masked with it.
            if (sendKey < 1) {
                sendKey = client.sendKeyByte;
                client.log(5, "EVENT,sendk2 " + Byte.toString(sendKey), false);
            }

            // Answers with the client's own key packet, overwriting buff; the received key packet
            // itself never reaches the parsers.
            nread = client.buildKeyPacket(buff, client.sendKeyByte, false);
            output.write(buff, 0, nread);
            lastSendTime = SystemClock.elapsedRealtime();
            if (!client.isLoopback(host)) {
                client.lastRemoteSendTime = SystemClock.elapsedRealtime();
            }

            return;
        }

        // Unmasks in place once a receive key exists. This must happen before the marker and
        // keepalive checks below, which compare plain bytes.
        if (recvKey > 0 && (getTransportMode() == 6 || getTransportMode() == 7)) {
            for (int q = 0; q < nread; q++) {
                buff[q] ^= recvKey;
            }
        }

        // Reads starting with three zero bytes are discarded.
        if (buff[0] == 0 && buff[1] == 0 && buff[2] == 0) {
            return;
        }

        // Same key handling again, now on the unmasked bytes, to catch a key packet that arrived
        // masked.
        if (nread > 6 && recvKey < 1 && client.detectKeyPacket(nread, buff) > 0) {
            if (getTransportMode() == 6 || getTransportMode() == 7) {
                if (client.detectKeyPacket(nread, buff) == 3) {
                    if (SipEngine.recvKeyOffset <= 1) {
                        recvKey = (byte) (buff[0] + 7);
                    } else {
                        recvKey = (byte) (buff[0] + SipEngine.recvKeyOffset);
                    }
                } else {
                    recvKey = buff[0];
                }

                client.log(5, "EVENT,reckk2 = " + Byte.toString(recvKey), false);
            }

            if (sendKey < 1) {
                sendKey = client.sendKeyByte;
                client.log(5, "EVENT,sendk3 " + Byte.toString(sendKey), false);
            }

            nread = client.buildKeyPacket(buff, client.sendKeyByte, false);
            output.write(buff, 0, nread);
            lastSendTime = SystemClock.elapsedRealtime();
            if (!client.isLoopback(host)) {
                client.lastRemoteSendTime = SystemClock.elapsedRealtime();
            }

            return;
        } else if (nread == 11 && buff[4] == 32 && buff[5] == 13 && buff[6] == 10 && buff[0] == 68 && buff[1] == 97 && buff[2] == 54 && buff[3] == 65 && buff[7] == 68 && buff[8] == 97 && buff[9] == 54 && buff[10] == 65) {
            // keepalive
            byte[] buffer = SipEngine.stringToBytes("  \r\n");
            // Keepalives are answered with a short whitespace line and never reach the parsers;
            // each reply refreshes the send timestamps.
            output.write(buffer, 0, buffer.length);
            lastSendTime = SystemClock.elapsedRealtime();
            if (!client.isLoopback(host)) {
                client.lastRemoteSendTime = SystemClock.elapsedRealtime();
            }

            return;
        } else if (nread == 3 && (getTransportMode() == 6 || getTransportMode() == 7) && (buff[0] == 32 && buff[1] == 13 && buff[2] == 10)) {
            // keepalive
            byte[] buffer = SipEngine.stringToBytes("  \r\n");
            // Modes 6 and 7 only: a bare three-byte keepalive gets the same reply.
            output.write(buffer, 0, buffer.length);
            lastSendTime = SystemClock.elapsedRealtime();
            if (!client.isLoopback(host)) {
                client.lastRemoteSendTime = SystemClock.elapsedRealtime();
            }

            return;
        } else if (nread == 4 && (getTransportMode() == 6 || getTransportMode() == 7) && (buff[0] == 13 && buff[1] == 10 && buff[2] == 13 && buff[3] == 10)) {
            // keepalive
            byte[] buffer = SipEngine.stringToBytes("\r\n");
            // A double CRLF ping in modes 6 and 7 is answered with a single CRLF.
            output.write(buffer, 0, buffer.length);
            lastSendTime = SystemClock.elapsedRealtime();
            if (!client.isLoopback(host)) {
                client.lastRemoteSendTime = SystemClock.elapsedRealtime();
            }

            return;
        }

        // Modes below 5 carry SIP framed by Content-Length; modes 5 and up carry records separated
        // by markers.
        if (nread > 0) {
            if (getTransportMode() < 5) {
                recvBufferHandle(nread, buff);
            } else {
                innerParseReceived(nread, buff);
            }
        }
    }

    // stream transports: collects data and parses SIP messages by Content-Length
    private void recvBufferHandle(int nread, byte[] data) {
        // Reads of 10000 bytes or more are ignored without touching the buffer.
        if (nread < 1 || nread >= maxRecordSize) {
            return;
        }

        int oop = 1;
        try {
            // Bytes left from more than 8 s ago are dropped, so a partial message is never joined
            // to unrelated later data.
            if (SystemClock.elapsedRealtime() - lastBufferTime > 8000) {
                recvLength = 0;
            }

            lastBufferTime = SystemClock.elapsedRealtime();
            // If the new data would reach 10000 bytes, the old partial data is discarded rather
            // than overflowing. For example, 9500 buffered plus 600 new restarts at 0 and keeps
            // only the 600.
            if (recvLength + nread >= maxRecordSize) {
                recvLength = 0;
            }

            System.arraycopy(data, 0, recvBuff, recvLength, nread);
            recvLength += nread;
            // recvLength stays below 10000 here, so the terminator index fits the 10350-byte
            // array.
            recvBuff[recvLength] = 0;
            // Fewer than 20 bytes cannot hold a useful message, so parsing waits for more.
            if (recvLength < 20) {
                return;
            }

            long starttime;
            if (client.logLevel > 4) {
                starttime = SystemClock.elapsedRealtime();
            } else {
                starttime = 0;
            }

            oop = 6;
            int loops = 0;
            int tries = 0;
            int ret = 0;
            // Extracts messages one after another. Result 0 discards the buffer, 1 waits for more
            // data, and 2 or 3 means a message was taken and the rest may hold another. At most 60
            // rounds run per read.
            for (; loops < 60 && ++tries <= 80; loops++) {
                ret = parseIncoming();
                if (ret == 0) {
                    recvLength = 0;
                }
                if (ret < 2) {
                    break;
                }
            }

            // 51 or more rounds in a single read are treated as runaway parsing, and the buffer is
            // discarded.
            if (tries > 50) {
                client.log(4, "WARNING, (tls) recv too many loops", false);
                recvLength = 0;
            }

            if (client.logLevel > 4 && SystemClock.elapsedRealtime() - starttime > 180) {
                client.log(4, "WARNING, (tls) parsing time was "
                        + Long.toString(SystemClock.elapsedRealtime() - starttime)
                        + " msec for " + Integer.toString(nread) + " bytes in "
                        + Integer.toString(tries) + " loops, ret: " + Integer.toString(ret), false);
            }
        } catch (final Throwable e) {
            client.logException(2, "tls parse received" + Integer.toString(oop), e);
        }
    }

    // http transports: records are separated by the Da6A marker (or its masked form for rtp)
    private void innerParseReceived(int nread, final byte[] data) {
        try {
            // A read made up of the single byte 84 is ignored before any buffering.
            if (nread == 1 && data[0] == 84) {
                return;
            }

            if (client.logLevel > 5) {
                String tt = SipEngine.bytesToString(0, data, nread);
                client.log(6, "EVENT, tls rec " + Integer.toString(nread) + " (" + Integer.toString(recvLength) + ") bytes\r\n" + tt, false);
            }

            if (nread < 1 || nread >= maxRecordSize) {
                client.log(4, "WARNING, tls dropping 10 " + Integer.toString(nread), false);
                return;
            }

            // Same 8 s rule as the stream parser, except that a lastBufferTime of 0 (nothing
            // buffered yet) never counts as stale.
            if (SystemClock.elapsedRealtime() - lastBufferTime > 8000 && lastBufferTime != 0) {
                recvLength = 0;
            }

            lastBufferTime = SystemClock.elapsedRealtime();
            if (recvLength + nread >= maxRecordSize) {
                client.log(4, "WARNING, tls dropping 110 " + Integer.toString(nread) + " " + Integer.toString(recvLength), false);
                recvLength = 0;
            }

            // client.decodeInto takes the bytes already buffered plus the new read, and its result
            // becomes the buffered length. A result below 1 ends processing of this read.
            recvLength = client.decodeInto(recvLength, nread, recvBuff, data);
            if (recvLength < 1) {
                return;
            }

            // qpos marks where the current record starts and i scans for separators; the bytes
            // between two separators form one record.
            int i = 0;
            int qpos = 0;
            while (true) {
                // At the end of the data, the unterminated tail from qpos is moved to the front so
                // the next read can complete it. For example, 9 bytes holding a 3-byte record, a
                // 4-byte marker and "xy" leave recvLength = 2.
                if (i >= recvLength) {
                    if (recvLength >= qpos) {
                        System.arraycopy(recvBuff, qpos, recvBuff, 0, recvLength - qpos);
                        recvLength -= qpos;
                        return;
                    }
                    recvLength = 0;
                    return;
                }

                final byte b = recvBuff[i];
                // Two separators are accepted. One is the plain four-byte Da6A marker. The other
                // is six bytes long: its first byte is 46 or client.markerByte, and each of the
                // next four bytes equals byte i+1 XORed with one of the client's four masks.
                if ((b == 68 && recvBuff[i + 1] == 97 && recvBuff[i + 2] == 54 && recvBuff[i + 3] == 65)
                        || ((b == 46 || b == client.markerByte)
                        && recvBuff[i + 2] == (client.markerMask1 ^ recvBuff[i + 1])
                        && recvBuff[i + 3] == (client.markerMask2 ^ recvBuff[i + 1])
                        && recvBuff[i + 4] == (client.markerMask3 ^ recvBuff[i + 1])
                        && recvBuff[i + 5] == (recvBuff[i + 1] ^ client.markerMask4))) {
                    boolean rtp = b != 68;

                    final int msglen = i - qpos;
                    // Records of 2 to 2999 bytes are delivered. Shorter or longer ones are
                    // skipped, but the scan still moves past their separator.
                    if (msglen < 3000 && msglen > 1) {
                        // A leading byte of 103 flags a media record; that flag byte is stripped
                        // before the record is handed on.
                        if (recvBuff[qpos] == 103) {
                            System.arraycopy(recvBuff, qpos + 1, recordBuff, 0, msglen - 1);
                            handleRecord(recordBuff, msglen - 1, true);
                        } else {
                            System.arraycopy(recvBuff, qpos, recordBuff, 0, msglen);
                            handleRecord(recordBuff, msglen, false);
                        }
                    }

                    // Skips the separator (6 bytes for the masked form, 4 for the plain one). i is
                    // set to its last byte, so the i++ below lands where the next record begins.
                    if (rtp) {
                        qpos = i + 6;
                        i = i + 5;
                    } else {
                        qpos = i + 4;
                        i = i + 3;
                    }
                }

                i++;
            }
        } catch (Throwable e) {
            client.logException(2, "tls parse received " + Integer.toString(1), e);
        }
    }

    /**
     * Decodes one record and routes it: non-media records go to the call manager as SIP from
     * host:port, media records go to rtpEndpoint. packetdata is overwritten with the decoded
     * bytes.
     */
    public final void handleRecord(final byte[] packetdata, int packetlen, boolean isRTP) {
        int oop = 13;
        try {
            // blockTraffic values other than 0 and 2 drop incoming data, while sendData drops
            // outgoing data at 2 and above. So 1 blocks receiving only, 2 blocks sending only, and
            // 3 or more blocks both.
            if (client.blockTraffic > 0 && client.blockTraffic != 2) {
                if (client.logLevel >= 5) {
                    client.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test) " + Integer.toString(packetlen), false);
                }
                return;
            }

            int nread = client.decodeInto(0, packetlen, decodeBuff, packetdata);
            if (nread < 1) {
                return;
            }
            System.arraycopy(decodeBuff, 0, packetdata, 0, nread);

            if (!isRTP) {
                if (dispatcher != null) {
                    oop = 17;
                    client.firstPacketTime = 1L;
                    dispatcher.onPacketReceived(host, port, packetdata, nread, localPort, getTransportMode(), null, null, this, null);
                    // sentOk tells run() that traffic has flowed, which drives its thread-state
                    // changes.
                    sentOk = true;
                }
                return;
            }

            // Media arriving with no endpoint set is logged and dropped.
            if (rtpEndpoint == null) {
                oop = 16;
                if (client.logLevel >= 4) {
                    client.log(4, "ERROR, no lastrtpep found5", false);
                }
                return;
            }

            oop = 14;
            // Records starting with the bytes 67, 67, 58 are ignored, both here and after the
            // inner decode below.
            if (packetdata[0] == 67 && packetdata[1] == 67 && packetdata[2] == 58) {
                return;
            }

            // A record starting with 74, 85 carries a prefix that ends at the first byte 44. The
            // bytes after that byte are decoded a second time into packetdata and delivered;
            // without such a byte the record is dropped.
            if (packetdata[0] == 74 && packetdata[1] == 85) {
                for (int i = 2; i < nread; i++) {
                    if (packetdata[i] == 44) {
                        if (client.logLevel > 5) {
                            client.log(6, "EVENT, tls rtp rec8 " + Integer.toString(nread) + " bytes", false);
                        }

                        int len = nread - i - 1;
                        System.arraycopy(packetdata, i + 1, decodeBuff, 0, len);
                        int newsize = client.decodeInto(0, len, packetdata, decodeBuff);
                        if (packetdata[0] == 67 && packetdata[1] == 67 && packetdata[2] == 58) {
                            return;
                        }

                        rtpEndpoint.receiveRtp(host, port, packetdata, newsize, -1, null, false);
                        return;
                    }
                }
                return;
            }

            oop = 15;
            if (client.logLevel > 5) {
                client.log(6, "EVENT, tls rtp rec3 " + Integer.toString(nread) + " bytes", false);
            }

            // Any other media record is delivered as decoded.
            rtpEndpoint.receiveRtp(host, port, packetdata, nread, -1, null, false);
        } catch (Throwable ex) {
            client.logException(2, "tls parse received innerseconf " + Integer.toString(oop), ex);
        }
    }

    /**
     * Ready only when all of these hold: a local port was recorded, the connect finished, the
     * socket and both streams are open, and any WebSocket is in a state below 3.
     */
    public final boolean isReady() {
        if (localPort > 0 && connected && isSocketOpen()) {
            if (webSocket == null || webSocket.state < 3) {
                return true;
            }
        }
        return false;
    }

    public final boolean connectDefault(int count) {
        return openSocket(null, "", 0, count);
    }

    /**
     * In modes 6 and 7 a configured client.httpsPort replaces the given port. A failed send moves
     * client.sendFailState from 1 to 2 and leaves other values alone.
     */
    public final boolean sendText(final int pport, final String pip, final String pdata) {
        try {
            int port = (client.httpsPort > 0 && (getTransportMode() == 6 || getTransportMode() == 7)) ? client.httpsPort : pport;

            final byte[] t = SipEngine.stringToBytes(pdata);
            final boolean ret = sendData(pip, port, t, t.length, null, false);
            if (!ret && client.logLevel > 4) {
                client.log(5, "WARNING,tls send failed", false);
            }

            if (ret) {
                sentOk = true;
                return ret;
            }

            if (client.sendFailState == 1) {
                client.sendFailState = 2;
            }

            return ret;
        } catch (final Throwable e) {
            if (client.sendFailState == 1) {
                client.sendFailState = 2;
            }

            client.logError(3, "tls send string", e);
            return false;
        }
    }

    /**
     * Writes one payload to the current connection. When the connection cannot carry it, the
     * destination is recorded as pending and false is returned. When check is false, ports below 7
     * are replaced by the default, and in mode 5 a matching host alone is enough. Exceptions mark
     * the connection for reconnect instead of propagating.
     */
    public final boolean sendData(final String ppip, int pport, final byte[] pdata, int datalen, final SipEndpoint ep, boolean check) {
        String pip = ppip;
        int oop = 1;
        try {
            if (client.httpsPort > 0 && (getTransportMode() == 6 || getTransportMode() == 7)) {
                pport = client.httpsPort;
            }

            // Payloads must be 1..10000 bytes, non-null, and sent to a positive port.
            if (datalen < 1 || datalen > maxRecordSize || pdata == null || pport < 1) {
                client.log(3, "WARNING,invalid tls packet on send", false);
                return false;
            }

            // With blockTraffic at 2 or more the data is discarded, but true is returned.
            if (client.blockTraffic >= 2) {
                if (client.logLevel >= 5) {
                    client.log(5, "EVENT,dropp outgoing packet because blocknetwork", false);
                }
                return true;
            }

            // Bracketed IPv6 literals are unwrapped so they compare equal to host.
            pip = (ppip == null ? "" : ppip);
            if (pip.length() > 1 && pip.charAt(0) == '[') {
                pip = client.unwrap(pip, "[", "]");
            }

            // No usable connection: nothing is written. The destination becomes pending, so the
            // reader thread's next reconnect targets it.
            if (localPort < 1 || !connected || sslSocket == null) {
                oop = 2888;
                if (client.shuttingDown) {
                    return false;
                }

                if (lastWarnTime == 0 || SystemClock.elapsedRealtime() - lastWarnTime > 5000) {
                    lastWarnTime = SystemClock.elapsedRealtime();
                    client.log(3, "WARNING,tls need first connect from " + client.formatAddress(this.port, host)
                            + " to " + client.formatAddress(pport, pip)
                            + " because " + Integer.toString(localPort) + " "
                            + (connected ? "true" : "false"), false);
                }

                // Ports below 7 count as unset: they become 443 in mode 4 and 5061 otherwise.
                if (pport < 7 && !check) {
                    pport = getTransportMode() == 4 ? 443 : 5061;
                }

                if (pport > 0 && pip != null && pip.length() > 0) {
                    pendingHost = pip;
                    pendingPort = pport;
                }
                return false;
            }

            if (pport > 0 && pip != null && pip.length() > 0) {
                // The current socket carries data for another destination only in these cases:
                // after five mismatch warnings, when the client allows any address, for an exact
                // host and port match, in mode 5 for a host match when check is false, in mode 7,
                // or whenever getWebsocketState is nonzero.
                if (connectWarnCount >= 5 || client.allowAnyAddress
                        || (pport == this.port && pip.equals(host))
                        || (getTransportMode() == 5 && !check && pip.equals(host))
                        || getTransportMode() == 7 || getWebsocketState() != 0) {
                    if (client.logLevel >= 10 && getTransportMode() != 5 && getTransportMode() != 7
                            && getWebsocketState() == 0 && !check && (pport != this.port || !pip.equals(host))) {
                        client.log(10, "EVENT,(warn) tls should connect from " + client.formatAddress(this.port, host)
                                + " to " + client.formatAddress(pport, pip) + " old addr: " + pip
                                + ", old port: " + Integer.toString(pport) + " " + Integer.toString(connectWarnCount)
                                + " " + (client.allowAnyAddress ? "true" : "false"), false);
                    }
                } else {
                    oop = 2;
                    if (lastWarnTime == 0 || SystemClock.elapsedRealtime() - lastWarnTime > 5000) {
                        // The count rises at most once per 5 s, so reaching 5 takes at least 20 s
                        // of mismatched sends.
                        connectWarnCount++;
                        lastWarnTime = SystemClock.elapsedRealtime();
                        client.log(3, "WARNING,tls need to connect from " + client.formatAddress(this.port, host)
                                + " to " + client.formatAddress(pport, pip)
                                + "(old addr: " + pip + ", old port: " + Integer.toString(pport), false);
                    }

                    // A pending destination that differs from host/port makes run() reconnect on
                    // its next pass.
                    pendingHost = pip;
                    pendingPort = pport;
                    return false;
                }
            }

            oop = 3;
            // The caller's endpoint becomes the SIP endpoint. It also becomes the media endpoint
            // if none is set or if its state is in 7..14.
            if (ep != null) {
                if (sipEndpoint != ep) {
                    sipEndpoint = ep;
                }
                if (rtpEndpoint != null) {
                    if (rtpEndpoint != ep && (ep.state >= 7 && ep.state < 15)) {
                        rtpEndpoint = ep;
                    }
                } else {
                    rtpEndpoint = ep;
                }
            }

            // In modes 6 and 7 with scrambling on, the key packet goes out once per connection
            // before the first payload, and the payload is then XORed with sendKey. The XOR works
            // in place, so pdata no longer holds the plain bytes after this call.
            if ((getTransportMode() == 6 || getTransportMode() == 7) && SipEngine.scrambleLevel >= 1) {
                if (sendKey < 1) {
                    sendKey = client.sendKeyByte;
                    client.log(5, "EVENT,sendk0 " + Integer.toString(sendKey), false);
                }

                if (needsFirstPacket) {
                    needsFirstPacket = false;
                    byte[] buffer = new byte[1024];
                    int keyLength = client.buildKeyPacket(buffer, client.sendKeyByte, false);
                    client.log(5, "EVENT,tls send first packet " + Integer.toString(keyLength), false);
                    output.write(buffer, 0, keyLength);
                    hasSent = true;
                    output.flush();
                    lastSendTime = SystemClock.elapsedRealtime();
                    if (!client.isLoopback(pip)) {
                        client.lastRemoteSendTime = SystemClock.elapsedRealtime();
                    }
                    SipEngine.sleep(0L);
                    SipEngine.sleep(1L);
                }

                for (int i = 0; i < datalen; i++) {
                    pdata[i] ^= sendKey;
                }
            }

            // With a WebSocket attached, the payload is copied into its 11024-byte unusedBytes
            // buffer and framed there by prepareSend; the frame length that prepareSend returns is
            // what gets written.
            if (webSocket != null) {
                oop = 9;
                if (client.logLevel >= 11) {
                    client.log(11, "EVENT, tls send on websocket a " + Integer.toString(datalen), false);
                }

                if (webSocket.unusedBytes == null) {
                    webSocket.unusedBytes = new byte[11024];
                }

                // Payloads under 10000 bytes go in one frame; a prepareSend result of 0 or less
                // fails the send.
                if (datalen < 10000) {
                    oop = 10;
                    System.arraycopy(pdata, 0, webSocket.unusedBytes, 0, datalen);
                    oop = 11;
                    int ret = webSocket.prepareSend(datalen, webSocket.unusedBytes);
                    if (ret > 0) {
                        oop = 13;
                        if (client.logLevel >= 11) {
                            client.log(11, "EVENT, tls send on websocket b " + Integer.toString(datalen) + " " + Integer.toString(ret), false);
                        }

                        oop = 208;
                        output.write(webSocket.unusedBytes, 0, ret);
                        return true;
                    }

                    oop = 12;
                    if (client.logLevel >= 5) {
                        client.log(5, "WARNING, (websocket) tls sent size ret " + Integer.toString(ret), false);
                    }
                    return false;
                }

                // larger packets are sent in chunks
                int sendofs = 0;
                // datalen is at most 10000 after validation, so only a 10000-byte payload reaches
                // this path. It goes out as two frames, of 9000 and 1000 bytes.
                for (int i = 0; i < 999 && datalen >= 1; i++) {
                    int sendperstep = 9000;
                    if (sendperstep > datalen) {
                        sendperstep = datalen;
                    }
                    datalen -= sendperstep;
                    oop = 202;
                    System.arraycopy(pdata, sendofs, webSocket.unusedBytes, 0, sendperstep);
                    sendofs += sendperstep;
                    oop = 204;
                    int ret = webSocket.prepareSend(sendperstep, webSocket.unusedBytes);
                    if (ret <= 0) {
                        oop = 205;
                        if (client.logLevel >= 5) {
                            client.log(5, "WARNING, (websocket) tls send size ret " + Integer.toString(ret), false);
                        }
                        return false;
                    }

                    oop = 206;
                    if (client.logLevel >= 11) {
                        client.log(11, "EVENT, tls send on websocket c " + Integer.toString(sendperstep) + " " + Integer.toString(ret), false);
                    }

                    oop = 207;
                    output.write(webSocket.unusedBytes, 0, ret);
                }

                return true;
            }

            oop = 14;
            // Plain path: the payload goes straight to the TLS stream.
            output.write(pdata, 0, datalen);
            oop = 15;
            hasSent = true;
            // connectStatus is filled from the destination on the first send, while it is still 0.
            if (connectStatus == 0) {
                connectStatus = client.getAddressFamily(connectStatus, pip);
            }

            lastSendTime = SystemClock.elapsedRealtime();
            if (!client.isLoopback(pip)) {
                client.lastRemoteSendTime = SystemClock.elapsedRealtime();
            }

            if (client.logLevel > 7) {
                client.log(8, "EVENT,tls write " + Integer.toString(datalen), false);
            }

            return true;
        } catch (Throwable e) {
            client.logException(2, "tls send buff (" + Integer.toString(datalen) + ") to " + client.formatAddress(pport, pip)
                    + "  " + Integer.toString(oop), e);

            // Reason 5 makes run() reconnect on its next check.
            reconnectReason = 5;
            client.lastNetworkErrorTime = SystemClock.elapsedRealtime();
            // If nothing was ever sent or received on this connection and the failing target is
            // the current host, that host is marked failed.
            if (!hasSent && pip.equalsIgnoreCase(host)) {
                client.markAddressFailed(host);
            }

            if (client.sendFailState == 1) {
                client.sendFailState = 2;
            }

            String err;
            if (e.getMessage() != null) {
                err = e.getMessage();
            } else {
                err = "";
            }

            // The error text decides what follows. "Network is unreachable" raises
            // client.networkUnreachable to 1. A permission-denied message on SDK 26 or later sets
            // permissionErrorDetected, but only when the connection type is not 2 and the network
            // is not restricted.
            if (!err.contains("etwork is unreachable") && !err.contains("ENETUNREACH")) {
                if (!SipEngine.permissionErrorDetected && SipEngine.sdkVersion >= 26
                        && (err.contains("peration not permitte") || err.contains("EPERM"))
                        && client.getConnectionType() != 2 && !client.isNetworkRestricted()) {
                    SipEngine.permissionErrorDetected = true;
                }
            } else if (client.networkUnreachable < 1) {
                client.networkUnreachable = 1;
            }

            try {
                // Unless the client is shutting down, it is told the connection was lost, and the
                // current host/port become pending so the reader reconnects to the same address.
                if (!client.shuttingDown) {
                    client.log(4, "WARNING, tls need reconnect because cannot send", false);
                    client.onConnectionLost(false);
                    pendingHost = host;
                    pendingPort = port;
                }
            } catch (final Throwable ex) {
                client.logError(2, "tls reconnect", ex);
            }

            return false;
        }
    }

    /**
     * Stores a connect-and-send request and starts this thread; run() carries it out through
     * checkThreadedInit. Returns true once the thread has started, not when the data is sent. A
     * psize of 0 leaves initData unset, so the thread only connects.
     */
    public final boolean startThreadedSend(String pip, int pport, final byte[] pdata, int psize, final SipEndpoint ep, boolean check, int timeout, String altip) {
        try {
            initHost = pip;
            initPort = pport;
            altHost = altip;
            if (psize > 0) {
                initData = new byte[psize + 256];
                System.arraycopy(pdata, 0, initData, 0, psize);
                initDataLength = psize;
            }

            initEndpoint = ep;
            initFlag = check;
            start();
            return true;
        } catch (final Throwable e) {
            client.logError(2, "tls InitStartAndSend", e);
            return false;
        }
    }

    /**
     * With NO_PROXY and a verify level below 4, this yields the same unconnected socket as
     * connectDefault.
     */
    public final boolean connectViaProxy(Proxy proxy, int count) {
        return openSocket(proxy, "", 0, count);
    }

    /**
     * Creates sslSocket for askhost, or for host when askhost is empty. The socket factory comes
     * from the first of these that works: the client's SSLContext, a context built here for the
     * chosen protocol name, or the platform default. Returns false when creating, connecting,
     * validating or handshaking throws; certificate and socket-option errors are only logged.
     */
    public final boolean openSocket(Proxy proxy, String askhost, int askport, int count) {
        int oop = 1;
        try {
            // The previous socket is closed and the factory rebuilt on every call, so settings
            // changed between retries take effect.
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Throwable e) {
                }
            }
            sslSocket = null;
            socketFactory = null;

            oop = 2;
            String ip = (askhost == null ? "" : askhost);
            if (ip.length() > 1 && ip.charAt(0) == '[') {
                ip = client.unwrap(ip, "[", "]");
            }

            // Without a usable host or a positive port, the current host and port are used; for
            // example, openSocket(null, "", 0, n) targets host:port.
            int port = askport;
            if (ip.length() < 1 || port < 1) {
                oop = 3;
                ip = host;
                port = this.port;
            }

            if (client.logLevel >= 5) {
                client.log(5, "EVENT, TLS connect to " + client.formatAddress(port, ip) + " " + domainName, false);
            }

            oop = 5;
            KeyManager[] keyManagers = null;
            // If a client certificate is configured, its key store is loaded so the TLS context
            // can present it. The type falls back to the platform default type, and to pkcs12 when
            // that is empty. A load error is logged and the connect goes ahead without a client
            // certificate.
            if (client.clientCertPath.length() > 0) {
                oop = 411;
                try {
                    if (client.clientCertType.length() < 1) {
                        oop = 4111;
                        client.clientCertType = KeyStore.getDefaultType();
                        if (client.clientCertType.length() < 1) {
                            client.clientCertType = "pkcs12";
                        }
                    }
                    oop = 4112;
                    KeyStore keyStore = KeyStore.getInstance(client.clientCertType);
                    oop = 412;
                    try (FileInputStream certStream = new FileInputStream(client.clientCertPath)) {
                        keyStore.load(certStream, client.clientCertPassword.toCharArray());
                    }
                    oop = 413;
                    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    oop = 414;
                    factory.init(keyStore, client.clientCertPassword.toCharArray());
                    oop = 415;
                    keyManagers = factory.getKeyManagers();
                } catch (Throwable e) {
                    client.logException(5, "Cannot load specified TLS client certificate (" + SipEngine.intToString(oop) + ")", e);
                    socketFactory = null;
                }
            }

            oop = 416;
            // At levels below 2, the client's trusted certificates are installed before its own
            // SSLContext is used.
            if (client.sslContext != null) {
                try {
                    if (client.tlsVerifyLevel < 2) {
                        client.installTrustedCerts();
                    }
                    oop = 417;
                    socketFactory = client.sslContext.getSocketFactory();
                    oop = 416;
                } catch (Throwable e) {
                    client.logException(5, "SSLInstallTrustedCert0", e);
                    socketFactory = null;
                }
            }

            // At level 3 and above no local context is built here, and only the fallbacks below
            // remain.
            if (socketFactory == null && client.tlsVerifyLevel < 3) {
                oop = 419;
                try {
                    client.installTrustedCerts();
                    TrustManager[] managers = null;

                    oop = 420;
                    try {
                        // The last successful protocol is loaded from settings once per client. A
                        // stored value of one character fails the length test below and never
                        // becomes a protocol name.
                        if (client.successfulTlsVersion.length() < 1) {
                            client.successfulTlsVersion = client.getSetting("succtlsversion", "-", true);
                        }
                        // Protocol order: this instance's last successful protocol, then the
                        // configured version, then the client-wide successful one, then the
                        // current tlsProtocol, and finally TLS.
                        if (preferredProtocol.length() > 0) {
                            tlsProtocol = preferredProtocol;
                        } else if (client.tlsVersion.length() > 0) {
                            tlsProtocol = client.tlsVersion;
                        } else if (client.successfulTlsVersion.length() > 1) {
                            tlsProtocol = client.successfulTlsVersion;
                        } else if (tlsProtocol.length() < 1) {
                            tlsProtocol = "TLS";
                        }
                        SSLContext context = SSLContext.getInstance(tlsProtocol);
                        // A null trust manager array makes SSLContext use its default trust
                        // managers; keyManagers is null when no client certificate loaded.
                        context.init(keyManagers, managers, new SecureRandom());
                        socketFactory = context.getSocketFactory();
                    } catch (Throwable e) {
                        client.logException(5, "SSLInstallTrustedCert1", e);
                        socketFactory = null;
                    }

                    // If that fails, the other of TLS and TLSv1.2 is tried once.
                    if (socketFactory == null && (client.tlsVerifyLevel < 3 || client.tlsVersion.length() < 1)) {
                        try {
                            if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                                tlsProtocol = "TLS";
                            } else {
                                tlsProtocol = "TLSv1.2";
                            }
                            SSLContext context = SSLContext.getInstance(tlsProtocol);
                            context.init(keyManagers, managers, null);
                            socketFactory = context.getSocketFactory();
                        } catch (Throwable e) {
                            client.logException(5, "SSLInstallTrustedCert1b", e);
                            socketFactory = null;
                        }
                    }
                } catch (Throwable e) {
                    try {
                        client.logException(5, "SSLInstallTrustedCert2", e);
                    } catch (Throwable e2) {
                        client.logException(3, "InitTLSSocket (" + oop + ")", e2);
                        return false;
                    }
                }
            }

            oop = 10;
            // Reached when every earlier attempt left no factory. With an explicit version and a
            // level below 3, the same protocol attempts repeat. If those fail and a client
            // certificate was loaded, a plain TLS context without the certificate is tried.
            if (socketFactory == null) {
                if (client.tlsVersion.length() > 0 && client.tlsVerifyLevel < 3) {
                    try {
                        if (client.successfulTlsVersion.length() < 1) {
                            client.successfulTlsVersion = client.getSetting("succtlsversion", "-", true);
                        }
                        if (preferredProtocol.length() > 0) {
                            tlsProtocol = preferredProtocol;
                        } else if (client.tlsVersion.length() > 0) {
                            tlsProtocol = client.tlsVersion;
                        } else if (client.successfulTlsVersion.length() > 1) {
                            tlsProtocol = client.successfulTlsVersion;
                        } else if (tlsProtocol.length() < 1) {
                            tlsProtocol = "TLS";
                        }
                        SSLContext context = SSLContext.getInstance(tlsProtocol);
                        context.init(keyManagers, null, new SecureRandom());
                        socketFactory = context.getSocketFactory();
                    } catch (Throwable e) {
                        socketFactory = null;
                        client.logException(5, "SSLInstallTrustedCert2x1", e);
                    }

                    if (socketFactory == null) {
                        try {
                            if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                                tlsProtocol = "TLS";
                            } else {
                                tlsProtocol = "TLSv1.2";
                            }
                            SSLContext context = SSLContext.getInstance(tlsProtocol);
                            context.init(keyManagers, null, null);
                            socketFactory = context.getSocketFactory();
                        } catch (Throwable e) {
                            socketFactory = null;
                            client.logException(5, "SSLInstallTrustedCert2x2", e);
                        }
                    }

                    if (socketFactory == null && keyManagers != null && client.tlsVerifyLevel < 3) {
                        try {
                            SSLContext context = SSLContext.getInstance("TLS");
                            context.init(null, null, null);
                            socketFactory = context.getSocketFactory();
                        } catch (Throwable e) {
                            socketFactory = null;
                            client.logException(5, "SSLInstallTrustedCert2x3", e);
                        }
                    }
                }

                // SSLSocketFactory.getDefault() is the final fallback for the factory.
                if (socketFactory == null) {
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }
            }

            oop = 11;
            Socket plainSocket = null;
            // Below level 4 and without a proxy, the factory's unconnected socket is kept, and
            // connectLoop connects it. Level 4 or a real proxy first connects a plain socket, then
            // layers TLS over it with an explicit name used for verification.
            if (client.tlsVerifyLevel < 4 && (proxy == null || proxy == Proxy.NO_PROXY)) {
                // unconnected socket, the caller connects it
                oop = 1111;
                sslSocket = (SSLSocket) socketFactory.createSocket();
            } else {
                oop = 1112;
                String verifyHost;
                int verifyPort;
                if (proxy != null && proxy != Proxy.NO_PROXY) {
                    client.log(5, "EVENT, TLS using proxy for " + client.formatAddress(port, ip), false);
                    oop = 1113;
                    plainSocket = new Socket(proxy);
                    oop = 1114;
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    verifyHost = ip;
                    verifyPort = port;
                    if (address == null) {
                        oop = 1115;
                    } else {
                        // the certificate is the target's, the proxy only relays the connection
                        oop = 1116;
                    }
                } else {
                    client.log(5, "EVENT, TLS using domain validation for " + client.formatAddress(port, ip) + " (" + domainName + ")", false);
                    plainSocket = new Socket();
                    verifyHost = ip;
                    verifyPort = port;
                    // For an IP target, the known domain is used as the verification name. If that
                    // is also an IP not recognised by client.isKnownHost, the server domain is
                    // used instead, and if even that is an IP, the target IP stays.
                    if (client.isIpAddress(ip)) {
                        verifyHost = domainName.length() > 0 ? domainName : ip;
                        if (client.isIpAddress(verifyHost) && !client.isKnownHost(verifyHost)) {
                            verifyHost = client.getServerDomain(443);
                            if (client.isIpAddress(verifyHost)) {
                                verifyHost = ip;
                            }
                        }
                    }
                }

                int timeout = client.connectTimeout;
                if (timeout < 100) {
                    int speed = client.getNetworkSpeed();
                    // Without a configured timeout of 100 ms or more, the base comes from network
                    // speed: 12000 ms for speed 2, 8000 for negative values, 6000 for 0 or 1, and
                    // 9000 above 2.
                    timeout = speed == 2 ? 12000 : speed < 0 ? 8000 : speed >= 0 && speed <= 2 && speed != 2 ? 6000 : 9000;
                    // The base is cut to a third on the worker thread, or on the main thread when
                    // count exceeds 1 and calls are connected. Otherwise it is halved in most
                    // cases; it stays whole only for count 0 off both threads, and then only when
                    // not on a mobile network or when ip is private. For example, speed 1 and
                    // count 2 off those threads gives 3000 ms.
                    if ((count <= 1 || dispatcher == null || dispatcher.getConnectedCallCount() <= 0
                            || SipEngine.mainThreadId != Thread.currentThread().getId() || SipEngine.mainThreadId == 0L)
                            && (client.workerThreadId != Thread.currentThread().getId() || client.workerThreadId == 0L)) {
                        if (count > 0) {
                            timeout /= 2;
                        } else if (SipEngine.mainThreadId == Thread.currentThread().getId() && SipEngine.mainThreadId != 0L
                                || client.workerThreadId == Thread.currentThread().getId() && client.workerThreadId != 0L) {
                            timeout /= 2;
                        } else if (client.isMobileNetwork() && !client.isPrivateAddress(ip)) {
                            timeout /= 2;
                        }
                    } else {
                        timeout /= 3;
                    }
                }

                // Through a proxy, Socket(proxy) routes this connect via the proxy, while the
                // address given is still the target.
                plainSocket.connect(new InetSocketAddress(ip, port), timeout);
                // autoClose = true means closing sslSocket also closes plainSocket.
                sslSocket = (SSLSocket) socketFactory.createSocket(plainSocket, verifyHost, verifyPort, true);
            }

            // Level 4 turns on HTTPS-style hostname checking through SSLParameters, reached by
            // reflection. If that fails, both sockets are closed and the connect fails instead of
            // going ahead without the check.
            if (client.tlsVerifyLevel >= 4) {
                try {
                    client.log(5, "EVENT, domain validation init", false);
                    Class<?> paramsClass = Class.forName("javax.net.ssl.SSLParameters");
                    Object params = paramsClass.newInstance();
                    paramsClass.getDeclaredMethod("setEndpointIdentificationAlgorithm", String.class).invoke(params, "HTTPS");
                    Class<?> socketClass = Class.forName("javax.net.ssl.SSLSocket");
                    socketClass.getDeclaredMethod("setSSLParameters", paramsClass).invoke(sslSocket, params);
                    client.log(5, "EVENT, domain validation successfully set", false);
                } catch (Throwable e) {
                    oop = 3427;
                    client.logException(3, "tlssetdomainverify (" + SipEngine.intToString(3427) + ")", e);
                    try {
                        sslSocket.close();
                    } catch (Throwable e2) {
                    }
                    if (plainSocket != null) {
                        try {
                            plainSocket.close();
                        } catch (Throwable e2) {
                        }
                    }
                    return false;
                }
            }

            int step = 51141;
            try {
                // A failure in any of these option calls is logged with the step reached, and the
                // connect continues with the options already set.
                sslSocket.setUseClientMode(true);
                step = 51142;
                sslSocket.setNeedClientAuth(false);
                step = 51143;
                sslSocket.setWantClientAuth(false);
                step = 51144;
                sslSocket.setEnableSessionCreation(true);
                step = 51145;
                if (getTransportMode() >= 5) {
                    // In modes 5 and up with randomSocketOptions set, client.configureSocket is
                    // skipped whenever randomInt(0, 100) returns 15 or less.
                    if (!client.randomSocketOptions || client.randomInt(0, 100) > 15) {
                        client.configureSocket(sslSocket, true);
                    }
                } else {
                    client.configureSocket(sslSocket, false);
                }
                step = 51148;
                if (client.tcpNoDelay != 0) {
                    step = 51149;
                    sslSocket.setTcpNoDelay(true);
                }
                step = 51150;
                // A 60 s read timeout makes blocked reads in run() throw SocketTimeoutException;
                // six in a row, about 6 minutes of silence, trigger a reconnect.
                sslSocket.setSoTimeout(60000);
                step = 51151;
                int stype;
                if (isHttpTransport()) {
                    stype = 3;
                } else {
                    stype = 1;
                }
                if (client.getSocketBufferSize(1, stype, false) > 0) {
                    int bufferSize = client.getSocketBufferSize(1, stype, false);
                    sslSocket.setReceiveBufferSize(bufferSize);
                    sslSocket.setSendBufferSize(client.getSocketBufferSize(1, stype, true));
                }
            } catch (Throwable e) {
                oop = step;
                client.logException(3, "tlssetparams (" + SipEngine.intToString(oop) + ")", e);
            }

            oop = 51190;
            // Only a socket that is already connected (proxy or verification path) is handshaken
            // here. The unconnected one is connected by connectLoop, and its handshake starts at
            // getSession or at the first use of a stream.
            if (sslSocket.isConnected()) {
                oop = 51191;
                sslSocket.startHandshake();
            }
            oop = 12;
            connectStatus = client.getAddressFamily(connectStatus, ip);
            return true;
        } catch (Throwable e) {
            client.logException(3, "InitTLSSocket (" + oop + ")", e);
            return false;
        }
    }

    /**
     * Drops the current connection and makes up to 30 attempts to open a new one, returning the
     * local port on success or -1. Each attempt builds the socket with one of three methods,
     * chosen by retry number and proxy settings. A method that succeeds is remembered in proxyMode
     * for later calls.
     */
    public final int connectLoop(int askport, final String askip) {
        // shutdown() clears connected and any WebSocket, so a WebSocket must be attached again
        // after this returns, as connectWebsocket does.
        shutdown();

        // In modes 6 and 7 a configured client.httpsPort overrides the requested port.
        if (client.httpsPort > 0 && (getTransportMode() == 6 || getTransportMode() == 7)) {
            askport = client.httpsPort;
        }

        // Records the time of the first connect attempt once; receiving a SIP packet sets this
        // field to 1.
        if (client.firstPacketTime == 0L) {
            client.firstPacketTime = SipEngine.nowMillis();
        }

        String ip = (askip == null ? "" : askip);
        if (domainName.length() < 1 && client.isDomainName(ip)) {
            domainName = ip;
        }

        if (ip.length() > 1 && ip.charAt(0) == '[') {
            ip = client.unwrap(ip, "[", "]");
        }

        // Address order: the arguments, then the current host/port, then the fallback. The result
        // becomes the new current host/port.
        if (askport < 1) {
            askport = this.port;
        }

        if (ip.length() < 1) {
            ip = this.host;
        }

        int port = askport < 1 ? fallbackPort : askport;

        if (ip.length() < 1) {
            ip = fallbackHost;
        }

        this.host = ip;
        this.port = port;

        if (!hasSent && connected) {
            String newhost = client.getAlternativeAddress(ip);
            if (newhost.length() > 0) {
                client.log(3, "EVENT,change connect ip from " + ip + " to " + newhost, false);
                ip = newhost;
            }
        }

        // the fallback address is only set on a new connect
        if (fallbackPort < 9) {
            // fallbackPort starts at 1, so the first connect with a port of 9 or more fixes the
            // fallback; port 5061, for example, then stays the fallback for good.
            fallbackHost = ip;
            fallbackPort = port;
        }

        // Resets per-connection state: pending target, both XOR keys and the key packet flag.
        pendingPort = 0;
        sendKey = 0;
        recvKey = 0;
        needsFirstPacket = true;
        // A positive reconnectReason on entry marks this as a reconnect, which later allows the
        // recovery message.
        boolean reconnect = reconnectReason > 0;
        reconnectReason = 0;

        String resolvedHost = this.host;
        int resolvedPort = this.port;
        // Mode 7 connects to the HTTP proxy taken from client.httpProxyHost/Port or from host, and
        // falls back to host:port when no proxy address is found.
        if (getTransportMode() == 7) {
            resolvedHost = client.getHostPart(this.host, client.httpProxyHost);
            resolvedPort = client.extractPort(client.httpProxyPort, 0, this.host);
            if (resolvedPort < 1 || resolvedHost.length() < 1) {
                resolvedHost = this.host;
                resolvedPort = this.port;
            }
        }

        int retry = 0;
        int proxymode = 0;
        // step goes from 0 to 58 in steps of 2, giving 30 attempts with retry counting 1..30.
        for (int step = 0; step < 60; step += 2) {
            retry++;
            int oop = 104;
            try {
                if (stopped) {
                    break;
                }

                // On even retries, if nothing was ever sent or received, an alternative address
                // for the host is tried.
                if (!hasSent && retry > 1 && retry % 2 == 0) {
                    String newhost = client.getAlternativeAddress(resolvedHost);
                    if (newhost.length() > 0) {
                        resolvedHost = newhost;
                    }
                }

                // Every third retry switches between TLS and TLSv1.2. This is skipped once a
                // protocol has succeeded, and when verification is level 3 or above with an
                // explicit version.
                if (preferredProtocol.length() < 1 && retry > 1 && retry % 3 == 0) {
                    if (client.tlsVerifyLevel < 3 || client.tlsVersion.length() < 1) {
                        if (tlsProtocol.equalsIgnoreCase("TLSv1.2")) {
                            tlsProtocol = "TLS";
                        } else {
                            tlsProtocol = "TLSv1.2";
                        }
                    }
                }

                // Mode 7 gives up on the proxy at retry 3: the client and this instance switch to
                // mode 6 and connect directly from then on.
                if (getTransportMode() == 7 && retry == 3) {
                    oop = 105;
                    client.log(3, "EVENT,tls proxy switch to direct tls", false);
                    client.transport = 6;
                    forcedTransport = 6;
                    resolvedHost = this.host;
                    resolvedPort = this.port;
                }

                oop = 106;
                // Each attempt begins by closing whatever the previous one left open.
                closeSocket();

                // Ports below 7 count as unset and become 443 in mode 4, otherwise 5061.
                if (resolvedPort < 7) {
                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,auto set tls port to def", false);
                    }
                    resolvedPort = getTransportMode() == 4 ? 443 : 5061;
                }

                if (client.logLevel >= 5) {
                    client.log(3, "EVENT,tls connecting to " + client.formatAddress(resolvedPort, resolvedHost) + " "
                            + domainName + " from " + SipEngine.intToString(0) + " (retry: "
                            + SipEngine.intToString(retry)
                            + ", allowmultiple: " + SipEngine.intToString(client.allowMultiple)
                            + ")", false);
                }

                oop = 107;
                connectMode = -1;
                boolean success;
                // connection method fallbacks
                if (proxyMode == 0) {
                    // A method remembered from an earlier success is used on every retry.
                    proxymode = 51;
                    success = connectViaProxy(Proxy.NO_PROXY, retry);
                } else if (proxyMode == 1) {
                    proxymode = 52;
                    success = connectDefault(retry);
                } else if (proxyMode == 2) {
                    proxymode = 53;
                    success = connectHost(resolvedPort, retry, resolvedHost);
                } else if (getTransportMode() == 7 && retry % 2 == 0) {
                    // In mode 7, even retries try a direct socket.
                    proxymode = 1;
                    success = connectViaProxy(Proxy.NO_PROXY, retry);
                    connectMode = 0;
                } else if (!client.useProxy && client.proxyAddress.length() <= 0 && client.proxy == null) {
                    if (!client.proxyPreferred && retry < 2) {
                        proxymode = 14;
                        success = connectViaProxy(Proxy.NO_PROXY, retry);
                        connectMode = 0;
                    } else if (retry == 3) {
                        proxymode = 15;
                        success = connectViaProxy(Proxy.NO_PROXY, retry);
                        connectMode = 0;
                    } else if (retry >= 5 && retry <= 10 || retry >= 13) {
                        if (retry > 14 && retry < 17) {
                            proxymode = 17;
                            success = connectHost(resolvedPort, retry, resolvedHost);
                            connectMode = 2;
                        } else if (retry > 30 && retry % 7 == 0) {
                            proxymode = 41;
                            success = connectHost(resolvedPort, retry, resolvedHost);
                            connectMode = 2;
                        } else if (retry > 20 && retry % 5 == 0) {
                            proxymode = 21;
                            success = connectViaProxy(Proxy.NO_PROXY, retry);
                            connectMode = 0;
                        } else if (retry > 20 && retry % 3 == 0) {
                            proxymode = 20;
                            success = connectDefault(retry);
                            connectMode = 1;
                        } else {
                            proxymode = 18;
                            success = connectHost(resolvedPort, retry, resolvedHost);
                            connectMode = 2;
                        }
                    } else {
                        proxymode = 16;
                        success = connectDefault(retry);
                        connectMode = 1;
                    }
                } else {
                    // Proxy configured. Retry 1 goes through client.proxy, or through
                    // connectDefault if only an address is set. Retry 3 goes direct, and retries
                    // 2, 4, 11 and 12 use connectDefault. Retries 5..10 and 13 onward use
                    // connectHost, except 25, which goes direct, and 24 and 28, which use
                    // connectDefault.
                    if (retry < 2) {
                        Proxy proxy = client.proxy;
                        if (proxy != null) {
                            proxymode = 7;
                            success = connectViaProxy(proxy, retry);
                        } else if (client.proxyAddress.length() > 0) {
                            proxymode = 8;
                            success = connectDefault(retry);
                            connectMode = 1;
                        } else {
                            // Neither a proxy object nor an address: no socket is built, and the
                            // null check below moves straight on to the next retry.
                            success = false;
                            proxymode = 9;
                        }
                    } else if (retry == 3) {
                        proxymode = 10;
                        success = connectViaProxy(Proxy.NO_PROXY, retry);
                        connectMode = 0;
                    } else if (!(retry >= 5 && retry <= 10) && retry < 13) {
                        proxymode = 11;
                        success = connectDefault(retry);
                        connectMode = 1;
                    } else if (retry > 13 && retry < 16) {
                        proxymode = 12;
                        success = connectHost(resolvedPort, retry, resolvedHost);
                        connectMode = 2;
                    } else if (retry > 25 && retry % 5 == 0) {
                        proxymode = 30;
                        success = connectHost(resolvedPort, retry, resolvedHost);
                        connectMode = 2;
                    } else if (retry > 20 && retry % 5 == 0) {
                        proxymode = 23;
                        success = connectViaProxy(Proxy.NO_PROXY, retry);
                        connectMode = 0;
                    } else if (retry > 20 && retry % 4 == 0) {
                        proxymode = 24;
                        success = connectDefault(retry);
                        connectMode = 1;
                    } else {
                        proxymode = 13;
                        success = connectHost(resolvedPort, retry, resolvedHost);
                        connectMode = 2;
                    }
                }

                oop = 108;
                // No socket was created on this attempt; go to the next one without delay.
                if (sslSocket == null) {
                    continue;
                }

                // With domain validation required, a failed socket setup ends the whole loop
                // instead of retrying, and the address is marked failed.
                if (!success && client.tlsVerifyLevel >= 4) {
                    client.log(1, "ERROR,tls failed to init with domain validation to " + client.formatAddress(resolvedPort, resolvedHost)
                            + " (" + SipEngine.intToString(proxyMode) + " " + SipEngine.intToString(proxymode) + ")", false);
                    localPort = -1;
                    client.markAddressFailed(resolvedHost);
                    return -1;
                }

                // A socket that openSocket already connected skips the connect below. success
                // being false here means openSocket failed after connecting, which is only logged.
                if (sslSocket.isConnected()) {
                    if (!success) {
                        client.log(4, "EVENT,tls socket connected with noinit to " + client.formatAddress(resolvedPort, resolvedHost)
                                + " (" + SipEngine.intToString(proxyMode) + ")", false);
                    }
                } else {
                    if (client.tlsVerifyLevel >= 4) {
                        client.log(1, "ERROR,tls failed to connect with domain validation to " + client.formatAddress(resolvedPort, resolvedHost)
                                + " (" + SipEngine.intToString(proxyMode) + " " + SipEngine.intToString(proxymode) + ")", false);
                        localPort = -1;
                        client.markAddressFailed(resolvedHost);
                        return -1;
                    }

                    oop = 109;
                    int timeout = client.connectTimeout;
                    if (timeout < 100) {
                        int speed = client.getNetworkSpeed();
                        if (speed == 2) {
                            timeout = 12000;
                        } else if (speed < 0) {
                            timeout = 8000;
                        } else if (speed >= 0 && speed <= 2 && speed != 2) {
                            timeout = 6000;
                        } else {
                            timeout = 9000;
                        }

                        // retry is at least 1 here, so the base timeout is always halved; speed 0,
                        // for example, gives 3000 ms.
                        if (retry > 0) {
                            timeout /= 2;
                        } else if ((SipEngine.mainThreadId != Thread.currentThread().getId() || SipEngine.mainThreadId == 0L)
                                && (client.workerThreadId != Thread.currentThread().getId() || client.workerThreadId == 0L)) {
                            if (client.isMobileNetwork() && !client.isPrivateAddress(resolvedHost)) {
                                timeout /= 2;
                            }
                        } else {
                            timeout /= 2;
                        }
                    }

                    client.log(4, "EVENT,tls socket connecting to " + client.formatAddress(resolvedPort, resolvedHost)
                            + " " + SipEngine.boolToString(success) + " " + SipEngine.intToString(timeout) + "...", false);

                    // A failed connect throws, and the catch below handles it and may back off.
                    sslSocket.connect(new InetSocketAddress(resolvedHost, resolvedPort), timeout);

                    oop = 110;
                    if (!sslSocket.isConnected()) {
                        client.log(5, "WARNING,tls failed to connect to " + client.formatAddress(resolvedPort, resolvedHost)
                                + " (" + SipEngine.intToString(proxyMode) + " " + SipEngine.intToString(proxymode) + ")", false);
                        client.refreshNetwork();
                        continue;
                    }
                }

                oop = 104520;
                client.log(4, "EVENT,tls socket connected to " + client.formatAddress(resolvedPort, resolvedHost)
                        + " (proxy: " + SipEngine.intToString(proxymode) + " " + SipEngine.intToString(proxyMode)
                        + " " + SipEngine.intToString(connectMode) + " " + SipEngine.intToString(getTransportMode()) + ")", false);

                // getSession performs the handshake if it has not run yet. An invalid session at
                // level 2 or above closes the socket and fails the whole loop.
                if (client.tlsVerifyLevel > 1) {
                    oop = 104521;
                    SSLSession ss = sslSocket.getSession();
                    oop = 104522;
                    if (ss.isValid()) {
                        client.log(4, "EVENT,tls session is secured", false);
                    } else if (client.tlsVerifyLevel >= 2) {
                        client.log(2, "ERROR,TLS session securing failed", false);
                        oop = 104523;
                        localPort = -1;
                        sslSocket.close();
                        client.markAddressFailed(resolvedHost);
                        return -1;
                    } else {
                        client.log(4, "WARNING,TLS session securing failed", false);
                    }
                }

                oop = 111;
                input = sslSocket.getInputStream();
                oop = 1111;
                output = sslSocket.getOutputStream();

                oop = 112;
                if (getTransportMode() == 7) {
                    oop = 113;
                    // Mode 7 must complete an HTTP CONNECT through the proxy before SIP can flow;
                    // if that fails, the next retry starts.
                    if (!connectViaHttpProxy() || sslSocket == null) {
                        client.markAddressFailed(resolvedHost);
                        continue;
                    }
                }

                if (input == null || output == null) {
                    client.markAddressFailed(resolvedHost);
                    continue;
                }

                oop = 114;
                // A local port below 1 is replaced by 8888, because isReady and sendData need a
                // positive local port.
                localPort = sslSocket.getLocalPort();
                if (localPort < 1) {
                    localPort = 8888;
                }

                connectStatus = client.getAddressFamily(connectStatus, ip);
                sendKey = 0;
                recvKey = 0;

                // The protocol that worked is kept for this instance and saved for the client, so
                // later openSocket calls start with it.
                if (tlsProtocol.length() > 0) {
                    String protocol = tlsProtocol;
                    preferredProtocol = protocol;
                    client.successfulTlsVersion = protocol;
                    client.saveSetting("succtlsversion", protocol);
                }

                needsFirstPacket = true;
                connected = true;
                pendingPort = 0;

                oop = 11435;
                // Connects made through client.proxy leave connectMode at -1, so proxyMode stays
                // as it was.
                if (connectMode >= 0) {
                    proxyMode = connectMode;
                }

                oop = 11436;
                // recovery after a reconnect
                if (reconnect && dispatcher != null && wasConnected && client.recoveryEnabled) {
                    // The recovery message, in-call message 46, goes out only when all of these
                    // hold: at least 6 s have passed since client.lastRecoveryTime, no call is
                    // active, fewer than 40 have been sent, and the client is registered or has a
                    // presence state. client.recoveryCount counts the sends.
                    if (SipEngine.nowMillis() - client.lastRecoveryTime > 6000L && client.getActiveCallCount() < 1) {
                        int count = client.recoveryCount;
                        if (count < 40 && (client.getRegisteredState() != 0 || client.presenceState != 0)) {
                            count++;
                            oop = 11437;
                            client.recoveryCount = count;
                            dispatcher.sendInCallMessage(46, null, -1, "", "", "", "", "", true);
                        }
                    }
                }
                wasConnected = true;

                oop = 115;
                if (client.logLevel >= 5) {
                    client.log(5, "EVENT,tls connected and initialized ok", false);
                }
                return localPort;
            } catch (Throwable ex) {
                client.logException(3, "tls init (proxy: " + SipEngine.intToString(proxymode) + " "
                        + SipEngine.intToString(proxyMode) + " " + SipEngine.intToString(connectMode) + " "
                        + SipEngine.intToString(getTransportMode()) + " oop: " + SipEngine.intToString(oop) + " rtry: "
                        + SipEngine.intToString(retry) + ")", ex);
                // Any exception during an attempt marks the address failed before the next retry.
                client.markAddressFailed(resolvedHost);

                try {
                    if (stopped) {
                        break;
                    }

                    // The network is refreshed on the first retry and on every fifth.
                    if (retry < 2 || retry % 5 == 0) {
                        client.refreshNetwork();
                    }

                    // Back-off after an exception: none up to retry 7, a token sleep for retries
                    // 8..15, then retry * 100 ms (2000 ms at retry 20). Attempts that end through
                    // continue rather than an exception do not sleep.
                    if (retry > 30) {
                        Thread.sleep(12000);
                    } else if (retry > 15) {
                        SipEngine.sleep(retry * 100);
                    } else if (retry > 7) {
                        Thread.sleep(0, 1);
                    }
                } catch (Throwable e) {
                    client.logException(3, "tls init sleep (116)", e);
                }
            }
        }

        // Reached when all 30 attempts failed or stopped was set.
        client.log(1, "ERROR,TLS cannot connect to " + client.formatAddress(port, ip), false);
        client.log(5, "ERROR,TLS cannot connect to " + client.formatAddress(port, ip) + " from " + SipEngine.intToString(0), false);
        pendingPort = 0;
        return -1;
    }

    /**
     * Opens the TLS connection for a WebSocket URL, attaches a client WebSocket, starts the reader
     * thread if needed and sends the opening handshake. Returns the local port on success. Returns
     * 0 when the URL is empty or invalid, the handshake send fails, or the upgrade does not reach
     * state 1 or 2 in time; a connectLoop result of 0 or less is returned as it is.
     */
    public final int connectWebsocket(int port, String ip) {
        try {
            if (ip == null || ip.length() < 1) {
                ip = SipEngine.websocketUrl;
                if (ip == null || ip.length() < 1) {
                    return 0;
                }
            }

            if (client.logLevel >= 3) {
                client.log(3, "EVENT,websocket wss connect to ".concat(ip), false);
            }

            String tp = client.normalizeUrl(ip, false);
            boolean https = client.isSecureUrl(3, 1, tp);
            int xport = 443;
            // For secure URLs, an explicit port from 6 to 70000 replaces the default 443, and the
            // port is removed from the text.
            if (https) {
                int parsedPort = client.extractPort(443, 0, tp);
                if (parsedPort >= 6 && parsedPort <= 70000) {
                    xport = parsedPort;
                }
                tp = client.stripPort(0, tp);
            }

            if (tp.length() > 0 && client.isDomainName(tp)) {
                domainName = tp;
            }

            // client.resolveAddress yields the URL to connect; an invalid result returns 0 before
            // any connect is tried.
            String url = client.resolveAddress(8177, tp, true, false);
            if (!SipEngine.isValidUrl(url)) {
                return 0;
            }

            // Forces mode 3 for this connect; every failure path below resets it to -1.
            forcedTransport = 3;
            int result = connectLoop(xport, url);
            if (result <= 0) {
                forcedTransport = -1;
                return result;
            }

            WebSocket ws = new WebSocket(client);
            webSocket = ws;
            ws.setState(1, 3);
            ws.opcodeType = 1;
            ws.isServer = false;
            // The reader thread must be running to receive the handshake answer, so it is started
            // here unless it is already alive.
            if (!isAlive()) {
                start();
            }
            if (!sendText(xport, url, webSocket.buildHandshakeRequest(ip))) {
                webSocket = null;
                forcedTransport = -1;
                stopped = true;
                shutdown();
                return 0;
            }

            // With port 0 and a nonzero client wait, polls every 100 ms, for at most 60 polls or
            // websocketWaitMs, stopping early once the state reaches 2 or more.
            if (port < 1 && SipEngine.websocketWaitMs != 0) {
                long start = SystemClock.elapsedRealtime();
                for (int i = 0; i < 60 && !stopped && SystemClock.elapsedRealtime() - start < SipEngine.websocketWaitMs; i++) {
                    SipEngine.sleep(100L);
                    if (webSocket.state >= 2) {
                        break;
                    }
                }

                int state = webSocket.state;
                // States 1 and 2 count as success. Anything else tears the connection down and
                // stops this thread.
                if (state < 3 && state > 0) {
                    if (client.logLevel >= 3) {
                        if (state == 2) {
                            client.log(3, "EVENT,tls websocket fully connected " + webSocket.getStateName(webSocket.state), false);
                        } else {
                            client.log(3, "EVENT,(warn) tls websocket still connecting " + webSocket.getStateName(webSocket.state), false);
                        }
                    }
                    return result;
                }

                if (client.logLevel >= 3) {
                    client.log(3, "WARNING,tls websocket failed to connect " + webSocket.getStateName(webSocket.state), false);
                }

                webSocket = null;
                forcedTransport = -1;
                stopped = true;
                shutdown();
                return 0;
            }

            return result;
        } catch (Throwable e) {
            client.logException(3, "InitAsWebsocket", e);
            webSocket = null;
            forcedTransport = -1;
            return 0;
        }
    }

    /**
     * Sends one request over this connection and collects the text answer. If no socket is open, a
     * fresh one is opened to pip:pport with 7 s timeouts. Returns the collected text, or an empty
     * string on failure; an empty answer also reports the connection as lost.
     */
    public final String httpsRequest(int pport, final String pip, final String pdata) {
        String result = "";
        try {
            final byte[] out = SipEngine.stringToBytes(pdata);
            boolean closerequest = false;
            try {
                if (client.logLevel > 3) {
                    client.log(4, "EVENT, tls tls req " + Integer.toString(pdata.length()) + " bytes", false);
                }

                final byte[] recvbuff = new byte[9000];
                // An already open socket is used as it is; only a new socket gets the options set
                // below.
                if (!isSocketOpen()) {
                    if (pport < 7) {
                        if (getTransportMode() == 4) {
                            pport = 443;
                        } else {
                            pport = 5061;
                        }
                    }

                    // Below verify level 4 this returns an unconnected socket, which is connected
                    // to pip:pport just below; at level 4, openSocket already connects it to
                    // host:port.
                    openSocket(Proxy.NO_PROXY, "", 0, 0);

                    try {
                        sslSocket.setSoTimeout(7000);
                    } catch (final Throwable e) {
                    }

                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,tls connecting to " + client.formatAddress(pport, pip)
                                + " " + domainName + " (allowmultiple: " + Integer.toString(client.allowMultiple) + ")", false);
                    }

                    if (!sslSocket.isConnected()) {
                        sslSocket.connect(new InetSocketAddress(pip, pport), 7000);
                    }

                    input = sslSocket.getInputStream();
                    output = sslSocket.getOutputStream();
                    if (client.logLevel >= 5) {
                        client.log(5, "EVENT,tls connected", false);
                    }

                    if (getTransportMode() >= 5) {
                        if (!client.randomSocketOptions || client.randomInt(0, 100) > 15) {
                            client.configureSocket(sslSocket, true);
                        }
                    } else {
                        client.configureSocket(sslSocket, false);
                    }

                    if (client.tcpNoDelay != 0) {
                        sslSocket.setTcpNoDelay(true);
                    }

                    int stype;
                    if (isHttpTransport()) {
                        stype = 3;
                    } else {
                        stype = 1;
                    }

                    if (client.getSocketBufferSize(1, stype, false) > 0) {
                        sslSocket.setReceiveBufferSize(client.getSocketBufferSize(1, stype, false));
                        sslSocket.setSendBufferSize(client.getSocketBufferSize(1, stype, true));
                    }
                }

                if (input == null || output == null) {
                    client.log(4, "WARNING, tls tls no input/output", false);
                    client.onConnectionLost(false);
                    closeSocket();
                    return "";
                }

                // The whole request is written in one call; the send timestamps and connectStatus
                // are updated as in sendData.
                output.write(out, 0, out.length);
                hasSent = true;
                if (connectStatus == 0) {
                    connectStatus = client.getAddressFamily(connectStatus, pip);
                }

                lastSendTime = SystemClock.elapsedRealtime();
                if (!client.isLoopback(pip)) {
                    client.lastRemoteSendTime = SystemClock.elapsedRealtime();
                }

                long starttime = SystemClock.elapsedRealtime();
                closerequest = false;
                // Reads at most 100 times. It stops at end of stream, after one more read once
                // "Connection: close" has appeared, when nothing is available 100 ms after a read,
                // or after 7 s.
                for (int j = 0; j < 100 && !stopped; j++) {
                    int nread = input.read(recvbuff, 0, 8997);
                    if (nread == -1) {
                        client.log(4, "EVENT, tls tcp read eof j", false);
                        break;
                    }

                    if (nread <= 0) {
                        if (result.length() < 1) {
                            client.log(4, "EVENT, tls tls read eof", false);
                        }
                        break;
                    }

                    // The read limit is 8997, so the terminator index still fits the 9000-byte
                    // buffer.
                    recvbuff[nread] = 0;
                    lastRecvTime = SystemClock.elapsedRealtime();
                    client.lastReceiveTime = lastRecvTime;
                    client.networkUnreachable = 0;

                    result = result + SipEngine.bytesToString(nread, recvbuff);
                    if (closerequest) {
                        client.log(4, "EVENT, tls tls close request2", false);
                        break;
                    }

                    if (result.indexOf("Connection: close") > 0) {
                        closerequest = true;
                    }

                    SipEngine.sleep(100L);
                    if (input.available() < 1) {
                        client.log(4, "EVENT, tls tls close request1", false);
                        break;
                    }

                    if (SystemClock.elapsedRealtime() - starttime > 7000) {
                        if (result.length() < 1) {
                            client.log(4, "EVENT, tls tls read timeout", false);
                        }
                        break;
                    }
                }
            } catch (Throwable e) {
                client.logException(4, "TTLSTLSRequest1", e);
            }

            // No answer at all is treated as a lost connection.
            if (result.length() < 1) {
                client.onConnectionLost(false);
            }

            // The answer asked for the connection to close, so the socket is closed here too.
            if (closerequest) {
                closeSocket();
            }

            if (client.logLevel > 3) {
                if (result.length() < 1) {
                    client.log(4, "EVENT, tls tls nothing received", false);
                } else {
                    client.log(4, "EVENT, tls tls rec " + Integer.toString(result.length()) + " bytes\r\n" + result, false);
                }
            }
        } catch (Throwable e) {
            client.logException(3, "TLSTLSRequest2", e);
        }
        return result;
    }

    /**
     * Runs the request stored by startThreadedSend on the reader thread. It connects, as a
     * WebSocket when getWebsocketState is nonzero, then sends initData if there is any.
     * client.tlsInitFailures goes up by 1 for each failure, down by 1 for a connect-only success,
     * and down by 3 for a successful send.
     */
    public final void checkThreadedInit() {
        try {
            if (stopped) {
                return;
            }

            if (client.logLevel > 5) {
                client.log(5, "EVENT, tls init from thread", false);
            }

            // Nothing happens when neither a host nor a port was stored.
            if (initPort > 0 || initHost.length() > 0) {
                int ret;
                if (getWebsocketState() != 0) {
                    ret = connectWebsocket(0, "");
                } else {
                    ret = connectWithDomain(initPort, initHost, altHost);
                }

                if (ret <= 0) {
                    client.tlsInitFailures++;
                    return;
                }

                if (!stopped) {
                    if (initDataLength < 1) {
                        // only the init was requested
                        client.tlsInitFailures--;
                        return;
                    }

                    if (sendData(initHost, initPort, initData, initDataLength, initEndpoint, initFlag)) {
                        client.tlsInitFailures -= 3;
                    } else {
                        client.tlsInitFailures++;
                    }
                }
            }
        } catch (final Throwable e) {
            client.logError(2, "tls CheckThreadedInit", e);
        }
    }

    /**
     * Ends the connection: clears localPort, sends a WebSocket close frame if the WebSocket was in
     * state 1 or 2, drops the WebSocket, closes the socket and clears connected. stopped is not
     * changed, so the reader thread may reconnect afterwards.
     */
    public final void shutdown() {
        try {
            localPort = 0;
            WebSocket ws = webSocket;
            if (ws != null) {
                try {
                    int state = ws.state;
                    if (state == 1 || state == 2) {
                        if (output != null) {
                            if (state < 3) {
                                ws.state = 3;
                            }

                            // websocket close frame
                            output.write(new byte[]{(byte) 0x88, (byte) 0x80, 0, 0, 0, 0}, 0, 6);
                        }
                    }
                } catch (Throwable ex) {
                }

                webSocket = null;
            }

            closeSocket();
            connected = false;
        } catch (final Throwable e) {
            client.logError(3, "tls destroy", e);
        }
    }

    /**
     * Reader thread. It first performs any stored init, then loops until stopped is set: it reads
     * while the connection is healthy and reconnects with back-off when it is not. On exit it
     * shuts the connection down.
     */
    @Override
    public final void run() {
        try {
            if (stopped) {
                return;
            }

            client.registerThread("TTLS");
            byte[] buff = new byte[maxRecordSize + 350];
            client.markThreadActive("tcp333");
            checkThreadedInit();

            int threadState = 0;
            int reconnectCount = 0;
            while (!stopped) {
                try {
                    // Healthy means connected, no reconnect reason, no pending destination other
                    // than the current one, and an open socket. Anything else goes to the
                    // reconnect branch.
                    if (connected && reconnectReason <= 0
                            && (pendingPort <= 0 || (pendingPort == port && pendingHost.equals(host)))
                            && isSocketOpen()) {
                        // Thread-state bookkeeping. The state becomes idle when the client is
                        // idle, busy during a call over the HTTP transports once traffic has
                        // flowed and any address is allowed, and active when traffic flows after
                        // idling. sentOk is cleared on going idle, so only newer traffic counts.
                        if (threadState != 1 && client.isIdle()) {
                            threadState = 1;
                            client.markThreadIdle("tcp1");
                            sentOk = false;
                        } else if (threadState != 3 && client.isInCall() && sentOk && client.allowAnyAddress && isHttpTransport()) {
                            threadState = 3;
                            client.markThreadBusy("tcp2");
                        } else if (threadState == 1 && sentOk && !client.isIdle()) {
                            threadState = 2;
                            client.markThreadActive("tcp3");
                        }

                        // blocking read
                        int nread = input.read(buff, 0, maxRecordSize);
                        // End of stream: reason 1 makes the next pass of the loop reconnect.
                        if (nread == -1) {
                            reconnectReason = 1;
                            client.log(4, "EVENT, tls tcp read eof c", false);
                            continue;
                        }

                        // Zero bytes: yield and read again.
                        if (nread < 1) {
                            Thread.sleep(0, 1);
                            continue;
                        }

                        hasSent = true;
                        lastRecvTime = SystemClock.elapsedRealtime();
                        client.lastReceiveTime = lastRecvTime;
                        client.networkUnreachable = 0;

                        if (nread > maxRecordSize && nread < maxRecordSize + 400) {
                            nread = maxRecordSize - 20;
                        }

                        if (nread > maxRecordSize) {
                            Thread.sleep(0, 1);
                            continue;
                        }

                        // A successful read ends the timeout streak.
                        readTimeoutCount = 0;
                        if (getWebsocketState() == 0) {
                            onReceive(nread, buff);
                        } else {
                            // WebSocket path: the read goes to the frame parser first. Up to 99
                            // more passes with nread 0 then drain frames the parser has cached,
                            // for as long as it reports cached data and a live connection.
                            for (int i = 0; i < 100; i++) {
                                if (i > 0 && (!webSocket.hasCachedData || webSocket.getConnectionStatus() <= 0 || webSocket.cacheLength <= 0 || webSocket.cacheBuffer == null)) {
                                    break;
                                }
                                if (i == 1) {
                                    nread = 0;
                                }

                                int recret = webSocket.ParseReceived(nread, buff);
                                // Replies produced by the parser are written at once, before the
                                // parsed payload is handled.
                                if (webSocket.hasPendingReply) {
                                    final String msg = webSocket.pendingReply;
                                    webSocket.hasPendingReply = false;
                                    webSocket.pendingReply = "";
                                    byte[] sendbuff = msg.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
                                    if (client.logLevel >= 5) {
                                        if (client.logLevel < 7) {
                                            webSocket.log(5, "EVENT, websocket send quick answer " + Integer.toString(msg.length()));
                                        } else {
                                            webSocket.log(7, "EVENT, websocket send quick answer " + msg);
                                        }
                                    }

                                    output.write(sendbuff, 0, sendbuff.length);
                                }

                                // 0 means a partial frame. A negative value is an error, and -2 or
                                // lower forces a reconnect. A positive value is the payload length
                                // passed to onReceive together with buff.
                                if (recret == 0) {
                                    if (client.logLevel >= 7) {
                                        webSocket.log(7, "EVENT, websocket waiting for more data " + Integer.toString(nread) + " " + Integer.toString(recret));
                                    }
                                } else if (recret < 0) {
                                    if (client.logLevel >= 5) {
                                        webSocket.log(5, "EVENT, websocket err " + Integer.toString(nread) + " " + Integer.toString(recret));
                                    }
                                    if (recret <= -2) {
                                        if (client.logLevel >= 5) {
                                            webSocket.log(5, "WARNING, websocket need reconnect " + Integer.toString(nread) + " " + Integer.toString(recret));
                                        }
                                        reconnectReason = 7;
                                    }
                                    break;
                                } else {
                                    onReceive(recret, buff);
                                }
                            }
                        }
                        reconnectCount = 0;
                    } else {
                        String reason;
                        if (!connected) {
                            reason = "not initialized";
                        } else if (reconnectReason > 0) {
                            reason = "reconnect required " + Integer.toString(reconnectReason);
                        } else if (pendingPort > 0 && (pendingPort != port || !pendingHost.equals(host))) {
                            reason = "reconnect requested";
                        } else if (!isSocketOpen()) {
                            reason = "no socket";
                            reconnectReason = 6;
                        } else {
                            reason = "unknown reason";
                        }

                        client.log(4, "WARNING, tls need (re)reconnect to " + client.formatAddress(pendingPort, pendingHost)
                                + " from " + client.formatAddress(port, host)
                                + " (" + Integer.toString(reconnectCount)
                                + ") because " + reason, false);

                        // client.resetReconnectDelay restarts the back-off count.
                        if (client.resetReconnectDelay) {
                            client.resetReconnectDelay = false;
                            reconnectCount = 0;
                        }

                        // The first reconnect happens at once; the n-th in a row waits n * 100 ms,
                        // capped at 5 s, so the third waits 300 ms. A healthy read resets the
                        // count.
                        if (++reconnectCount > 1) {
                            if (reconnectCount > 50) {
                                reconnectCount = 50;
                            }
                            Thread.sleep(reconnectCount * 100);
                        }

                        if (stopped) {
                            break;
                        }

                        // connectLoop falls back to the current host and port when nothing is
                        // pending.
                        int r;
                        if (getWebsocketState() != 0) {
                            r = connectWebsocket(0, "");
                        } else {
                            r = connectLoop(pendingPort, pendingHost);
                        }

                        if (r < 1) {
                            Thread.sleep(100);
                        }
                        continue;
                    }
                } catch (SocketTimeoutException ex) {
                    // Each SO_TIMEOUT expiry is counted; the sixth in a row sets reason 2, which
                    // causes a reconnect.
                    if (++readTimeoutCount > 5) {
                        client.log(5, "WARNING, tls read timeout", false);
                        reconnectReason = 2;
                        readTimeoutCount = 0;
                        client.lastNetworkErrorTime = SystemClock.elapsedRealtime();
                    }
                } catch (Throwable ex) {
                    // Other read errors force a reconnect. A "network is unreachable" message sets
                    // the client flag; otherwise a host that never carried traffic is marked
                    // failed.
                    reconnectReason = 3;
                    if (!client.suppressErrors) {
                        client.logError(5, "tls rec ", ex);
                    }

                    client.lastNetworkErrorTime = SystemClock.elapsedRealtime();

                    if (ex.getMessage() != null && ex.getMessage().indexOf("etwork is unreachable") > 0) {
                        if (client.networkUnreachable < 1) {
                            client.networkUnreachable = 1;
                        }
                    } else if (!hasSent) {
                        client.markAddressFailed(host);
                    }
                }

                try {
                    if (!stopped) {
                        Thread.sleep(0, 1);
                    }
                } catch (final Throwable e) {
                    client.logError(2, "tls sleep", e);
                }
            }

            // stopped is set so that later connect calls on this instance stop at their first
            // check.
            stopped = true;
            shutdown();
        } catch (Throwable e) {
            SipEngine.logFatal("FATALCATCH: jredffdsd");
        }

        try {
            if (client != null) {
                client.log(3, "EVENT, tls terminated", false);
            }
        } catch (Throwable e1) {
        }
    }

    /**
     * Builds the socket for an explicit ip:port instead of the current host.
     */
    public final boolean connectHost(int port, int count, final String ip) {
        return openSocket(null, ip, port, count);
    }

    /**
     * Unless forcedTransport is 2 or more, maps client.transport to the mode used here: 0 and 4
     * give 4, while 1, 2, 3 and negative values give 2. Values of 5 and above pass through
     * unchanged.
     */
    public final int getTransportMode() {
        if (forcedTransport >= 2) {
            return forcedTransport;
        }

        int mode = client.transport;
        if (mode == 0) {
            return 4;
        }
        if (mode == 1) {
            return 2;
        }
        if (mode != 2 && (mode == 3 || mode != 4 && mode < 0)) {
            return 2;
        }
        return mode;
    }

    public final void initConfig() {
        final DialogState setup = tlsSettings;
        try {
            if (setup.credential.length() > 0 && setup.primaryHost.length() > 0 && setup.secondaryHost.length() > 0
                    && (!setup.primaryHost.equalsIgnoreCase(setup.secondaryHost) || setup.primaryPort != setup.secondaryPort)) {
                return;
            }
        } catch (final Throwable e) {
            client.logError(3, "tls Init0", e);
        }
    }

    /**
     * Open means the socket and both streams exist, and the socket is connected and not closed.
     */
    public final boolean isSocketOpen() {
        return sslSocket != null && input != null && output != null && sslSocket.isConnected() && !sslSocket.isClosed();
    }

    /**
     * True for modes 5, 6 and 7.
     */
    public final boolean isHttpTransport() {
        return getTransportMode() >= 5 && getTransportMode() < 8;
    }

    /**
     * Returns 0 when no WebSocket is in use and 1 for a WebSocket with a positive connection
     * status. It returns -1 for a WebSocket without one, or when there is no WebSocket in mode 4.
     * Any nonzero value makes run() and checkThreadedInit reconnect through connectWebsocket.
     */
    public final int getWebsocketState() {
        if (webSocket == null) {
            if (getTransportMode() == 4) {
                return -1;
            }
            return 0;
        }

        if (webSocket.getConnectionStatus() > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Cuts one Content-Length-framed message from the front of recvBuff and delivers it. Returns 0
     * after discarding the buffer or on error, and 1 to wait for more data or when incoming
     * traffic is blocked. Returns 2 when a message was taken but not accepted, or decoded to
     * nothing, and 3 when the receiver accepted it.
     */
    public final int parseIncoming() {
        int oop = 0;
        try {
            currBuffLen = 0;
            oop = 1;
            if (getTransportMode() == 0 && client.isHttpForced() || (getTransportMode() == 6 || getTransportMode() == 7)) {
                int mode = getTransportMode();
                client.log(3, "EVENT,tls transport set to http from " + Integer.toString(mode), false);
                client.transport = 5;
                forcedTransport = 5;
            }

            // Incoming traffic is blocked as in handleRecord; the buffered data is kept.
            if (client.blockTraffic > 0 && client.blockTraffic != 2) {
                if (client.logLevel >= 5) {
                    client.log(5, "EVENT,dropp incoming TLS packet (blockincoming / test)", false);
                }
                return 1;
            }

            // find the Content-Length header or its compact form
            int contentlength = -1;
            int pos = -1;
            oop = 3;
            // Scans for the full header name, case-insensitively, at any position, or for its
            // one-letter compact form right after a line feed. The check reads index i - 1, so the
            // scan starts at 1.
            int i = 1;
            while (i < recvLength - 4) {
                final byte b = recvBuff[i];
                boolean compact = b == 108 && recvBuff[i - 1] == 10 && recvBuff[i + 1] == 58;
                if (compact || (i < recvLength - 17 && (b == 99 || b == 67)
                        && (recvBuff[i + 1] == 111 || recvBuff[i + 1] == 79)
                        && (recvBuff[i + 2] == 110 || recvBuff[i + 2] == 78)
                        && (recvBuff[i + 3] == 116 || recvBuff[i + 3] == 84)
                        && (recvBuff[i + 4] == 101 || recvBuff[i + 4] == 69)
                        && (recvBuff[i + 5] == 110 || recvBuff[i + 5] == 78)
                        && (recvBuff[i + 6] == 116 || recvBuff[i + 6] == 84)
                        && (recvBuff[i + 7] == 45)
                        && (recvBuff[i + 8] == 108 || recvBuff[i + 8] == 76)
                        && (recvBuff[i + 9] == 101 || recvBuff[i + 9] == 69)
                        && (recvBuff[i + 10] == 110 || recvBuff[i + 10] == 78)
                        && (recvBuff[i + 11] == 103 || recvBuff[i + 11] == 71)
                        && (recvBuff[i + 12] == 116 || recvBuff[i + 12] == 84)
                        && (recvBuff[i + 13] == 104 || recvBuff[i + 13] == 72)
                        && (recvBuff[i + 14] == 58))) {
                    // The value starts after the colon: 2 bytes after the compact letter, or 15
                    // bytes after the full name.
                    final int valueStart = i + (compact ? 2 : 15);
                    pos = valueStart;
                    int len = 0;
                    oop = 4;
                    while (true) {
                        if (pos >= recvLength) {
                            pos = -1;
                            break;
                        }

                        len++;
                        final byte c = recvBuff[pos];
                        // The value ends at CR or LF, or after 6 bytes, whichever comes first, so
                        // lengths up to the 10000 limit fit even with a leading space. A value
                        // that runs past recvLength gives pos = -1 and no length.
                        if (c != 13 && c != 10 && len <= 6) {
                            pos++;
                            continue;
                        }

                        oop = 5;
                        String lengthText = SipEngine.bytesToString(valueStart, recvBuff, pos - valueStart).trim();
                        if (lengthText.length() > 0) {
                            contentlength = SipEngine.toInt(-1, lengthText);
                        } else {
                            contentlength = -1;
                        }
                        // A missing, negative or too large length discards everything buffered.
                        if (contentlength < 0 || contentlength >= maxRecordSize) {
                            recvLength = 0;
                            contentlength = -1;
                        }
                        break;
                    }
                    break;
                }
                i++;
            }

            // A zero length is accepted only in modes below 5; from mode 5 up, a message needs a
            // body.
            if (contentlength > 0 || (contentlength == 0 && getTransportMode() < 5)) {
                oop = 6;
                if (pos < 0) {
                    pos = 0;
                }

                // find the end of the headers
                int loops = 0;
                // Searches for CR LF CR LF from the length value, checking at most 5000 positions.
                while (pos < recvLength - 3) {
                    loops++;
                    if (loops > maxRecordSize / 2) {
                        break;
                    }

                    if (recvBuff[pos] == 13 && recvBuff[pos + 1] == 10 && recvBuff[pos + 2] == 13 && recvBuff[pos + 3] == 10) {
                        pos += 4;
                        oop = 7;
                        // The body is not complete yet: wait for more data.
                        if (recvLength - pos < contentlength) {
                            break;
                        }

                        // Mode 5 delivers only the body, other modes deliver headers and body. For
                        // example, headers ending at 200 with a length of 50 in 300 buffered bytes
                        // give a 250-byte message (50 bytes in mode 5) and leave 50 bytes at the
                        // front.
                        if (getTransportMode() != 5) {
                            System.arraycopy(recvBuff, 0, currBuff, 0, contentlength + pos);
                            currBuffLen = contentlength + pos;
                        } else {
                            System.arraycopy(recvBuff, pos, currBuff, 0, contentlength);
                            currBuffLen = contentlength;
                        }

                        int remaining = recvLength - (pos + contentlength);
                        if (remaining < 0) {
                            client.log(3, "ERROR, tls minus remainings (" + Integer.toString(remaining) + ")", false);
                            remaining = 0;
                        }

                        if (remaining > 0) {
                            System.arraycopy(recvBuff, pos + contentlength, recvBuff, 0, remaining);
                        }

                        recvLength = remaining;
                        break;
                    }

                    pos++;
                }
            }

            // No message yet: keep waiting while at most 5000 bytes are buffered and they are
            // either at most 1000 bytes or recognised as SIP; otherwise the data is discarded as
            // unparseable.
            if (currBuffLen < 1) {
                if (recvLength <= maxRecordSize / 2 && (recvLength <= 1000 || SipEngine.isSipMessage(SipEngine.bytesToString(recvLength, recvBuff), false))) {
                    if (client.logLevel >= 9) {
                        client.log(9, "EVENT,tls wait for more data (" + Integer.toString(recvLength) + " " + Integer.toString(currBuffLen) + " " + Integer.toString(contentlength) + " " + Integer.toString(getTransportMode()) + ")", false);
                    }
                    return 1;
                }

                if (client.logLevel >= 11) {
                    client.log(11, "ERROR, tls no valid packet found (" + Integer.toString(recvLength) + " " + Integer.toString(currBuffLen) + " " + Integer.toString(contentlength) + " " + Integer.toString(getTransportMode()) + ") " + SipEngine.bytesToString(recvLength, recvBuff), false);
                } else if (client.logLevel >= 3) {
                    client.log(3, "ERROR, tls no valid packet found (" + Integer.toString(recvLength) + " " + Integer.toString(currBuffLen) + " " + Integer.toString(contentlength) + " " + Integer.toString(getTransportMode()) + ")", false);
                }
                recvLength = 0;
                return 0;
            }

            // Mode 5 bodies are decoded first; an empty result counts as a message taken but not
            // delivered.
            if (getTransportMode() == 5) {
                oop = 9;
                currBuffLen = client.decodeInto(0, currBuffLen, decodeBuff, currBuff);
                System.arraycopy(decodeBuff, 0, currBuff, 0, currBuffLen);
                if (currBuffLen < 1) {
                    return 2;
                }
            }

            oop = 11;
            if (currBuffLen < 1) {
                recvLength = 0;
                client.log(3, "ERROR, tls no currbufflen", false);
                return 0;
            }

            boolean result;
            // In mode 5, a leading 103 routes the rest to the media endpoint; everything else goes
            // to the call manager as SIP.
            if (getTransportMode() == 5 && currBuff[0] == 103) {
                // rtp
                oop = 12;
                System.arraycopy(currBuff, 1, currBuff, 0, currBuffLen - 1);
                currBuffLen--;
                oop = 13;
                if (rtpEndpoint != null) {
                    result = rtpEndpoint.receiveRtp(host, port, currBuff, currBuffLen, -1, null, false);
                } else {
                    result = false;
                }
            } else {
                oop = 13;
                result = false;
                if (dispatcher != null) {
                    client.firstPacketTime = 1L;
                    result = dispatcher.onPacketReceived(host, port, currBuff, currBuffLen, localPort, getTransportMode(), null, null, this, null);
                    sentOk = true;
                }
            }

            if (result) {
                return 3;
            }
            return 2;
        } catch (final Throwable e) {
            client.logException(2, "tls parse received inner" + Integer.toString(oop), e);
        }

        return 0;
    }

    /**
     * Asks the HTTP proxy on the current connection to open a tunnel to host:port with CONNECT,
     * answering up to three authentication challenges. Returns true on a 200 or 202 status;
     * otherwise the socket is closed and false is returned.
     */
    public final boolean connectViaHttpProxy() {
        try {
            final String pp = client.formatAddress(port, host);
            final String proxy = client.getHostPart("", pp);
            final int portp = client.extractPort(0, 0, pp);
            if (portp >= 1 && proxy.length() >= 2) {
                String request = "CONNECT " + pp + " HTTP/1.0\r\n";
                // An authorization header that worked before is sent up front.
                if (client.proxyAuthHeader.length() > 0) {
                    request += client.proxyAuthHeader + "\r\n";
                }
                request += "User-agent: httpswebphone\r\n";

                String rec = httpsRequest(portp, proxy, request + "\r\n");
                // The status line must start within the first 6 characters of the answer to count.
                int ptr = rec.indexOf("HTTP/1.0 200");
                if (ptr < 0 || ptr > 5) {
                    ptr = rec.indexOf("HTTP/1.1 200");
                }
                if (ptr < 0 || ptr > 5) {
                    ptr = rec.indexOf("HTTP/1.0 202");
                }
                if (ptr < 0 || ptr > 5) {
                    ptr = rec.indexOf("HTTP/1.1 202");
                }
                if (ptr < 0 || ptr > 5) {
                    ptr = rec.indexOf("HTTP/1.0 200");
                }

                boolean rfound = false;
                if (ptr >= 0 && ptr <= 5) {
                    // Success caps client.proxyFailCount at 10.
                    if (client.proxyFailCount > 10) {
                        client.proxyFailCount = 10;
                    }
                    client.log(3, "WARNING,tls proxyconnect connect capability succeeed without auth", false);
                    rfound = true;
                }

                if (!rfound) {
                    for (int i = 0; i < 3 && !stopped; i++) {
                        // The challenge header must start on a line after the first one.
                        ptr = rec.toLowerCase(SipEngine.locale).indexOf("\nproxy-authenticate:");
                        if (ptr < 1) {
                            ptr = rec.toLowerCase(SipEngine.locale).indexOf("\nwww-authenticate:");
                        }

                        if (ptr < 1) {
                            client.log(3, "WARNING,tls proxyconnect no ok and no auth request", false);
                            break;
                        }

                        client.log(3, "WARNING,tls proxyconnect auth try", false);

                        // Without both a proxy username and password, no answer is attempted.
                        if (client.proxyPassword.length() < 1 || client.proxyUsername.length() < 1) {
                            client.log(3, "WARNING,tls proxyconnect auth done but no result", false);
                            break;
                        }

                        // The challenge line runs to the next CR. A digest challenge gets a digest
                        // answer; anything else gets a basic one.
                        String challenge = rec.substring(ptr + 1, rec.indexOf(13, ptr + 10)).trim();
                        String answer;
                        if (challenge.toLowerCase(SipEngine.locale).indexOf("digest") >= 0) {
                            answer = client.digestAuth(challenge, client.proxyUsername, client.proxyPassword);
                        } else {
                            answer = client.basicAuth(challenge, client.proxyUsername, client.proxyPassword);
                        }

                        if (answer.length() <= 0) {
                            client.log(3, "WARNING,tls proxyconnect auth alg ret null", false);
                            break;
                        }

                        request = "CONNECT " + pp + " HTTP/1.0\r\n";
                        request += answer + "\r\n";
                        request += "User-agent: httpswebphone\r\n";
                        request += "\r\n";

                        // After closeSocket, httpsRequest finds no open socket, so the answer goes
                        // out on a new socket to the proxy given by client.httpProxyHost/Port.
                        closeSocket();

                        rec = httpsRequest(client.extractPort(client.httpProxyPort, 0, host), client.getHostPart(host, client.httpProxyHost), request);
                        ptr = rec.indexOf("HTTP/1.0 200");
                        if (ptr < 0 || ptr > 5) {
                            ptr = rec.indexOf("HTTP/1.1 200");
                        }
                        if (ptr < 0 || ptr > 5) {
                            ptr = rec.indexOf("HTTP/1.0 202");
                        }
                        if (ptr < 0 || ptr > 5) {
                            ptr = rec.indexOf("HTTP/1.1 202");
                        }
                        if (ptr < 0 || ptr > 5) {
                            ptr = rec.indexOf("HTTP/1.0 200");
                        }

                        if (ptr >= 0 && ptr <= 5) {
                            // The working authorization is kept and sent up front with later
                            // CONNECT requests.
                            client.proxyAuthHeader = answer;
                            if (client.proxyFailCount > 10) {
                                client.proxyFailCount = 10;
                            }
                            client.log(3, "WARNING,tls proxyconnect connect capability succeeed with auth", false);
                            rfound = true;
                            break;
                        }

                        client.log(3, "WARNING,tls proxyconnect auth failed " + Integer.toString(i), false);
                    }
                }

                if (!rfound) {
                    closeSocket();
                    client.log(3, "WARNING,tls proxyconnect connect not connected", false);
                    return false;
                }

                client.log(3, "EVENT,tls proxyconnect connect succeed", false);
                return true;
            }

            client.log(5, "EVENT,tls proxyconnect no proxy address found", false);
            return false;
        } catch (final Throwable e) {
            client.logException(3, "TCPProxyConnectDetect", e);
            closeSocket();
            return false;
        }
    }
}
