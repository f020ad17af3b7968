package com.lanmelio.mizudroid.sipstack;

public final class Listener extends Thread {
	public boolean opened = false;
	public SipEndpoint endpoint = null;
    public volatile boolean stopRequested = false;
    public AudioSink2 handler = null;
    public com.lanmelio.mizudroid.opuspack.OpusCodec opusCodec = null;
	public AudioSink audioProcessor = null;
    public g9main mainApp = null;
    public int codec2 = 0;
    public int counter = 0;
    public String dtmfDigits = "";
    public long dtmfDelayEnd = 0;
    public float sampleRate = 8000.0f;
    public SipEngine engine = null;
	public int codec = -101;
    public int frameCount = 1;
    public int bitsPerPacket = 240;
    public boolean checkSkew = false;
    public int packetInterval = 20;
    public long lastKeepAliveTime = 0;

    public int endpointIndex = 0;

    public boolean firstDtmfPacket = true;
    public int counter1 = 0;
    public int hangoverCount = 0;
    public int frameCounter = 0;
    public int stage = 0;

	public final byte[] bufferA;
	public final byte[] bufferB;
	public final byte[] fixedHeader;
	public byte[] m_out = null;

	public int exceptionCount = 0;

	public long lastEventTime = 0;
	public long lastFrameMs = 0;
	public int rtpSkew = 0;
	public int bytesPending = 0;
	public long playbackEndTime = 0;

	public int blockSize2;
	public int errorCount = 0;

	public final int frameSize2;
    public int extraHeaderFlag;

