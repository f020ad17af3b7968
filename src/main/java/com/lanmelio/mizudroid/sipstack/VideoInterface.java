/*
 * Holds the video side of one SIP call: it works out H.264 parameters from the remote request's
 * SDP, builds and writes the local play SDP, hands out RTP ports, and drives the playback, preview
 * and record stop sequences. The parameter getters cache their answers in a VideoState that
 * getOrCreateVideoState may take from the engine's active endpoint or video owner, so several
 * interfaces can read and write one state. prepare calls getPort before allocatePort, so the SDP's
 * video port is the shared Transport's when one exists. stopPlayback and stopRecord only advance a
 * state that is 1 or 2. close detaches the interface from its call and frees its ports.
 */
package com.lanmelio.mizudroid.sipstack;

import java.io.BufferedReader;

public final class VideoInterface
{
	public final SipEngine engine;
    public SipEndpoint call;
	/**
	 * Player state, using the numbering stateName prints: 0 is not started, 1 and 2 running, 3 to
	 * 5 stopping, 6 stopped.
	 */
	public int playbackState;
	/**
	 * Port written into the play SDP; -1 until getPort or allocatePort sets it, and any value up
	 * to 6 counts as unset.
	 */
	public int previewPort;
	public int playbackPort;
	public String localAddress;
	public String previewSdpPath;
	public String playSdpPath;
	public String recordSdpPath;
	public String remoteAddress;
	public String sessionDescription;
	/**
	 * Bumped once per prepare and used as the version field of the SDP origin line.
	 */
	public int sessionCounter;
	/**
	 * Launch kind, numbered as typeName lists them; prepare always sets 2.
	 */
	public int launchType;
	public String lastMediaSource;
	public String launchOptions;
	public String codecName;
	public Process process;
	public BufferedReader outputReader;
	public BufferedReader errorReader;
	public String profileName;
	public String pixelFormat;
	public String levelName;
	public String codecOptions;
	/**
	 * Per-direction results of getVideoSdp; an empty string means not built yet.
	 */
	public String cachedLocalSdp;
	public String cachedRemoteSdp;
	/**
	 * This interface's own state; the getters may use the active endpoint's or video owner's state
	 * instead.
	 */
	public VideoState videoState;

	// the recorder's ffmpeg process and its readers
	public Process recordProcess=null;
	public BufferedReader recordOutputReader=null;
	public BufferedReader recordErrorReader=null;
	// the files the player and the recorder write; mvideo_x* ones are removed when they stop
	public String playerFile="";
	public String recorderFile="";
	public String sessionId="";

	
	public VideoInterface(SipEngine engine, SipEndpoint pcall, int called_from)
	{
		process=null;
		outputReader=null;
		errorReader=null;
	    playbackState=0;
	    previewPort=-1;
		playbackPort=-1;
		localAddress="127.0.0.1";
		previewSdpPath="";
		playSdpPath="";
		recordSdpPath="";
		remoteAddress="";
		sessionDescription="";
		sessionCounter=0;
		launchType=0;
		lastMediaSource="";
		launchOptions="";
		codecName="";
		profileName="";
		pixelFormat="";
		levelName="";
		codecOptions="";
		cachedLocalSdp="";
		cachedRemoteSdp="";
		videoState=null;
		this.engine=engine;
		call=pcall;

	    // Replaces the loopback default set above with the engine's address.
	    localAddress=engine.getLocalIp();

		engine.configureSocket(14020, 15000);
        if (engine.logLevel>=5)
	       log(5, "EVENT, create new video interface object from "+Integer.toString(called_from));
	}
	
	/**
	 * Maps the playback, preview and record state numbers to log words; any value outside 0 to 7
	 * prints as unknown plus the number.
	 */
	public static String stateName(int _state)
	{
        switch ( _state )
        {
            case 0: return "notstarted";
            case 1: return "starting";
            case 2: return "started";
            case 3: return "stopping";
            case 4: return "stopping2";
            case 5: return "stopping3";
            case 6: return "stopped";
            case 7: return "failed";
        }
        return "unknown"+Integer.toString(_state);
	}

	public final int getBitrate(int payload, SipEndpoint ep)
	{
		int result=-1;
		// The bound call always wins over the passed endpoint.
		if (call!=null) ep=call;

		// A cached -1 also counts as a hit, so a call whose SDP had no bitrate is not parsed
		// again; stopRecord sets -2 to force a fresh read.
		if (hasVideoSessionState() && getOrCreateVideoState().cacheValid && getOrCreateVideoState().bitrate>=-1)
			return getOrCreateVideoState().bitrate;
		
		int mbr=-1;
		if (ep!=null)
		{
		  // Order of sources: the fmtp max-br for this payload, then b=AS, then b=CT in the cut
		  // section; for example a line b=AS:384 gives 384.
		  mbr=SipEngine.toInt(-1, ep.request.getFmtpParam(payload, "max-br"));
		  if (mbr<1 && ep.request.body.contains("\nb="))
		  {
		    String audiosdp=engine.extractSdpSection(ep.request.body, "\nm=audio ", "\nm=video ", "");
		    if (audiosdp.contains("\nb=AS:")) mbr=SipEngine.toInt(-1, engine.valueBetween(audiosdp, "\nb=AS:", "\r", false).trim());
		    if (mbr<1 && audiosdp.contains("\nb=CT:")) mbr=SipEngine.toInt(-1, engine.valueBetween(audiosdp, "\nb=CT:", "\r", false).trim());
		  }
		}
		// Zero or negative values found in the SDP are reported as -1.
		if (mbr>=1) result=mbr;
		
		if (hasVideoSessionState()) getOrCreateVideoState().bitrate=result;
		
		return result;
	}

