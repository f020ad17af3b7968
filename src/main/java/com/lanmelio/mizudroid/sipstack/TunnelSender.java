/*
 * Runs a background thread that drains a shared queue of packets into a batch, joins consecutive
 * packets with the same connection and type into one send buffer, and passes each buffer to the
 * tunnel channel. Producers call enqueue, which adds and notifies under the queue's monitor. The
 * run loop waits on that same monitor, moves every queued packet into batch, clears the queue, and
 * then sends outside the lock. Slow steps set engine.lastDelayTime, and for the next 60 seconds
 * that timestamp blocks duplicate sends, filler packets and rtp caching. shutdown sets closing and
 * wakes the thread, and run leaves its loop once the queue is empty or after 1000 closing rounds.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import com.lanmelio.jvoip.TextJoiner;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance runs as its own thread. Its public fields are shared with sendPacket, waitForSend
 * and getCacheSize, and only queue is ever locked.
 */
public final class TunnelSender extends Thread {
    /**
     * Limits a merged buffer in tunnel modes 2 and above, and together with extraSize sizes
     * fillerBuffer at 3200 bytes.
     */
    public final int bufferSize = 2176;
    public final int extraSize = 1024;
    public final SipEngine engine;
    /**
     * Packets moved out of queue for the current round. Only run fills it, and it is kept across a
     * round when run defers sending to collect more rtp packets.
     */
    public List batch = null;
    /**
     * Filled by enqueue and emptied by run. Every wait and notifyAll uses this list's monitor.
     */
    public List queue = null;
    /**
     * Set by shutdown. It is volatile so the run loop sees it without taking a lock.
     */
    public volatile boolean closing = false;
    /**
     * Set by run after 1000 rounds spent closing. Once it is set, shutdown no longer notifies.
     */
    public volatile boolean stopped = false;
    public TunnelChannel tunnel = null;
    /**
     * Incremented on each round where the tunnel is not ready and fewer than 30 packets are
     * batched, up to 50, and halved on other rounds. waitForSend lengthens its wait when this is
     * low and shortens it when this is above 10.
     */
    public int backoff = 0;
    /**
     * Holds the merged bytes of one outgoing buffer. The merge limits in run decide how much of
     * its 5248 bytes is used.
     */
    public final byte[] sendBuffer = new byte[5248];
    /**
     * Incremented on every waitForSend call. The higher it grows, the fewer 10 ms polls each wait
     * allows.
     */
    public int failCount = 0;
    /**
     * Set at the start and end of sendPacket. Run compares it with the clock to decide whether to
     * keep collecting rtp packets.
     */
    public long lastSendTime = 0;

    /**
     * Sums the lengths of the packets in batch and then in queue, reading both without their
     * locks. If the first loop fails, the exception is logged and the partial sum is returned.
     * Packets already copied by run have length 0, so they add nothing.
     */
    public final int getCacheSize() {
        int ret = 0;

        try {
            // Reads the field once so both the size check and the loop use the same list
            // reference.
            List list = batch; //synch list access
            if ((list != null) && (!list.isEmpty())) {
                int sz = list.size();
                for (int i = 0; i < sz; i++) {
                    ret += ((QueuedPacket) list.get(i)).length;
                }
            }
        } catch (Throwable ex) {
            engine.logException(3, "Sender.GetCacheSize", ex);
            return ret;
        }

        try {
            List list = queue; //synch list access
            if ((list != null) && (!list.isEmpty())) {
                int sz = list.size();
                for (int i = 0; i < sz; i++) {
                    ret += ((QueuedPacket) list.get(i)).length;
                }
            }
        } catch (Throwable ex) {
            engine.logException(3, "Sender.GetCacheSize", ex);
        }
        return ret;
    }

