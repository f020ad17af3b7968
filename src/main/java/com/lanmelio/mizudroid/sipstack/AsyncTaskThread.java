/*
 * Runs one background job per thread. A constructor stores a task code and its parameters, doInit
 * starts the thread, and run() dispatches on taskType to lookups, requests, file writes, startup
 * and license steps, or ffmpeg and ffplay start and stop. Results come back through result,
 * resultText and fields or events on SipEngine and the resolved VideoInterface. Video tasks chain
 * reader tasks (37 to 40), backstop stoppers (34, 36) and reader closers (50). They coordinate
 * through shared states: 1 launching, 2 running, 3 and 4 stopping, 5 a stop that a new start waits
 * on, 6 stopped, 7 failed. Cancellation is polled, and wakeWaiters runs as each task ends.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import com.lanmelio.jvoip.SipStack;
import com.lanmelio.jvoip.TextJoiner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class represents a thread that runs an asynchronous task.
 */
public final class AsyncTaskThread extends Thread
{
    /**
     * Shared by all tasks: 1 while a ringtone start was asked for, 0 when it was asked to stop, -1
     * once a stop that came during a start has been handled.
     */
    public static int ringState=-1;

    /**
     * Engine whose fields nearly every task reads and writes. doInit assigns it before start(), so
     * the new thread sees it; most task code uses it without a null check.
     */
    public SipEngine engine=null;
    public volatile boolean cancelled=false; // set this boolean outside the thread to cancel the task
    /**
     * Task code that run() switches on. The default 1 (MATASK_NONE) has no case there, so a task
     * left at 1 only logs its start and finish.
     */
    public int taskType=1;
    /**
     * Numeric outcome set by some tasks: startMedia's return value for 17, 999 for 19, 1 for a
     * completed startup wait in 46 (2 if old log files were removed), and 1 for a connected socket
     * in 56. It appears in the finish and abort log lines.
     */
    public int result=0;
    /**
     * Text outcome: the HTTP or API answer, a DNS result ("-" when empty) or the resolved server
     * address. It is printed when the task ends.
     */
    public String resultText="";
    /**
     * Start or stop request for the ringtone task 18, and the third argument to writeTextFile for
     * task 29. It is printed as "pb" in the log lines.
     */
    public boolean playback=false;
    /**
     * Second integer parameter. In the ffplay tasks it is the viewer type: 5 direct preview, 6
     * stream preview, anything else remote playback, normalised to 2. For tasks 3 and 60 it also
     * chooses the thread priority in run().
     */
    public int intParam2=0;
    /**
     * For task 29 stringParam1 is the text and stringParam2 the file name later removed from
     * pendingWrites. For task 30 stringParam1 is the file name. For the DNS tasks stringParam1 is
     * the host and stringParam2 carries "forced" or lookup flags.
     */
    public String stringParam1="";
    public String stringParam2="";
    /**
     * Task-specific object: a SipEndpoint for media and video tasks, a SipStack for 10 and 12, an
     * AudioPlayer or AudioRecorder for 15 and 16, a Socket for 26, a BufferedReader for 50 and a
     * Process for 51 and 52. Tasks that consume it set it back to null.
     */
    public Object payload=null;
    /**
     * Monitor that waitWithTimeout publishes for the length of its wait, and that wakeWaiters
     * notifies. While it is non-null, waitInterruptibly and the wait loops in the video start code
     * end early.
     */
    public Object lock=null;
    /**
     * Bytes that task 30 hands to writeBinaryFile.
     */
    public byte[] data=null;
    /**
     * Base for the elapsed time in the finish and abort log lines. doInit sets it, and run() sets
     * it again as it begins.
     */
    public long startTime=0;
    /**
     * First integer parameter: the call line in video tasks, the remote port in task 56, the delay
     * in task 9 and the settings choice in task 28. Other tasks pass it straight to engine
     * methods.
     */
    public int intParam1=0;

    /**
     * This is the only constructor that does not call doInit. The thread is named and bound to the
     * engine, but it is not started and taskType stays 1; it runs only if start() is called later.
     */
    public AsyncTaskThread(SipEngine eng)
    {
        setName("MAsyncTask");
        engine=eng;
        lock=null;
    }

    /**
     * Each starting constructor assigns its parameters before calling doInit, because doInit calls
     * start(). Java guarantees that writes made before start() are visible to the new thread,
     * while a field set after construction would race with run().
     */
    public AsyncTaskThread(SipEngine eng, int tt)
    {
        doInit(eng,tt);
    }

    /**
     * Taking Object makes this the overload for payloads such as SipEndpoint, Process or
     * BufferedReader. A String third argument binds to the (SipEngine, int, String) constructor
     * instead and lands in stringParam1, not payload.
     */
    public AsyncTaskThread(SipEngine eng, int tt, Object s)
    {
        payload=s;
        doInit(eng,tt);
    }

    public AsyncTaskThread(SipEngine eng, int tt, Object s, int i1)
    {
        intParam1=i1;
        payload=s;
        doInit(eng,tt);
    }

    /**
     * Stores a Process as payload together with two names; task 52 kills processes by those names
     * if the process outlives its grace period.
     */
    public AsyncTaskThread(SipEngine eng, int tt, Process p, String p1, String p2)
    {
        stringParam1=p1;
        stringParam2=p2;
        payload=p;
        doInit(eng,tt);
    }

    public AsyncTaskThread(SipEngine eng, int tt,String p1)
    {
        stringParam1=p1;
        doInit(eng,tt);
    }

    public AsyncTaskThread(int tt, SipEngine eng, String p1, String p2)
    {
        stringParam1=p1;
        stringParam2=p2;
        doInit(eng,tt);
    }

    public AsyncTaskThread(SipEngine eng, int tt, String p1,String p2,int i1)
    {
        stringParam1=p1;
        stringParam2=p2;
        intParam1=i1;
        doInit(eng,tt);
    }

    /**
     * Tasks 37 and 38 are created through this constructor, so they carry the line number but no
     * payload and resolve their session from engine.activeEndpoint.
     */
    public AsyncTaskThread(int tt, int i1, SipEngine eng)
    {
        intParam1=i1;
        doInit(eng,tt);
    }

    /**
     * The ffplay reader tasks 39 and 40 are created through this constructor, with the line in
     * intParam1 and the viewer type in intParam2.
     */
    public AsyncTaskThread(SipEngine eng, int tt, int i1, int i2)
    {
        intParam1=i1;
        intParam2=i2;
        doInit(eng,tt);
    }

    /**
     * The stop tasks 33, 35 and 36 are created through this constructor, so each keeps the
     * caller's line, viewer type and endpoint.
     */
    public AsyncTaskThread(SipEngine eng, int tt, int i1, int i2, Object s)
    {
        intParam1=i1;
        intParam2=i2;
        payload=s;
        doInit(eng,tt);
    }

    /**
     * Maps a task code to its log name; a negative argument means this task's own taskType. Codes
     * without a case, such as 11, 13, 47 or 48, fall to the default, which appends the number
     * after MATASK_UNKNOWN_.
     */
    public final String taskName(int tt)
    {
        if (tt<0) { tt=taskType; }
        switch (tt)
        {
            case 1 : return "MATASK_NONE";
            case 2 : return "MATASK_CHECKLICENSE";
            case 3 : return "MATASK_CHECKGEO_COUNTRY";
            case 4 : return "MATASK_HTTPREQ";
            case 5 : return "MATASK_APIREQ";
            case 6 : return "MATASK_USERLICENSEKEYINPUT";
            case 7 : return "MATASK_DNSLOOKUP_SRV";
            case 8 : return "MATASK_DNSLOOKUP_A";
            case 9 : return "MATASK_COMMONINIT2";
            case 10 : return "MATASK_API_Stop";
            case 12 : return "MATASK_API_Exit";
            case 14 : return "MATASK_LOCALIPFROMGOO";
            case 15 : return "MATASK_AUDICLOSE_PLAYER";
            case 16 : return "MATASK_AUDICLOSE_RECORDER";
            case 17 : return "MATASK_STARTMEDIA";
            case 18 : return "MATASK_PLAYRINGTONE";
            case 19 : return "MATASK_GETAUDIOCFG";
            case 20 : return "MATASK_REFRESHMIXERS";
            case 21 : return "MATASK_LCCERRDSPLAY";
            case 22 : return "MATASK_WPAPI_TCPSERVER";
            case 23 : return "MATASK_WPAPI_TLSSERVER";
            case 24 : return "MATASK_WPAPI_TCPCLIENT";
            case 25 : return "MATASK_WPAPI_TCPUDP";
            case 26 : return "MATASK_WPAPI_SRVTCPCLIENT";
            case 27 : return "MATASK_TLSCERTDOWNLOAD";
            case 28 : return "MATASK_ASKFORWHITELIST";
            case 29 : return "MATASK_WRITETEXTFILE";
            case 30 : return "MATASK_WRITEBINARYFILE";
            case 31 : return "MATASK_START_FFMPEG";
            case 32 : return "MATASK_START_FFPLAY";
            case 33 : return "MATASK_STOP_FFMPEG";
            case 34 : return "MATASK_STOP_FFMPEG2";
            case 35 : return "MATASK_STOP_FFPLAY";
            case 36 : return "MATASK_STOP_FFPLAY2";
            case 37 : return "MATASK_FFMPEG_STDOUT";
            case 38 : return "MATASK_FFMPEG_STDERR";
            case 39 : return "MATASK_FFPLAY_STDOUT";
            case 40 : return "MATASK_FFPLAY_STDERR";
            case 41 : return "MATASK_GETVIDEODEVICES";
            case 42 : return "MATASK_CHCECKFFMPEGBIN";
            case 43 : return "MATASK_TEST";
            case 44 : return "MATASK_MAINLOGICPREINIT";
            case 45 : return "MATASK_DNSLOOKUP_G";
            case 46 : return "MATASK_DELAYEDSTARTUPTASKS";
            case 49 : return "MATASK_GETMIXERINFO";
            case 50 : return "MATASK_STOPBUFFEREDREADER";
            case 51 : return "MATASK_PROCESSDESTROY";
            case 52 : return "MATASK_PROCESSDESTROY2";
            case 53 : return "MATASK_CHCECKFFMPEGBINX";
            case 54 : return "MATASK_STOPAUDIOCLIP";
            case 55 : return "MATASK_HTTPREQ_SCURL";
            case 56 : return "MATASK_TCP_CONNECT";
            case 57 : return "MATASK_PLAYTONE";
            case 58 : return "MATASK_PLAYBEEP";
            case 59 : return "MATASK_SWITCHLINEONDISC";
            case 60 : return "MATASK_CHECKGEO_GPS";

            default : {
                StringBuilder builder=new StringBuilder("MATASK_UNKNOWN_");
                return TextJoiner.appendIntToString(tt,builder,"");
            }
        }
    }

    /**
     * Marks the task cancelled and wakes any thread parked in waitWithTimeout, so that wait
     * returns at once and sees the flag. lock is copied to a local first because waitWithTimeout
     * can clear the field concurrently. Synchronizing on the copy keeps a null from slipping in
     * between the check and the monitor entry. Errors are swallowed because this runs on exit
     * paths.
     */
    public final void wakeWaiters()
    {
        try {
            cancelled=true;
            Object monitor=lock;
            if (monitor!=null) {
                synchronized(monitor)
                {
                    monitor.notifyAll();
                    return;
                }
            }
        } catch (Throwable err) {}
    }

    /**
     * Common tail of the starting constructors. It ends with start(), so it must be the last step
     * of construction; the new thread may run before the constructor returns.
     */
    public final void doInit(SipEngine eng, int tt)
    {
        setName("MAsyncTask");
        engine=eng;
        taskType=tt;
        lock=null;
        // Uses elapsedRealtime, so the abort log time is not affected by wall-clock changes. run()
        // later resets startTime from SipEngine.nowMillis().
        startTime=SystemClock.elapsedRealtime();
        start();
    }

    // sorts the queried contacts into the found and missing lists by the server answer
    public final void handleContactListAnswer(String answer)
    {
        // Wraps both lists in commas so each contact is matched as a whole entry, and expects
        // answer entries of the form name:value. Example: query "alice,bob" and answer "alice:1"
        // give answerList ",alice:1," and remaining ",alice,bob,". alice matches ",alice:" and
        // goes to serverContactsFound, while bob is absent from the answer and goes to
        // serverContactsMissing.
        try {
            String answerList=","+answer+",";
            String remaining=","+engine.serverContactsQuery+",";
            // The 5000 limit caps the loop even if textAfter never empties the query
            // string.
            for (int i=0;i<5000;i++) {
                // Each pass splits one comma-separated piece off remaining. Empty pieces are
                // skipped by the length check below.
                String contact=engine.textBefore(-1,remaining,false,",");
                remaining=engine.textAfter(-1,remaining,false,",");
                if (contact.length()>0) {
                    if (answerList.contains(","+contact+":")) {
                        // A contact already in the found list is not added again. The list is kept
                        // in the form ",a,b," so the ",name," test matches exactly one entry.
                        if (!engine.serverContactsFound.contains(","+contact+",")) {
                            // An empty list is seeded with a comma so every entry sits between
                            // commas. Past 9000 characters the list is cut to its last 5000, the
                            // possibly partial first entry is dropped, and the leading comma is
                            // restored. This keeps the string bounded while holding the newest
                            // names.
                            if (engine.serverContactsFound.length()<1) {
                                engine.serverContactsFound=",";
                            } else if (engine.serverContactsFound.length()>9000) {
                                String found=engine.serverContactsFound;
                                engine.serverContactsFound=found.substring(found.length()-5000);
                                engine.serverContactsFound=","+engine.textAfter(-1,engine.serverContactsFound,false,",");
                            }
                            engine.serverContactsFound=engine.serverContactsFound+contact+",";
                        }
                    } else if (!engine.serverContactsMissing.contains(","+contact+",")) {
                        if (engine.serverContactsMissing.length()<1) {
                            engine.serverContactsMissing=",";
                        } else if (engine.serverContactsMissing.length()>9000) {
                            String missing=engine.serverContactsMissing;
                            engine.serverContactsMissing=missing.substring(missing.length()-5000);
                            engine.serverContactsMissing=","+engine.textAfter(-1,engine.serverContactsMissing,false,",");
                        }
                        engine.serverContactsMissing=engine.serverContactsMissing+contact+",";
                    }
                }
                // When remaining is shorter than 2, only a lone comma or nothing is left, so every
                // queried contact has been handled.
                if (remaining.length()<2) {
                    break;
                }
            }
        } catch (Throwable err) {
            engine.logException(3,"HandleContactlistExistAnswera",err);
        }
        // The UI notification sits in its own try block, so it still runs if the parse above
        // failed. It fires only when contact notifications are on and contactsTarget is longer
        // than one character.
        try {
            if (engine!=null && engine.contactsNotify && engine.contactsTarget.length()>1) {
                CallManager callManager=engine.callManager;
                if (callManager!=null) {
                    callManager.notifyUi(27,null,-1,"","");
                }
            }
        } catch (Throwable err) {
            engine.logException(3,"HandleContactlistExistAnswerb",err);
        }
    }

    // returns true only if the whole time has elapsed without cancel, shutdown or a pending lock
    public final boolean waitInterruptibly(long millis)
    {
        try {
            // Long waits are cut into 100 ms sleeps, so cancel, shutdown, a pending lock or a dead
            // thread end the wait within about 100 ms. Example: 2500 ms gives 25 slices. The
            // elapsed-time check returns true early if the slices have already overrun the
            // requested time.
            if (millis>100L) {
                // The cast applies to millis before the division, so millis must stay within int
                // range for the step count to be right.
                int steps=(int) millis/100;
                long begin=SystemClock.elapsedRealtime();
                for (long n=0L;n<steps;n+=1L) {
                    if (cancelled) {
                        return false;
                    }
                    if (engine!=null && engine.shuttingDown || lock!=null || !isAlive()) {
                        return false;
                    }
                    if (SystemClock.elapsedRealtime()-begin>millis) {
                        return true;
                    }
                    Thread.sleep(100L);
                }
                // After the last slice the wait counts as complete only if no stop was requested
                // meanwhile and this task's thread is still alive.
                if (!cancelled) {
                    if (engine!=null && engine.shuttingDown || lock!=null) {
                        return false;
                    }
                    return isAlive();
                }
                return false;
            }
            // A wait of 100 ms or less is a single sleep, with the same stop checks before and
            // after it.
            if (cancelled) {
                return false;
            }
            if (engine!=null && engine.shuttingDown || lock!=null || !isAlive()) {
                return false;
            }
            Thread.sleep(millis);
            return !cancelled && !engine.shuttingDown && lock==null && isAlive();
        } catch (Throwable err) {
            if (engine!=null) {
                engine.logException(3,"MAsyncTask Wait",err);
            }
        }
        return false;
    }