	/**
	 * Starts from 8 and drops to 6 when the far media address is not an IP or is public and
	 * unreachable, then lets an a=quality value from 0 to 10 move the result.
	 */
	public final int getQualityLevel(SipEndpoint ep)
	{
		int result=8;
		if (call!=null) ep=call;

		if (hasVideoSessionState() && getOrCreateVideoState().cacheValid && getOrCreateVideoState().qualityLevel>=0)
			return getOrCreateVideoState().qualityLevel;

		String rcv="";
        if (ep!=null)
        {
          // Picks the far media address from the first source that has one: the call's media host
          // once a call stamp exists, the request's payload name, the last source used, the remote
          // host, and finally an engine resource string.
          if (ep.lastCallStamp>0 && ep.mediaHost.length()>0) rcv=ep.mediaHost;
          else if (ep.request.payloadCount>0 && ep.request.payloadName.length()>2) rcv=ep.request.payloadName;
          else if (lastMediaSource.length()>2) rcv=lastMediaSource;
          else if (ep.request.payloadCount>0 && ep.getRemoteHost().length()>2) rcv=ep.getRemoteHost();
          else rcv=engine.getResourceString(78181);

          if (rcv.length()>0)
          {
          	  // Remembered so a later call with no better source reuses this host.
          	  lastMediaSource=rcv;
          	  rcv=engine.resolveAddress(0, rcv, true, false);
			  // Private, link-local and loopback addresses keep 8; so do public ones the route
			  // address reaches.
			  if (!engine.isIpAddress(rcv) || (!engine.isPrivateAddress(rcv) && !engine.isLinkLocal(rcv) && !engine.isLoopback(rcv) && !engine.isReachable(engine.getRouteAddress(0), rcv, false))) result=6;
		  }
        }

		if (ep!=null && ep.request.body.contains("\na=quality:"))
		{
		    String videosdp=engine.extractSdpSection(ep.request.body, "\nm=audio ", "\nm=video ", "");
			int quality=SipEngine.toInt(-1, engine.valueBetween(videosdp, "\na=quality:", "\r", false).trim());
			// Out-of-range or unparsable quality values leave the result alone. From the start
			// value 8: quality 0 gives 6, quality 5 keeps 8, quality 10 gives 10.
			if (quality>=0 && quality<=10)
			{
				if (quality<1) { if (result>6) result=6; }
				else if (quality<4) { if (result>9) result=8; }
				else if (quality<7) { if (result<6) result=6; else if (result>12) result=10; }
				else if (quality<10) { if (result<7) result=8; }
				else { if (result<10) result=10; }
			}
		}
		
		if (hasVideoSessionState()) getOrCreateVideoState().qualityLevel=result;
		
		return result;
	}

	/**
	 * Numbers outside 0 to 6 fall back to the current launchType before naming.
	 */
	public final String typeName(int _type)
	{
		if (_type<0 || _type>6) _type=launchType;
        switch ( _type )
        {
            case 0: return "notset";
            case 1: return "cache";
            case 2: return "player";
            case 3: return "recorder";
            case 4: return "recorder_screen";
            case 5: return "preview_direct";
            case 6: return "preview_stream";
        }
        return "unknown"+Integer.toString(_type);
	}

