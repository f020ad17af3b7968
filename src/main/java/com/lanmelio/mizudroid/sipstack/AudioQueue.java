/*
 * Runs one stage of the audio pipeline as its own thread, the stage being chosen by queueType:
 * decoding or output on the playback side, or preprocessing, encoding or sending on the recording
 * side. Producers call addData, which appends to inputQueue under its lock and notifies the
 * thread. The run loop calls takePacket, which moves waiting packets in batches into readyQueue,
 * read through readOffset, and passes each to processPacket for the player or recorder. Other
 * threads only set the flags behind scheduleDrop and scheduleReset, and the queue thread carries
 * them out at the start of takePacket, where checkQueueMaxSize also trims any backlog above
 * engine.maxQueueSize. Timing and size statistics are gathered at log level 5 and above and are
 * published to engine.queueStats by shutdown.
 */
package com.lanmelio.mizudroid.sipstack;

import java.util.ArrayList;

/**
 * The loop ends once stopped is set, and run then calls shutdown itself, which records stats only
 * if stopped was still false.
 */
public final class AudioQueue extends Thread {
    /**
     * Shared by all instances and incremented in each constructor, so queueId is a 1-based
     * sequence number.
     */
    public static int instanceCount = 0;

    public int queueId = 0;
    /**
     * Stage code 0 to 4, as named by typeName; it picks the branch in processPacket and the slot
     * in engine.queueStats.
     */
    public int queueType = 0;
    /**
     * Becomes 3 after addData asks the engine for a restart and 4 after run reports a recovery, so
     * once run has started each request is made at most once.
     */
    public int recoveryLevel = 0;
    /**
     * Set by scheduleReset from any thread; the queue thread clears both lists at its next
     * takePacket.
     */
    public volatile boolean resetPending = false;
    /**
     * Time of the last reset, drop or overflow step; normal packet delivery does not update it,
     * and isActive reads it.
     */
    public long lastActivityTime = 0;
    public volatile boolean dropPending = false;
    /**
     * Smallest positive keep target requested through scheduleDrop, or -1 when there is none;
     * dropPackets uses it once and then clears it.
     */
    public volatile int dropKeep = -1;

    /**
     * Totals for processed packets of length 10 or more, gathered only at log level 5 or above;
     * recordStats averages them and zeroes them.
     */
    public long packetCount = 0;
    public long packetLengthSum = 0;
    public long timeSum = 0;

    public long processStartTime = 0;
    public long processTime = 0;
    /**
     * 0 until the first packet is processed, 1 until its timing is logged, then 2; it limits the
     * one-time event logs in processPacket.
     */
    public int statsLogLevel = 0;
    public boolean firstAdd = true;

    /**
     * averagePacketSize starts at 64 and, after the first nonempty packet, follows a 4:1 running
     * average of the added lengths.
     */
    public boolean hasPacketSize = false;
    public int averagePacketSize = 64;

    /**
     * Escalation step for overflow drops in checkQueueMaxSize; higher values drop a larger share
     * of the backlog.
     */
    public int dropLevel = 0;
    /**
     * Grows while the backlog is above a third of engine.maxQueueSize and decays below that; past
     * 200 it makes checkQueueMaxSize skip one takePacket call.
     */
    public int overloadCounter = 0;
    /**
     * Despite its name, it is refreshed on every idle wait in takePacket, so checkQueueMaxSize
     * uses it as the time the consumer last found the input empty.
     */
    public long lastDropTime = 0;
    /**
     * Time of the last overflow drop or skip, or of the last decay step in checkQueueMaxSize.
     */
    public long lastLimitTime = 0;
    public long lastOverflowLogTime = 0;
    /**
     * Index of the next unread packet in readyQueue; entries before it count as consumed or
     * dropped.
     */
    public int readOffset = 0;
    /**
     * Producers append here under its own lock, while readyQueue holds the batch the queue thread
     * is draining and is read without that lock.
     */
    public ArrayList inputQueue = null;
    public ArrayList readyQueue = null;
    public volatile boolean stopped = false;
    public SipEngine engine = null;
    public AudioPlayer player = null;
    public AudioRecorder recorder = null;