    /**
     * Returns the endpoint this task works on: a payload endpoint wins over engine.activeEndpoint.
     * payload is cast here, so for tasks that call this it must be a SipEndpoint or null; a
     * ClassCastException would end the task through run()'s catch.
     */
    public final SipEndpoint currentEndpoint()
    {
        Object endpoint=payload;
        if (endpoint!=null) {
            return (SipEndpoint) endpoint;
        }
        SipEndpoint active=engine.activeEndpoint;
        if (active!=null) {
            return active;
        }
        return null;
    }

    /**
     * Picks the video session the same way currentEndpoint picks the endpoint; the id is only
     * passed on to the lookup methods. An endpoint without its own video interface, in a state
     * below 7 or from 15 up, gets the engine default. Otherwise the endpoint supplies the session,
     * and with no endpoint at all the engine default is used.
     */
    public final VideoInterface resolveSession(int id)
    {
        SipEndpoint endpoint;
        if (payload!=null) {
            endpoint=(SipEndpoint) payload;
        } else {
            endpoint=engine.activeEndpoint;
        }
        if (endpoint!=null) {
            if (endpoint.videoInterface==null && (endpoint.state>=15 || endpoint.state<7)) {
                return engine.defaultVideoInterface(id);
            }
            return endpoint.getVideoInterface(id);
        }
        return engine.defaultVideoInterface(id);
    }

    // waits on the lock object until notified, cancelled or timed out
    public final void waitWithTimeout(long millis)
    {
        // lockUsed records that this call got past the early checks and published a lock. Only
        // then is the field cleared at the end, so the early returns leave an existing lock alone.
        boolean lockUsed=false;
        try {
            if (cancelled) {
                return;
            }
            if (engine!=null && engine.shuttingDown || !isAlive()) {
                return;
            }
            // Waits in 100 ms slices on lock, so wakeWaiters' notifyAll ends a slice at once and
            // the cancelled check then stops the loop. Example: 3000 ms gives 30 slices, and
            // during them waitInterruptibly and the video start loops in this task return early.
            int steps=(int) millis/100;
            long begin=SystemClock.elapsedRealtime();
            if (lock==null) {
                lock=new Object();
            }
            long count=0L;
            lockUsed=true;
            while (count<steps) {
                if (cancelled) {
                    return;
                }
                if (engine!=null && engine.shuttingDown || !isAlive()) {
                    return;
                }
                if (SystemClock.elapsedRealtime()-begin>millis) {
                    break;
                }
                // lock is read again each slice because another thread may clear it; a null lock
                // ends the wait.
                Object monitor=lock;
                if (monitor==null) {
                    break;
                }
                synchronized (monitor) {
                    monitor.wait(100L);
                }
                count+=1L;
            }
            // The timeout warning is logged only at log level 3 or more, and only when the time
            // ran out rather than the wait being stopped by cancel, shutdown or thread end.
            if (engine!=null && engine.logLevel>=3 && (count>=steps || SystemClock.elapsedRealtime()-begin>millis)
                    && !cancelled && !engine.shuttingDown && isAlive()) {
                engine.log(3,"EVENT,(warn) thread wait timeout "+Long.toString(millis)+" "+Long.toString(steps)+" for task: "+taskName(taskType),false);
            }
        } catch (Throwable err) {
            if (engine!=null) {
                engine.logException(3,"MAsyncTask abrupt termination "+taskName(taskType),err);
            }
        }
        // Clearing lock here lets waitInterruptibly and the video wait loops run normally again
        // afterwards.
        if (lockUsed) {
            lock=null;
        }
    }

    /**
     * Starts, for task 31, the ffmpeg process that captures video and sends it out as RTP. It
     * gives up if a recorder already runs, and it waits for a stopping recorder or direct preview
     * to finish. It closes their readers and destroys their processes. Then it derives codec and
     * quality settings from the engine and the endpoint's SDP, builds the command by placeholder
     * replacement, reports event 242, and launches the process unless an external module handles
     * video.
     */
    public final void startFfmpeg()
    {
        try {
            // The returned session is not kept. Every videoSession() call below resolves it again,
            // so if the endpoint or its state changes during the task, later steps act on whatever
            // session resolves then.
            resolveSession(120);
            if (engine.logLevel>=5) {
                videoSession().log(5,"EVENT, (video) start ffmpeg on line: "+SipEngine.intToString(intParam1));
            }
            // State 2 means a recorder is already running. This start is logged as aborted and
            // nothing is replaced.
            if (videoSession().getOrCreateVideoState().recordState==2) {
                if (engine.logLevel>=5) {
                    videoSession().log(5,"EVENT, (video) video recorder already started");
                }
                logAbort();
                return;
            }
            // A recorder already stopping (3 to 5) is moved to 5; task 34 checks for 5 to skip its
            // grace waits.
            if (videoSession().getOrCreateVideoState().recordState>=3 && videoSession().getOrCreateVideoState().recordState<6) {
                videoSession().getOrCreateVideoState().recordState=5;
            }
            int directState=engine.directPreviewState;
            // A direct preview that is launching or running (1 or 2) is stopped through the
            // session first. One that is already stopping is moved to 5 and waited for below.
            if (directState>=1 && directState<=2) {
                videoSession().stopPlayback(-1,5);
            }
            if (engine.directPreviewState>=3 && engine.directPreviewState<6) {
                engine.directPreviewState=5;
            }
            // Polls every 20 ms, for at most 200 passes or 4 seconds, until the old recorder
            // leaves states 3 to 5. State 5 is written back on each pass so it stays 5 while this
            // start waits.
            if (videoSession().getOrCreateVideoState().recordState>=3 && videoSession().getOrCreateVideoState().recordState<6) {
                if (engine.logLevel>=5) {
                    videoSession().log(5,"EVENT, (video) (warn) waiting for previous recorder to stop ("+VideoInterface.stateName(videoSession().getOrCreateVideoState().recordState)+")");
                }
                videoSession().getOrCreateVideoState().recordState=5;
                long begin=SipEngine.nowMillis();
                for (int n=0;n<200L;n++) {
                    Thread.sleep(20L);
                    if (cancelled || engine.shuttingDown || lock!=null || SipEngine.nowMillis()-begin>4000L || !isAlive()
                            || videoSession().getOrCreateVideoState().recordState<3 || videoSession().getOrCreateVideoState().recordState>=6) {
                        break;
                    }
                    if (videoSession().getOrCreateVideoState().recordState!=5) {
                        videoSession().getOrCreateVideoState().recordState=5;
                    }
                }
                if (engine.logLevel>=5) {
                    String elapsed=SipEngine.longToString(SipEngine.nowMillis()-begin);
                    videoSession().log(5,"EVENT, (video) (warn) wait finished for previous recorder in "+elapsed+" with state "
                            +VideoInterface.stateName(videoSession().getOrCreateVideoState().recordState));
                }
            }
            // Same wait for a stopping direct preview, capped at 150 passes or 3 seconds.
            if (engine.directPreviewState>=3 && engine.directPreviewState<6) {
                if (engine.logLevel>=5) {
                    videoSession().log(5,"EVENT, (video) (warn) waiting for previous direct preview to stop ("+VideoInterface.stateName(engine.directPreviewState)+")");
                }
                engine.directPreviewState=5;
                long begin=SipEngine.nowMillis();
                for (int n=0;n<150L;n++) {
                    Thread.sleep(20L);
                    if (cancelled || engine.shuttingDown || lock!=null || SipEngine.nowMillis()-begin>3000L || !isAlive()) {
                        break;
                    }
                    int state=engine.directPreviewState;
                    if (state<3 || state>=6) {
                        break;
                    }
                    if (state!=5) {
                        engine.directPreviewState=5;
                    }
                }
                if (engine.logLevel>=5) {
                    String elapsed=SipEngine.longToString(SipEngine.nowMillis()-begin);
                    videoSession().log(5,"EVENT, (video) wait finished for previous direct preview in "+elapsed+" with state "
                            +VideoInterface.stateName(engine.directPreviewState));
                }
            }
            // Readers left from the previous recorder and direct preview are closed and their
            // fields cleared. The reader loops in tasks 37 and 38 stop once their field is null,
            // and the new process gets fresh readers.
            if (videoSession().recordOutputReader!=null) {
                try { videoSession().recordOutputReader.close(); } catch (Throwable err) { }
                videoSession().recordOutputReader=null;
            }
            if (videoSession().recordErrorReader!=null) {
                try { videoSession().recordErrorReader.close(); } catch (Throwable err) { }
                videoSession().recordErrorReader=null;
            }
            BufferedReader directOut=engine.directPreviewOut;
            if (directOut!=null) {
                try { directOut.close(); } catch (Throwable err) { }
                engine.directPreviewOut=null;
            }
            BufferedReader directErr=engine.directPreviewErr;
            if (directErr!=null) {
                try { directErr.close(); } catch (Throwable err) { }
                engine.directPreviewErr=null;
            }
            // The old recorder process is destroyed if it still runs. Its output file is deleted
            // when the file name starts with mvideo_x, the prefix this class treats as temporary
            // in every cleanup.
            if (videoSession().recordProcess!=null) {
                try
                {
                    if (engine.isRunning(videoSession().recordProcess)) {
                        engine.destroyProcess(videoSession().recordProcess,true);
                    }
                    VideoInterface session=videoSession();
                    String tempFile=session.recorderFile;
                    if (tempFile.length()>=1) {
                        if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                    }
                } catch (Throwable err) { }
                videoSession().recordProcess=null;
            }
            Process directProcess=engine.directPreviewProcess;
            if (directProcess!=null) {
                try
                {
                    if (engine.isRunning(directProcess)) {
                        engine.destroyProcess(engine.directPreviewProcess,true);
                    }
                } catch (Throwable err) { }
                engine.directPreviewProcess=null;
            }
            // If a cancel or shutdown arrived during the waits and cleanup, the recorder is marked
            // failed (7) and no new process is started.
            if (cancelled || engine.shuttingDown || !isAlive()) {
                videoSession().getOrCreateVideoState().recordState=7;
                videoSession().logStopStatus();
                logAbort();
                return;
            }
            // State 1 marks the launch in progress. startFfplay checks for 1 and 2 to skip a
            // direct preview, and its stream-preview wait keeps waiting while the state is 1.
            videoSession().getOrCreateVideoState().recordState=1;
            int payloadType=engine.videoPayloadType("");
            int codec=engine.videoCodecId("");
            if (currentEndpoint()==null && engine.logLevel>3) {
                videoSession().log(3,"WARNING,video ep is null on recording");
            }
            // rtp begins as the RTP output template, and H.264 with packetization mode 0 gets
            // h264_mode0 prepended. Each codec id below picks the ffmpeg encoder and an option
            // template whose placeholders are filled further down; an unknown id keeps h264 with
            // no extra options.
            String rtp="-payload_type VPAYLOAD rtp://VTARGETADDRESS";
            String targetIp=engine.localAddress;
            int targetPort=videoSession().getPort();
            String payloadInfo=currentEndpoint()!=null ? currentEndpoint().request.describe(payloadType) : "";
            String sdp="-f rtp -sdp_file \""+videoSession().getRecordSdpPath()+"\"";
            String codecName="h264";
            String codecParams;
            // For -1020 the template ends in "H264_LEVELH264_EXTRA", which becomes the level
            // followed by h264Extra. For example "4.1" with an empty extra gives "-level:v 4.1".
            if (codec==-1020) {
                codecParams="-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                if (SipEngine.toInt(1,videoSession().getPacketizationMode(payloadType,currentEndpoint()))==0) {
                    rtp="-rtpflags h264_mode0 "+"-payload_type VPAYLOAD rtp://VTARGETADDRESS";
                }
            } else if (codec==-1029) {
                codecName="libx265";
                codecParams="-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
            } else if (codec==-1025) {
                codecName="vp8";
                codecParams="-crf VCRF -b:v VBANDWIDTHk";
            } else if (codec==-1028) {
                codecName="vp9";
                codecParams="-crf VCRF -b:v VBANDWIDTHk";
            } else if (codec==-1022) {
                codecName="h263";
                codecParams="";
            } else if (codec==-1023) {
                codecName="h261";
                codecParams="";
            } else if (codec==-1024) {
                codecName="theora";
                codecParams="";
            } else if (codec==-1021) {
                codecName="libxvid";
                codecParams="-qscale:v VQSCALE";
            } else if (codec==-1027) {
                codecName="mpeg2video";
                codecParams="-qscale:v VQSCALE";
            } else {
                codecParams="";
            }

            int qscale;
            int width;
            int crf;
            int height;
            int resolution;
            int fpsDefault;
            String profile;
            int bandwidth;
            String level;
            // The session's quality level picks default size, bitrate, crf, qscale and frame rate.
            // Checked case by case: below 1 and 7, 8, 9 get 1280x720; 1 and 2 get 176x144; 3 and 4
            // get 320x240; 5 and 6 get 640x480; 10 gets 1600x1200; 11 and 12 get 1920x1080; 13 to
            // 17 get 2560x1440; 18 and up get 3840x2160.
            resolution=videoSession().getQualityLevel(currentEndpoint());
            if (resolution<1 || resolution==7 || resolution==8 || resolution==9) {
                width=1280;
                level="4.1";
                bandwidth=2000;
                profile="high";
                crf=28;
                height=720;
                qscale=14;
                fpsDefault=24;
            } else if (resolution<=2) {
                qscale=20;
                width=176;
                crf=40;
                level="1.1";
                bandwidth=192;
                profile="baseline";
                height=144;
                fpsDefault=5;
            } else if (resolution<=4) {
                width=320;
                level="1.2";
                bandwidth=192;
                profile="baseline";
                qscale=18;
                crf=38;
                height=240;
                fpsDefault=10;
            } else if (resolution<9) {
                width=640;
                crf=35;
                qscale=16;
                level="2.2";
                bandwidth=800;
                profile="baseline";
                height=480;
                fpsDefault=18;
            } else if (resolution<=10) {
                width=1600;
                fpsDefault=25;
                level="4.2";
                qscale=10;
                height=1200;
                bandwidth=3000;
                profile="high";
                crf=24;
            } else if (resolution<=12) {
                width=1920;
                fpsDefault=30;
                level="4.2";
                height=1080;
                bandwidth=5000;
                profile="high";
                crf=22;
                qscale=8;
            } else if (resolution<=17) {
                fpsDefault=30;
                width=2560;
                height=1440;
                level="5.1";
                bandwidth=8000;
                profile="high";
                crf=20;
                qscale=6;
            } else {
                height=2160;
                fpsDefault=30;
                level="6.2";
                bandwidth=11000;
                profile="high";
                width=3840;
                crf=18;
                qscale=4;
            }

            // For H.264, a profile-level-id from the SDP that parses overrides the table's profile
            // and level and supplies the pixel format and extra codec options. Otherwise yuv420p
            // and no extras are used.
            String pixelFormat="yuv420p";
            String h264Extra;
            if (codec==-1020) {
                String profileLevelId=videoSession().getProfileLevelId(payloadType,currentEndpoint(),false);
                if (videoSession().parseProfileLevelId(profileLevelId)) {
                    profile=videoSession().profileName;
                    pixelFormat=videoSession().pixelFormat;
                    level=videoSession().levelName;
                    h264Extra=videoSession().codecOptions;
                } else {
                    h264Extra="";
                }
            } else {
                h264Extra="";
            }
            // The SDP bitrate and frame rate can only lower the defaults. Example: level 5 gives
            // 800 kbit/s and 18 fps. An SDP bitrate of 384 makes the bandwidth 384 and bufsize
            // 768, and a max frame rate of 15 gives 15 fps. A rate below 3 is ignored, so 18
            // stays.
            int sdpBandwidth=videoSession().getBitrate(payloadType,currentEndpoint());
            if (sdpBandwidth>0 && sdpBandwidth<bandwidth) {
                bandwidth=sdpBandwidth;
            }
            int sdpFrameRate=videoSession().getMaxFramerate(payloadType,currentEndpoint());
            int fps=sdpFrameRate>=3 && sdpFrameRate<fpsDefault ? sdpFrameRate : fpsDefault;
            int logLevel=engine.logLevel;
            // Maps the engine log level to ffmpeg's -loglevel: above 10 debug, 9 and 10 verbose, 6
            // to 8 info, 4 and 5 warning, 2 and 3 error, 1 and below quiet.
            String ffLogLevel=logLevel>10 ? "debug"
                    : logLevel>8 ? "verbose" : logLevel>5 ? "info" : logLevel>3 ? "warning" : logLevel>1 ? "error" : "quiet";
            // Replacement order matters. VDEVICEALL, VGENERAL, VPROCESSING, VCODECPARAMS and VRTP
            // insert further placeholders, so they are replaced before the tokens they contain,
            // such as VDEVICETYPE, LOGLEVEL, VFPS, VCRF and VPAYLOAD. VCODECPARAMS must go before
            // VCODEC, and VHEIGHSTR before VHEIGH, because one token begins with the other.
            // VHEIGHSTR becomes -2, which lets ffmpeg's scale filter derive an even height from
            // the aspect ratio.
            String cmd="FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP"
                    .replace("FFMPEGPATH",videoSession().binaryPath(true))
                    .replace("VGENERAL",
                    "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an")
                    // a file or stream that SetVideoDevice names is read as a file (looped), a camera (/dev/...) through v4l2
                    .replace("VDEVICEALL",engine.videoDevice.length()>0 && !engine.videoDevice.startsWith("/dev/") ? "-stream_loop -1 -i \""+engine.videoDevice+"\"" : "-f VDEVICETYPE VDEVICEINPUT").replace("VCODECPARAMS",codecParams)
                    .replace("VPROCESSING",
                    "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
                    .replace("VSDP",sdp).replace("VRTP",rtp).replace("VDEVICETYPE","v4l2")
                    .replace("VDEVICEINPUT","-i "+(engine.videoDevice.startsWith("/dev/") ? engine.videoDevice : "/dev/video0")).replace("VDEVICENAME","Default")
                    .replace("VCODECPARAMS",codecParams).replace("VTARGETADDRESS",engine.formatAddress(targetPort,targetIp))
                    .replace("VTARGETIP",targetIp).replace("VTARGETPORT",SipEngine.intToString(targetPort)).replace("VCODEC",codecName)
                    .replace("VPAYLOAD",SipEngine.intToString(payloadType)).replace("H264_PROFILE",profile).replace("H264_PIXELFORMAT",pixelFormat)
                    .replace("H264_LEVEL",level).replace("H264_EXTRA",h264Extra).replace("VFPS",SipEngine.intToString(fps))
                    .replace("VCRF",SipEngine.intToString(crf)).replace("VQSCALE",SipEngine.intToString(qscale)).replace("VBANDWIDTH",SipEngine.intToString(bandwidth))
                    .replace("VBUFFSIZE",SipEngine.intToString(bandwidth*2)).replace("VWIDTH",SipEngine.intToString(width)).replace("VHEIGHSTR","-2")
                    .replace("VHEIGH",SipEngine.intToString(height)).replace("LOGLEVEL",ffLogLevel);
            videoSession().log(5,"EVENT,ffmpeg video cmd: "+cmd);
            // The reported line is intParam1, or the endpoint's counter when intParam1 is below 1
            // and an endpoint exists.
            int line=intParam1;
            if (currentEndpoint()!=null) {
                if (intParam1<1) {
                    line=currentEndpoint().counter;
                }
                videoSession().log(5,"EVENT,video endpoint is line: "+SipEngine.intToString(line)+" call-id: "+currentEndpoint().callId3);
            } else {
                videoSession().log(5,"EVENT,video endpoint is null");
            }
            // Event 242 carries the start as comma-separated fields: type 3, line, session id,
            // target address and port, codec, payload type, quality level, chosen and SDP bitrate,
            // chosen and SDP frame rate, width, height, profile-level-id, profile, pixel format
            // and level. These are followed by packetization mode, sprop parameter sets (blank
            // when only in-band), three empty fields, source and payload description.
            String s="VIDEO,START,"+SipEngine.intToString(3)+",";
            s+=SipEngine.intToString(line)+",";
            s+=videoSession().sessionId+",";
            s+=targetIp+",";
            s+=SipEngine.intToString(targetPort)+",";
            s+=engine.codecName(codec)+",";
            s+=SipEngine.intToString(payloadType)+",";
            s+=SipEngine.intToString(resolution)+",";
            s+=SipEngine.intToString(bandwidth)+",";
            s+=SipEngine.intToString(videoSession().getBitrate(payloadType,currentEndpoint()))+",";
            s+=SipEngine.intToString(fps)+",";
            s+=SipEngine.intToString(videoSession().getMaxFramerate(payloadType,currentEndpoint()))+",";
            s+=SipEngine.intToString(width)+",";
            s+=SipEngine.intToString(height)+",";
            s+=videoSession().getProfileLevelId(payloadType,currentEndpoint(),false)+",";
            s+=profile+",";
            s+=pixelFormat+",";
            s+=level+",";
            s+=videoSession().getPacketizationMode(payloadType,currentEndpoint())+",";
            String sprop=videoSession().getSpropParameterSets(payloadType,currentEndpoint());
            s+=(sprop.equals("in-band-parameter-sets=1") ? "" : sprop)+",";
            s+=",,,";
            s+="Default,";
            s+=payloadInfo;
            engine.notifyEvent(242,s);
            // A wasVideoCall below 0 means it has not yet been loaded from settings. After the
            // first recording it becomes 1, and the setting is written only while the stored value
            // is still below 1.
            int wasVideoCall=engine.wasVideoCall;
            if (wasVideoCall<1) {
                if (wasVideoCall<0) {
                    engine.wasVideoCall=engine.readIntSetting(-1,"wasvideocall");
                }
                if (engine.wasVideoCall<1) {
                    engine.wasVideoCall=1;
                    engine.saveIntSetting(1,"wasvideocall");
                }
            }
            // Mode 3 leaves capture to an external module: the state is set to running and no
            // process is launched.
            if (engine.videoEngineMode==3) {
                videoSession().getOrCreateVideoState().recordState=2;
                videoSession().log(5,"EVENT,(video) suppressing ffmpeg recording. handled from external module");
                return;
            }
            String[] args=SipEngine.splitCommandLine(cmd);
            videoSession().recordProcess=Runtime.getRuntime().exec(args);
            engine.videoProcesses.add(videoSession().recordProcess);
            // A process that runs right after exec is marked running, and the session's cacheValid
            // flag is set.
            if (engine.isRunning(videoSession().recordProcess)) {
                videoSession().getOrCreateVideoState().recordState=2;
                videoSession().getOrCreateVideoState().cacheValid=true;
                if (engine.logLevel>=5) {
                    videoSession().log(5,"EVENT,ffmpeg video recording started");
                    // The stdout and stderr reader tasks are started only at log level 5 or more.
                    // They come from the (int, int, SipEngine) constructor, so they carry the line
                    // but not the endpoint.
                    new AsyncTaskThread(37,intParam1,engine);
                    new AsyncTaskThread(38,intParam1,engine);
                }
                return;
            }
            // A process that is not running right after exec is destroyed, its temporary file
            // removed and the state set to 7.
            if (videoSession().recordProcess!=null) {
                try { videoSession().recordProcess.destroy(); } catch (Throwable err) { }
                VideoInterface session=videoSession();
                String tempFile=session.recorderFile;
                if (tempFile.length()>=1) {
                    if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                }
                videoSession().recordProcess=null;
            }
            videoSession().getOrCreateVideoState().recordState=7;
            if (engine.logLevel>=2) {
                videoSession().log(2,"WARNING,ffmpeg failed to start video record");
            }
            videoSession().logStopStatus();
        } catch (Throwable err) {
            if (engine!=null) {
                engine.logError(2,"Handle_MATASK_START_FFMPEG",err);
            }
        }
    }