	/**
	 * Returns the fmtp profile-level-id as sent; when absent and cache is true, codecs with error
	 * code -1020 get a six-hex-digit id built from the quality level, and codes -1021 or -1027 get
	 * "3".
	 */
	public final String getProfileLevelId(int payload, SipEndpoint ep, boolean cache)
	{
		if (call!=null) ep=call;
		
		// The length test holds for any string, so a valid cache always returns the stored id,
		// even an empty one.
		if (hasVideoSessionState() && getOrCreateVideoState().cacheValid && getOrCreateVideoState().profileLevelId.length()>=0)
			return getOrCreateVideoState().profileLevelId;
		
		String id="";
       
		if (ep!=null) id=ep.request.getFmtpParam(payload, "profile-level-id");
		if (id.length()<1)
		{
		  if (!cache) return "";

		  int mincode=engine.getCodecErrorCode(payload, false);
		  if ( mincode==-1020 )
		  {
		     String level_id="";

			 int qlv=getQualityLevel(ep);
			 if (qlv<1) qlv=0;
			 if (qlv<1) qlv=8;

			try
			{
				 // Level and profile come from the quality level: 7, 8 and 9 give level 4.1 with
				 // baseline, main or high; 5 and 6 give 2.2 baseline; 10 to 12 give 4.2 high.
				 if ( qlv<1 || qlv==7 || qlv==8 || qlv==9 ) level_id="4.1";
			     else if ( qlv<=2 ) level_id="1.1";
			     else if ( qlv<=4 ) level_id="1.2";
		        else if ( qlv<9 ) level_id="2.2";
			     else level_id=qlv<13 ? "4.2" : qlv<17 ? "5.1" : "6.2";
				 
		  		 String profile_id="";
				 if ( qlv<1 ) profile_id="high";
				 else if ( qlv==7 ) profile_id="baseline";
				 else if ( qlv==8 ) profile_id="main";
				 else if ( qlv==9 ) profile_id="high";
				 else if ( qlv<9 ) profile_id="baseline";
				 else profile_id="high";
				 
			     
				 // The first four digits depend on pixelFormat, which parseProfileLevelId sets;
				 // with the initial empty pixelFormat, baseline and main fall through to 42c0.
				 if (profile_id.equalsIgnoreCase("baseline") && pixelFormat.equalsIgnoreCase("yuv420p"))
				 {
				    if ( qlv<4 ) id="4240";
		 		    else if ( qlv<9 ) id="4280";
			        else id="5800";
				 }
				 else if (profile_id.equalsIgnoreCase("main") && pixelFormat.equalsIgnoreCase("yuv420p")) id="4d00";
				 else if (profile_id.toLowerCase().contains("high")) id="6400";

				 if ( id.length()<1 ) id="42c0";
			                 
			     // The level's dot is dropped and the number is written in hex. For quality 8 with
			     // pixelFormat yuv420p: main gives 4d00, level 4.1 gives 41, hex 29, result
			     // 4d0029; for quality 10: 6400 plus 42 as 2a gives 64002a.
			     level_id=engine.replaceText(level_id,".","",false);
			     level_id=Integer.toHexString(SipEngine.toInt(0, level_id));
		   
			     while ( level_id.length()<2 ) {level_id='0'+level_id;};
			     // Padding keeps at least two digits; anything longer falls back to level 41.
			     if ( level_id.length()!=2 ) level_id="41";
				 id+=level_id;
			}
			catch (Throwable ex)
			{
				engine.logException(3, "CalcH264ProfileLevelID", ex);
				// A fixed baseline id is used if any step throws.
				id="42c01e";
			}
		  }
		  else if ( mincode==-1021 || mincode==-1027 )
		  {
			id="3";
		  }
		  
		}

		// Stores even an empty id, which a valid cache then returns.
		if (hasVideoSessionState()) getOrCreateVideoState().profileLevelId=id;

		return id;
	}
	
	/**
	 * csrc selects the local (true) or remote (false) cache; an empty build is not cached, so the
	 * next call builds again.
	 */
	public final String getVideoSdp(boolean csrc)
	{
		if (csrc && cachedLocalSdp.length()>0) return cachedLocalSdp;
		if (!csrc && cachedRemoteSdp.length()>0) return cachedRemoteSdp;
		String result=engine.buildVideoSdp(csrc, false);
		if (csrc && result.length()>0) cachedLocalSdp=result;
		else if (!csrc && result.length()>0) cachedRemoteSdp=result;
		return result;
	}

    /**
     * Order matters: the call drops its link to this interface first, running playback, record and
     * previews are then stopped, and ports are freed last.
     */
    public final void close()
    {
	   try
	   {
		if (engine.logLevel>=5)
			log(5, "EVENT, closing video interface object");

		if (call!=null)
		{
			if (call==engine.activeEndpoint)
			{
				// Only the active endpoint holds the engine's video owner slot.
				engine.releaseVideoOwner(call);
			}
			if (call!=null) {
				call.videoInterface=null;
			}
		}

		if (playbackState>=1 && playbackState<3) stopPlayback(-2, 2);

		// getOrCreateVideoState creates a state if none exists, so the record check runs only when
		// one is found or this call is the active endpoint.
		if ( ( hasVideoSessionState() || call==engine.activeEndpoint ) && getOrCreateVideoState().recordState>=1 && getOrCreateVideoState().recordState<3 ) stopRecord(-2);

		if (engine.directPreviewState>=1 && engine.directPreviewState<3)
		{
			stopPlayback(-2, 5);
		}
		if (engine.streamPreviewState>=1 && engine.streamPreviewState<3)
		{
			stopPlayback(-2, 6);
		}
		
		if (previewPort>0)
		{
		   // The shared Transport's port is left open, since other calls may still use it.
		   if (engine.mediaTransport==null || previewPort!=engine.mediaTransport.port) engine.releasePort(previewPort);
		}
		if (playbackPort>0)
		{
		   if (engine.mediaTransport==null || playbackPort!=engine.mediaTransport.port) engine.releasePort(playbackPort);
		}
		previewPort=-1;
		playbackPort=-1;

		call=null;
	   }
	   catch (Throwable ex)
	   {
	       engine.logError(3, "Video.Close", ex);
	   }
    }