    /**
     * A non-null player makes this a playback-side queue and chan is then ignored; otherwise chan
     * must be non-null, or the failure is caught and logged and engine stays null.
     */
    public AudioQueue(AudioPlayer ep, AudioRecorder chan, int type) {
        try {
            queueType = type;
            if (ep!=null) {
                player = ep;
                engine = ep.engine;
            } else {
                recorder = chan;
                engine = chan.engine;
            }

            inputQueue = new ArrayList();
            readyQueue = new ArrayList();

            queueId = ++instanceCount;
            if (engine.logLevel >= 5)
                log(5,"EVENT, create new audio queue " + Integer.toString(queueId));
        } catch (Throwable e) { SipEngine.logError("FATALCATCH: gh45ftttwff", e); }
    }

    /**
     * Levels 0 and 1 always pass, while other levels need engine.logLevel of at least that level.
     * Levels 0 and 1 go to the engine without extra detail when engine.logLevel is 5 or less. All
     * other messages get the stage name, the pending count and the estimated packet size appended,
     * and at engine level 5 or above they go through the player or recorder logger.
     */
    public void log(int level, String event) {
        if (engine == null)
            return;
        if (level <= 1 || level <= engine.logLevel) {
            if (level < 2 && engine.logLevel <= 5)
                engine.log(level,event,false);
            else {
                if (engine.logLevel >= 5 && player != null) {
                    player.log(level,event + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]");
                } else if (engine.logLevel >= 5 && recorder != null) {
                    recorder.log(level,event + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]");
                } else {
                    engine.log(level,event + " [audioqueue " + typeName(queueType) + " packetcount: " + Integer.toString(getPacketCount()) + " packetsize: " + Integer.toString(getPacketSize()) + "]",false);
                }
            }
        }
    }

    public static String typeName(int t) {
        switch (t) {
            case 3: return "RecEncode";
            case 2: return "RecPreprocess";
            case 4: return "RecSend";
            case 1: return "PlayIO";
            case 0: return "PlayDecode";
        }
        return "Unknown";
    }


    @Override
    public void run() {
        try {
            engine.registerThread("AudioQueue_"+typeName(queueType));
            AudioPacket pkt;
            if (engine.logLevel >= 5)
                log(5,"EVENT, start audio queue");

            // Cleared at each start, so the recovery report below can fire again for this run.
            recoveryLevel = 0;
            while (!stopped)  {
                // errorCode tells which step failed: 3 take, 18 check, 104 recovery, 19 process
                int errorCode = 3;
                try {
                    // Null means a control step ran, the wait timed out, or the queue was stopped
                    // or reset; the loop simply calls again.
                    pkt = takePacket();
                    if (pkt == null)
                        continue;

                    errorCode = 18;
                    if (stopped)
                        break;

                    // An audible packet while the endpoint state is 11 to 14 triggers one
                    // onRecovery report and raises recoveryLevel to 4, so later packets skip this
                    // check.
                    if (recoveryLevel<4 && hasAudio(pkt)) {
                        if (player!=null && player.endpoint!=null && player.endpoint.state >= 11 && player.endpoint.state < 15) {
                                recoveryLevel = 4;
                                errorCode = 104;
                                engine.onRecovery("audioqueue2 " + typeName(queueType));

                        } else if (recorder!=null  && recorder.endpoint!=null && recorder.endpoint.state >= 11 && recorder.endpoint.state < 15) {
                            recoveryLevel = 4;
                            errorCode = 104;
                            engine.onRecovery("audioqueue3 "+typeName(queueType));
                        }
                    }

                    errorCode = 19;
                    processPacket(pkt);
                    // The normal path goes back to the top without a pause; the 8 ms sleep below
                    // runs only after a caught failure.
                    continue;
                } catch (Throwable e) { engine.logError(3,"AudioQueuethread " + Integer.toString(errorCode),e); }


                if (!stopped && !engine.stopping)
                    SipEngine.sleep(8);
            }

            if (!engine.stopping && engine.logLevel >= 5)
                log(5,"EVENT, stop audio queue " + Integer.toString(queueId));
            shutdown();
        } catch (Throwable e) { SipEngine.logError("FATALCATCH: gh45fff", e); }
    }

