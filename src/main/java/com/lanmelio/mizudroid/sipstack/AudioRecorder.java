package com.lanmelio.mizudroid.sipstack;

import android.media.AudioRecord;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import com.lanmelio.mizudroid.ilbcpack.IlbcCodec;
import com.lanmelio.mizudroid.opuspack.OpusCodec;
import org.xiph.speex.SpeexEncoder;

/**
 * Thread that records microphone audio and sends it to one or more endpoints, directly or through
 * a send queue.
 */
public final class AudioRecorder extends Thread
{ // records microphone audio for the endpoints
    public static int uidback;
    public static int uid;
    public static int instanceCount;

    public boolean opened=false;
    public AudioRecord ar=null;
    public SipEndpoint endpoint=null;
    public List endpoints=null;

    public volatile boolean stop = false;

    public SpeexEncoder encoder = null;
    public SpeexEncoder encoderWide = null;
    public SpeexEncoder encoderUltra = null;

    public AudioSink2 handler=null;
    public OpusCodec opuscodec=null;
    public OpusCodec opuscodec1 =null;
    public OpusCodec opuscodec2 =null;
    public OpusCodec opuscodec3 =null;

    public gsmnative gsmcodec =null;
    public AudioSink ap=null;
    public g9main g729codec=null;
    public IlbcCodec ilbccodec=null;
    public int codec =0;
    public int streamCount =0;

    public String collected_dtmf ="";
    public String collecting_dtmf="";
    public Stage dtmf=null;
    public long dtmf_delay_start=0;

    public float format=8000.0f;
    public float format_out=8000.0f;
    public int channels=1;
    public SipEngine account=null;
    public int lastCodec=-101;
    public int speex_mode=1;
    public int packet_size=320;
    public int framesPerPacket=1;
    public int frameSize=80;
    public int frameBufferSize=240;
    public boolean refused=false;
    public int packetTime=20;
    public int packet_count=0;
    public boolean firststart=true;
    public boolean first_open=true;
    public int sendqueue_size=0;
    public byte[] sendBuffer=null;

    public long createdTime=0;
    public long lastCheckTime=0;
    public AccountConfig reporter=null;

    public boolean aec_isecho=false;
    public int aec_errcode=0;
    public boolean bFatalError=false;

    public float fmultiplier=1.0f;

    public boolean muted=false;
    public boolean firstdtmf=true;

    public byte[] encodeBuffer=null;

    public int account_id =0;

    public AudioSession as = null;

    public long lastts1=0;
    public long lastts2=0;
    public long lastts3=0;
    public long lastts4=0;
    public long lastts5=0;

    public boolean bRecording=false;
    public boolean aec_active=false;
    public int bufferskew=0;
    public boolean paused=false;

    public String currentdevicename="";
    public String owner="";
    public String priority="";
    public boolean terminated=false;
    public int attempt=0;
    public SipEndpoint collected_actep=null;

    public int aec_taskid=0;
    public int last_sendqueue_size=999;
    public int min_sendqueue_size=999;
    public volatile int aliveCount=0;
    public boolean logged=false;
    public long last_terminate=0;
    public int skipCount=0;
    public int sentCount=0;
    public long lastSendTime=0;

    public int streamvolume=0;
    public int alfabs_gsm_osszeg=0;
    public int alfabs_gsm_count=0;
    public int errorCount=0;
    public int readErrorCount=0;
    public int emptyReadCount=0;
    public long lastReadTime=0;
    public long lastErrorTime=0;

    public int bufferSize=640;
    public int maxBufferSize=3600;
    public int readSize=640;
    public byte[] recBuffer=null;
    public byte[] mixBuffer=null;
    public byte[] resampleBuffer=null;
    public byte[] outBuffer=null;