	/**
	 * Moves one launch kind to stopping: 5 and 6 are the engine's direct and stream previews, any
	 * other number is this player; -2 stops all three and also releases the video owner.
	 */
	public final void stopPlayback(int line, int ltype)
	{
		try
		{
			if (ltype==-2)
			{
				if (engine.logLevel >= 7)
					log(7, "EVENT,check stop common video applet playback line: " + Integer.toString(line) + " type: all");

				stopPlayback(line, 2);
				stopPlayback(line, 5);
				stopPlayback(line, 6);
				engine.releaseVideoOwner(call);
				return;
			}

           if (engine.logLevel>=7) log(7, "EVENT,check stop common video applet playback line: "+Integer.toString(line)+" type: "+typeName(ltype));
	       // Each branch returns unless its state is 1 or 2, so repeated stops do nothing.
	       if (ltype==5)
	       {
				if (engine.directPreviewState>=1 && engine.directPreviewState<3) 
				{
				   engine.directPreviewState=3;
				}
				else return;
	       }
	       else if (ltype==6)
	       {
				if (engine.streamPreviewState>=1 && engine.streamPreviewState<3) 
				{
				   engine.streamPreviewState=3;
				}
				else return;
	       }
		   else
		   {
			   if ( playbackState>=1 && playbackState<3 )
			   {
				   playbackState=3;
			   }
			   else return;
           }
		   
		   // In engine states 2 and 3 the stop finishes on an AsyncTaskThread, which gets the
		   // line, kind and call; otherwise the state goes straight to 6.
		   if (engine.engineState==2 || engine.engineState==3)
		   {
		       if (engine.logLevel>=5) log(5, "EVENT, stop common video applet playback line: "+Integer.toString(line)+" type: "+typeName(ltype));
		       engine.releaseVideoOwner(call);
	           new AsyncTaskThread(
	  	               engine,
	  	               35,
	  	               line, 
	  	               ltype,
					   call);
		   }
		   else
		   {
	          if (ltype==5) { engine.directPreviewState=6; }
	          else if (ltype==6) { engine.streamPreviewState=6; }
	          else playbackState=6;
			  logStopStatus();
		   }
		}
		catch (Throwable ex)
		{
			engine.logError(4, "StopVideoAppletPlayback", ex);
		}
	}

	/**
	 * Messages at level 5 and above get a snapshot of record, playback and preview states, ports
	 * and launch settings appended.
	 */
	public final void log(int level, String text)
	{
		if (engine.logLevel<level) return;
		if (level>=5)
		{
		   text+=" [video record: ";
		   if (hasVideoSessionState()) text+=stateName(getOrCreateVideoState().recordState);
		   else text+="null";

		   // typeName(0) always prints notset here.
		   text+=" "+Integer.toString(playbackPort)+"  "+typeName(0)+", ";
		   text+="playback: "+stateName(playbackState)+" ";
		   text+=Integer.toString(previewPort)+"  "+typeName(0)+", ";
		   text+="preview: "+stateName(engine.directPreviewState)+"/"+stateName(engine.streamPreviewState)+" ";
		   text+=engine.logPrefix+", launch: "+typeName(launchType)+" "+launchOptions+" "+codecName+"]";
		}
		// Goes to the call's log when bound, else to the engine log.
		if (call!=null) call.logEvent(level, text);
		else engine.log(level, text, false);
	}
	