    /**
     * Producer entry point that any thread can call. It returns false when there is no input list
     * or the estimated backlog exceeds twice engine.maxQueueSize; the packet is then discarded,
     * and a warning is logged at most once per 2000 ms.
     */
    public boolean addData(AudioPacket pkt) {
        boolean added = false;
        try {
            if (inputQueue != null) {
                if (engine.logLevel >= 5 && (firstAdd || engine.logLevel >=11)) {
                    log(5,"EVENT, AudioQueue add " + pkt.describe());
                }

                firstAdd = false;

                // getQueueSize already discounts a pending drop or reset, so new packets are
                // accepted while a scheduled trim waits to run.
                int qSize = getQueueSize();
                if (qSize > engine.maxQueueSize*2) {
                    if (engine.logLevel >= 3 && (lastOverflowLogTime==0 || SipEngine.nowMillis()-lastOverflowLogTime > 2000) ) {
                        lastOverflowLogTime = SipEngine.nowMillis();
                        log(3,"WARNING," + typeName(queueType) + " queue size overflow " + Integer.toString(engine.maxQueueSize) + " " + Integer.toString(getQueueSize()) + "/" + Integer.toString(inputQueue == null ? -1 : inputQueue.size()) + "/" + Integer.toString(readyQueue == null ? -1 : readyQueue.size()) + "/" + Integer.toString(readOffset) + ". ignore.");
                    }
                    return false;
                }

                // The running average is weighted 4:1 toward the old value: with 64 stored, a
                // packet of length 160 gives (256+160)/5 = 83. Zero-length packets leave it
                // unchanged.
                if (pkt.length>0) {
                    if (!hasPacketSize) {
                        averagePacketSize = pkt.length;
                        hasPacketSize = true;
                    } else {
                        averagePacketSize = (averagePacketSize * 4 + pkt.length) / 5;
                    }
                }

                synchronized (inputQueue) {
                    inputQueue.add(pkt);
                    added = true;
                    // Wakes the consumer blocked in takePacket's wait.
                    inputQueue.notify();
                }
            } else
                return false;
        } catch (Throwable e) { engine.logError(3,"AudioQueueAddData",e); return added; }

        try {
            // Uses the same state test as run, but asks the engine for a restart instead and only
            // up to recoveryLevel 3; the result does not change the return value.
            if (recoveryLevel<3 && !stopped && !engine.stopping && hasAudio(pkt)) {
                if (player!=null && player.endpoint!=null && player.endpoint.state >= 11 && player.endpoint.state < 15) {
                        recoveryLevel = 3;
                        engine.requestRestart(this,"audioqueue02 "+typeName(queueType));

                } else if (recorder!=null  && recorder.endpoint!=null && recorder.endpoint.state >= 11 && recorder.endpoint.state < 15) {
                    recoveryLevel = 3;
                    engine.requestRestart(this,"audioqueue03 "+typeName(queueType));
                }
            }
        } catch (Throwable e) { engine.logError(3,"AudioQueueAddData",e); }

        return true;
    }