    public long openTime=0;
    public long idleTime=0;
    public long readStartTime=0;
    public long lastLogTime=0;
    public long lastVolumeTime=0;
    public long lastQueueCheckTime=0;
    public long lastRestartTime=0;
    public int restartCount=0;
    public long totalRead=0;
    public long totalSent=0;
    public long totalDropped=0;
    public int readCount=0;
    public int sendCount=0;

    public int encoderQueueMode=-1;
    public int externalQueueMode=-1; //-1: not decided yet, 0: send directly, 1: send through extqueue
    public boolean firstRead=true;
    public boolean firstSend=true;
    public int silenceCount=0;
    public int voiceCount=0;
    public long lastVoiceTime=0;
    public int dtmfCount=0;

    public final int bytesPerSample=2;
    public int intPos1=0;
    public int intPos2=0;
    public final byte[] intBuf1=new byte[4];
    public final byte[] intBuf2=new byte[4];
    public final byte[] intBuf3=new byte[4];

    public AudioQueue queue=null;
    public AudioQueue pre_encoder=null;
    public AudioQueue extqueue=null;

    public AudioRecorder(SipEndpoint ep)
    {
        super();

        account=ep.account;

        // Synchronized wrapper, because endpoints are added and removed from threads other than
        // this recorder.
        endpoints=Collections.synchronizedList(new LinkedList<>());
        assignEndpoint(ep);
        // reporter stays null unless assignEndpoint set an endpoint.
        if (endpoint!=null) reporter=endpoint.accountConfig;

        init();
    }

    public AudioRecorder(SipEngine ac)
    {
        super();
        account=ac;
        reporter=ac.accountConfig;
        endpoints=Collections.synchronizedList(new LinkedList<>());
        if (endpoint!=null) endpoint=null;

        init();
    }

    public final void init()
    {
        try
        {
            this.setName("AudioRecorder");

            opened=false;

            createdTime=(SystemClock.elapsedRealtime());
            lastCheckTime=(SystemClock.elapsedRealtime());
            SystemClock.elapsedRealtime();
            openTime=(SystemClock.elapsedRealtime());
            idleTime=0;

            channels =account.channels;
            account.recorderFailed=false;
            currentdevicename=account.audioDeviceName;

            codec = account.getPreferredCodec();
            // A forced codec overrides the preferred one only when the account supports it.
            if (account.forcedCodec!=-1 && account.isCodecSupported(account.forcedCodec)) codec = account.forcedCodec;

            account.recorderCount++;
            account_id =++uid;

            // uidback is seeded once with randomInt(0,7), then advances and wraps through 1 to 9,
            // e.g. 9 becomes 10 and wraps to 1.
            if (uidback==0) uidback=account.randomInt(0,7);
            uidback++; if (uidback>=10) uidback=1;

            log(5, "EVENT,new audiorecorder created (" + account.describe(this) + ")" );
            if (endpoint!=null)
            {
                account.recPriority=endpoint.recPriority;
            }
            return;
        }
        catch (Throwable t)
        {
            account.logError(3, "audiorecorder.ctor ", t);
        }
    }