	/**
	 * Sets up player parameters for ltype: the codec from the call's video payload, the local
	 * payload number, the local address and ports, then the play SDP written to getPlaySdpPath.
	 */
	public final void prepare(SipEndpoint endpoint, String ltype)
	{
	   try
	   {
		  // Set before the checks below, so the warning and the player SDP branch always run.
		  launchType=2;

		  if (call==null) call=endpoint;
		  if (call!=null) engine.bindCall(call);
		  String codec=call!=null ? Integer.toString(call.getVideoPayload()) : "";
		  String oldcodec=codecName;
	      codecName=codec;
	      if (engine.logLevel>=5) log(5, "EVENT, set video codec p1 to "+codecName);
		  // With no call, the previous codecName is kept, and H264 is the last default.
		  if (codecName.length()<1)
		  {
			if (launchType!=1 && launchType<5)
			{
				if (engine.logLevel>=5) log(5, "WARNING, no video codec passed for PrepareVideoParameters with type "+typeName(launchType)+". old was: "+oldcodec);
			}
			codecName=oldcodec;
		    if (codecName.length()<1) codecName="H264";
		  }

		  String encodingName=engine.getEncodingName(codecName);
		  int pt=engine.getPayloadType(codecName);
		  // A positive payloadOverride wins; else engine state 1 picks 32 for codes -1026 or -1027
		  // and 96 otherwise, and other states reuse the local payload type.
		  int rpt=engine.payloadOverride;
		  if (rpt<=0)
		  {
			int mincode=engine.getCodecErrorCode(pt, false);
			if ( engine.engineState==1 ) rpt = (mincode == -1026 || mincode == -1027) ? 32 : 96;
			else rpt=pt;
		  }
		  String payload=Integer.toString(pt);
		  String rpayload=Integer.toString(rpt);

		  codecName=engine.normalizeCodecName(encodingName);
		  if (call != null) remoteAddress=call.getOtherPartyDisplayName();

		  if (engine.logLevel>=5) log(5, "EVENT, prepare video on "+ltype+". set video codec p4 to "+codec+" "+codecName+" "+encodingName+" "+payload+" "+rpayload+" type: "+typeName(launchType));

		  if ( call!=null )
		  {
		      // Both are reset to -1 for the new video session.
		      call.lastRouteIdAlt=-1;
			  call.dtmfPayload=-1;
		  }
		  
		  engine.localAddress=engine.localAddress.trim();
		  // A missing or non-IP address is replaced by a fresh detection before it goes into the
		  // SDP.
		  if (engine.localAddress.length()<2 || !engine.isIpAddress(engine.localAddress)) engine.localAddress=engine.detectLocalAddress();

		  // getPort runs first so allocatePort below returns this port instead of allocating
		  // another.
		  if (launchType==2 && launchType<5) previewPort = getPort();

		  if (engine.sdpHost.length()<1 && engine.fallbackHost.length()>1)
		  {
			 engine.sdpHost=engine.fallbackHost;
		     // A trailing path separator is cut from the fallback host.
		     if (engine.sdpHost.length()>1 && engine.sdpHost.charAt(engine.sdpHost.length()-1)==engine.pathSeparator.charAt(0)) engine.sdpHost=engine.sdpHost.substring(0, engine.sdpHost.length()-1);
		  }

		  sessionCounter++;

		  if ( launchType==2 )
		  {
		    String sdp;
		    if (call!=null)
		    {
				if (engine.logLevel>=5) log(5, "EVENT, using playback video codec " + codecName + " " + encodingName + " " + payload + " " + rpayload);
		      
		        if ( engine.ipv6Enabled && engine.getAddressFamily(0, engine.localAddress)==2 )
		        {
		            // The origin session id is the local audio port with a 2 appended, for example
		            // port 4000 gives 40002; an IPv6 local address switches both origin and
		            // connection lines to IP6.
		            sdp="v=0\r\no="+call.getUsernameNoSpace(1400)+" "+Integer.toString(call.localAudioPort)+"2 "+Integer.toString(sessionCounter)+" IN IP6 "+engine.localAddress+"\r\n";
		            sdp+="c=IN IP6 "+engine.localAddress+"\r\n";
		        }
			    else
			    {
			        sdp="v=0\r\no="+call.getUsernameNoSpace(1400)+" "+Integer.toString(call.localAudioPort)+"2 "+Integer.toString(sessionCounter)+" IN IP4 "+engine.localAddress+"\r\n";
			        sdp+="c=IN IP4 "+engine.localAddress+"\r\n";
			    }

		        sdp+="t=0 0\r\n";
		        sdp+="m=video "+Integer.toString(allocatePort())+" RTP/AVP "+rpayload+"\r\n";
                sdp+="a=rtpmap:"+rpayload+" "+encodingName+"/90000\r\n";
				sdp+=call.buildFmtpLine(pt, rpt);

				int bitrate=getBitrate(call.getVideoPayload(), call);
			    // Only a positive bitrate adds a b=AS line.
			    if (bitrate>0) sdp+="b=AS:"+Integer.toString(bitrate)+"\r\n";
		    }
			else
			{
				if (engine.logLevel>=5) log(5, "EVENT, no ep for playback video sdp");
				if ( engine.ipv6Enabled && engine.getAddressFamily(0, engine.localAddress)==2 )
				{
                    sdp = "v=0\r\no=- 7 " + Integer.toString(sessionCounter) + " IN IP6 " + engine.localAddress + "\r\n";
                    sdp += "c=IN IP6 " + engine.localAddress + "\r\n";
                } else {
                    sdp = "v=0\r\no=- 7 " + Integer.toString(sessionCounter) + " IN IP4 " + engine.localAddress + "\r\n";
                    sdp += "c=IN IP4 " + engine.localAddress + "\r\n";
                }
	            sdp+="m=video "+Integer.toString(allocatePort())+" RTP/AVP "+rpayload+"\r\n";
   		        sdp+="a=rtpmap:"+rpayload+" "+encodingName+"/90000\r\n";
			}
			// The stored text keeps the real port; only the written file gets the shifted one.
			// With a Transport on 40004 the stored SDP says 40004 and the file says 40006.
			sessionDescription=sdp+"\r\n";

		    if (engine.logLevel>5) log(6, "EVENT, video sdp: " + sessionDescription);
		    // ffplay reads this file: it listens two ports above the Transport, which relays the far end's RTP there
		    engine.writeTextFile(engine.replaceBetween(sessionDescription, "\nm=video ", " RTP", Integer.toString(previewPort+2)), getPlaySdpPath(), false);
		    if (engine.logLevel>4) log(5, "EVENT, video sdp saved to: "+getPlaySdpPath());
		  }

	      if (engine.logLevel>=3) log(3, "EVENT,will start video on: "+ltype+", type: "+typeName(launchType)+", codec: "+codecName+" "+encodingName+" "+payload+" "+rpayload+", port: "+Integer.toString(previewPort)+"/"+Integer.toString(playbackPort));
	   }
	   catch (Throwable ex)
	   {
	       engine.logError(3, "PrepareVideoParameters", ex);
	   }
	}
	