    /**
     * Runs on the queue thread and passes one packet to the stage that queueType selects; a
     * missing player or recorder makes it return without stats.
     */
    public void processPacket(AudioPacket pkt) {
        try {
            if (stopped)
                return;

            processStartTime = SipEngine.nowMillis();

            if (engine.logLevel >= 5 && (statsLogLevel < 1 || engine.logLevel >= 11)) {
                log(5,"EVENT, AudioQueue process " + pkt.describe());
            }

            if (statsLogLevel < 1)
                statsLogLevel = 1;

            switch (queueType) {
                case 0:
                    if (player == null)
                        return;
                    player.playDecoded(pkt.data, pkt.length, pkt.kind, pkt.valid, pkt.sourceId,pkt.timestamp,pkt.silent, pkt.seq);
                    break;
                case 1:
                    if (player == null)
                        return;
                    // A zero-length packet at the output stage is only logged, not written.
                    if (pkt.length<1) {
                        player.log(4, "WARNING, no audio buffer on try to write from " + Integer.toString(pkt.timestamp));
                    } else {
                        player.writeAudio(pkt.length, pkt.data);
                    }
                    break;
                case 2:
                    if (recorder == null)
                        return;
                    recorder.preprocess(pkt.length, pkt.data);
                    break;
                case 3:
                    if (recorder == null)
                        return;
                    recorder.encodeFrame(pkt.length, pkt.data);
                    break;
                case 4:
                    if (recorder == null)
                        return;
                    recorder.sendRtpPacket(pkt.length, pkt.data);
                    break;
                default:
                    log(3,"WARNING, invalid audioqueue type " + Integer.toString(queueType));
            }

            // A run over 800 ms is always a warning. Otherwise the log shows the first timing, or
            // at level 11 any timing over 10 ms.
            if (engine.logLevel >= 5) {
                processTime = SipEngine.nowMillis() - processStartTime;
                if (engine.logLevel >= 3 && processTime > 800) {
                    log(3, "WARNING, AudioQueue process took " + Long.toString(processTime) + " msec for " + pkt.describe());
                } else if (engine.logLevel >= 5 && (statsLogLevel < 2 || (processTime > 10 && engine.logLevel >= 11))) {
                    log(3, "EVENT, AudioQueue process took " + Long.toString(processTime) + " msec for " + pkt.describe());
                }

                if (statsLogLevel < 2)
                    statsLogLevel = 2;

                // Packets shorter than 10 are kept out of the averages used by getPacketSize and
                // recordStats.
                if (pkt.length >= 10) {
                    packetLengthSum += pkt.length;
                    packetCount++;
                    timeSum += processTime;
                }
            }
        } catch (Throwable e) { engine.logError(3,"AudioQueueProcess",e); }
    }

    /**
     * Called from run. In order, it handles a pending reset, the overflow check, a pending drop,
     * the unread part of readyQueue and finally the input list. Each of the first three returns
     * null after acting, so run loops and checks everything again.
     */
    public AudioPacket takePacket() {
        try {
            if (inputQueue != null && readyQueue != null) {
                if (resetPending) {
                    resetPending = false;
                    dropPending = false;
                    resetQueue(1);
                    lastActivityTime = SipEngine.nowMillis();
                    return null;
                }

                if (checkQueueMaxSize()) {
                    lastActivityTime = SipEngine.nowMillis();
                    return null;
                }

                if (dropPending) {
                    dropPending = false;
                    // A drop with no keep target is skipped when four or fewer packets wait.
                    if (dropKeep > 0 || getPacketCount() > 4)
                        dropPackets(-1,1);

                    lastActivityTime = SipEngine.nowMillis();
                    return null;
                }

                // Example: when five packets are moved at once, the batch step returns index 0 and
                // calls here return indexes 1 to 4. The sixth call finds readOffset equal to the
                // size, clears the batch and goes back to the input list.
                if (!readyQueue.isEmpty()) {
                    if (readyQueue.size() > readOffset) {
                        AudioPacket res = (AudioPacket) readyQueue.get(readOffset);
                        readOffset++;
                        return res;
                    } else {
                        readyQueue.clear();
                        readOffset = 0;
                    }
                }

                synchronized (inputQueue) {
                    // Times out every 100 ms (10 ms while the engine is stopping) because
                    // scheduleDrop and scheduleReset set their flags without notifying, and the
                    // timeout lets the loop see them.
                    while (inputQueue!=null && inputQueue.isEmpty() && !stopped && !resetPending && !dropPending) {
                        lastDropTime = SipEngine.nowMillis();
                        if (engine.stopping)
                            inputQueue.wait(10);
                        else
                            inputQueue.wait(100);
                    }

                    if (inputQueue!=null && !inputQueue.isEmpty() && !stopped && !resetPending) {
                        // A lone packet is handed over directly, so readyQueue stays empty.
                        if (inputQueue.size() == 1) {
                            return (AudioPacket) inputQueue.remove(0);
                        }

                        // Moving the whole input at once frees the lock for producers; index 0 is
                        // returned now, so reading resumes at 1.
                        readOffset = 1;
                        readyQueue.addAll(inputQueue);
                        inputQueue.clear();
                        if (stopped || resetPending)
                            return null;

                        return (AudioPacket) readyQueue.get(0);
                    }
                }
            }
        } catch (Throwable e) { if (!engine.stopping) engine.logError(3,"AudioQueueGetData",e);  }
        return null;
    }