    /**
     * Launches an ffplay viewer for task 32; intParam2 selects direct camera preview (5), preview
     * of the recorder's outgoing stream (6) or remote playback (anything else). Each type first
     * tears down its own earlier process and readers. It then builds its command and, for types 5
     * and 6, may wait for the recorder. The process and state are stored in the type's engine or
     * session fields, where stop tasks 35 and 36 and reader tasks 39 and 40 look for them.
     */
    public final void startFfplay()
    {
        try {
            resolveSession(121);
            if (currentEndpoint()==null && engine.logLevel>3) {
                videoSession().log(3,"EVENT,video ep is null on playback");
            }
            // Without a line number the endpoint's counter is used, and the updated intParam1 is
            // passed on to the reader tasks.
            if (intParam1<1 && currentEndpoint()!=null) {
                intParam1=currentEndpoint().counter;
            }
            if (engine.logLevel>=5) {
                videoSession().log(5,"EVENT,start video ffplay on line: "+SipEngine.intToString(intParam1)+" type: "+videoSession().typeName(intParam2));
            }
            long maxWait;
            // A direct preview is skipped when it is already running, or while the recorder is
            // launching or running (1 or 2). A recorder that is stopping is moved to 5 and waited
            // for below, up to 3 seconds each for the old preview and for the recorder.
            if (intParam2==5) {
                if (engine.directPreviewState==2) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT, (video) (warn) video preview direct already started");
                    }
                    logAbort();
                    return;
                }
                if (videoSession().getOrCreateVideoState().recordState>=1 && videoSession().getOrCreateVideoState().recordState<=2) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT, (video) skip video preview direct because recorder started");
                    }
                    logAbort();
                    return;
                }
                if (videoSession().getOrCreateVideoState().recordState>=3 && videoSession().getOrCreateVideoState().recordState<6) {
                    videoSession().getOrCreateVideoState().recordState=5;
                }
                // maxWait is read only by the stream-preview wait further down; there it rises to
                // 10 seconds when the session has a call.
                maxWait=3000L;
                if (engine.directPreviewState>=3 && engine.directPreviewState<6) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT, (video) (warn) waiting for previous direct preview to stop ("+VideoInterface.stateName(engine.directPreviewState)+")");
                    }
                    engine.directPreviewState=5;
                    long begin=SipEngine.nowMillis();
                    for (int n=0;n<150L;n++) {
                        Thread.sleep(20L);
                        if (cancelled || engine.shuttingDown || lock!=null || SipEngine.nowMillis()-begin>3000L || !isAlive()) {
                            break;
                        }
                        int state=engine.directPreviewState;
                        if (state<3 || state>=6) {
                            break;
                        }
                        if (state!=5) {
                            engine.directPreviewState=5;
                        }
                    }
                    if (engine.logLevel>=5) {
                        String elapsed=SipEngine.longToString(SipEngine.nowMillis()-begin);
                        videoSession().log(5,"EVENT, (video) (warn) wait finished for previous direct preview in "+elapsed
                                +" with state "+VideoInterface.stateName(engine.directPreviewState));
                    }
                }
                if (videoSession().getOrCreateVideoState().recordState>=3 && videoSession().getOrCreateVideoState().recordState<6) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT, (video) (warn) waiting for recorder to stop ("+VideoInterface.stateName(videoSession().getOrCreateVideoState().recordState)+")");
                    }
                    videoSession().getOrCreateVideoState().recordState=5;
                    long begin=SipEngine.nowMillis();
                    for (int n=0;n<150L;n++) {
                        Thread.sleep(20L);
                        if (cancelled || engine.shuttingDown || lock!=null || SipEngine.nowMillis()-begin>3000L || !isAlive()
                                || videoSession().getOrCreateVideoState().recordState<3 || videoSession().getOrCreateVideoState().recordState>=6) {
                            break;
                        }
                        if (videoSession().getOrCreateVideoState().recordState!=5) {
                            videoSession().getOrCreateVideoState().recordState=5;
                        }
                    }
                    if (engine.logLevel>=5) {
                        String elapsed=SipEngine.longToString(SipEngine.nowMillis()-begin);
                        videoSession().log(5,"EVENT, (video) (warn) wait finished for recorder in "+elapsed+" with state "
                                +VideoInterface.stateName(videoSession().getOrCreateVideoState().recordState));
                    }
                }
                BufferedReader directOut=engine.directPreviewOut;
                if (directOut!=null) {
                    try { directOut.close(); } catch (Throwable err) { }
                    engine.directPreviewOut=null;
                }
                BufferedReader directErr=engine.directPreviewErr;
                if (directErr!=null) {
                    try { directErr.close(); } catch (Throwable err) { }
                    engine.directPreviewErr=null;
                }
                Process directProcess=engine.directPreviewProcess;
                if (directProcess!=null) {
                    try {
                        if (engine.isRunning(directProcess)) {
                            engine.destroyProcess(engine.directPreviewProcess,true);
                        }
                    } catch (Throwable err) { }
                    engine.directPreviewProcess=null;
                }
                // Once the old preview's readers and process are gone, state 1 marks the new
                // launch.
                engine.directPreviewState=1;
            } else if (intParam2==6) {
                // A stream preview checks only its own state, closes the previous stream viewer
                // and marks a new launch; it does not wait for the recorder here.
                if (engine.streamPreviewState==2) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT, (video) (warn) video preview stream already started");
                    }
                    logAbort();
                    return;
                }
                BufferedReader streamOut=engine.streamPreviewOut;
                if (streamOut!=null) {
                    try { streamOut.close(); } catch (Throwable err) {}
                    engine.streamPreviewOut=null;
                }
                BufferedReader streamErr=engine.streamPreviewErr;
                if (streamErr!=null) {
                    try { streamErr.close(); } catch (Throwable err) {}
                    engine.streamPreviewErr=null;
                }
                Process streamProcess=engine.streamPreviewProcess;
                if (streamProcess!=null) {
                    try {
                        if (engine.isRunning(streamProcess)) {
                            engine.destroyProcess(engine.streamPreviewProcess,true);
                        }
                    } catch (Throwable err) { }
                    engine.streamPreviewProcess=null;
                }
                engine.streamPreviewState=1;
                maxWait=3000L;
            } else {
                // Remote playback replaces its previous process and deletes the old player's
                // temporary mvideo_x file.
                if (videoSession().outputReader!=null) {
                    try { videoSession().outputReader.close(); } catch (Throwable err) {}
                    videoSession().outputReader=null;
                }
                if (videoSession().errorReader!=null) {
                    try { videoSession().errorReader.close(); } catch (Throwable err) {}
                    videoSession().errorReader=null;
                }
                if (videoSession().process!=null) {
                    try {
                        if (engine.isRunning(videoSession().process)) {
                            engine.destroyProcess(videoSession().process,true);
                        }
                    } catch (Throwable err) { }
                    videoSession().process=null;
                    VideoInterface session=videoSession();
                    String tempFile=session.playerFile;
                    if (tempFile.length()>=1) {
                        if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                    }
                }
                videoSession().playbackState=1;
                maxWait=3000L;
            }

            String targetIp=engine.localAddress;
            // The allocated port appears only in the start event; each command takes its input
            // from a device or an SDP file.
            int remotePort=videoSession().allocatePort();
            String source="Default";
            String ffLogLevel;
            int logLevel=engine.logLevel;
            // Same log level mapping as in startFfmpeg.
            if (logLevel>10) {
                ffLogLevel="debug";
            } else if (logLevel>8) {
                ffLogLevel="verbose";
            } else if (logLevel>5) {
                ffLogLevel="info";
            } else if (logLevel>3) {
                ffLogLevel="warning";
            } else if (logLevel>1) {
                ffLogLevel="error";
            } else {
                ffLogLevel="quiet";
            }
            String command;
            if (intParam2==5) {
                // A direct preview tied to a call is dropped, with state 7, when the call is not
                // in states 7 to 11.
                if (videoSession().call!=null && (videoSession().call.state<7 || videoSession().call.state>=12)) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT,(video) preview stream playback aborted");
                    }
                    engine.directPreviewState=7;
                    videoSession().logStopStatus();
                    logAbort();
                    return;
                }
                String title=engine.appTitle()+" -Local video preview direct";
                engine.directPreviewTitle=title;
                String cmd="FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay "
                        +SipEngine.intToString(1000000)
                        +" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title \""
                        +title+"\" -an -preset ultrafast -tune zerolatency";
                // VDEVICETYPE is replaced with nothing, so the input is always "-i /dev/video0"
                // whatever engine.videoDevice says.
                command=cmd.replace("VDEVICEALL","VDEVICETYPEVDEVICEINPUT").replace("VDEVICETYPE","")
                        .replace("VDEVICEINPUT","-i /dev/video0").replace("VDEVICENAME","Default");
            } else {
                // The stream preview plays the recorder's own RTP output through its SDP file, so
                // it waits until the recorder runs (2) and the file exists. Each pass waits 100
                // ms, giving 30 passes by default and 100 when the session has a call. It also
                // stops on a preview stop (3 or more), when the recorder is not launching and
                // there is no active call, or on cancel.
                if (intParam2==6) {
                    String sdpFile=videoSession().getRecordSdpPath();
                    if ((videoSession().getOrCreateVideoState().recordState!=2 || !engine.fileExists(sdpFile))
                            && (videoSession().getOrCreateVideoState().recordState==1 || videoSession().call!=null && videoSession().call.state>=7 && videoSession().call.state<12)) {
                        if (engine.logLevel>=9) {
                            if (videoSession().getOrCreateVideoState().recordState!=2) {
                                videoSession().log(9,"EVENT,(video) wait for ffmpeg process A");
                            }
                            if (!engine.fileExists(sdpFile)) {
                                videoSession().log(9,"EVENT,(video) wait for ffmpeg process B");
                            }
                        }
                        if (videoSession().call!=null) {
                            maxWait=10000L;
                        }
                        for (int n=0;n<maxWait/100L;n++) {
                            waitInterruptibly(100L);
                            if (videoSession().getOrCreateVideoState().recordState==2 && engine.fileExists(sdpFile) || engine.streamPreviewState>=3
                                    || videoSession().getOrCreateVideoState().recordState!=1 && (videoSession().call==null || videoSession().call.state<7 || videoSession().call.state>=12)
                                    || cancelled || engine.shuttingDown || lock!=null || !isAlive()) {
                                break;
                            }
                        }
                        if (engine.logLevel>=9) {
                            if (engine.streamPreviewState>=3) {
                                videoSession().log(9,"EVENT,(video) wait for ffmpeg process finished but aborted "+VideoInterface.stateName(engine.streamPreviewState));
                            } else if (videoSession().getOrCreateVideoState().recordState!=1 && (videoSession().call==null || videoSession().call.state<7 || videoSession().call.state>=12)) {
                                videoSession().log(9,"EVENT,(video) wait for ffmpeg process finished but ep state changed "
                                        +VideoInterface.stateName(videoSession().getOrCreateVideoState().recordState));
                            } else if (!cancelled && !engine.shuttingDown && lock==null && isAlive()) {
                                if (videoSession().getOrCreateVideoState().recordState!=2) {
                                    videoSession().log(9,"EVENT,(video) wait for ffmpeg process finished, but recorder still not started "
                                            +VideoInterface.stateName(videoSession().getOrCreateVideoState().recordState));
                                } else if (!engine.fileExists(sdpFile)) {
                                    videoSession().log(9,"EVENT,(video) wait for ffmpeg process finished, but no recored have not generated sdp yet");
                                } else {
                                    videoSession().log(9,"EVENT,(video) wait for ffmpeg process finished succ");
                                }
                            } else {
                                videoSession().log(9,"EVENT,(video) wait for ffmpeg process finished but thread terminated");
                            }
                        }
                    }
                    // After the wait, a cancel, a preview stop, or a call outside states 7 to 11
                    // aborts the stream preview with state 7.
                    if (cancelled || engine.shuttingDown || engine.streamPreviewState>=3
                            || videoSession().call!=null && (videoSession().call.state<7 || videoSession().call.state>=12)) {
                        if (engine.logLevel>=5) {
                            videoSession().log(5,"EVENT,(video) preview direct playback aborted");
                        }
                        engine.streamPreviewState=7;
                        videoSession().logStopStatus();
                        logAbort();
                        return;
                    }
                    String sdp;
                    // The recorder's SDP is read from the session path, or else from a fixed
                    // fallback file. Text under 10 characters counts as missing.
                    if (engine.fileExists(sdpFile)) {
                        sdp=engine.readTextFile(sdpFile,false);
                    } else if (engine.fileExists("mvideo_rec.sdp")) {
                        sdp=engine.readTextFile("mvideo_rec.sdp",false);
                    } else {
                        sdp="";
                    }
                    if (sdp.length()<10) {
                        if (engine.logLevel>=5) {
                            videoSession().log(5,"WARNING,(video) ffplay preview stream failed because no sdp found: "+sdpFile);
                        }
                        engine.streamPreviewState=7;
                        videoSession().logStopStatus();
                        logAbort();
                        return;
                    }
                    // replaceBetween puts engine.previewPort() between "\nm=video " and " RTP",
                    // and the local address between "\nc=IN IP4 " and "\r". The copy is written to
                    // the preview path and must exist before ffplay is started.
                    String portSdp=engine.replaceBetween(sdp,"\nm=video "," RTP",SipEngine.intToString(engine.previewPort()));
                    String previewSdp=engine.replaceBetween(portSdp,"\nc=IN IP4 ","\r",engine.localAddress);
                    String previewSdpFile=videoSession().getPreviewSdpPath();
                    engine.writeTextFile(previewSdp,previewSdpFile,false);
                    if (!engine.fileExists(previewSdpFile)) {
                        if (engine.logLevel>=5) {
                            videoSession().log(5,"WARNING,(video) ffplay preview stream failed because no sdp2 found: "+previewSdpFile);
                        }
                        engine.streamPreviewState=7;
                        videoSession().logStopStatus();
                        logAbort();
                        return;
                    }
                    String title=engine.appTitle()+" -Local video preview stream";
                    engine.streamPreviewTitle=title;
                    String cmd="FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "
                            +SipEngine.intToString(1000000)
                            +" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                            +title+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "+SipEngine.intToString(40)
                            +" -protocol_whitelist file,rtp,udp -i SDPFILE";
                    command=cmd.replace("SDPFILE",previewSdpFile);
                } else {
                    // Remote playback needs the session's play SDP. If it is missing, the session
                    // is prepared once and the check repeated; if it is still missing, the task
                    // returns without changing the playback state.
                    String sdpFile=videoSession().getPlaySdpPath();
                    if (sdpFile.length()<2 || !engine.fileExists(sdpFile)) {
                        videoSession().prepare(null,"play_selfcamera");
                        sdpFile=videoSession().getPlaySdpPath();
                        if (sdpFile.length()<2 || !engine.fileExists(sdpFile)) {
                            videoSession().log(5,"WARNING,(video) ffplay failed because no sdp found");
                            return;
                        }
                    }
                    String title=engine.appTitle()+" -Remote video";
                    if (videoSession().remoteAddress.length()>0) {
                        // The remote address passes through windowTitleText so it cannot break out
                        // of the quoted -window_title value.
                        title=title+" from: "+windowTitleText(videoSession().remoteAddress);
                    }
                    engine.remoteVideoTitle=title;
                    String cmd="FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "
                            +SipEngine.intToString(1000000)
                            +" -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title \""
                            +title+"\" -an -preset ultrafast -tune zerolatency -reorder_queue_size "+SipEngine.intToString(40)
                            +" -protocol_whitelist file,rtp,udp -i SDPFILE";
                    command=cmd.replace("SDPFILE",sdpFile);
                }
                // source is reported in the event: "rtp" for stream preview and remote playback,
                // "Default" for direct preview.
                source="rtp";
            }

            // Previews (5 and 6) get a 480x360 window at left 1; remote playback keeps its native
            // size at left 482, and every type uses top 28. Example: type 5 fills EXTRAPARAMS with
            // "-x 480 -y 360 -left 1 -top 28 ", and the trailing space separates it from
            // -hide_banner.
            int type=intParam2;
            int width;
            int height;
            if (type>=5) {
                width=480;
                height=360;
            } else {
                width=-1;
                height=-1;
            }
            int left;
            if (type>=5) {
                left=1;
            } else {
                left=482;
            }
            String geometry;
            if (width>0) {
                geometry="-x "+SipEngine.intToString(width)+" ";
            } else {
                geometry="";
            }
            if (height>0) {
                geometry=geometry+"-y "+SipEngine.intToString(height)+" ";
            }
            String finalCmd=command.replace("EXTRAPARAMS",
                    (left>0 ? geometry+"-left "+SipEngine.intToString(left)+" " : geometry)+"-top "+SipEngine.intToString(28)+" ")
                    .replace("LOGLEVEL",ffLogLevel).replace("FFPLAYPATH",videoSession().binaryPath(false));
            if (engine.logLevel>=5) {
                videoSession().log(5,"EVENT,ffplay video cmd: "+finalCmd);
            }
            // The H.264 profile, level and pixel format default to main, 4.1 and yuv420p unless
            // the SDP profile-level-id parses.
            int payloadType=engine.videoPayloadType("");
            int codec=engine.videoCodecId("");
            int resolution=videoSession().getQualityLevel(currentEndpoint());
            String profile="main";
            String pixelFormat="yuv420p";
            String level="4.1";
            if (codec==-1020) {
                String profileLevelId=videoSession().getProfileLevelId(payloadType,currentEndpoint(),false);
                if (videoSession().parseProfileLevelId(profileLevelId)) {
                    profile=videoSession().profileName;
                    pixelFormat=videoSession().pixelFormat;
                    level=videoSession().levelName;
                }
            }
            String payloadInfo=currentEndpoint()!=null ? currentEndpoint().request.describe(payloadType) : "";
            int line=currentEndpoint()!=null ? currentEndpoint().counter : -1;
            // Types below 5 are reported and stored as 2. From here on intParam2 is 2, 5 or 6,
            // which the launch branches and the reader tasks rely on.
            int eventType=intParam2;
            if (eventType<5) {
                eventType=2;
            }
            intParam2=eventType;
            // Event 243 uses the same field layout as 242 but leaves the chosen bitrate and frame
            // rate blank. It is sent only for remote playback.
            String s="VIDEO,START,"+SipEngine.intToString(eventType)+",";
            s+=SipEngine.intToString(line)+",";
            s+=videoSession().sessionId+",";
            s+=targetIp+",";
            s+=SipEngine.intToString(remotePort)+",";
            s+=engine.codecName(codec)+",";
            s+=SipEngine.intToString(payloadType)+",";
            s+=SipEngine.intToString(resolution)+",";
            s+=SipEngine.intToString(videoSession().getBitrate(payloadType,currentEndpoint()))+",";
            s+=",";
            s+=SipEngine.intToString(videoSession().getMaxFramerate(payloadType,currentEndpoint()))+",";
            s+=",";
            s+=SipEngine.intToString(width)+",";
            s+=SipEngine.intToString(height)+",";
            s+=videoSession().getProfileLevelId(payloadType,currentEndpoint(),false)+",";
            s+=profile+",";
            s+=pixelFormat+",";
            s+=level+",";
            s+=videoSession().getPacketizationMode(payloadType,currentEndpoint())+",";
            String sprop=videoSession().getSpropParameterSets(payloadType,currentEndpoint());
            s+=(!sprop.equals("in-band-parameter-sets=1") ? sprop : "")+",";
            s+=",,,";
            s+=source+",";
            s+=payloadInfo+",";
            if (intParam2<5) {
                engine.notifyEvent(243,s);
            }
            // Mode 3 marks the viewer running without a process. Otherwise the process is launched
            // and added to engine.videoProcesses.
            if (engine.videoEngineMode!=3) {
                if (engine.logLevel>=7) {
                    videoSession().log(7,"EVENT,ffplay video process starting...");
                }
                String[] args=SipEngine.splitCommandLine(finalCmd);
                Process process=Runtime.getRuntime().exec(args);
                engine.videoProcesses.add(process);
                // A launch that is not running afterwards sets the type's state to 7 and destroys
                // the process.
                if (!engine.isRunning(process)) {
                    if (engine.logLevel>=2) {
                        videoSession().log(2,"WARNING,ffplay failed to start video play. type: "+videoSession().typeName(intParam2));
                    }
                    if (intParam2==5) {
                        engine.directPreviewState=7;
                    } else if (intParam2==6) {
                        engine.streamPreviewState=7;
                    } else {
                        videoSession().playbackState=7;
                    }
                    if (process!=null) {
                        try { process.destroy(); } catch (Throwable err) { }
                    }
                    videoSession().logStopStatus();
                    return;
                }
                if (engine.logLevel>=5) {
                    videoSession().log(5,"EVENT,ffplay video playback started. type: "+videoSession().typeName(intParam2));
                }
                if (intParam2==5) {
                    engine.directPreviewProcess=process;
                    engine.directPreviewState=2;
                } else if (intParam2==6) {
                    engine.streamPreviewProcess=process;
                    engine.streamPreviewState=2;
                } else {
                    videoSession().process=process;
                    videoSession().playbackState=2;
                }
                // ffLogLevel is quiet exactly when the log level is 1 or less, so the reader tasks
                // start at any log level above 1.
                if (engine.logLevel<=1 && ffLogLevel.equalsIgnoreCase("quiet")) {
                    return;
                }
                // The reader tasks get line and type through the (SipEngine, int, int, int)
                // constructor and no endpoint, so they resolve their session from
                // engine.activeEndpoint.
                new AsyncTaskThread(engine,39,intParam1,intParam2);
                new AsyncTaskThread(engine,40,intParam1,intParam2);
                return;
            }
            if (intParam2==5) {
                engine.directPreviewState=2;
            } else if (intParam2==6) {
                engine.streamPreviewState=2;
            } else {
                videoSession().playbackState=2;
            }
            if (engine.logLevel>=5) {
                videoSession().log(5,"EVENT,suppressing ffplay video playback type "+videoSession().typeName(intParam2)
                        +". handled from external module");
            }
        } catch (Throwable err) {
            if (engine!=null) {
                engine.logError(2,"Handle_MATASK_START_FFPLAY",err);
            }
        }
    }

    // keeps a window title inside its quoted command line argument
    private static String windowTitleText(String text)
    {
        // Drops double and single quotes, backslashes, control characters and DEL, and keeps every
        // other character in order. Example: Bob "x" \ 1 becomes Bob x  1, with the two spaces
        // kept.
        StringBuilder builder=new StringBuilder(text.length());
        for (int n=0;n<text.length();n++) {
            char c=text.charAt(n);
            if (c=='"' || c=='\'' || c=='\\' || c<' ' || c==127) {
                continue;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Logs at level 5 that the task ended early, with elapsed time, result and parameters, then
     * calls wakeWaiters, which also marks the task cancelled. For task 29, stringParam1 holds the
     * text being written, so only stringParam2 is printed. If logging fails the error is reported;
     * if reporting fails too, the method returns without waking waiters.
     */
    public final void logAbort()
    {
        try
        {
            if (engine!=null && engine.logLevel>=5) {
                if (taskType==29) {
                    engine.log(5,new StringBuilder("EVENT,async task ").append(taskName(taskType)).append(" abrupted in ")
                            .append(Long.toString(SystemClock.elapsedRealtime()-startTime)).append(" msec with ")
                            .append(Integer.toString(result)).append(" ").append(resultText).append(" (pb: ")
                            .append(playback ? "true" : "false").append(" pi2: ").append(Integer.toString(intParam1)).append(" pi1: ")
                            .append(Integer.toString(intParam1)).append(" p1: ").append(stringParam2).append(")").toString(),false);
                } else {
                    engine.log(5,new StringBuilder("EVENT,async task ").append(taskName(taskType)).append(" abrupted in ")
                            .append(Long.toString(SystemClock.elapsedRealtime()-startTime)).append(" msec with ")
                            .append(Integer.toString(result)).append(" ").append(resultText).append(" (pb: ")
                            .append(playback ? "true" : "false").append(" pi1: ").append(Integer.toString(intParam1)).append(" pi2: ")
                            .append(Integer.toString(intParam1)).append(" p1: ").append(stringParam1).append(" p2: ").append(stringParam2).append(")")
                            .toString(),false);
                }
            }
        } catch (final Throwable err)
        {
            try {
                if (engine!=null)
                    engine.logError(2,"MAsyncTaskRunRet",err);
            } catch (Throwable err2) {
                return;
            }
        }

        try
        {
            wakeWaiters();
        } catch (Throwable err) {}
    }

    /**
     * Only sets the flag. Unlike wakeWaiters it does not notify lock, so waitWithTimeout notices
     * within one 100 ms slice and waitInterruptibly at its next check.
     */
    public final void cancel()
    {
        try {
            cancelled=true;
        } catch (Throwable err) {}
    }

    /**
     * Resolves the session anew on every call with the fixed id 130, instead of caching it.
     */
    public final VideoInterface videoSession()
    {
        return resolveSession(130);
    }

    /**
     * Registers the thread, sets its priority by task type, logs the start, then runs the task
     * selected by taskType. Every exit ends in wakeWaiters, either directly or through logAbort.
     * Errors are logged and never leave run().
     */
    @Override
    public final void run()
    {   try
    {
        if (engine!=null) {
            engine.registerThread(taskName(taskType));
            int tt=taskType;
            // High priority goes to media start, binary check 53 and the geo checks with intParam2
            // 1. Low priority goes to license, request, DNS, write, certificate and startup tasks
            // and the geo checks with intParam2 0. Servers, ffplay previews, stoppers and readers
            // get normal priority, and any other task keeps its priority.
            if (tt==17 || tt==53 || (tt==3 && intParam2==1) || (tt==60 && intParam2==1)) {
                engine.highPriority("MAsyncTask_"+taskName(taskType));
            } else if (tt==59 || tt==50 || tt==52 || tt==2 || (tt==3 && intParam2==0) || (tt==60 && intParam2==0)
                    || tt==4 || tt==55 || tt==5 || tt==6 || tt==27 || tt==29 || tt==42 || tt==45 || tt==46) {
                engine.lowPriority("MAsyncTask_"+taskName(taskType));
            } else if (tt==32 && intParam2>=5 || tt==22 || tt==54 || tt==23 || tt==24 || tt==25 || tt==33
                    || tt==34 || tt==36 || tt==37 || tt==38 || tt==39 || tt==40) {
                engine.normalPriority("MAsyncTask_"+taskName(taskType));
            }

            if (engine.logLevel>=5) {
                // For task 29, stringParam1 is the file text, so the start line shows only
                // stringParam2.
                if (taskType==29) {
                    engine.log(5,"EVENT,async task start "+taskName(taskType)+" (pb: "+SipEngine.boolToString(playback)+" pi1: "+SipEngine.intToString(intParam1)+" pi2: "+SipEngine.intToString(intParam2)+" p2: "+stringParam2+")",false);
                } else {
                    engine.log(5,"EVENT,async task start "+taskName(taskType)+" (pb: "+SipEngine.boolToString(playback)+" pi1: "+SipEngine.intToString(intParam1)+" pi2: "+SipEngine.intToString(intParam2)+" p1: "+stringParam1+" p2: "+stringParam2+")",false);
                }
            }
        }

        // startTime is reset from SipEngine.nowMillis() so the "finished in" log uses the same clock as
        // the rest of the engine.
        startTime=SipEngine.nowMillis();

        // A task cancelled before it begins only wakes waiters and returns.
        if (cancelled) {
            wakeWaiters();
            return;
        }

        // Scratch counter for cases 43, 45, 46 and 56. Only one case runs per task, so each of
        // them starts from 0.
        int i=0;

        switch(taskType)
        {
            case 2: // MATASK_CHECKLICENSE
                engine.checkLicense(stringParam1);
                break;

            case 3: // MATASK_CHECKGEO_COUNTRY
                // The second argument is 2000 when intParam1 is 2 or more, and 10000 otherwise.
                engine.checkGeoCountry(intParam1, intParam1 >= 2 ? 2000 : 10000);
                break;

            case 4: // MATASK_HTTPREQ
            {
                String ent=engine.httpRequest(stringParam1,stringParam2);
                // An empty answer becomes "ERROR: no answers". Event 240 wraps the answer and the
                // request between "ANSWER,RESULT:" and "EOFANSWER".
                if (ent.length()<1) { ent = "ERROR: no answers"; }
                resultText=ent;

                engine.notifyEvent(240,"ANSWER,RESULT:"+ent+", REQUEST:"+stringParam1+",EOFANSWER");
                if (engine.logLevel >= 5)
                    engine.log(5,"EVENT,http async api req answer is ".concat(ent),false);
            }
            break;

            case 5: // MATASK_APIREQ
            {
                String ent=engine.apiRequest(stringParam1);
                // An empty answer becomes "noneexists". Event 241 gets the full text, while
                // resultText, the log line and handleContactListAnswer get at most its first 100
                // characters.
                if (ent.length()<1) { ent = "noneexists"; }

                engine.notifyEvent(241,"SERVERCONTACTS,".concat(ent));

                if (ent.length()>100) { ent = ent.substring(0,100); }

                resultText=ent;

                if (engine.logLevel >= 5) engine.log(5,"EVENT,api req answer is "+ent,false);

                handleContactListAnswer(ent);
            }
            break;

            case 6: // MATASK_USERLICENSEKEYINPUT
                engine.licenseKeyInput(stringParam1);
                break;

            case 7: // MATASK_DNSLOOKUP_SRV
            {
                String host=stringParam1;
                // The lookup is marked as in flight twice: pendingSrvLookups counts it, and
                // pendingDnsLookups gets an entry "s+<thread id>+<host>;", such as
                // "s+42+sip.example.org;". The entry is removed when the lookup returns, and the
                // counter is decremented only while above 0.
                if (host!=null && host.length()>=1) {
                    engine.pendingSrvLookups++;
                    boolean forced=stringParam2.equals("forced");
                    String s="s+"+SipEngine.longToString(Thread.currentThread().getId())+"+"+stringParam1+";";
                    if (!engine.pendingDnsLookups.contains(";"+s)) {
                        engine.pendingDnsLookups=engine.pendingDnsLookups+s;
                    }
                    String ls=engine.lookupSrv(intParam1,stringParam1,forced);
                    // An empty or null answer is stored as "-" in both resultText and
                    // lastSrvResult.
                    if (ls==null || ls.length()<1) { ls="-"; }
                    resultText=ls;

                    int logLevel=engine.logLevel;
                    // The finish line for one specific host is suppressed below log level 7.
                    if (logLevel>=5 && (logLevel>=7 || !stringParam1.equalsIgnoreCase("mnt.example")))
                        engine.log(5,"EVENT,async task dns srv finished for "+stringParam1+": "+ls,false);

                    int pending=engine.pendingSrvLookups;
                    if (pending>0) {
                        pending--;
                        engine.pendingSrvLookups=pending;
                    }
                    // lastSrvHost, lastSrvResult and srvLookupDone publish the outcome. The break
                    // inside this branch skips the missing-parameter log below.
                    engine.lastSrvHost=stringParam1;
                    engine.lastSrvResult=ls;
                    engine.srvLookupDone=1;
                    engine.pendingDnsLookups=engine.replaceText(engine.pendingDnsLookups,s,"",true);
                    break;
                }
                engine.log(5,"EVENT,async task no dns lookup parameter a",false);
            }
            break;

            case 8: // MATASK_DNSLOOKUP_A
            {
                String host=stringParam1;
                // Same bookkeeping as the SRV case, with an "a+" entry and pendingALookups. The
                // native resolver is used when engine.nativeResolver is non-zero.
                if (host!=null && host.length()>=1) {
                    engine.pendingALookups++;
                    boolean forced=stringParam2.equals("forced");
                    String s="a+"+SipEngine.longToString(Thread.currentThread().getId())+"+"+stringParam1+";";
                    if (!engine.pendingDnsLookups.contains(";"+s)) {
                        engine.pendingDnsLookups=engine.pendingDnsLookups+s;
                    }
                    String ls;
                    if (engine.nativeResolver!=0) {
                        ls=engine.lookupANative(intParam1,stringParam1,forced);
                    } else {
                        ls=engine.lookupA(intParam1,stringParam1,forced);
                    }
                    if (ls==null || ls.length()<1) { ls="-"; }
                    resultText=ls;

                    int logLevel=engine.logLevel;
                    if (logLevel>=5 && (logLevel>=7 || !stringParam1.equalsIgnoreCase("mnt.example")))
                        engine.log(5,"EVENT,async task dns a finished for "+stringParam1+": "+ls,false);

                    if (engine.pendingALookups>0) { engine.pendingALookups--; }

                    engine.lastAHost=stringParam1;
                    engine.lastAResult=ls;
                    engine.aLookupDone=1;
                    engine.pendingDnsLookups=engine.replaceText(engine.pendingDnsLookups,s,"",true);
                    break;
                }
                engine.log(5,"EVENT,async task no dns lookup parameter a",false);
            }
            break;

            case 9: // MATASK_COMMONINIT2
            {
                // runCommonInit runs after the delay even if the wait was cut short by cancel or
                // shutdown, because the wait's result is not checked.
                int delay=intParam1;
                if (delay>0) {
                    waitInterruptibly(delay);
                }
                if (engine!=null) {
                    engine.runCommonInit();
                }
            }
            break;

            case 10: // MATASK_API_Stop
            {
                // payload is cleared before apiStop runs and again after it, so the task keeps no
                // reference to the stack.
                SipStack stack=(SipStack) payload;
                if (stack!=null) {
                    payload=null;
                    engine.apiStop(stack,intParam1,intParam2);
                }
                payload=null;
            }
            break;

            case 12: // MATASK_API_Exit
            {
                // apiExit is called even when payload was null.
                SipStack stack=(SipStack) payload;
                payload=null;
                engine.apiExit(stack);
            }
            break;

            case 14: // MATASK_LOCALIPFROMGOO
            {
                // pendingLocalIpLookups counts the lookup while it runs. The result is stored in
                // localIpResult, as "-" when empty.
                engine.pendingLocalIpLookups++;
                String li=engine.localIpFromGoogle();
                if (li.length()<1) { li="-"; }
                resultText=li;
                engine.log(6,"EVENT,async task local addr from google: ".concat(li),false);
                engine.localIpResult=li;
                engine.pendingLocalIpLookups--;
            }
            break;

            case 15: // MATASK_AUDICLOSE_PLAYER
            {
                // The payload is taken and cleared before the close, so this task drops its
                // reference either way.
                AudioPlayer player=(AudioPlayer) payload;
                payload=null;
                if (player!=null) {
                    player.closeThread();
                }
            }
            break;

            case 16: // MATASK_AUDICLOSE_RECORDER
            {
                AudioRecorder recorder=(AudioRecorder) payload;
                payload=null;
                if (recorder!=null) {
                    recorder.closeLine();
                }
            }
            break;

            case 17: // MATASK_STARTMEDIA
            {
                // The endpoint is taken from payload and cleared. startMedia gets intParam1 and
                // stringParam1, and its return value becomes result.
                SipEndpoint endpoint=(SipEndpoint) payload;
                payload=null;
                if (endpoint!=null) {
                    engine.highPriority("startmedia");
                    result=endpoint.startMedia(intParam1,stringParam1);
                }
            }
            break;

            case 18: // MATASK_PLAYRINGTONE
            {
                // When ringing is disabled, a start request is turned into a stop. ringState is
                // set before the outgoing-call adjustment, so an outgoing-call start still records
                // 1.
                if (playback && engine.ringDisabled) {
                    playback=false;
                }
                if (playback) {
                    ringState=1;
                } else {
                    ringState=0;
                }
                // An outgoing call's ringback needs no second stop.
                if (stringParam2.length()>0) {
                    playback=playback && !stringParam2.equalsIgnoreCase("outgoingcall");
                }
                // A stop that came while the start ran is handled here; otherwise the state stays.
                if (engine.userAgent!=null && playback) {
                    if (ringState==0) {
                        if (engine.logLevel>=5) engine.log(5,"EVENT,ring stopped while start finished. Stopping again",false);
                        ringState=-1;
                    }
                }
            }
            break;

            case 19: // MATASK_GETAUDIOCFG
                // The result is fixed at 999; this task reads no configuration.
                result=999;
                break;

            case 21: // MATASK_LCCERRDSPLAY
                engine.showLicenseError();
                break;

            case 22: // MATASK_WPAPI_TCPSERVER
                // The plain listener uses mode 2 and the TLS task below uses mode 4.
                engine.userAgent.apiServer.startServer(2);
                break;

            case 23: // MATASK_WPAPI_TLSSERVER
                engine.userAgent.apiServer.startServer(4);
                break;

            case 24: // MATASK_WPAPI_TCPCLIENT
                engine.userAgent.apiServer.startTcpClient();
                break;

            case 25: // MATASK_WPAPI_TCPUDP
                engine.userAgent.apiServer.startTcpUdp();
                break;

            case 26: // MATASK_WPAPI_SRVTCPCLIENT
                // The handler receives this task itself along with intParam1 and the socket.
                // payload is cleared only after handleClient returns.
                engine.userAgent.apiServer.handleClient(this,intParam1,(Socket) payload);
                payload=null;
                break;

            case 27: // MATASK_TLSCERTDOWNLOAD
                engine.downloadTlsCert(false);
                break;

            case 28: // MATASK_ASKFORWHITELIST
            {
                // Waits about 3.3 seconds, then opens the battery optimization screen. intParam1 2
                // opens the general settings list, and any other value asks about this package
                // through a package: URI. Android requires FLAG_ACTIVITY_NEW_TASK when an activity
                // is started from a context that is not an Activity.
                waitInterruptibly(3300L);
                Intent intent=new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intParam1==2) {
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:"+engine.context.getPackageName()));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                engine.context.startActivity(intent);
            }
            break;

            case 29: // MATASK_WRITETEXTFILE
                engine.writeTask=this;
                engine.writeTextFile(stringParam1,stringParam2,playback);
                synchronized (engine.pendingWrites) {
                    engine.pendingWrites=engine.replaceText(engine.pendingWrites,","+stringParam2+",","",true);
                }
                engine.writeTask=null;
                break;

            case 30: // MATASK_WRITEBINARYFILE
            {
                engine.writeTask=this;
                byte[] bytes=data;
                // intParam1 and the file name in stringParam1 go to writeBinaryFile. The
                // pendingWrites cleanup that follows is keyed by stringParam1.
                engine.writeBinaryFile(intParam1,stringParam1,bytes);
                synchronized (engine.pendingWrites) {
                    engine.pendingWrites=engine.replaceText(engine.pendingWrites,","+stringParam1+",","",true);
                }
                engine.writeTask=null;
            }
            break;

            case 31: startFfmpeg(); break; // MATASK_START_FFMPEG

            case 32: startFfplay(); break; // MATASK_START_FFPLAY

            case 33: // MATASK_STOP_FFMPEG
            {
                resolveSession(123);
                // A recorder already stopped or failed (6 or 7) is left alone and the task ends
                // through logAbort.
                if (videoSession().getOrCreateVideoState().recordState>=6) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT,(warn) video recording already stopped: "+VideoInterface.stateName(videoSession().getOrCreateVideoState().recordState));
                    }
                    logAbort();
                    return;
                }
                if (videoSession().getOrCreateVideoState().recordState<3) {
                    videoSession().getOrCreateVideoState().recordState=3;
                }
                // Event 244 reports the stop with type 3, the line and the session id.
                String s="VIDEO,STOP,"+SipEngine.intToString(3)+",";
                s+=SipEngine.intToString(intParam1)+",";
                s+=videoSession().sessionId+",";
                // the empty rest of the 27 fields SIPNotification.Video parses, as VIDEO,START fills them
                s+=",,,,,,,,,,,,,,,,,,,,,";
                engine.notifyEvent(244,s);
                // The process is captured before the quit attempt, so the forced stop below still
                // has it if the session field is cleared meanwhile.
                Process process=videoSession().recordProcess;
                // In mode 3 the external module owns capture, so the state just becomes stopped.
                if (engine.videoEngineMode==3) {
                    videoSession().getOrCreateVideoState().recordState=6;
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT,video recording stop on line: "+SipEngine.intToString(intParam1));
                    }
                    videoSession().logStopStatus();
                    break;
                }
                if (engine.logLevel>=5 && videoSession().recordProcess!=null) {
                    videoSession().log(5,"EVENT,ffmpeg video recording stop on line: "+SipEngine.intToString(intParam1));
                }
                // The quit block asks ffmpeg to exit by itself: state 4 marks the request,
                // backstop task 34 is started, and "q", ESC and Ctrl-C are written to its stdin.
                // If setting up the write fails, the state goes back to 3 and the block is left.
                quit: {
                    if (engine.isRunning(videoSession().recordProcess)) {
                        BufferedWriter writer;
                        try {
                            if (videoSession().getOrCreateVideoState().recordState==3) {
                                videoSession().getOrCreateVideoState().recordState=4;
                            }
                            // The backstop comes from the (SipEngine, int, Object) constructor, so
                            // it gets the endpoint but neither line nor type.
                            new AsyncTaskThread(engine,34,payload);
                            writer=new BufferedWriter(new OutputStreamWriter(videoSession().recordProcess.getOutputStream()));
                            writer.write("q");
                        } catch (Throwable err) {
                            if (videoSession().getOrCreateVideoState().recordState==4) {
                                videoSession().getOrCreateVideoState().recordState=3;
                            }
                            break quit;
                        }
                        try {
                            if (engine.logLevel>=9) {
                                videoSession().log(9,"EVENT,video recording quite on line: "+SipEngine.intToString(intParam1)+" type: "
                                        +SipEngine.intToString(intParam2));
                            }
                            writer.flush();
                            writer.write(27); //ascii esc
                            writer.flush();
                            writer.write(3);  // ctrl C
                            writer.flush();
                            writer.close();
                            // If the process has already exited, the stop finishes here: the
                            // temporary file is removed and the state set to 6.
                            if (!engine.isRunning(videoSession().recordProcess)) {
                                videoSession().recordProcess=null;
                                VideoInterface session=videoSession();
                                String tempFile=session.recorderFile;
                                if (tempFile.length()>=1) {
                                    if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                                }
                                videoSession().getOrCreateVideoState().recordState=6;
                                videoSession().logStopStatus();
                            }
                        } catch (Throwable err) { }
                    }
                }
                // The readers are detached and closed on separate task 50 threads.
                // BufferedReader.close waits for the same lock that a readLine in progress holds,
                // and that wait would stall this stop.
                BufferedReader out=videoSession().recordOutputReader;
                videoSession().recordOutputReader=null;
                if (out!=null) {
                    new AsyncTaskThread(engine,50,out);
                }
                BufferedReader err=videoSession().recordErrorReader;
                videoSession().recordErrorReader=null;
                if (err!=null) {
                    new AsyncTaskThread(engine,50,err);
                }
                if (process!=null) {
                    try {
                        // With a quit request pending (4), ffmpeg gets up to 2 seconds.
                        // stopProcess with engine.ffmpegStopMode then runs only if the session
                        // still holds a recorder process.
                        if (videoSession().getOrCreateVideoState().recordState==4) {
                            waitInterruptibly(2000L);
                        }
                        if (videoSession().recordProcess!=null) {
                            engine.stopProcess(process,engine.ffmpegStopMode,videoSession().recorderFile);
                            if (engine.logLevel>=9) {
                                videoSession().log(9,"EVENT,ffmpeg video recording stopped");
                            }
                        }
                    } catch (Throwable err2) { }
                }
            }
            break;

            case 34: // MATASK_STOP_FFMPEG2
            {
                // Backstop started by task 33. It waits 0.7 s, skipped when state 5 shows a new
                // start is waiting, and a further 1.2 s while the quit is pending. Then it takes
                // the process and readers out of the session so no other task uses them.
                resolveSession(124);
                if (engine.logLevel>=5 && videoSession().recordProcess!=null) videoSession().log(5,"EVENT,ffmpeg video recording stop2");

                if (videoSession().getOrCreateVideoState().recordState!=5) waitInterruptibly(700L);
                if (videoSession().getOrCreateVideoState().recordState==4) waitInterruptibly(1200L);

                BufferedReader out=videoSession().recordOutputReader; videoSession().recordOutputReader=null;
                BufferedReader err=videoSession().recordErrorReader; videoSession().recordErrorReader=null;
                Process process=videoSession().recordProcess; videoSession().recordProcess=null;

                // A process that still runs gets one more 1.2 s while the quit is pending, then
                // stopProcess. Up to 3.1 s can pass before the forced stop.
                if (process!=null && engine.isRunning(process)) {
                    try {
                        if (videoSession().getOrCreateVideoState().recordState==4) waitInterruptibly(1200L);

                        engine.stopProcess(process,engine.ffmpegStopMode,videoSession().recorderFile);
                        if (engine.logLevel>=9)
                            videoSession().log(9,"EVENT,ffmpeg video recording stopped2");
                    } catch (Throwable err2) {
                    }
                }

                if (out!=null) { new AsyncTaskThread(engine,50,out); }
                if (err!=null) { new AsyncTaskThread(engine,50,err); }

                // When the session holds no recorder afterwards, the task waits 1 s more (unless
                // the state is 5). If there is still none, it terminates and kills processes
                // matching "ffmpeg" and the recorder file name.
                if (videoSession().recordProcess==null) {
                    if (videoSession().getOrCreateVideoState().recordState!=5) waitInterruptibly(1000L);

                    if (videoSession().recordProcess==null) {
                        engine.terminateProcesses("ffmpeg"); engine.killProcesses("ffmpeg");
                        engine.terminateProcesses(videoSession().recorderFile); engine.killProcesses(videoSession().recorderFile);
                    }
                }

                // On every path the temporary output is deleted and the recorder marked stopped.
                VideoInterface session=videoSession();
                String tempFile=session.recorderFile;
                if (tempFile.length()>=1) {
                    if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                }
                videoSession().getOrCreateVideoState().recordState=6;
                videoSession().logStopStatus();
            }
            break;

            case 35: // MATASK_STOP_FFPLAY
            {
                resolveSession(125);
                // The type is normalised: values below 1 become 0, then anything other than 2, 5
                // or 6 becomes 2. Example: 3 and -1 both end up as 2.
                if (intParam2<1) {
                    intParam2=0;
                }
                if (intParam2!=2 && intParam2!=5 && intParam2!=6) { intParam2=2; }
                String title;
                Process process;
                // Each type checks its own already-stopped condition (state 6 or more with no
                // process). It then moves to 3 and picks the process and window title it will
                // stop.
                if (intParam2==5) {
                    if (engine.directPreviewState>=6 && engine.directPreviewProcess==null) {
                        if (engine.logLevel>=5) videoSession().log(5,"EVENT,(warn) video preview direct already stopped: "+VideoInterface.stateName(engine.directPreviewState));
                        logAbort();
                        return;
                    }
                    engine.directPreviewState=3;
                    process=engine.directPreviewProcess;
                    title=engine.directPreviewTitle;
                } else if (intParam2==6) {
                    if (engine.streamPreviewState>=6 && engine.streamPreviewProcess==null) {
                        if (engine.logLevel>=5) videoSession().log(5,"EVENT,(warn) video preview direct already stopped: "+VideoInterface.stateName(engine.streamPreviewState));
                        logAbort();
                        return;
                    }
                    engine.streamPreviewState=3;
                    process=engine.streamPreviewProcess;
                    title=engine.streamPreviewTitle;
                } else {
                    if (videoSession().playbackState>=6 && videoSession().process==null) {
                        if (engine.logLevel>=5) videoSession().log(5,"EVENT,(warn) video preview direct already stopped: "+VideoInterface.stateName(videoSession().playbackState));
                        logAbort();
                        return;
                    }
                    videoSession().playbackState=3;
                    process=videoSession().process;
                    title=engine.remoteVideoTitle;
                }

                // Event 245 reports the stop with the viewer type, the line and the session id,
                // followed by empty fields.
                String s="VIDEO,STOP,"+SipEngine.intToString(intParam2)+","; s+=SipEngine.intToString(intParam1)+","; s+=videoSession().sessionId+",";
                s+=",,,,,,,,,,,,,,,,,,,,,";
                engine.notifyEvent(245,s);

                if (title.length()>0) {
                    Mediaench mediaEngine=engine.mediaench;
                }

                // Mode 3 has no process, so the state goes straight to 6.
                if (engine.videoEngineMode==3) {
                    if (engine.logLevel>=5) {
                        videoSession().log(5,"EVENT,video play stop on line: "+SipEngine.intToString(intParam1)+" type: "+SipEngine.intToString(intParam2));
                    }
                    if (intParam2==5) engine.directPreviewState=6;
                    else if (intParam2==6) engine.streamPreviewState=6;
                    else videoSession().playbackState=6;
                    videoSession().logStopStatus();
                    break;
                }

                if (engine.logLevel>=5 && process!=null) videoSession().log(5,"EVENT,ffplay video play stop on line: "+SipEngine.intToString(intParam1)+" type: "+SipEngine.intToString(intParam2));

                // Same quit protocol as the recorder stop: state 4, backstop task 36 with the same
                // line, type and endpoint, then "q", ESC and Ctrl-C on stdin. A failed setup
                // returns the state to 3.
                quit: {
                    if (engine.isRunning(process)) {
                        BufferedWriter writer;
                        try {
                            if (intParam2==5) engine.directPreviewState=4;
                            else if (intParam2==6) engine.streamPreviewState=4;
                            else videoSession().playbackState=4;

                            new AsyncTaskThread(engine,36,intParam1,intParam2,payload);
                            writer=new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                            writer.write("q");
                        } catch (Throwable err) {
                            if (intParam2==5) {
                                if (engine.directPreviewState==4) engine.directPreviewState=3;
                            } else if (intParam2==6) {
                                if (engine.streamPreviewState==4) engine.streamPreviewState=3;
                            } else {
                                if (videoSession().playbackState==4) videoSession().playbackState=3;
                            }
                            break quit;
                        }

                        try {
                            if (engine.logLevel>=9) { videoSession().log(9,"EVENT,video play quite on line: "+SipEngine.intToString(intParam1)+" type: "+SipEngine.intToString(intParam2)); }
                            writer.flush();
                            writer.write(27); //ascii esc
                            writer.flush();
                            writer.write(3);  // ctrl C
                            writer.flush();
                            writer.close();

                            // A process that has already exited is cleared and marked stopped
                            // here. For remote playback its temporary file is deleted too.
                            if (!engine.isRunning(process)) {
                                if (intParam2==5) {
                                    engine.directPreviewProcess=null;
                                    engine.directPreviewState=6;
                                } else if (intParam2==6) {
                                    engine.streamPreviewProcess=null;
                                    engine.streamPreviewState=6;
                                } else {
                                    videoSession().process=null;
                                    VideoInterface session=videoSession();
                                    String tempFile=session.playerFile;
                                    if (tempFile.length()>=1) {
                                        if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                                    }
                                    videoSession().playbackState=6;
                                }
                                videoSession().logStopStatus();
                            }
                        } catch (Throwable err) {
                        }
                    } else if (engine.logLevel>=9) {
                        videoSession().log(9,"EVENT,video play stop on line: "+SipEngine.intToString(intParam1)+" type: "+SipEngine.intToString(intParam2)+" but process is not alive anymore");
                    }
                }

                // The readers are detached from their fields first and closed on task 50 threads,
                // for the same locking reason as in the recorder stop.
                BufferedReader out;
                BufferedReader err;
                if (intParam2==5) {
                    out=engine.directPreviewOut; engine.directPreviewOut=null;
                    err=engine.directPreviewErr; engine.directPreviewErr=null;
                } else if (intParam2==6) {
                    out=engine.streamPreviewOut; engine.streamPreviewOut=null;
                    err=engine.streamPreviewErr; engine.streamPreviewErr=null;
                } else {
                    out=videoSession().outputReader; videoSession().outputReader=null;
                    err=videoSession().errorReader; videoSession().errorReader=null;
                }

                if (out!=null) { new AsyncTaskThread(engine,50,out); }
                if (err!=null) { new AsyncTaskThread(engine,50,err); }

                // While the quit is pending (4) the task waits up to 2.5 s, then calls stopProcess
                // with ffplayStopMode. The type's process field is then cleared and its state set
                // to 6.
                if (process!=null) {
                    try {
                        if (intParam2==5) {
                            if (engine.directPreviewState==4) { waitInterruptibly(2500L); }
                        } else if (intParam2==6) {
                            if (engine.streamPreviewState==4) { waitInterruptibly(2500L); }
                        } else {
                            if (videoSession().playbackState==4) { waitInterruptibly(2500L); }
                        }

                        engine.stopProcess(process,engine.ffplayStopMode,videoSession().playerFile);

                        if (intParam2==5) {
                            engine.directPreviewProcess=null;
                            engine.directPreviewState=6;
                        } else if (intParam2==6) {
                            engine.streamPreviewProcess=null;
                            engine.streamPreviewState=6;
                        } else {
                            videoSession().process=null;
                            VideoInterface session=videoSession();
                            String tempFile=session.playerFile;
                            if (tempFile.length()>=1) {
                                if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                            }
                            videoSession().playbackState=6;
                        }

                        if (engine.logLevel>=9)
                            videoSession().log(9,"EVENT,video play stopped on line: "+SipEngine.intToString(intParam1)+" type: "+SipEngine.intToString(intParam2));

                        videoSession().logStopStatus();
                    } catch (Throwable err2) {
                    }
                }
            }
            break;

            case 36: // MATASK_STOP_FFPLAY2
            {
                // Backstop for task 35: any type other than 2, 5 or 6 becomes 2. It waits 1 s
                // unless the state is 5, and 3.2 s more while the quit is pending. Then it takes
                // the process and readers out of their fields.
                resolveSession(125);
                if (intParam2!=2 && intParam2!=5 && intParam2!=6) { intParam2=2; }
                Process process;
                BufferedReader out;
                BufferedReader err;
                if (intParam2==5) {
                    if (engine.directPreviewState!=5) waitInterruptibly(1000L);
                    if (engine.directPreviewState==4) waitInterruptibly(3200L);
                    process=engine.directPreviewProcess;
                    out=engine.directPreviewOut;
                    err=engine.directPreviewErr;
                    engine.directPreviewProcess=null;
                    engine.directPreviewOut=null;
                    engine.directPreviewErr=null;
                } else if (intParam2==6) {
                    if (engine.streamPreviewState!=5) waitInterruptibly(1000L);
                    if (engine.streamPreviewState==4) waitInterruptibly(3200L);
                    process=engine.streamPreviewProcess;
                    out=engine.streamPreviewOut;
                    err=engine.streamPreviewErr;
                    engine.streamPreviewProcess=null;
                    engine.streamPreviewOut=null;
                    engine.streamPreviewErr=null;
                } else {
                    if (videoSession().playbackState!=5) waitInterruptibly(1000L);
                    if (videoSession().playbackState==4) waitInterruptibly(3200L);
                    process=videoSession().process;
                    out=videoSession().outputReader;
                    err=videoSession().errorReader;
                    videoSession().process=null;
                    videoSession().outputReader=null;
                    videoSession().errorReader=null;
                }

                int logLevel=engine.logLevel;
                if (logLevel>=5) {
                    if (process!=null) {
                        videoSession().log(5,"EVENT,ffplay video play stop2 line "+SipEngine.intToString(intParam1)+" type "+videoSession().typeName(intParam2));
                    } else if (logLevel>=9) {
                        videoSession().log(9,"EVENT,ffplay video play stop2 line "+SipEngine.intToString(intParam1)+" type "+videoSession().typeName(intParam2)
                                +" but process does not exists anymore");
                    }
                }

                // A process that still runs gets up to 2 s more while the quit is pending, then
                // stopProcess.
                if (process!=null) {
                    if (engine.isRunning(process)) {
                        try {
                            if (intParam2==5) {
                                if (engine.directPreviewState==4) waitInterruptibly(2000L);
                            } else if (intParam2==6) {
                                if (engine.streamPreviewState==4) waitInterruptibly(2000L);
                            } else {
                                if (videoSession().playbackState==4) waitInterruptibly(2000L);
                            }
                            engine.stopProcess(process,engine.ffplayStopMode,videoSession().playerFile);
                            if (engine.logLevel>=9) {
                                videoSession().log(9,"EVENT,ffplay video play stopped2 line "+SipEngine.intToString(intParam1)+" type "
                                        +videoSession().typeName(intParam2));
                            }
                        } catch (Throwable err2) { }
                    } else if (engine.logLevel>=9) {
                        videoSession().log(9,"EVENT,ffplay video play stop2 line "+SipEngine.intToString(intParam1)+" type "+videoSession().typeName(intParam2)
                                +" but process is not alive anymore");
                    }
                }

                if (out!=null) { new AsyncTaskThread(engine,50,out); }
                if (err!=null) { new AsyncTaskThread(engine,50,err); }

                // Terminating and killing by the name "ffplay" and by the player file happen only
                // when none of the three viewer processes is tracked. There is a further 1 s wait
                // first unless any state is 5. While another viewer is tracked, its process is
                // left running.
                if (videoSession().process==null && engine.directPreviewProcess==null && engine.streamPreviewProcess==null) {
                    if (engine.directPreviewState!=5 && engine.streamPreviewState!=5 && videoSession().playbackState!=5) {
                        waitInterruptibly(1000L);
                    }
                    if (videoSession().process==null && engine.directPreviewProcess==null && engine.streamPreviewProcess==null) {
                        engine.terminateProcesses("ffplay");
                        engine.killProcesses("ffplay");
                        engine.terminateProcesses(videoSession().playerFile);
                        engine.killProcesses(videoSession().playerFile);
                    }
                }

                // Only remote playback has a temporary player file to delete.
                if (intParam2==2) {
                    VideoInterface session=videoSession();
                    String tempFile=session.playerFile;
                    if (tempFile.length()>=1) {
                        if (SipEngine.fileNameFromPath(tempFile).startsWith("mvideo_x")) { session.engine.deleteFile(tempFile); }
                    }
                }

                if (intParam2==5) engine.directPreviewState=6;
                else if (intParam2==6) engine.streamPreviewState=6;
                else videoSession().playbackState=6;

                if (engine.logLevel>=9) {
                    videoSession().log(9,"EVENT,ffplay video play stop2 done on line "+SipEngine.intToString(intParam1)+" type "
                            +videoSession().typeName(intParam2));
                }
                videoSession().logStopStatus();
            }
            break;

            case 37: // MATASK_FFMPEG_STDOUT
            {
                // Reads the recorder's stdout and logs each line at level 7. The reader is stored
                // in the session so stop tasks can detach it. The loop ends on EOF, cancel, engine
                // exit, a detached reader or a process that no longer runs.
                resolveSession(126);

                if (engine.isRunning(videoSession().recordProcess)) {
                    if (engine.logLevel >= 5)
                        videoSession().log(5,"EVENT,ffmpeg video start reading stdout on line: "+SipEngine.intToString(intParam1));

                    videoSession().recordOutputReader=new BufferedReader(new InputStreamReader(videoSession().recordProcess.getInputStream()));

                    try {
                        while(!cancelled && !engine.exiting && isAlive() && videoSession().recordOutputReader!=null && engine.isRunning(videoSession().recordProcess)) {
                            String line=videoSession().recordOutputReader.readLine();
                            if (line==null) break;
                            if (engine.logLevel >= 7)
                                videoSession().log(7,"EVENT, video ffmpeg: "+line);
                        }
                    } catch (Throwable err) {
                        if (engine!=null) {
                            engine.logException(3,"MAsyncTask ffmpeg stdout",err);
                        }
                    }

                    // A reader still attached after the loop is handed to a task 50 closer.
                    if (videoSession().recordOutputReader!=null) {
                        new AsyncTaskThread(engine,50,videoSession().recordOutputReader);
                        videoSession().recordOutputReader=null;
                    }

                    // If output ends while the recorder is still marked running with a process,
                    // task 33 is started to stop and clean it up. The same happens when the
                    // process was not running as this task began.
                    if (videoSession().getOrCreateVideoState().recordState==2 && videoSession().recordProcess!=null) {
                        if (engine.logLevel>=5) videoSession().log(5,"EVENT,stop ffmpeg video on stdout close "+SipEngine.intToString(videoSession().getOrCreateVideoState().recordState));
                        new AsyncTaskThread(engine,33,intParam1,intParam2,payload);
                    }
                    break;
                }
                if (videoSession().getOrCreateVideoState().recordState==2 && videoSession().recordProcess!=null) {
                    if (engine.logLevel>=5) videoSession().log(5,"EVENT,stop ffmpeg video on stdout "+SipEngine.intToString(videoSession().getOrCreateVideoState().recordState));
                    new AsyncTaskThread(engine,33,intParam1,intParam2,payload);
                }
            }
            break;

            case 38: // MATASK_FFMPEG_STDERR
            {
                resolveSession(127);

                // Same reading for stderr. This task closes and clears its own reader and never
                // starts a stop.
                if (engine.isRunning(videoSession().recordProcess)) {
                    if (engine.logLevel >= 5)
                        videoSession().log(5,"EVENT,ffmpeg video start reading stde on line: "+SipEngine.intToString(intParam1));

                    videoSession().recordErrorReader=new BufferedReader(new InputStreamReader(videoSession().recordProcess.getErrorStream()));

                    try {
                        while(!cancelled && !engine.exiting && isAlive() && videoSession().recordErrorReader!=null && engine.isRunning(videoSession().recordProcess)) {
                            String line=videoSession().recordErrorReader.readLine();
                            if (line==null)
                                break;
                            if (engine.logLevel >= 7)
                                videoSession().log(7,"EVENT,video ffmpege: "+line);
                        }
                    } catch (Throwable err) {
                        if (engine!=null) {
                            engine.logException(3,"MAsyncTask ffmpeg stde",err);
                        }
                    }

                    if (videoSession().recordErrorReader!=null) {
                        try {
                            videoSession().recordErrorReader.close();
                        } catch (Throwable err) {
                        }
                        videoSession().recordErrorReader=null;
                    }
                }
            }
            break;

            case 39: // MATASK_FFPLAY_STDOUT
            {
                resolveSession(128);

                // The process to watch depends on the viewer type in intParam2: the direct or
                // stream preview on the engine, or the session's playback process.
                Process process;
                if (intParam2==5) process=engine.directPreviewProcess;
                else if (intParam2==6) process=engine.streamPreviewProcess;
                else process=videoSession().process;

                if (engine.isRunning(process)) {
                    if (engine.logLevel >= 7)
                        videoSession().log(7,"EVENT,ffplay video start reading stdout on line: "+SipEngine.intToString(intParam1)+" type: "+videoSession().typeName(intParam2));

                    // The reader is published in the type's field so stop tasks can detach it.
                    // Each pass reads both the process and reader fields again, so clearing either
                    // one ends the loop before the next readLine.
                    BufferedReader reader=new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        if (intParam2==5) engine.directPreviewOut=reader;
                        else if (intParam2==6) engine.streamPreviewOut=reader;
                        else videoSession().outputReader=reader;

                        while(!cancelled && !engine.exiting && isAlive()) {
                            Process current;
                            if (intParam2==5) {
                                current=engine.directPreviewProcess;
                                reader=engine.directPreviewOut;
                            } else if (intParam2==6) {
                                current=engine.streamPreviewProcess;
                                reader=engine.streamPreviewOut;
                            } else {
                                current=videoSession().process;
                                reader=videoSession().outputReader;
                            }
                            if (reader==null || !engine.isRunning(current)) {
                                break;
                            }
                            String line=reader.readLine();
                            if (line==null)
                                break;
                            if (engine.logLevel >= 7)
                                videoSession().log(7,"EVENT,video ffplay ("+videoSession().typeName(intParam2)+"): "+line);
                        }

                    } catch (Throwable err) {
                        if (engine!=null) {
                            engine.logException(3,"MAsyncTask ffplay stdout",err);
                        }
                    }

                    // After the loop the reader is closed and its field cleared. If the viewer is
                    // still marked running with a process, task 35 is started to stop it; the same
                    // happens when the process was already gone at the start.
                    if (reader!=null) {
                        try { reader.close(); } catch (Throwable err) { }
                    }
                    int state;
                    Process current;
                    if (intParam2==5) {
                        engine.directPreviewOut=null;
                        state=engine.directPreviewState; current=engine.directPreviewProcess;
                    } else if (intParam2==6) {
                        engine.streamPreviewOut=null;
                        state=engine.streamPreviewState; current=engine.streamPreviewProcess;
                    } else {
                        videoSession().outputReader=null;
                        state=videoSession().playbackState; current=videoSession().process;
                    }
                    if (state==2 && current!=null) {
                        if (engine.logLevel>=5) videoSession().log(5,"EVENT,stop ffplay video on stdout close "+SipEngine.intToString(state));
                        new AsyncTaskThread(engine,35,intParam1,intParam2,payload);
                    }
                    break;
                }
                if (process!=null) {
                    int state;
                    if (intParam2==5) {
                        state=engine.directPreviewState;
                    } else if (intParam2==6) {
                        state=engine.streamPreviewState;
                    } else {
                        state=videoSession().playbackState;
                    }
                    if (state==2) {
                        if (engine.logLevel>=5) videoSession().log(5,"EVENT,stop ffplay video on stdout "+SipEngine.intToString(state));
                        new AsyncTaskThread(engine,35,intParam1,intParam2,payload);
                    }
                }
            }
            break;

            case 40: // MATASK_FFPLAY_STDERR
            {
                resolveSession(129);

                Process process;
                if (intParam2==5) process=engine.directPreviewProcess;
                else if (intParam2==6) process=engine.streamPreviewProcess;
                else process=videoSession().process;

                // Counterpart for stderr. It closes its reader and clears the field, but never
                // starts a stop.
                if (engine.isRunning(process)) {
                    if (engine.logLevel >= 5)
                        videoSession().log(5,"EVENT,ffplay video start reading stde on line: "+SipEngine.intToString(intParam1)+" type: "+videoSession().typeName(intParam2));

                    BufferedReader reader=new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    try {
                        if (intParam2==5) engine.directPreviewErr=reader;
                        else if (intParam2==6) engine.streamPreviewErr=reader;
                        else videoSession().errorReader=reader;

                        while(!cancelled && !engine.exiting && isAlive()) {
                            Process current;
                            if (intParam2==5) {
                                current=engine.directPreviewProcess;
                                reader=engine.directPreviewErr;
                            } else if (intParam2==6) {
                                current=engine.streamPreviewProcess;
                                reader=engine.streamPreviewErr;
                            } else {
                                current=videoSession().process;
                                reader=videoSession().errorReader;
                            }
                            if (reader==null || !engine.isRunning(current)) {
                                break;
                            }
                            String line=reader.readLine();
                            if (line==null)
                                break;
                            if (engine.logLevel >= 7)
                                videoSession().log(7,"EVENT,video ffplay ("+videoSession().typeName(intParam2)+"_e): "+line);
                        }

                    } catch (Throwable err) {
                        if (engine!=null) {
                            engine.logException(3,"MAsyncTask ffplay stde",err);
                        }
                    }

                    if (reader!=null) {
                        try { reader.close(); } catch (Throwable err) { }
                        if (intParam2==5) {
                            engine.directPreviewErr=null;
                        } else if (intParam2==6) {
                            engine.streamPreviewErr=null;
                        } else {
                            videoSession().errorReader=null;
                        }
                    }
                }
            }
            break;

            case 41: // MATASK_GETVIDEODEVICES
                engine.listVideoDevices();
                break;

            case 42: // MATASK_CHCECKFFMPEGBIN
            case 53: // MATASK_CHCECKFFMPEGBINX
            {
                // When engine.ffmpegCheckLock exists, checks run one at a time under it. intParam1
                // above 0 passes false as the first argument, and otherwise true is passed.
                Object monitor=engine.ffmpegCheckLock;
                if (monitor!=null) {
                    synchronized (monitor) {
                        if (intParam1>0) { engine.checkFfmpegBinary(false,false); } else { engine.checkFfmpegBinary(true,false); }
                    }
                    break;
                }
                if (intParam1>0) {
                    engine.checkFfmpegBinary(false,false);
                    break;
                }
                engine.checkFfmpegBinary(true,false);
            }
            break;

            case 43: // MATASK_TEST
                // Load test: places 10 calls to testivr3 300 ms apart, waits 12 s, then hangs up
                // all calls three times, 100 ms apart.
                for (int n=0;n<10;n++) {
                    engine.log(3,"EVENT, starting call "+SipEngine.intToString(n),false);
                    engine.userAgent.call(-1,"testivr3",-1,2,2,"");
                    Thread.sleep(300L);
                }
                Thread.sleep(12000L);
                for (;i<3;i++) {
                    engine.userAgent.hangupAll();
                    Thread.sleep(100L);
                }
                break;

            case 44: // MATASK_MAINLOGICPREINIT
            {
                CallManager callManager=engine.callManager;
                if (callManager!=null) {
                    callManager.preInit();
                }
            }
            break;

            case 45: // MATASK_DNSLOOKUP_G
            {
                String host=stringParam1;
                if (host!=null && host.length()>=1) {
                    // The cached address is read before the lookup so a change can be detected
                    // afterwards.
                    String s=engine.cachedAddress(stringParam1); //backup old ip
                    String ls=engine.resolveServer(intParam1,stringParam1,SipEngine.dnsLookupFlags(stringParam2),true);
                    if (ls!=null) { resultText=ls; }

                    // The host is removed from pendingServerLookups by replacing ",host," with
                    // ",", which keeps the separators of neighbouring entries.
                    engine.pendingServerLookups=engine.replaceText(engine.pendingServerLookups,","+stringParam1+",",",",true);

                    // Only an answer that is an IP address is recorded in resolvedServers. The
                    // restart logic runs only if an old cached address existed and differs, the
                    // server is in use, and the engine is neither exiting nor shutting down.
                    if (ls!=null && ls.length()>1 && engine.isIpAddress(ls)) {
                        engine.resolvedServers=engine.resolvedServers+stringParam1+",";

                        if (s!=null && s.length()>0 && !s.equals(ls) && engine.isServerInUse(stringParam1,false) && !engine.exiting && !engine.shuttingDown) {
                            if (engine.callManager!=null) {
                                if (engine.logLevel >= 2)
                                    engine.log(2,"EVENT,server address changed for "+stringParam1+" from "+s+" to "+ls,false);

                                engine.updateServerAddress(-1,stringParam1,ls,"",-1);

                                // The restart count and the time since the last restart are taken
                                // before they are updated; 9999999 ms stands in when no restart
                                // has happened yet. Example for the throttle below: after 2
                                // restarts, a third needs more than 60000*8 = 480000 ms, 8
                                // minutes; after 3 restarts it needs 27 minutes.
                                long oldRestartCount=engine.restartCount;
                                long sinceRestart=engine.lastRestartTime!=0L ? SipEngine.nowMillis()-engine.lastRestartTime : 9999999L;
                                engine.restartCount+=1L;
                                engine.lastRestartTime=SipEngine.nowMillis();

                                // The new address is applied and connections are reset whether or
                                // not a full restart follows. restartMode 6 and the static
                                // serverAddressChanged flag are set either way.
                                engine.resetConnections();
                                SipEngine.serverAddressChanged=true;
                                engine.restartMode=6;

                                // No restart happens while configuration is incomplete
                                // (configState below 2), during a call, or within 4 s of a call
                                // start. The test that the difference is not negative ignores a
                                // clock that moved backwards.
                                if (engine.configState<2 || (engine.isInCall() || engine.lastCallStart!=0L && SipEngine.nowMillis()-engine.lastCallStart<4000L
                                        && SipEngine.nowMillis()-engine.lastCallStart>=0L)) {
                                    break;
                                }
                                // A restart is considered only for an account that is registered
                                // or registering. A registration in progress is waited for, up to
                                // 10 s in 100 ms steps.
                                if (!engine.registered && !engine.registering) {
                                    break;
                                }
                                if (engine.registering) {
                                    for (;i<100 && engine.registering && !cancelled && !engine.shuttingDown && isAlive();i++) {
                                        Thread.sleep(100L);
                                    }
                                }
                                // After that wait, the call start, cancel and shutdown are checked
                                // again.
                                if (engine.lastCallStart!=0L && SipEngine.nowMillis()-engine.lastCallStart<4000L && SipEngine.nowMillis()-engine.lastCallStart>=0L
                                        || (cancelled || !isAlive() || engine.exiting || engine.shuttingDown)) {
                                    break;
                                }
                                // restarts are throttled by the cube of the restart count in minutes
                                if (engine.callManager!=null && engine.restartOnAddressChange && !engine.isInCall() && (oldRestartCount<1L || sinceRestart>60000L*oldRestartCount*oldRestartCount*oldRestartCount)) {
                                    if (engine.logLevel >= 2)
                                        engine.log(2,"EVENT,restart sipstack on server address change",false);
                                    engine.callManager.restart(1,true);
                                }
                            }
                        }
                    }
                    break;
                }
                engine.log(5,"EVENT,async task no dns lookup parameter g",false);
            }
            break;

            case 46: // MATASK_DELAYEDSTARTUPTASKS
            {
                // Without port knocking configured the delay is 2500 ms, and with it 100 ms; below
                // license level 4 it is always 100 ms. Everything below runs only if the wait
                // completes without cancel, shutdown or a pending lock.
                int delay=SipEngine.portKnockA<=0 && SipEngine.portKnockB<=0 ? 2500 : 100;
                if (waitInterruptibly(SipEngine.licenseLevel<4 ? 100 : delay)) {
                    result=1;
                    if (SipEngine.licenseLevel<4) {
                        engine.log(5,"EVENT, lccccc trigger txr",false);
                    }
                    // After triggerLicense, a shown license dialog leaves its outcome in
                    // licenseResult, which is turned into a message. Codes not listed here show
                    // nothing.
                    engine.triggerLicense(1,false);
                    if (engine.licenseDialog>0) {
                        int code=engine.licenseResult;
                        if (code>0) {
                            if (code==1) {
                                int mode=SipEngine.licenseMode;
                                if (mode<1) {
                                    engine.showMessage(2,"Switched to demo mode on user abort");
                                } else if (mode==1) {
                                    engine.showMessage(2,"Only basic features on user abort");
                                } else {
                                    engine.showMessage(2,"License required");
                                }
                            } else if (code==2) {
                                String invalid="INVALID".toLowerCase();
                                engine.showMessage(2,"Key is "+invalid+" or rejected");
                            } else if (code==3) {
                                engine.showMessage(2,"The Key have been set");
                            } else if (code==4) {
                                engine.showMessage(2,"License activated successfully");
                            } else if (code==9) {
                                engine.showMessage(2,"INVALID".toLowerCase()+" Key");
                            } else if (code==10) {
                                engine.showMessage(2,"Key rejected");
                            } else if (code==11) {
                                engine.showMessage(2,"The Key is already used elsewhere");
                            } else if (code==12) {
                                engine.showMessage(2,"Key usage exceeeded");
                            }
                        }
                    }

                    // startupTasksDone is set before port knocking and the API calls run.
                    engine.startupTasksDone=true;

                    int knockState=0;
                    // Knock A opens a PortKnocker in mode 14, on 5454 when knock B is also set and
                    // otherwise with 0. It builds a message from the current time, a key from
                    // engine.decrypt and the time again, and sends it to port 59998 on three
                    // hosts: two names under serviceDomain and one from engine.decrypt. Hosts that
                    // do not resolve to an IP are logged and skipped, and the open result becomes
                    // knockState.
                    if (SipEngine.portKnockA>0) {
                        if (engine.logLevel>=5) engine.log(5,"EVENT,(portknock) init portknock A "+SipEngine.intToString(SipEngine.portKnockType)+"/"+SipEngine.intToString(SipEngine.portKnockA)+"/"+SipEngine.intToString(SipEngine.portKnockB),false);
                        engine.portKnocker=new PortKnocker(engine);
                        PortKnocker knocker=engine.portKnocker;
                        knocker.mode=14;
                        int openResult=knocker.open(SipEngine.portKnockB>0 ? 5454 : 0);
                        String key=engine.decrypt("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
                        String message=SipEngine.longToString(SipEngine.nowMillis())+key+SipEngine.longToString(SipEngine.nowMillis());
                        String host="";
                        for (;i<3;i++) {
                            if (i==0) host="host."+engine.serviceDomain;
                            else if (i==1) host="www."+engine.serviceDomain;
                            else if (i==2) host=engine.decrypt("encrypted__5__FFsIF14MVhhDDg==");
                            String ip=engine.resolveAddress(85587,host,false,false);
                            if (engine.isIpAddress(ip)) {
                                if (engine.logLevel>=5) engine.log(5,"EVENT,(portknock) send portknock to "+SipEngine.intToString(i)+" / "+host+" / "+ip,false);
                                engine.portKnocker.send(59998,ip,message);
                            } else {
                                if (engine.logLevel>=5) engine.log(5,"WARNING,(portknock) send portknock failed to "+SipEngine.intToString(i)+" / "+host+" / "+ip,false);
                            }
                        }
                        knockState=openResult;
                    }

                    // Knock B opens a new PortKnocker on 5454 and replaces engine.portKnocker,
                    // unless knock A's open returned 7 or more.
                    if (SipEngine.portKnockB>0 && knockState<7) {
                        if (engine.logLevel>=5) engine.log(5,"EVENT,(portknock) init portknock B "+SipEngine.intToString(SipEngine.portKnockType)+"/"+SipEngine.intToString(SipEngine.portKnockA)+"/"+SipEngine.intToString(SipEngine.portKnockB),false);
                        engine.portKnocker=new PortKnocker(engine);
                        PortKnocker knocker=engine.portKnocker;
                        knocker.mode=14;
                        knocker.open(5454);
                    }

                    // Any knock is followed by a 2.4 s pause before the API calls. Those calls run
                    // only while apiCallsDone is below 1.
                    if (SipEngine.portKnockA>0 || SipEngine.portKnockB>0) {
                        waitInterruptibly(2400L);
                    }

                    if (engine.apiCallsDone<1) {
                        CallManager callManager=engine.callManager;
                        if (callManager!=null) {
                            callManager.runApiCalls();
                        }
                    }

                    // Six fixed stderr log file names are deleted if present, and result becomes 2
                    // when any of them existed.
                    if (engine.fileExists("webphone_ns_lin64.bin.stderr.log")) {
                        engine.deleteFile("webphone_ns_lin64.bin.stderr.log");
                        result=2;
                    }
                    if (engine.fileExists("webphone_lin64.bin.stderr.log")) {
                        engine.deleteFile("webphone_lin64.bin.stderr.log");
                        result=2;
                    }
                    if (engine.fileExists("webphone_ns_lin32.bin.stderr.log")) {
                        engine.deleteFile("webphone_ns_lin32.bin.stderr.log");
                        result=2;
                    }
                    if (engine.fileExists("webphone_lin32.bin.stderr.log")) {
                        engine.deleteFile("webphone_lin32.bin.stderr.log");
                        result=2;
                    }
                    if (engine.fileExists("webphone_ns_lin.bin.stderr.log")) {
                        engine.deleteFile("webphone_ns_lin.bin.stderr.log");
                        result=2;
                    }
                    if (engine.fileExists("webphone_lin.bin.stderr.log")) {
                        engine.deleteFile("webphone_lin.bin.stderr.log");
                        result=2;
                    }
                    // Without knock B the knocker is closed after 4 s; with knock B it stays open.
                    if (engine.portKnocker!=null && SipEngine.portKnockB<1) {
                        waitInterruptibly(4000L);
                        PortKnocker knocker=engine.portKnocker;
                        if (knocker!=null) {
                            knocker.close();
                            engine.portKnocker=null;
                        }
                    }
                }
            }
            break;

            // The close runs on this task's own thread, so the task that handed the reader over
            // does not block when close waits for a readLine in progress.
            case 50: // MATASK_STOPBUFFEREDREADER
                if (payload!=null) {
                    try {
                        ((BufferedReader) payload).close();
                    } catch (Throwable err) { }
                    payload=null;
                }
                break;

            case 51: // MATASK_PROCESSDESTROY
            {
                Process process=(Process) payload;
                payload=null;

                // The process is destroyed with false as the second argument, while the forced
                // paths elsewhere pass true.
                if (process==null) { break; }
                engine.destroyProcess(process,false);
            }
            break;

            case 52: // MATASK_PROCESSDESTROY2
            {
                Process process=(Process) payload;
                payload=null;

                // A process that is not the engine's watched one gets 5 s to exit. It is then
                // killed by the names in stringParam1 and stringParam2 and destroyed with true.
                // watchedProcess is cleared if it is this process.
                if (process!=null) {
                    try {
                        if (engine.watchedProcess!=process && engine.isRunning(process)) {
                            waitInterruptibly(5000L);

                            if (engine.watchedProcess!=process && engine.isRunning(process)) {
                                if (engine.logLevel >= 9)
                                    engine.log(9,"EVENT,force terminate process "+stringParam1,false);
                                if (stringParam1.length()>0) {
                                    engine.killProcesses(stringParam1); //kill process if it is still alive
                                }
                                if (stringParam2.length()>0) {
                                    engine.killProcesses(stringParam2); //kill process if it is still alive
                                }
                                engine.destroyProcess(process,true);
                            }
                        }
                    } catch (Throwable err2) { }
                    if (engine.watchedProcess==process) { engine.watchedProcess=null; }
                }
            }
            break;

            case 55: // MATASK_HTTPREQ_SCURL
            {
                String ent=engine.httpRequest(stringParam1,stringParam2);
                if (ent.length()<1) { ent = "ERROR: no answers"; }
                resultText=ent;

                if (engine.logLevel >= 5)
                    engine.log(5,"EVENT,http scurl api req answer is ".concat(ent),false);
            }
            break;

            case 56: // MATASK_TCP_CONNECT
            {
                Socket socket=null;
                String host=stringParam1;
                int port=intParam1;
                String addr=stringParam2;
                int localPort=intParam2;
                // A negative local port is treated as 0, meaning any port. i becomes 1 below when
                // a local address is given and resolves.
                if (localPort<0) { localPort=0; }

                InetAddress ia;
                try {
                    // "local" uses the engine's local address, "bind" uses engine.bindAddress, and
                    // any other text is resolved as an address. An empty string selects the
                    // wildcard address.
                    if (addr.length()>0) {
                        if (addr.equals("local")) {
                            ia=engine.localInetAddress();
                        } else if (addr.equals("bind")) {
                            String bindAddress=engine.bindAddress;
                            try {
                                ia=engine.toInetAddress(31,bindAddress);
                            } catch (Throwable err2) {
                                engine.logError(3,"IpToInet",err2);
                                ia=null;
                            }
                        } else {
                            try {
                                ia=engine.toInetAddress(31,addr);
                            } catch (Throwable err2) {
                                engine.logError(3,"IpToInet",err2);
                                ia=null;
                            }
                        }
                        if (ia!=null) {
                            i=1;
                        }
                    } else {
                        ia=new InetSocketAddress(0).getAddress(); //portnumber ignored. wildcard address
                    }
                } catch (Throwable err2) {
                    ia=null;
                }

                try
                {
                    // A plain connect is used when neither a local port nor a resolved local
                    // address applies; otherwise the socket binds to that address and port. A
                    // failed bound attempt is retried once unbound. Example: "bind" with localPort
                    // 0 binds the resolved bind address with any free port, and falls back to a
                    // plain connect if that throws.
                    if (localPort<=0 && i==0) {
                        socket=new Socket(host,port);
                    } else {
                        socket=new Socket(host,port,ia,localPort);
                    }
                } catch (Throwable err2) {
                }

                if (socket==null && (localPort>0 || i!=0)) {
                    try
                    {
                        socket=new Socket(host,port);
                    } catch (Throwable err2) { }
                }

                // A connected socket and its formatted target are published on the engine, and
                // result becomes 1. On failure result stays 0 and nothing is published.
                if (socket!=null) {
                    engine.tcpSocket=socket;
                    engine.tcpTarget=engine.formatAddress(port,host);
                    result=1;

                    if (engine.logLevel>=5)
                        engine.log(5,"EVENT,tcp async connected to "+engine.tcpTarget+" from "+SipEngine.intToString(localPort),false);
                }
            }
            break;

            case 57: // MATASK_PLAYTONE
                engine.playTone(intParam1,intParam2,null);
                break;

            case 58: // MATASK_PLAYBEEP
                engine.playBeep(intParam1);
                break;

            case 59: // MATASK_SWITCHLINEONDISC
                // After 1 s, a line switch is considered only if the last disconnect was at least
                // 6 s ago and the last switch at least 3 s ago. A time of 0 (never), or a clock
                // that went backwards, counts as elapsed.
                if (waitInterruptibly(1000L)) {
                    if (engine.callManager!=null && (engine.lastDisconnectTime==0L || SipEngine.nowMillis()-engine.lastDisconnectTime>=6000L || SipEngine.nowMillis()-engine.lastDisconnectTime<0L)
                            && (engine.lastLineSwitchTime==0L || SipEngine.nowMillis()-engine.lastLineSwitchTime>=3000L || SipEngine.nowMillis()-engine.lastLineSwitchTime<0L)) {
                        int last=engine.userAgent.selectedLine;
                        SipEndpoint lastEndpoint;
                        if (last>0) {
                            lastEndpoint=engine.callManager.getEndpoint(last,true);
                        } else {
                            lastEndpoint=null;
                        }
                        // switch only when the last line is gone or not in an active state
                        if ((lastEndpoint!=null && (lastEndpoint.state<7 || lastEndpoint.state>=15) ? null : lastEndpoint)==null) {
                            // The pending line is used only if its endpoint is in states 7 to 14;
                            // otherwise the first active endpoint is taken.
                            int pending=engine.userAgent.pendingLine;
                            SipEndpoint pendingEndpoint;
                            if (pending>0) {
                                pendingEndpoint=engine.callManager.getEndpoint(pending,true);
                            } else {
                                pendingEndpoint=null;
                            }
                            SipEndpoint vep=null;
                            if (pendingEndpoint==null || pendingEndpoint.state>=7 && pendingEndpoint.state<15) {
                                vep=pendingEndpoint;
                            }
                            if (vep==null) {
                                vep=engine.callManager.firstActiveEndpoint();
                            }
                            if (vep!=null) {
                                // The switch goes only to a positive line different from the
                                // selected one. Event 395 announces it, the pending line is
                                // cleared and the call manager selects the new line.
                                int lineid=vep.counter;
                                if (lineid>0 && lineid!=last) {
                                    if (engine.logLevel >= 5)
                                        engine.log(5,"EVENT,auto line switch after disc from "+SipEngine.intToString(last)+" to "+SipEngine.intToString(lineid)+" ("+SipEngine.intToString(pending)+")",false);

                                    engine.notifyEvent(395,"LINE,"+SipEngine.intToString(lineid));

                                    engine.userAgent.pendingLine=-1;
                                    engine.userAgent.selectedLine=lineid;
                                    engine.callManager.selectLine(lineid);
                                }
                            }
                        }
                    }
                }
                break;

            case 60: // MATASK_CHECKGEO_GPS
                engine.checkGeoGps(intParam1,true);
                break;

            // Codes without a case, such as 1 and 20, only log their start and finish.
            default:
                break;
        }

        // For task 29 the file text in stringParam1 is left out of the finish line.
        if (engine!=null && engine.logLevel>=5) {
            if (taskType==29) {
                engine.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+SipEngine.longToString(SipEngine.nowMillis()-startTime)+" msec with "+SipEngine.intToString(result)+" "+resultText+" (pb: "+SipEngine.boolToString(playback)+" pi2: "+SipEngine.intToString(intParam1)+" pi1: "+SipEngine.intToString(intParam1)+" p1: "+stringParam2+")",false);
            } else {
                engine.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+SipEngine.longToString(SipEngine.nowMillis()-startTime)+" msec with "+SipEngine.intToString(result)+" "+resultText+" (pb: "+SipEngine.boolToString(playback)+" pi1: "+SipEngine.intToString(intParam1)+" pi2: "+SipEngine.intToString(intParam1)+" p1: "+stringParam1+" p2: "+stringParam2+")",false);
            }
        }

    } catch (final Throwable err)
    {
        // Errors from any task end here. If even logging fails, the method returns and skips the
        // wake below.
        try {
            if (engine!=null) { engine.logError(2,"MAsyncTask",err); }
        } catch (Throwable err2) {
            return;
        }
    }
    try
    {
        // Runs after the task or its error. It also marks the task cancelled, so a later
        // waitInterruptibly on this object returns false.
        wakeWaiters();
    } catch (Throwable err) {}
    }
}
