/*
 * Turns delimited notification lines from the SIP engine into typed objects. The base class holds
 * the raw line, the numeric kind code and the engine helper. Each nested subclass handles one kind
 * and reads its fields by fixed position from the already split parts array, starting at index 1.
 * An object is used by constructing it, with or without an engine, and then calling Parse with the
 * raw text and its parts. The getters read only what Parse stored, so before Parse they return the
 * field initializers. Numeric codes are mostly clamped into their constant range, while an _orig
 * copy or the raw text keeps the value as sent for the Text getters.
 */
package com.lanmelio.jvoip;

import androidx.annotation.Keep;

import com.lanmelio.mizudroid.sipstack.Base64Util;
import com.lanmelio.mizudroid.sipstack.SipEngine;

/**
 * Annotated with androidx Keep so build-time code shrinking does not remove this class.
 */
@Keep
public class SIPNotification
{
 /**
  * Kind codes written into notification_type by each subclass Parse. No Parse shown assigns
  * NOTIFICATION_ALL (-2). NOTIFICATION_INVALID (-1) is the starting value and is also what
  * Anotification assigns.
  */
 public static final int NOTIFICATION_ALL = -2;
 public static final int NOTIFICATION_INVALID = -1;
 public static final int NOTIFICATION_STATUS = 0;
 public static final int NOTIFICATION_CDR = 1;
 public static final int NOTIFICATION_LOG = 2;
 public static final int NOTIFICATION_EVENT = 3;
 public static final int NOTIFICATION_POPUP = 4;
 public static final int NOTIFICATION_LINE = 5;
 public static final int NOTIFICATION_REGISTER = 6;
 public static final int NOTIFICATION_PRESENCE = 7;
 public static final int NOTIFICATION_BLF = 8;
 public static final int NOTIFICATION_DTMF = 9;
 public static final int NOTIFICATION_INFO = 10;
 public static final int NOTIFICATION_USSD = 11;
 public static final int NOTIFICATION_CHAT = 12;
 public static final int NOTIFICATION_CHATREPORT = 13;
 public static final int NOTIFICATION_CHATCOMPOSING = 14;
 public static final int NOTIFICATION_START = 15;
 public static final int NOTIFICATION_STOP = 16;
 public static final int NOTIFICATION_SHOULDRESET = 17;
 public static final int NOTIFICATION_GROUP = 18;
 public static final int NOTIFICATION_VREC = 19;
 public static final int NOTIFICATION_PLAYREADY = 20;
 public static final int NOTIFICATION_SIP = 21;
 public static final int NOTIFICATION_BLOCK = 22;
 public static final int NOTIFICATION_VAD = 23;
 public static final int NOTIFICATION_RTPE = 24;
 public static final int NOTIFICATION_RTPT = 25;
 public static final int NOTIFICATION_RTPSTAT = 26;
 public static final int NOTIFICATION_CREDIT = 27;
 public static final int NOTIFICATION_RATING = 28;
 public static final int NOTIFICATION_MWI = 29;
 public static final int NOTIFICATION_SERVERCONTACTS = 30;
 public static final int NOTIFICATION_NEWUSER = 31;
 public static final int NOTIFICATION_ANSWER = 32;
 public static final int NOTIFICATION_VIDEO = 33;
 public static final int NOTIFICATION_SRS = 34;
 public static final int NOTIFICATION_LICKEY = 35;
 public static final int NOTIFICATION_APIRESULT = 36;
 public static final int NOTIFICATION_ACCOUNT = 37;

 /**
  * Engine helper that every subclass Parse uses to read numbers, flags and text pieces. The
  * constructors either obtain one through SipEngine.create() or take the caller's instance.
  */
 protected SipEngine common = null;
 /**
  * Raw notification text as handed to Parse. toString returns it unchanged, so logging an object
  * shows the engine's original line rather than the parsed fields.
  */
 protected String notification_string = "";
 /**
  * Public and assigned directly by each Parse. It starts at NOTIFICATION_INVALID, so an object
  * that was never parsed reports INVALID through getNotificationType and getNotificationTypeText.
  */
 public int notification_type = NOTIFICATION_INVALID;
 /**
  * Line index, read from parts[1] by the kinds that carry one. It stays -1 in kinds whose Parse
  * never assigns it, for example Popup, BLF and LicKey.
  */
 protected int line = -1;

 /**
  * Each subclass constructor calls super() implicitly, so this constructor runs first for every
  * subclass. SipEngine.create() is therefore invoked here even when the subclass constructor then
  * replaces common with another engine.
  */
 public SIPNotification()
     {
      common = SipEngine.create();
     }

 /**
  * Reuses the caller's engine. Subclass constructors that take an engine do not call this
  * constructor: they run the no-arg one through implicit super() and then overwrite common.
  */
 public SIPNotification(SipEngine sipobj)
     {
      common = sipobj;
     }

 public int getNotificationType()
     {
      return notification_type;
     }

 // Each subclass reads its own fields; the base keeps only the line.
 public void Parse(String str,String[] parts)
     {
      // The base version only records the raw text and leaves notification_type at INVALID. parts
      // is not read at all.
      notification_string = str;
     }

 /**
  * Maps the kind code to its upper-case name. A code without a case here, which includes RTPT, SRS
  * and VIDEO as well as any value outside the constants, is passed to UnknownValueFormatter
  * together with a builder preset to "UNKNWON".
  */
 public String getNotificationTypeText()
     {
      switch(notification_type)
         {
          case NOTIFICATION_STATUS : return "STATUS";
          case NOTIFICATION_CDR : return "CDR";
          case NOTIFICATION_LOG : return "LOG";
          case NOTIFICATION_EVENT : return "EVENT";
          case NOTIFICATION_POPUP : return "POPUP";
          case NOTIFICATION_LINE : return "LINE";
          case NOTIFICATION_REGISTER : return "REGISTER";
          case NOTIFICATION_PRESENCE : return "PRESENCE";
          case NOTIFICATION_BLF : return "BLF";
          case NOTIFICATION_DTMF : return "DTMF";
          case NOTIFICATION_INFO : return "INFO";
          case NOTIFICATION_USSD : return "USSD";
          case NOTIFICATION_CHAT : return "CHAT";
          case NOTIFICATION_CHATREPORT : return "CHATREPORT";
          case NOTIFICATION_CHATCOMPOSING : return "CHATCOMPOSING";
          case NOTIFICATION_START : return "START";
          case NOTIFICATION_STOP : return "STOP";
          case NOTIFICATION_SHOULDRESET : return "SHOULDRESET";
          case NOTIFICATION_GROUP : return "GROUP";
          case NOTIFICATION_VREC : return "VREC";
          case NOTIFICATION_PLAYREADY : return "PLAYREADY";
          case NOTIFICATION_ANSWER : return "ANSWER";
          case NOTIFICATION_SIP : return "SIP";
          case NOTIFICATION_BLOCK : return "BLOCK";
          case NOTIFICATION_VAD : return "VAD";
          case NOTIFICATION_RTPE : return "RTPE";
          case NOTIFICATION_RTPSTAT : return "RTPSTAT";
          case NOTIFICATION_CREDIT : return "CREDIT";
          case NOTIFICATION_RATING : return "RATING";
          case NOTIFICATION_MWI : return "MWI";
          case NOTIFICATION_SERVERCONTACTS : return "SERVERCONTACTS";
          case NOTIFICATION_NEWUSER : return "NEWUSER";
          case NOTIFICATION_ACCOUNT : return "ACCOUNT";
          case NOTIFICATION_APIRESULT : return "APIRESULT";
          case NOTIFICATION_LICKEY : return "LICKEY";
          case NOTIFICATION_ALL : return "ALL";
          case NOTIFICATION_INVALID : return "INVALID";
         }
      return UnknownValueFormatter.format(notification_type,new StringBuilder("UNKNWON"));
     }

 /**
  * Returns the unparsed line, not a rendering of the parsed fields.
  */
 public String toString()
     {
      return notification_string;
     }

 /**
  * Per-line call and registration state. Parse reads a long fixed run of positional fields and
  * maps the free status text to a STATUS_ code. Most numeric states are clamped into their
  * constant range and fall back to that group's UNKNOWN value, while registered is pinned to the
  * nearest end of its range instead.
  */
 public static class Status extends SIPNotification
 {
  /**
   * These codes are derived from the status text in Parse, never read as numbers from the line.
   * Nothing in this class compares them by size.
   */
  public static final int STATUS_UNKNOWN = 0;
  public static final int STATUS_NOTREADY = 1;
  public static final int STATUS_INITIALIZING = 2;
  public static final int STATUS_READY = 3;
  public static final int STATUS_OUTBAND = 4;
  public static final int STATUS_REGISTER = 5;
  public static final int STATUS_REGISTERED = 6;
  public static final int STATUS_REGISTERFAILED = 7;
  public static final int STATUS_UNREGISTER = 8;
  public static final int STATUS_SUBSCRIBE = 9;
  public static final int STATUS_MESSAGE = 10;
  public static final int STATUS_CALL_SETUP = 11;
  public static final int STATUS_CALL_ROUTED = 12;
  public static final int STATUS_CALL_PROGRESS = 13;
  public static final int STATUS_CALL_SESSIONPROGRESS = 14;
  public static final int STATUS_CALL_RINGING = 15;
  public static final int STATUS_CALL_CONNECT = 16;
  public static final int STATUS_CALL_SPEAKING = 17;
  public static final int STATUS_CALL_MIDCALL = 18;
  public static final int STATUS_CALL_MUTE = 19;
  public static final int STATUS_CALL_HOLD = 20;
  public static final int STATUS_CALL_FINISHING = 21;
  public static final int STATUS_CALL_FINISHED = 22;
  public static final int STATUS_DELETABLE = 23;
  public static final int STATUS_ERROR = 24;

  /**
   * registered is clamped into 0..7 while registered_orig keeps the number as sent. MAX (8) is the
   * first value that getRegisteredText treats as out of range.
   */
  public static final int REGISTER_STATE_UNKNOWN = 0;
  public static final int REGISTER_STATE_NOTNEEDED = 1;
  public static final int REGISTER_STATE_YES = 2;
  public static final int REGISTER_STATE_WORKING_YES = 3;
  public static final int REGISTER_STATE_WORKING_UNKNOWN = 4;
  public static final int REGISTER_STATE_WORKING_NO = 5;
  public static final int REGISTER_STATE_UNREGISTERED = 6;
  public static final int REGISTER_STATE_FAILED = 7;
  public static final int REGISTER_STATE_MAX = 8;

  /**
   * Valid range 0..2 for endpointtype. Any other parsed value becomes DIRECTION_UNKNOWN.
   */
  public static final int DIRECTION_UNKNOWN = 0;
  public static final int DIRECTION_OUT = 1;
  public static final int DIRECTION_IN = 2;

  /**
   * Range -1..2 for incall. Any other parsed value becomes CALL_STATE_UNKNOWN.
   */
  public static final int CALL_STATE_UNKNOWN = -1;
  public static final int CALL_STATE_NO = 0;
  public static final int CALL_STATE_CONNECTING = 1;
  public static final int CALL_STATE_CONNECTED = 2;

  /**
   * Range -1..1 for online. Parse replaces values outside it with NETWORK_STATE_UNKNOWN.
   */
  public static final int NETWORK_STATE_UNKNOWN= -1;
  public static final int NETWORK_STATE_OFFLINE= 0;
  public static final int NETWORK_STATE_ONLINE = 1;

  /**
   * Range -1..3 for encrypted. getEncryptedText names them from "unknown" up to "yes (strong)".
   */
  public static final int ENCRYPTION_STATE_UNKNOWN = -1;
  public static final int ENCRYPTION_STATE_NO = 0;
  public static final int ENCRYPTION_STATE_YES_WEAK = 1;
  public static final int ENCRYPTION_STATE_YES = 2;
  public static final int ENCRYPTION_STATE_YES_STRONG = 3;

  /**
   * Range -1..5 for video. Parse replaces values outside it with VIDEO_STATE_UNKNOWN.
   */
  public static final int VIDEO_STATE_UNKNOWN = -1;
  public static final int VIDEO_STATE_NO = 0;
  public static final int VIDEO_STATE_INITIALIZED = 1;
  public static final int VIDEO_STATE_OFFERED = 2;
  public static final int VIDEO_STATE_RTPREADY = 3;
  public static final int VIDEO_STATE_STARTED = 4;
  public static final int VIDEO_STATE_STREAMING = 5;

  /**
   * In this group UNKNOWN is 1, not -1, which is why Parse passes 1 to toInt for mute. The same
   * holds for the hold states below.
   */
  public static final int MUTE_STATE_NO = 0;
  public static final int MUTE_STATE_UNKNOWN = 1;
  public static final int MUTE_STATE_PLAY = 2;
  public static final int MUTE_STATE_REC = 3;
  public static final int MUTE_STATE_BOTH = 4;

