/*
 * Classifies 16-bit little-endian audio frames as talk or silence for one direction of a call,
 * adapts a level threshold as the call goes on, and in some modes scales the samples by an
 * automatic gain. processFrame cuts each buffer into 160-byte chunks for processSamples.
 * processSamples computes a level, adds it to the engine-wide or endpoint counters, and moves
 * talking and vadStatus through hysteresis counters. The threshold is tuned through
 * computeThresholdStep and windows of min-talk and max-silence statistics, with larger steps early
 * in the call. isTalking and getVadStatus read the result and report silence once no buffer has
 * arrived for more than a second.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;
import com.lanmelio.jvoip.TextJoiner;
import com.lanmelio.jvoip.TextUtil;

public final class VoiceActivityDetector
{
	/** frames that could not be evaluated; while positive the detector reports talk. */
	public int unusableCount = 0;
	public SipEngine engine = null;
	/** -2 until the first frame is processed, then 80. */
	public int frameLength = -2;

	/** time of the last slow threshold adjustment. */
	public long lastThresholdCheckTime;
	/** start of the window in which mode changes are counted. */
	public long modeWindowStart;
	/**
	 * Transitions counted in the current 30-second window; more than 34 of them lowers the
	 * threshold.
	 */
	public int modeChangeCount;
	/**
	 * Total talk/silence switches since construction; it picks step sizes and window lengths.
	 */
	public int modeChanges;
	public long firstActivityTime;
	/**
	 * Number of threshold adjustments so far; like modeChanges, it makes later adjustments
	 * smaller.
	 */
	public int adjustmentCount;
	/**
	 * Consecutive opposing frames needed to leave silence; set to 1 on the first analysed frame.
	 */
	public int silenceTransitionFrames;
	/**
	 * Consecutive opposing frames needed to leave talk; set to 60, so ending talk is much slower
	 * than starting it.
	 */
	public int talkTransitionFrames;
	/**
	 * Frames per adaptation window before scaling; the window lengths are derived from it.
	 */
	public int baseFrameCount;

	public boolean talking;
	/** -2 silence, -1 probably silence, 1 probably talk, 2 talk. */
	public int vadStatus;
	public int lastVadStatus;
	/**
	 * Consecutive frames whose raw state disagrees with talking; any frame that agrees resets it.
	 */
	public int transitionCounter;
	/**
	 * Zero means not yet initialised; while it is zero, processSamples returns before collecting
	 * statistics.
	 */
	public int threshold;

	/** level statistics collected between threshold adaptations. */
	public int minTalkLevel;
	public int maxSilenceLevel;
	public int talkFrameCount;
	public int silenceFrameCount;

	/** 1.0 = unity gain. */
	public float autoGain;
	/** length of the current auto-gain measurement window. */
	public long gainWindowMs;
	public long gainWindowStart;
	/**
	 * Samples added to gainSum in the current window, capped at 10000.
	 */
	public long gainSampleCount;
	public long gainSum;
	/**
	 * Below -999 means no reference level has been measured yet.
	 */
	public float averageLevel;

	/**
	 * When set and holding an endpoint, outgoing frames also add to that endpoint's counters.
	 */
	public CallContext levelStats;
	/**
	 * Time of the last accepted buffer; zero until then, which turns off the one-second staleness
	 * check.
	 */
	public long lastPacketTime;
	/**
	 * -1 at start, 0 after a stale check, 1 after packets resume; it makes each log message fire
	 * only once per change.
	 */
	public int packetState;
	public VadTimer processTimer;
	public VadTimer invalidLengthTimer;
	public VadTimer unusableTimer;
	/**
	 * Level of the last analysed frame, in the units that threshold uses.
	 */
	public int currentLevel;

	public final boolean incoming;
	public final String label;
	public final int mode;

	/**
	 * Builds an idle detector: silent, no threshold, unity gain, 3-second first gain window, and
	 * all timers created lazily.
	 */
	public VoiceActivityDetector(boolean incoming, SipEngine engine, int mode, String label)
	{
		lastThresholdCheckTime = SystemClock.elapsedRealtime();
		modeWindowStart = SystemClock.elapsedRealtime();
		modeChangeCount = 0;
		modeChanges = 0;
		firstActivityTime = 0L;
		adjustmentCount = 0;
		silenceTransitionFrames = 0;
		talkTransitionFrames = 0;
		baseFrameCount = 0;
		talking = false;
		vadStatus = 0;
		lastVadStatus = 0;
		transitionCounter = 0;
		threshold = 0;
		minTalkLevel = Integer.MAX_VALUE;
		maxSilenceLevel = 0;
		talkFrameCount = 0;
		silenceFrameCount = 0;
		autoGain = 1.0F;
		gainWindowMs = 3000L;
		gainWindowStart = SystemClock.elapsedRealtime();
		gainSampleCount = 0L;
		gainSum = 0L;
		averageLevel = -1000.0F;
		levelStats = null;
		lastPacketTime = 0L;
		packetState = -1;
		processTimer = null;
		invalidLengthTimer = null;
		unusableTimer = null;
		currentLevel = 0;
		this.incoming = incoming;
		this.engine = engine;
		this.label = label;
		this.mode = mode;
	}

	// ------------------------------------------------------------------
	// Silence detection
	// ------------------------------------------------------------------

	/** threshold step: larger early in the call while few adjustments were made. */
	public final int computeThresholdStep()
	{
		// Step is 1 once the call has settled; e.g. with 1 change, 50 adjustments and 5 seconds
		// since first activity, it returns 3.
		if ( modeChanges > 12
			|| adjustmentCount > 4000
			|| SystemClock.elapsedRealtime() - firstActivityTime > 120000L )
			return 1;

		if ( modeChanges < 2
			&& adjustmentCount < 200
			&& SystemClock.elapsedRealtime() - firstActivityTime < 10000L )
			return 3;
		else if ( modeChanges < 6
			&& adjustmentCount < 1000
			&& SystemClock.elapsedRealtime() - firstActivityTime < 40000L )
			return 2;

		return 1;
	}

	/**
	 * Processes a buffer of 16-bit little-endian samples; buffers are split into 160-byte frames.
	 */
	public final void processFrame(int bufferSize, byte[] buffer)
	{
		// A non-positive mode turns the detector off entirely, so lastPacketTime stays zero and
		// isTalking keeps returning false.
		if ( bufferSize < 1 || mode <= 0 ) return;

		lastPacketTime = SystemClock.elapsedRealtime();

		if ( bufferSize == 160 )
		{
			processSamples( 0, buffer );
			return;
		}
		if ( bufferSize == 320 )
		{
			processSamples( 0, buffer );
			processSamples( 160, buffer );
			return;
		}

		// Any other multiple of 160, e.g. 480, is handled as three chunks at offsets 0, 160 and
		// 320.
		if ( bufferSize % 160 == 0 )
		{
			// chunk larger frames
			int offset = 0;
			while ( offset < bufferSize )
			{
				processSamples( offset, buffer );
				offset += 160;
			}
			return;
		}

		// invalid buffer size
		unusableCount++;
		if ( unusableCount == 1 && engine.logLevel > 5 )
			logEvent(6, "WARNING,buffer length is unusable " + Integer.toString( bufferSize ) );

		if ( invalidLengthTimer == null )
			invalidLengthTimer = new VadTimer( engine, 10L, "VADinvalidlength" );

		// When already talking, the state holds; from silence it switches to talk only if the
		// timer has run out, and then restarts the timer.
		if ( talking || invalidLengthTimer.remaining == 0 )
		{
			if( !talking ) invalidLengthTimer.start();

			vadStatus = 1;
			talking = true;
		}
	}

	/**
	 * Analyses exactly 160 bytes (80 samples) from offset, so the caller must ensure offset + 160
	 * fits in the buffer; frames are analysed only while processTimer's remaining is zero.
	 */
	public final void processSamples(int offset, byte[] buffer)
	{
		if (processTimer == null)
			processTimer = new VadTimer( engine, 130L, "VADprocess" );

		if (processTimer.remaining == 0 )
		{
			// Only the first analysed frame matches here, since frameLength starts at -2; it sets
			// the fixed frame counts once.
			if( frameLength*2 != 160 )
			{
				frameLength = 80;
				silenceTransitionFrames = 1;
				talkTransitionFrames = 60;
				baseFrameCount = 80;
			}

			currentLevel = 0;
			int end = offset + 160;
			int maxval = 0;
			for ( int p=offset; p<end; p+=2 )
			{
				// Rebuilds a signed sample from the low byte at p and the high byte at p+1; e.g.
				// bytes 0x34, 0x12 give 4660.
				int ns = (short)((buffer[p+1] << 8) | (buffer[p] & 0xFF));
				if ( ( ns > 932735 || ns < -932735 ) && engine.logLevel > 5 )
					logEvent(6, "WARNING, invalid frame value: " + Integer.toString( ns ) );

				// After this, ns is the magnitude; because ns is an int, -32768 becomes 32768.
				if ( ns < 0 ) ns *= -1;
				currentLevel += ns;
				// The running sum never decreases, so maxval ends equal to the full sum of
				// magnitudes.
				if ( currentLevel > maxval )
					maxval = currentLevel;
			}

			// Mean absolute amplitude over the 80 samples.
			currentLevel = currentLevel / 80;

			if ( incoming )
			{
				// Engine-wide incoming level totals; each detector adds to the fields for its
				// direction.
				engine.inLevelSum += currentLevel;
				engine.inLevelCount++;
				if ( currentLevel > engine.inLevelPeak ) engine.inLevelPeak = currentLevel;
				engine.inLevelSeen = true;
			}
			else
			{
				engine.outLevelSum += currentLevel;
				engine.outLevelCount++;
				if ( currentLevel > engine.outLevelPeak ) engine.outLevelPeak = currentLevel;
				engine.outLevelSeen = true;
				// Outgoing levels also go to the call's endpoint while calls are active.
				if ( engine.activeCalls > 0 && levelStats != null && levelStats.endpoint != null )
				{
					SipEndpoint endpoint = levelStats.endpoint;
					endpoint.noAudioTime += currentLevel;
					endpoint.remoteSamples++;
					if ( currentLevel > endpoint.remoteMaxEnergy ) endpoint.remoteMaxEnergy = currentLevel;
					endpoint.badEndFlag = true;
				}
			}

			// deviation of the samples from the average level
			double var = 0;
			for ( int p=offset; p<end; p+=2 )
			{
				int ns = (short)((buffer[p+1] << 8) | (buffer[p] & 0xFF));
				var += Math.pow( (double)ns - currentLevel, 2 );
			}

			// Adds mean, maxval/80 and the standard deviation from the mean, then scales down;
			// e.g. 80 samples of 1000 give (1000 + 1000 + 0) / 25 = 80.
			currentLevel = (currentLevel + (maxval / 80) + (int) Math.sqrt( var / 80 ));
			currentLevel = (currentLevel/25);

			if ( currentLevel < 0 )
			{
				if ( engine.logLevel > 5 )
					logEvent(6, "WARNING,invalid level value: " + Integer.toString( currentLevel ) );

				unusableCount++;
			}
			else if ( currentLevel > 932635 )
			{
				unusableCount++;
				if ( unusableCount == 1 && engine.logLevel > 5 )
					logEvent(5, "WARNING,signal is unusable " + Integer.toString( currentLevel ) );
			}

			// Each frame whose level is strictly between 0 and 927000 removes up to two unusable
			// counts, so a count of 3 drops to 1 after one good frame.
			if ( unusableCount > 0 )
			{
				if ( currentLevel < 927000 && currentLevel > 0 )
				{
					unusableCount--;
					if ( unusableCount > 0 )
						unusableCount--;

					if ( unusableCount <= 0 && engine.logLevel > 5 )
						logEvent(5, "EVENT,signal return to usable " + Integer.toString( currentLevel ) );
				}
				if ( unusableCount > 0 )
				{
					if ( unusableTimer == null )
						unusableTimer = new VadTimer( engine, 10L, "VADunusable" );

					// Same hold-or-start-timer rule as for invalid buffer lengths, and the frame
					// then skips all threshold logic.
					if ( talking || unusableTimer.remaining == 0 )
					{
						if( !talking ) unusableTimer.start();

						vadStatus = 1;
						talking = true;
					}
					return;
				}
			}

			// automatic gain in modes 3 and 5; mode 3 stops after this step
			if ( ( mode == 3 || mode == 5 ) && ( engine.hasActiveMedia() || engine.pendingCalls > 0 ) )
			{
				// Collects at most 10000 levels per window; later ones in the same window are
				// dropped.
				if ( gainSampleCount < 10000L )
				{
					gainSum += currentLevel;
					gainSampleCount++;
				}

				if ( SystemClock.elapsedRealtime() - gainWindowStart > gainWindowMs && gainSampleCount > 0 )
				{
					gainWindowStart = SystemClock.elapsedRealtime();
					// Divides by the window length in milliseconds, not by the sample count; e.g.
					// a sum of 300000 over 3000 ms gives 100.
					int level = (int)(gainSum / gainWindowMs);
					gainSum = 0;
					gainSampleCount = 0;
					if ( averageLevel < -999.0F )
					{
						// first measurement becomes the reference level
						averageLevel = level;
					}
					else
					{
						// Reference over current level; e.g. reference 100 and current 50 give
						// 2.0, which is 1.0 away from gain 1.0, so the gain becomes 1.2.
						float gainQuotient = averageLevel / level;
						double change = gainQuotient - autoGain;
						if ( change > 0.2 || change < -0.2 )
						{
							if ( gainQuotient > autoGain )
								autoGain = (float) (autoGain * 1.2);
							else if ( gainQuotient < autoGain )
								autoGain = (float) (autoGain * 0.8);

							// After a change, the next measurement waits 8 seconds, and the gain
							// stays within 0.25 to 4.0.
							gainWindowMs = 8000L;
							if ( autoGain > 4.0 ) autoGain = 4.0F;
							else if ( autoGain < 0.25 ) autoGain = 0.25F;

							if ( engine.logLevel >= 5 )
								logEvent(5, TextJoiner.appendInt( level, new StringBuilder( "EVENT,average signal level is " ),
										". auto gain set to: " ).append( Float.toString( autoGain ) ).toString() );
						}
						else
						{
							// gain is stable, measure less often
							if ( gainWindowMs < 30000L )
								gainWindowMs = 30000L;
							else
								gainWindowMs = 60000L;
						}
					}
				}

				// Scales the samples in place, clamped to the range -32767 to 32766, so callers
				// receive the amplified audio in the same buffer.
				if ( autoGain != 1.0 )
				{
					for ( int p=offset; p < end; p+=2 )
					{
						int val = SampleIo.readSample(p, buffer);
						int round = Math.round(autoGain * val);
						SampleIo.writeSample(round <= -32768 ? -32767 : round >= 32767 ? 32766 : round, buffer, p);
					}
				}

				if ( mode == 3 )
					return;
			}

			// Set once, at the first frame that reaches state logic; all time-based schedules
			// below count from it.
			if ( firstActivityTime == 0 )
			{
				firstActivityTime = SystemClock.elapsedRealtime();
			}

			// Raw per-frame decision; talking follows it only after enough consecutive frames
			// agree.
			boolean state = currentLevel > threshold;
			if ( talking == state )
			{
				if ( talking ) vadStatus = 2;
				else vadStatus = -2;

				// A level within 4 of the threshold reports the weak status ±1 instead of ±2.
				if ((threshold - currentLevel) > -5 && (threshold - currentLevel) < 5)
				{
					if ( talking ) vadStatus = 1;
					else vadStatus = -1;
				}
				transitionCounter = 0;

				// a long stretch in one state nudges the threshold
				if ( SystemClock.elapsedRealtime() - lastThresholdCheckTime > 25000L || SystemClock.elapsedRealtime() - lastThresholdCheckTime > 13000L )
				{
					lastThresholdCheckTime = SystemClock.elapsedRealtime();
					if ( state )
					{
						if (threshold < 40000)
						{
							adjustmentCount++;
							threshold += computeThresholdStep( );
							if ( engine.logLevel > 5 )
								logEvent(6, "EVENT,Too much talk. increasing treshold to " + Integer.toString(threshold) );
						}
					}
					else if (threshold > 10 )
					{
						adjustmentCount += computeThresholdStep( );
						threshold--;
						if ( engine.logLevel > 5 )
							logEvent(6, "EVENT,Too much silence. decreasing treshold to " + Integer.toString(threshold) );
					}
				}
			}
			else
			{
				transitionCounter++;
				// To enter talk, silenceTransitionFrames opposing frames are needed; to end talk,
				// talkTransitionFrames are needed.
				if (transitionCounter >= (talking ? talkTransitionFrames : silenceTransitionFrames))
				{
					talking = !talking;
					// After a switch the process timer runs, and frames during it keep the new
					// state without analysis.
					processTimer.start();

					if ( talking )
						vadStatus = 2;
					else
						vadStatus = -2;

					if ((threshold - currentLevel) > -5 && (threshold - currentLevel) < 5)
					{
						if ( talking ) vadStatus = 1;
						else vadStatus = -1;
					}

					if ( ( engine.logLevel >= 4 && engine.hasActiveMedia() ) || engine.logLevel > 6 )
					{
						logEvent(4, "EVENT,Silence detection transition to ".concat(talking ? "Talk" : "Silent"));
					}

					// A switch discards the current adaptation window, so statistics never mix the
					// two states.
					minTalkLevel = Integer.MAX_VALUE;
					maxSilenceLevel = 0;
					talkFrameCount = 0;
					silenceFrameCount = 0;
					lastThresholdCheckTime = SystemClock.elapsedRealtime();

					modeChanges++;
					// Resets the per-window counter when 30 seconds have passed; modeChanges keeps
					// growing.
					if ( SystemClock.elapsedRealtime() - modeWindowStart > 30000L )
					{
						modeChangeCount = 0;
						modeWindowStart = SystemClock.elapsedRealtime();
					}
					modeChangeCount++;
					if ( modeChangeCount > 53 || modeChangeCount > 34 )
					{
						adjustmentCount++;
						threshold -= computeThresholdStep( );
						if (engine.logLevel > 4 )
							logEvent(5, "EVENT,Too much mode change. decreasing treshold to "+Integer.toString(threshold) );
					}
				}
				else
				{
					// While a switch is pending, talk weakens to 1 only after more than 5 opposing
					// frames, but silence weakens to -1 at once.
					if ( talking && transitionCounter > 5 )
						vadStatus = 1;
					else if( !talking )
						vadStatus = -1;
				}
			}

			// the first usable level sets the initial threshold
			if ( threshold == 0 )
			{
				// E.g. a first level of 90 gives a threshold of 60; a level of 0 or 1 leaves it at
				// zero, so the next frame tries again.
				if (currentLevel > 1 )
				{
					threshold = currentLevel * 2 / 3;
					if ( engine.logLevel > 4 )
						logEvent(5, "EVENT,Silence detection threshold initialised to threshold "+Integer.toString(threshold) );
				}
				if ( talking )
					vadStatus = 1;
				else vadStatus = -1;
				return;
			}

			if ( state )
			{
				if (currentLevel < minTalkLevel)
					minTalkLevel = currentLevel;
				talkFrameCount++;
			}
			else
			{
				if (currentLevel > maxSilenceLevel)
					maxSilenceLevel = currentLevel;
				silenceFrameCount++;
			}

			// number of frames collected before the threshold is adapted; shorter early in the call
			int timerPeriod;
			// With baseFrameCount 80, the window is 26, 40, 80, 160 or 240 frames, growing as the
			// call settles.
			if ( modeChanges > 12 || adjustmentCount > 1500 || SystemClock.elapsedRealtime() - firstActivityTime > 100000L )
				timerPeriod = baseFrameCount * 3;
			else if ( modeChanges < 1 && adjustmentCount < 20 && SystemClock.elapsedRealtime() - firstActivityTime < 5000L )
				timerPeriod = baseFrameCount / 3;
			else if ( modeChanges < 2 && adjustmentCount < 40 && SystemClock.elapsedRealtime() - firstActivityTime < 10000L )
				timerPeriod = baseFrameCount / 2;
			else if ( modeChanges < 6 && adjustmentCount < 500 && SystemClock.elapsedRealtime() - firstActivityTime < 35000L )
				timerPeriod = baseFrameCount;
			else
				timerPeriod = baseFrameCount * 2;

			if ( talkFrameCount + silenceFrameCount > timerPeriod )
			{
				// An all-talk window raises the threshold by a fraction of the gap to the quietest
				// talk; e.g. threshold 60, min 90, early call: diff 15, giving 75.
				if ( talkFrameCount >= timerPeriod )
				{
					int diff = 0;
					if ( adjustmentCount <= 4000 && SystemClock.elapsedRealtime() - firstActivityTime <= 120000L )
					{
						int base = threshold;
						if ( modeChanges < 2 && adjustmentCount < 200 && SystemClock.elapsedRealtime() - firstActivityTime < 10000L )
							diff = ( minTalkLevel - base)/2;
						else if ( modeChanges < 4 && adjustmentCount < 500 && SystemClock.elapsedRealtime() - firstActivityTime < 20000L )
							diff = ( minTalkLevel - base)/3;
						else if ( modeChanges < 8 && adjustmentCount < 1000 && SystemClock.elapsedRealtime() - firstActivityTime < 40000L )
							diff = ( minTalkLevel - base)/4;
						else if ( modeChanges < 18 && adjustmentCount < 2000 && SystemClock.elapsedRealtime() - firstActivityTime < 60000L )
							diff = ( minTalkLevel - base)/5;
						else
							diff = ( minTalkLevel - base)/6;
					}
					else
						diff = ( minTalkLevel - threshold )/6;

					if ( diff != 0 )
					{
						adjustmentCount++;
						threshold += diff;
						if ( engine.logLevel > 6 )
						{
							StringBuilder builder = new StringBuilder( "EVENT,Silence detection threshold increased to " );
							builder = TextJoiner.appendInt( threshold, builder, " (min: " );
							logEvent(6, TextJoiner.appendInt( diff, TextJoiner.appendInt( minTalkLevel, builder, ", delta: " ),
									", changes: " ).append( Integer.toString( modeChanges ) ).append( ")" ).toString() );
						}
					}
					minTalkLevel = Integer.MAX_VALUE;
					maxSilenceLevel = 0;
					talkFrameCount = 0;
					silenceFrameCount = 0;
				}
				else if ( silenceFrameCount >= Math.min( baseFrameCount, timerPeriod ) )
				{
					int currentThreshold = threshold;
					int newThreshold = ( currentThreshold + maxSilenceLevel )/2 + 1;
					if ( currentThreshold != newThreshold )
					{
						adjustmentCount++;
						if ( engine.logLevel > 6 )
						{
							StringBuilder builder = TextJoiner.appendInt( newThreshold,
									new StringBuilder( "EVENT,Silence detection threshold decreased to " ), " from " );
							logEvent(6, TextJoiner.appendInt( threshold, builder, " with sm " ).append( Integer.toString( maxSilenceLevel ) )
									.toString() );
						}
						threshold = newThreshold;
					}
					minTalkLevel = Integer.MAX_VALUE;
					maxSilenceLevel = 0;
					talkFrameCount = 0;
					silenceFrameCount = 0;
				}
				else
				{
					// Mixed window: leans up by one step only when talk frames outnumber silence
					// frames; either way the statistics reset.
					if ( talkFrameCount > silenceFrameCount )
					{
						adjustmentCount++;
						threshold += computeThresholdStep( );
						if (engine.logLevel > 5 )
						{
							StringBuilder builder = TextJoiner.appendInt( threshold,
									new StringBuilder( "EVENT,Silence detection threshold incremented to " ), " with " )
									.append( Integer.toString( computeThresholdStep( ) ) ).append( " signal= " );
							builder = TextJoiner.appendInt( talkFrameCount, builder, " " );
							builder = TextJoiner.appendInt( maxSilenceLevel, builder, " silence= " );
							logEvent(6, TextJoiner.appendInt( silenceFrameCount, builder, " " ).append( Integer.toString( minTalkLevel ) ).toString() );
						}
					}
					minTalkLevel = Integer.MAX_VALUE;
					maxSilenceLevel = 0;
					talkFrameCount = 0;
					silenceFrameCount = 0;
				}
			}

			// Logs only when the status changes, not on every frame.
			if ( vadStatus != lastVadStatus )
			{
				lastVadStatus = vadStatus;
				if( engine.logLevel > 5 )
					logEvent(6, "EVENT,vad status " + Integer.toString( vadStatus ) );
			}
			return;
		}

		// while the process timer runs the frame is not analysed and the state is kept
		if ( talking ) vadStatus = 1;
		else vadStatus = -1;
	}

	/**
	 * @return {@code true} if the most recent frame represents speech.
	 */
	public final boolean isTalking()
	{
		// More than one second without an accepted buffer reports silence regardless of the last
		// analysis.
		if ( lastPacketTime != 0 && SystemClock.elapsedRealtime() - lastPacketTime > 1000L )
		{
			if ( packetState != 0 && engine.logLevel > 5 )
			{
				logEvent(6, "EVENT,vad status changed to silence because no packets received" );
			}
			packetState = 0;
			return false;
		}

		// The first read after buffers resume logs once and sets packetState to 1; it then falls
		// through to the analysed state.
		if ( packetState == 0 && lastPacketTime != 0 )
		{
			if ( engine.logLevel > 5 )
			{
				logEvent(6, "EVENT,vad status restored because packets receive" );
			}
			packetState = 1;
		}

		return talking;
	}

	/**
	 * Logs the message followed by the detector state (talking/silent, level, threshold, min/max).
	 */
	public final void logEvent(int loglevel, String event_string)
	{
		SipEngine engine = this.engine;
		// Levels 1 and below are always logged when an engine is set; higher levels need the
		// engine's logLevel to allow them.
		if ( engine != null && ( loglevel <= 1 || loglevel <= engine.logLevel ) )
		{
			StringBuilder builder = TextUtil.startMessage(event_string, " [vad ")
				.append( label ).append(" is in ").append( talking ? "TALKING" : "SILENT" )
				.append(" (").append(
					( vadStatus == -2 ) ? "Silence" :
						( vadStatus == -1 ) ? "Unknown, probably silence" :
							( vadStatus == 1 ) ? "Unknown, probably talk" :
								(( vadStatus == 2 ) ? "Talk" : "Unknown"))
				.append( ") current level: " );
			builder = TextJoiner.appendInt( currentLevel, builder, ", treshold: " );
			builder = TextJoiner.appendInt( threshold, builder, " minmax: " );
			builder = TextJoiner.appendInt( maxSilenceLevel, builder, "-" );
			engine.log( loglevel, TextJoiner.appendIntToString( minTalkLevel, builder, "]" ), false );
		}
	}

	/**
	 * @return the current VAD status code (talk/silence/unknown).
	 */
	public final int getVadStatus()
	{
		// Same staleness rule as isTalking, but returns the strong silence code -2.
		if ( lastPacketTime != 0 && SystemClock.elapsedRealtime() - lastPacketTime > 1000L )
		{
			if ( packetState != 0 && engine.logLevel > 5 )
			{
				logEvent(6, "EVENT,vad status changed to silence because no packets received" );
			}
			packetState = 0;
			return -2;
		}

		if ( packetState == 0 && lastPacketTime != 0 )
		{
			if ( engine.logLevel > 5 )
			{
				logEvent(6, "EVENT,vad status restored because packets receive" );
			}
			packetState = 1;
		}

		return vadStatus;
	}
}
