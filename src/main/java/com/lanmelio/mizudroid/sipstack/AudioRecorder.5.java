package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import com.lanmelio.mizudroid.opuspack.OpusCodec;

import org.xiph.speex.SpeexEncoder;

public final class AudioRecorder extends Thread {
	public boolean opened = false;

	// Endpoint whose audio is encoded by this recorder.
	public SipEndpoint endpoint = null;

	// Set when the recorder has been terminated.
	public volatile boolean bStop = false;

	public SpeexEncoder speexEncoder = null;
	public SpeexEncoder encoderWide = null;
	public SpeexEncoder encoderUltra = null;

	public AudioSink2 handler = null;
	public OpusCodec codecA = null;
	public OpusCodec opusCodec = null;
	public OpusCodec codecC = null;
	public OpusCodec codecD = null;
	public gsmnative gsmCodec = null;

	public AudioSink audioProcessor = null;

	public g9main mainApp = null;

	public int codec2 = 0;

	// Pending RFC2833 DTMF digits and INFO digits.
	public String strDTMFSend = "";
	public String strInfoSend = "";

	public float samplerate = 8000.0F;

	public SipEngine corecfg = null;

	public int codec = -101;

	public DialogState oReport = null;

	public int endp = 0;
	public int recorderID = 0;

	// Reported as "read" in the log suffix.
	public long readCount = 0L;

	// Set while the recorder is being opened.
	public boolean bBusy = false;
	// Debug stage marker reported in logs.
	public volatile int stage2 = 0;

	public int hangoverCount = 0;

	// Reported as "failed" in the log suffix.
	public int otherCount = 0;

	public int stage = 0;
	public long lastEventTime = 0L;
	public int lastSN = -1;
	public int exceptionCount = 0;

	public final byte[] bufferB;

	// Queue used to encode captured frames asynchronously.
	public AudioQueue queue;


	public final boolean encodeExtern(int size, byte[] raw) {
		int step = 1;
		try {
			boolean bsent = true;
			// Empty or null input still reports success, because nothing needs sending.
			if (size >= 1 && raw != null) {
				if (!corecfg.flag26) {
					step = 11;
					int asyncMode = corecfg.playAsyncMode;
					// Encoding is synchronous only while there is no queue; once a queue exists,
					// frames always go through it, even if the async mode later drops below 1.
					if (asyncMode < 1 && queue == null) {
						step = 12;
						return encodeFrame(size, raw);
					}
					step = 2;
					if (queue == null && asyncMode > 0) {
						step = 3;
						AudioQueue newQueue = queue = new AudioQueue(null, this, 3);
						step = 31;
						newQueue.start();
						step = 32;
					}
				} else return true;

				if (null == queue) {
					if (corecfg.flag3 >= 5) log(5, "WARNING, no audio rec queue2");
					bsent = false;
				} else {
					step = 4;
					final AudioPacket item = new AudioPacket();
					step = 41;
					item.endpoint = endpoint;
					step = 42;
					item.size = size;
					step = 43;
					// The copy holds 64 bytes more than the frame; only the first size bytes are
					// filled.
					item.data = new byte[size + 64];
					step = 5;
					System.arraycopy(raw, 0, item.data, 0, size);
					step = 6;
					queue.addData(item);
				}
			}
			return bsent;
		} catch (Throwable e) {
			corecfg.logEx3(3, "audioplayer.ARecord_EncodeExtern (" + Integer.toString(step) + ")", e);
		}
		return false;
	}

	public final boolean appendDtmf(SipEndpoint peer, String strDTMF) {
		if (strDTMF != null && strDTMF.length() >= 1) {
			assignEndpoint(peer);
			// Pending digits over 32 characters are discarded before appending, so the buffer can
			// exceed 32 by one append; e.g. 33 pending plus "5" leaves "5".
			if (strDTMFSend.length() > 32) {
				if (corecfg.flag3 >= 4)
					log(4, "WARNING,too long rfc2833 dtmf: " + strDTMFSend);
				strDTMFSend = "";
			}
			strDTMFSend += strDTMF;
			return true;
		} else {
			return false;
		}
	}

	public final boolean appendInfo(String strDTMF) {
		if (strDTMF != null && strDTMF.length() >= 1) {
			if (strInfoSend.length() > 32) {
				strInfoSend = "";
			}
			strInfoSend += strDTMF;
			return true;
		} else {
			return false;
		}
	}