  /**
   * Shared by hold and video_hold. The Text getters render them as media directions: NO as
   * "sendrecv", BOTH as "inactive".
   */
  public static final int HOLD_STATE_NO = 0;
  public static final int HOLD_STATE_UNKNOWN = 1;
  public static final int HOLD_STATE_SENDONLY = 2;
  public static final int HOLD_STATE_RECVONLY = 3;
  public static final int HOLD_STATE_BOTH = 4;


  /**
   * Status text exactly as sent. status holds the code derived from it.
   */
  protected String statustext = "";
  protected int status = STATUS_UNKNOWN;
  protected String peername = "";
  protected String peerdisplayname = "";
  protected String localname = "";
  protected int endpointtype = 0;
  protected String callid = "";
  protected int mute = MUTE_STATE_UNKNOWN;
  protected int hold = HOLD_STATE_UNKNOWN;
  /**
   * Clamped copy of registered_orig, set at the end of Parse.
   */
  protected int registered = 0;
  protected int incall = -1;
  protected String group = "";
  protected int encrypted = -1;
  protected int online = -1;
  protected int video = -1;
  /**
   * RTP counters for audio, and the video ones below. They stay -1 unless the optional block after
   * the group field was present.
   */
  protected long rtpsent = -1;
  protected long rtprec = -1;
  protected long rtploss = -1;
  protected int rtplosspercent = -1;
  protected int video_hold = HOLD_STATE_UNKNOWN;
  protected long video_rtpsent = -1;
  protected long video_rtprec = -1;
  /**
   * Registration number as sent, before clamping. getRegisteredText reads this one, not
   * registered.
   */
  protected int registered_orig =0;
  /**
   * Everything after the video counters, joined back into one string.
   */
  protected String serverstats = "";

  public Status()
      {
       common = SipEngine.create();
      }

  public Status(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Reads parts[1] to parts[15] in order through the running index i, so parts must hold at least
   * 17 elements because parts[16] is also tested. When parts[16] does not start with "CFROM",
   * indexes 16 to 22 are read as counters and the rest from index 23 is joined into serverstats,
   * so at least 23 elements are then needed. With a CFROM field, the counter fields and
   * serverstats keep their previous values.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_STATUS;
       notification_string = str;
       int i = 1;
       // The running index i steps through the fields, so inserting or removing a read anywhere
       // below shifts every later field.
       line = common.toInt(-1,parts[i++]);
       // The chain below is tested top to bottom and the first match wins. Exact case-insensitive
       // names come first, then the startsWith tests, which are case-sensitive. For example,
       // "InCall" gives STATUS_CALL_CONNECT, "In Call" gives STATUS_CALL_SPEAKING, and "In Call
       // 00:42" only reaches startsWith("In Call"), which also gives SPEAKING. "Registering 2"
       // gives STATUS_REGISTER through startsWith("Regist"), and "Routed" gives
       // STATUS_CALL_PROGRESS. Text that matches nothing leaves STATUS_UNKNOWN.
       statustext = parts[i++];

       // set status enumeration value
       if (statustext.equalsIgnoreCase("Unknown")) status=STATUS_UNKNOWN;
       else if (statustext.equalsIgnoreCase("Init")) status=STATUS_INITIALIZING;

       else if (statustext.equalsIgnoreCase("Ready")) status=STATUS_READY;
       else if (statustext.equalsIgnoreCase("Outband")) status=STATUS_OUTBAND;

       else if (statustext.equalsIgnoreCase("Register")) status=STATUS_REGISTER;
       else if (statustext.equalsIgnoreCase("Unregister") || statustext.equalsIgnoreCase("UnRegistered") || statustext.equalsIgnoreCase("Unregistered.") ||
                statustext.equalsIgnoreCase("Unregistered") || statustext.equalsIgnoreCase("Unregistering") || statustext.equalsIgnoreCase("Unregister...")) status=STATUS_UNREGISTER;
       else if (statustext.equalsIgnoreCase("Subscribe")) status=STATUS_SUBSCRIBE;
       else if (statustext.equalsIgnoreCase("Chat")) status=STATUS_MESSAGE;

       else if (statustext.equalsIgnoreCase("CallSetup") || statustext.equalsIgnoreCase("Setup")) status=STATUS_CALL_SETUP;
       else if (statustext.equalsIgnoreCase("Calling")) status=STATUS_CALL_PROGRESS;
       else if (statustext.equalsIgnoreCase("InProgress")) status=STATUS_CALL_PROGRESS;
       else if (statustext.equalsIgnoreCase("Routed")) status=STATUS_CALL_PROGRESS;
       else if (statustext.equalsIgnoreCase("Ringing")) status=STATUS_CALL_RINGING;
       else if (statustext.equalsIgnoreCase("CallConnect")) status=STATUS_CALL_CONNECT;
       else if (statustext.equalsIgnoreCase("InCall")) status=STATUS_CALL_CONNECT;
       else if (statustext.equalsIgnoreCase("Muted")) status=STATUS_CALL_MUTE;
       else if (statustext.equalsIgnoreCase("Hold")) status=STATUS_CALL_HOLD;
       else if (statustext.equalsIgnoreCase("Speaking")) status=STATUS_CALL_SPEAKING;
       else if (statustext.equalsIgnoreCase("Midcall")) status=STATUS_CALL_MIDCALL;
       else if (statustext.equalsIgnoreCase("CallDisconnect")) status=STATUS_CALL_FINISHED;
       else if (statustext.equalsIgnoreCase("Finishing")) status=STATUS_CALL_FINISHING;
       else if (statustext.equalsIgnoreCase("Finished")) status=STATUS_CALL_FINISHED;
       else if (statustext.equalsIgnoreCase("Deletable") || statustext.equalsIgnoreCase("Stop")) status=STATUS_DELETABLE;
       else if (statustext.equalsIgnoreCase("Error")) status=STATUS_ERROR;

       else if (statustext.equalsIgnoreCase("Starting") || statustext.equalsIgnoreCase("Starting...") || statustext.equalsIgnoreCase("Start")) status=STATUS_INITIALIZING;
       else if (statustext.equalsIgnoreCase("Idle") || statustext.equalsIgnoreCase("Idle.") || statustext.equalsIgnoreCase("Listening") || statustext.equalsIgnoreCase("Not Registered")) status=STATUS_READY;
       else if (statustext.equalsIgnoreCase("Ready")|| statustext.equalsIgnoreCase("Initialized")) status=STATUS_READY;
       else if (statustext.equalsIgnoreCase("Connecting") || statustext.equalsIgnoreCase("Connecting...")) status=STATUS_INITIALIZING;
       else if (statustext.equalsIgnoreCase("Securing")) status=STATUS_REGISTER;
       else if (statustext.equalsIgnoreCase("Register") || statustext.equalsIgnoreCase("Register...") || statustext.equalsIgnoreCase("Registering") || statustext.equalsIgnoreCase("Registering...")) status=STATUS_REGISTER;
       else if (statustext.equalsIgnoreCase("Register Failed") || statustext.equalsIgnoreCase("No network") || statustext.equalsIgnoreCase("Server address unreachable")) status=STATUS_REGISTERFAILED;
       else if (statustext.equalsIgnoreCase("Registered") || statustext.equalsIgnoreCase("Registered.")) status=STATUS_REGISTERED;
       else if (statustext.equalsIgnoreCase("Accept")) status=STATUS_CALL_CONNECT;
       else if (statustext.equalsIgnoreCase("Starting Call")) status=STATUS_CALL_SETUP;
       else if (statustext.equalsIgnoreCase("Call")) status=STATUS_CALL_SETUP;
       else if (statustext.equalsIgnoreCase("Call Initiated")) status=STATUS_CALL_SETUP;
       else if (statustext.equalsIgnoreCase("Calling") || statustext.equalsIgnoreCase("Calling...")) status=STATUS_CALL_PROGRESS;
       else if (statustext.equalsIgnoreCase("Ringing") || statustext.equalsIgnoreCase("Ringing...")) status=STATUS_CALL_RINGING;
       else if (statustext.equalsIgnoreCase("Incoming") || statustext.equalsIgnoreCase("Incoming...")) status=STATUS_CALL_RINGING;
       else if (statustext.equalsIgnoreCase("In Call")) status=STATUS_CALL_SPEAKING;
       else if (statustext.equalsIgnoreCase("Hangup")) status=STATUS_CALL_FINISHING;
       else if (statustext.equalsIgnoreCase("Call Finished")) status=STATUS_CALL_FINISHED;
       else if (statustext.equalsIgnoreCase("Chat") || statustext.equalsIgnoreCase("Messaging")) status=STATUS_MESSAGE;
       else if (statustext.equalsIgnoreCase("Not started") || statustext.equalsIgnoreCase("Connect Failed")) status=STATUS_NOTREADY;
       else if (statustext.equalsIgnoreCase("Waiting for network...") || statustext.equalsIgnoreCase("Verifying...")) status=STATUS_INITIALIZING;
       else if (statustext.startsWith("In Call")) status=STATUS_CALL_SPEAKING;
       else if (statustext.startsWith("Speaking")) status=STATUS_CALL_SPEAKING;
       else if (statustext.startsWith("Muted")) status=STATUS_CALL_MUTE;
       else if (statustext.startsWith("Hold")) status=STATUS_CALL_HOLD;
       else if (statustext.startsWith("Transfer")) status=STATUS_CALL_MIDCALL;
       else if (statustext.startsWith("Regist")) status=STATUS_REGISTER;
       else if (statustext.startsWith("Unreg")) status=STATUS_UNREGISTER;
       else if (statustext.startsWith("Start")) status=STATUS_INITIALIZING;
       else if (statustext.startsWith("Call")) status=STATUS_CALL_SETUP;
       else status=STATUS_UNKNOWN;

       // i is 3 here. The peer, local name and endpoint fields follow in that order.
       peername = parts[i++];
       localname = parts[i++];
       // A sent 5 is outside 0..2 and becomes DIRECTION_UNKNOWN.
       endpointtype = common.toInt(0,parts[i++]);
       if (endpointtype<DIRECTION_UNKNOWN || endpointtype>DIRECTION_IN) endpointtype=DIRECTION_UNKNOWN;
       peerdisplayname = parts[i++];
       callid = parts[i++];
       // A call id sent in square brackets is passed to unwrap with the bracket pair. A lone "["
       // of length 1 is kept as it is.
       if (callid.length()>1 && callid.charAt(0)=='[') callid = common.unwrap(callid, "[", "]");
       // toInt is given -1 here. After it, a sent 3 is outside -1..1 and becomes
       // NETWORK_STATE_UNKNOWN.
       online = common.toInt(-1,parts[i++]);
       if (online<NETWORK_STATE_UNKNOWN || online>NETWORK_STATE_ONLINE) online=NETWORK_STATE_UNKNOWN;
       // Stored unclamped. The clamped copy is made only after the optional RTP block, at the end
       // of Parse.
       registered_orig = common.toInt(0,parts[i++]);
       // A sent 7 is outside -1..2 and becomes CALL_STATE_UNKNOWN.
       incall = common.toInt(-1,parts[i++]);
       if (incall<CALL_STATE_UNKNOWN || incall>CALL_STATE_CONNECTED) incall=CALL_STATE_UNKNOWN;
       // toInt is given 1, the mute UNKNOWN value. A sent 9 is outside 0..4 and becomes
       // MUTE_STATE_UNKNOWN (1).
       mute = common.toInt(1,parts[i++]);
       if (mute<MUTE_STATE_NO || mute>MUTE_STATE_BOTH) mute=MUTE_STATE_UNKNOWN;
       // Same rule as mute: a value outside 0..4 becomes HOLD_STATE_UNKNOWN (1).
       hold = common.toInt(1,parts[i++]);
       if (hold<HOLD_STATE_NO || hold>HOLD_STATE_BOTH) hold=HOLD_STATE_UNKNOWN;
       // A sent 4 is outside -1..3 and becomes ENCRYPTION_STATE_UNKNOWN.
       encrypted = common.toInt(-1,parts[i++]);
       if (encrypted<ENCRYPTION_STATE_UNKNOWN || encrypted>ENCRYPTION_STATE_YES_STRONG) encrypted=ENCRYPTION_STATE_UNKNOWN;
       // A value outside -1..5 becomes VIDEO_STATE_UNKNOWN.
       video = common.toInt(-1,parts[i++]);
       if (video<VIDEO_STATE_UNKNOWN || video>VIDEO_STATE_STREAMING) video=VIDEO_STATE_UNKNOWN;
       // After this read, i is 16 and points at the field that decides whether the RTP block
       // follows.
       group = parts[i++];
       // A field starting with CFROM leaves i at 16 and skips every counter. The rtp and video
       // fields and serverstats then keep their earlier values, which are -1 and the initial empty
       // value on a new object.
       if (!parts[i].startsWith("CFROM"))
         {
          rtpsent = common.toLong(-1,parts[i++]);
          rtprec = common.toLong(-1,parts[i++]);
          // rtploss is a long field but is read through toInt, so its value goes through int
          // parsing.
          rtploss = common.toInt(-1,parts[i++]);
          rtplosspercent = common.toInt(-1,parts[i++]);
          // video_hold follows the same 0..4 range and fallback to 1 as hold.
          video_hold = common.toInt(1,parts[i++]);
          if (video_hold<HOLD_STATE_NO || video_hold>HOLD_STATE_BOTH) video_hold=HOLD_STATE_UNKNOWN;
          video_rtpsent = common.toLong(-1,parts[i++]);
          video_rtprec = common.toLong(-1,parts[i++]);
          // Everything from index 23 onward goes through joinFrom, so extra trailing fields stay
          // together in serverstats. The value left in i by the i++ is not read afterwards.
          serverstats = common.joinFrom(parts,i++);
         }

       // Clamped to the nearest end of 0..7 rather than to UNKNOWN. A sent 9 becomes
       // REGISTER_STATE_FAILED (7) and -2 becomes REGISTER_STATE_UNKNOWN (0), while
       // registered_orig keeps 9 or -2 for getRegisteredText.
       registered = registered_orig;
       if (registered<REGISTER_STATE_UNKNOWN) registered = REGISTER_STATE_UNKNOWN;
       else if (registered>REGISTER_STATE_FAILED) registered = REGISTER_STATE_FAILED;
       // A display name starting with the 8-character _BASE64_ marker has the marker cut off and
       // the rest decoded. If decoding throws, the Throwable is swallowed and the name stays as
       // the text after the marker.
       if (peerdisplayname.startsWith("_BASE64_"))
       {
        peerdisplayname = peerdisplayname.substring(8);
        try { peerdisplayname=Base64Util.decode(peerdisplayname); } catch(Throwable e) { }
       }
      }