    /**
     * Polls the tunnel every 10 ms for a number of rounds worked out from failCount and backoff,
     * with max as an upper bound when it is positive. For example, on the first call failCount
     * becomes 1, giving 30; with backoff 0 this is tripled to 90; with max 200 it stays 90, so the
     * wait lasts at most about 900 ms. Calls 2 and 3 give 10, calls 4 to 10 give 2, and later
     * calls give 1.
     */
    public final void waitForSend(int max) {
        int cnt = 0;
        try {
            if (++failCount < 2)
                cnt = 30;
            else if (failCount < 4)
                cnt = 10;
            else if (failCount > 10)
                cnt = 1;
            else
                cnt = 2;

            // A low backoff triples the count, capped at 100. A backoff above 10 halves it, and
            // the floor below then raises any 0 back to 1.
            if (backoff < 2) {
                cnt *= 3;
                if (cnt > 100)
                    cnt = 100;
            } else if (backoff > 10) {
                cnt /= 2;
            }
            if (cnt < 1)
                cnt = 1;
            if ((max > 0) && (cnt > max))
                cnt = max;

            int i = 0;
            for (; i < cnt; i++) {
                Thread.sleep(10);
                // Returns as soon as the tunnel is ready, or once more than 50 new packets have
                // queued beyond the batch, so a growing backlog is not held up.
                if (tunnel.isReadyToSend()) {
                    // More than 60 polls means more than 600 ms of sleep. Setting lastDelayTime
                    // then suspends duplicate and filler sends for a minute.
                    if (i > 60) {
                        engine.log(5, "EVENT,wait for send a took more then 600 msec " + Integer.toString(i), false);
                        engine.lastDelayTime = SystemClock.elapsedRealtime();
                    }
                    return;
                } else {
                    if (queue.size() > (batch.size() + 50)) {
                        if (i > 60) {
                            engine.log(5, "WARNING,wait for send b took more then 600 msec " + Integer.toString(i), false);
                            engine.lastDelayTime = SystemClock.elapsedRealtime();
                        }
                        return;
                    }
                }
            }
            // Here every poll was used and the tunnel never reported ready.
            if (i > 60) {
                engine.log(5, "WARNING,wait for send c took more then 600 msec " + Integer.toString(i), false);
                engine.lastDelayTime = SystemClock.elapsedRealtime();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * The l bytes of sendBuffer are passed through tunnel.prepare, and the length it returns is what
     * gets sent. A returned length below 1 means nothing is sent. Exceptions are reported and not
     * rethrown.
     */
    public final void sendPacket(int txtf, int l, Connection lastcon, byte[] sendBuffer) {
        // Setting this first lets the 900 ms check below measure the whole call, including prepare
        // and send.
        lastSendTime = SystemClock.elapsedRealtime();

        if (sendBuffer != null) {
            try {
                long sendStart = SystemClock.elapsedRealtime();

                int le = l;
                // Cleared before each send. The slow-send checks here and in run only fire when it
                // is still false after the send.
                tunnel.delayHandled = false;
                le = tunnel.prepare(le, sendBuffer, 0);
                if (le >= 1) {
                    tunnel.send(txtf, le, lastcon, sendBuffer);

                    // A send that took more than 400 ms is logged and marks lastDelayTime.
                    if ((SystemClock.elapsedRealtime() - sendStart > 400) && (!tunnel.delayHandled))
                    {
                        engine.lastDelayTime = SystemClock.elapsedRealtime();
                        engine.log(5, "WARNING,delayed oop SendEx " + Long.toString(SystemClock.elapsedRealtime() - sendStart), false);
                    }
                }
            } catch (Throwable ex) {
                engine.logException(2, "tsenderSend", ex);
            }
        }

        if (engine.logLevel > 3)
        {
            // Only checked when logLevel is above 3. The duration is shown in whole seconds
            // through integer division, so 1.9 s is shown as 1.
            if ((SystemClock.elapsedRealtime() - lastSendTime > 900) && !tunnel.delayHandled && !engine.suppressSendWarnings)

            {
                engine.lastDelayTime = SystemClock.elapsedRealtime();
                StringBuilder builder = new StringBuilder("WARNING, tunnel sender send took ")
                        .append(Long.toString((SystemClock.elapsedRealtime() - lastSendTime) / 1000)).append(" sec for ");
                engine.log(4, TextJoiner.appendIntToString(sendBuffer.length, builder, " bytes"), false);
            }
        }
        // Stamped again at the end so run's 10 ms caching window counts from when this send
        // finished.
        lastSendTime = SystemClock.elapsedRealtime();
    }

    /**
     * Sets closing first and then notifies under the queue's monitor, so a run thread blocked in
     * queue.wait wakes up, sees closing and leaves its wait loop. Exceptions are swallowed.
     */
    public final void shutdown() {
        try {
            closing = true;
            if ((queue != null) && (!stopped))
                synchronized (queue) {
                    queue.notifyAll();
                }
        } catch (Throwable ex) {
        }
    }

    /**
     * Adds a packet to the send queue and wakes up the sender thread.
     *
     * @param buff the packet to send
     */
    public final boolean enqueue(QueuedPacket buff) {
        // Returns false only when queue was never created. Otherwise the packet is always
        // accepted, including duplicates and null, which run skips with a warning.
        if (queue == null)
            return false;

        // Adding and notifying while holding the monitor that run waits on ensures a packet added
        // between run's empty check and its wait still wakes it.
        synchronized (queue) {
            queue.add(buff);
            queue.notifyAll();
        }
        return true;
    }

    /**
     * Drops every pending packet from both lists. The queue is cleared under its monitor, while
     * batch is cleared directly because only the run thread uses it. Called from run's error
     * handler.
     */
    public final void reset() {
        try {
            if (!queue.isEmpty()) {
                engine.log(5, "EVENT, tunnelsender reset a", false);
                synchronized (queue) {
                    queue.clear();
                }
            }

            if (!batch.isEmpty()) {
                engine.log(5, "EVENT, tunnelsender reset b", false);
                batch.clear();
            }
        } catch (Throwable ex) {
            engine.logException(3, "SenderReset", ex);
        }
    }

    /**
     * The 9000 cap never binds, because waitForSend's own rules allow at most 90 polls, about 900
     * ms.
     */
    public final void waitLongSend() {
        waitForSend(9000);
    }

    @Override
    public final void run() {
        // The size limit is drawn once per thread, between 800 and 1300 bytes. Rtp collection
        // stops once getCacheSize reaches it.
        int maxPacketSize;
        // Countdown, in qualifying rtp flushes, until the next filler packet. It is redrawn after
        // each filler.
        int rtpMicroDelay;
        byte[] fillerBuffer;

        try {
            engine.registerThread("tunnelsender");
            maxPacketSize = engine.randomInt(800, 1300);
            rtpMicroDelay = engine.randomInt(1, 300);
            // 3200 bytes. The first 1500 are randomised once, and then the first five bytes are
            // set to a fixed header that the later randomising never touches.
            fillerBuffer = new byte[bufferSize + extraSize];
            for(int aa=0; aa<(1500); aa++)
                fillerBuffer[aa] = (byte)engine.random.nextInt();
            fillerBuffer[0]=0x02;
            fillerBuffer[1]=0x1F;
            fillerBuffer[2]=0x43;
            fillerBuffer[3]=0x51;
            fillerBuffer[4]=0x46;
        } catch (Throwable ex) {
            // If setup fails, the thread ends before entering the send loop.
            SipEngine.logFatal("FATALCATCH: jhfsd56gf");
            return;
        }

        // False only when the previous round deferred sending. In that case batch is not cleared,
        // and the newly queued packets are appended after the ones already waiting.
        boolean sendonordy = true;
        // Progress marker written at many steps and included in the exception log, so a failure
        // can be placed in the loop.
        int progress = 1;
        int skipped = 0;
        int reportedState = 0;
        // Counts buffers that qualify for a filler packet until it equals rtpMicroDelay.
        int fakeCounter = 0;
        // Type and connection of the bytes currently in sendBuffer. Merging compares each new
        // packet against these.
        int lasttxtf = 15;
        Connection lastcon = null;

        try {
            while (!stopped) {
                try {

                    // While closing, each round counts toward a 1000-round limit. The loop ends
                    // early as soon as the queue is empty.
                    if (closing)
                    {
                        skipped++;
                        if (skipped > 1000) {
                            stopped = true;
                            break;
                        } else {
                            if (queue.isEmpty())
                                break;//ok, queue is empty,so we can close
                        }
                    }

                    progress = 2;
                    // reportedState remembers the last reported state, so each connected, reconnecting or
                    // disconnected callback fires only once per change.
                    if (reportedState != 1 && engine.isConnected() && !engine.isReconnecting()) {
                        reportedState = 1;
                        engine.onConnected("ts1");
                    } else if (reportedState != 3 && engine.isReconnecting()) {
                        reportedState = 3;
                        engine.onReconnecting("ts2");
                    } else if (reportedState != 2 && !engine.isConnected() && !engine.isReconnecting()) {
                        reportedState = 2;
                        engine.onDisconnected("ts3");
                    }

                    // Checked again after the state callbacks, so an empty queue during shutdown
                    // does not go on to wait.
                    if (closing && queue.isEmpty())
                        break;

                    //wait for data in waiting to distribute buffer
                    long durms = SipEngine.nowMillis();
                    int lasttype;
                    synchronized (queue) {
                        if ((SipEngine.nowMillis() - durms > 400) && (!tunnel.delayHandled)) {
                            if (engine.logLevel >= 5)
                                engine.log(5, "WARNING,delayed oop synchronized list get1 " + SipEngine.longToString(SipEngine.nowMillis() - durms), false);
                        }

                        progress = 6;
                        // Sleeps in 60 ms slices when fastPolling is set, and 2 s slices
                        // otherwise. Each wake re-checks the queue and closing.
                        while (queue.isEmpty() && (!closing) && (engine != null)) {
                            if (engine.fastPolling) {
                                queue.wait(60);
                            } else {
                                queue.wait(2000);//standard wait
                            }
                        }

                        // Reaching this point with an empty queue means the wait loop ended
                        // because of closing or a null engine, so the thread leaves the loop.
                        if (queue.isEmpty()) {
                            if ((!closing) && (engine != null)) {
                                continue;
                            }
                            break;//ok,we can close
                        }

                        durms = SipEngine.nowMillis();
                        // Skipped after a caching round, so the deferred packets stay at the front
                        // of batch.
                        if (sendonordy) {
                            progress = 2501;
                            batch.clear();
                        }

                        // -1: nothing yet, 0: only non-rtp, 2: only rtp, 1: mixed
                        lasttype = -1;
                        progress = 2501;
                        // For example, queued types 5, 5 and 3 move lasttype from -1 to 2, stay at
                        // 2, then change it to 1 for mixed. Only packets taken this round affect
                        // it.
                        for (int j = 0; j < queue.size(); j++)
                        {
                            QueuedPacket a = (QueuedPacket) queue.get(j);

                            if (a.type == 5) {
                                if (lasttype == -1)
                                    lasttype = 2;
                                else
                                if (lasttype == 0)
                                    lasttype = 1;
                            } else {
                                if (lasttype == -1)
                                    lasttype = 0;
                                else
                                if (lasttype == 2)
                                    lasttype = 1;
                            }

                            //copy each buffer to batch list
                            batch.add(a); //copy reference
                        }

                        progress = 2502;
                        // Cleared while still holding the monitor, so any packet enqueued after
                        // this point belongs to the next round.
                        queue.clear();
                        // all buffers are in batch array
                    }

                    int sentrtp = 0;
                    // If taking the lock took over 800 ms, sentrtp is set, which drops every
                    // packet of type 5 or 6 in this batch.
                    if ((SipEngine.nowMillis() - durms > 400) && (!tunnel.delayHandled))
                    {
                        if (SipEngine.nowMillis() - durms > 800) {
                            sentrtp = 1;
                        }
                        engine.lastDelayTime = SipEngine.nowMillis();
                        if (engine.logLevel >= 5)
                            engine.log(5, "WARNING,delayed oop synchronized list get2 " + SipEngine.longToString(SipEngine.nowMillis() - durms), false);
                    }

                    // The send loop below walks exactly this many packets.
                    int size = batch.size();
                    if (size < 1)
                        lasttype = 0;

                    progress = 2503;
                    // When the tunnel is not ready and fewer than 30 packets are batched, the
                    // round waits before sending: up to 200 ms of polling for rtp-only batches,
                    // 400 ms for mixed ones, and the longer default otherwise. Once backoff
                    // reaches 50, sending goes ahead without waiting.
                    if ((backoff < 50) && !tunnel.isReadyToSend() && (batch.size() < 30)) {
                        progress = 2504;
                        if (engine.logLevel >= 5)
                            engine.log(5, "WARNING, waiting for tunnel send state", false);
                        backoff++;
                        if (lasttype == 2)
                            waitForSend(200);
                        else if (lasttype == 1)
                            waitForSend(400);
                        else
                            waitLongSend();
                    } else {
                        if (backoff > 0)
                            backoff = backoff / 2;
                    }

                    progress = 2505;
                    // keep collecting rtp packets when the last send was very recent
                    if ((engine.getTransportMode() >= 4) && (lasttype >= 2) && (size <= 20)
                            && (lastSendTime != 0)
                            && (SipEngine.nowMillis() - lastSendTime < 10)
                            && (SipEngine.nowMillis() - lastSendTime >= 0)
                            && (getCacheSize() < maxPacketSize)
                            && ((engine.lastDelayTime == 0)
                            || ((SipEngine.nowMillis() - engine.lastDelayTime) >= 60000)
                            || ((SipEngine.nowMillis() - engine.lastDelayTime) < 0))) {
                        progress = 2506;
                        sendonordy = false;
                        if (engine.logLevel >= 9)
                            engine.log(9, "EVENT, kkkkkk caching on send " + SipEngine.intToString(getCacheSize()), false);
                        engine.sleep(3);
                        continue;
                    }

                    // msgtxtlen is the number of bytes now in sendBuffer. flushed records that a
                    // buffer was already sent mid-batch, and that blocks the trailing duplicate
                    // and filler sends below.
                    int msgtxtlen = 0;
                    int flushed = 0;
                    for (int i = 0; i < size; i++) {
                        sendonordy = true;
                        progress = 8;
                        QueuedPacket packet = (QueuedPacket) batch.get(i);

                        if (packet == null)
                        {
                            progress = 9;
                            if ((engine.logLevel >= 4) && (!closing))
                                engine.log(4, "WARNING, tunnel sender buff null", false);
                            continue;
                        }

                        // Once sentrtp is set, the packets of type 5 or 6 in the rest of the batch
                        // are skipped.
                        if ((sentrtp != 0) && ((packet.type == 5) || (packet.type == 6)))
                        {
                            progress = 8002;
                            if (engine.logLevel >= 9)
                                engine.log(9, "WARNING, skip rtp on bigdelay", false);
                            continue;
                        }

                        if (msgtxtlen > 0) {
                            progress = 8003;
                            // append to the current buffer only for the same connection and type and if it fits
                            boolean append = false;
                            // A packet is merged only when it has the same connection and type as
                            // the data already buffered. Type 5 is never merged while redundancy
                            // is on. For example, in tunnel mode 0 or 1, with 500 bytes buffered
                            // and a 200-byte packet, 708 must not exceed maxTunnelPacketSize. In
                            // modes 2 and above, the limit is length+12 within bufferSize, 2176.
                            if ((lastcon == packet.connection) && (lasttxtf == packet.type)
                                    && ((engine.redundancyMode <= 0) || (lasttxtf != 5))) {
                                int tunnelMode = tunnel.tunnelMode;
                                if (((tunnelMode >= 2) || (packet.length + msgtxtlen + 8 <= engine.maxTunnelPacketSize))
                                        && ((tunnelMode < 2) || (packet.length + msgtxtlen + 12 <= bufferSize)))
                                    append = true;
                            }

                            // The new packet cannot join the buffer, so the buffer is sent now and
                            // the packet starts a fresh one.
                            if (!append) {
                                //current is not possible to add to current buffer,send now
                                progress = 8004;
                                long sendStart = SipEngine.nowMillis();
                                sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                                // A send slower than 800 ms sets sentrtp, so the remaining rtp
                                // packets of this batch are dropped.
                                if ((SipEngine.nowMillis() - sendStart > 400) && (!tunnel.delayHandled)) {
                                    if ((sentrtp == 0) && (SipEngine.nowMillis() - sendStart > 800))
                                        sentrtp = 1;

                                    engine.lastDelayTime = SipEngine.nowMillis();
                                    if (engine.logLevel >= 5)
                                        engine.log(5, "WARNING,delayed oop sender Send1 " + SipEngine.longToString(SipEngine.nowMillis() - sendStart), false);
                                }
                                // Counts only the first send. Duplicate sends are not added to
                                // bytesSent.
                                SipEngine.bytesSent += msgtxtlen;

                                progress = 8005;
                                // With redundancy on, an rtp buffer of 21 to 610 bytes is sent a
                                // second time, unless a delay was recorded within the last minute.
                                if ((engine.redundancyMode > 0) && (lasttxtf == 5)
                                        && (msgtxtlen > 20) && (msgtxtlen < 611)
                                        && ((engine.lastDelayTime == 0)
                                        || ((SipEngine.nowMillis() - engine.lastDelayTime) > 60000)
                                        || ((SipEngine.nowMillis() - engine.lastDelayTime) < 0)))
                                {
                                    progress = 8006;
                                    sendStart = SipEngine.nowMillis();

                                    if (engine.logLevel >= 10)
                                        engine.log(9, "EVENT,tttttuuuuu double send b", false);

                                    sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                                    if ((SipEngine.nowMillis() - sendStart > 400) && (!tunnel.delayHandled))
                                    {
                                        if ((sentrtp == 0) && (SipEngine.nowMillis() - sendStart > 800))
                                            sentrtp = 1;

                                        engine.lastDelayTime = SipEngine.nowMillis();
                                        if (engine.logLevel >= 5)
                                            engine.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - sendStart), false);
                                    }
                                }
                                else
                                if (engine.redundancyMode < 1)
                                {
                                    TunnelChannel channel = tunnel;
                                    if ((channel.rtpQuality >= 100) && (lasttxtf == 5)
                                            && (msgtxtlen > 20) && (msgtxtlen < 611)
                                            && (channel.tunnelMode <= 5) && (channel.activeCallCount > 0)
                                            && (channel.getConnectedSeconds() > 1400))
                                    {
                                        boolean skip = false;
                                        if (engine.randomInt(0, 100) <= 93)
                                        {
                                            if (tunnel.activeCallCount <= 1)
                                                skip = true;
                                            else
                                            if (engine.randomInt(0, 100) <= 85)
                                                skip = true;
                                        }

                                        // Also requires the queue to be empty, read without its
                                        // lock, so duplicates are not sent while new packets are
                                        // waiting.
                                        if (!skip
                                                && ((engine.lastDelayTime == 0)
                                                || ((SipEngine.nowMillis() - engine.lastDelayTime) > 60000)
                                                || ((SipEngine.nowMillis() - engine.lastDelayTime) < 0))
                                                && queue.isEmpty())
                                        {
                                            progress = 8007;
                                            sendStart = SipEngine.nowMillis();

                                            if (engine.logLevel >= 10)
                                                engine.log(9, "EVENT,tttttuuuuu double send c", false);

                                            sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                                            if ((SipEngine.nowMillis() - sendStart > 400) && (!tunnel.delayHandled))
                                            {
                                                if ((sentrtp == 0) && (SipEngine.nowMillis() - sendStart > 800))
                                                    sentrtp = 1;

                                                engine.lastDelayTime = SipEngine.nowMillis();
                                                if (engine.logLevel >= 5)
                                                    engine.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - sendStart), false);
                                            }
                                        }
                                    }
                                }

                                // The buffer is now free for the current packet. flushed stays set
                                // for the rest of the round.
                                msgtxtlen = 0;
                                flushed = 1;
                            } //send buffer END
                        }

                        progress = 8008;
                        //copy current packet to text buffer start
                        lastcon = packet.connection;
                        lasttxtf = packet.type;

                        // Two fixed bytes separate merged packets, so a buffer of n packets
                        // carries 2(n-1) separator bytes.
                        if (msgtxtlen > 0)
                        {
                            progress = 8009;
                            sendBuffer[msgtxtlen] = 2;
                            sendBuffer[msgtxtlen + 1] = 30;
                            msgtxtlen = msgtxtlen + 2;
                        }

                        progress = 8010;
                        System.arraycopy(packet.data, 0, sendBuffer, msgtxtlen,
                                packet.length);
                        msgtxtlen = msgtxtlen
                                + packet.length;
                        // Zeroed after copying, so getCacheSize counts this packet as 0 from now
                        // on.
                        packet.length = 0;

                        // A packet queued more than 900 ms ago marks a delay and sets sentrtp.
                        // Later rtp packets in the batch, and a final rtp buffer, are then
                        // dropped.
                        if ((sentrtp == 0) && (SipEngine.nowMillis() - packet.queuedTime > 900))
                        {
                            progress = 8011;
                            engine.lastDelayTime = SipEngine.nowMillis();

                            if (engine.logLevel >= 5)
                                engine.log(5, "WARNING,delayed oop for buff item a "
                                        + SipEngine.longToString(SipEngine.nowMillis() - packet.queuedTime)
                                        + " " + SipEngine.intToString(size), false);

                            sentrtp = 1;
                        }
                    }

                    //send message from text buffer start
                    if ((msgtxtlen > 0)
                            && ((sentrtp == 0) || ((lasttxtf != 5) && (lasttxtf != 6)))) {

                        sendonordy = true;
                        progress = 8013;

                        long sendStart = SipEngine.nowMillis();
                        sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                        if ((SipEngine.nowMillis() - sendStart > 400) && (!tunnel.delayHandled))
                        {
                            if ((sentrtp == 0) && (SipEngine.nowMillis() - sendStart > 800))
                                sentrtp = 1;

                            engine.lastDelayTime = SipEngine.nowMillis();
                            if (engine.logLevel >= 5)
                                engine.log(5, "WARNING,delayed oop sender Send3 " + SipEngine.longToString(SipEngine.nowMillis() - sendStart), false);
                        }

                        SipEngine.bytesSent += msgtxtlen;

                        // The trailing duplicate is sent only when nothing was flushed mid-batch.
                        // It follows the same redundancy rules as the mid-batch duplicate above.
                        if ((flushed == 0) && (engine.redundancyMode > 0) && (lasttxtf == 5)
                                && (msgtxtlen > 20) && (msgtxtlen < 611)
                                && ((engine.lastDelayTime == 0)
                                || ((SipEngine.nowMillis() - engine.lastDelayTime) > 60000)
                                || ((SipEngine.nowMillis() - engine.lastDelayTime) < 0)))
                        {
                            progress = 8014;
                            sendStart = SipEngine.nowMillis();

                            if (engine.logLevel >= 10)
                                engine.log(9, "EVENT,tttttuuuuu double send e", false);

                            sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);

                            if ((SipEngine.nowMillis() - sendStart > 400) && (!tunnel.delayHandled))
                            {
                                if ((sentrtp == 0) && (SipEngine.nowMillis() - sendStart > 800))
                                    sentrtp = 1;

                                engine.lastDelayTime = SipEngine.nowMillis();
                                if (engine.logLevel >= 5)
                                    engine.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - sendStart), false);
                            }
                        }
                        else
                        {
                            // A duplicate sent in this branch rules out a filler packet in the
                            // same round.
                            boolean sentAgain = false;
                            if ((flushed == 0) && (engine.redundancyMode < 1)) {
                                TunnelChannel channel = tunnel;
                                if ((channel.rtpQuality >= 100) && (lasttxtf == 5)
                                        && (msgtxtlen > 20) && (msgtxtlen < 611)
                                        && (channel.tunnelMode <= 5) && (channel.activeCallCount > 0)
                                        && (channel.getConnectedSeconds() > 1400))
                                {
                                    boolean skip = false;
                                    if (engine.randomInt(0, 100) <= 93)
                                    {
                                        if (tunnel.activeCallCount <= 1)
                                            skip = true;
                                        else
                                        if (engine.randomInt(0, 100) <= 85)
                                            skip = true;
                                    }

                                    if (!skip
                                            && ((engine.lastDelayTime == 0)
                                            || ((SipEngine.nowMillis() - engine.lastDelayTime) > 60000)
                                            || ((SipEngine.nowMillis() - engine.lastDelayTime) < 0))
                                            && queue.isEmpty())
                                    {
                                        progress = 8015;
                                        sendStart = SipEngine.nowMillis();

                                        if (engine.logLevel >= 10)
                                            engine.log(10, "EVENT,tttttuuuuu double send f", false);

                                        sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);

                                        if ((SipEngine.nowMillis() - sendStart > 400) && (!tunnel.delayHandled))
                                        {
                                            if ((sentrtp == 0) && (SipEngine.nowMillis() - sendStart > 800))
                                                sentrtp = 1;

                                            engine.lastDelayTime = SipEngine.nowMillis();
                                            if (engine.logLevel >= 5)
                                                engine.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - sendStart), false);
                                        }
                                        sentAgain = true;
                                    }
                                }
                            }

                            // from time to time send a filler packet with random content between rtp packets
                            if (!sentAgain && (lasttxtf == 5) && (sentrtp == 0) && (tunnel.rtpQuality >= 70)
                                    && ((engine.lastDelayTime == 0)
                                    || ((SipEngine.nowMillis() - engine.lastDelayTime) > 60000)
                                    || ((SipEngine.nowMillis() - engine.lastDelayTime) < 0))
                                    && queue.isEmpty())
                            {
                                // Counts rtp buffers that were sent on time while the channel
                                // quality is at least 70 and no delay was recorded in the last
                                // minute. When the count reaches rtpMicroDelay, a filler packet is
                                // sent and the countdown is redrawn.
                                fakeCounter++;
                                if (fakeCounter == rtpMicroDelay)
                                {
                                    progress = 8400;
                                    fakeCounter = 0;
                                    int quality = tunnel.rtpQuality;
                                    // Better quality gives a shorter countdown. For example,
                                    // quality 105 draws from 1 to 14; a draw of 7 with a single
                                    // active call becomes 21 flushes, and with no call it becomes
                                    // 42.
                                    if (quality >= 110)
                                        rtpMicroDelay = engine.randomInt(1,8);
                                    else
                                    if (quality >= 100)
                                        rtpMicroDelay = engine.randomInt(1,14);
                                    else
                                    if (quality >= 85)
                                        rtpMicroDelay = engine.randomInt(1,20);
                                    else
                                        rtpMicroDelay = engine.randomInt(1,30);

                                    int calls = tunnel.activeCallCount;
                                    if (calls < 1)
                                        rtpMicroDelay=rtpMicroDelay*6;
                                    else
                                    if (calls < 2)
                                        rtpMicroDelay=rtpMicroDelay*3;

                                    progress = 8401;
                                    // A first draw from 1 to 100 picks the size range: above 95
                                    // gives 1 to 1450 bytes, 79 to 95 gives 690 to 1450, below 4
                                    // gives 1 to 100, and anything else gives 1 to 14.
                                    int fakeSize = engine.randomInt(1, 100);
                                    if (fakeSize > 95)
                                        fakeSize = engine.randomInt(1, 1450);
                                    else if (fakeSize > 78)
                                        fakeSize = engine.randomInt(690, 1450);
                                    else if (fakeSize < 4)
                                        fakeSize = engine.randomInt(1, 100);
                                    else
                                        fakeSize = engine.randomInt(1, 14);

                                    progress = 8402;
                                    // Any nonzero tunnel mode overrides both draws, giving a size
                                    // of 1 to 14 and a countdown of 1 to 80.
                                    if (tunnel.tunnelMode != 0)
                                    {
                                        fakeSize = engine.randomInt(1, 14);
                                        rtpMicroDelay = engine.randomInt(1, 80);
                                    }

                                    // With more than one connection, tunnel mode below 2, an empty
                                    // queue and a draw above 84, the thread sleeps 1 or 0 ms
                                    // before sending the filler.
                                    if ((tunnel.connectionCount > 1) && (engine.randomInt(0, 100) > 84) && (tunnel.tunnelMode < 2) && queue.isEmpty()) {
                                        progress = 8403;
                                        if (engine.randomInt(0, 100) > 50)

                                        {
                                            if (engine.logLevel >= 9)
                                                engine.log(10, "EVENT,tttttuuuuu send fk packet delayed 1 " + SipEngine.intToString(fakeSize), false);
                                            Thread.sleep(1);
                                        }

                                        else
                                        {
                                            if (engine.logLevel >= 9)
                                                engine.log(10, "EVENT,tttttuuuuu send fk packet delayed 0 " + SipEngine.intToString(fakeSize), false);
                                            Thread.sleep(0);
                                        }
                                    }
                                    else
                                    {
                                        if (engine.logLevel >= 9)
                                            engine.log(10, "EVENT,tttttuuuuu send fk packet " + SipEngine.intToString(fakeSize), false);
                                    }

                                    progress = 807;
                                    sendStart = SipEngine.nowMillis();
                                    // Starting at an index of 6 to 10 and stepping by 1 to 20,
                                    // bytes up to fakeSize are re-randomised. The five header
                                    // bytes are never touched.
                                    int pos = engine.randomInt(6, 10);
                                    int step = engine.randomInt(1, 20);

                                    for (; pos < fakeSize; pos += step)
                                        fillerBuffer[pos] = (byte) engine.random.nextInt();

                                    // The extra 5 bytes cover the fixed header. For example, a
                                    // size of 10 sends 15 bytes as type 15 on the last connection.
                                    fakeSize += 5;
                                    sendPacket(15, fakeSize, lastcon, fillerBuffer);

                                    progress = 8405;

                                    if ((SipEngine.nowMillis() - sendStart > 400) && (!tunnel.delayHandled))
                                    {
                                        progress = 8407;
                                        if ((sentrtp == 0) && (SipEngine.nowMillis() - sendStart > 800))
                                            sentrtp = 1;

                                        engine.lastDelayTime = SipEngine.nowMillis();
                                        if (engine.logLevel >= 5)
                                            engine.log(5, "WARNING,delayed oop sender Send5 " + SipEngine.longToString(SipEngine.nowMillis() - sendStart), false);

                                    }
                                    fakeCounter = 0;
                                }
                            }
                        }
                    }

                    progress = 8018;
                    sendonordy = true;
                    // Cleared after every completed round, so the next round starts with an empty
                    // batch.
                    batch.clear();
                    progress = 16;
                } catch (Throwable ex) {
                    // Any error logs the progress marker and waits 20 ms unless closing. reset
                    // then drops every pending packet, so a failing round does not resend them.
                    engine.logException(3, "tsenderthread " + SipEngine.intToString(progress), ex);
                    if (!closing) {
                        SipEngine.sleep(20);//wait 20ms before the next round
                    }
                    reset();
                    try {
                        batch.clear();
                    } catch (Throwable ex2) {
                    }
                }
            }

            // Called once the loop ends. It sets closing, and notifies any waiter if stopped is
            // still false.
            shutdown();
        } catch (Throwable ex) {
            SipEngine.logFatal("FATALCATCH: jhfsd56gf");
        }
    }

    /**
     * Creates the sender thread for the tunnel of the given agent.
     *
     * @param ag agent that owns the tunnel
     */
    public TunnelSender(SipEngine ag) {
        engine = ag;

        // The tunnel reference is copied once here, so a later change to ag.tunnel is not seen by
        // this sender.
        tunnel = ag.tunnel;
        // A synchronized list locks on itself, so run's synchronized block and the list's own
        // methods share one monitor.
        queue = Collections.synchronizedList(new LinkedList());
        batch = Collections.synchronizedList(new LinkedList());
    }
}