	/**
	 * Reads a six-hex-digit profile-level-id into profileName, pixelFormat, levelName and
	 * codecOptions, and returns false for any other length; non-hex digits throw
	 * NumberFormatException, which is not caught.
	 */
	public final boolean parseProfileLevelId(String id)
	{
		if (id.length()!=6) return false;

		id=id.toUpperCase();
    
		// The first byte is the profile, the second the constraint flags, the third the level.
		int profile=Integer.parseInt(id.substring(0, 0+2), 16);
		int constraints=Integer.parseInt(id.substring(2, 2+2), 16);

		profileName="";
		pixelFormat="";
		levelName="";
		codecOptions="";

		switch(profile)
		{
			case 0x2C
				//0x2C (CAVLC 4:4:4 Intra profile)
			:
				profileName="high444"; pixelFormat="yuv444p"; codecOptions=" -intra"; codecOptions+=" -coder"; codecOptions+=" -vlc";
				break;
			case 0x42
				//0x42 Y 0xE0	28 (Baseline profile + respective constraints)
			:
				if ( (constraints&0x40)>0 ) { profileName="baseline"; pixelFormat="yuv420p"; }
				else { profileName="baseline"; pixelFormat="yuv420p"; }
				break;
			case 0x4D
				//0x4D Y 0x80   28 (Main profile + respective constraints)
			:
				if ( (constraints&0x80)>0 ) { profileName="baseline"; pixelFormat="yuv420p"; }
				else { profileName="main"; pixelFormat="yuv420p"; }
				break;
			case 0x58
				//0x58 Y 0x80   28 (Extended profile + respective constraints)
			:
				if ( (constraints&0xC0)>0 ) { profileName="baseline"; pixelFormat="yuv420p"; }
				else if ( (constraints&0x80)>0 ) { profileName="baseline"; pixelFormat="yuv420p"; }
				else { profileName="baseline"; pixelFormat="yuv420p"; }
				break;
			case 0x64
				//0x64 0x00 0x00	28 (High profile with no constraint set flags)
			:
				profileName="high";
				pixelFormat="yuv420p";
				break;
			case 0x6E
				//0x6E Y 0x00	28 (High 10 profile + respective constraints)
			:
				if ( (constraints&0x10)>0 ) { profileName="high10"; pixelFormat="yuv420p10le"; }
				else if ( constraints==0 ) { profileName="high10"; pixelFormat="yuv420p10le"; codecOptions=" -intra"; }
				else { profileName="high10"; pixelFormat="yuv420p10le"; }
				break;
			case 0x7A
				//0x7A Y 0x00	28 (High 4:2:2 profile + 4:2:2 constraints)
			:
				if ( (constraints&0x10)>0 ) { profileName="high422"; pixelFormat="yuv422p"; }
				else if ( constraints==0 ) { profileName="high422"; pixelFormat="yuv422p"; codecOptions=" -intra"; }
				else { profileName="high422"; pixelFormat="yuv422p"; }
				break;
			case 0xF4
			 	//0xF4 Y 0x00	28 (High 4:4:4 profile + respective constraints)
			: 
            	 if ( (constraints&0x10)>0 ) { profileName="high444"; pixelFormat="yuv444p"; }
				 else if ( constraints==0 ) { profileName="high444"; pixelFormat="yuv444p"; codecOptions=" -intra"; }
				 else { profileName="high444"; pixelFormat="yuv444p"; }
				break;
			// Unknown profiles read as baseline 4:2:0.
			default:
				profileName="baseline";
				pixelFormat="yuv420p";
				break;
		  }

          // The level byte in decimal gets a dot before its last digit: 1f is 31 and gives 3.1, 2a
          // gives 4.2, and a one-digit value such as 09 gives .9.
          String level=Integer.toString(Integer.parseInt(id.substring(4, 4+2), 16));
		  levelName = level.substring(0, level.length()-1)+"."+level.substring(level.length()-1);
 
		  return true;
	}

	/**
	 * Reads the frame rate from fmtp max-fps, then max-fr, then an a=framerate line, and returns
	 * -1 when none gives a positive number.
	 */
	public final int getMaxFramerate(int payload, SipEndpoint ep)
	{
		int mfps=-1;
		if (call!=null) ep=call;
		// Only positive cached values are used, so a -1 result is looked up again next time.
		if (hasVideoSessionState() && getOrCreateVideoState().cacheValid && getOrCreateVideoState().maxFramerate>0)
			return getOrCreateVideoState().maxFramerate;
			
		if (ep!=null)
		{
		  mfps=SipEngine.toInt(-1, ep.request.getFmtpParam(payload, "max-fps"));
		  if (mfps<1)
		  {
		    mfps=SipEngine.toInt(-1, ep.request.getFmtpParam(payload, "max-fr"));
		  }
		  if (mfps<1 && ep.request.body.contains("\na=framerate:"))
		  {
		    String videosdp=engine.extractSdpSection(ep.request.body, "\nm=audio ", "\nm=video ", "");
		    if (videosdp.contains("\na=framerate:")) mfps=SipEngine.toInt(-1, engine.valueBetween(videosdp, "\na=framerate:", "\r", false).trim());
		  }
		}
		
		if (hasVideoSessionState()) getOrCreateVideoState().maxFramerate=mfps;
		
		return mfps;
	}