    /**
     * keep is the number of pending packets to leave. When keep is not positive, dropKeep is used;
     * failing that, half of more than four packets go, or else one. The oldest unread ready
     * packets are dropped first by advancing readOffset, and any large enough remainder is taken
     * from the front of the input list.
     */
    public void dropPackets(int keep, int from) {
        try {
            dropPending = false;

            int qSize, dropCount = 0;
            qSize = getPacketCount();

            if (engine.logLevel >= 9)
                log(9,"EVENT, audio queue dropp from: " + Integer.toString(from) + " keep: " + Integer.toString(keep) + "/" + Integer.toString(dropKeep) + " count: " + Integer.toString(qSize) + "/" + Integer.toString(inputQueue == null ? -1 : inputQueue.size()) + "/" + Integer.toString(readyQueue == null ? -1 : readyQueue.size()) + "/" + Integer.toString(readOffset));
            if (qSize > 0) {
                lastActivityTime = SipEngine.nowMillis();

                int dropWanted;
                if (keep > 0)
                    dropWanted = qSize - keep;
                else if (dropKeep > 0)
                    dropWanted = qSize - dropKeep;
                else if (qSize > 4)
                    dropWanted = qSize / 2;
                else
                dropWanted = 1;

                dropKeep = -1;

                int i = readyQueue.size()-readOffset;
                // A negative target, as when keep is above the count, drops nothing.
                dropCount = Math.max(dropWanted, 0);
                if (dropCount > i)
                    dropCount = i;

                readOffset += dropCount;

                int rem = dropWanted - dropCount;
                // Small remainders stay in the input; for example, rem 3 is skipped only when some
                // ready packets were dropped. Trace: a count of 20 with 6 unread ready and 14
                // input and no targets wants 10. The 6 go by offset, rem 4 is not skipped, and 4
                // input packets are removed, leaving 10.
                if (rem < 2 || (rem < 3 && dropCount > 0) || (rem < 4 && dropCount > 2) ) {
                } else if (inputQueue.isEmpty()) {
                } else {
                    synchronized (inputQueue) {
                        // Removal from the input is capped at half of it: wanting 10 from an input
                        // of 8 removes 4.
                        if (rem >= inputQueue.size())
                            rem = inputQueue.size() / 2;

                        // the oldest rem packets go
                        inputQueue.subList(0, rem).clear();
                        dropCount += rem;
                    }
                }
                lastActivityTime = SipEngine.nowMillis();

            }

            dropPending = false;

            if (engine.logLevel >= 9)
                log(9, "EVENT, audio queue dropped: " + Integer.toString(dropCount) + " from: " + Integer.toString(from) + " keep: " + Integer.toString(keep) + " count: " + Integer.toString(getPacketCount()) + "/" + Integer.toString(inputQueue == null ? -1 : inputQueue.size()) + "/" + Integer.toString(readyQueue == null ? -1 : readyQueue.size()) + "/" + Integer.toString(readOffset));
        } catch (Throwable e) { engine.logError(3,"AudioQueueDroppIntern",e); }
    }

    /**
     * Called here from takePacket and checkQueueMaxSize; it empties both lists and cancels any
     * pending drop or reset request.
     */
    public void resetQueue(int from) {
        try {
            if (engine.logLevel >= 9)
                log(9,"EVENT, audio queue reset from: " + Integer.toString(from)   + " count: " + Integer.toString(getPacketCount()) + "/" + Integer.toString(inputQueue == null ? -1 : inputQueue.size())  + "/" + Integer.toString(readyQueue == null ? -1 : readyQueue.size())  + "/" + Integer.toString(readOffset));

            resetPending = false;
            dropPending = false;
            lastActivityTime = SipEngine.nowMillis();
            dropKeep  = -1;

            // move the read offset past the ready queue while it is being cleared
            readOffset += 9000;
            if (!readyQueue.isEmpty()) {
                readyQueue.clear();
            }

            if (!inputQueue.isEmpty()) {
                synchronized (inputQueue) {
                    inputQueue.clear();
                }
            }

            if (!readyQueue.isEmpty()) {
                readyQueue.clear();
            }

            // The batch index is rewound only now, after both lists are empty.
            readOffset = 0;
            dropKeep  = -1;
            lastActivityTime = SipEngine.nowMillis();
            resetPending = false;
            dropPending = false;
        } catch (Throwable e) { engine.logError(3,"AudioQueueReset",e); }
    }

