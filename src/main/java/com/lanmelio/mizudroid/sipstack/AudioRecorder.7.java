package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;
import com.lanmelio.jvoip.LogError;
import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import java.util.Iterator;
import java.util.List;

public final class AudioRecorder extends Thread {
    public SipEndpoint endpoint = null;
    public List endpoints = null;
    public volatile boolean stopRequested = false;
    public OpusCodec opusCodec = null;
    public AudioSink audioProcessor = null;
    public g9main mainApp = null;
    public IlbcCodec ilbcCodec = null;
    public int codec2 = 0;
    public int counter = 0;
    public SipEngine engine = null;
    public int frameSize = 320;
    public int packetInterval = 20;
    public int endpointIndex = 0;
    public boolean finished = false;
    public long expectedFrameTime = 0L;
    public long firstPacketTime = 0L;
    public boolean active = false;
    public int counter1 = 0;
    public long lastReadTime = 0L;
    public int emptyReadCount = 0;
    public int recorderState = 0;
    public int stage = 0;
    public long startTimeMs = 0L;
    public long openTime = 0L;
    public long idleCount = 0L;
    public int bytesPending = 0;
    public int lastState = -1;
    public int bufferIndex = -1;
    public boolean enabled = true;
    public int bytesRead = 0;
    public final int configValue;
    public int exceptionCount;


    @Override
    public final void run() {
        // n records how far the thread got and appears in every error message.
        int n = 0;
        try {
            engine.onThreadStart("AudioRecorder");

            if (endpoint != null && endpoint.state >= 12 && endpoint.state < 15) {
                recorderState = 3;
                engine.trace("rec1");
            }

            n = 1;
            allocBuffers();
            n = 2;

            startTimeMs = SystemClock.elapsedRealtime();
            lastReadTime = SystemClock.elapsedRealtime();
            emptyReadCount = 0;

            float vol = endpoint != null ? endpoint.inputGain : engine.volumeIn;
            log(5, "EVENT, start audio recording run " + Float.toString(vol));

            stage = 1;
            vol = endpoint != null ? endpoint.inputGain : engine.volumeIn;
            if (vol <= 0) {
                log(3, "WARNING, volumein is " + Float.toString(endpoint != null ? endpoint.inputGain : engine.volumeIn));
            }

            stage = 2;
            openTime = SystemClock.elapsedRealtime();
            idleCount = 0;

            //RECORD LOOP
            n = 2;
            while (true) {
                if (stopRequested || engine.terminated) {
                    break;
                }

                boolean recorded;
                try {
                    n = 3;
                    recorded = recordAudio();
                } catch (Throwable error) {
                    n = 3;
                    // A read error keeps the loop running only when handleReadError returns true;
                    // otherwise recording stops.
                    if (handleReadError("ARecord_Run (" + Integer.toString(n) + ")", error)) {
                        continue;
                    }
                    break;
                }
                n = 3;
                // A false return from recordAudio ends recording.
                if (!recorded) {
                    break;
                }
            }

            log(5, "EVENT, thread terminated");
        } catch (Throwable error) {
            // An error within 500 ms after the engine stopped is logged as a plain event rather
            // than an exception, provided it has a message.
            if (engine.lastStopTime != 0 && SystemClock.elapsedRealtime() - engine.lastStopTime < 500 && error.getMessage() != null)
                log(4, "EVENT, on audiorecorder.run (" + Integer.toString(n) + ") " + error.getMessage());
            else
                engine.logException(2, "audiorecorder.run ("+Integer.toString(n)+")", error);
        }

        // finished is set before the engine references are cleared, even after an exception.
        finished = true;
        try {
            int state = engine.engineState;
            // The engine slot is cleared only when it still points at this recorder and
            // engineState is at least 3.
            if ((state == 3 || state > 3) && this == engine.activeRecorder) engine.activeRecorder = null;
            if ((state == 3 || state > 3) && this == engine.secondaryRecorder) engine.secondaryRecorder = null;

            // The line is closed only when stopping was asked for or the engine is closing or
            // terminated.
            if (stopRequested || engine.closing || engine.terminated)
                closeLine(true);
        } catch (Throwable ignored) {
        }
        // stopRequested is set at exit so the flag reads true once the thread is gone.
        stopRequested = true;
        active = false;
    }






