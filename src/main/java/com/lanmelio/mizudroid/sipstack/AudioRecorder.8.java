package com.lanmelio.mizudroid.sipstack;

import java.util.Iterator;
import java.util.List;

import com.lanmelio.mizudroid.opuspack.OpusCodec;
import org.xiph.speex.SpeexEncoder;

final public class AudioRecorder extends Thread
{
	public SipEndpoint endpoint = null;
    public List endpoints = null;


	public SpeexEncoder speexEncoder = null;
	public OpusCodec codecA = null;
	public OpusCodec opusCodec = null;
	public OpusCodec codecC = null;


	public OpusCodec codecD = null;
	public gsmnative gsmCodec = null;
	public AudioSink audioProcessor = null;

	public int codec2 = 0;
	public int counter = 0;
	public String dtmfDigits = "";
	public String inbandDtmfDigits = "";
	public Stage dtmfGenerator = null;
	public SipEngine engine = null;
	public int bufferMode = 1;
	public int endpointIndex = 0;

    public boolean busy = false;

	public int lastState = -1;

    public int bufferIndex = -1;
    public final int frameSize2;
    public int blockSize2;
    public final byte[] bufferA;
    public final byte[] bufferB;

	public AudioQueue passThroughEncoder;

    public final boolean queueFrame(int numBytesRead, byte[] readbuffer)
    {
        // Empty or null input is not an error: true means nothing was dropped. False is returned
        // only when there is no queue or something throws.
        if (numBytesRead < 1 || readbuffer==null) return true;
        // step marks the stage reached and is reported if something fails
        int step = 1;
        try
        {
            if (engine.shuttingDown) return true;
            step = 11;

            if (this.passThroughEncoder==null && engine.audioMode<1)
            {
                step = 12;
                return preprocess(numBytesRead, readbuffer);
            }

            if (this.passThroughEncoder==null && (engine.audioMode==1))
            {
                step = 12;
                // The audio path is read once and cached, so later frames keep the first path
                // seen.
                if (lastState < 0) lastState = engine.getAudioPath();
                // In mode 1, paths below 2 are processed inline and no queue is started.
                if (lastState < 2) return preprocess(numBytesRead, readbuffer);
            }
            step = 2;

            if (this.passThroughEncoder==null && engine.audioMode>0)
            {
                step = 3;
                // The queue is created once, on the first frame that needs it, and started before
                // any packet is added.
                passThroughEncoder = new AudioQueue(null, this, 2);
                step = 31;
                passThroughEncoder.start();
                step = 32;
            }

            if (passThroughEncoder==null)
            {
                if (engine.logLevel >= 5) log(5, "WARNING, no audio rec queue1");
                return false;
            }
            step = 4;

            AudioPacket packet = new AudioPacket();
            step = 41;
            packet.endpoint = endpoint;
            step = 42;
            packet.length = numBytesRead;
            step = 43;
            // Copy into a fresh array so the caller can reuse readbuffer. The array has 64 spare
            // bytes, while length keeps the real count: 320 bytes read gives a 384-byte array with
            // length 320.
            packet.data = new byte[numBytesRead + 64];
            step = 5;
            System.arraycopy(readbuffer, 0, packet.data, 0, numBytesRead);
            step = 6;

            passThroughEncoder.addData(packet);

        }
        catch(Throwable e)
        {
            // step shows which stage threw.
            engine.logWithException(3, "audioplayer.ARecord_PreprocessExtern ("+step+")",e);
            return false;
        }
        return true;
    }

	public final void closeRecorder()
	{
        SipEngine e=engine;
		try
		{
			log(5, "EVENT,audiorecorder close");


            // Clear the state before closing the line and codecs.
            busy = false;
            logReadInterval();

            endpoint = null;
			closeLine(false);

			if (codecA != null)
			{
				// Each codec is nulled after release, so a repeated close skips it.
				codecA.d(); codecA = null;
				e.audioActive = false;
			}
			if (opusCodec != null)
			{
				opusCodec.d(); opusCodec = null;
				e.audioActive = false;
			}
			if (codecD != null)
			{
				codecD.d(); codecD = null;
				e.audioActive = false;
			}
			if (codecC != null)
			{
				codecC.d(); codecC = null;
				e.audioActive = false;
			}
		}
		catch(Throwable ex)
		{
            e.logWithException(2, "audiorecorder.Close", ex);
		}
	}

	// --------------------- Remove ----------------------
	public final void removeEndpoint(SipEndpoint ep)
	{
		assignToBestEp(ep);

		if (ep != null)
		{
			try
			{
                for (Iterator it = endpoints.iterator(); it.hasNext(); )
				{
					SipEndpoint item = (SipEndpoint)it.next();
					// Matches by reference, and removes every copy of ep from the list.
					if (item == ep)
					{
						log(5, "EVENT,terminate audio recording for ep " + ep.callId3); 
						it.remove();
					}
				}
			}
			catch(Throwable e)
			{ 
				engine.logWithException(3, "audiorecorder.RemoveEp ", e); 
			}    		

			if (endpoint == ep)
			{
				log(5, "EVENT,terminate audio recording for ep " + ep.callId3); 

				endpoint = null;
			}
		}

		// Only reassign when the current endpoint was cleared and the engine is not shutting down.
		if (endpoint == null && engine != null && !engine.shuttingDown)
		{
			assignToBestEp(ep);
		}
	}

}