    public final void terminate(SipEndpoint ep_partner)
    {
        // Every normal exit below resets last_terminate to 0, so this 60 s window only rejects a
        // call made while another terminate is still running or after one ended by exception; the
        // second comparison rejects a negative difference.
        if (last_terminate!=0 && SystemClock.elapsedRealtime()-last_terminate<60000 && (SystemClock.elapsedRealtime()-last_terminate>=0)) return;
        last_terminate=SystemClock.elapsedRealtime();

        {
           // The queues are shut down even when the recorder is kept open below; sendExternal
           // builds a new extqueue on demand.
           if (queue!=null)
           { try { queue.shutdown(); } catch (Throwable ignore){} queue=null;}

           if (pre_encoder!=null)
           { try { pre_encoder.shutdown(); } catch (Throwable ignore){} pre_encoder=null;}

           if (extqueue!=null)
           { try { extqueue.shutdown(); } catch (Throwable ignore){} extqueue=null;}
        }

        logidle();
        // Only close modes 3 and above can keep the recorder open for other endpoints.
        if (account.closeRecorderMode==3 || account.closeRecorderMode>3)
        {
            detachEndpoint(ep_partner);
            if (!bFatalError && !terminated && !stop && !account.exiting && !account.terminating)
            {
                //keep recording while another endpoint is still in a call
                boolean keepOpen=false;
                try
                {
                    Iterator iterator=endpoints.iterator();
                    while (iterator.hasNext())
                    {
                        SipEndpoint ep=(SipEndpoint) iterator.next();
                        // A call state from 10 up to but not including 15 counts as an active
                        // call; the endpoint being terminated never keeps the recorder open.
                        if (ep!=null && ep.callState<15 && ep.callState>=10 && ep!=ep_partner)
                        {
                            keepOpen=true;
                            break;
                        }
                    }
                }
                catch (Throwable t)
                {
                    account.logError(3, "audiorecorder.HasBestEp ", t);
                }

                if (keepOpen)
                {
                    log(5,"EVENT,not closing audio rec on terminate b");
                    // Cleared so the next terminate, for the last remaining call, is not rejected
                    // by the 60 s guard.
                    last_terminate=0;
                    return;
                }
            }
        }

        // Set before and after closestream, so stop is true once terminate returns.
        stop=true;
        closestream();
        stop=true;
        last_terminate=0;
    }

    public final boolean sendExternal(int len, byte[] data)
    {
        // Step marker put into the error log text to show how far the method got.
        int i=1; //step reached, reported on error
        try
        {
            // Empty packets are dropped unless sendEmptyPackets is 1 or more; null data is always
            // dropped. Both report success.
            if ((len<1 && account.sendEmptyPackets<1) || data==null) return true;

            if (account.terminating) return true;

            i=11;
            AudioQueue current=extqueue;
            i=4;
            if (current==null)
            {
                i=12;
                boolean useQueue=false;
                // The queue mode is decided once and cached: useSendQueue below 1 sends directly,
                // above 1 always queues, and exactly 1 queues only if 6 or more calls are active
                // at the first send.
                if (externalQueueMode!=0)
                {
                    if (externalQueueMode==1) useQueue=true;
                    else
                    {
                        int setting=account.useSendQueue;
                        if (setting<1) externalQueueMode=0;
                        else if (setting>1) { externalQueueMode=1; useQueue=true; }
                        else if (account.getActiveCallCount()>=6) { externalQueueMode=1; useQueue=true; }
                        else externalQueueMode=0;
                    }
                }

                if (!useQueue)
                {
                    i=122;
                    return sendRtpPacket(len,data);
                }

                i=3;
                // The field is assigned before start so later calls reuse this queue instead of
                // creating another.
                AudioQueue created=extqueue=new AudioQueue(null,this,4);
                i=31;
                created.start();
                i=4;
            }

            i=2;
            // Checked again because terminate can set extqueue to null from another thread.
            if (extqueue==null)
            {
                if (account.loglevel >=5) { log(5,"WARNING, no audio rec queue3"); }
                return false;
            }

            i=4;
            AudioPacket packet=new AudioPacket();
            i=41;
            packet.endpoint=endpoint;
            i=42;
            packet.length=len;
            i=43;
            // Copied into a fresh buffer with 64 spare bytes, so the caller may reuse data; e.g.
            // len 160 gives a 224-byte buffer.
            byte[] buf=packet.data=new byte[len+64];
            i=5;
            System.arraycopy(data,0,buf,0,len);
            i=6;
            extqueue.addData(packet);
            return true;
        }
        catch (Throwable t)
        {
            account.logError(3, androidx.concurrent.futures.a_2.s(i, "audioplayer.ARecord_SendeExtern (", ")"), t);
        }
        // Errors are logged but still reported as success.
        return true;
    }

}
