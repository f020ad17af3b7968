/*
 * Runs a one-shot NAT check on its own thread. It picks a local UDP port from the engine's
 * settings and binds a socket there, stepping by two on failure. It may then wait for the
 * Mediaench helper, and it sends STUN requests to one or two servers, parsing the reply text to
 * learn the external address and port. Results go straight into shared SipEngine fields such as
 * externAddr, publicAddr, publicPort, natMatch, natStatus and portStatus. run() drives detectNat()
 * and then clears the engine's reference to this thread, while terminate() can be called from
 * another thread to stop the work and close the socket.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class NatCheckThread extends Thread {

    /**
     * Engine whose fields choose the port and receive the results; log() tolerates null, but
     * detectNat() and run() dereference it directly.
     */
    public SipEngine core = null;
    /**
     * Volatile because terminate() writes it from another thread while detectNat() reads it
     * between sends, receives and bind attempts.
     */
    public volatile boolean stopRequested = false;
    /**
     * Shared with terminate(): closing it from outside makes a blocking send or receive in
     * detectNat() throw, and detectNat() sets it to null once it has closed it.
     */
    public DatagramSocket socket = null;  // udp nat socket


    /**
     * Only names the thread and stores the engine; the caller still has to start it.
     */
    public NatCheckThread(SipEngine core) {
        setName("Natcheck");
        this.core = core;
    }

    /**
     * Levels 0 and 1 are always forwarded. Levels 2 and above are forwarded only up to
     * core.logLevel, so with logLevel 3 a level-4 message is dropped and a level-3 one is passed
     * on with the natcheck suffix. Nothing is logged when core is null.
     */
    public final void log(int level, String msg) {
        if (core != null)
            if (level > 1) {
                if (level <= core.logLevel) {
                    core.log(level, msg + " [stun natcheck]",false);
                }
            } else {
                core.log(level, msg + " [stun natcheck]",false);
            }
    }


    /**
     * errlevel records the last step reached, so the final catch can report where the check
     * stopped. For example, "udp nat in (1409)" means the first server's address had just been
     * resolved when the exception occurred.
     */
    public final void detectNat() {
        int errlevel = 1;
        boolean resetPortStatus = false; // true while no stun answer has been handled yet


        try {
            socket=null;
            // Marks the check as running; it becomes 2 after the STUN phase or 3 when no port
            // could be bound.
            core.natStatus=1;

            int socketport = 0;
            int select = 0;

            // Candidates are tried in order, and select records which branch won; it is printed as
            // byf in the bind logs. In the first pass localPort and configuredPort must exceed 70,
            // and in a later pass after lastPort they only need to be positive. For example,
            // localPort 50 with no configured or last port ends at select 5 with port 50, which is
            // then raised to 52.
            if (core.randomPortMode) {
                socketport = core.randomInt(10000, 20000);
                select=1;
            } else {

                if ((core.localPort > 70) && (core.localPort != 16100)) {
                    socketport = core.localPort;
                    select=2;
                } else if (core.configuredPort > 70) {
                    socketport = core.configuredPort;
                    select=3;
                } else
                if (core.lastPort > 1024) {
                    socketport = core.lastPort;
                    select=4;
                } else
                if ((core.localPort > 0) && (core.localPort != 16100)) {
                    socketport = core.localPort;
                    select=5;
                } else if (core.configuredPort > 0) {
                    socketport = core.configuredPort;
                    select=6;
                } else if (core.savedPort > 0)
                {
                    socketport = core.savedPort;
                    select=7;
                } else if (core.publicPort > 0)
                {
                    socketport = core.publicPort;
                    select=8;
                }else {

                    // Either the engine's own flag or the static flag widens the random range.
                    if (core.wideRange || SipEngine.useWideRange)
                    {
                        socketport = core.randomInt(10000, 63000);
                        select=9;
                    } else {
                        socketport = core.randomInt(10000, 20000);
                        select=10;
                    }
                    if (socketport % 2 != 0) socketport++;
                }

            }

            // Every branch ends on an even port, so a configured 5061 becomes 5062 and 10001
            // becomes 10002.
            if (socketport % 2 != 0) socketport++; // use an even port

            boolean inited = false;
            boolean bindFailed = false; // set when a bind attempt has failed
            int vport=socketport;
            // Set to -12 here and again after the STUN phase; inside the loop it holds the port
            // currently being tried.
            core.portStatus=-12;
            errlevel = 2;


            // Up to 15 even ports are tried, from socketport to socketport+28; for example, 10000
            // tries 10000, 10002 and so on up to 10028. A failure stops the loop early only when
            // stopRequested is set.
            for (int tries = 0; tries<15; tries++)
            {
                errlevel = 102;
                vport = socketport + tries*2;
                core.portStatus=vport;


                // Only the first port gets an unbound socket with SO_REUSEADDR. If that bind
                // throws, the same port is retried below with a plain DatagramSocket(vport) before
                // the loop moves on to the next port.
                if (vport==socketport) {
                    // first try: bind with address reuse
                    errlevel = 103;
                    try {
                        socket=new DatagramSocket(null);

                        try {
                            // Errors from setReuseAddress are ignored so the bind is still
                            // attempted without the option.
                            socket.setReuseAddress(true);
                        }
                        catch (Throwable ex)
                        {
                        }
                        errlevel=104;



                        final InetSocketAddress address = new InetSocketAddress(vport);
                        errlevel=105;
                        socket.bind(address);
                        errlevel = 106;

                        if (core.logLevel >= 3)
                            log(3, "EVENT,udp nat bind to port " + SipEngine.intToString(vport) + " (lst: " +
                                    SipEngine.intToString(socketport) + " byf: " + SipEngine.intToString(select) + ")");

                        inited=true;
                        break;
                    } catch (Throwable ex) {
                        if (core.logLevel >= 5)
                            core.logError(5, "udp nat bind inner (" + SipEngine.intToString(vport) + "/" + SipEngine.intToString(socketport) + "/" + SipEngine.intToString(select) + " " + SipEngine.intToString(errlevel) + ")", ex);
                        // Remembered so that a later success produces the extra log line naming
                        // the port actually bound.
                        bindFailed = true;
                    }
                }

                errlevel = 107;
                try {
                    socket = new DatagramSocket(vport);
                    errlevel = 108;

                    if (core.logLevel >= 3)
                        log(3, "EVENT,udp nat bind to port " + SipEngine.intToString(vport) + " (lst: " +
                            SipEngine.intToString(socketport) + " byf: " + SipEngine.intToString(select) + ")");


                } catch (Throwable ex) {
                    if (core.logLevel >= 3)
                        core.logError(3, "udp nat bind (" + SipEngine.intToString(vport) + "/" + SipEngine.intToString(socketport) + "/" + SipEngine.intToString(select) + " " + SipEngine.intToString(errlevel) + ")", ex);

                    bindFailed = true;
                    // A failed bind moves to the next port unless terminate() has asked to stop.
                    if (stopRequested)
                        break;
                    else
                        continue;
                }

                inited=true;
                break;
            }

			
			if (inited && bindFailed)
			{
                if (core.logLevel >= 3)
                    log(3, "EVENT,udp nat bind succ to port " + SipEngine.intToString(vport) + " (byf: " + SipEngine.intToString(select) + ")");
			}


            if (inited)
            {

                // Stored as lastPort so the next check can reuse it via select 4 when neither
                // localPort nor configuredPort exceeds 70.
                if (vport>0) {
                    core.boundPort = vport;
                    core.lastPort = vport;
                }

                try {
                    errlevel = 4;
                    // Waiting for Mediaench requires a positive static wait, a nonzero NAT mode
                    // and more than one NAT attempt on the engine. Any error in this block is
                    // logged and the STUN phase still runs.
                    if (SipEngine.mediaenchWait>0 && SipEngine.natMode != 0 && core.natAttempts > 1) {
                        errlevel = 5;
                        long mstarttime = SipEngine.nowMillis();

                        if (core.mediaench==null) {
                            core.mediaench = new Mediaench(core,true);
                        }

                        // The failure counter is persisted as a setting. At 17 or more the
                        // engine's timeout is zeroed, and the wait below also requires fewer than
                        // 4 recorded failures.
                        int failcount = core.readIntSetting(0,"stat_mediaenchfailcount");
                        if (failcount >= 17) {
                            core.mediaenchTimeout = 0;
                        }


                        if (core.mediaenchTimeout > 0 && failcount<4) {
                            errlevel = 6;
                            // The loop polls every 100 ms, so a 3000 ms timeout allows up to 30
                            // rounds. It ends early when the elapsed time passes the timeout, when
                            // connected reaches 2, or when SipEngine.sleep returns false.
                            int interval=100;
                            int rounds = core.mediaenchTimeout/interval;
                            boolean waitone = true;
                            for (int i=0; i < rounds; i+=1)

                            {
                                if (SipEngine.nowMillis() - mstarttime > core.mediaenchTimeout) {
                                    break;
                                }
                                if (core.mediaench.connected>=2) {
                                    break;
                                }

                                if (waitone)
                                {
                                    if (core.logLevel >= 4)
                                        log(4, "EVENT,waiting for mediaench to load and init");
                                    waitone = false;
                                }

                                if (!SipEngine.sleep(interval)) {
                                    break;
                                }
                            }
                        }
                        errlevel = 7;

                        // A connected value below 5 counts as a failure even when the wait was
                        // skipped. The counter grows only while it is below 7, so this code leaves
                        // it at 7 at most, and a success resets it to 0.
                        if (core.mediaench.connected<5) {
                            if (core.logLevel >= 4)
                                log(4, "EVENT,mediaench upnp fail " + SipEngine.intToString(core.mediaench.connected) + " " + SipEngine.intToString(-1));

                            if (failcount < 7) core.saveIntSetting(failcount+1,"stat_mediaenchfailcount");
                        }
                        else
                        {
                            if (core.logLevel >= 4)
                                log(4, "EVENT,mediaench upnp ok " + SipEngine.intToString(core.mediaench.connected) + " " + SipEngine.intToString(-1));
                            if (failcount > 0) core.saveIntSetting(0,"stat_mediaenchfailcount");
                        }

                    }

                } catch (Throwable ex) {
                    core.logError(2, "upnp nat inin (" + SipEngine.intToString(errlevel) + ")", ex);
                }

                errlevel = 8;
                // The request is built once and reused for every send.
                byte[] stunRequest = SipEngine.buildRequest("GG2");

                // Replies longer than 1550 bytes are ignored below, so the buffer leaves room to
                // spot oversized ones.
                byte[] response = new byte[1600];

                long starttime = SipEngine.nowMillis();
                // Each receive waits at most 1.2 s. On a timeout the exception is swallowed and
                // the packet keeps its initial length of 1600, so it falls into the branch for
                // more than 1550 bytes and the next trial starts.
                socket.setSoTimeout(1200);
                // Cleared when a reply of 1 to 1550 bytes is handled. If it is still set at the
                // end, portStatus is forced back to -12.
                resetPortStatus = true;
                String first=""; String lastip="";

                // An empty stunHost is resolved from "mnt." plus the region, and any result that
                // is not an IP address is replaced by a fixed address literal.
                if (core.stunHost.length()<1) {
                    core.stunHost = core.resolveAddress(0, "mnt."+core.region, false, false);
                    if (!core.isIpAddress(core.stunHost)) core.stunHost="203.0.113.10";
                }


                // At most 5 trials, each sending one or two requests followed by one receive; an
                // overall 10 s limit is checked after each receive.
                int strials=0;
                errlevel = 9;
                while (strials++ < 5) {
                    if (stopRequested) {
                        errlevel = 10;
                        break;
                    }


                    // A static stunHost1 of more than one character overrides core.stunHost. A
                    // domain name in it is split by core into host and port, and the static fields
                    // are overwritten, so later trials use the split values.
                    if (SipEngine.stunHost1.length()>1) {
                        errlevel = 11;
                        if (core.isDomainName(SipEngine.stunHost1)) { SipEngine.stunPort1 = core.extractPort(SipEngine.stunPort1,0,SipEngine.stunHost1); SipEngine.stunHost1 = core.getHost(SipEngine.stunHost1); }
                        DatagramPacket packet  = new DatagramPacket(stunRequest,stunRequest.length,InetAddress.getByName(SipEngine.stunHost1),SipEngine.stunPort1);
                        socket.send(packet);
                        errlevel = 12;
                        if (SipEngine.stunHost2.length()>1)
                        {
                            if (core.isDomainName(SipEngine.stunHost2)) { SipEngine.stunPort2 = core.extractPort(SipEngine.stunPort2,0,SipEngine.stunHost2); SipEngine.stunHost2 = core.getHost(SipEngine.stunHost2); }
                            packet = new DatagramPacket(stunRequest,stunRequest.length,InetAddress.getByName(SipEngine.stunHost2),SipEngine.stunPort2);
                            socket.send(packet);
                            errlevel = 13;
                        }
                    }
                    else {
                        errlevel = 14;

                        // The fallback resolves core.stunHost again on each trial and pairs it
                        // with a second fixed name for the other server.
                        String host = core.resolveAddress(0, core.stunHost, false, false);
                        if (stopRequested) break;

                        errlevel = 1401;

                        if (!core.isIpAddress(host)) host="203.0.113.10";

                        errlevel = 1402;
                        boolean sent = false;
                        // lastip holds the source address of the last accepted reply. The first
                        // server is asked unless that address equals the core.stunHost string.
                        if (!lastip.equals(core.stunHost))
                        {
                            errlevel = 1408;
                            InetAddress address = InetAddress.getByName(host);
                            errlevel = address == null ? 1423 : 1409;

                            DatagramPacket packet  = new DatagramPacket(stunRequest,stunRequest.length,address,SipEngine.stunPort1);
                            socket.send(packet);
                            sent = true;
                        }


                        errlevel = 1403;
                        String host2 = core.resolveAddress(0, "stun2.example", false, false);
                        if (stopRequested) break;
                        errlevel = 1404;

                        if (!core.isIpAddress(host2)) host2="203.0.113.11";

                        // The second server is skipped once it has answered; from the third trial
                        // on the first server is asked instead. If no request was sent in a trial,
                        // the loop ends.
                        if (lastip.equals("203.0.113.11"))
                        {
                            // from the third trial on, ask the first server again
                            if (strials > 2 && !lastip.equals("203.0.113.10")) {
                                errlevel = 1407;
                                InetAddress address = InetAddress.getByName(host);
                                errlevel = address == null ? 1422 : 1411;

                                DatagramPacket packet  = new DatagramPacket(stunRequest,stunRequest.length,address,SipEngine.stunPort1);
                                socket.send(packet);
                                sent = true;
                            }
                        }
                        else
                        {
                            errlevel = 1406;
                            InetAddress address = InetAddress.getByName(host2);
                            errlevel = address == null ? 1421 : 1410;

                            DatagramPacket packet  = new DatagramPacket(stunRequest,stunRequest.length,address,SipEngine.stunPort2);
                            socket.send(packet);
                            sent = true;
                        }

                        errlevel = 15;
                        if (!sent) break;
                    }

                    if (stopRequested) break;
                    // Receive errors, including timeouts, are swallowed, so packet is null only if
                    // its constructor throws.
                    DatagramPacket packet = null;

                    try {
                        packet  = new DatagramPacket(response,response.length);
                        socket.receive(packet);
                    }
                    catch (Throwable ex)
                    {
                    }
                    errlevel = 16;
                    if (stopRequested) break;
                    if (core.stopRequested) break;
                    // The 10 s limit is measured from the first send, so slow resolution also uses
                    // it up.
                    if (SipEngine.nowMillis()-starttime > 10000) break;

                    if (packet!=null) {
                        errlevel = 17;

                        if (packet.getLength() > 0) {
                            core.lastPacketTime=SipEngine.nowMillis();
                            core.idleCount=0;
                        }

                        if (packet.getLength() > 1550) {
                            // oversized or no answer: try again
                        } else if (packet.getLength() < 1) {
                            // An empty reply ends the check after 5 s; before that, a 1 ms sleep
                            // precedes the next trial.
                            if (SipEngine.nowMillis()-starttime>5000) {
                                break;
                            } else {
                                SipEngine.sleep(1);
                            }
                        } else {
                            errlevel = 18;
                            resetPortStatus = false;
                            String sfrom =  core.addrToString(packet.getAddress());
                            int rportfrom =  packet.getPort();

                            String str =  SipEngine.bytesToString(packet.getLength(),packet.getData());
                            errlevel = 19;
                            int pos = str.indexOf(" is ");
                            if (pos > 0) {
                                errlevel = 20;
                                str = str.substring(pos + 4);
                                String ip = str.substring(0, str.indexOf(':'));
                                String port = str.substring(str.indexOf(':') + 1, str.indexOf(';'));

                                errlevel = 21;
                                // The optional k1 field is the text between ";k1= " and ";k2=".
                                // core turns it into a year-month pair, which is accepted only for
                                // a year from 2021 to 2069 and a month from 0 to 13. natTime is
                                // then set a random number of seconds ahead, drawn from
                                // core.randomInt(5,186). Any error in this step is ignored.
                                pos = str.indexOf(";k1= ");
                                if (pos > 0) {
                                    try {
                                        String hostkey = str.substring(pos + 5, str.indexOf(";k2="));
                                        String str6 = core.decodeHostKey(hostkey);
                                        int ny = SipEngine.toInt(0, str6.substring(0, str6.indexOf('-')));
                                        int nm = SipEngine.toInt(99, str6.substring(str6.indexOf('-') + 1));
                                        if (ny > 2020 && ny < 2070 && nm >= 0 && nm < 14) {
                                            core.natYear = ny;
                                            core.natMonth = nm;
                                            core.natTime = SipEngine.nowMillis() + core.randomInt(5,186)*1000;
                                        }
                                    } catch (Throwable ex) {
                                    }
                                }

                                errlevel = 22;

                                // The answer is used only if the text returned by core.fetchHost
                                // is longer than 3 characters and is an IP address that is neither
                                // private nor loopback, and the parsed port is positive.
                                str = core.fetchHost(10,ip);
                                int extport = SipEngine.toInt( 0, port);
                                errlevel = 23;

                                if ((extport>0) && (str.length()>3) && core.isIpAddress(str) &&
                                        (!core.isPrivateAddress(str)) && (!core.isLoopback(str)) ) {

                                    errlevel = 24;
                                    // externAddr and externPort are updated for every usable
                                    // answer, before any natDetectMode check.
                                    core.externAddr = str;
                                    core.externPort = extport;
                                    core.setExternAddr(str);

                                    if (core.logLevel >= 6)
                                        log(6, "EVENT,stun answer received for local: " + core.formatAddress(vport, core.getLocalIp()) +
                                                " as extern: " + core.formatAddress(extport, str) +
                                                " from server: " + core.formatAddress(rportfrom, sfrom));
                                    else if (core.logLevel >= 5)
                                        log(5, "EVENT,stun answer received for local: " + core.formatAddress(vport, core.getLocalIp()) +
                                                " as extern: " + core.formatAddress(extport, str) +
                                                " from server port: " + SipEngine.intToString(rportfrom));


                                    errlevel = 25;
                                    // Mode 0 never compares addresses. Modes 2 and 4 and above
                                    // always compare, while modes 1 and 3 compare only when the
                                    // external port equals the local port. The else branch handles
                                    // the other cases and ends the trials.
                                    if (SipEngine.natDetectMode > 0 && (SipEngine.natDetectMode == 2 || SipEngine.natDetectMode >= 4 || extport == vport)) {
                                        errlevel = 26;
                                        // The answer repeats the stored public address and port.
                                        // natMatch 2 needs confirmation: the previous answer came
                                        // from a different server (lastip set and not equal to
                                        // sfrom) and reported the same address:port as first.
                                        if (extport == core.publicPort && str.equalsIgnoreCase(core.publicAddr)) {
                                            if (extport == vport && (lastip.length() > 0 && !lastip.equals(sfrom) && first.equals(core.formatAddress(extport, str)))) {
                                                core.natMatch = 2;
                                            } else if (SipEngine.natDetectMode == 2 && (lastip.length() > 0 && !lastip.equals(sfrom) && first.equals(core.formatAddress(extport, str)))) {
                                                core.natMatch = 2;
                                            } else if (SipEngine.natDetectMode == 3 && extport == vport) {
                                                core.natMatch = 2;
                                            } else if (SipEngine.natDetectMode >= 4) {
                                                core.natMatch = 1;
                                            }
                                            if (core.logLevel>=3) log(3,"EVENT,stun addr is same as already changed addr: "+core.formatAddress(core.publicPort,core.publicAddr)+" match: "+SipEngine.intToString(core.natMatch));
                                        } else {
                                            if (SipEngine.natDetectMode >= 3 || (lastip.length() > 0 && !lastip.equals(sfrom) && first.equals(core.formatAddress(extport, str)))) {
                                                errlevel = 27;
                                                // publicAddr and publicPort are filled only while
                                                // they still look unset, so a stored public address
                                                // is not overwritten. natMatch becomes 1 when the
                                                // answer equals publicAddr and 2 when it is also
                                                // confirmed with a matching port.
                                                if (core.publicAddr.length() < 3) {
                                                    core.firstAddr = str;
                                                    core.publicAddr = str;
                                                }
                                                if (core.publicPort < 3 && (  SipEngine.natDetectMode == 2 || SipEngine.natDetectMode >= 4 || vport == core.localPort ) ) {
                                                    core.publicPortSeen = extport;
                                                    core.publicPort = extport;
                                                }
                                                if (str.equalsIgnoreCase(core.publicAddr)) {
                                                    core.natMatch = 1;
                                                    if (extport == vport || core.publicPort == extport) {
                                                        if (lastip.length() > 0 && !lastip.equals(sfrom) && first.equals(core.formatAddress(extport, str))) {
                                                            core.natMatch = 2;
                                                        }
                                                    }
                                                }

                                                // Saved only outside random mode, so the next check
                                                // can start from it through select 7.
                                                if (!core.randomPortMode) core.savedPort=vport;

                                                errlevel = 28;
                                                core.setExternAddr(str);
                                                // setExternAddr receives the bare address first and
                                                // then the address combined with the port.
                                                core.setExternAddr(core.formatAddress(extport, str));


                                                if (core.logLevel >= 3)
                                                    log(3, "EVENT,udp nat detected public: " + core.formatAddress(extport, str) +
                                                            " match: " + SipEngine.intToString(core.natMatch) + " private: " + core.formatAddress(vport, core.getLocalIp()) + " public: " + core.formatAddress(core.publicPort, core.publicAddr));
                                                // An accepted answer ends the trials.
                                                break;
                                            } else {
                                                // The answer is not yet confirmed. Mode 4 and above
                                                // adopts it as the public address from a single
                                                // server, taking the port only in mode 5 and above,
                                                // and keeps asking. In lower modes, an answer that
                                                // differs from an earlier one means the mapping is
                                                // unstable and the check stops.
                                                if (SipEngine.natDetectMode >= 4) {
                                                    errlevel = 29;
                                                    if (core.publicAddr.length() < 4) {
                                                        core.firstAddr = str;
                                                        core.publicAddr = str;
                                                        core.setExternAddr(str);
                                                    }

                                                    if (SipEngine.natDetectMode >= 5 && core.publicPort < 4) {
                                                        core.publicPortSeen = extport;
                                                        core.publicPort = extport;
                                                    }

                                                    if (str.equalsIgnoreCase(core.publicAddr)) {
                                                        core.natMatch = 1;
                                                    }
                                                } else if (first.length() > 0 && !first.equals(core.formatAddress(extport, str))) {
                                                    errlevel = 30;
                                                    if (core.logLevel >= 3)
                                                        log(3, "EVENT,udp nat not stable. local: " + core.formatAddress(vport, core.getLocalIp()) + " public: " + core.formatAddress(extport, str) + " oldchanged: " + core.formatAddress(core.publicPort, core.publicAddr));
                                                    core.natMatch = 0;
                                                    if (SipEngine.natStableFlag == 1) SipEngine.natStableFlag = 0;
                                                    break;
                                                }
                                            }
                                        }

                                        // remember this answer and ask the next server
                                        errlevel = 31;
                                        // first and lastip carry this answer into the next trial,
                                        // where the confirmation checks compare against them.
                                        first = core.formatAddress(extport, str);
                                        if (core.logLevel >= 3)
                                            log(3, "EVENT,udp nat from first server " + first);
                                        lastip = sfrom;
                                    } else {
                                        // This branch runs for mode 0, or for modes 1 and 3 when
                                        // the ports differ. A translated port clears natMatch and
                                        // the stable flag, and either way the trials end.
                                        if (extport != vport) {
                                            if (core.logLevel >= 3)
                                                log(3, "EVENT,udp nat not simmetric. local: " + core.formatAddress(vport, core.getLocalIp()) + " public: " + core.formatAddress(extport, str) + " oldchanged: " + core.formatAddress(core.publicPort, core.publicAddr));
                                            core.natMatch = 0;
                                            if (SipEngine.natStableFlag == 1) SipEngine.natStableFlag = 0;
                                        } else {
                                            if (core.logLevel >= 3) log(3, "EVENT,udp nat skip stun detect");
                                        }
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }

                // Set to 2 after the STUN phase whether or not an external address was learned.
                core.natStatus=2;
                core.portStatus=-12;

            }
            else
            {
                // No bind succeeded, so no requests are sent and status 3 is recorded.
                socket=null;
                core.natStatus=3;
                core.portStatus=-12;
            }



        }
        catch (Throwable ex)
        {
            // The failing step is logged by errlevel. Unless a stop was requested, an exception
            // message containing "cess deni" after its first character sets accessDenied.
            if (core != null)
                core.logError(2,"udp nat in ("+ SipEngine.intToString(errlevel)+") ",ex);
            if (!stopRequested && core!=null) {
                if (ex.getMessage() != null) {
                    if (ex.getMessage().indexOf("cess deni") > 0) core.accessDenied = true;
                }
            }
        }

        // The socket is closed after both success and failure; terminate() may already have closed
        // it and set it to null.
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Throwable ex)
        {
            if (core != null)
                core.logError(2,"udp nat ex ",ex);
        }

        // Still set only if an exception came after the STUN phase started but before any reply
        // was handled, since the normal path resets portStatus itself.
        if (resetPortStatus)
        {
            try {
                if (core != null) core.portStatus=-12;
            } catch (Throwable ex) { }
        }

    }


    /**
     * The flag is set before the socket is closed, so the send or receive that then throws in
     * detectNat() finds stopRequested set and leaves its loop. Every error is ignored, and the log
     * line appears only when a socket was open.
     */
    public final void terminate() {
        try {
            stopRequested = true;
            if (socket != null) {
                log(5,"EVENT,udp nat terminated");
                try {
                    socket.close();
                } catch (Throwable ex) { }
                socket=null;
            }
        } catch (Throwable ex)
        {
        }
    }


    @Override
    public final void run() {
		// Copies the field so that registration, the NAT check and the final resets all use the
		// same engine reference.
		SipEngine core = this.core;
        try {

			core.registerThread("natcheck");
	  	    // Records when the check started, in elapsed realtime; it is replaced by 1 once
	  	    // detectNat() returns.
	  	    core.startTime=SystemClock.elapsedRealtime();

			detectNat();

            // startTime set to 1 and natCheckThread cleared mark that this check has finished; an
            // exception skips this reset.
            core.startTime=1;

            core.natCheckThread=null;

		}
		catch (Throwable ex) { }
	}


}