    /**
     * Only endpoints in states 7 to 14 are accepted; endpoint and its back link are set before the
     * list is touched, so a later exception returns false with them still changed.
     */
    public final boolean assignEndpoint2(SipEndpoint ep) {
        int npc = 1;
        try {
            if (ep == null || ep.state >= 15 || ep.state < 7) return false;

            npc = 2;
            if (endpoint != ep) {
                endpoint = ep;
                npc = 3;
                log(5, "EVENT,set audio recording as ep " + ep.callId3);
            } else {
                log(6, "EVENT,set audio recording same as old ep " + ep.callId3);
            }

            npc = 4;
            if (endpoint.audioRecorder != this) endpoint.audioRecorder = this;

            npc = 6;
            Iterator iterator = endpoints.iterator();
            npc = 61;
            boolean foundInList = false;
            while (iterator.hasNext())
                if ((SipEndpoint) iterator.next() == ep) {foundInList = true; break;}

            npc = foundInList ? 62 : 6;

            // a null entry in the list also keeps the endpoint from being added
            if (!foundInList)
                for (Object e : endpoints)
                    if ((SipEndpoint) e == null) {foundInList = true; break;}

            // The endpoint is not added to the list once the engine has terminated, though it is
            // still assigned and its payload applied.
            if (!foundInList && engine != null && !engine.terminated) {
                npc = 8;
                endpoints.add(endpoint);
            }
            npc = 9;
            // The payload is switched only after the endpoint is fully linked, and true is
            // returned only if this also succeeds.
            changePayload(endpoint.getPayload(true), 1, false);

            return true;
        } catch (Throwable error) {
            if (engine != null) engine.logException(3, "audiorecorder.AssignEpIntern ("+Integer.toString(npc)+") ", error);
        }
        return false;
    }