  /**
   * Code derived from the status text, not a number taken from the line.
   */
  public int getStatus()
      {
       return(status);
      }

  /**
   * Raw text as sent, so it can differ from the name implied by getStatus, for example "InCall"
   * versus STATUS_CALL_CONNECT.
   */
  public String getStatusText()
      {
       return(statustext);
      }

  public String getPeer()
      {
       return(peername);
      }

  public String getLocalname()
      {
       return(localname);
      }

 public int getEndpointType()
     {
      return endpointtype;
     }

 /**
  * Parse keeps endpointtype in 0..2, so after Parse one of the three names is returned. The
  * formatter call covers any other value.
  */
 public String getEndpointTypeText()
     {
      switch(endpointtype)
        {
         case DIRECTION_UNKNOWN : return "unknown";
         case DIRECTION_OUT : return "out";
         case DIRECTION_IN : return "in";
        }
      return UnknownValueFormatter.format(endpointtype,new StringBuilder("other"));
     }

  public int getOnline()
      {
       return(online);
      }

  /**
   * online is kept in -1..1 by Parse, so after Parse one of the three words is returned.
   */
  public String getOnlineText()
      {     
       switch(online)
         {
          case NETWORK_STATE_UNKNOWN : return("unknown");
          case NETWORK_STATE_ONLINE : return("online");
          case NETWORK_STATE_OFFLINE : return("offline");
         }
       return UnknownValueFormatter.format(online,new StringBuilder("other"));
      }

  public int getRegistered()
      {
       return(registered);
      }
      
  /**
   * Works from registered_orig, not the clamped field, so the text reflects what was sent. A value
   * of 8 or more, such as 9, goes to the formatter with a builder preset to "failed". A negative
   * value falls through the switch to the formatter with "other".
   */
  public String getRegisteredText()
      {
       if (registered_orig>=REGISTER_STATE_MAX)
           return UnknownValueFormatter.format(registered_orig,new StringBuilder("failed"));
       
       switch(registered_orig)
         {
          case REGISTER_STATE_UNKNOWN : return("unknown");
          case REGISTER_STATE_NOTNEEDED : return("not needed");
          case REGISTER_STATE_YES : return("registered");
          case REGISTER_STATE_WORKING_NO : return("working-no");
          case REGISTER_STATE_WORKING_UNKNOWN : return("working");
          case REGISTER_STATE_WORKING_YES : return("working-yes");
          case REGISTER_STATE_UNREGISTERED : return("unregistered");
          case REGISTER_STATE_FAILED : return("failed");
         }
       return UnknownValueFormatter.format(registered_orig,new StringBuilder("other"));
      }

  public int getIncall()
      {
       return(incall);
      }

 /**
  * incall is kept in -1..2 by Parse, so after Parse the switch covers every value.
  */
 public String getIncallText()
     {     
      switch(incall)
        {
         case CALL_STATE_UNKNOWN : return("unknown");
         case CALL_STATE_NO : return("no");
         case CALL_STATE_CONNECTING : return("connecting");
         case CALL_STATE_CONNECTED : return("connected");
        }
       return UnknownValueFormatter.format(incall,new StringBuilder("other"));
     }

  public int getMute()
      {
       return(mute);
      }
      
 /**
  * PLAY and REC name one muted direction each, and BOTH is shown simply as "muted".
  */
 public String getMuteText()
     {
      switch(mute)
        {
         case MUTE_STATE_NO : return("no");
         case MUTE_STATE_UNKNOWN : return("unknown");
         case MUTE_STATE_PLAY : return("playback muted");
         case MUTE_STATE_REC : return("record muted");
         case MUTE_STATE_BOTH : return("muted");
        }
        return UnknownValueFormatter.format(mute,new StringBuilder("other"));
     }

 public int getHold()
     {
      return(hold);
     }

 /**
  * Renders hold as a media direction: HOLD_STATE_NO is "sendrecv", SENDONLY and RECVONLY keep
  * their names, and BOTH is "inactive".
  */
 public String getHoldText()
     {
      switch(hold)
        {
         case HOLD_STATE_NO : return("sendrecv");
         case HOLD_STATE_UNKNOWN : return("unknown");
         case HOLD_STATE_SENDONLY : return("sendonly");
         case HOLD_STATE_RECVONLY : return("recvonly");
         case HOLD_STATE_BOTH : return("inactive");
        }
       return UnknownValueFormatter.format(hold,new StringBuilder("other"));
     }

 public int getEncrypted()
     {
      return(encrypted);
     }

 /**
  * encrypted stays within -1..3 after Parse, so one of the five labels is returned.
  */
 public String getEncryptedText()
     {
      switch(encrypted)
        {
         case ENCRYPTION_STATE_UNKNOWN : return("unknown");
         case ENCRYPTION_STATE_NO : return("no");
         case ENCRYPTION_STATE_YES_WEAK : return("yes (weak)");
         case ENCRYPTION_STATE_YES : return("yes");
         case ENCRYPTION_STATE_YES_STRONG : return("yes (strong)");
        }
      return UnknownValueFormatter.format(encrypted,new StringBuilder("other"));
     }

  public String getGroup()
      {
       return group;
      }

  public String getPeerDisplayname()
      {
       return(peerdisplayname);
      }

  public String getCallID()
      {
       return(callid);
      }

  /**
   * -1 when the line carried a CFROM field instead of the counter block.
   */
  public long getRtpsent()
      {
       return(rtpsent);
      }

  public long getRtprec()
      {
       return(rtprec);
      }

  public long getRtploss()
      {
       return(rtploss);
      }

  /**
   * Read as an int from the line. It stays -1 when the counter block was skipped.
   */
  public int getRtplosspercent()
      {
       return(rtplosspercent);
      }

  public int getVideo()
      {
       return video;
      }
  
  /**
   * video is kept in -1..5 by Parse. VIDEO_STATE_RTPREADY is rendered as "ready".
   */
  public String getVideodText()
      {
       switch(video)
         {
          case VIDEO_STATE_UNKNOWN : return("unknown");
          case VIDEO_STATE_NO : return("no");
          case VIDEO_STATE_INITIALIZED : return("initialized");
          case VIDEO_STATE_OFFERED : return("offered");
          case VIDEO_STATE_RTPREADY : return("ready");
          case VIDEO_STATE_STARTED : return("started");
          case VIDEO_STATE_STREAMING : return("streaming");
         }
       return UnknownValueFormatter.format(video,new StringBuilder("other"));
      }

 /**
  * Joined remainder from index 23, or the initial value when the counter block was skipped.
  */
 public String getServerstats()
     {
      return(serverstats);
     }

 public int getVideoHold()
     {
      return(video_hold);
     }

 /**
  * Same mapping as getHoldText, applied to video_hold.
  */
 public String getVideoHoldText()
     {
      switch(video_hold)
        {
         case HOLD_STATE_NO : return("sendrecv");
         case HOLD_STATE_UNKNOWN : return("unknown");
         case HOLD_STATE_SENDONLY : return("sendonly");
         case HOLD_STATE_RECVONLY : return("recvonly");
         case HOLD_STATE_BOTH : return("inactive");
        }
       return UnknownValueFormatter.format(video_hold,new StringBuilder("other"));
     }

  /**
   * Video counters, -1 when the counter block was skipped.
   */
  public long getVideoRtpsent()
      {
       return(video_rtpsent);
      }

  public long getVideoRtprec()
      {
       return(video_rtprec);
      }
 }

 /**
  * Carries only the line number from parts[1]. The rest of the line is available only through
  * toString.
  */
 public static class Line extends SIPNotification
 {
  public Line()
      {
       common = SipEngine.create();
      }

  public Line(SipEngine sipobj)
      {
       common = sipobj;
      }


  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_LINE;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
      }