	/**
	 * Built once: calls with counter 1 or more get their own mvideo_x file, which close-time
	 * cleanup looks for; others use the engine's default SDP file name.
	 */
	public final String getPlaySdpPath()
	{
		if (playSdpPath.length()>0) return playSdpPath;

		if (call!=null && call.counter>=1) 
		{
		 	playSdpPath=engine.getDataDirectory()+("mvideo_x")+Integer.toString(call.counter)+("_play.sdp");

			engine.sdpFileSaved=true;
		}
		else playSdpPath=engine.getDataDirectory()+engine.sdpFileName;

		return playSdpPath;
	}

	/**
	 * Stops recording only from states 1 and 2, clears the cached parameters so the getters read
	 * the next SDP afresh, then finishes either on an AsyncTaskThread or by setting state 6 at
	 * once.
	 */
	public final void stopRecord(int line)
	{
		try
		{
	       if (engine.logLevel>=7) log(7, "EVENT,check stop common video applet record line: "+Integer.toString(line));

		   if ( getOrCreateVideoState().recordState<1 || getOrCreateVideoState().recordState>=3 ){
		       if (engine.logLevel>=5) log(5, "EVENT, skip video record stop because not started "+Integer.toString(line));
		       return;
		   }
		
		   // When another endpoint still has active video and errors below state 15, video is
		   // redirected to it and recording keeps going.
		   if (engine.callManager!=null && !engine.disableStopVerification)
		   {
  		      SipEndpoint ep=engine.callManager.findEndpointWithVideo(-1, 3, call);
			  if (ep!=null && ep!=call && ep.getActiveCode()>0 && ep.errorCount>0 && ep.state<15){
			     if (engine.logLevel>=5) ep.logEvent(5, "EVENT, skip video record stop because other ep has video");
   		         engine.redirectVideo(ep);
                 return;
			  }
		   }

		   if (getOrCreateVideoState().recordState<3) getOrCreateVideoState().recordState=3;
		   // These values are the ones the getters treat as misses: bitrate -2, frame rate 0,
		   // quality -1.
		   getOrCreateVideoState().cacheValid=false;
		   getOrCreateVideoState().bitrate=-2;
		   getOrCreateVideoState().maxFramerate=0;
		   getOrCreateVideoState().qualityLevel=-1;
		   getOrCreateVideoState().packetizationMode = "";
           getOrCreateVideoState().spropParameterSets = "";
		   getOrCreateVideoState().fmtpParams = "";
		   getOrCreateVideoState().profileLevelId = "";
		   if (engine.engineState==2 || engine.engineState==3)
		   {
		       if (engine.logLevel>=5) log(5, "EVENT, stop common video applet record line: "+Integer.toString(line));
		       engine.releaseVideoOwner(call);
	           new AsyncTaskThread(
	  	               engine,
	  	               33,
	  	               line, 
	  	               -1,
					   call);
		   }
		   else
		   {
			   getOrCreateVideoState().recordState=6;
			   logStopStatus();
		   }
		}
		catch (Throwable ex)
		{
			engine.logError(4, "StopVideoAppletRecord", ex);
		}
	}

	/**
	 * Binds endpoint if no call is bound, then stops playback and recording with the owner
	 * released before and after. Kind -1 is not -2, so only this player's state is stopped, not
	 * the previews.
	 */
	public final void stop(SipEndpoint endpoint)
	{
	   try
	   {
		if (call==null) call=endpoint;

		engine.releaseVideoOwner(call);
	    stopPlayback(-2, -1);
		stopRecord(-2);
		engine.releaseVideoOwner(call);
	   }
	   catch (Throwable ex)
	   {
	       engine.logError(4, "StopVideoApplet", ex);
	   }
	}

	/**
	 * Port for the play SDP: the shared Transport's port, created on first use at mediaPort or
	 * 40004, then the call's slot, then a stored or newly allocated playbackPort.
	 */
	public final int getPort()
	{
		if (engine.mediaTransport==null)
		{
		  int pp=engine.mediaPort<1000 ? -1 : engine.mediaPort;
	      if (pp<1) pp=40004;
	      int transportPort=engine.allocateLocalPort(pp, null, false);
	      engine.mediaTransport=new Transport(engine);
		  engine.mediaTransport.timeoutSeconds=15;
	      engine.mediaTransport.start(transportPort);
		}
		
	    int tport=engine.mediaTransport!=null ? engine.mediaTransport.port : -1;
		// Values up to 6 are treated as no port.
		if (tport>6) return tport;
		
		if (call!=null && call.slot>6)
		{
			if (playbackPort!=call.slot)
			{
				playbackPort=call.slot;
			}
			return call.slot;
		}
		
		if (playbackPort>6) return playbackPort;

		int pp=engine.mediaPort<1000 ? -1 : engine.mediaPort;
		playbackPort=engine.allocateLocalPort(pp, call, true);
		return playbackPort;
	}
	
	
	/**
	 * Returns the fmtp packetization-mode as sent, or empty; a valid cache returns whatever is
	 * stored, even empty.
	 */
	public final String getPacketizationMode(int payload, SipEndpoint ep)
	{
		if (call!=null) ep=call;
		
		if (hasVideoSessionState() && getOrCreateVideoState().cacheValid && getOrCreateVideoState().packetizationMode.length()>=0)
			return getOrCreateVideoState().packetizationMode;
	
	  //usual values: 0 (single NAL unit mode), 1 (non-interleaved mode), 2 (interleaved mode)
	  String packetization="";

	  if (ep!=null) packetization=ep.request.getFmtpParam(payload, "packetization-mode");
	  if (packetization.length()<1) packetization="";

	  if (hasVideoSessionState()) getOrCreateVideoState().packetizationMode=packetization;
	  
	  return packetization;
	}