    /**
     * Paces outgoing RTP audio, fills in the RTP header and extra header, and sends RFC 2833 DTMF packets.
     */
    public final boolean sendRtpPacket(int dataLength, byte[] data) {
        // The method returns true also when a packet is skipped, held for a pause or not sent; it
        // returns false only when handleReadError says so.
        int errPos = 1;
        try {
            if(stopRequested||endpoint==null){ stage=52; return true; }
            stage=53;
            errPos = 7256;
            // This is cleared because the header word below is built by shifting and ORing into
            // it.
            blockSize2 = 0;
            errPos = 6622;
            if(dtmfDigits.length()>0){
                errPos = 6623;
                // Every call while digits are queued takes a new sequence number, including a call
                // that only starts a pause and sends nothing.
                endpoint.rtpPort++;
                if(endpoint.rtpPort>65535){
                    endpoint.rtpPort=0;
                    if(engine.rtpLogLevel>=9) log(9, "EVENT, rtp sequence number wrap c");
                }
                // For the first packet of a digit, once any pause is over, this sets the marker
                // bit and a timestamp one packet later. This method does not move the timestamp
                // for the digit's following packets, so they share it.
                if(counter==0&&(dtmfDelayEnd==0||SipEngine.now()>dtmfDelayEnd)) {
                    frameCounter=1;
                    endpoint.rtpSeed+=bitsPerPacket;
                    endpoint.lastSentTime=SipEngine.now();
                    if(dtmfDelayEnd!=0) dtmfDelayEnd=0;
                }else if(dtmfDelayEnd!=0&&SipEngine.now()<=dtmfDelayEnd) {
                    endpoint.rtpSeed+=bitsPerPacket;
                    endpoint.lastSentTime=SipEngine.now();
                }
                // Clearing the baseline makes skew tracking start afresh once audio follows the
                // digits.
                lastEventTime=0;
            }else if(engine.fixRtpSkew>0&&checkSkew&&engine.canFixRtpSkew(endpoint)){
                playbackEndTime++;	//playbackEndTime == number of packets sent so far

                if(lastEventTime!=0&&lastFrameMs==packetInterval){
                    long elaspsedTime=SipEngine.now()-lastEventTime;
                    // Example: packetInterval 20 and 100 packets counted give sentTime 2000; if
                    // 1900 ms have passed, diffTime is 100, five packets ahead.
                    long sentTime=playbackEndTime*packetInterval;
                    long diffTime=sentTime-elaspsedTime; //diff > 0  too fast   && diff < 0  too slow && diff==0  OK


                    // A gap beyond 1.6 s in either direction is not corrected; it restarts the
                    // baseline.
                    if(diffTime>=-1600&&diffTime<=1600){
                        // With packetInterval 20 and fixRtpSkew 3 this fires above 60 ms ahead, or
                        // above 20 ms while a skip run is on (bytesPending>0). After a baseline
                        // reset it also waits for more than 120 packets unless a trend is already
                        // counted.
                        if((diffTime>packetInterval*engine.fixRtpSkew||(bytesPending>0&&diffTime>packetInterval&&diffTime*3>packetInterval*engine.fixRtpSkew))&&(playbackEndTime>engine.fixRtpSkew*40||rtpSkew>0||bytesPending>0)){	//ahead of real time -> skip a sequence number now and then
                            // A change of direction halves the opposite-direction count before
                            // this call is counted.
                            if(rtpSkew<0) rtpSkew/=2;
                            rtpSkew++;
                            // A packet is skipped only once rtpSkew climbs above fixRtpSkew*20 (60
                            // for 3), so short bursts do not trigger it.
                            if(rtpSkew>engine.fixRtpSkew*20){
                                if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - skip one packet - because audio recv is too fast and we are ahead. rtpstream_sentpackets: "+SipEngine.formatLong(playbackEndTime)+", realframetimeival: "+SipEngine.formatInt(packetInterval)+", elaspsedtime: "+SipEngine.formatLong(elaspsedTime)+", senttime: "+SipEngine.formatLong(sentTime)+", difftime: "+SipEngine.formatLong(diffTime)+", rtpstream_skrew: "+SipEngine.formatInt(rtpSkew)+", rtpstream_skrewing: "+SipEngine.formatInt(bytesPending)+", fixrtpskew: "+SipEngine.formatInt(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.formatInt(endpoint.rtpPort));
                                // A skip takes a sequence number without sending, so the receiver
                                // sees one lost packet. As real time moves on, the uncounted
                                // packet lowers diffTime by about one interval per skipped call,
                                // and bytesPending keeps the looser threshold until the stream is
                                // within about one packet.
                                bytesPending=1;
                                playbackEndTime--;
                                endpoint.rtpPort++;
                                if(endpoint.rtpPort>65535) endpoint.rtpPort=0;
                                return true;
                            }else if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(diffTime<-packetInterval*engine.fixRtpSkew){ //behind real time -> send the packet twice or move the timestamp forward
                            if(rtpSkew>0) rtpSkew/=2;
                            // Correction starts only after rtpSkew falls below fixRtpSkew*-10 (-30
                            // for 3).
                            if(--rtpSkew<engine.fixRtpSkew*-10){
                                // This is milliseconds of audio per packet. packets counts whole
                                // packets behind, so less than one packet behind gives 0 and
                                // changes nothing.
                                long rounto=frameCount*engine.getCodecFrameTime(codec);
                                long packets=(-diffTime)/rounto;
                                if(packets>0){
                                    // doubleSendLimit 0 never sends twice; a positive value allows
                                    // it up to that many packets behind, a negative one up to 2.
                                    // Beyond that the timestamp jumps instead.
                                    if(engine.doubleSendLimit!=0&&((engine.doubleSendLimit>0&&packets<=engine.doubleSendLimit)||(engine.doubleSendLimit<0&&packets<=2))){
                                        if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - send twice - because audio recv is too slow and we are behind. rtpstream_sentpackets: "+SipEngine.formatLong(playbackEndTime)+", realframetimeival: "+SipEngine.formatInt(packetInterval)+", elaspsedtime: "+SipEngine.formatLong(elaspsedTime)+", senttime: "+SipEngine.formatLong(sentTime)+", difftime: "+SipEngine.formatLong(diffTime)+", rtpstream_skrew: "+SipEngine.formatInt(rtpSkew)+", rtpstream_skrewing: "+SipEngine.formatInt(bytesPending)+", fixrtpskew: "+SipEngine.formatInt(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.formatInt(endpoint.rtpPort)+", roundto: "+SipEngine.formatLong(rounto)+", packets: "+SipEngine.formatLong(packets));
                                        // This is halved before the nested call, which runs this
                                        // same check again. With fixRtpSkew 3, -31 becomes -15 and
                                        // the nested call's -16 stays above the -30 trigger, so
                                        // the nested call does not double-send again.
                                        rtpSkew/=2;
                                        byte[] message1=new byte[dataLength+64];
                                        System.arraycopy(data, 0, message1, 0, dataLength);
                                        // The nested call rewrites m_out and the shared header
                                        // fields, so this call builds its own header afterwards.
                                        sendRtpPacket(dataLength, message1);
                                    }else{
                                        playbackEndTime+=packets;
                                        // This uses 8 timestamp units per millisecond, an 8 kHz
                                        // clock: 20 ms packets and 3 packets behind move the
                                        // timestamp by 480.
                                        long inctime=rounto*packets*8;
                                        endpoint.rtpSeed+=inctime;
                                        if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - increase timestamp - because audio recv is too slow and we are behind. rtpstream_sentpackets: "+SipEngine.formatLong(playbackEndTime)+", realframetimeival: "+SipEngine.formatInt(packetInterval)+", elaspsedtime: "+SipEngine.formatLong(elaspsedTime)+", senttime: "+SipEngine.formatLong(sentTime)+", difftime: "+SipEngine.formatLong(diffTime)+", rtpstream_skrew: "+SipEngine.formatInt(rtpSkew)+", rtpstream_skrewing: "+SipEngine.formatInt(bytesPending)+", fixrtpskew: "+SipEngine.formatInt(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.formatInt(endpoint.rtpPort)+", roundto: "+SipEngine.formatLong(rounto)+", packets: "+SipEngine.formatLong(packets)+", inctime: "+SipEngine.formatLong(inctime));
                                        rtpSkew=0;
                                    }
                                }
                            }
                            if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(diffTime*3>-packetInterval*engine.fixRtpSkew&&diffTime*3<packetInterval*engine.fixRtpSkew){ //close to real time -> normalize rtp skrew
                            if(rtpSkew!=0){
                                if(rtpSkew!=0) rtpSkew/=2;
                                if(engine.logLevel>=5&&rtpSkew==0&&bytesPending!=0){
                                    log(5, "EVENT, rtp skrew - normalized A. rtpstream_sentpackets: "+SipEngine.formatLong(playbackEndTime)+", realframetimeival: "+SipEngine.formatInt(packetInterval)+", elaspsedtime: "+SipEngine.formatLong(elaspsedTime)+", senttime: "+SipEngine.formatLong(sentTime)+", difftime: "+SipEngine.formatLong(diffTime)+", rtpstream_skrew: "+SipEngine.formatInt(rtpSkew)+", rtpstream_skrewing: "+SipEngine.formatInt(bytesPending)+", fixrtpskew: "+SipEngine.formatInt(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.formatInt(endpoint.rtpPort));
                                }
                            }
                            if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(diffTime>-packetInterval&&diffTime<packetInterval){ //within one packet of real time -> normalize rtp skrew
                            if(rtpSkew!=0){
                                if(diffTime>=0&&rtpSkew<0) rtpSkew++;
                                if(diffTime<=0&&rtpSkew>0) rtpSkew--;
                                if(engine.logLevel>=5&&rtpSkew==0&&bytesPending!=0){
                                    log(5, "EVENT, rtp skrew - normalized B. rtpstream_sentpackets: "+SipEngine.formatLong(playbackEndTime)+", realframetimeival: "+SipEngine.formatInt(packetInterval)+", elaspsedtime: "+SipEngine.formatLong(elaspsedTime)+", senttime: "+SipEngine.formatLong(sentTime)+", difftime: "+SipEngine.formatLong(diffTime)+", rtpstream_skrew: "+SipEngine.formatInt(rtpSkew)+", rtpstream_skrewing: "+SipEngine.formatInt(bytesPending)+", fixrtpskew: "+SipEngine.formatInt(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.formatInt(endpoint.rtpPort));
                                }
                            }
                            if(bytesPending!=0){
                                if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                                bytesPending=0;
                            }
                        }else if(bytesPending!=0){
                            if(bytesPending>0&&rtpSkew>0) rtpSkew=0;
                            bytesPending=0;
                        }
                    }else{
                        if(engine.logLevel>=5) log(5, "EVENT, rtp skrew - reset on too high diff. rtpstream_sentpackets: "+SipEngine.formatLong(playbackEndTime)+", realframetimeival: "+SipEngine.formatInt(packetInterval)+", elaspsedtime: "+SipEngine.formatLong(elaspsedTime)+", senttime: "+SipEngine.formatLong(sentTime)+", difftime: "+SipEngine.formatLong(diffTime)+", rtpstream_skrew: "+SipEngine.formatInt(rtpSkew)+", rtpstream_skrewing: "+SipEngine.formatInt(bytesPending)+", fixrtpsrew: "+SipEngine.formatInt(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.formatInt(endpoint.rtpPort));

                        lastEventTime=SipEngine.now();
                        playbackEndTime=1;
                        rtpSkew=0;
                        bytesPending=0;
                    }
                }else{
                    if(engine.logLevel>=5&&(engine.logLevel>=10||(rtpSkew!=0&&bytesPending!=0))){
                        log(5, "EVENT, rtp skrew - reset. rtpstream_sentpackets: "+SipEngine.formatLong(playbackEndTime)+", realframetimeival: "+SipEngine.formatInt(packetInterval)+", rtpstream_skrew: "+SipEngine.formatInt(rtpSkew)+", rtpstream_skrewing: "+SipEngine.formatInt(bytesPending)+", fixrtpskew: "+SipEngine.formatInt(engine.fixRtpSkew)+", rtp_seq: "+SipEngine.formatInt(endpoint.rtpPort));
                    }
                    lastEventTime=SipEngine.now();
                    playbackEndTime=1;
                    rtpSkew=0;
                    bytesPending=0;
                }
                // This is remembered so that a change of packetInterval resets the baseline on the
                // next call.
                lastFrameMs=packetInterval;
            }

            errPos = 6624;
            // The first header word is built by shifting fields in from the left: frameSize2 (2
            // bits), padding 0 (1 bit), extension flag (1 bit), CSRC count 0 (4 bits), marker
            // frameCounter (1 bit), payload type (7 bits) and sequence (16 bits), 32 bits in all.
            // For example 2, X=1, M=0, type 8 and seq 7 give 0x90080007.
            blockSize2 = (frameSize2|blockSize2)<<2;

            // This must choose the same source as the extension block below: endpoint.payload when
            // it is non-empty, else engine.rtpExtraHeader. The flag is set only when that source
            // has at least 4 bytes, which is exactly when the block writes an extension.
            if(endpoint!=null&&endpoint.payload!=null&&endpoint.payload.length>0) extraHeaderFlag=(endpoint.payload.length>=4?1:0); else extraHeaderFlag=(engine.rtpExtraHeader!=null&&engine.rtpExtraHeader.length>=4?1:0);
            blockSize2 = ((extraHeaderFlag|blockSize2)<<5);

            blockSize2 = blockSize2|frameCounter;
            if(frameCounter>0) frameCounter=0;

            blockSize2 = blockSize2<<7;	//room for the payload type
            // This uses the same condition as the digit branch below; during a pause the normal
            // codec2 type is sent.
            if(dtmfDigits.length()>0&&(dtmfDelayEnd==0||SipEngine.now()>dtmfDelayEnd)){
                blockSize2 |= engine.dtmfPayloadType;
            }else if(engine.extensionMode>0&&dataLength<1){
                blockSize2 |= 123;
            }else{
                blockSize2 |= codec2;
            }
            // stopRequested is volatile and may be set by another thread during the skew work, so
            // it is checked again before the header is written.
            if(stopRequested) return true;
            if(endpoint==null) return true;

            // The sequence must stay within 0..65535, which the wraps above keep; a larger value
            // would spill into the payload type bits.
            blockSize2 = (blockSize2<<16)|endpoint.rtpPort;	//new rtp seq used
            SipEngine.writeInt(blockSize2, fixedHeader);

            // Empty packets in extension mode (payload type 123 above) put lastTimestamp+1 in the
            // SSRC slot and 0 in the timestamp.
            if(engine.extensionMode>0&&dataLength<1){
                SipEngine.writeInt((int)(endpoint.lastTimestamp+1), bufferB);
                SipEngine.writeInt(0, bufferA);
            }else {
                SipEngine.writeInt((int) endpoint.lastTimestamp, bufferB);
                SipEngine.writeInt((int) endpoint.rtpSeed, bufferA);
            }
            // From here errorCount is the write offset into m_out, i.e. the header length so far.
            errorCount = 0;
            System.arraycopy(fixedHeader, 0, m_out, 0, fixedHeader.length);	//rtp fix header

            errorCount+=fixedHeader.length;
            System.arraycopy(bufferA, 0, m_out, errorCount, bufferA.length);	// rtp timestamp
            errorCount+=bufferA.length;
            System.arraycopy(bufferB, 0, m_out, errorCount, bufferB.length);	// rtp ssrc
            errorCount+=bufferB.length;


            errPos = 6625;
            if((endpoint!=null&&endpoint.payload!=null&&endpoint.payload.length>0)||engine.rtpExtraHeader!=null){
                if(endpoint!=null&&endpoint.payload!=null&&endpoint.payload.length>0){
                    errPos = 7101;
                    if((endpoint.keyLength)>0) endpoint.keyLength--;
                    if(endpoint.payload.length<4){
                        if(engine.logLevel>=12) log(12, "EVENT, not set rtp extra header ep "+SipEngine.intToString(endpoint.payload.length));
                    }else{
                        errPos = 7102;
                        if(engine.logLevel>=12) log(12, "EVENT, set rtp extra header ep. count (in words. one word is 32-bit/4-bytes): "+SipEngine.intToString(endpoint.payload.length/4)+", length (bytes): "+SipEngine.intToString(endpoint.payload.length)+", data: "+SipEngine.intToString(endpoint.payload[0])+" "+SipEngine.intToString(endpoint.payload[1])+" "+SipEngine.intToString(endpoint.payload[2])+" "+SipEngine.intToString(endpoint.payload[3]));

                        if(engine.extensionMode>0&&(engine.rtpExtraHeaderProfile==103||engine.rtpExtraHeaderProfile==359)){
                            errPos = 7103;
                            long keyRate=engine.rtpKeepAliveInterval;
                            // A keep-alive interval outside 20..1000 ms falls back to 300 ms.
                            if(keyRate<20||keyRate>1000) keyRate=300;
                            // Bit 0x80 of the fourth extension byte is cleared when more than
                            // keyRate ms have passed since endpoint.lastCheckTime, and set
                            // otherwise.
                            if(((endpoint!=null&&SipEngine.now()-endpoint.lastCheckTime>keyRate)||(endpoint==null&&(SipEngine.now()-engine.lastActivityTime)>keyRate))){
                                endpoint.payload[3] &= ~0x80;
                            }else{
                                endpoint.payload[3] |= 0x80;
                            }
                        }

                        errPos = 7104;
                        byte[] header = new byte[4];
                        // The extension header is a 2-byte profile, then the length in 32-bit
                        // words; for example 8 payload bytes give 2.
                        SipEngine.writeBytes(engine.rtpExtraHeaderProfile, header, 0, 2);
                        SipEngine.writeBytes(endpoint.payload.length/4, header, 2, 4);	//# of extra headers
                        errPos = 7105;
                        System.arraycopy(header, 0, m_out, errorCount, 4);
                        errorCount+=4;
                        System.arraycopy(endpoint.payload, 0, m_out, errorCount, endpoint.payload.length);	//extra header
                        errorCount+=endpoint.payload.length;
                    }
                }else{
                    errPos = 7110;
                    if(engine.rtpExtraHeaderCount>0) engine.rtpExtraHeaderCount--;
                    if(engine.rtpExtraHeader.length<4){
                        if(engine.logLevel>=12) log(12, "EVENT, not set rtp extra header global "+SipEngine.intToString(engine.rtpExtraHeader.length));
                    }else{
                        if(engine.logLevel>=12) log(12, "EVENT, set rtp extra header global. count (in words. one word is 32-bit/4-bytes): "+SipEngine.intToString(engine.rtpExtraHeader.length/4)+", length (bytes): "+SipEngine.intToString(engine.rtpExtraHeader.length)+", data: "+SipEngine.intToString(engine.rtpExtraHeader[0])+
                                " "+SipEngine.intToString(engine.rtpExtraHeader[1])+" "+SipEngine.intToString(engine.rtpExtraHeader[2])+" "+SipEngine.intToString(engine.rtpExtraHeader[3]));

                        if(engine.extensionMode>0&&(engine.rtpExtraHeaderProfile==103||engine.rtpExtraHeaderProfile==359)){
                            errPos = 7111;
                            long keyRate=engine.rtpKeepAliveInterval;
                            if(keyRate<20||keyRate>1000) keyRate=300;
                            errPos = 7112;
                            if(((endpoint!=null&&SipEngine.now()-endpoint.lastCheckTime>keyRate)||(endpoint==null&&(SipEngine.now()-engine.lastActivityTime)>keyRate))){
                                errPos = 7114;
                                // This flips the bit in engine.rtpExtraHeader itself, so the
                                // change stays for later packets that use the global header.
                                engine.rtpExtraHeader[3] &= ~0x80;
                            }else{
                                errPos = 7113;
                                engine.rtpExtraHeader[3] |= 0x80;
                            }
                        }

                        errPos = 7115;
                        byte[] header = new byte[4];
                        SipEngine.writeBytes(engine.rtpExtraHeaderProfile, header, 0, 2);
                        SipEngine.writeBytes(engine.rtpExtraHeader.length/4, header, 2, 4);	//# of extra headers
                        System.arraycopy(header, 0, m_out, errorCount, 4);
                        errorCount+=4;
                        System.arraycopy(engine.rtpExtraHeader, 0, m_out, errorCount, engine.rtpExtraHeader.length);	//extra header
                        errorCount+=engine.rtpExtraHeader.length;
                    }
                }
            }

            errPos = 7116;
            if(dtmfDigits.length()>0&&(dtmfDelayEnd==0||SipEngine.now()>dtmfDelayEnd)){
                stage=54;
                errPos = 7258;
                String curDtmfChar = dtmfDigits.substring(0, 1).trim();
                // An empty (whitespace) or separator character means a pause of dtmfPause ms
                // instead of a tone; the character is dropped and nothing is sent this call.
                if(curDtmfChar.length()<1||curDtmfChar.charAt(0) == ',' || curDtmfChar.charAt(0) == ';' || curDtmfChar.charAt(0) == ' ' || curDtmfChar.charAt(0) == '\t' || curDtmfChar.charAt(0) == '\r' || curDtmfChar.charAt(0) == '\n'){
                    dtmfDelayEnd=SipEngine.now()+engine.dtmfPause;
                    counter=0;
                    if(dtmfDigits.length()>1){
                        dtmfDigits = dtmfDigits.substring(1);
                        if(dtmfDigits.length()<1){
                            if(engine.logLevel>=4) log(4, "EVENT,sending last rfc2833 dtmf digit delay ("+curDtmfChar+") "+dtmfDigits);
                        }
                    }else{
                        if(engine.logLevel>=4) log(4, "EVENT,finished sending rfc2833 dtmf digits delay "+dtmfDigits);
                        dtmfDigits = "";
                    }
                    return true;
                }else{
                    dtmfDelayEnd = 0;
                    // The event payload is 4 bytes: event code, end bit plus volume 7, and a
                    // 16-bit duration.
                    m_out[errorCount] = SipEngine.dtmfEventCode(curDtmfChar);
                    m_out[++errorCount] = (byte)((counter>=6)?135:7);		//end bit from the 7th packet on
                    // The duration grows by bitsPerPacket per packet and is held at five packets
                    // for the end packets: with 240 it runs 0, 240 … 1200, then 1200 twice with
                    // the end bit. bitsPerPacket*5 must fit in 16 bits.
                    m_out[++errorCount] = (byte)((counter>=6?(bitsPerPacket*5):counter*bitsPerPacket)>>8);	//event duration, high byte
                    m_out[++errorCount] = (byte)((counter>=6?(bitsPerPacket*5):counter*bitsPerPacket)&0xFF);	//event duration, low byte
                    errorCount++;
                    counter++;
                    // Each digit takes eight packets; then the next queued character starts at
                    // counter 0.
                    if(counter>=8){
                        counter=0;
                        if(dtmfDigits.length()>1){
                            dtmfDigits = dtmfDigits.substring(1);
                            if(dtmfDigits.length()<1){
                                if(engine.logLevel>=4) log(4, "EVENT,sending last rfc2833 dtmf packet ("+curDtmfChar+") "+dtmfDigits);
                            }
                        }else{
                            if(engine.logLevel>=4) log(4, "EVENT,finished sending rfc2833 dtmf digits "+dtmfDigits);
                            dtmfDigits = "";
                        }
                    }

                    errPos = 8;
                    // The packet is built and counted even when not sent, so a digit still runs to
                    // its end while the stream is closed.
                    if(opened||hangoverCount>0){
                        if(firstDtmfPacket){
                            firstDtmfPacket = false;
                            if(engine.logLevel>=4) log(4, "EVENT,sending first rfc2833 dtmf packet ("+curDtmfChar+") "+dtmfDigits);
                        }
                        if(engine.logLevel>=12) log(12, "EVENT,sending rfc2833 dtmf packet. stage: "+SipEngine.formatInt(counter)+" char: "+curDtmfChar+", all: "+dtmfDigits);
                        rtpReceive(m_out, errorCount, errorCount, true);
                    }
                    // A digit packet replaces this call's audio frame.
                    return true;
                }
            }else{
                stage=55;
            }

            // m_out must have room for the header, any extension and dataLength bytes.
            if(dataLength>0){
                errPos = 7259;
                System.arraycopy(data, 0, m_out, errorCount, dataLength);    //voice data
            }
            errPos = 78;
            // The copy above still happens, but without an open stream or hangover nothing is
            // sent.
            if(!opened&&hangoverCount<=0) return true;

            errPos = 7260;
            // recordMode 1 records the whole packet with its header; mode 4 records only the
            // payload.
            if(engine.isRecording(1, false)&&dataLength>0&&(engine.recordMode==1||engine.recordMode==4)&&(endpoint.recording==null||endpoint.recording.mode==3)){
                if(engine.recordMode==1){
                    engine.recordAudio(1, endpoint, false, m_out, dataLength+errorCount, null, SipEngine.toSampleRate(sampleRate), 9);
                }else{
                    engine.recordAudio(1, endpoint, false, data, dataLength, null, SipEngine.toSampleRate(sampleRate), 10);
                }
            }
            // When muted without sendWhenMuted, one silent packet goes out per
            // rtpKeepAliveInterval; an interval of 0 disables these.
            if(endpoint!=null&&endpoint.muteState>=3&&!engine.sendWhenMuted&&engine.rtpKeepAliveInterval!=0&&(SipEngine.now()-lastKeepAliveTime)>engine.rtpKeepAliveInterval&&!engine.mediaState.isPaused()) {
                if(engine.rtpKeepAliveInterval!=0) lastKeepAliveTime = SipEngine.now();
                for(int i=errorCount;i<dataLength+errorCount;i++) m_out[i]=0;	//keep-alive packets carry silence
                errPos = 7261;
                if (engine.rtpLogLevel >= 12) log(12, "EVENT,sending keep-alive rtp packet "+SipEngine.intToString(errorCount)+" "+SipEngine.intToString(dataLength)+" "+SipEngine.intToString(endpoint.muteState)+" "+SipEngine.longToString(SipEngine.now()-lastKeepAliveTime)+" "+SipEngine.longToString(engine.rtpKeepAliveInterval));
                rtpReceive(m_out, errorCount+dataLength, errorCount, false);
            }else if(endpoint!=null&&endpoint.muteState>=3&&!engine.sendWhenMuted&&!engine.needsRtp(endpoint)){
                addFrame();
                if(engine.rtpLogLevel>=12) log(12, "EVENT,packet dropped because muted and rtpkeepaliveival not reached yet "+SipEngine.intToString(errorCount)+" "+SipEngine.intToString(dataLength)+" "+SipEngine.intToString(endpoint.muteState)+" "+SipEngine.longToString(SipEngine.now()-lastKeepAliveTime)+" "+SipEngine.longToString(engine.rtpKeepAliveInterval));
            }else{
                errPos = 7262;
                if(engine.rtpKeepAliveInterval!=0) lastKeepAliveTime = SipEngine.now();
                rtpReceive(m_out, errorCount+dataLength, errorCount, false);
            }
            errPos = 79;
            if(exceptionCount>0) exceptionCount-=2;
            return true;
        } catch (Throwable e) {
            // errPos names the last step reached, so the log shows where the packet failed.
            if(handleReadError("ARecord_Send ("+SipEngine.intToString(errPos)+")",e)) return true;else return false;
        }
    }

}
