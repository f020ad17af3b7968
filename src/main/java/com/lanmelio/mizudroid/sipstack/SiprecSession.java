/*
 * Holds one SIPREC recording session tied to its own SIP line. As client (mode 1) it relays the
 * recorded call's RTP to a recording server over two UDP sockets. As server (mode 2) it receives
 * two G.711 streams, decodes them, mixes them and writes the mix to a WAV file. Recording metadata
 * travels as XML: getXml builds it after init fills any empty identifiers, and parseXml reads it
 * back. The client runs startRecording, openSockets, buildSdp, then the INVITE; the server runs
 * answer, readSdp, openSockets, buildSdp, connect and one receive thread per stream, and stop
 * closes the sockets.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

public final class SiprecSession {
	/**
	 * Mode values as describe names them: 0 none, 1 SRC (client), 2 SRS (server), 3 CS. The mode
	 * decides which branches of init, parseXml, forward, connect and stop run.
	 */
	public final int mode;
	/**
	 * The session's own SIP line. Its engine becomes this session's engine, and its manager,
	 * payload type and target address feed buildSdp.
	 */
	public final SipEndpoint call;
	public SipEngine engine = null;
	/**
	 * For a client session, the recorded call that startRecording sets. stop compares an ending
	 * line with it, and init draws identifiers from it when mode is not 3.
	 */
	public SipEndpoint peerCall = null;
	/**
	 * sentCount rises once per datagram forward sends, and recvCount once per accepted RTP packet
	 * in receive; describe reports both for SRC and SRS sessions.
	 */
	public int sentCount = 0, recvCount = 0;
	/**
	 * Synchronized list of PeerEntry, filled by readSdp with at most sockets.length entries;
	 * connect and buildSdp pair the entry at index i with sockets[i].
	 */
	public List streams = null;
	/**
	 * Metadata fields start empty, so init can tell which ones to fill and parseXml can pass the
	 * current value as its default. lastXml starts as "-", so the first sendSrsNotification call,
	 * even with null, differs from it and gets through.
	 */
	public String sessionId = "", sipSessionId = "", remoteSipSessionId = "", participantId = "", remoteParticipantId = "", aor = "", remoteAor = "", displayName = "", remoteDisplayName = "", streamId = "", remoteStreamId = "", associateTime = "", callId = "", lastXml = "-";
	/**
	 * Cache of findStream: the media stream and flag last asked for, the answer in cachedStream
	 * (including null) and the time it was stored.
	 */
	public MediaStream cachedMediaStream = null;
	/**
	 * lastStream and lastStreamTime hold setSdpPort's choice of the first entry with a positive
	 * channel, reused for 4 seconds.
	 */
	public PeerEntry cachedStream = null, lastStream = null;
	public long cachedStreamTime = 0L, lastStreamTime = 0L;
	public boolean cachedStreamFlag = false;
	/**
	 * Zero until the first appendAudio call, which asks the call and keeps the value.
	 */
	public int sampleRate = 0;

	public SiprecSession(final int mode, final SipEndpoint call) {
		this.mode = mode;
		this.call = call;
		try {
			// The engine is shared with the line and set first, so the catch below can log through
			// it when creating the list fails.
			this.engine = call.engine;
			this.streams = Collections.synchronizedList(new ArrayList());
		} catch (Throwable e) {
			this.engine.logException(1, "siprec ctor", e);
		}
	}

	/**
	 * Builds the GMT time as an xs:dateTime, "yyyy-MM-dd'T'HH:mm:ss'Z'". If formatting throws, the
	 * agent's fallback timestamp is used.
	 */
	public static String gmtTimestamp() {
		try {
			// A fresh formatter per call keeps SimpleDateFormat, which is not thread-safe, from
			// being shared. For 14:05:09 GMT the value ends in "T14:05:09Z".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
		} catch (Throwable e) {
			return SipEngine.dateTimeString();
		}
	}

	// Mixes the buffered 16-bit samples of all streams into b and returns the number of bytes written.
	public final synchronized int mixStreams(final byte[] b) {
		// The size is read once, so streams added during mixing wait for the next call.
		int streamsSize = this.streams.size();
		int minStreams = -1;
		int maxStreams = -1;
		// sampleIndex counts output samples. The 10000 limit allows up to 20000 bytes, the size of
		// the mix buffer receive passes in, so b must hold two bytes for every sample that can be
		// mixed.
		int sampleIndex = 0;
		int w = 0;
		// The gain is fixed on the first output sample and kept for the rest of this call.
		float amplification = 1.0F;

		while (sampleIndex < 10000) {
			float sampleSum = 0.0F;
			int streamCount = 0;

			// Each stream with data gives one 16-bit sample, and its read offset moves past it.
			for (int idx = 0; idx < streamsSize; ++idx) {
				PeerEntry e = (PeerEntry) this.streams.get(idx);
				// A missing or empty entry is passed over without ending the scan, unlike a
				// drained one below.
				if (e == null || e.bufferLength < 1) {
					continue;
				}

				// a stream with data that has been fully read ends the scan for this sample
				if (e.readOffset >= e.bufferLength) {
					// Streams after this one give no sample this round, so the mix averages only
					// the streams before it.
					break;
				}

				sampleSum += SampleIo.readSample(e.readOffset, e.buffer);
				e.readOffset += 2;
				++streamCount;
			}

			// When no stream gave a sample, mixing ends; with all buffers drained, this is how the
			// loop usually stops before 10000.
			if (streamCount < 1) {
				break;
			}

			if (minStreams < 0 || streamCount < minStreams) {
				minStreams = streamCount;
			}

			if (maxStreams < 0 || streamCount > maxStreams) {
				maxStreams = streamCount;
			}

			// The mix is the average of the contributing samples; for example, 1000 and 3000 give
			// 2000.
			float mixed = sampleSum / streamCount;
			// the gain is chosen from the stream count of the first sample only
			if (sampleIndex == 0 && streamCount > 1) {
				if (streamCount < 2) {
					amplification = 1.0F;
				} else if (streamCount == 2) {
					amplification = 1.3F;
				} else if (streamCount == 3) {
					amplification = 1.5F;
				} else if (streamCount == 4) {
					amplification = 1.7F;
				} else {
					amplification = 1.9F;
				}
			}

			// A gain of 1.0 is never applied, but any chosen gain of 1.3 or more is. With two
			// streams, the average 2000 becomes 2600.
			if (amplification > 1.1F) {
				mixed *= amplification;
			}

			// Clamped to the 16-bit range before rounding: two streams at 30000 average 30000,
			// times 1.3 gives 39000, which is written as 32767.
			SampleIo.writeSample(mixed > 32767.0F ? 32767 : mixed < -32768.0F ? -32768 : (short) Math.round(mixed), b, w);
			w += 2;
			++sampleIndex;
		}

		// move the unread rest of each buffer to its start
		for (int idx = 0; idx < streamsSize; ++idx) {
			PeerEntry seg = (PeerEntry) this.streams.get(idx);
			if (seg != null) {
				if (seg.readOffset < seg.bufferLength) {
					// Unread bytes of a stream whose scan was cut short are kept for the next mix:
					// bufferLength 3200 with readOffset 1600 leaves 1600 bytes at the start.
					System.arraycopy(seg.buffer, seg.readOffset, seg.buffer, 0, seg.bufferLength - seg.readOffset);
					seg.bufferLength -= seg.readOffset;
				} else {
					// A fully read or empty buffer is emptied.
					seg.bufferLength = 0;
				}

				seg.readOffset = 0;
			}
		}

		// Two bytes per mixed sample, so the result is 0 when no stream had data.
		return w;
	}

	/**
	 * An entry matching both port and channel wins at once; otherwise the first entry matching the
	 * port, then the first matching the channel, else null. With entries (port 5000, channel 1)
	 * and (port 6000, channel 2), asking for port 6000 and channel 1 gives the second entry's
	 * stream.
	 */
	public final MediaStream findMediaStream(int sdpPort, int channelId) {
		if (this.streams.size() < 1) {
			return null;
		}

		MediaStream sdpPortMatch = null;
		MediaStream channelIdMatch = null;

		// Entries without a media stream are skipped.
		for (PeerEntry strm : (List<PeerEntry>) this.streams) {
			if (strm == null || strm.stream == null) {
				continue;
			}

			if (strm.sdpPort == sdpPort && channelId == strm.channelId) {
				return strm.stream;
			}

			if (sdpPortMatch == null && strm.sdpPort == sdpPort) {
				sdpPortMatch = strm.stream;
			}

			if (channelIdMatch == null && strm.channelId == channelId) {
				channelIdMatch = strm.stream;
			}
		}

		if (sdpPortMatch != null) {
			return sdpPortMatch;
		}

		return channelIdMatch;
	}

	/**
	 * If isExternal is false, an entry counts only when it is not the call's mediaStream, has a
	 * non-zero channel and a positive level. If isExternal is true, the first non-null stream is
	 * returned.
	 */
	public final MediaStream findActiveMediaStream(boolean isExternal) {
		if (this.streams.size() >= 1) {
			for (PeerEntry strm : (List<PeerEntry>) this.streams) {
				// && binds tighter than ||, so with isExternal true any entry holding a stream
				// qualifies.
				if (strm != null && strm.stream != null && (isExternal || strm.stream != this.call.mediaStream && strm.channelId != 0 && strm.stream.level > 0)) {
					return strm.stream;
				}
			}
		}

		return null;
	}

	/**
	 * The result is cached for 4 seconds per media stream and flag, including a null result. A stream
	 * added within that time may not be seen until the cache expires.
	 */
	public final PeerEntry findStream(MediaStream mediaStream, boolean isExternal) {
		if (mediaStream == null) {
			return null;
		}

		// The cache is checked before the list size, so a cached answer is returned even after the
		// list empties.
		if (this.cachedMediaStream == mediaStream && this.cachedStreamFlag == isExternal && SystemClock.elapsedRealtime() - this.cachedStreamTime < 4000L) {
			return this.cachedStream;
		}

		// An empty list returns null without touching the cache.
		if (this.streams.size() < 1) {
			return null;
		}

		PeerEntry found = null;
		for (PeerEntry strm : (List<PeerEntry>) this.streams) {
			// Without isExternal, the match must have a positive channel and the asked stream must
			// not be the line's own mediaStream.
			if (strm != null && strm.stream == mediaStream && (isExternal || strm.channelId > 0 && mediaStream != this.call.mediaStream)) {
				found = strm;
				break;
			}
		}

		this.cachedMediaStream = mediaStream;
		this.cachedStream = found;
		this.cachedStreamFlag = isExternal;
		this.cachedStreamTime = SystemClock.elapsedRealtime();
		return found;
	}

	/**
	 * Returns the value of an attribute or child element named by attribute. It returns
	 * defaultValue when xml is empty, when startTag yields no excerpt, or when nothing is found.
	 * When startTag is given, the search runs on what engine.textAfter returns for it. Three
	 * patterns are tried in turn: " attribute=" up to ">", "<attribute>" up to "</", and the
	 * attribute at a line start. xml and startTag must be non-null.
	 */
	public final String extractXmlValue(final String xml, final String startTag, final String attribute, final String defaultValue) {
		if (xml.length() < 1) {
			return defaultValue;
		} else {
			String excerpt = xml;
			if (startTag.length() > 0) {
				excerpt = this.engine.textAfter(-1, xml, false, startTag);
			}

			if (excerpt.length() < 1) {
				return defaultValue;
			} else {
				String result = this.engine.valueBetween(excerpt, " " + attribute + "=", ">", false).trim();
				if (result.length() < 1) {
					result = this.engine.valueBetween(excerpt, "<" + attribute + ">", "</", false).trim();
				}

				if (result.length() < 1) {
					result = this.engine.valueBetween(excerpt, "\n" + attribute + "=", ">", false).trim();
				}

				if (result.length() < 1) {
					return defaultValue;
				} else {
					result = result.trim();
					if (result.contains(" ")) {
						// Only the first space-separated word is kept, then one quote is dropped
						// at each end: found text "abc" x becomes abc.
						result = this.engine.textBefore(-1, result, false, " ");
					}

					if (result.length() > 0 && (result.charAt(0) == '\'' || result.charAt(0) == '"')) {
						result = result.substring(1);
					}

					if (result.length() > 0 && (result.charAt(result.length() - 1) == '\'' || result.charAt(result.length() - 1) == '"')) {
						result = result.substring(0, result.length() - 1);
					}

					result = result.trim();
					// A value that is empty after trimming gives the default.
					return result.length() < 1 ? defaultValue : result;
				}
			}
		}
	}

	/**
	 * Points the first stream with a positive channel at a port taken from the request's route
	 * list when that port differs from the stream's current one.
	 */
	public final void setSdpPort(final SipMessage request) {
		if (this.streams != null && request != null) {
			int sdpPort = -1;
			if (request.route.length() >= 1) {
				String bestRoute = request.route;

				// the port is looked up from the second comma separated entry on
				String currentRoute = request.engine.textAfter(-1, bestRoute, false, ", ");
				for (int entries = 0; entries < 100 && currentRoute.length() >= 1; currentRoute = request.engine.textAfter(-1, currentRoute, false, ", "), ++entries) {
					int port = SipEngine.parsePort(-1, request.engine.textBefore(-1, currentRoute, false, ","));
					// Only ports from 8 to 69999 are taken, and at most 100 entries are tried;
					// with none valid, nothing changes.
					if (port > 7 && port < 70000) {
						sdpPort = port;
						break;
					}
				}
			}

			if (sdpPort >= 1) {
				PeerEntry lastStr;
				// The chosen entry is reused for 4 seconds. A search that finds none also stores
				// null with a fresh time, so no entry is updated until that expires.
				if (this.lastStreamTime != 0L && SystemClock.elapsedRealtime() - this.lastStreamTime < 4000L) {
					lastStr = this.lastStream;
				} else if (this.streams.size() >= 1) {
					this.lastStream = null;

					for (PeerEntry strm : (List<PeerEntry>) this.streams) {
						if (strm != null && strm.channelId > 0) {
							this.lastStream = strm;
							break;
						}
					}

					this.lastStreamTime = SystemClock.elapsedRealtime();
					lastStr = this.lastStream;
				} else {
					lastStr = null;
				}

				if (lastStr != null && lastStr.sdpPort != sdpPort) {
					if (this.engine.logLevel >= 7) {
						this.engine.log(7, "EVENT, siprec set sdpport2 from: " + Integer.toString(lastStr.sdpPort) + " to: " + Integer.toString(sdpPort), false);
					}

					lastStr.sdpPort = sdpPort;
				}
			}

		}
	}

	/**
	 * Appends len bytes of 16-bit audio to the entry's buffer; calls with null samples or len
	 * outside 1 to 9999 are ignored. The 10000-byte buffer is made on first use.
	 */
	public final void appendAudio(PeerEntry seg, byte[] samples, int len) {
		if (samples != null && len >= 1 && len < 10000) {
			if (seg.buffer == null) {
				seg.buffer = new byte[10000];
			}

			if (this.sampleRate < 1) {
				// The server asks call.getSampleRate(false) and other modes ask with true; the
				// call is repeated on later appends only while the value stays below 1.
				if (this.mode == 2) {
					this.sampleRate = this.call.getSampleRate(false);
				} else {
					this.sampleRate = this.call.getSampleRate(true);
				}

				if (this.engine.logLevel >= 5) {
					this.engine.log(5, "EVENT, (siprec) samplerate set to " + Integer.toString(this.sampleRate), false);
				}
			}

			// A buffer over 5000 bytes, or one the new data would fill, is dropped whole: with
			// 5200 bytes buffered and len 320, the buffer restarts holding only the 320 new bytes.
			if (seg.bufferLength > 5000 || seg.bufferLength + len >= 10000) {
				if (this.engine.logLevel >= 8) {
					this.engine.log(4, "WARNING,(siprec) buff reset " + Integer.toString(seg.bufferLength) + " " + Integer.toString(len) + " " + seg.describe(), false);
				}

				seg.bufferLength = 0;
				seg.readOffset = 0;
			}

			System.arraycopy(samples, 0, seg.buffer, seg.bufferLength, len);
			seg.bufferLength += len;
		}

	}

	/**
	 * Reads session, participant and call identifiers from recording metadata XML into the fields;
	 * a value not found keeps the field's current value. Input shorter than 11 characters, or
	 * lacking "<recording" or "<session", is ignored. Errors are logged, not thrown.
	 */
	public final void parseXml(String siprecXml) {
		try {
			// This only warns; parsing still goes on for other modes.
			if (this.mode != 2 && this.mode != 1 && this.engine.logLevel >= 3) {
				this.engine.log(3, "EVENT, (warn) siprec parse xml not for RS", false);
			}

			if ((this.mode == 2 && this.engine.srsStatus == 5 || this.mode == 1 && this.engine.srcStatus == 5) && this.engine.logLevel >= 5) {
				this.engine.log(5, "EVENT, (warn) siprec parse xml for fake RS", false);
			}

			if (siprecXml == null || siprecXml.length() <= 10 || siprecXml.indexOf("<recording") < 0 || siprecXml.indexOf("<session") < 0) {
				if (this.engine.logLevel >= 5) {
					this.engine.log(5, "EVENT, (warn) siprec ignore parse invalid xml", false);
				}

				return;
			}

			this.sessionId = this.extractXmlValue(siprecXml, "<session", "session_id", this.sessionId);
			String tmp = this.extractXmlValue(siprecXml, "<session", "sipSessionID", this.sipSessionId);
			String part;
			// "abc;remote=def" gives sipSessionId abc and remoteSipSessionId def; an empty side
			// leaves its field unchanged.
			if (tmp.contains(";remote=")) {
				part = this.engine.textBefore(-1, tmp, false, ";remote=").trim();
				if (part.length() > 0) {
					this.sipSessionId = part;
				}

				part = this.engine.textAfter(-1, tmp, false, ";remote=").trim();
				if (part.length() > 0) {
					this.remoteSipSessionId = part;
				}
			} else if (tmp.length() > 0) {
				this.sipSessionId = tmp;
			}

			// The first participant block is searched. The leading space lets the "
			// participant_id=" pattern match an attribute right at its start.
			tmp = " " + this.engine.valueBetween(siprecXml, "<participant", "</participant>", false);
			this.participantId = this.extractXmlValue(tmp, "", "participant_id", this.participantId);
			this.aor = this.extractXmlValue(tmp, "<nameID", "aor", this.aor);
			this.displayName = this.extractXmlValue(tmp, "<nameID", "name", this.displayName);
			// The remote participant is looked for in the text after the first closing participant
			// tag.
			tmp = this.engine.textAfter(-1, siprecXml, false, "</participant>");
			this.remoteParticipantId = this.extractXmlValue(tmp, "", "participant_id", this.remoteParticipantId);
			// If that gives the local participant's id again, the search text is chosen anew: the
			// text after "<participant>" or "<participant ". When both are empty, the text after
			// "</participantstreamassoc>" is tried, then the text from "<participant
			// participant_id" if the id still matches.
			if (this.remoteParticipantId.equalsIgnoreCase(this.participantId)) {
				tmp = this.engine.textAfter(-1, siprecXml, false, "<participant>");
				if (tmp.length() < 1) {
					tmp = this.engine.textAfter(-1, siprecXml, false, "<participant ");
				}

				if (tmp.length() < 1) {
					tmp = this.engine.textAfter(-1, siprecXml, true, "</participantstreamassoc>");
					this.remoteParticipantId = this.extractXmlValue(tmp, "", "participant_id", this.remoteParticipantId);
					if (this.remoteParticipantId.equalsIgnoreCase(this.participantId)) {
						part = this.engine.textAfter(-1, siprecXml, false, "<participant participant_id");
						if (part.length() > 0) {
							tmp = "<participant participant_id" + part;
						}
					}
				}
			} else {
				// Otherwise the search narrows to the second participant's block, again with a
				// leading space.
				tmp = " " + this.engine.valueBetween(tmp, "<participant", "</participant>", false);
			}

			this.remoteParticipantId = this.extractXmlValue(tmp, "", "participant_id", this.remoteParticipantId);
			this.remoteAor = this.extractXmlValue(tmp, "<nameID", "aor", this.remoteAor);
			this.remoteDisplayName = this.extractXmlValue(tmp, "<nameID", "name", this.remoteDisplayName);
			// Only the part before ";remote=" is kept as the call id; the remote part is not
			// stored.
			tmp = this.extractXmlValue(siprecXml, "", "sipCallID", this.callId);
			if (tmp.contains(";remote=")) {
				part = this.engine.textBefore(-1, tmp, false, ";remote=").trim();
				if (part.length() > 0) {
					this.callId = part;
				}
			} else if (tmp.length() > 0) {
				this.callId = tmp;
			}

			this.associateTime = this.extractXmlValue(siprecXml, "", "associate-time", this.associateTime);
			if (this.engine.logLevel >= 9) {
				this.engine.log(9, "EVENT, siprec xml parsed. SESSIONID: " + this.sessionId + ", SIPSESSIONID: " + this.sipSessionId + ", REMOTE_SIPSESSIONID: " + this.remoteSipSessionId + ", PARTICIPANTID: " + this.participantId + ", REMOTE_PARTICIPANTID: " + this.remoteParticipantId + ", AOR: " + this.aor + ", REMOTE_AOR: " + this.remoteAor + ", DISPLAYNAME: " + this.displayName + ", REMOTE_DISPLAYNAME: " + this.remoteDisplayName + ", STREAMID: " + this.streamId + ", REMOTE_STREAMID: " + this.remoteStreamId + ", CALLID: " + this.callId, false);
			}
		} catch (Throwable e) {
			this.engine.logException(1, "siprec ParseXML", e);
		}

	}

	/**
	 * Raises event 1350 with the metadata as one comma-separated line, for server sessions only
	 * and only when siprecXml differs from the last one seen. Valid XML is parsed first; other
	 * input, including null, still sends the event with the current fields. The payload name is
	 * Base64 encoded, and isMedia ends the line as true or false.
	 */
	public final void sendSrsNotification(String siprecXml, final boolean isMedia) {
		if (this.mode == 2 && this.call != null) {
			boolean isXml = siprecXml != null && siprecXml.length() > 10 && siprecXml.indexOf("<recording") >= 0 && siprecXml.indexOf("<session") >= 0;
			if (!Objects.equals(this.lastXml, siprecXml)) {
				try {
					// Stored before parsing, so the same XML is not processed twice even when
					// parsing or sending fails.
					this.lastXml = siprecXml;
					if (isXml) {
						this.parseXml(siprecXml);
					}

					this.engine.notifyEvent(1350, "SRS," + Integer.toString(this.call.counter) + "," + this.sessionId + "," + this.callId + "," + this.sipSessionId + "," + this.participantId + "," + this.aor + "," + this.displayName + "," + this.remoteSipSessionId + "," + this.remoteParticipantId + "," + this.remoteAor + "," + this.remoteDisplayName + "," + Base64Util.encode(this.engine.getPayloadName(this.call.getPayload(true))) + "," + (isMedia ? "true" : "false"));
				} catch (Throwable e) {
					this.engine.logException(1, "siprec SendSRSNotification", e);
				}

			}
		}
	}

	/**
	 * Tells receive whether to mix now, after stamping seg as active. If seg holds at least 2000
	 * bytes, the result is true as soon as the loop reaches it.
	 */
	public final boolean isStreamReady(PeerEntry seg) {
		if (this.streams != null && this.streams.size() >= 1) {
			seg.lastTime = SystemClock.elapsedRealtime();

			boolean anyReady = false;
			boolean anyNotReadyInactive = true;

			for (PeerEntry entry : (List<PeerEntry>) this.streams) {
				if (entry == null) {
					continue;
				}

				// 2000 bytes are 1000 samples, 125 ms at the 8000 Hz receive writes.
				if (entry.bufferLength >= 2000) {
					if (entry == seg) {
						return true;
					}
				} else if (entry.bufferLength <= 0) {
					// an empty stream that was active within the last second blocks readiness
					if (entry.lastTime != 0L && SystemClock.elapsedRealtime() - entry.lastTime < 1000L) {
						anyNotReadyInactive = false;
					}

					continue;
				}

				// Entries holding 1 to 1999 bytes, and full entries other than seg, count as data
				// present.
				anyReady = true;
			}

			// With seg at 800 bytes and another stream empty but active 500 ms ago, anyReady is
			// true but the result is false, so mixing waits for the other stream.
			return anyReady && anyNotReadyInactive;
		} else {
			return false;
		}
	}

	/**
	 * Short label for logs; send and receive counts are added only for SRC and SRS.
	 */
	public final String describe() {
		String modeName;
		switch (this.mode) {
			case 0:
				modeName = "NOT";
				break;
			case 1:
				modeName = "SRC";
				break;
			case 2:
				modeName = "SRS";
				break;
			case 3:
				modeName = "CS";
				break;
			default:
				modeName = "UNKNOWN";
		}

		if (this.mode != 2 && this.mode != 1) {
			return "SIPREC: " + modeName;
		}

		return "SIPREC: " + modeName + ",sent: " + Integer.toString(this.sentCount) + ",recv: " + Integer.toString(this.recvCount);
	}

	public final int getStreamCount() {
		return this.streams.size();
	}

	/**
	 * Fills the metadata template, replacing each placeholder with its field. Returns "" when
	 * engine.srcStatus is 5 or on error. A warning is logged when the session is not a client or
	 * srcStatus is 5.
	 */
	public final String getXml() {
		try {
			if ((this.mode != 1 || this.engine.srcStatus == 5) && this.engine.logLevel >= 3) {
				String modeName;
				switch (this.mode) {
					case 0:
						modeName = "NOT";
						break;
					case 1:
						modeName = "SRC";
						break;
					case 2:
						modeName = "SRS";
						break;
					case 3:
						modeName = "CS";
						break;
					default:
						modeName = "UNKNOWN";
				}

				this.engine.log(3, "WARNING, siprec get xml not for SRC " + modeName + " " + Integer.toString(this.engine.srcStatus), false);
			}

			// init runs before the srcStatus check, so identifiers exist even when no XML is
			// returned.
			this.init();
			if (this.engine.srcStatus == 5) {
				return "";
			} else {
				String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
				s += "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n";
				s += "\t<datamode>complete</datamode>\r\n";
				s += "\t<session session_id=\"PARAM_SESSIONID\">\r\n";
				s += "\t\t<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
				s += "\t\t<sipCallID>PARAM_CALLID</sipCallID>\r\n";
				s += "\t</session>\r\n";
				s += "\t<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n";
				s += "\t\t<nameID aor=\"PARAM_AOR\">\r\n";
				s += "\t\t\t<name>PARAM_DISPLAYNAME</name>\r\n";
				s += "\t\t</nameID>\r\n";
				s += "\t</participant>\r\n";
				s += "\t<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
				s += "\t\t<nameID aor=\"PARAM_REMOTE_AOR\">\r\n";
				s += "\t\t\t<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
				s += "\t\t</nameID>\r\n";
				s += "\t</participant>\r\n";
				// Label 1 is the local participant's sent stream and label 2 the remote one's, as
				// the participantstreamassoc entries below state; they match the labels of
				// buildSdp's offer.
				s += "\t<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
				s += "\t\t<label>1</label>\r\n";
				s += "\t</stream>\r\n";
				s += "\t<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
				s += "\t\t<label>2</label>\r\n";
				s += "\t</stream>\r\n";
				s += "\t<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n";
				s += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
				s += "\t</sessionrecordingassoc>\r\n";
				s += "\t<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
				s += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
				s += "\t</participantsessionassoc>\r\n";
				s += "\t<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
				s += "\t\t<associate-time>PARAM_DATETIME</associate-time>\r\n";
				s += "\t</participantsessionassoc>\r\n";
				s += "\t<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
				s += "\t\t<send>PARAM_STREAMID</send>\r\n";
				s += "\t\t<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
				s += "\t</participantstreamassoc>\r\n";
				s += "\t<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
				s += "\t\t<send>PARAM_REMOTE_STREAMID</send>\r\n";
				s += "\t\t<recv>PARAM_STREAMID</recv>\r\n";
				s += "\t</participantstreamassoc>\r\n";
				s += "</recording>\r\n";
				s = this.engine.replaceText(s, "PARAM_DATETIME", this.associateTime, true);
				s = this.engine.replaceText(s, "PARAM_REMOTE_STREAMID", this.remoteStreamId, true);
				s = this.engine.replaceText(s, "PARAM_STREAMID", this.streamId, true);
				s = this.engine.replaceText(s, "PARAM_REMOTE_DISPLAYNAME", this.remoteDisplayName, true);
				s = this.engine.replaceText(s, "PARAM_DISPLAYNAME", this.displayName, true);
				s = this.engine.replaceText(s, "PARAM_REMOTE_PARTICIPANTID", this.remoteParticipantId, true);
				s = this.engine.replaceText(s, "PARAM_PARTICIPANTID", this.participantId, true);
				s = this.engine.replaceText(s, "PARAM_REMOTE_SIPSESSIONID", this.remoteSipSessionId, true);
				s = this.engine.replaceText(s, "PARAM_SIPSESSIONID", this.sipSessionId, true);
				s = this.engine.replaceText(s, "PARAM_SESSIONID", this.sessionId, true);
				s = this.engine.replaceText(s, "PARAM_REMOTE_AOR", this.remoteAor, true);
				s = this.engine.replaceText(s, "PARAM_AOR", this.aor, true);
				s = this.engine.replaceText(s, "PARAM_CALLID", this.callId, true);
				return s;
			}
		} catch (Throwable e) {
			this.engine.logException(1, "siprec GetXML", e);
			return "";
		}
	}

	/**
	 * Fills each empty metadata field from the line, the peer call or a fresh random id, and
	 * leaves fields already set as they are; without a line it only logs a warning.
	 */
	public final void init() {
		// step number reported when an exception occurs
		int part = 1;

		try {
			if (this.engine.logLevel >= 7) {
				this.engine.log(7, "EVENT, siprec init", false);
			}

			if (this.call != null) {
				part = 2;
				if (this.sessionId.length() < 1) {
					this.sessionId = Base64Util.encode(UUID.randomUUID().toString());
				}

				part = 3;
				// CS sessions (mode 3) take identifiers from their own line; other modes take them
				// from peerCall when it is set.
				if (this.sipSessionId.length() < 1 && this.mode == 3) {
					this.sipSessionId = this.call.sessionId;
				}

				if (this.sipSessionId.length() < 1 && this.mode != 3 && this.peerCall != null) {
					this.sipSessionId = this.peerCall.sessionId;
				}

				// A random UUID is the last fallback, so sipSessionId is non-empty after this
				// step.
				if (this.sipSessionId.length() < 1) {
					this.sipSessionId = UUID.randomUUID().toString();
				}

				part = 4;
				if (this.remoteSipSessionId.length() < 1 && this.mode == 3) {
					this.remoteSipSessionId = this.call.request.sessionTag;
				}

				// The remote session id is filled only for modes 3 and 1; for others it can stay
				// empty.
				if (this.remoteSipSessionId.length() < 1 && this.mode == 1 && this.peerCall != null) {
					this.remoteSipSessionId = this.peerCall.request.sessionTag;
				}

				part = 5;
				if (this.aor.length() < 1 && this.mode == 3) {
					this.aor = SipEngine.sipUriPrefix + this.call.getFullAddress();
				}

				if (this.aor.length() < 1 && this.mode != 3 && this.peerCall != null) {
					this.aor = SipEngine.sipUriPrefix + this.peerCall.getFullAddress();
				}

				part = 6;
				if (this.remoteAor.length() < 1 && this.mode == 3) {
					this.remoteAor = this.call.getRemoteUri();
				}

				if (this.remoteAor.length() < 1 && this.mode != 3 && this.peerCall != null) {
					this.remoteAor = this.peerCall.getRemoteUri();
				}

				part = 7;
				if (this.displayName.length() < 1 && this.mode == 3) {
					this.displayName = this.call.buildDisplayName();
				}

				if (this.displayName.length() < 1 && this.mode != 3 && this.peerCall != null) {
					this.displayName = this.peerCall.buildDisplayName();
				}

				part = 8;
				if (this.remoteDisplayName.length() < 1 && this.mode == 3) {
					this.remoteDisplayName = this.call.getOtherPartyDisplayName();
				}

				if (this.remoteDisplayName.length() < 1 && this.mode != 3 && this.peerCall != null) {
					this.remoteDisplayName = this.peerCall.getOtherPartyDisplayName();
				}

				part = 9;
				// Participant and stream ids are the Base64 text of random UUIDs.
				if (this.participantId.length() < 1) {
					this.participantId = Base64Util.encode(UUID.randomUUID().toString());
				}

				if (this.remoteParticipantId.length() < 1) {
					this.remoteParticipantId = Base64Util.encode(UUID.randomUUID().toString());
				}

				part = 10;
				if (this.streamId.length() < 1) {
					this.streamId = Base64Util.encode(UUID.randomUUID().toString());
				}

				if (this.remoteStreamId.length() < 1) {
					this.remoteStreamId = Base64Util.encode(UUID.randomUUID().toString());
				}

				part = 11;
				if (this.associateTime.length() < 1) {
					this.associateTime = gmtTimestamp();
				}

				part = 12;
				// The line's callId3 comes first, then peerCall's. A client session already holds
				// the recorded call's callId from startRecording, so this does not replace it.
				if (this.callId.length() < 1) {
					this.callId = this.call.callId3;
				}

				if (this.callId.length() < 1 && this.peerCall != null) {
					this.callId = this.peerCall.callId3;
				}

				if (this.engine.logLevel >= 9) {
					this.engine.log(9, "EVENT, siprec initialized. SESSIONID: " + this.sessionId + ", SIPSESSIONID: " + this.sipSessionId + ", REMOTE_SIPSESSIONID: " + this.remoteSipSessionId + ", PARTICIPANTID: " + this.participantId + ", REMOTE_PARTICIPANTID: " + this.remoteParticipantId + ", AOR: " + this.aor + ", REMOTE_AOR: " + this.remoteAor + ", DISPLAYNAME: " + this.displayName + ", REMOTE_DISPLAYNAME: " + this.remoteDisplayName + ", STREAMID: " + this.streamId + ", REMOTE_STREAMID: " + this.remoteStreamId + ", CALLID: " + this.callId, false);
				}

				return;
			}

			if (this.engine.logLevel >= 3) {
				this.engine.log(3, "WARNING, siprec no ep at init", false);
			}
		} catch (Throwable e) {
			// part names the last step reached, from 1 to 12.
			this.engine.logException(1, "siprec Init " + Integer.toString(part), e);
		}

	}

	// ---- the running session: the client's line forwards the recorded call's RTP, the server's line
	// mixes what it receives into its recording file

	public java.net.DatagramSocket[] sockets = new java.net.DatagramSocket[2];
	/**
	 * Address from the other side's c= line; forward sends there.
	 */
	public String mediaHost = "";
	/**
	 * Server only; connect creates it.
	 */
	public VoiceRecording file = null;

	/**
	 * As recording client (SRC): the call is recorded to the recording server the "siprecserver"
	 * setting names, on a line of its own whose INVITE offers the call's two directions (label 1
	 * sent, label 2 received) with the metadata of getXml().
	 */
	public static SiprecSession startRecording(SipEndpoint recorded) {
		String server = recorded.engine.getSetting("siprecserver", "", true);
		// No server configured, or a call that is already being recorded, gives null, so each
		// recorded call has at most one session.
		if (server.length() < 1 || recorded.siprec != null) {
			return null;
		}

		SipEndpoint line = new SipEndpoint(0, recorded.phone, recorded.manager, server, recorded.callerName, "", 0);
		SiprecSession s = new SiprecSession(1, line);
		s.peerCall = recorded;
		s.callId = recorded.callId;
		// Both lines point at the session, so stop can tell which one ended by comparing it with
		// peerCall.
		line.siprec = s;
		recorded.siprec = s;
		line.state = 7;
		line.startTime = SipEngine.nowMillis();
		line.requestUri = "sip:" + line.serverAddress;
		// A fresh call id and tag keep this line's dialog apart from the recorded call's.
		line.callId = SipEndpoint.newToken() + "@jvoip";
		line.localTag = SipEndpoint.newToken();
		line.localUri = recorded.localUri;
		line.remoteUri = "<" + line.requestUri + ">";
		// The target comes from the remote host and port the new endpoint holds.
		line.targetHost = line.remoteHost;
		line.targetPort = line.remotePort;
		// over UDP: the one TCP connection stays with the registrar
		line.transport = 0;
		line.payloadType = recorded.payloadType;
		line.manager.add(line);
		// the line the stack keeps from the user (HiddenLine)
		line.engine.hiddenEndpoint = line;
		// SDP is empty when the sockets fail, which ends the line below.
		String sdp = s.openSockets() ? s.buildSdp("sendonly") : "";
		// the INVITE of the line is the user's last sent INVITE only while it is built
		String last = line.engine.lastSentInvite;
		SipMessage m = SipMessage.parse(line.buildCallRequest("INVITE", "", sdp));
		line.engine.lastSentInvite = last;
		// Either failure ends the line with 503 and returns null.
		if (m == null || sdp.length() < 1) {
			line.endCall(1, "Server address unreachable", 503);
			return null;
		}

		// The INVITE gets a two-part multipart/mixed body: the SDP, then the getXml metadata
		// marked as recording-session, closed by "--siprecboundary--".
		m.addHeader("Require", "siprec");
		m.setHeader("Content-Type", "multipart/mixed;boundary=siprecboundary");
		m.body = "--siprecboundary\r\nContent-Type: application/sdp\r\n\r\n" + sdp + "--siprecboundary\r\nContent-Type: application/rs-metadata+xml\r\nContent-Disposition: recording-session\r\n\r\n" + s.getXml() + "--siprecboundary--\r\n";
		// Stored as the line's INVITE before sending.
		line.invite = m;
		if (!line.sendCall(m.toString())) {
			line.endCall(1, "Server address unreachable", 503);
			return null;
		}

		return s;
	}

	// One socket for each of the two streams; their ports go into the SDP.
	public final boolean openSockets() {
		try {
			for (int i = 0; i < this.sockets.length; ++i) {
				// Port 0 lets the system choose a free port for each socket; a failure is logged
				// and returns false.
				this.sockets[i] = new java.net.DatagramSocket(0);
			}

			return true;
		} catch (Throwable e) {
			this.engine.logException(3, "siprec sockets", e);
			return false;
		}
	}

	// The SDP of the two streams, labelled as offered (1 and 2 when the session offers them).
	public final String buildSdp(String direction) {
		// The c= and o= address is the local address used toward the line's target.
		String host = this.engine.getHost(this.call.manager.getLocalAddress(this.call.getSipTransport(), this.call.targetHost, this.call.targetPort));
		int pt = this.call.payloadType;
		String s = "v=0\r\no=jvoip " + Long.toString(SipEngine.nowMillis() / 1000) + " 1 IN IP4 " + host + "\r\ns=siprec\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n";
		for (int i = 0; i < this.sockets.length; ++i) {
			// A known stream gives its channel as label, otherwise position plus one. So the
			// client's offer, made before any streams exist, labels 1 and 2, and the server's
			// answer echoes the offer's labels in order.
			int label = i < this.streams.size() ? ((PeerEntry) this.streams.get(i)).channelId : i + 1;
			// Each m= line offers only the line's payload type, with its rtpmap line and the given
			// direction.
			s += "m=audio " + Integer.toString(this.sockets[i].getLocalPort()) + " RTP/AVP " + Integer.toString(pt) + "\r\n" + this.call.rtpmapLine(pt) + "\r\na=label:" + Integer.toString(label) + "\r\na=" + direction + "\r\n";
		}

		return s;
	}

	// Takes the other side's streams from its SDP: the port of each audio stream and its label.
	public final void readSdp(String sdp) {
		// the server keeps the streams its readers take (a re-INVITE does not move them)
		if (this.mode == 2 && this.streams.size() > 0) {
			return;
		}

		// Entries are rebuilt from this SDP.
		this.streams.clear();
		PeerEntry e = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("c=IN IP4 ")) {
				// The last c= line seen wins.
				this.mediaHost = line.substring(9).trim();
			} else if (line.startsWith("m=")) {
				e = null;
				// Only the first sockets.length audio streams get entries, and any other m= line
				// clears e so its attributes are ignored. "m=audio 40000 RTP/AVP 0" gives sdpPort
				// 40000 and, as the first stream, channel 1.
				if (line.startsWith("m=audio ") && this.streams.size() < this.sockets.length) {
					e = new PeerEntry();
					e.sdpPort = SipEngine.toInt(0, line.substring(8).trim().split(" +")[0]);
					e.channelId = this.streams.size() + 1;
					this.streams.add(e);
				}
			} else if (line.startsWith("a=label:") && e != null) {
				// An a=label after a kept audio m= line replaces the positional channel, passing
				// the old value to SipEngine.toInt as its first argument.
				e.channelId = SipEngine.toInt(e.channelId, line.substring(8).trim());
			}
		}
	}

	// The client sends a packet of the recorded call to the stream of its direction.
	public final void forward(int channel, byte[] data, int length) {
		// Only a client line in state 12, which connect sets, forwards.
		if (this.mode != 1 || this.call.state != 12) {
			return;
		}

		for (PeerEntry e : (List<PeerEntry>) this.streams) {
			// Every entry with this channel and a known port gets the packet, and each send counts
			// once in sentCount.
			if (e != null && e.channelId == channel && e.sdpPort > 0) {
				try {
					// The host is resolved for each packet; errors are logged per packet and do
					// not stop forwarding.
					this.sockets[channel == 1 ? 0 : 1].send(new java.net.DatagramPacket(data, length, java.net.InetAddress.getByName(this.mediaHost), e.sdpPort));
					++this.sentCount;
				} catch (Throwable err) {
					this.engine.logError(4, "siprec send", err);
				}
			}
		}
	}

	/**
	 * As recording server (SRS): the offer is answered with a socket for each stream, and the line is
	 * up.
	 */
	public final void answer(SipMessage invite) {
		// The offer's streams are read first so buildSdp can echo their labels.
		this.readSdp(invite.body);
		if (!this.openSockets()) {
			this.call.rejectCall(488, "Not Acceptable Here");
			return;
		}

		// State 10 is set before the 200 OK with the recvonly SDP, then call.connect follows.
		this.call.state = 10;
		this.call.respond(invite, 200, "OK", this.buildSdp("recvonly"));
		this.call.connect();
	}

	// The session's own line is up: the client's line only forwards; the server's starts its file and readers.
	public final boolean connect(SipEndpoint ep) {
		// Calls about any other line return false.
		if (ep != this.call) {
			return false;
		}

		// State 12 is what lets forward send.
		ep.state = 12;
		if (this.mode != 2) {
			return true;
		}

		ep.notifyCall("InCall");
		this.file = new VoiceRecording();
		// The file name carries the time and the line counter; lastRecFileName is set only if the
		// file started.
		String path = this.engine.filePath("siprec_" + SipEngine.dateTimeString() + "_" + Integer.toString(ep.counter) + ".wav");
		if (this.file.start(path)) {
			this.engine.lastRecFileName = path;
		}

		// The i-th stream is read from the i-th socket, the same pairing buildSdp used for its
		// ports; as daemon threads, the readers do not hold the process open.
		for (int i = 0; i < this.sockets.length && i < this.streams.size(); ++i) {
			final PeerEntry e = (PeerEntry) this.streams.get(i);
			final java.net.DatagramSocket socket = this.sockets[i];
			Thread t = new Thread("SiprecReader") {
				public void run() {
					SiprecSession.this.receive(e, socket);
				}
			};
			t.setDaemon(true);
			t.start();
		}

		return true;
	}

	// The server's reader of one stream: its G.711 audio goes into the mix, the mix into the file.
	public final void receive(PeerEntry e, java.net.DatagramSocket socket) {
		// b holds one datagram, pcm the decoded 16-bit audio of up to 2000 payload bytes, and mix
		// the up to 20000 bytes mixStreams may write.
		byte[] b = new byte[2048];
		byte[] pcm = new byte[4096];
		byte[] mix = new byte[20000];
		try {
			// The 200 ms timeout lets the loop recheck the line state and socket; a failure to set
			// it is ignored.
			socket.setSoTimeout(200);
		} catch (Throwable err) {
		}

		while (this.call.state < 15 && !socket.isClosed()) {
			try {
				java.net.DatagramPacket p = new java.net.DatagramPacket(b, b.length);
				socket.receive(p);
				// The RTP header is 12 bytes plus 4 per CSRC, with the count in the low four bits
				// of the first byte; the payload type is the low seven bits of the second byte.
				int head = 12 + 4 * (b[0] & 0x0f);
				int len = p.getLength() - head;
				int pt = b[1] & 0x7f;
				// Only payload types 0 (µ-law) and 8 (A-law) with 1 to 2000 bytes pass: a 172-byte
				// packet without CSRCs yields 160 bytes, decoded into 320 bytes of 16-bit audio.
				if (len < 1 || len > 2000 || (pt != 0 && pt != 8)) {
					continue;
				}

				byte[] data = new byte[len];
				System.arraycopy(b, head, data, 0, len);
				if (pt == 0) {
					AudioConvert.ulawToLinear(data, len, pcm);
				} else {
					AudioConvert.alawToLinear(data, len, pcm);
				}

				// Both readers append and mix under this lock, so one stream's append cannot
				// interleave with the other's mix.
				synchronized (this) {
					++this.recvCount;
					this.appendAudio(e, pcm, 2 * len);
					if (this.isStreamReady(e)) {
						// The mix is written at 8000 Hz.
						this.file.write(mix, this.mixStreams(mix), 8000);
					}
				}
			} catch (java.net.SocketTimeoutException err) {
			} catch (Throwable err) {
				// Other errors end the reader, but they are logged only while the line is up and
				// the socket open, so closing the sockets in stop ends readers quietly.
				if (this.call.state < 15 && !socket.isClosed()) {
					this.engine.logException(4, "siprec receive", err);
				}

				break;
			}
		}
	}

	/**
	 * A line of the session ends: the recorded call ends its recording line; the recording line
	 * ends without a status or CDR of its own (true); the server's file is saved and reported.
	 */
	public final boolean stop(SipEndpoint ep) {
		// When the recorded call ends, it hangs up the recording line and returns false.
		if (ep == this.peerCall) {
			this.call.hangupCall("Recorded call ended");
			return false;
		}

		// Closing the sockets also ends the server's reader threads.
		for (java.net.DatagramSocket socket : this.sockets) {
			if (socket != null) {
				socket.close();
			}
		}

		// A client line clears the hidden endpoint, is removed from its manager unless a BYE is
		// pending, and returns true.
		if (this.mode == 1) {
			if (this.engine.hiddenEndpoint == ep) {
				this.engine.hiddenEndpoint = null;
			}

			if (!ep.pending.startsWith("BYE ")) {
				ep.pending = "";
				ep.manager.remove(ep);
			}

			return true;
		}

		// A server reports event 229 with the file path when saving succeeds, and returns false.
		if (this.file != null && this.file.stop()) {
			this.engine.notifyEvent(229, "VREC," + Integer.toString(ep.counter) + ",3,5," + SipEngine.escapeField(this.file.path) + ",saved,SIPREC," + ep.callId);
		}

		return false;
	}

	/**
	 * Logs one describe line per stream entry at log level 5 or above.
	 */
	public final void logStreams() {
		if (this.engine.logLevel >= 5 && this.streams != null) {
			String s = "";

			for (PeerEntry e : (List<PeerEntry>) this.streams) {
				if (e != null) {
					s = s + "\t" + e.describe() + "\r\n";
				}
			}

			this.engine.log(5, "EVENT, siprec rtp streams:\r\n" + s, false);
		}

	}
}