    public final void checkReadIntervalStat() {
        if (!(engine.getPerformanceLevel() < 6 && (engine.getPerformanceScore(true) <= 5000 || engine.getPerformanceLevel() < 4)))
            return;
        // Only two checkpoints ever run: the first after more than 2 s and over 100 frames, the
        // second after more than 7 s and over 700 frames; counter1 moves past each, and
        // firstPacketTime must be nonzero.
        if (!((counter1 == 0 && expectedFrameTime > 100 && SystemClock.elapsedRealtime() - this.firstPacketTime > 2000 && firstPacketTime != 0 && packetInterval > 0) || (counter1 == 1 && expectedFrameTime > 700 && SystemClock.elapsedRealtime() - this.firstPacketTime > 7000 && firstPacketTime != 0 && packetInterval > 0))) {
            return;
        }

        try {
            counter1++;
            // From here firstPacketTime holds the elapsed span in milliseconds, not a timestamp.
            firstPacketTime = SystemClock.elapsedRealtime() - firstPacketTime;
            // Elapsed milliseconds are divided by packetInterval as whole numbers, then compared
            // with expectedFrameTime used as a frame count: 3000 ms over 20 ms intervals gives
            // 150, above 1.1 × 100 frames, so reading is too slow; the log then shows 3000 / 100 =
            // 30 ms per frame instead of 20.
            double ratio = firstPacketTime / packetInterval;
            if (ratio > 1.1 * expectedFrameTime) {
                // The persisted high load count only grows while below 10, so it never passes 10
                // from this line.
                if (engine.highCpuUsageCount < 10) engine.saveSetting("subshighrecordercpuusage", Integer.toString(++engine.highCpuUsageCount));

                //too high load on record thread cpu, turn off aec temporarily - only if applied
                if (endpoint != null && endpoint.echoCanceller != null) {
                    log(3,"WARNING, check packet read frame ival is " + Long.toString(firstPacketTime / expectedFrameTime) + " instead of " + Long.toString(packetInterval)+" with aec");

                    //turn aec off for this call
                    synchronized (engine.aecLock) {
                        // The endpoint is read again inside the lock, as another thread may have
                        // switched it or released its canceller.
                        SipEndpoint ep = endpoint; //recheck because of synch
                        if (ep != null) {
                            AEC echoCanceller = ep.echoCanceller;
                            if (echoCanceller != null) {
                                try {
                                    ep.audioActive = true;
                                    echoCanceller.release();
                                } catch (Throwable ignored) {
                                }
                                endpoint.echoCanceller = null;
                            }
                        }
                    }

                    // A second slow check or more turns the canceller off for 4 minutes (240000
                    // ms); above 4 the limits become stricter and the wait grows to 65 minutes
                    // (3900000 ms).
                    if (engine.highCpuUsageCount > 1) {
                        log(3,"WARNING, turn off aec temporarily because of high cpu load on recorder thread");
                        if (engine.aecOffLevel < 1) engine.aecOffLevel = 1;
                        engine.aecOffUntil = SystemClock.elapsedRealtime() + 1000 * 60 * 4;

                        //ha tartosan magas a cpu load, az egesz elet kikapcsolasa
                        if (engine.highCpuUsageCount > 4) {
                            engine.aecOffLevel = 2;
                            if (engine.aecOffUntil == 0 || engine.aecOffUntil < SystemClock.elapsedRealtime()) {
                                engine.aecOffForProcess = true;
                                if (engine.doAecCalculated < 1 && engine.aecMode > 0) {
                                    log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread a");
                                    engine.doAecCalculated = 1;
                                    engine.saveSetting("doaeccalculated", Integer.toString(engine.doAecCalculated));
                                    engine.saveSetting("note_highload3", SipEngine.getTimeStamp());
                                } else {
                                    if (engine.doAecCalculated == 2) {
                                        log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread b");
                                        engine.doAecCalculated = 0;
                                        engine.saveSetting("doaeccalculated", Integer.toString(engine.doAecCalculated));
                                        engine.saveSetting("note_highload4", SipEngine.getTimeStamp());
                                    } else {
                                        log(4, "WARNING, turn off aec for this process because of high cpu load on recorder thread c");
                                    }
                                    engine.aecMode = 0;
                                }
                            }
                            // If any processing mode is on, only the modes are cleared; the master
                            // switch and levels are cleared only when all modes were already off.
                            if (engine.aecMode > 0 || engine.denoiseMode > 0 || engine.agcMode > 0 || engine.audioFilterMode > 0) {
                                engine.aecMode = engine.denoiseMode = engine.agcMode = 0;
                            } else {
                                engine.audioProcessingOn = false;
                                engine.aecLevel = engine.denoiseLevel = engine.agcLevel = engine.processingFlags = 0;
                            }
                            // Filter settings survive only when filterSetting is 1.
                            if (!(engine.filterSetting == 1)) engine.audioFilterMode = engine.filterLevel = engine.filterFlags = 0;
                            engine.aecOffUntil = SystemClock.elapsedRealtime() + 1000 * 60 * 65;
                        }
                    }
                } else {
                    log(3,"WARNING, check packet read frame ival is " + Long.toString(firstPacketTime / expectedFrameTime) + " instead of " + Long.toString(packetInterval)+" without aec");
                }

            } else {
                // A normal check lowers the count by one, or by two at the 7 s checkpoint, clamped
                // at 0 and saved.
                if (engine.highCpuUsageCount > 0) {
                    --engine.highCpuUsageCount;
                    if (expectedFrameTime > 700) --engine.highCpuUsageCount;
                    if (engine.highCpuUsageCount < 0) engine.highCpuUsageCount = 0;
                    engine.saveSetting("subshighrecordercpuusage", Integer.toString(engine.highCpuUsageCount));
                }

                log(6,"EVENT, check packet read frame ival is " + Long.toString(firstPacketTime / expectedFrameTime) + ". precalc was: " + Long.toString(packetInterval));
            }
            // Both are zeroed so this window is not measured again; with firstPacketTime at 0 the
            // check stays off until it is set anew.
            firstPacketTime = 0;
            expectedFrameTime = 0;
        } catch (Throwable err) {
            engine.logException(1, "audiorecorder.CheckRIValStat", err);
        }
    }


