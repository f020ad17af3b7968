package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import com.lanmelio.jvoip.TextJoiner;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class TunnelSender extends Thread {
    public final int bufferSize = 2176;
    public final int extraSize = 1024;
    public final SipEngine my;
    public List batch = null;
    public List queue = null;
    public volatile boolean closing = false;
    public volatile boolean stopped = false;
    public TunnelChannel ppp = null;
    public int backoff = 0;
    /**
     * Holds the concatenated batch that is passed to sendPacket. The append checks below keep its
     * filled length within the configured limits.
     */
    public final byte[] sendBuffer = new byte[5248];
    public int failCount = 0;
    public long lastSendTime = 0;

    /**
     * Sums the byte lengths of packets still held in batch and queue. Packets that are already
     * copied into sendBuffer count as 0, because their length is zeroed after the copy.
     */
    public final int getCacheSize() {
        int ret = 0;

        try {
            // This takes a local reference to the field. Any failure, such as the list changing
            // during the walk, is logged, and only the bytes counted so far are returned.
            List xy = batch; //synch list access
            if ((xy != null) && (!xy.isEmpty())) {
                int sz = xy.size();
                for (int i = 0; i < sz; i++) {
                    ret += ((QueuedPacket) xy.get(i)).length;
                }
            }
        } catch (Throwable ex) {
            my.logException(3, "Sender.GetCacheSize", ex);
            return ret;
        }

        try {
            List xy = queue; //synch list access
            if ((xy != null) && (!xy.isEmpty())) {
                int sz = xy.size();
                for (int i = 0; i < sz; i++) {
                    ret += ((QueuedPacket) xy.get(i)).length;
                }
            }
        } catch (Throwable ex) {
            my.logException(3, "Sender.GetCacheSize", ex);
        }
        return ret;
    }

    /**
     * Polls the tunnel every 10 ms until it is ready to send, for a number of ticks set by
     * failCount and backoff. max caps the tick count, and 0 or less means no cap.
     */
    public final void waitForSend(int max) {
        int cnt = 0;
        try {
            // failCount goes up on every call and is never reset here, so later calls wait fewer
            // ticks. The 1st call gets 30 ticks, the 2nd and 3rd get 10, the 4th to 10th get 2,
            // and from the 11th on it gets 1.
            if (++failCount < 2)
                cnt = 30;
            else if (failCount < 4)
                cnt = 10;
            else if (failCount > 10)
                cnt = 1;
            else
                cnt = 2;

            int xx = backoff;
            if (xx < 2) {
                // A low backoff waits longer. For example, on the first call with backoff 0, 30
                // becomes 90 ticks, about 900 ms, and max 200 leaves it at 90. A backoff above 10
                // halves the count, and the count never drops below 1 tick.
                cnt *= 3;
                if (cnt > 100)
                    cnt = 100;
            } else if (xx > 10) {
                cnt /= 2;
            }
            if (cnt < 1)
                cnt = 1;
            if ((max > 0) && (cnt > max))
                cnt = max;

            int i = 0;
            for (; i < cnt; i++) {
                Thread.sleep(10);
                if (ppp.isReadyToSend()) {
                    // Ticks are 10 ms each, so more than 60 ticks means more than 600 ms. The time
                    // of that delay is recorded in lastDelayTime.
                    if (i > 60) {
                        my.log(5, "EVENT,wait for send a took more then 600 msec " + Integer.toString(i), false);
                        my.lastDelayTime = SystemClock.elapsedRealtime();
                    }
                    return;
                } else {
                    // This stops waiting early once the queue holds more than 50 packets beyond
                    // the current batch, so the backlog does not keep growing while blocked.
                    if (queue.size() > (batch.size() + 50)) {
                        if (i > 60) {
                            my.log(5, "WARNING,wait for send b took more then 600 msec " + Integer.toString(i), false);
                            my.lastDelayTime = SystemClock.elapsedRealtime();
                        }
                        return;
                    }
                }
            }
            if (i > 60) {
                my.log(5, "WARNING,wait for send c took more then 600 msec " + Integer.toString(i), false);
                my.lastDelayTime = SystemClock.elapsedRealtime();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * The l bytes of sendBuffer are passed through ppp.prepare, and the length it returns is what
     * gets sent. A returned length below 1 means nothing is sent. Exceptions are reported and not
     * rethrown.
     */
    public final void sendPacket(int txtf, int l, Connection lastcon, byte[] sendBuffer) {
        lastSendTime = SystemClock.elapsedRealtime();

        if (sendBuffer != null) {
            try {
                long dt1 = SystemClock.elapsedRealtime();

                int le = l;
                // This is cleared before each send, so the delay checks after it see only whether
                // this send set the flag.
                ppp.delayHandled = false;
                le = ppp.prepare(le, sendBuffer, 0);
                if (le >= 1) {
                    ppp.send(txtf, le, lastcon, sendBuffer);

                    if ((SystemClock.elapsedRealtime() - dt1 > 400) && (!ppp.delayHandled))
                    {
                        my.lastDelayTime = SystemClock.elapsedRealtime();
                        my.log(5, "WARNING,delayed oop SendEx " + Long.toString(SystemClock.elapsedRealtime() - dt1), false);
                    }
                }
            } catch (Throwable ex) {
                my.logException(2, "tsenderSend", ex);
            }
        }

        if (my.logLevel > 3)
        {
            // lastSendTime was set at entry, so this measures the duration of this call. The size
            // logged is the whole array length, not l.
            if ((SystemClock.elapsedRealtime() - lastSendTime > 900) && !ppp.delayHandled && !my.suppressSendWarnings)

            {
                my.lastDelayTime = SystemClock.elapsedRealtime();
                StringBuilder builder = new StringBuilder("WARNING, tunnel sender send took ")
                        .append(Long.toString((SystemClock.elapsedRealtime() - lastSendTime) / 1000)).append(" sec for ");
                my.log(4, TextJoiner.appendIntToString(sendBuffer.length, builder, " bytes"), false);
            }
        }
        lastSendTime = SystemClock.elapsedRealtime();
    }

    /**
     * This only sets closing and wakes a waiter. The run loop exits on its own after it sees the
     * flag.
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
        // The queue is set in the constructor, so null only occurs if it is cleared elsewhere. In
        // that case the packet is dropped and false is returned.
        if (queue == null)
            return false;

        synchronized (queue) {
            queue.add(buff);
            queue.notifyAll();
        }
        return true;
    }

    /**
     * Any pending and batched packets are thrown away. The emptiness checks run outside the lock,
     * so items added at the same moment may survive.
     */
    public final void reset() {
        try {
            if (!queue.isEmpty()) {
                my.log(5, "EVENT, tunnelsender reset a", false);
                synchronized (queue) {
                    queue.clear();
                }
            }

            if (!batch.isEmpty()) {
                my.log(5, "EVENT, tunnelsender reset b", false);
                batch.clear();
            }
        } catch (Throwable ex) {
            my.logException(3, "SenderReset", ex);
        }
    }

    public final void waitLongSend() {
        waitForSend(9000);
    }

    @Override
    public final void run() {
        int maxPacketSize;
        int rtpMicroDelay;
        byte[] btux2;

        try {
            my.registerThread("tunnelsender");
            // These are randomized once per thread: the caching size limit, and the first interval
            // for filler packets.
            maxPacketSize = my.randomInt(800, 1300);
            rtpMicroDelay = my.randomInt(1, 300);
            btux2 = new byte[bufferSize + extraSize];
            // Only the first 1500 bytes are filled with random data. Filler sizes reach at most
            // 1450+5=1455, so they stay inside this filled region.
            for(int aa=0; aa<(1500); aa++)
                btux2[aa] = (byte)my.random.nextInt();
            // The first five bytes are fixed. Filler randomization starts at position 6 or later,
            // so they are never overwritten.
            btux2[0]=0x02;
            btux2[1]=0x1F;
            btux2[2]=0x43;
            btux2[3]=0x51;
            btux2[4]=0x46;
        } catch (Throwable ex) {
            SipEngine.logFatal("FATALCATCH: jhfsd56gf");
            return;
        }

        boolean sendonordy = true;
        int k2 = 1;
        int skipped = 0;
        int rx = 0;
        int fakeCounter = 0;
        int lasttxtf = 15;
        Connection lastcon = null;

        try {
            while (!stopped) {
                try {

                    // While closing, the loop drains the queue. After 1000 rounds it stops even if
                    // packets remain.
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

                    k2 = 2;
                    // rx remembers the last reported state, so each connected, reconnecting or
                    // disconnected callback fires only once per change.
                    if (rx != 1 && my.isConnected() && !my.isReconnecting()) {
                        rx = 1;
                        my.onConnected("ts1");
                    } else if (rx != 3 && my.isReconnecting()) {
                        rx = 3;
                        my.onReconnecting("ts2");
                    } else if (rx != 2 && !my.isConnected() && !my.isReconnecting()) {
                        rx = 2;
                        my.onDisconnected("ts3");
                    }

                    if (closing && queue.isEmpty())
                        break;

                    //wait for data in waiting to distribute buffer
                    long durms = SipEngine.nowMillis();
                    int lasttype;
                    synchronized (queue) {
                        if ((SipEngine.nowMillis() - durms > 400) && (!ppp.delayHandled)) {
                            if (my.logLevel >= 5)
                                my.log(5, "WARNING,delayed oop synchronized list get1 " + SipEngine.longToString(SipEngine.nowMillis() - durms), false);
                        }

                        k2 = 6;
                        // The waits are bounded, so closing and the state callbacks are checked
                        // again at least every 2 seconds, or every 60 ms with fastPolling.
                        while (queue.isEmpty() && (!closing) && (my != null)) {
                            if (my.fastPolling) {
                                queue.wait(60);
                            } else {
                                queue.wait(2000);//standard wait
                            }
                        }

                        if (queue.isEmpty()) {
                            if ((!closing) && (my != null)) {
                                continue;
                            }
                            break;//ok,we can close
                        }

                        durms = SipEngine.nowMillis();
                        // When the previous round chose to keep caching, sendonordy is false and
                        // the old batch is kept, so new packets are added after it.
                        if (sendonordy) {
                            k2 = 2501;
                            batch.clear();
                        }

                        // -1: nothing yet, 0: only non-rtp, 2: only rtp, 1: mixed
                        lasttype = -1;
                        k2 = 2501;
                        // All queued packets move to batch under the queue lock. lasttype records
                        // whether they are type 5 only (2), non-5 only (0), or mixed (1).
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

                        k2 = 2502;
                        queue.clear();
                        // all buffers are in batch array
                    }

                    int sentrtp = 0;
                    // If taking the lock took more than 800 ms, sentrtp is set, so the real-time
                    // packets of type 5 or 6 in this round are dropped rather than sent late.
                    if ((SipEngine.nowMillis() - durms > 400) && (!ppp.delayHandled))
                    {
                        if (SipEngine.nowMillis() - durms > 800) {
                            sentrtp = 1;
                        }
                        my.lastDelayTime = SipEngine.nowMillis();
                        if (my.logLevel >= 5)
                            my.log(5, "WARNING,delayed oop synchronized list get2 " + SipEngine.longToString(SipEngine.nowMillis() - durms), false);
                    }

                    int size = batch.size();
                    if (size < 1)
                        lasttype = 0;

                    k2 = 2503;
                    // When the tunnel is not ready and the batch is small, the loop waits. A batch
                    // of pure type 5 waits up to 200 ticks, a mixed batch up to 400, and others up
                    // to 9000. Each wait raises backoff, and a ready or busy round halves it.
                    if ((backoff < 50) && !ppp.isReadyToSend() && (batch.size() < 30)) {
                        k2 = 2504;
                        if (my.logLevel >= 5)
                            my.log(5, "WARNING, waiting for tunnel send state", false);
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

                    k2 = 2505;
                    // keep collecting rtp packets when the last send was very recent
                    if ((my.getTransportMode() >= 4) && (lasttype >= 2) && (size <= 20)
                            && (lastSendTime != 0)
                            && (SipEngine.nowMillis() - lastSendTime < 10)
                            && (SipEngine.nowMillis() - lastSendTime >= 0)
                            && (getCacheSize() < maxPacketSize)
                            && ((my.lastDelayTime == 0)
                            || ((SipEngine.nowMillis() - my.lastDelayTime) >= 60000)
                            || ((SipEngine.nowMillis() - my.lastDelayTime) < 0))) {
                        k2 = 2506;
                        // This keeps the batch for the next round instead of clearing it.
                        sendonordy = false;
                        if (my.logLevel >= 9)
                            my.log(9, "EVENT, kkkkkk caching on send " + SipEngine.intToString(getCacheSize()), false);
                        my.sleep(3);
                        continue;
                    }

                    int msgtxtlen = 0;
                    int flushed = 0;
                    for (int i = 0; i < size; i++) {
                        sendonordy = true;
                        k2 = 8;
                        QueuedPacket infidelitybuffer = (QueuedPacket) batch.get(i);

                        if (infidelitybuffer == null)
                        {
                            k2 = 9;
                            if ((my.logLevel >= 4) && (!closing))
                                my.log(4, "WARNING, tunnel sender buff null", false);
                            continue;
                        }

                        // Once sentrtp is set, the packets of type 5 or 6 in the rest of the batch
                        // are skipped.
                        if ((sentrtp != 0) && ((infidelitybuffer.type == 5) || (infidelitybuffer.type == 6)))
                        {
                            k2 = 8002;
                            if (my.logLevel >= 9)
                                my.log(9, "WARNING, skip rtp on bigdelay", false);
                            continue;
                        }

                        if (msgtxtlen > 0) {
                            k2 = 8003;
                            // append to the current buffer only for the same connection and type and if it fits
                            boolean append = false;
                            // A packet is merged only when it has the same connection and type as
                            // the data already buffered. Type 5 is never merged while redundancy
                            // is on. For example, in tunnel mode 0 or 1, with 500 bytes buffered
                            // and a 200-byte packet, 708 must not exceed maxTunnelPacketSize. In
                            // modes 2 and above, the limit is length+12 within bufferSize, 2176.
                            if ((lastcon == infidelitybuffer.connection) && (lasttxtf == infidelitybuffer.type)
                                    && ((my.redundancyMode <= 0) || (lasttxtf != 5))) {
                                int tunnelMode = ppp.tunnelMode;
                                if (((tunnelMode >= 2) || (infidelitybuffer.length + msgtxtlen + 8 <= my.maxTunnelPacketSize))
                                        && ((tunnelMode < 2) || (infidelitybuffer.length + msgtxtlen + 12 <= bufferSize)))
                                    append = true;
                            }

                            if (!append) {
                                //current is not possible to add to current buffer,send now
                                k2 = 8004;
                                long dt1 = SipEngine.nowMillis();
                                // The buffered data is flushed before the incompatible packet is
                                // copied in. After this, msgtxtlen returns to 0.
                                sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                                if ((SipEngine.nowMillis() - dt1 > 400) && (!ppp.delayHandled)) {
                                    if ((sentrtp == 0) && (SipEngine.nowMillis() - dt1 > 800))
                                        sentrtp = 1;

                                    my.lastDelayTime = SipEngine.nowMillis();
                                    if (my.logLevel >= 5)
                                        my.log(5, "WARNING,delayed oop sender Send1 " + SipEngine.longToString(SipEngine.nowMillis() - dt1), false);
                                }
                                SipEngine.bytesSent += msgtxtlen;

                                k2 = 8005;
                                // Redundancy sends the same type 5 buffer twice. This happens only
                                // for sizes 21 to 610 and only when no delay was recorded in the
                                // last 60 s.
                                if ((my.redundancyMode > 0) && (lasttxtf == 5)
                                        && (msgtxtlen > 20) && (msgtxtlen < 611)
                                        && ((my.lastDelayTime == 0)
                                        || ((SipEngine.nowMillis() - my.lastDelayTime) > 60000)
                                        || ((SipEngine.nowMillis() - my.lastDelayTime) < 0)))
                                {
                                    k2 = 8006;
                                    dt1 = SipEngine.nowMillis();

                                    if (my.logLevel >= 10)
                                        my.log(9, "EVENT,tttttuuuuu double send b", false);

                                    sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                                    if ((SipEngine.nowMillis() - dt1 > 400) && (!ppp.delayHandled))
                                    {
                                        if ((sentrtp == 0) && (SipEngine.nowMillis() - dt1 > 800))
                                            sentrtp = 1;

                                        my.lastDelayTime = SipEngine.nowMillis();
                                        if (my.logLevel >= 5)
                                            my.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - dt1), false);
                                    }
                                }
                                else
                                if (my.redundancyMode < 1)
                                {
                                    TunnelChannel channel = ppp;
                                    // Without redundancy, a second copy may still be sent when
                                    // quality is high and the tunnel has been connected over 1400
                                    // s. A random draw usually skips it, and even more often with
                                    // a single active call.
                                    if ((channel.rtpQuality >= 100) && (lasttxtf == 5)
                                            && (msgtxtlen > 20) && (msgtxtlen < 611)
                                            && (channel.tunnelMode <= 5) && (channel.activeCallCount > 0)
                                            && (channel.getConnectedSeconds() > 1400))
                                    {
                                        boolean skip = false;
                                        if (my.randomInt(0, 100) <= 93)
                                        {
                                            if (ppp.activeCallCount <= 1)
                                                skip = true;
                                            else
                                            if (my.randomInt(0, 100) <= 85)
                                                skip = true;
                                        }

                                        if (!skip
                                                && ((my.lastDelayTime == 0)
                                                || ((SipEngine.nowMillis() - my.lastDelayTime) > 60000)
                                                || ((SipEngine.nowMillis() - my.lastDelayTime) < 0))
                                                && queue.isEmpty())
                                        {
                                            k2 = 8007;
                                            dt1 = SipEngine.nowMillis();

                                            if (my.logLevel >= 10)
                                                my.log(9, "EVENT,tttttuuuuu double send c", false);

                                            sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                                            if ((SipEngine.nowMillis() - dt1 > 400) && (!ppp.delayHandled))
                                            {
                                                if ((sentrtp == 0) && (SipEngine.nowMillis() - dt1 > 800))
                                                    sentrtp = 1;

                                                my.lastDelayTime = SipEngine.nowMillis();
                                                if (my.logLevel >= 5)
                                                    my.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - dt1), false);
                                            }
                                        }
                                    }
                                }

                                msgtxtlen = 0;
                                flushed = 1;
                            } //send buffer END
                        }

                        k2 = 8008;
                        //copy current packet to text buffer start
                        lastcon = infidelitybuffer.connection;
                        lasttxtf = infidelitybuffer.type;

                        if (msgtxtlen > 0)
                        {
                            k2 = 8009;
                            // The bytes 2 and 30 separate merged packets. The +8 and +12 margins
                            // in the append check cover them.
                            sendBuffer[msgtxtlen] = 2;
                            sendBuffer[msgtxtlen + 1] = 30;
                            msgtxtlen = msgtxtlen + 2;
                        }

                        k2 = 8010;
                        System.arraycopy(infidelitybuffer.data, 0, sendBuffer, msgtxtlen,
                                infidelitybuffer.length);
                        msgtxtlen = msgtxtlen
                                + infidelitybuffer.length;
                        // Zeroing the length marks the packet as consumed for getCacheSize.
                        infidelitybuffer.length = 0;

                        // A packet that waited more than 900 ms since it was queued also sets
                        // sentrtp, which suppresses later real-time packets in this round.
                        if ((sentrtp == 0) && (SipEngine.nowMillis() - infidelitybuffer.queuedTime > 900))
                        {
                            k2 = 8011;
                            my.lastDelayTime = SipEngine.nowMillis();

                            if (my.logLevel >= 5)
                                my.log(5, "WARNING,delayed oop for buff item a "
                                        + SipEngine.longToString(SipEngine.nowMillis() - infidelitybuffer.queuedTime)
                                        + " " + SipEngine.intToString(size), false);

                            sentrtp = 1;
                        }
                    }

                    //send message from text buffer start
                    if ((msgtxtlen > 0)
                            && ((sentrtp == 0) || ((lasttxtf != 5) && (lasttxtf != 6)))) {

                        sendonordy = true;
                        k2 = 8013;

                        long dt1 = SipEngine.nowMillis();
                        sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);
                        if ((SipEngine.nowMillis() - dt1 > 400) && (!ppp.delayHandled))
                        {
                            if ((sentrtp == 0) && (SipEngine.nowMillis() - dt1 > 800))
                                sentrtp = 1;

                            my.lastDelayTime = SipEngine.nowMillis();
                            if (my.logLevel >= 5)
                                my.log(5, "WARNING,delayed oop sender Send3 " + SipEngine.longToString(SipEngine.nowMillis() - dt1), false);
                        }

                        SipEngine.bytesSent += msgtxtlen;

                        // flushed is set when a flush happened earlier in the loop. In that case
                        // this duplicate is not sent, because that flush already had its own
                        // chance to send one.
                        if ((flushed == 0) && (my.redundancyMode > 0) && (lasttxtf == 5)
                                && (msgtxtlen > 20) && (msgtxtlen < 611)
                                && ((my.lastDelayTime == 0)
                                || ((SipEngine.nowMillis() - my.lastDelayTime) > 60000)
                                || ((SipEngine.nowMillis() - my.lastDelayTime) < 0)))
                        {
                            k2 = 8014;
                            dt1 = SipEngine.nowMillis();

                            if (my.logLevel >= 10)
                                my.log(9, "EVENT,tttttuuuuu double send e", false);

                            sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);

                            if ((SipEngine.nowMillis() - dt1 > 400) && (!ppp.delayHandled))
                            {
                                if ((sentrtp == 0) && (SipEngine.nowMillis() - dt1 > 800))
                                    sentrtp = 1;

                                my.lastDelayTime = SipEngine.nowMillis();
                                if (my.logLevel >= 5)
                                    my.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - dt1), false);
                            }
                        }
                        else
                        {
                            boolean sentAgain = false;
                            if ((flushed == 0) && (my.redundancyMode < 1)) {
                                TunnelChannel channel = ppp;
                                if ((channel.rtpQuality >= 100) && (lasttxtf == 5)
                                        && (msgtxtlen > 20) && (msgtxtlen < 611)
                                        && (channel.tunnelMode <= 5) && (channel.activeCallCount > 0)
                                        && (channel.getConnectedSeconds() > 1400))
                                {
                                    boolean skip = false;
                                    if (my.randomInt(0, 100) <= 93)
                                    {
                                        if (ppp.activeCallCount <= 1)
                                            skip = true;
                                        else
                                        if (my.randomInt(0, 100) <= 85)
                                            skip = true;
                                    }

                                    if (!skip
                                            && ((my.lastDelayTime == 0)
                                            || ((SipEngine.nowMillis() - my.lastDelayTime) > 60000)
                                            || ((SipEngine.nowMillis() - my.lastDelayTime) < 0))
                                            && queue.isEmpty())
                                    {
                                        k2 = 8015;
                                        dt1 = SipEngine.nowMillis();

                                        if (my.logLevel >= 10)
                                            my.log(10, "EVENT,tttttuuuuu double send f", false);

                                        sendPacket(lasttxtf, msgtxtlen, lastcon, sendBuffer);

                                        if ((SipEngine.nowMillis() - dt1 > 400) && (!ppp.delayHandled))
                                        {
                                            if ((sentrtp == 0) && (SipEngine.nowMillis() - dt1 > 800))
                                                sentrtp = 1;

                                            my.lastDelayTime = SipEngine.nowMillis();
                                            if (my.logLevel >= 5)
                                                my.log(5, "WARNING,delayed oop sender Send2 " + SipEngine.longToString(SipEngine.nowMillis() - dt1), false);
                                        }
                                        sentAgain = true;
                                    }
                                }
                            }

                            // from time to time send a filler packet with random content between rtp packets
                            if (!sentAgain && (lasttxtf == 5) && (sentrtp == 0) && (ppp.rtpQuality >= 70)
                                    && ((my.lastDelayTime == 0)
                                    || ((SipEngine.nowMillis() - my.lastDelayTime) > 60000)
                                    || ((SipEngine.nowMillis() - my.lastDelayTime) < 0))
                                    && queue.isEmpty())
                            {
                                fakeCounter++;
                                if (fakeCounter == rtpMicroDelay)
                                {
                                    k2 = 8400;
                                    fakeCounter = 0;
                                    int quality = ppp.rtpQuality;
                                    // A new interval is picked at random: better quality gives
                                    // shorter intervals, and fewer active calls multiply it by 3
                                    // or 6.
                                    if (quality >= 110)
                                        rtpMicroDelay = my.randomInt(1,8);
                                    else
                                    if (quality >= 100)
                                        rtpMicroDelay = my.randomInt(1,14);
                                    else
                                    if (quality >= 85)
                                        rtpMicroDelay = my.randomInt(1,20);
                                    else
                                        rtpMicroDelay = my.randomInt(1,30);

                                    int calls = ppp.activeCallCount;
                                    if (calls < 1)
                                        rtpMicroDelay=rtpMicroDelay*6;
                                    else
                                    if (calls < 2)
                                        rtpMicroDelay=rtpMicroDelay*3;

                                    k2 = 8401;
                                    // The filler size is drawn from a random bucket. A tunnel mode
                                    // other than 0 overrides both the size and the interval.
                                    int fakeSize = my.randomInt(1, 100);
                                    if (fakeSize > 95)
                                        fakeSize = my.randomInt(1, 1450);
                                    else if (fakeSize > 78)
                                        fakeSize = my.randomInt(690, 1450);
                                    else if (fakeSize < 4)
                                        fakeSize = my.randomInt(1, 100);
                                    else
                                        fakeSize = my.randomInt(1, 14);

                                    k2 = 8402;
                                    if (ppp.tunnelMode != 0)
                                    {
                                        fakeSize = my.randomInt(1, 14);
                                        rtpMicroDelay = my.randomInt(1, 80);
                                    }

                                    if ((ppp.connectionCount > 1) && (my.randomInt(0, 100) > 84) && (ppp.tunnelMode < 2) && queue.isEmpty()) {
                                        k2 = 8403;
                                        if (my.randomInt(0, 100) > 50)

                                        {
                                            if (my.logLevel >= 9)
                                                my.log(10, "EVENT,tttttuuuuu send fk packet delayed 1 " + SipEngine.intToString(fakeSize), false);
                                            Thread.sleep(1);
                                        }

                                        else
                                        {
                                            if (my.logLevel >= 9)
                                                my.log(10, "EVENT,tttttuuuuu send fk packet delayed 0 " + SipEngine.intToString(fakeSize), false);
                                            Thread.sleep(0);
                                        }
                                    }
                                    else
                                    {
                                        if (my.logLevel >= 9)
                                            my.log(10, "EVENT,tttttuuuuu send fk packet " + SipEngine.intToString(fakeSize), false);
                                    }

                                    k2 = 807;
                                    dt1 = SipEngine.nowMillis();
                                    int pos = my.randomInt(6, 10);
                                    int step = my.randomInt(1, 20);

                                    // Bytes in the filler are refreshed at a random stride,
                                    // starting at position 6 or later.
                                    for (; pos < fakeSize; pos += step)
                                        btux2[pos] = (byte) my.random.nextInt();

                                    // The 5 fixed leading bytes are added to the length. Type 15
                                    // is used for the send.
                                    fakeSize += 5;
                                    sendPacket(15, fakeSize, lastcon, btux2);

                                    k2 = 8405;

                                    if ((SipEngine.nowMillis() - dt1 > 400) && (!ppp.delayHandled))
                                    {
                                        k2 = 8407;
                                        if ((sentrtp == 0) && (SipEngine.nowMillis() - dt1 > 800))
                                            sentrtp = 1;

                                        my.lastDelayTime = SipEngine.nowMillis();
                                        if (my.logLevel >= 5)
                                            my.log(5, "WARNING,delayed oop sender Send5 " + SipEngine.longToString(SipEngine.nowMillis() - dt1), false);

                                    }
                                    fakeCounter = 0;
                                }
                            }
                        }
                    }

                    k2 = 8018;
                    sendonordy = true;
                    // The batch is cleared only after a full send round. The caching path uses
                    // continue to skip this.
                    batch.clear();
                    k2 = 16;
                } catch (Throwable ex) {
                    my.logException(3, "tsenderthread " + SipEngine.intToString(k2), ex);
                    if (!closing) {
                        SipEngine.sleep(20);//wait 20ms before the next round
                    }
                    // After any exception, all queued and batched packets are dropped so a bad
                    // packet cannot fail again on every round.
                    reset();
                    try {
                        batch.clear();
                    } catch (Throwable ex2) {
                    }
                }
            }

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
        my = ag;
        CallManager aggg = ag.callManager;

        ppp = ag.tunnel;
        // Both lists are synchronized. Even so, the queue is walked and waited on only inside
        // synchronized(queue).
        queue = Collections.synchronizedList(new LinkedList());
        batch = Collections.synchronizedList(new LinkedList());
    }
}