 public int getLine()
     {
      return line;
     }

 }

 /**
  * Keeps only parts[1] as its text. Any later fields are not added to text and stay only in the
  * raw line.
  */
 public static class Popup extends SIPNotification
 {
  protected String text = "";

  public Popup()
      {
       common = SipEngine.create();
      }

  public Popup(SipEngine sipobj)
      {
       common = sipobj;
      }


  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_POPUP;
       notification_string = str;
       text = parts[1];
      }

 public String getText()
     {
      return text;
     }

 }
 
 /**
  * Log-style event whose level word in parts[1] is optional. Without a known level word, the whole
  * text from parts[1] is the message.
  */
 public static class Event extends SIPNotification
 {
  public static final int TYPE_EVENT = 0;
  public static final int TYPE_WARNING = 1;
  public static final int TYPE_ERROR = 2;
  public static final int TYPE_CRITICAL = 3;

  protected int type = TYPE_EVENT;
  protected String typetext = "";
  protected String text = "";

  public Event()
      {
       common = SipEngine.create();
      }

  public Event(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * parts must hold at least two elements. The message is joined from the index left after the
   * optional level word.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_EVENT;
       notification_string = str;
       int i = 1;
       
       typetext = parts[i++];
       
       // A known level word consumes parts[1]. Any other first field is treated as message text: i
       // is stepped back to 1 and typetext is forced to "EVENT". For example, parts {x, "Disk",
       // "full"} give type TYPE_EVENT, typetext "EVENT" and a text joined from index 1, so "Disk"
       // stays in the message.
       if (typetext.equalsIgnoreCase("EVENT")) type = TYPE_EVENT;
       else if (typetext.equalsIgnoreCase("WARNING")) type = TYPE_WARNING;
       else if (typetext.equalsIgnoreCase("ERROR")) type = TYPE_ERROR;
       else if (typetext.equalsIgnoreCase("CRITICAL")) type = TYPE_CRITICAL;
       else
         { type = TYPE_EVENT; i--; typetext ="EVENT"; }        

       // The join starts at 2 after a level word, or at 1 after the fallback.
       text = common.joinFrom(parts,i);
       
      }
     
 public String getText()
     {
      return text;
     }

 public int getType()
     {
      return type;
     }

 public String getTypeText()
     {
      return typetext;
     }
 
 }
  
 /**
  * Log entry whose first field is always treated as the level word, even when it is not a known
  * one.
  */
 public static class Log extends SIPNotification
 {
  public static final int TYPE_EVENT = 0;
  public static final int TYPE_WARNING = 1;
  public static final int TYPE_ERROR = 2;
  public static final int TYPE_CRITICAL = 3;
  public static final int TYPE_RTP = 4;

  protected int type = TYPE_EVENT;
  protected String typetext = "";
  protected String text = "";

  public Log()
      {
       common = SipEngine.create();
      }

  public Log(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Unlike Event, the level field never shifts. An unknown word such as "DEBUG" keeps typetext
   * "DEBUG" but gets TYPE_EVENT, and the text is joined from parts[2] in every case, so the word
   * never appears in text.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_LOG;
       notification_string = str;
       
       typetext = parts[1];
       
       if (typetext.equalsIgnoreCase("EVENT")) type = TYPE_EVENT;
       else if (typetext.equalsIgnoreCase("WARNING")) type = TYPE_WARNING;
       else if (typetext.equalsIgnoreCase("ERROR")) type = TYPE_ERROR;
       else if (typetext.equalsIgnoreCase("CRITICAL")) type = TYPE_CRITICAL;
       else if (typetext.equalsIgnoreCase("RTP")) type = TYPE_RTP;
       else type = TYPE_EVENT;

       text = common.joinFrom(parts,2);
       
      }

 public String getText()
     {
      return text;
     }

 public int getType()
     {
      return type;
     }

 public String getTypeText()
     {
      return typetext;
     }
 
 }

 /**
  * Registration result for one line: status code, text, main/secondary flag, FCM mode, user,
  * reason and a numeric code.
  */
 public static class Register extends SIPNotification
 {
  public static final int STATUS_INPROGRESS = 0;
  public static final int STATUS_SUCCESS = 1;
  public static final int STATUS_FAILED = 2;
  public static final int STATUS_UNREGISTERED = 3;

  public static final int FCM_NO = 0;
  public static final int FCM_MAIN = 1;
  public static final int FCM_SECONDARY = 2;
  public static final int FCM_UNREG = 3;

  /**
   * status is read as a number from the line, so it may hold values outside the STATUS_ constants.
   */
  protected int status = STATUS_INPROGRESS;
  /**
   * Starts true, and Parse passes true to toBoolean for this field.
   */
  protected boolean main = true;
  protected int fcm = FCM_NO;
  protected String text = "";
  protected String user = "";
  protected String reason = "";
  protected int code = -1;

  public Register()
      {
       common = SipEngine.create();
      }

  public Register(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Reads parts[1] to parts[8] in order, so at least 9 elements are needed.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_REGISTER;
       notification_string = str;
       int i=1;
       // Passes 0 to toInt for the line, where most other kinds pass -1.
       line = common.toInt(0,parts[i++]);
       status = common.toInt(0,parts[i++]);
       text = parts[i++];
       main = common.toBoolean(parts[i++],true);
       fcm = common.toInt(0,parts[i++]);
       user = parts[i++];
       // reason is replaced only by a non-empty field, so an empty field keeps the previous value,
       // which is the initial value on a new object. The separate i++ moves the index on in both
       // cases.
       if (parts[i].length() > 0) reason = parts[i];
       i++;
       // The field's own current value is handed to toInt, which is -1 on a new object.
       code = common.toInt(code,parts[i++]);
      }

 public int getLine()
     {
      return line;
     }
     
 public int getStatus()
     {
      return status;
     }

 public String getText()
     {
      return text;
     }

 public boolean getIsMain()
     {
      return main;
     }

 public String getUser()
     {
      return user;
     }

 public String getReason()
     {
      return reason;
     }

  public int getReasonCode()
      {
       return code;
      }

  public int getFcm()
      {
       return fcm;
      }

 }
 
 /**
  * Presence of one peer. The raw status and details text are kept, and a PRESENCE_ code is derived
  * from both through StringToPresence.
  */
 public static class Presence extends SIPNotification
 {
  public static final int PRESENCE_UNKNOWN = 0;
  public static final int PRESENCE_OFFLINE = 1;
  public static final int PRESENCE_DND = 2;
  public static final int PRESENCE_AWAY = 3;
  public static final int PRESENCE_BUSY = 4;
  public static final int PRESENCE_ONLINE = 5;
  public static final int PRESENCE_PENDING = 6;
  public static final int PRESENCE_INVISIBLE = 7;
  public static final int PRESENCE_DISABLED = 8;

  protected int status = PRESENCE_UNKNOWN;
  protected String statustext = "";
  protected String details = "";
  protected String peername = "";
  protected String displayname = "";
  protected String email = "";

  public Presence()
      {
       common = SipEngine.create();
      }

  public Presence(SipEngine sipobj)
      {
       common = sipobj;
      }


 /**
  * Static so presence text can be mapped without an object. Null inputs become empty strings and
  * both are lower-cased, so every comparison below is case-insensitive. Order decides: exact
  * details, exact status, the placeholder pair, status substrings, then details substrings.
  */
 public static int StringToPresence(String status,String details)
     {
      if (details==null) details="";
      if (status==null) status="";
      status = status.toLowerCase();
      details = details.toLowerCase();

      // Pass 1 tests exact words on details, and details win over status. For example, status
      // "busy" with details "available" gives PRESENCE_ONLINE.
      if (details.equals("callme") || details.equals("available") || details.equals("online") || details.equals("call me") || details.equals("open") || details.equals("ready"))
           return PRESENCE_ONLINE;
      else if (details.equals("pending") || details.equals("forwarding"))
           return PRESENCE_PENDING;
      else if (details.equals("callforward") || details.equals("callsetup") || details.equals("speaking") || details.equals("busy"))
           return PRESENCE_BUSY;
      else if (details.equals("idle"))
           return PRESENCE_AWAY;
      else if (details.equals("donotdisturb") || details.equals("dnd"))
           return PRESENCE_DND;
      else if (details.equals("away"))
           return PRESENCE_AWAY;
      else if (details.equals("offline") || details.equals("closed")  || details.equals("close") || details.equals("unregistered") || details.equals("unregister") || details.equals("unreacheable") || details.equals("unreachable"))
           return PRESENCE_OFFLINE;
      else if (details.equals("reacheable") ||  details.equals("reachable") ||  details.equals("registered") )
           return PRESENCE_ONLINE;
      else if (details.equals("invisible"))
           return PRESENCE_INVISIBLE;
      else if (details.equals("exists"))
           return PRESENCE_ONLINE;
      else if (details.equals("disable presence") || details.equals("disabled"))
           return PRESENCE_DISABLED;
          
      // Pass 2 repeats the same word list on status. After it, a pair in which one side is a
      // placeholder such as "unknown", "other" or "not set" and the other side is empty or also a
      // placeholder returns PRESENCE_UNKNOWN before any substring test. For example, status
      // "unknown" with empty details gives UNKNOWN.
      if (status.equals("callme") || status.equals("available") || status.equals("online") || status.equals("call me") || status.equals("open") || status.equals("ready"))
           return PRESENCE_ONLINE;
      else if (status.equals("pending") || status.equals("forwarding"))
           return PRESENCE_PENDING;
      else if (status.equals("callforward") || status.equals("callsetup") || status.equals("speaking") || status.equals("busy"))
           return PRESENCE_BUSY;
      else if (status.equals("idle"))
           return PRESENCE_AWAY;
      else if (status.equals("donotdisturb") || status.equals("dnd"))
           return PRESENCE_DND;
      else if (status.equals("away"))
           return PRESENCE_AWAY;
      else if (status.equals("offline") || status.equals("closed")  || status.equals("close") || status.equals("unregistered") || status.equals("unregister") || status.equals("unreacheable") || status.equals("unreachable"))
           return PRESENCE_OFFLINE;
      else if (status.equals("reacheable") ||  status.equals("reachable") ||  status.equals("registered") )
           return PRESENCE_ONLINE;
      else if (status.equals("invisible"))
           return PRESENCE_INVISIBLE;
      else if (status.equals("exists"))
           return PRESENCE_ONLINE;      
      else if (status.equals("disable presence") || status.equals("disabled"))
           return PRESENCE_DISABLED;

      else if((details.equals("other") || details.equals("notexists") || details.equals("not exists") || details.equals("unknown") || details.equals("not set") || details.equals("undefined")) && (status.length()<1 || status.equals("other") || status.equals("notexists") || status.equals("not exists") || status.equals("unknown") || status.equals("not set") || status.equals("undefined")) ||
                (status.equals("other") || status.equals("notexists") || status.equals("not exists") || status.equals("unknown") || status.equals("not set") || status.equals("undefined")) && (details.length()<1 || details.equals("other") || details.equals("notexists") || details.equals("not exists") || details.equals("unknown") || details.equals("not set") || details.equals("undefined")) )
            return PRESENCE_UNKNOWN;

      // Pass 3 looks for the same words inside status, then inside details. For example, status
      // "away from desk" gives PRESENCE_AWAY. In these substring passes "invisible" is tested
      // before the offline words. Input that matches none of the passes returns PRESENCE_UNKNOWN.
      if (status.contains("callme") || status.contains("available") || status.contains("online") || status.contains("call me") || status.contains("open") || status.contains("ready"))
           return PRESENCE_ONLINE;
      else if (status.contains("pending") || status.contains("forwarding"))
           return PRESENCE_PENDING;
      else if (status.contains("callforward") || status.contains("callsetup") || status.contains("speaking") || status.contains("busy"))
           return PRESENCE_BUSY;
      else if (status.contains("idle"))
           return PRESENCE_AWAY;
      else if (status.contains("donotdisturb") || status.contains("dnd"))
           return PRESENCE_DND;
      else if (status.contains("away"))
           return PRESENCE_AWAY;
      else if (status.contains("invisible"))
           return PRESENCE_INVISIBLE;
      else if (status.contains("offline") || status.contains("closed")  || status.contains("close") || status.contains("unregistered") || status.contains("unregister") || status.contains("unreacheable") || status.contains("unreachable"))
           return PRESENCE_OFFLINE;
      else if (status.contains("disable presence") || status.contains("disabled"))
           return PRESENCE_DISABLED;

      else if (details.contains("callme") || details.contains("available") || details.contains("online") || details.contains("call me") || details.contains("open") || details.contains("ready"))
           return PRESENCE_ONLINE;
      else if (details.contains("pending") || details.contains("forwarding"))
           return PRESENCE_PENDING;
      else if (details.contains("callforward") || details.contains("callsetup") || details.contains("speaking") || details.contains("busy"))
           return PRESENCE_BUSY;
      else if (details.contains("idle"))
           return PRESENCE_AWAY;
      else if (details.contains("donotdisturb") || details.contains("dnd"))
           return PRESENCE_DND;
      else if (details.contains("away"))
           return PRESENCE_AWAY;
      else if (details.contains("invisible"))
           return PRESENCE_INVISIBLE;
      else if (details.contains("offline") || details.contains("closed")  || details.contains("close") || details.contains("unregistered") || details.contains("unregister") || details.contains("unreacheable") || details.contains("unreachable"))
           return PRESENCE_OFFLINE;
      else if (details.contains("disable presence") || details.contains("disabled"))
           return PRESENCE_DISABLED;
      else
           return PRESENCE_UNKNOWN;
     }

  /**
   * Reads parts[1] to parts[5], so at least 6 elements are needed. The raw status and details are
   * kept next to the derived code.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_PRESENCE;
       notification_string = str;
       int i = 1;
       peername = parts[i++];
       statustext = parts[i++];
       details = parts[i++];
       displayname = parts[i++];
       email = parts[i++];

       status = StringToPresence(statustext,details);

       // Same _BASE64_ handling as Status: the marker is cut off, and a failed decode leaves the
       // text that followed it.
       if (displayname.startsWith("_BASE64_"))
       {
        displayname = displayname.substring(8);
        try { displayname=Base64Util.decode(displayname); } catch(Throwable e) { }
       }
      }

 public int getStatus()
     {
      return status;
     }

 public String getStatusText()
     {
      return statustext;
     }

 public String getDetails()
     {
      return details;
     }

  public String getPeer()
      {
       return peername;
      }

 public String getPeerDisplayname()
     {
      return displayname;
     }

 public String getEmail()
     {
      return email;
     }

 }


 /**
  * Dialog state of a watched peer. The state word and the direction word are kept as sent, and
  * each is mapped to a code.
  */
 public static class BLF extends SIPNotification
 {
  public static final int STATUS_TRYING = 0;
  public static final int STATUS_PROCEEDING = 1;
  public static final int STATUS_EARLY = 2;
  public static final int STATUS_CONFIRMED = 3;
  public static final int STATUS_TERMINATED = 4;
  /**
   * STATUS_UNKNOWN is 5 in this class, not 0 or -1, and it is also the fallback for unrecognised
   * state words.
   */
  public static final int STATUS_UNKNOWN = 5;
  public static final int STATUS_FAILED = 6;

  public static final int DIR_UNDEFINED = 0;
  public static final int DIR_OUT = 1;
  public static final int DIR_IN = 2;

  protected int status = STATUS_UNKNOWN;
  protected int direction = DIR_UNDEFINED;
  protected String directiontext = "";
  protected String statustext = "";
  protected String peerusrname = "";
  protected String callid = "";

  public BLF()
      {
       common = SipEngine.create();
      }

  public BLF(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Uses exactly parts[1] to parts[4], so at least 5 elements are needed. Words are compared
   * case-insensitively. "initiator" gives DIR_OUT, "receiver" gives DIR_IN, and any other word,
   * including "undefined", gives DIR_UNDEFINED.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_BLF;
       notification_string = str;
       peerusrname = parts[1];
       directiontext = parts[2];
       statustext = parts[3];
       callid = parts[4];       

       if (statustext.equalsIgnoreCase("trying")) status=STATUS_TRYING;
       else if (statustext.equalsIgnoreCase("proceeding")) status=STATUS_PROCEEDING;
       else if (statustext.equalsIgnoreCase("early"))  status=STATUS_EARLY;
       else if (statustext.equalsIgnoreCase("confirmed"))  status=STATUS_CONFIRMED;
       else if (statustext.equalsIgnoreCase("terminated"))  status=STATUS_TERMINATED;
       else if (statustext.equalsIgnoreCase("unknown"))  status=STATUS_UNKNOWN;
       else if (statustext.equalsIgnoreCase("failed"))  status=STATUS_FAILED;
       else status=STATUS_UNKNOWN;
       
       if (directiontext.equalsIgnoreCase("undefined")) direction=DIR_UNDEFINED;
       else if (directiontext.equalsIgnoreCase("initiator")) direction=DIR_OUT;
       else if (directiontext.equalsIgnoreCase("receiver"))  direction=DIR_IN;
       else direction = DIR_UNDEFINED;       
      }

 public String getPeer()
     {
      return peerusrname;
     }

 public int getStatus()
     {
      return status;
     }

 public String getStatusText()
     {
      return statustext;
     }

 /**
  * Returns the mapped DIR_ code. getDirectionText returns the word as sent.
  */
 public int getDirecton()
     {
      return direction;
     }

 public String getDirectionText()
     {
      return directiontext;
     }

 public String getCallid()
     {
      return(callid);
     }
 }

 public static class Anotification extends SIPNotification
 {
  public static final int ENUM_VAL1 = 0;
  public static final int ENUM_VAL2 = 1;

  protected int ifield = 0;
  protected String sfield = "";

  public Anotification()
      {
       common = SipEngine.create();
      }

  public Anotification(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Reads the line from parts[1] and sfield from parts[2], and tags the object
   * NOTIFICATION_INVALID rather than a kind code of its own.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_INVALID;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       sfield = parts[2];
      }

 public int getIField()
     {
      return ifield;
     }

 public int getLine()
     {
      return line;
     }

 public String getSField()
     {
      return sfield;
     }

 }

 /**
  * DTMF report for one line with the message field and the call id, both kept as sent.
  */
 public static class DTMF extends SIPNotification
 {
  protected String msg = "";
  protected String callid = "";

  public DTMF()
      {
       common = SipEngine.create();
      }

  public DTMF(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Uses parts[1] to parts[3], so at least 4 elements are needed.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_DTMF;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       msg = parts[2];
       callid = parts[3];
      }

 public int getLine()
     {
      return line;
     }

 public String getMsg()
     {
      return msg;
     }

 public String getCallID()
     {
      return callid;
     }

 }

 /**
  * Informational message for one line, tagged with a level word that is kept as sent.
  */
 public static class INFO extends SIPNotification
 {
  public static final int INFO_UNKNOWN = 0;
  public static final int INFO_ERROR = 1;
  public static final int INFO_WARNING = 2;
  public static final int INFO_OK = 3;
  public static final int INFO_REC = 4;

  protected int type = INFO_UNKNOWN;
  protected String typetext = "";
  protected String peername = "";
  protected String text = "";

  public INFO()
      {
       common = SipEngine.create();
      }

  public INFO(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Field order is level word, line, peer, then text joined from parts[4]. The level is matched
   * after the fields are stored. Words other than REC, OK, WARNING and ERROR give INFO_UNKNOWN.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_INFO;
       notification_string = str;
       typetext = parts[1];
       line = common.toInt(-1,parts[2]);
       peername = parts[3];
       text = common.joinFrom(parts,4);

       if (typetext.equalsIgnoreCase("REC")) type = INFO_REC;
       else if (typetext.equalsIgnoreCase("OK")) type = INFO_OK;
       else if (typetext.equalsIgnoreCase("WARNING")) type = INFO_WARNING;
       else if (typetext.equalsIgnoreCase("ERROR")) type = INFO_ERROR;
       else type = INFO_UNKNOWN;
      }

 public int getType()
     {
      return type;
     }

 public String getTypeText()
     {
      return typetext;
     }

 public String getText()
     {
      return text;
     }

 public String getPeer()
     {
      return peername;
     }

 public int getLine()
     {
      return line;
     }
}

 /**
  * USSD exchange for one line: a status field and the message text, joined from parts[3].
  */
 public static class USSD extends SIPNotification
 {
  public static final int USSD_UNKNOWN = -1;
  public static final int USSD_FAILED = 0;
  public static final int USSD_SENT = 1;
  public static final int USSD_RECEIVED = 2;

  protected int status = USSD_UNKNOWN;
  protected String statustext = "";
  protected String text = "";

  public USSD()
      {
       common = SipEngine.create();
      }

  public USSD(SipEngine sipobj)
      {
       common = sipobj;
      }


  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_USSD;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       statustext = parts[2];
       text = common.joinFrom(parts,3);
       // status is the numeric reading of the same field kept in statustext, so both describe
       // parts[2].
       status = common.toInt(-1,statustext);
      }

 public int getStatus()
     {
      return status;
     }

 public String getStatusText()
     {
      return statustext;
     }

 public String getText()
     {
      return text;
     }
 public int getLine()
     {
      return line;
     }
}

 /**
  * Chat message for one line. The raw text is kept as sent, while msg is trimmed, decoded and
  * stripped of the optional GROUP: and MULTIPART: prefixes.
  */
 public static class Chat extends SIPNotification
 {
  protected String text = "";
  protected String group = "";
  protected String peername = "";
  protected String msg = "";
  /**
   * current stays -1 and total stays 0 unless the message carries a MULTIPART: prefix.
   */
  protected int multipart_current = -1;
  protected int multipart_total = 0;
  protected int id = -1;
  protected String callid = "";

  public Chat()
      {
       common = SipEngine.create();
      }

  public Chat(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * The field layout depends on the static SipEngine.chatFieldLevel read at parse time, so the
   * sender and this setting must agree.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_CHAT;
       notification_string = str;
       line = common.toInt(-1,parts[1]);

       String multipartpart;
       int i = 2;
       // Level 0 puts the peer at parts[2] and the text at parts[3]. Level 1 inserts the id at
       // parts[2]. Level 2 or higher also inserts the call id at parts[3], which moves the peer to
       // parts[4] and the text to parts[5].
       if (SipEngine.chatFieldLevel>0)
        {
         id = common.toInt(-1,parts[i++]);
         if (SipEngine.chatFieldLevel>1)
          {
           callid = parts[i++];
          }
        }

       peername = parts[i++];
       text = parts[i++];
       // text keeps the field as sent. msg is a trimmed copy that the steps below rewrite.
       msg = text.trim();

       // Decoding happens before the prefix tests, so GROUP: and MULTIPART: markers inside the
       // encoded text are still found. A failed decode leaves the text after the marker.
       if (msg.startsWith("_BASE64_"))
       {
        msg = msg.substring(8);
        try { msg=Base64Util.decode(msg); } catch(Throwable e) { }
       }

       // The group name is split off at ":" through textBefore and textAfter. Because this test
       // runs before the MULTIPART: test, a message carrying both prefixes must start with GROUP:.
       if (msg.startsWith("GROUP:"))
       {
          msg = msg.substring(6);
          group = common.textBefore(-1, msg,false, ":").trim();
          msg = common.textAfter(-1, msg,false, ":").trim();
       }

       // The prefix has the form MULTIPART:current/total:text. For example, "MULTIPART:2/5:hello"
       // is cut to "2/5:hello", split at ":" into "2/5" and "hello", and "2/5" is split at "/"
       // into current 2 and total 5.
       if (msg.startsWith("MULTIPART:"))
       {
          msg = msg.substring(10);
          multipartpart = common.textBefore(-1, msg,false, ":").trim();
          msg = common.textAfter(-1, msg,false, ":").trim();
          String currentpart = common.textBefore(-1, multipartpart,false, "/").trim();
          multipartpart = common.textAfter(-1, multipartpart,false, "/").trim();
          multipart_current = common.toInt(-1, currentpart);
          multipart_total = common.toInt(0, multipartpart);
       }
      }

 public int getLine()
     {
      return line;
     }

 public String getPeer()
     {
      return peername;
     }

 public String getText()
     {
      return text;
     }

 public String getMsg()
     {
      return msg;
     }

 public String getGroup()
     {
      return group;
     }

 public int getMultipartCurrent()
     {
      return multipart_current;
     }

 public int getMultipartTotal()
     {
      return multipart_total;
     }

 public int getID()
     {
      return id;
     }

 /**
  * Returns the same field as getMultipartCurrent.
  */
 public int getMultiparCurrent()
     {
      return multipart_current;
     }

 /**
  * Returns the same field as getMultipartTotal.
  */
 public int getMultiparTotal()
     {
      return multipart_total;
     }

 public String getCallID()
     {
      return callid;
     }

 }

 /**
  * Delivery report for a sent chat message, carrying its status, group, MD5 field and id.
  */
 public static class ChatReport extends SIPNotification
 {
  public static final int STATUS_UNKNOWN = -1;
  public static final int STATUS_INIT = 0;
  public static final int STATUS_SENDING = 1;
  public static final int STATUS_SENT = 2;
  public static final int STATUS_FAILED = 3;
  public static final int STATUS_QUEUED = 4;

  protected int status = STATUS_UNKNOWN;
  protected String statustext = "";
  protected String peername = "";
  protected String group = "";
  protected String md5 = "";
  protected int id = -1;

  public ChatReport()
      {
       common = SipEngine.create();
      }

  public ChatReport(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Uses parts[1] to parts[7], so at least 8 elements are needed. The status text is kept next to
   * the numeric status.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_CHATREPORT;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       peername = parts[2];
       status = common.toInt(-1,parts[3]);
       statustext = parts[4];
       group = parts[5];
       md5 = parts[6];
       id = common.toInt(-1,parts[7]);

       // Clamped to -1..4. A sent 7 becomes STATUS_UNKNOWN while statustext keeps whatever text
       // was sent.
       if (status<STATUS_UNKNOWN || status>STATUS_QUEUED) status=STATUS_UNKNOWN;
      }

 public int getLine()
     {
      return line;
     }

 public String getPeer()
     {
      return peername;
     }

 public int getStatus()
     {
      return status;
     }

 public int getID()
     {
      return id;
     }

 public String getStatusText()
     {
      return statustext;
     }

 public String getGroup()
     {
      return group;
     }

 public String getMD5()
     {
      return md5;
     }

}

 /**
  * Typing indicator from a peer on one line.
  */
 public static class ChatComposing extends SIPNotification
 {
  public static final int STATUS_UNKNOWN = 0;
  public static final int STATUS_TYPING = 1;
  public static final int STATUS_IDLE = 2;

  protected int status = STATUS_UNKNOWN;
  protected String peername = "";
  protected String statustext = "";
  protected String statustext_orig = "";

  public ChatComposing()
      {
       common = SipEngine.create();
      }

  public ChatComposing(SipEngine sipobj)
      {
       common = sipobj;
      }


  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_CHATCOMPOSING;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       peername = parts[2];
       statustext_orig = parts[3];
       // The numeric status is read from the same field that statustext_orig keeps, with 0
       // (STATUS_UNKNOWN) handed to toInt.
       status = common.toInt(0,statustext_orig);
      }

 public int getLine()
     {
      return line;
     }

 public String getPeer()
     {
      return peername;
     }

 public int getStatus()
     {
      return status;
     }

 /**
  * Known codes get fixed words. Any other value returns the field as sent, for example "5" for a
  * status of 5.
  */
 public String getStatusText()
     {
      switch(status)
        {
         case STATUS_UNKNOWN : return "unknown";
         case STATUS_TYPING : return "typing";
         case STATUS_IDLE : return "idle";
        }
        return statustext_orig;
     }
}

 /**
  * Call detail record written for a finished call. Parse reads exactly 13 positional fields.
  */
 public static class CDR extends SIPNotification
 {
  public static final int DISCBY_NOTSET = 0;
  public static final int DISCBY_LOCAL = 1;
  public static final int DISCBY_REMOTE = 2;
  public static final int DISCBY_TIMEOUT = 3;
  public static final int DISCBY_UNKNOWN = 4;

  public static final int DIRECTION_UNKNOWN = 0;
  public static final int DIRECTION_OUT = 1;
  public static final int DIRECTION_IN = 2;

  protected String peername = "";
  protected String caller = "";
  protected String called = "";
  protected String peeraddress = "";
  protected long connecttime = 0;
  protected long duration = 0;
  protected String discparty_orig = "";
  protected int discparty = DISCBY_NOTSET;
  protected String discreason = "";
  protected String callid = "";
  protected int endpointtype = 0;
  protected int code = -1;
  protected String peerdisplayname = "";

  public CDR()
      {
       common = SipEngine.create();
      }

  public CDR(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * Uses parts[1] to parts[13], so at least 14 elements are needed. discparty is the numeric
   * reading of discparty_orig, and endpointtype is stored without clamping.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_CDR;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       peername = parts[2];
       caller = parts[3];
       called = parts[4];
       peeraddress = parts[5];
       connecttime = common.toLong(0,parts[6]);
       duration = common.toLong(0,parts[7]);
       discparty_orig = parts[8];
       discparty = common.toInt(0,discparty_orig);
       discreason = parts[9];
       callid = parts[10];
       endpointtype = common.toInt(0,parts[11]);
       code = common.toInt(-1,parts[12]);
       peerdisplayname = parts[13];
      }

 public int getLine()
     {
      return line;
     }

 public String getPeer()
     {
      return peername;
     }

 public String getCaller()
     {
      return caller;
     }

 public String getCalled()
     {
      return called;
     }

 public String getPeerAddress()
     {
      return peeraddress;
     }

 public long getConnectTime()
     {
      return connecttime;
     }

 public long getDuration()
     {
      return duration;
     }

 public int getDiscParty()
     {
      return discparty;
     }

 /**
  * Unlisted disconnect codes return the field as sent rather than a formatted number.
  */
 public String getDiscPartyText()
     {
      switch(discparty)
        {
         case DISCBY_NOTSET : return "not set";
         case DISCBY_LOCAL : return "local";
         case DISCBY_REMOTE : return "remote";
         case DISCBY_TIMEOUT : return "timeout";
         case DISCBY_UNKNOWN : return "unknown";
        }
        return discparty_orig;
     }

 public String getDiscReason()
     {
      return discreason;
     }

 public String getCallID()
     {
      return callid;
     }

 public int getEndpointType()
     {
      return endpointtype;
     }

 /**
  * endpointtype is stored unclamped here, so values outside 0..2 reach the formatter with "other".
  */
 public String getEndpointTypeText()
     {
      switch(endpointtype)
        {
         case DIRECTION_UNKNOWN : return("unknown");
         case DIRECTION_OUT : return("out");
         case DIRECTION_IN : return("in");
        }
        return UnknownValueFormatter.format(endpointtype,new StringBuilder("other"));
     }

 public int getReasonCode()
     {
      return code;
     }

 /**
  * Falls back to getPeerUsername when no display name was sent.
  */
 public String getPeerDisplayname()
     {
      if (peerdisplayname.length()>0) return peerdisplayname; else return getPeerUsername();
     }

 /**
  * Incoming calls return the caller and outgoing calls return the called party. For other
  * directions, called is returned if it is non-empty, else caller. For example, endpointtype 2
  * with caller "100" and called "200" gives "100".
  */
 public String getPeerUsername()
     {
      if (endpointtype==DIRECTION_IN) return caller; else if (endpointtype==DIRECTION_OUT) return called; else if (called.length()>0) return called; else return caller;
     }

}

 /**
  * Start of a part of the engine, sent as the word "api" or "sip" or as a number.
  */
 public static class Start extends SIPNotification
 {
  public static final int START_API = 0;
  public static final int START_SIP = 1;

  protected int what = START_API;
  protected String whattext_orig = "";
  protected String whattext = "";

  public Start()
      {
       common = SipEngine.create();
      }

  public Start(SipEngine sipobj)
      {
       common = sipobj;
      }


  /**
   * The word match is case-insensitive. A number is also accepted, and anything other than 0 or 1
   * becomes START_API, so what ends up 0 or 1.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_START;
       notification_string = str;
       whattext_orig = parts[1];

       if (whattext_orig.equalsIgnoreCase("api")) what=START_API;
       else if (whattext_orig.equalsIgnoreCase("sip")) what=START_SIP;
       else
         {
          what = common.toInt(0,whattext_orig);
          // For example, a sent "7" reads as 7, is neither 0 nor 1, and becomes START_API, so
          // getWhatText returns "api".
          if (what!=START_API && what!=START_SIP) what = START_API;
         }
      }

 public int getWhat()
     {
      return what;
     }

 /**
  * After Parse, what is 0 or 1, so "api" or "sip" is returned.
  */
 public String getWhatText()
     {
      switch(what)
        {
         case START_API : return "api";
         case START_SIP : return "sip";
        }
        return whattext_orig;
     }

}

 /**
  * Stop counterpart of Start, with the same accepted words and numbers.
  */
 public static class Stop extends SIPNotification
 {
  public static final int STOP_API = 0;
  public static final int STOP_SIP = 1;

  protected int what = STOP_API;
  protected String whattext_orig = "";
  protected String whattext = "";

  public Stop()
      {
       common = SipEngine.create();
      }

  public Stop(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * A sent "sip" in any case gives STOP_SIP. Numbers other than 0 or 1 become STOP_API.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_STOP;
       notification_string = str;
       whattext_orig = parts[1];

       if (whattext_orig.equalsIgnoreCase("api")) what=STOP_API;
       else if (whattext_orig.equalsIgnoreCase("sip")) what=STOP_SIP;
       else
        {
         what = common.toInt(0,whattext_orig);
         if (what!=STOP_API && what!=STOP_SIP) what = STOP_API;
        }
      }

 public int getWhat()
     {
      return what;
     }

 public String getWhatText()
     {
      switch(what)
        {
         case STOP_API : return "api";
         case STOP_SIP : return "sip";
        }
        return whattext_orig;
     }

}

 /**
  * Carries only the reason text from parts[1].
  */
 public static class ShouldReset extends SIPNotification
 {
  protected String reason = "";

  public ShouldReset()
      {
       common = SipEngine.create();
      }

  public ShouldReset(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_SHOULDRESET;
       notification_string = str;
       reason = parts[1];
      }

 public String getReason()
     {
      return reason;
     }

}

 /**
  * Peer list for one line, kept as one unsplit string from parts[2].
  */
 public static class Group extends SIPNotification
 {
  protected String peers = "";

  public Group()
      {
       common = SipEngine.create();
      }

  public Group(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_GROUP;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       peers = parts[2];
      }

 public int getLine()
     {
      return line;
     }

 public String getPeers()
     {
      return peers;
     }

}

 /**
  * Account change for one line: the change code, the account URI and the display name.
  */
 public static class Account extends SIPNotification
 {
  public static final int ACCOUNT_UNKNOWN = 0;
  public static final int ACCOUNT_CHANGE_MAIN = 1;

  protected int change = ACCOUNT_UNKNOWN;
  protected String uri = "";
  protected String display = "";

  public Account()
      {
       common = SipEngine.create();
      }

  public Account(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_ACCOUNT;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       change = common.toInt(0,parts[2]);
       uri = parts[3];
       display = parts[4];
      }

 public int getLine()
     {
      return line;
     }

 public int getChange()
     {
      return change;
     }

 /**
  * 0 and 1 get words. Other codes go to the formatter with a builder preset to "unknown".
  */
 public String getChangeText()
     {
      switch(change)
        {
         case ACCOUNT_UNKNOWN : return "unknown";
         case ACCOUNT_CHANGE_MAIN : return "main";
        }
       return UnknownValueFormatter.format(change,new StringBuilder("unknown"));
     }

 public String getAccount()
     {
      return uri;
     }

 public String getDisplay()
     {
      return display;
     }

}

 /**
  * Voice recording progress for one line. Stage and type are clamped for the numeric getters,
  * while the Text getters use the values as sent.
  */
 public static class Vrec extends SIPNotification
 {
  public static final int STAGE_DISABLED = 0;
  public static final int STAGE_INIT = 1;
  public static final int STAGE_SAVING = 2;
  public static final int STAGE_SAVED = 3;
  public static final int STAGE_FAILED = 4;
  public static final int STAGE_SAVED_WAV = 5;   //not converted, but still WAV file
  public static final int STAGE_UNKNWON = 6;

  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_FILE = 1;
  public static final int TYPE_FTP = 2;
  public static final int TYPE_HTTP = 3;
  public static final int TYPE_SERVER = 4;
  public static final int TYPE_SIPREC = 5;

  public static final int SOURCE_USER = 0;
  public static final int SOURCE_SIPREC = 1;
  public static final int SOURCE_AUTO = 2;
  public static final int SOURCE_UNKNOWN = 3;

  protected int stage = STAGE_UNKNWON;
  protected int stage_orig = STAGE_UNKNWON;
  protected int type = TYPE_UNKNOWN;
  protected int type_orig = TYPE_UNKNOWN;
  protected String path = "";
  protected String reason = "";
  protected int source = SOURCE_UNKNOWN;
  protected String source_text = "";
  protected String callid = "";

  public Vrec()
      {
       common = SipEngine.create();
      }

  public Vrec(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * Layout of 8 fields, the call id last (FtpUploadThread's lines end before it); the source is matched as text, not as a number.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_VREC;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       stage_orig = common.toInt(STAGE_UNKNWON,parts[2]);
       type_orig = common.toInt(TYPE_UNKNOWN,parts[3]);
       path = parts[4];
       reason = parts[5];
       source_text = parts[6];
       callid = parts.length > 7 ? parts[7] : "";
       
       // Clamped to 0..6. A sent 9 gives getStatus STAGE_UNKNWON (6), while getStatusText formats
       // the original 9.
       stage = stage_orig;
       if (stage<STAGE_DISABLED || stage>STAGE_UNKNWON) stage = STAGE_UNKNWON;
       // Clamped to 0..5. A value outside that range reads TYPE_UNKNOWN through getType but keeps
       // its number in getTypeText.
       type = type_orig;
       if (type<TYPE_UNKNOWN || type>TYPE_SIPREC) type = TYPE_UNKNOWN;
       
       // Case-insensitive match on the source word. Anything else gives SOURCE_UNKNOWN while
       // source_text keeps the word as sent.
       if (source_text.equalsIgnoreCase("USER")) source = SOURCE_USER;
       else if (source_text.equalsIgnoreCase("SIPREC")) source = SOURCE_SIPREC;
       else if (source_text.equalsIgnoreCase("AUTO")) source = SOURCE_AUTO;
       else source = SOURCE_UNKNOWN;
      }

 public int getStatus()
     {
      return stage;
     }

 /**
  * Reads stage_orig, so out-of-range stages appear as their own number through the formatter.
  * STAGE_SAVED_WAV is reported as "notconverted".
  */
 public String getStatusText()
     {
      switch(stage_orig)
        {
         case STAGE_DISABLED : return "disabled";
         case STAGE_INIT : return "init";
         case STAGE_SAVING : return "saving";
         case STAGE_SAVED : return "saved";
         case STAGE_FAILED : return "failed";
         case STAGE_SAVED_WAV : return "notconverted";
         case STAGE_UNKNWON : return "unknown";
        }
        return UnknownValueFormatter.format(stage_orig,new StringBuilder("unknown"));
     }

 public int getType()
     {
      return type;
     }

 public String getTypeText()
     {
      switch(type_orig)
        {
         case TYPE_UNKNOWN : return "unknown";
         case TYPE_FILE : return "file";
         case TYPE_FTP : return "ftp";
         case TYPE_HTTP : return "http";
         case TYPE_SERVER : return "server";
         case TYPE_SIPREC : return "siprec";
        }
        return UnknownValueFormatter.format(type_orig,new StringBuilder("unknown"));
     }

 public int getSource()
     {
      return source;
     }

 public String getSourceText()
     {
      return source_text;
     }

 public String getPath()
     {
      return path;
     }
     
 public String getReason()
     {
      return reason;
     }

 public String getCallID()
     {
      return callid;
     }
      
 public int getLine()
     {
      return line;
     }

}

 /**
  * Tells that playback is ready on a line, with the call id from parts[2].
  */
 public static class PlayReady extends SIPNotification
 {
  protected String callid = "";

  public PlayReady()
      {
       common = SipEngine.create();
      }

  public PlayReady(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_PLAYREADY;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       callid = parts[2];
      }

 public int getLine()
     {
      return line;
     }

 public String getCallID()
     {
      return callid;
     }

}

 /**
  * SIP message trace: direction word, remote address, then the message joined from parts[3].
  */
 public static class SIP extends SIPNotification
 {
  public static final int DIRECTION_UNKNOWN = 0;
  public static final int DIRECTION_OUT = 1;
  public static final int DIRECTION_IN = 2;

  protected int direction = DIRECTION_UNKNOWN;
  protected String direction_text = "";
  protected String address = "";
  protected String message = "";

  public SIP()
      {
       common = SipEngine.create();
      }

  public SIP(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * At least 4 elements are needed. Only "in" and "out", in any case, set a direction; other words
   * give DIRECTION_UNKNOWN.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_SIP;
       notification_string = str;
       direction_text = parts[1];
       address = parts[2];
       message = common.joinFrom(parts,3);
       if (direction_text.equalsIgnoreCase("in")) direction = DIRECTION_IN;
       else if (direction_text.equalsIgnoreCase("out")) direction = DIRECTION_OUT;
       else direction=DIRECTION_UNKNOWN;
      }

 public int getDirection()
     {
      return direction;
     }

 public String getDirectionText()
     {
      return direction_text;
     }

 public String getMessage()
     {
      return message;
     }

 public String getAddress()
     {
      return address;
     }

}

 /**
  * Block-list event: list type and message text.
  */
 public static class Block extends SIPNotification
 {
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_BLACKLIST = 1;
  public static final int TYPE_WHITELIST = 2;

  protected int type = TYPE_UNKNOWN;
  protected int type_orig = TYPE_UNKNOWN;
  protected String typetext = "";
  protected String message = "";

  public Block()
      {
       common = SipEngine.create();
      }

  public Block(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * The message is joined from parts[2]. type is clamped to 0..2 while type_orig keeps the sent
   * number for getTypeText.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_BLOCK;
       notification_string = str;
       type_orig = common.toInt(0,parts[1]);
       message = common.joinFrom(parts,2);
       type = type_orig;
       if (type<TYPE_UNKNOWN || type>TYPE_WHITELIST) type=TYPE_UNKNOWN;
      }

 public int getType()
     {
      return type;
     }

 public String getTypeText()
     {
      switch(type_orig)
        {
         case TYPE_UNKNOWN : return "unknown";
         case TYPE_BLACKLIST : return "blacklist";
         case TYPE_WHITELIST : return "whitelist";
        }
        return UnknownValueFormatter.format(type_orig,new StringBuilder("unknown"));
     }

 public String getMessage()
     {
      return message;
     }

}

 /**
  * Voice activity report. Its single parameter field holds "key: value" pairs separated by spaces.
  */
 public static class VAD extends SIPNotification
 {
  /**
   * The parameter text from parts[1] with one space appended. Note that it shares its name with
   * the Parse argument.
   */
  protected String str = "";
  protected boolean local_vad = false;
  protected long local_avg = -1;
  protected long local_max = -1;
  protected boolean local_speaking = false;
  protected boolean remote_vad = false;
  protected long remote_avg = -1;
  protected long remote_max = -1;
  protected boolean remote_speaking = false;

  public VAD()
      {
       common = SipEngine.create();
      }

  public VAD(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_VAD;
       notification_string = str;
       // The Parse argument str is overwritten here, after notification_string already took the
       // raw line. The appended space ends the last value, because each value is read between its
       // key and the next space.
       str = this.str = parts[1]+" ";
       // The line is handed -2 for toInt, unlike the -1 used by other kinds. Each key below
       // includes its colon and space, so for "line: 3 local_avg: 120 " the line value is found
       // between "line: " and the following space.
       line = common.toInt(-2,common.valueBetween(str, "line: ", " ", false).trim());
       local_vad = common.toBoolean(common.valueBetween(str, "local_vad: ", " ", false).trim(),false);
       local_avg = common.toLong(-1,common.valueBetween(str, "local_avg: ", " ", false).trim());
       local_max = common.toLong(-1,common.valueBetween(str, "local_max: ", " ", false).trim());
       local_speaking = common.toBoolean(common.valueBetween(str, "local_speaking: ", " ", false).trim(),false);
       remote_vad = common.toBoolean(common.valueBetween(str, "remote_vad: ", " ", false).trim(),false);
       remote_avg = common.toLong(-1,common.valueBetween(str, "remote_avg: ", " ", false).trim());
       remote_max = common.toLong(-1,common.valueBetween(str, "remote_max: ", " ", false).trim());
       remote_speaking = common.toBoolean(common.valueBetween(str, "remote_speaking: ", " ", false).trim(),false);
      }

 public String getParameters()
     {
      return str;
     }

 public int getLine()
     {
      return line;
     }

 public long getLocalAvg()
     {
      return local_avg;
     }

 public long getLocalMax()
     {
      return local_max;
     }

 public boolean getLocalValid()
     {
      return local_vad;
     }

 public boolean getLocalSpeaking()
     {
      return local_speaking;
     }


 public long getRemoteAvg()
     {
      return remote_avg;
     }

 public long getRemoteMax()
     {
      return remote_max;
     }

 public boolean getRemoteValid()
     {
      return remote_vad;
     }

 public boolean getRemoteSpeaking()
     {
      return remote_speaking;
     }

}

 /**
  * RTP header extension event for one line: profile number and extension text joined from
  * parts[3].
  */
 public static class RTPE extends SIPNotification
 {
  protected int profile = 0;
  protected String extension = "";

  public RTPE()
      {
       common = SipEngine.create();
      }

  public RTPE(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_RTPE;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       profile = common.toInt(0,parts[2]);
       extension = common.joinFrom(parts,3);
      }

 public int getLine()
     {
      return line;
     }

 public int getProfile()
     {
      return profile;
     }

 public String getExtension()
     {
      return extension;
     }

}

 /**
  * Push-to-talk state carried in RTP for one line, with three flags, an id and extension text.
  */
 public static class RTPT extends SIPNotification
 {
  public static final int PTT_UNKNOWN = -1;
  public static final int PTT_OFF = 0;
  public static final int PTT_ON = 1;
  public static final int PTT_ON_COUPLING = 2;
  public static final int PTT_ON_PRIORITY = 3;
  public static final int PTT_ON_EMERGENCY = 4;

  protected int type = PTT_UNKNOWN;
  protected int type_orig = PTT_UNKNOWN;
  protected boolean SQU = false;
  protected int id = 0;
  protected String sfield = "";
  protected boolean SCT = false;
  protected boolean VF = false;
  protected String extension = "";

  public RTPT()
      {
       common = SipEngine.create();
      }

  public RTPT(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * Uses parts[1] to parts[6] and joins the rest from parts[7]. The three flags are read through
   * toFlag rather than toBoolean.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_RTPT;
       notification_string = str;
       line = common.toInt(-1,parts[1]);
       type_orig = common.toInt(-1,parts[2]);
       SQU = common.toFlag(parts[3]);
       id = common.toInt(0,parts[4]);
       SCT = common.toFlag(parts[5]);
       VF = common.toFlag(parts[6]);
       extension = common.joinFrom(parts,7);

       // Clamped to -1..4. A sent 6 gives PTT_UNKNOWN through getType, while getTypeText formats
       // the original 6.
       type = type_orig;
       if (type<PTT_UNKNOWN || type>PTT_ON_EMERGENCY) type=PTT_UNKNOWN;
      }

 public int getLine()
     {
      return line;
     }

 public int getType()
     {
      return type;
     }

 public String getTypeText()
     {
      switch(type_orig)
        {
         case PTT_UNKNOWN : return "unknown";
         case PTT_OFF : return "OFF";
         case PTT_ON : return "ON";
         case PTT_ON_COUPLING : return "COUPLING";
         case PTT_ON_PRIORITY : return "PRIORITY";
         case PTT_ON_EMERGENCY : return "EMERGENCY";
        }
        return UnknownValueFormatter.format(type_orig,new StringBuilder("unknown"));
     }

 public boolean getSQU()
     {
      return SQU;
     }

 public int getID()
     {
      return id;
     }

 public boolean getSCT()
     {
      return SCT;
     }

 public boolean getVF()
     {
      return VF;
     }

 public String getExtension()
     {
      return extension;
     }

}

 /**
  * Call quality summary: quality level, packet counters, issues and loss.
  */
 public static class RTPStat extends SIPNotification
 {
  public static final int QUALITY_UNKNOWN = -1;
  public static final int QUALITY_NO = 0;
  public static final int QUALITY_LOWEST = 1;
  public static final int QUALITY_LOW = 2;
  public static final int QUALITY_MEDIUM = 3;
  public static final int QUALITY_HIGH = 4;
  public static final int QUALITY_HIGHEST = 5;

  protected int quality = QUALITY_UNKNOWN;
  protected int quality_orig = QUALITY_UNKNOWN;
  protected long sent = 0;
  protected long rec = 0;
  protected long issues = 0;
  protected long loss = 0;

  public RTPStat()
      {
       common = SipEngine.create();
      }

  public RTPStat(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * Uses parts[1] to parts[5], so at least 6 elements are needed. The counters are handed 0 for
   * toLong.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_RTPSTAT;
       notification_string = str;
       quality_orig = common.toInt(QUALITY_UNKNOWN,parts[1]);
       sent = common.toLong(0,parts[2]);
       rec = common.toLong(0,parts[3]);
       issues = common.toLong(0,parts[4]);
       loss = common.toLong(0,parts[5]);

       // Clamped to -1..5. getQualityText uses quality_orig, so a sent 8 shows through the
       // formatter instead of "unknown".
       quality = quality_orig;
       if (quality<QUALITY_UNKNOWN || quality>QUALITY_HIGHEST) quality=QUALITY_UNKNOWN;
      }

 public int getQuality()
     {
      return quality;
     }

 public String getQualityText()
     {
      switch(quality_orig)
        {
         case QUALITY_UNKNOWN : return "unknown";
         case QUALITY_NO : return "no";
         case QUALITY_LOWEST : return "very bad";
         case QUALITY_LOW : return "bad";
         case QUALITY_MEDIUM : return "medium";
         case QUALITY_HIGH : return "good";
         case QUALITY_HIGHEST : return "excellent";
        }
        return UnknownValueFormatter.format(quality_orig,new StringBuilder("unknown"));
     }

 public long getSent()
     {
      return sent;
     }

 public long getRec()
     {
      return rec;
     }

 public long getIssues()
     {
      return issues;
     }

 public long getLoss()
     {
      return loss;
     }

}

 /**
  * Credit text joined from parts[1], kept unparsed.
  */
 public static class Credit extends SIPNotification
 {
  protected String text = "";

  public Credit()
      {
       common = SipEngine.create();
      }

  public Credit(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_CREDIT;
       notification_string = str;
       text = common.joinFrom(parts,1);
      }

 public String getText()
     {
      return text;
     }

}

 /**
  * Rating text joined from parts[1], kept unparsed.
  */
 public static class Rating extends SIPNotification
 {
  protected String text = "";

  public Rating()
      {
       common = SipEngine.create();
      }

  public Rating(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_RATING;
       notification_string = str;
       text = common.joinFrom(parts,1);
      }

 public String getText()
     {
      return text;
     }

}

 /**
  * Message-waiting report: flag, voicemail number, target, count and message text.
  */
 public static class MWI extends SIPNotification
 {
  public static final int ENUM_VAL1 = 0;
  public static final int ENUM_VAL2 = 1;

  protected boolean has = false;
  protected String vmnumber = "";
  protected String to = "";
  protected int count = 0;
  protected String message = "";

  public MWI()
      {
       common = SipEngine.create();
      }

  public MWI(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * Uses parts[1] to parts[4] and joins the message from parts[5]. The flag is handed false for
   * toBoolean.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_MWI;
       notification_string = str;
       has = common.toBoolean(parts[1],false);
       vmnumber = parts[2];
       to = parts[3];
       count = common.toInt(0,parts[4]);
       message = common.joinFrom(parts,5);
      }

 public boolean getHasMessage()
     {
      return has;
     }

 public String getVMNumber()
     {
      return vmnumber;
     }

 public String getTo()
     {
      return to;
     }

 public int getCount()
     {
      return count;
     }

 public String getMessage()
     {
      return message;
     }

}

 /**
  * New contact announced by the engine. The display name is joined from parts[2], so it may
  * contain the field separator.
  */
 public static class NewContact extends SIPNotification
 {
  protected String username = "";
  protected String displayname = "";

  public NewContact()
      {
       common = SipEngine.create();
      }

  public NewContact(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_NEWUSER;
       notification_string = str;
       username = parts[1];
       displayname = common.joinFrom(parts,2);
       // Same _BASE64_ handling as Status, applied after the join so that an encoded name split
       // across fields is reassembled first.
       if (displayname.startsWith("_BASE64_"))
       {
        displayname = displayname.substring(8);
        try { displayname=Base64Util.decode(displayname); } catch(Throwable e) { }
       }
      }

 public String getUsername()
     {
      return username;
     }

 public String getDisplayname()
     {
      return displayname;
     }

}

 /**
  * Server contact list joined from parts[1] and kept as one string.
  */
 public static class ServerContacts extends SIPNotification
 {
  protected String text = "";

  public ServerContacts()
      {
       common = SipEngine.create();
      }

  public ServerContacts(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_SERVERCONTACTS;
       notification_string = str;
       text = common.joinFrom(parts,1);
      }

 public String getText()
     {
      return text;
     }

}

 /**
  * Reply text that may carry a RESULT: part and a REQUEST: part, which are split into answer and
  * request.
  */
 public static class Answer extends SIPNotification
 {
  protected String text = "";
  protected String request = "";
  protected String answer = "";

  public Answer()
      {
       common = SipEngine.create();
      }

  public Answer(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_ANSWER;
       notification_string = str;
       text = common.joinFrom(parts,1);

       // The answer sits after "RESULT:" and is cut at the first REQUEST marker. The marker
       // variants are tried from most specific to least: ", REQUEST:", ", REQUEST", "REQUEST",
       // then a plain ", ". Without a RESULT: marker the whole text is the answer.
       if (text.contains("RESULT:"))
       {
        answer = common.textAfter(-1, text, false, "RESULT:").trim();
        if (answer.contains(", REQUEST:")) answer = common.textBefore(-1, answer, false, ", REQUEST:").trim();
        else if (answer.contains(", REQUEST")) answer = common.textBefore(-1, answer, false, ", REQUEST").trim();
        else if (answer.contains("REQUEST")) answer = common.textBefore(-1, answer, false, "REQUEST").trim();
        else if (answer.contains(", ")) answer = common.textBefore(-1, answer, false, ", ").trim();
       }
       else answer = text.trim();

       // The request is looked for as ", REQUEST:" first, then as bare "REQUEST:", and is cut at
       // ",EOFANSWER", "EOFANSWER" or the first ",". For example, "RESULT: OK, REQUEST:
       // dial,EOFANSWER" gives answer "OK" and request "dial". Without either marker the request
       // is empty.
       if (text.contains(", REQUEST:"))
       {
        request = common.textAfter(-1, text, false, ", REQUEST:").trim();
        if (request.contains(",EOFANSWER")) request = common.textBefore(-1, request, false, ",EOFANSWER").trim();
        else if (request.contains("EOFANSWER")) request = common.textBefore(-1, request, false, "EOFANSWER").trim();
        else if (request.contains(",")) request = common.textBefore(-1, request, false, ",").trim();
       }
       else
        if (text.contains("REQUEST:"))
        {
         request = common.textAfter(-1, text, false, "REQUEST:").trim();
         if (request.contains(",EOFANSWER")) request = common.textBefore(-1, request, false, ",EOFANSWER").trim();
         else if (request.contains("EOFANSWER")) request = common.textBefore(-1, request, false, "EOFANSWER").trim();
         else if (request.contains(",")) request = common.textBefore(-1, request, false, ",").trim();
        }
        else request = "";
      }

 public String getText()
     {
      return text;
     }

 public String getRequest()
     {
      return request;
     }

 public String getResult()
     {
      return answer;
     }

}

 /**
  * Recording-server session event: session and call ids, two participants, codec and an update
  * flag.
  */
 public static class SRS extends SIPNotification
 {
  protected String session_id = "";
  protected String sip_callid = "";
  protected String sipsessionid1 = "";
  protected String userid1 = "";
  protected String aor1 = "";
  protected String name1 = "";
  protected String sipsessionid2 = "";
  protected String userid2 = "";
  protected String aor2 = "";
  protected String name2 = "";
  protected String codec = "";
  protected boolean isupdate = false;

  public SRS()
      {
       common = SipEngine.create();
      }

  public SRS(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * Uses parts[1] to parts[13], so at least 14 elements are needed. The participant fields are
   * stored as sent, in pairs numbered 1 and 2.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_SRS;
       notification_string = str;
       line = common.toInt(-1, parts[1]);
       session_id = parts[2];
       sip_callid = parts[3];
       sipsessionid1 = parts[4];
       userid1 = parts[5];
       aor1 = parts[6];
       name1 = parts[7];
       sipsessionid2 = parts[8];
       userid2 = parts[9];
       aor2 = parts[10];
       name2 = parts[11];
       codec = parts[12];
       isupdate = common.toBoolean(parts[13], false);
      }

 public String getSessionID()
     {
      return session_id;
     }

 public String getCallID()
     {
      return sip_callid;
     }

 public String getSIPSessionID1()
     {
      return sipsessionid1;
     }

 public String getUserID1()
     {
      return userid1;
     }

 public String getAOR1()
     {
      return aor1;
     }

 public String getName1()
     {
      return name1;
     }

 public String getSIPSessionID2()
     {
      return sipsessionid2;
     }

 public String getUserID2()
     {
      return userid2;
     }

 public String getAOR2()
     {
      return aor2;
     }

 public String getName2()
     {
      return name2;
     }

 public String getCodec()
     {
      return codec;
     }

 public boolean getIsUpdate()
     {
      return isupdate;
     }

 public int getLine()
     {
      return line;
     }

}

 /**
  * Video stream start or stop with its transport, codec, size, rate and SRTP fields.
  */
 public static class Video extends SIPNotification
 {
  public static final int VIDEO_UNKNOWN = 0;
  public static final int VIDEO_START = 1;
  public static final int VIDEO_STOP = 2;

  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_CACHE = 1;
  public static final int TYPE_PLAY = 2;
  public static final int TYPE_REC = 3;
  public static final int TYPE_SCREEN = 4;
  public static final int TYPE_PREVIEW_DIRECT = 5;
  public static final int TYPE_PREVIEW_STREAM = 6;

  protected int startstop = VIDEO_UNKNOWN;
  protected String startstop_text = "";
  protected int type = TYPE_UNKNOWN;
  protected int type_orig = TYPE_UNKNOWN;
  protected String reason = "";
  protected String ip = "";
  protected int port = -1;
  protected String codec = "";
  protected int payload = -1;
  protected int quality = -1;
  protected int bw = -1;
  protected int max_bw = -1;
  protected int fps = -1;
  protected int max_fps = -1;
  protected int width = -1;
  protected int height = -1;
  protected int profilelevelid = -1;
  protected String profile = "";
  protected String pixelfmt = "";
  protected String level = "";
  protected String pm = "";
  protected String sprop = "";
  protected String srtp_alg = "";
  protected String srtp_key = "";
  protected String srtp_remotekey = "";
  protected String device = "";
  protected String fmtp = "";

  public Video()
      {
       common = SipEngine.create();
      }

  public Video(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * Uses parts[1] to parts[26], so at least 27 elements are needed. The profile-level-id is parsed
   * in base 16, so "42e01f" becomes 4382751, and any parse failure leaves -1.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_VIDEO;
       notification_string = str;
       startstop_text = parts[1];
       type_orig = common.toInt(-1,parts[2]);
       line = common.toInt(-1,parts[3]);
       reason = parts[4];
       ip = parts[5];
       port = common.toInt(-1,parts[6]);
       codec = parts[7];
       payload = common.toInt(-1,parts[8]);
       quality = common.toInt(-1,parts[9]);
       bw = common.toInt(-1,parts[10]);
       max_bw = common.toInt(-1,parts[11]);
       fps = common.toInt(-1,parts[12]);
       max_fps = common.toInt(-1,parts[13]);
       width = common.toInt(-1,parts[14]);
       height = common.toInt(-1,parts[15]);
       // the profile-level-id is sent as hex ("42e01f")
       try { profilelevelid = Integer.parseInt(parts[16].trim(),16); } catch (Throwable e) { profilelevelid = -1; }
       profile = parts[17];
       pixelfmt = parts[18];
       level = parts[19];
       pm = parts[20];
       sprop = parts[21];
       srtp_alg = parts[22];
       srtp_key = parts[23];
       srtp_remotekey = parts[24];
       device = parts[25];
       fmtp = parts[26];

       // Case-insensitive START or STOP. Other words give VIDEO_UNKNOWN while startstop_text keeps
       // them.
       if (startstop_text.equalsIgnoreCase("START")) startstop = VIDEO_START;
       else if (startstop_text.equalsIgnoreCase("STOP")) startstop = VIDEO_STOP;
       else startstop = VIDEO_UNKNOWN;

       // Clamped to 0..6. getTypeText reads type_orig, so a sent 9 is formatted as a number rather
       // than shown as "unknown".
       type = type_orig;
       if (type<TYPE_UNKNOWN || type>TYPE_PREVIEW_STREAM) type = TYPE_UNKNOWN;
      }

 public int getBw()
     {
      return bw;
     }

 public String getCodec()
     {
      return codec;
     }

 public String getDevice()
     {
      return device;
     }

 public String getFmtp()
     {
      return fmtp;
     }

 public int getFps()
     {
      return fps;
     }

 public int getHeight()
     {
      return height;
     }

 public String getIp()
     {
      return ip;
     }

 public String getLevel()
     {
      return level;
     }

 public int getLine()
     {
      return line;
     }

 public int getMaxBw()
     {
      return max_bw;
     }

 public int getMaxFps()
     {
      return max_fps;
     }

 public int getPayload()
     {
      return payload;
     }

 public String getPixelfmt()
     {
      return pixelfmt;
     }

 public String getPm()
     {
      return pm;
     }

 public int getPort()
     {
      return port;
     }

 public String getProfile()
     {
      return profile;
     }

 public int getProfilelevelid()
     {
      return profilelevelid;
     }

 public int getQuality()
     {
      return quality;
     }

 public String getReason()
     {
      return reason;
     }

 public String getSprop()
     {
      return sprop;
     }

 public String getSrtpAlg()
     {
      return srtp_alg;
     }

 public String getSrtpKey()
     {
      return srtp_key;
     }

 public String getSrtpRemoteKey()
     {
      return srtp_remotekey;
     }

 public int getStartOrStop()
     {
      return startstop;
     }

 public String getStartOrStopText()
     {
      return startstop_text;
     }

 public int getType()
     {
      return type;
     }

 /**
  * TYPE_SCREEN is rendered as "record_screen" and TYPE_CACHE as "caching".
  */
 public String getTypeText()
     {
      switch(type_orig)
        {
         case TYPE_UNKNOWN : return "unknown";
         case TYPE_CACHE : return "caching";
         case TYPE_PLAY : return "playback";
         case TYPE_REC : return "record";
         case TYPE_SCREEN : return "record_screen";
         case TYPE_PREVIEW_DIRECT : return "preview_direct";
         case TYPE_PREVIEW_STREAM : return "preview_stream";
        }
        return UnknownValueFormatter.format(type_orig,new StringBuilder("unknown"));
     }

 public int getWidth()
     {
      return width;
     }

}

 /**
  * Licence key state, a single number from parts[1].
  */
 public static class LicKey extends SIPNotification
 {
  public static final int LICKEY_NOTNEEDED = 0;
  public static final int LICKEY_SHOW = 1;
  public static final int LICKEY_SHOW_MUST_INTERN = 2;
  public static final int LICKEY_SHOW_MUST_EXTERN = 3;
  public static final int LICKEY_OK_ACCEPTED_TMP = 4;
  public static final int LICKEY_OK_ACCEPTED = 5;
  public static final int LICKEY_FAIL_TMP = 6;
  public static final int LICKEY_FAIL_REJECTED = 7;
  public static final int LICKEY_FAIL_BANNED = 8;
  public static final int LICKEY_FAIL_DISABLED = 9;
  public static final int LICKEY_FAIL_NOTFOUND = 10;
  public static final int LICKEY_FAIL_USED = 11;
  public static final int LICKEY_FAIL_TOOMANY = 12;
  public static final int LICKEY_FAIL_EXPIRED = 13;
  public static final int LICKEY_UNKNOWN = -1;

  protected int status = LICKEY_UNKNOWN;

  public LicKey()
      {
       common = SipEngine.create();
      }

  public LicKey(SipEngine sipobj)
      {
       common = sipobj;
      }

  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_LICKEY;
       notification_string = str;
       status = common.toInt(LICKEY_UNKNOWN,parts[1]);
       // Only the value LICKEY_FAIL_REJECTED (7) is passed through SipEngine.mapLicKeyStatus.
       // Every other value is stored as read.
       if (status==LICKEY_FAIL_REJECTED) status = SipEngine.mapLicKeyStatus(status);
      }

 public int getStatus()
     {
      return status;
     }

 /**
  * -1 and any value outside 0..13 return "unknown". No formatter is used here.
  */
 public String getStatusText()
     {
      switch(status)
        {
         case LICKEY_NOTNEEDED : return "not needed";
         case LICKEY_SHOW : return "show";
         case LICKEY_SHOW_MUST_INTERN : return "will enter";
         case LICKEY_SHOW_MUST_EXTERN : return "must enter";
         case LICKEY_OK_ACCEPTED_TMP : return "temporary accepted";
         case LICKEY_OK_ACCEPTED : return "accepted";
         case LICKEY_FAIL_TMP : return "failed";
         case LICKEY_FAIL_REJECTED : return "rejected";
         case LICKEY_FAIL_DISABLED : return "disabled";
         case LICKEY_FAIL_NOTFOUND : return "not found";
         case LICKEY_FAIL_TOOMANY : return "exceeded";
         case LICKEY_FAIL_EXPIRED : return "expired";
         case LICKEY_FAIL_BANNED : return "banned";
         case LICKEY_FAIL_USED : return "used elsewhere";
        }
      return "unknown";
     }

 /**
  * LicKey.Parse does not read a line, so this returns the base initializer -1.
  */
 public int getLine()
     {
      return line;
     }

}

 /**
  * Result of an API call: numeric id, function name and result text joined from parts[3].
  */
 public static class APIResult extends SIPNotification
 {
  protected int id = -1;
  protected String function = "";
  protected String resulttext = "";

  public APIResult()
      {
       common = SipEngine.create();
      }

  public APIResult(SipEngine sipobj)
      {
       common = sipobj;
      }

  /**
   * Uses parts[1] and parts[2] directly, so at least 3 elements are needed before the join.
   */
  public void Parse(String str,String[] parts)
      {
       notification_type = NOTIFICATION_APIRESULT;
       notification_string = str;
       id = common.toInt(-1,parts[1]);
       function = parts[2];
       resulttext = common.joinFrom(parts,3);
      }

 public String getFunction()
     {
      return function;
     }

 public int getId()
     {
      return id;
     }

 public String getResult()
     {
      return resulttext;
     }

}
 
}//endclass