	/**
	 * Keeps an existing port above 6. Otherwise asks for videoPort if it is 1000 or more, else
	 * playbackPort+2, else call slot+2, else -1 for the engine to choose; for example playbackPort
	 * 40004 requests 40006.
	 */
	public final int allocatePort()
	{
		if (previewPort>6) return previewPort;
        int pp=engine.videoPort<1000 ? playbackPort>=1000 ? playbackPort+2 : call!=null && call.slot>1000 ? call.slot+2 : -1 : engine.videoPort;
   	    previewPort=engine.allocateLocalPort(pp, call, false);
		engine.notifyPort(previewPort);
		return previewPort;
	}
	
	/**
	 * Uses the fmtp sprop-parameter-sets; when absent, codec code -1020 gets the in-band parameter
	 * sets attribute instead.
	 */
	public final String getSpropParameterSets(int payload, SipEndpoint ep)
	{
		if (call!=null) ep=call;
		if (hasVideoSessionState() && getOrCreateVideoState().cacheValid && getOrCreateVideoState().spropParameterSets.length()>=0)
			return getOrCreateVideoState().spropParameterSets;
	
		String params="";

		if (ep!=null) params=ep.request.getFmtpParam(payload, "sprop-parameter-sets");
		if (params.length()<1)
		{	
		   params="";
		   int mincode= engine.getCodecErrorCode(payload, false);
		   if ( mincode==-1020 ) {params="in-band-parameter-sets=1";}
		}
		
		if (hasVideoSessionState()) getOrCreateVideoState().spropParameterSets=params;
		
		return params;
	}

	public final String getPreviewSdpPath()
	{
		if (previewSdpPath.length()>0) return previewSdpPath;

        previewSdpPath=engine.getDataDirectory()+("mvideo_preview.sdp");

		return previewSdpPath;
	}

	public final String getRecordSdpPath()
	{
		if (recordSdpPath.length()>0) return recordSdpPath;

		// Both branches give the same fixed name, so the path doesn't depend on the call.
		if (call!=null && call.counter>=1) 
		 	recordSdpPath=engine.getDataDirectory()+("mvideo_rec.sdp");
		else recordSdpPath=engine.getDataDirectory()+("mvideo_rec.sdp");

		return recordSdpPath;
	}

	/**
	 * Looks for a state in this order: this interface, then the active endpoint's interface while
	 * its state is below 17, then the video owner. getOrCreateVideoState picks the active
	 * endpoint's interface even when it has no state yet, so the two can settle on different
	 * objects.
	 */
	public final boolean hasVideoSessionState()
	{
		VideoState r=videoState;
		if (r==null)
		{
			if ( engine.activeEndpoint!=null && engine.activeEndpoint.videoInterface!=null && engine.activeEndpoint.videoInterface.videoState!=null && engine.activeEndpoint.state<17) r=engine.activeEndpoint.videoInterface.videoState;
			else if ( engine.videoOwner!=null && engine.videoOwner.videoState!=null ) r=engine.videoOwner.videoState;
		}
		return r!=null;
	}

	public final void logStopStatus()
	{
		// Checks only this interface's own videoState, not a shared one.
		if (engine.logLevel >= 5 && !((videoState!=null && videoState.recordState>=1 && videoState.recordState<6) || (playbackState>=1 && playbackState<6))){
			log(5, "EVENT, video fully stopped");
		}
	}

	/**
	 * Unlike hasVideoSessionState, this never returns null: it creates a VideoState on whichever
	 * holder it picks.
	 */
	public final VideoState getOrCreateVideoState()
	{
		if ( engine.activeEndpoint!=null && engine.activeEndpoint.videoInterface!=null && engine.activeEndpoint.state<17 )
		{
			if ( engine.activeEndpoint.videoInterface==null ) engine.activeEndpoint.getVideoInterface(98);
			if ( engine.activeEndpoint.videoInterface.videoState==null ) engine.activeEndpoint.videoInterface.videoState=new VideoState();
			return engine.activeEndpoint.videoInterface.videoState;
		}
		else if ( engine.videoOwner!=null )
		{
			if ( engine.videoOwner.videoState==null ) engine.videoOwner.videoState=new VideoState();
			return engine.videoOwner.videoState;
		}
		else
		{
			if ( videoState==null ) {videoState=new VideoState();}
			return videoState;
		}
	}

	public final void startPlayback()
	{
		try
		{
			if (SipEngine.videoDisabled) return;
		}
		catch (Throwable ex)
		{
			engine.logError(4, "StartVideoApplet", ex);
		}
	}

	// The ffmpeg (true) or ffplay (false) to run: Debian's in /usr/bin, else the name for the PATH to find.
	public final String binaryPath(boolean ffmpeg)
	{
		String name=ffmpeg ? "ffmpeg" : "ffplay";
		if (new java.io.File("/usr/bin/"+name).canExecute()) return "/usr/bin/"+name;
		return name;
	}
}
