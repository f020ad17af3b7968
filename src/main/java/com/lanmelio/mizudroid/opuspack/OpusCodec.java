/*
 * Wraps one Opus encoder or decoder and configures it from settings and callbacks on a SipEngine.
 * init must run first: it derives sample rate, bitrate, bandwidth mode, complexity and expected
 * loss from the codec number, network quality, hardware class and engine overrides, then builds
 * either an encoder or a decoder and sets initialized. encode and decode check that the matching
 * side exists before passing buffers to it, and report any Throwable through ErrorReporter. decode
 * also remembers the last normal frame length for FEC, counts runs of all-zero output, and writes
 * reopen hints back to the engine through saveSetting. destroy drops both codec objects and clears
 * initialized.
 */
package com.lanmelio.mizudroid.opuspack;

import com.lanmelio.jvoip.ErrorReporter;
import com.lanmelio.jvoip.TextJoiner;
import com.lanmelio.mizudroid.sipstack.SipEngine;

public final class OpusCodec
{
	/**
	 * Chooses which side init builds; encode rejects calls when false and decode rejects calls
	 * when true.
	 */
	public boolean isEncoder=true;
	public int sampleRate=16000;
	public int channels=1;
	public int complexity=9;
	/**
	 * Bandwidth mode in the numbering sampleRateFromMode reads; init sets 3 to 7 from the codec
	 * number, or 2 when the engine's limit mode is at least 1.
	 */
	public int bandwidth=2;
	/**
	 * Target bitrate in kbps; a value of 0 or less leaves the encoder's own bitrate untouched.
	 */
	public int bitrateKbps=20;
	public int packetLoss=1;
	/**
	 * Byte count of the last normal decode of at least 320 bytes; FEC requests half of it in
	 * samples, and while it is 0 FEC is skipped.
	 */
	public int lastDecodedLength=0;
	/**
	 * Number of consecutive all-zero decodes; it becomes -1 once a good packet arrives while it is
	 * 0, and from then on no counting happens.
	 */
	public int streak=0;
	/**
	 * Sample rate suggested for reopening audio once a bad run reaches its limit; 0 again after
	 * any good packet.
	 */
	public int reopenRate=0;
	public SipEngine module=null;
	/**
	 * False when the last decoded output contained only zero bytes.
	 */
	public boolean goodPacket=true;

	public OpusEncoder encoder=null;
	public OpusDecoder decoder=null;
	public boolean initialized = false;


	/**
	 * Maps bandwidth modes 3 to 7 to 8, 12, 16, 24 and 48 kHz; any other mode gives 0, which
	 * callers treat as an unknown rate.
	 */
	public static int sampleRateFromMode (int newtype )
	{		
		switch(newtype)
		{
		case 3:
			return 8000;
		case 4:
			return 12000;
		case 5:
			return 16000;
		case 6:
			return 24000;
		case 7:
			return 48000;
		default:
			return 0;
		}
	}
	


	public final int encode (final byte[] inbuff, int insize, final byte[] outbuff )
	{
	    int ret=0;
	    try {
	        if(!initialized || encoder==null)
	        {
	            module.log(3, "ERROR,opus using unitialized codec  on encode", false);
	            return ret;
	        }
	        else if(!isEncoder)
	        {
	            module.log(3, "ERROR,opus using encoder on decoder codec", false);
	            return ret;
	        }
	        else if(inbuff==null || insize<1)
	        {
	            module.log(3, "ERROR,opus using encoder with no in buffer", false);
	            return ret;
	            
	        }
	        else if(outbuff==null)
	        {
	            module.log(3, "ERROR,opus using encoder with no out buffer", false);
	            return ret;
	            
	        }

            // The input is 16-bit PCM, so the byte count is halved into samples: 640 bytes become
            // 320.
            ret = encoder.encode(inbuff, insize/2, outbuff);
	    
		    // Results of 0 to 2 bytes, and negative codes, come back as 0; the log entry is a
		    // warning only when neither DTX nor VBR is enabled, and an event otherwise.
		    if(ret<3)
		    {
			    if( module.logLevel>6 )
			    {
				    if( module.useOpusDtx<1 && module.useOpusVbr<1 )
					    module.log(6, "WARNING,opus encoded lenth is " + Integer.toString(ret), false);
				    else
					    module.log(6, "EVENT,opus encoded lenth is " + Integer.toString(ret), false);
			    }
			    return 0;
		    }
		
	        return ret;
        } catch(final Throwable e) {
            // Any failure is reported with the input size and yields 0 instead of propagating.
            ErrorReporter.report(insize, new StringBuilder("opusencodeN "), module, 3, e);
            return 0;
        }
	}