    /**
     * Any thread may call it; it only sets a flag and a target, and the queue thread does the drop
     * on its next takePacket. When there are several requests the smallest positive keep wins: 8,
     * then 5, then 10 leaves 5.
     */
    public void scheduleDrop(int keep, int from) {
        if (engine.logLevel >= 9)
            log(9,"EVENT, audio queue dropp scheduled from: " + Integer.toString(from) + " keep: " + Integer.toString(keep));

        if (keep > 0 && (dropKeep < 1 || keep < dropKeep))
            dropKeep = keep;

        dropPending = true;
    }

    /**
     * Only sets the flag; the reset itself happens on the queue thread in takePacket.
     */
    public void scheduleReset(int from) {
        try {
            if (engine.logLevel >= 9)
                log(9,"EVENT, audio queue reset scheduled from: " + Integer.toString(from));

            resetPending = true;
        } catch (Throwable e) {}
    }

    /**
     * Number of packets still to be processed: the whole input list plus the unread tail of
     * readyQueue. It returns 1 if reading the lists throws.
     */
    public int getPacketCount() {
        int res = 0;
        try {
            if (inputQueue != null && !inputQueue.isEmpty())
                res += inputQueue.size();
            if (readyQueue != null && readyQueue.size() >readOffset)
                res += readyQueue.size() - readOffset;
        } catch (Throwable e) { return 1; }

        return res;
    }

    /**
     * Backlog estimate that anticipates pending requests. It is 0 while a reset is pending, and
     * with a drop pending it assumes about half will go: a count of 11 gives 5, 4 gives 2, and 1
     * gives -1.
     */
    public int getQueueSize() {
        if (resetPending)
            return 0;

        int qSize = getPacketCount();

        if (dropPending && qSize>0) {
            if (qSize-1 > 4)
                qSize = (qSize-1) / 2;
            else
                qSize = qSize-2;
        }

        return qSize;
    }