	// Returns true if reading should be retried.
	public final boolean handleReadError(String data, Throwable e) {
		try {
			exceptionCount++;
			String msg = e.getMessage();
			if (msg == null) msg = "";
			if (exceptionCount > 2 && msg.indexOf("nsufficient float buffer to convert the sampl") >= 0) {
				corecfg.errTerminate = -27;
			}
			// More than four failures of any kind set -28, overriding -27 from the check above.
			if (exceptionCount > 4) {
				corecfg.errTerminate = -28;
			}
			// Failures within 500 ms of an audio stop are logged as events, and only when the
			// exception has a message.
			if (corecfg.audioStopTime != 0 && SystemClock.elapsedRealtime() - corecfg.audioStopTime < 500 && e.getMessage() != null) {
				log(4, "EVENT, on audiorecorder.innerrunxa (" + Integer.toString(stage2) + " " + Integer.toString(stage) + ") " + data + " " + e.getMessage());
			} else {
				corecfg.logEx3(2, "audiorecorder.innerrunxb (" + Integer.toString(stage2) + " " + Integer.toString(stage) + ") " + data, e);
			}
			// Retry only for the first six failures, and only when audio was not stopped within
			// the last 500 ms; a negative elapsed time counts as not recently stopped.
			if (exceptionCount <= 6 && (corecfg.audioStopTime == 0 || SystemClock.elapsedRealtime() - corecfg.audioStopTime < 0 || SystemClock.elapsedRealtime() - corecfg.audioStopTime >= 500)) {
				return true; // continue trying
			} else return false;
		} catch (Throwable e2) {
		}
		// If handling the error itself throws, the read is still retried.
		return true;
	}

	public final void close() {
		assignToBestEp(null);
	}

	public final void logEvent(int level, String text) {
		if (corecfg != null) {
			if (level <= 1 || level <= corecfg.traceLevel) {
				// Levels 0 and 1 are always logged; with traceLevel at most 5 they omit the
				// recorder suffix.
				if (level < 2 && corecfg.traceLevel <= 5) {
					corecfg.logEvent(level, text, false);
				} else {
					if (endpoint != null) {
						text += " [audiorecorder ";
						text += Integer.toString(recorderID) + " ";
						text += opened ? "opened " : "closed ";
						text += bStop ? "terminated " : "";
						text += "";
						text += ", codec: " + corecfg.codecToString(codec2) + "/" + corecfg.payloadToString(codec, 0);
						text += ", read: " + readCount + ", failed: " + Integer.toString(otherCount);
						text += "]";
						endpoint.logEvent(level, text);
					} else {
						text += " [audiorecorder ";
						text += Integer.toString(recorderID) + " ";
						text += opened ? "opened " : "closed ";
						text += bStop ? "terminated " : "";
						text += "";
						text += ", codec: " + corecfg.codecToString(codec2) + "/" + corecfg.payloadToString(codec, 0);
						text += ", read: " + readCount + ", failed: " + Integer.toString(otherCount);
						text += "]";
						corecfg.logEvent(level, text, false);
					}
				}
			}
		}
	}

	public final boolean openInner(int mediaport, int audiodevice_rec, int srestart, SipEndpoint peer) {
		boolean success = false;
		boolean isopen = false;
		try {
			bBusy = true;
			lastEventTime = 0;
			stage2 = 13;
			log(5, "EVENT,check start media 4009 " + Integer.toString(mediaport));

			// With srestart of zero or less, no device open is tried.
			for (int i = 0; i < srestart; i++) {
				stage2 = 14;
				log(5, "EVENT,check start media 4010 " + Integer.toString(i));

				if ((peer == null || peer.state < 15) && !corecfg.flag26) {
					if (openDevice(i, audiodevice_rec, peer, false)) {
						isopen = true;
						break;
					} else if (i == 2) {
						log(5, "EVENT,check start media 4011");
						SipEngine.sleepMs(150L);
						oReport.post(63);
					}
				} else break;
			}
			stage2 = 15;
			log(5, "EVENT,check start media 4012");

			bBusy = false;
			lastEventTime = 0;

			// A peer at state 15 or higher, or flag26, ends the recorder, and success stays false.
			if (peer != null && peer.state >= 15 || corecfg.flag26) {
				terminate(peer);
			} else if (isopen) {
				stage2 = 16;
				corecfg.recRestartTime = 0;
				log(5, "EVENT,check start media 4013");

				success = true;
			} else if ((!isopen && corecfg.recorderMode != 1 || corecfg.calls.getCount() <= 1) && (!isopen && (peer == null || peer.state < 15) && corecfg.alternativeDevice > 0)) {
				// retry later with the alternative device
				hangoverCount = corecfg.alternativeDevice;
				// Reports success without an open device and schedules a restart one hour ahead
				// (3,600,000 ms).
				corecfg.recRestartTime = 1000 * 60 * 60 + SystemClock.elapsedRealtime();
				log(5, "EVENT,check start media 4014");

				success = true;
			}

		} catch (Throwable e) {
			corecfg.logEx3(3, "audiorecorder.OpenInnerEx (" + Integer.toString(stage2) + ")", e);
		}
		// Also cleared when an exception skipped the earlier reset.
		bBusy = false;
		return success;
	}

}