	/**
     * Decodes one Opus packet into 16-bit PCM.
     *
     * @param offset the offset of the packet in the input buffer
     * @param from buffer which provides the packet
     * @param length length of the input datagram
     * @param to the buffer receiving the decoded data
     * @param flags greater than 0 to decode the forward error correction data first
	 *
	 * @return the number of decoded bytes, or 0 or less on failure
     */
	public final int decode(final int offset, final byte[] from, int length, final byte[] to, int flags)
	{
		int res=0;

		try
		{		
			if( !initialized )
			{
		        module.log(3, "ERROR,opus using unitialized codec on decode", false);
				return res;
			}
			else if( decoder==null )
			{
		        module.log(3, "ERROR,opus using unitialized codec on decode", false);
				return res;
			}
			else if( isEncoder )
			{
		        module.log(3, "ERROR,opus using decoder on encoder codec", false);
				return res;
			}
			else if( to==null )
			{
		        module.log(3, "ERROR,opus using decoder with no out buffer", false);
				return res;
			}
			else if( flags>0 && (from==null || lastDecodedLength<=0) )
			{
				// FEC is dropped when there is no packet or no previous normal frame length,
				// because that length sets how many samples the FEC pass asks for.
				flags=0;
			}
			
			// Converts the byte length into a sample limit for the decoder: 1920 becomes 960, and
			// a length under 1 allows up to 16000 samples.
			length = (length<1 ? 16000 : length/2);
			
			int count=0;
			boolean fec=false;
			
			// The FEC part is decoded first at the start of the output, using the length of the
			// last normal decode. It is kept only if it yields at least 160 samples. The normal
			// decode is then appended after its res samples.
			if( flags>0 )
			{
				fec=true;
				// res is still 0 here, so FEC output starts at the buffer head; with
				// lastDecodedLength 640 it asks for 320 samples, and a result under 160 is not
				// counted, so the next pass overwrites it.
				count = decoder.decode(from, offset, to, res, lastDecodedLength/2, true );
				if(count>=160)
					res+=count;
				else 
				{
					if(module.logLevel>6) 
						module.log(7, "WARNING,opus decoded fec lenth is " + Integer.toString(count), false);
				}

				// Writes after the kept FEC samples and fills only what remains: with 320 FEC
				// samples and a limit of 960, it starts at byte 640 and may add 640 samples.
				count = decoder.decode(from, offset, to, res*2, length-res, false );
				if(count>0)
					res+=count;
			}
			else
			{
				res = decoder.decode(from, offset, to, res, length, false );
			}


			// A zero or negative decoder result is passed straight back to the caller.
			if(res<=0)
			{
				if( module.logLevel>=9 )
					module.log(9, "WARNING,opus decoded lenth is. ret " + Integer.toString(res) + " from " + Integer.toString(offset) + ". fec: " + Integer.toString(flags) + " " + Integer.toString(length) + " " + Integer.toString(lastDecodedLength), false);
				return res;				
			}

			// res counts 16-bit samples, so the output size in bytes is twice that.
			int byteCount=res*2;

			// a packet decoded to pure zeros counts as a bad one
			goodPacket=false;
	        for(int i=0; i<byteCount; i++)
	        {
				if(to[i]!=0)
				{
					goodPacket=true;
					break;
				}
	        }

			if( module.logLevel>=9 )
			{							
				module.log(9, "EVENT,opus decoded OK. ret: " + Integer.toString(byteCount) + ", from: " + Integer.toString(offset) + ", fec: " + Integer.toString(flags) + ", out: " + Integer.toString(length) + " " + Integer.toString(lastDecodedLength) + ", samplerate: " + Integer.toString(decoder.sampleRate) + ", channels: " + Integer.toString(decoder.channels) + ", gain: "+Integer.toString(0)+", pitch: "+Integer.toString(decoder.prevMode==5?decoder.celtDecoder.postfilterPeriod:decoder.decControl.prevPitchLag)+", duration: "+Integer.toString(decoder.lastPacketDuration)+", bw: "+(decoder.bandwidth==1?"unknown":(decoder.bandwidth==2?"auto":(decoder.bandwidth==3?"narrow":(decoder.bandwidth==4?"medium":(decoder.bandwidth==5?"wide":(decoder.bandwidth==6?"super":(decoder.bandwidth==7?"full":"other")))))))+" good: "+(goodPacket?"true":"false")+" "+Integer.toString(streak), false);
			}
			

			// FEC decodes and calls with offset below 1 only bump the engine's FEC counter;
			// lastDecodedLength changes only for normal frames of at least 320 bytes, that is 160
			// samples.
			if(fec || offset<1)
			{
				module.opusFecCount++;
			}
			else if(!fec && byteCount>=320)
				lastDecodedLength=byteCount;

			// count bad packets in a row and ask the engine to reopen audio at the stream's sample rate
			if(!goodPacket && streak>=0 && reopenRate>=0)
			{
				// Rate implied by the mode the decoder last saw; when it is 0 or equals
				// sampleRate, the limit stays at 400000.
				int rate=sampleRateFromMode(decoder.bandwidth);
				streak++;
				int autoreopenlimit=400000;

				// Reopen history picks how many bad packets in a row trigger a reopen: 1 when
				// earlier reopens went to 48000 and this rate is 48000, 400000 when negative
				// history rejects this rate, and 10 or 50 otherwise. For example, a count of 0, no
				// stored rate and a rate of 48000 give 10, while a rate of 24000 gives 50.
				if( rate>0 && rate!=sampleRate )
				{
					if( module.opusReopenCount<0 && module.opusReopenRate>0 &&	rate!=module.opusReopenRate && rate!=48000 )
						autoreopenlimit=400000;
					else if( module.opusReopenCount<-2 && ( (module.opusReopenRate>0 && rate!=module.opusReopenRate) || rate!=48000 ) )
						autoreopenlimit=400000;
					else if( module.opusReopenCount>0 && rate==module.opusReopenRate && rate==48000 )
						autoreopenlimit=1;		// immediate
					else if(	(module.opusReopenCount>2)
									&& (rate==module.opusReopenRate || rate==48000) )
						autoreopenlimit=10;
					else if( module.opusReopenCount>=0 && ( module.opusReopenRate<1 || rate==module.opusReopenRate ) && rate==48000 )
						autoreopenlimit=10;
					else 
						autoreopenlimit=50;
				}

				// streak keeps growing past the limit, so every further bad packet repeats this
				// block and saves the settings again.
				if( streak>=autoreopenlimit ) 
				{
					reopenRate=rate;

					if( module.logLevel>=9 )
						module.log(9, "EVENT,opus audio should reopen with samplerate " + Integer.toString(rate) + " (" + Integer.toString(sampleRate) + " " + Integer.toString(streak) + " " + Integer.toString(autoreopenlimit) + " " + Integer.toString(module.opusReopenCount) + " " + Integer.toString(module.opusReopenRate) + ")", false);

					module.opusReopenRate=rate;	

					// The saved count climbs back from a negative value to 0, then rises by one
					// per reopen up to 4.
					if(module.opusReopenCount<0)
					{
						module.opusReopenCount=0;
						module.saveSetting("opus_reopencount",Integer.toString(0));
					}
					else if(module.opusReopenCount<4)
					{
						module.opusReopenCount++;
						module.saveSetting("opus_reopencount",Integer.toString(module.opusReopenCount));
					}

					module.saveSetting("opus_reopenrate",Integer.toString(module.opusReopenRate));
				}
			}
			else if(goodPacket)
			{
				reopenRate=0;
				if(streak>=0)
				{
					// A good packet after a bad run resets streak to 0; a good packet with streak
					// already 0 sets it to -1, and both branches need streak >= 0, so counting
					// stops for this codec.
					if(streak>0)
						streak=0;
					else
					{
						streak=-1;

						// On that first good packet, a rate that differs from sampleRate pushes
						// the history toward no reopen: a positive count resets to 0, otherwise it
						// drops by one but not below -4.
						int rate=sampleRateFromMode(decoder.bandwidth);		
						if( rate>0 && rate!=sampleRate )
						{
							if( module.logLevel>=9 )
								module.log(9, "EVENT,opus set no need to reopen " + Integer.toString(module.opusReopenCount), false);

							if(module.opusReopenCount>0)
							{
								module.opusReopenCount=0;
								module.saveSetting("opus_reopencount",Integer.toString(0));
							}
							else if(module.opusReopenCount>-4)
							{
								--module.opusReopenCount;
								module.saveSetting("opus_reopencount",Integer.toString(module.opusReopenCount));
							}
						}
					}
				}
			}

			// Returns bytes, not samples.
			return byteCount;
		}
		catch(Throwable e)
		{
			StringBuilder builder = new StringBuilder("opus decoded err from ");
			// Reports offset, flags and the sample limit in the message, plus lastDecodedLength,
			// then falls through to return 0.
			ErrorReporter.report(lastDecodedLength, TextJoiner.appendInt(length, TextJoiner.appendInt(flags, TextJoiner.appendInt(offset, builder, ". fec: "), " "), " "), module, 3, e);
		}
		
		return 0;
	}