    /**
     * Can run more than once. Stats are recorded only while stopped is still false, and notify
     * wakes a consumer waiting in takePacket so it sees stopped at once.
     */
    public void shutdown() {
        try {
            if (!stopped)
                recordStats();

            stopped = true;
            if (inputQueue != null) {
                synchronized (inputQueue) {
                    inputQueue.clear();
                    inputQueue.notify();
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * Empty, invalid or silent packets never count. When the engine both plays and records, or
     * when the direction opposite to this queue's stage is active, every valid packet counts
     * without being inspected. Otherwise any nonzero data element makes the packet audible.
     */
    public boolean hasAudio(AudioPacket pkt) {
        if (pkt.length < 1 || !pkt.valid || pkt.silent) {
            return false;
        } else if (engine.playMode>0 && engine.recMode ||  (engine.playMode>0 && queueType!=0 && queueType!=1) || (engine.recMode && (queueType==0 || queueType==1)) ) {
            return true;
        } else {
            for (int i=0; i<pkt.length; i++)
                if (pkt.data[i] != 0)
                    return true;
        }

        return false;
    }

    /**
     * Averages two estimates: the mean length of processed packets, counted only at log level 5 or
     * above, and the running averagePacketSize. A mean of 160 and a running value of 80 give 120;
     * with no counted packets the running value alone is used, falling back to 64.
     */
    public int getPacketSize() {
        try {
            int res = 0;

            if (packetCount>0)
                res = (int) (packetLengthSum / packetCount + averagePacketSize) / 2;

            if (res<1) {
                res = averagePacketSize;
                if (res<1)
                    res=64;
            }

            return res;
        } catch (Throwable e) { return averagePacketSize; }
    }

    /**
     * Acts only when stats were collected. It stores the mean processing time in milliseconds in
     * engine.queueStats at index queueType, creating the five-slot array with -1 for stages not
     * yet reported, and then zeroes the totals.
     */
    public void recordStats() {
        try {
            if (engine.logLevel >= 5 && packetCount>0 ) {
                if (engine.queueStats==null) {
                    engine.queueStats = new int[5];
                    for (int i = 0; i < 5; i++)
                        engine.queueStats[i] = -1;
                }
                engine.queueStats[queueType] = (int) (timeSum / packetCount);

                if (engine.logLevel >= 5)
                    log(5,"EVENT, audio queue stats avglength: " + Long.toString(packetLengthSum / packetCount) + " avgtime: " + Long.toString(timeSum / packetCount) + " allpackets: " + Long.toString(packetCount));

                packetCount = 0;
                packetLengthSum = 0;
                timeSum = 0;
            }
        } catch (Throwable e) {}
    }

    /**
     * True only within 100 ms after a reset, drop or overflow step set lastActivityTime; a
     * negative difference counts as inactive.
     */
    public boolean isActive() {
        if (lastActivityTime==0)
            return false;

        if (SipEngine.nowMillis()-lastActivityTime < 100 && SipEngine.nowMillis()-lastActivityTime >= 0)  {
            return true;
        }
        return false;
    }


    /**
     * Overflow policy, run at the start of each takePacket. With M as engine.maxQueueSize,
     * overloadCounter rises by 1 above M/3 and by 3 above M/2, and above M part of the backlog is
     * dropped. A true result makes takePacket return null for that call.
     */
    public boolean checkQueueMaxSize() {
        try {
            int qSize = getQueueSize();

            int keep;
            if (qSize*3 > engine.maxQueueSize && !stopped && !engine.stopping) {
                overloadCounter = overloadCounter + 1;

                if (qSize*2 > engine.maxQueueSize) {

                    overloadCounter = overloadCounter  + 2;
                    if (qSize > engine.maxQueueSize) {
                        try {
                            // Because lastDropTime is the last idle moment, a queue that was empty
                            // within 10 s restarts at level 1 after the increment below. Between
                            // 10 and 30 s the level is capped at 3 with no net rise, between 30
                            // and 60 s it is kept, and after 60 s it rises by one.
                            if (dropLevel > 0 && lastDropTime != 0) {
                                if (SipEngine.nowMillis() - lastDropTime < 10000) {
                                    dropLevel = 0;
                                } else if (SipEngine.nowMillis() - lastDropTime < 30000) {
                                    dropLevel = (dropLevel > 3 ? 3 : dropLevel);
                                    dropLevel = dropLevel - 1;
                                } else if (SipEngine.nowMillis() - lastDropTime < 60000) {
                                    dropLevel = dropLevel - 1;
                                }
                            }
                            dropLevel = dropLevel + 1;
                            overloadCounter = 150;
                            lastLimitTime = SipEngine.nowMillis();
                            // Local keep is the number of packets to drop, not to retain. While an
                            // endpoint state is below 12, or while a recording stage runs as the
                            // endpoint's player plays back, all but 4 go.
                            if (recorder != null && recorder.endpoint != null && recorder.endpoint.state < 12) {
                                keep = qSize - 4;
                            } else if (player != null && player.endpoint != null && player.endpoint.state < 12) {
                                keep = qSize - 4;
                            } else if ((queueType == 2 || queueType == 3 || queueType == 4) && recorder != null && recorder.endpoint != null && recorder.endpoint.audioPlayer != null && recorder.endpoint.audioPlayer.playbackActive) {
                                keep = qSize - 4;
                            } else {
                                // Otherwise the share dropped is 2/3 at level 3 or above and 1/2
                                // at level 2, but only when the queue has not been idle for 40 s
                                // or 20 s; in other cases it is 1/3. Example: with M 50, qSize 60
                                // at level 1 drops 20 and keeps 40.
                                if (dropLevel > 2 && (lastDropTime == 0 || SipEngine.nowMillis() - lastDropTime > 40000)) {
                                    keep = (qSize * 2) / 3;
                                } else if (dropLevel > 1 && (lastDropTime == 0 || SipEngine.nowMillis() - lastDropTime > 20000)) {
                                    keep = qSize / 2;
                                } else {
                                    keep = qSize / 3;
                                }
                            }

                            // A drop of fewer than 3 is not carried out; true is still returned,
                            // so this call yields no packet.
                            if (keep < 3) {
                                if (engine.logLevel >= 5) {
                                    log(5, "EVENT," + typeName(queueType) + " queue size overflow " + Integer.toString(qSize) + "/" + Integer.toString(inputQueue == null ? -1 : inputQueue.size()) + "/" + Integer.toString(readyQueue == null ? -1 : readyQueue.size()) + "/" + Integer.toString(readOffset) + " (" + Integer.toString(getPacketSize()) + "). dropp " + Integer.toString(keep) + " packets");
                                }
                                return true;
                            }

                            if (engine.logLevel >= 3) {
                                log(3, "WARNING," + typeName(queueType) + " queue size overflow " + Integer.toString(qSize) + "/" + Integer.toString(inputQueue == null ? -1 : inputQueue.size()) + "/" + Integer.toString(readyQueue == null ? -1 : readyQueue.size()) + "/" + Integer.toString(readOffset) + " (" + Integer.toString(getPacketSize()) + "). dropp " + Integer.toString(keep) + " packets");
                            }
                            // dropPackets takes the number to keep, hence qSize - keep.
                            dropPackets(qSize - keep,2);

                            int newQSize = getQueueSize();
                            // If more than 4 packets beyond the intended remainder are left,
                            // because dropPackets took less from the input list or producers kept
                            // adding, the queue is cleared entirely.
                            if (newQSize > qSize - keep + 4) {
                                if (engine.logLevel >= 3) {
                                    log(3, "WARNING," + typeName(queueType) + " queue remove failed (" + Integer.toString(inputQueue.size()) + "/" + Integer.toString(qSize - keep) + ")");
                                }
                                resetQueue(2);
                            }
                        } catch (Throwable e) {
                            engine.logError(3,"AudioQueueAddDataOverflow",e);
                            resetQueue(5);
                        }

                        return true;
                    }
                }

                // Between the thresholds, once overloadCounter passes 200 and the queue has not
                // been idle for 20 s, one call returns true without dropping anything and the
                // counter falls back to 150. From there it takes 17 calls above M/2, or 51 above
                // M/3 only, before the next skip.
                if (overloadCounter > 200 && (lastDropTime == 0 || SipEngine.nowMillis() - lastDropTime > 20000) && (lastLimitTime == 0 || SipEngine.nowMillis() - lastLimitTime > 100)) {
                    if (engine.logLevel >= 5)
                        log(5, "EVENT," + typeName(queueType) + " dropp one packet on queue size " + Integer.toString(getQueueSize()) + "/" + Integer.toString(getPacketCount()) + "/" + Integer.toString(inputQueue == null ? -1 : inputQueue.size()) + "/" + Integer.toString(readyQueue == null ? -1 : readyQueue.size()) + "/" + Integer.toString(readOffset) + " (" + Integer.toString(getPacketSize()) + "). dropp one packet on subshigh " + Integer.toString(overloadCounter));
                    overloadCounter = 150;
                    lastLimitTime = SipEngine.nowMillis();
                    return true;
                }

                return false;
            } else if (overloadCounter > 0) {
                // At or below M/3 the counter decays. An empty queue zeroes it, fewer than 4
                // packets halve it after capping it at 100, and fewer than M/5 lower it by 1 after
                // capping it at 160; between M/5 and M/3 it is left unchanged.
                if (qSize<1)
                    overloadCounter = 0;
                else if (qSize<4) {
                    overloadCounter = (overloadCounter>100? 100 : overloadCounter)/2;
                } else if (qSize<engine.maxQueueSize/5) {
                    overloadCounter = (overloadCounter>160? 160 : overloadCounter)-1;
                }
                lastLimitTime = SipEngine.nowMillis();
            }
        } catch (Throwable e) { engine.logError(3,"AudioQueueCheckQueueMaxSize",e); return false; }
        return false;
    }

}