    /**
     * Passes run from strictest to loosest and the first endpoint that assignEndpoint2 accepts
     * ends the search; curep is skipped in all of those passes, and muteState 1, 3 and 4 count as
     * muted.
     */
    public final void assignToBestEp(SipEndpoint curep) {
        // block tells in the error log how far the search got
        int block = 1;
        try {
            // endpoints beyond state 16 are dropped from the list
            Iterator iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep == null) continue;

                if (ep.state > 16) {
                    iterator.remove();
                    continue;
                }

                if (ep != curep && ep.state >= 12 && ep.state < 15 && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                    // ep is taken from endpoints, so assignEndpoint2 finds it there and never adds
                    // to the list being iterated.
                    block = 2; if (assignEndpoint2(ep)) return;
                }
            }

            if (!engine.terminated) {
                block = 3;
                iterator = engine.callManager.endpoints.iterator();
                block = 4;
                while (iterator.hasNext()) {
                    SipEndpoint ep = (SipEndpoint) iterator.next();
                    if (ep != null && ep != curep && ep.state >= 12 && ep.state < 15 && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                        block = 5; if (assignEndpoint2(ep)) return;}
                }
            }

            block = 6; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 7;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 10 && ep.state < 15 && ep != curep && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                    block = 8; if (assignEndpoint2(ep)) return;}
            }

            // same states again, muted endpoints allowed
            block = 9; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 10;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 12 && ep.state < 15 && ep != curep && !ep.isActiveCall()) {
                    block = 11; if (assignEndpoint2(ep)) return;}
            }

            block = 12; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 13;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 10 && ep.state < 15 && ep != curep && !ep.isActiveCall()) {
                    block = 14; if (assignEndpoint2(ep)) return;}
            }

            block = 15; if (engine.terminated) return;
            iterator = engine.callManager.endpoints.iterator();
            block = 16;
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                block = 17;
                if (ep != null && ep != curep && ep.state >= 10 && ep.state < 15 && ep.muteState != 1 && ep.muteState != 3 && ep.muteState != 4 && !ep.isActiveCall()) {
                    block = 18; if (assignEndpoint2(ep)) return;}
            }

            block = 19; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 20;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state < 16 && ep.state >= 7 && ep != curep && !ep.isActiveCall()) {
                    block = 21; if (assignEndpoint2(ep)) return;}
            }

            block = 22; iterator = engine.callManager.endpoints.iterator();
            block = 23;
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                block = 24;
                if (ep != null && ep != curep && ep.state >= 7 && ep.state < 16 && !ep.isActiveCall()) {
                    block = 25; if (assignEndpoint2(ep)) return;}
            }

            // nothing could be assigned: only switch the endpoint reference, unless the current one is kept
            block = 26; if (this.endpoint != null && this.endpoint.state <= 16) return;

            block = 27; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 28;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state >= 7 && ep.state < 16 && !ep.isActiveCall()) {
                    block = 29; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }

            iterator = engine.callManager.endpoints.iterator();
            block = 30;
            while (iterator.hasNext()) {
                block = 31;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                // Unlike the own list pass above, an active call is accepted here.
                if (ep != null && ep.state >= 7 && ep.state < 16) {
                    block = 32; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }

            block = 33; iterator = endpoints.iterator();
            while (iterator.hasNext()) {
                block = 34;
                SipEndpoint ep = (SipEndpoint) iterator.next();
                if (ep != null && ep.state <= 16) {
                    block = 35; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }

            block = 36; iterator = engine.callManager.endpoints.iterator();
            block = 37;
            while (iterator.hasNext()) {
                SipEndpoint ep = (SipEndpoint) iterator.next();
                block = 38;
                if (ep != null && ep.state <= 16) {
                    block = 39; if (this.endpoint != ep) this.endpoint = ep;
                    return;
                }
            }
        } catch (Throwable error) {
            LogError.report(block, new StringBuilder("audiorecorder.AssignToBestEp "), engine, 3, error);
        }
    }

}