	/**
	 * now_codec picks the starting profile: -109 gives 8 kHz, 12 kbps, mode 3; -1010 gives 8 kHz,
	 * 16 kbps, mode 4; -1012 gives 24 kHz, 24 kbps, mode 6; -1013 gives 48 kHz, 32 kbps, mode 7;
	 * any other value gives 16 kHz, 20 kbps, mode 5. Any exception, including the range checks
	 * below, is logged and leaves initialized false.
	 */
	public final void init (final int now_codec, final SipEngine cmodule, final boolean isEncoder )
	{
	    try {
            this.isEncoder = isEncoder;
            module = cmodule;

            if(cmodule.opusStereo)
                channels = 2;

            sampleRate = 16000;
            bitrateKbps = 20;
            bandwidth = 5;

            switch(now_codec)
            {
            case -109:
                sampleRate = 8000;
                bitrateKbps = 12;
                bandwidth = 3;
                break;
            case -1010:
                sampleRate = 8000;
                bitrateKbps = 16;
                bandwidth = 4;
                break;
            case -1012:
                sampleRate = 24000;
                bitrateKbps = 24;
                bandwidth = 6;
                break;
            case -1013:
                sampleRate = 48000;
                bitrateKbps = 32;
                bandwidth = 7;
                break;
            default:
                break;
            }

            // Poor network quality lowers bitrate and raises expected loss: at level 0, 20 kbps
            // becomes 12 with loss 3 and 12 becomes 7; at level 1, 20 becomes 16 with loss 2.
            int inetlevel=cmodule.getNetworkQuality();
            if(inetlevel==0)
            {
                if(bitrateKbps>17)
                    bitrateKbps-=8;
                else
                    bitrateKbps-=5;
                packetLoss=3;
            }
            else if(inetlevel==1)
            {
                if(bitrateKbps>17)
                    bitrateKbps-=4;
                else
                    bitrateKbps-=2;
                packetLoss=2;
            }

            // Higher hardware classes allow more encoder work; for example, class 1000 gives
            // complexity 3 and anything from 3200 up gives 10.
            int hardwareclass=cmodule.getHardwareClass(true);


            if(hardwareclass<500)
                complexity=0;
            else if(hardwareclass<700)
                complexity=1;
            else if(hardwareclass<900)
                complexity=2;
            else if(hardwareclass<1100)
                complexity=3;
            else if(hardwareclass<1300)
                complexity=4;
            else if(hardwareclass<1600)
                complexity=5;
            else if(hardwareclass<1900)
                complexity=6;
            else if(hardwareclass<2200)
                complexity=7;
            else if(hardwareclass<2600)
                complexity=8;
            else if(hardwareclass<3200)
                complexity=9;
            else
                complexity=10;


            // Limit mode 1 switches bandwidth to mode 2; mode 2 also zeroes the bitrate so the
            // encoder keeps its own.
            if(cmodule.opusLimitMode>=1)
                bandwidth=2;
            if(cmodule.opusLimitMode>=2)
                bitrateKbps=0;

            // maxAverageBitrate, in bits per second, only raises the bitrate and only within 6144
            // to 300000: 40000 over a 20 kbps target gives 40.
            if(cmodule.maxAverageBitrate>=6144 && cmodule.maxAverageBitrate<=300000 && cmodule.maxAverageBitrate>bitrateKbps*1000)
                bitrateKbps=cmodule.maxAverageBitrate/1000;

            // Engine overrides come last so they win over everything above; a negative value means
            // keep the derived one.
            if(cmodule.opusSampleRate>=0)
                sampleRate=cmodule.opusSampleRate;
            if(cmodule.opusBitrate>=0)
                bitrateKbps=cmodule.opusBitrate;
            if(cmodule.opusPacketLoss>=0)
                packetLoss=cmodule.opusPacketLoss;
            if(cmodule.opusComplexity>=0)
                complexity=cmodule.opusComplexity;

            if(isEncoder)
            {

                final OpusEncoder c=new OpusEncoder(sampleRate, channels);

                EncoderControl settings=c.control;

                encoder=c;

                c.userBandwidth=bandwidth;


                // caps the internal sample rate by bandwidth
                if(bandwidth==3)
                    settings.maxInternalSampleRate=8000;
                else if(bandwidth==4)
                    settings.maxInternalSampleRate=12000;
                else
                    settings.maxInternalSampleRate=16000;


                // Bitrate in bits per second, clamped to at least 500 and at most 300000 per
                // channel: 20 kbps stays 20000, and mono caps at 300000.
                int bi=bitrateKbps*1000;
                if(bitrateKbps>0)
                {
                    if(bi==-1000 || bi==-1)
                        ;
                    else if(bi<=0)
                        throw new IllegalArgumentException("Bitrate must be positive");
                    else
                    {
                        if(bi>500)
                        {
                            final int max_dred_bitrate = 300000;
                            final int max_bitrate = c.channels*max_dred_bitrate;	// upper limit scales with the channel count
                            if(bi>max_bitrate)
                                bi=max_bitrate;
                        }
                        else
                            bi=500;
                    }
                    c.userBitrate=bi;
                }				

                c.signalType=3;
                // A complexity outside 0 to 10 throws here, and the outer catch turns that into a
                // logged, uninitialized codec.
                if(complexity<0 || complexity>10)
                    throw new IllegalArgumentException("Complexity must be between 0 and 10");
                settings.complexity=complexity;

                CeltEncoder ctl=c.celtEncoder;
                if(complexity<0 || complexity>10)
                    throw new IllegalArgumentException("Complexity must be between 0 and 10 inclusive");
                ctl.complexity=complexity;

                if(packetLoss<0 || packetLoss>100)
                    throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                // The same loss percentage goes to both the control settings and the CELT encoder.
                encoder.control.packetLossPercentage=packetLoss;

                CeltEncoder lossCtl=encoder.celtEncoder;
                if(packetLoss<0 || packetLoss>100)
                    throw new IllegalArgumentException("Packet loss must be between 0 and 100");
                lossCtl.lossRate=packetLoss;

                String useopus_feccomment="";

                // useOpusFec at 1 or more enables in-band FEC, at 0 disables it, and a negative
                // value leaves the encoder default.
                if(cmodule.useOpusFec>=1)
                {
                    useopus_feccomment=useopus_feccomment+" FEC";
                    encoder.control.useInBandFec=1;
                }
                else if(cmodule.useOpusFec==0)
                    encoder.control.useInBandFec=0;

                // A negative useOpusDtx falls back to the engine's silence suppression setting to
                // decide DTX.
                if(cmodule.useOpusDtx>=1)
                {
                    encoder.control.useDtx=1;
                    useopus_feccomment=useopus_feccomment+" DTX";
                }
                else if(cmodule.useOpusDtx==0)
                    encoder.control.useDtx=0;
                else if(  cmodule.silenceSuppression>0)
                {
                    encoder.control.useDtx=1;
                    useopus_feccomment=useopus_feccomment+" DTX";
                }


                // Any useOpusVbr other than 0, negatives included, selects VBR; only 0 forces CBR.
                if(cmodule.useOpusVbr>=1)
                {
                    useopus_feccomment=useopus_feccomment+" VBR";
                    encoder.useVbr=1;
                    encoder.control.useCbr=0;
                }
                else if(cmodule.useOpusVbr==0)
                {
                    encoder.useVbr=0;
                    encoder.control.useCbr=1;
                }
                else
                {
                    useopus_feccomment=useopus_feccomment+" VBR";				
                    encoder.useVbr=1;
                    encoder.control.useCbr=0;
                }

                if( cmodule.logLevel>=5 )
                    cmodule.log(5, "EVENT, opus encoder init with module: new type: "+(now_codec==-109?"narrowband":(now_codec==-1013?"ultra_wb":(now_codec==-1012?"super_wb":"wideband")))+" samplerate: "+Integer.toString(sampleRate)+" kbits: "+Integer.toString(bitrateKbps)+" complexity: "+Integer.toString(complexity)+" channels: "+Integer.toString(channels)+" expectedloss: "+Integer.toString(packetLoss)+useopus_feccomment, false);
            }
            else
            {

                // The decoder uses only the sample rate and channel count; the bitrate, complexity
                // and loss values apply to the encoder alone.
                decoder=new OpusDecoder( sampleRate, channels );
                if( cmodule.logLevel>=5 )
                    cmodule.log(5, "EVENT, opus decoder init with module: new type: "+(now_codec==-109?"narrowband":(now_codec==-1013?"ultra_wb":(now_codec==-1012?"super_wb":"wideband")))+" samplerate: "+Integer.toString(sampleRate)+" channels: "+Integer.toString(channels), false);
            }

            // Reached only when nothing above threw, so encode and decode keep refusing after a
            // failed init.
            initialized=true;
        } catch(final Throwable e) {
            module.logException(3, "opusinitN", e);
        }
	}
	
	/**
	 * May run more than once; afterwards encode and decode return 0 until init builds a new codec.
	 */
	public final void destroy()
	{
	    try {
            initialized=false;
            encoder=null;
            decoder=null;

            if( module!=null )
            {
                if( module.logLevel>=5 )
                    module.log(5,"EVENT,opus destroyN", false);
            }
        } catch(final Throwable e) {
            try {
                module.logException(5, "opus.DestroyN", e);
            } catch(final Throwable e2) {
            }
        }
	}

	
	/**
	 * Reports the rate implied by the decoder's last seen mode, not the configured sampleRate; it
	 * returns 0 without a decoder or for an unknown mode.
	 */
	public final int getSampleRate()
	{
		if(decoder==null)
			return 0;
		else
			return sampleRateFromMode(decoder.bandwidth);
	}
}
