/*
 * Public API front for a SIP voice and video stack. Almost every method checks that the
 * DialogState in phone, and often its SipEngine, exists; if not it returns a fixed default such as
 * false, an empty string or -1, and otherwise forwards to DialogState or SipEngine. An instance
 * lives in three stages: Init or Start creates the DialogState and engine, calls and settings
 * follow, and Stop, FullStop or Exit ends it. Every stop or exit runs PreStop first to raise stop
 * flags, then creates an AsyncTaskThread to do the work. Two statics hold the shared instance and
 * the last created one, so GetObj can return a common object and a new constructor can stop the
 * previous one. While a VideoFragment added by VideoCall is attached, many call-control methods
 * send a script command through VideoAPI, some instead of the SIP path and some as well as it.
 */
package com.lanmelio.jvoip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lanmelio.mizudroid.sipstack.AsyncTaskThread;
import com.lanmelio.mizudroid.sipstack.CallManager;
import com.lanmelio.mizudroid.sipstack.ContactEntry;
import com.lanmelio.mizudroid.sipstack.DialogState;
import com.lanmelio.mizudroid.sipstack.GUtility;
import com.lanmelio.mizudroid.sipstack.SipEndpoint;
import com.lanmelio.mizudroid.sipstack.SipEngine;
import com.lanmelio.mizudroid.sipstack.VideoFragment;

import java.io.InputStream;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * The androidx Keep annotation stops code shrinking from stripping or renaming this class and its
 * public API methods.
 */
@Keep
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "RedundantIfStatement", "unused"})
public class SipStack {

    // Null until Init, Start or SGetWebPhoneObj creates it, and each method checks it first and
    // returns its default while it is null.
    protected DialogState phone = null;              // main object of the webphone functionalities
    // Set only by Init. Start, SGetWebPhoneObj and GetCommonObj use it when they create the
    // DialogState or engine, and VideoCall uses it for the permission checks.
    private Context context = null;
    // Returned by GetObj and read by the static SGetWebPhoneObj. The constructor sets it. PreStop
    // and Internal_OnStop clear it only when it still points to the stopping object, so the next
    // GetObj builds a new instance.
    protected static SipStack gsipstackinstance = null;
    // Unlike gsipstackinstance, PreStop does not clear it. Only Internal_OnStop or
    // CheckPreviousInstance do, so an instance that is stopping can still be found here until one
    // of them runs.
    protected static SipStack anygsipstackinstance = null;     //used to call previous after a new is started
    // Fragment created by VideoCall. While it is non-null, methods such as Hangup, Mute, Hold and
    // Transfer go through VideoAPI. It is reset together with the next two fields.
    protected VideoFragment gdvideo = null;
    // Container layout id the fragment was added to. Internal_RemoveVideo finds the fragment by
    // this id and only tries when the id is 1 or more.
    protected int videofragmentResId = 0;
    // Activity whose support fragment manager added the fragment and is later used to remove it.
    protected FragmentActivity videofragmentactivity = null;
    // Set on the first VideoCall with video enabled, so the camera and microphone permission check
    // runs at most once per instance, even when it throws.
    private boolean cameraccesschecked = false;

    // CheckPreviousInstance runs first because it reads anygsipstackinstance, which the next lines
    // overwrite with this object. After that, the static full-stop flag that an earlier FullStop
    // may have left set is cleared, because Internal_OnStop reads it.
    public SipStack()
    {
        CheckPreviousInstance();

        SipStack.gsipstackinstance = this;
        anygsipstackinstance = this;

        SipEngine.fullStopRequested = false;
    }

    // Writes the level to the engine and applies it at once. Returns false before Init, Start or
    // SGetWebPhoneObj has created the DialogState.
    public boolean SetLogLevel(int level)
    {
        if (phone==null) return false;
        phone.engine.logLevel = level;
        phone.engine.applyLogLevel();
        return true;
    }
    // Acts only when SipEngine.stopPreviousInstance is set and some instance was created earlier.
    // Every throwable is swallowed, so construction goes on even if stopping the old stack fails.
    private void CheckPreviousInstance()
    {
        // Check static previous instance and stop it
        if (SipEngine.stopPreviousInstance && SipStack.anygsipstackinstance!=null)
        {
            try
            {
                // The slot is emptied before the stop starts. Even if Stop throws, the old
                // instance is no longer picked up as the previous one.
                SipStack prev_anygsipstackinstance = SipStack.anygsipstackinstance;
                SipStack.anygsipstackinstance = null;
                // A runState below 7 is stopped with savestatus false and no waiting flag, which
                // sends Stop down its direct apiStop path. Higher states skip Stop but still get
                // the wait below.
                if (prev_anygsipstackinstance.phone!=null && prev_anygsipstackinstance.phone.runState < 7)
                {
                    prev_anygsipstackinstance.Stop(false, false,0);
                }
                // Blocks in waitFor with 3000 on the old DialogState before the constructor goes
                // on to claim the static slots.
                if (prev_anygsipstackinstance.phone!=null) prev_anygsipstackinstance.phone.waitFor(3000);
            }
            catch (Throwable e)
            {}
        }
    }

    // Returns the shared instance and creates one on first use. After PreStop has emptied the
    // slot, the next call builds a fresh instance, and its constructor may stop the old one
    // through CheckPreviousInstance.
    public static SipStack GetObj()
    {
        if (SipStack.gsipstackinstance!=null) return SipStack.gsipstackinstance;

        SipStack.gsipstackinstance = new SipStack();
        return SipStack.gsipstackinstance;
    }

    // Creates a DialogState for the shared instance when it has none. It passes null as the owner,
    // unlike Init, which passes the SipStack. It uses the context stored by Init. Returns null
    // when no shared instance exists or when creation throws.
    public static DialogState SGetWebPhoneObj() {
        try {
            if (SipStack.gsipstackinstance==null) return null;
            if (SipStack.gsipstackinstance.phone!=null) return SipStack.gsipstackinstance.phone;

            SipStack.gsipstackinstance.phone = new DialogState(  SipStack.gsipstackinstance.context, null);
            if (SipStack.gsipstackinstance.phone.engine==null) SipStack.gsipstackinstance.phone.engine = SipEngine.create(SipStack.gsipstackinstance.context,SipStack.gsipstackinstance);

            return SipStack.gsipstackinstance.phone;
        }
        catch (Throwable e) {
            return null;
        }
    }

    // Same as the no-argument form, but a supplied context is used for both the DialogState and
    // the engine, and a null one falls back to the stored context. The context given here is not
    // saved in the instance.
    public static DialogState SGetWebPhoneObj(Context _context)
    {
        try
        {
            if (SipStack.gsipstackinstance ==null) return null;
            if (SipStack.gsipstackinstance.phone!=null) return SipStack.gsipstackinstance.phone;

            if (_context==null) _context = SipStack.gsipstackinstance.context;
            SipStack.gsipstackinstance.phone = new DialogState(_context, null);
            if (SipStack.gsipstackinstance.phone.engine==null) SipStack.gsipstackinstance.phone.engine = SipEngine.create(_context,SipStack.gsipstackinstance);

            return SipStack.gsipstackinstance.phone;
        }
        catch (Throwable e)
        {}
        return null;
    }

    // Stores the context, then creates the DialogState and its engine only when they are missing.
    // A second Init keeps the existing objects but replaces the stored context. Records the
    // calling thread's id on the engine as apiThreadId. Any failure is logged at level 1 and
    // returns false.
    public boolean Init(Context _context) {
        try
        {
            context = _context;
            if (phone==null) phone = new DialogState( context, this);
            if (phone.engine==null) phone.engine = SipEngine.create(context, this);
            phone.engine.apiThreadId = Thread.currentThread().getId();
            return true;
        }
        catch (Throwable e)
        {
            PutToDebugLogException(1, "SIPStack Init", e);
            return false;
        }
    }

    // Same as Init but passes _level to the DialogState constructor. The level only has an effect
    // when the DialogState is created here, because an existing one is kept.
    public boolean Init(Context _context, int _level) {
        try
        {
            context = _context;
            if (phone==null) phone = new DialogState( context, this, _level);
            if (phone.engine==null) phone.engine = SipEngine.create(context, this);
            phone.engine.apiThreadId = Thread.currentThread().getId();
            return true;
        }
        catch (Throwable e)
        {
            PutToDebugLogException(1, "SIPStack InitB", e);
            return false;
        }
    }
    // Creates the DialogState and engine if Init did not, using the stored context, which is still
    // null without an earlier Init. It then sets apiThreadId to the calling thread and calls start
    // with 0. Errors are logged at level 1 and give false.
    public boolean Start() {
        try
        {
            if (phone==null) phone = new DialogState( context, this);
            if (phone.engine==null) phone.engine = SipEngine.create(context, this);
            phone.engine.apiThreadId = Thread.currentThread().getId();
            phone.start(0);
            return true;
        }
        catch (Throwable e)
        {
            PutToDebugLogException(1, "SIPStack Start", e);
            return false;
        }
    }

    // Sends an exception to the engine logger when one exists. Otherwise it writes the message to
    // the Android log under the AJVoIP tag and passes it to the static SipEngine.logError. If
    // those throw, only the Android log line remains. A null message is logged as unknownnull.
    private void PutToDebugLogException(int _level, String _message, Throwable e)
    {
        try
        {
            if (_message==null) _message = "unknownnull";
            if (phone!=null && phone.engine!=null)
            {
                phone.engine.logException(_level,_message, e);
                return;
            }

            Log.v("AJVoIP",_message);
            SipEngine.logError(_message,e);
        }
        catch (Throwable e1)
        {
            Log.v("AJVoIP",_message);
        }
    }

    // Requires both DialogState and engine, then returns the result of DialogState.setSsid.
    public boolean SetSSID(/* in */ String _ssid)
    {
        if (phone==null || phone.engine==null) return false;

        return phone.setSsid(_ssid);
    }

    // With a video fragment, the script register call is made but its result is ignored, and SIP
    // registration runs as well. The Unregister forms that check video return the script result
    // instead.
    public boolean Register()
    {
        if (gdvideo!=null)
        {
            VideoAPI("register");
        }

        if (phone==null) return false;
        return phone.register();
    }

    // registerAccount gets empty proxy and trunk id strings; wait is passed through unchanged.
    public boolean Register(String username, String password, String serveraddress, boolean wait)
    {
        if (gdvideo!=null)
        {
            VideoAPI("register");
        }

        if (phone==null) return false;
        return phone.registerAccount(username,password,serveraddress,"","",wait);
    }

    // Full form: proxy and trunk id are passed to registerAccount as given.
    public boolean Register(String username, String password, String serveraddress, String proxy, String trunkid, boolean wait)
    {
        if (gdvideo!=null)
        {
            VideoAPI("register");
        }

        if (phone==null) return false;
        return phone.registerAccount(username,password,serveraddress,proxy,trunkid,wait);
    }

    // With a video fragment only the script unregister runs and its result is returned. Otherwise
    // DialogState.unregister is called with an empty URI, account number 0, an empty trunk id and
    // -1, -1.
    public boolean Unregister()
    {
        try
        {
            if (gdvideo!=null) return VideoAPI("unregister");

            if (phone==null) return false;
            return phone.unregister("",0,"",-1,-1);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Unregister",e);
            return false;
        }
    }

    // Same as Unregister() but with the caller's account number instead of 0.
    public boolean Unregister(int accountnum)
    {
        try
        {
            if (gdvideo!=null) return VideoAPI("unregister");

            if (phone==null) return false;
            return phone.unregister("",accountnum,"",-1,-1);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Unregister",e);
            return false;
        }
    }

    // The URI-based overloads have no video branch and always call DialogState.unregister. The
    // account number here is -1, where Unregister() uses 0.
    public boolean Unregister(String fromnumber_uri)
    {
        try
        {
            if (phone==null) return false;
            return phone.unregister(fromnumber_uri,-1,"",-1,-1);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Unregister",e);
            return false;
        }
    }

    public boolean Unregister(String fromnumber_uri, int accountnum)
    {
        try
        {
            if (phone==null) return false;
            return phone.unregister(fromnumber_uri,accountnum,"",-1,-1);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Unregister",e);
            return false;
        }
    }

    // Adds a trunk id. Note the order change: DialogState.unregister takes the account number
    // before the trunk id.
    public boolean Unregister(String fromnumber_uri, String trunk_id, int accountnum)
    {
        try
        {
            if (phone==null) return false;
            return phone.unregister(fromnumber_uri,accountnum,trunk_id,-1,-1);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Unregister",e);
            return false;
        }
    }

    // Passes accounttype through; every other overload sends -1 in that position.
    public boolean Unregister(String fromnumber_uri, String trunk_id, int accountnum, int accounttype)
    {
        try
        {
            if (phone==null) return false;
            return phone.unregister(fromnumber_uri,accountnum,trunk_id,accounttype,-1);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Unregister",e);
            return false;
        }
    }

    // Does not call into DialogState. It stores the three values as pending fields and raises
    // credentialsPending, leaving their use to later processing. Requires the engine as well. The
    // level 5 log line includes server and username but never the password.
    public boolean SetCredentials(String server, String username, String password)
    {
        if (phone==null) return false;
        if (phone.engine==null) return false;
        if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_SetCredentials2 "+server+","+username);
        SystemClock.elapsedRealtime();
        // stored as pending credentials
        phone.pendingServer = server;
        phone.pendingUsername = username;
        phone.pendingPassword = password;
        phone.credentialsPending = true;
        return true;
    }
    // Forwards the five values straight to DialogState.setCredentials instead of storing them as
    // pending.
    public boolean SetCredentials(String txt_username, String txt_password, String login_server_port, String proxy, String fromnumber_uri)
    {
        if (phone==null) return false;
        return phone.setCredentials(txt_username,txt_password,login_server_port,proxy,fromnumber_uri);
    }
    // Asks the DialogState to reload its credentials.
    @Deprecated
    public boolean SetCredentials() {
        if (phone==null) return false;
        return phone.reloadCredentials();
    }

    public boolean ClearCredentials()
    {
        if (phone==null) return false;
        return phone.clearCredentials();
    }

    // True when a non-empty username differs from the stored one, or a non-empty password matches
    // neither password nor altPassword. Empty inputs never count as a change. Example: username ""
    // and password "x", with altPassword "x", gives false.
    @Deprecated
    public boolean CredentialsChanged(String txt_username, String txt_password)
    {
        if (phone==null || phone.engine==null) return false;
        return (txt_username.length() > 0 && !txt_username.equals(phone.getUsername())) || (txt_password.length() > 0 && !txt_password.equals(phone.password) && !txt_password.equals(phone.altPassword));
    }

    // PreStop runs first, so the stop flags are raised on the calling thread before the
    // asynchronous task is created with 10, 0 and -1. Returns false when the DialogState or engine
    // is missing, and also when anything throws, since the catch is empty.
    public boolean Stop()
    {
        try
        {
            PreStop();
            if (phone!=null  && phone.engine!=null) new AsyncTaskThread(GetCommonObjIfExists(), 10, 0, -1, this);
            else return false;
            return true;
        }
        catch (Throwable e)
        {

        }
        return false;
    }

    // Requires the engine; returns the result of DialogState.disableBlf.
    public boolean DisableBLF(String blf_to_disable)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.disableBlf(blf_to_disable);
    }

    // Returns an empty string when not initialized, so callers cannot tell that case apart from an
    // empty file.
    public String LoadFile(String filename)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.loadFile(filename);
    }
    // The remote file forms follow the same pattern: false or an empty string until the engine
    // exists, and otherwise the DialogState result.
    public boolean LoadFileRemote(String filename)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.loadFileRemote(filename);
    }
    public String LoadFileRemoteSync(String filename)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.loadFileRemoteSync(filename);
    }
    public boolean SaveFileRemote(String filename, String content)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.saveFileRemote(filename,content);
    }
    // Requires the engine; the contact list text is passed unchanged.
    public boolean PushContactlist(String ccontactlist)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.pushContactlist(ccontactlist);
    }

    // Uses -1 as call type and passes 2, 2 and an empty string for the remaining DialogState.call
    // arguments. Exceptions are logged at level 2 and give false.
    public boolean Call(int accountnum, String dest_user_cleartext_formatted_to_send)
    {
        try
        {
            if (phone==null) return false;
            return phone.call(accountnum,dest_user_cleartext_formatted_to_send,-1,2,2,"");
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Call",e);
            return false;
        }
    }

    // Same as Call(accountnum, destination) but forwards calltype instead of -1.
    public boolean Call(int accountnum, String dest_user_cleartext_formatted_to_send, int calltype)
    {
        try
        {
            if (phone==null) return false;
            return phone.call(accountnum,dest_user_cleartext_formatted_to_send,calltype,2,2,"");
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Call",e);
            return false;
        }
    }

    public boolean Call(int accountnum, String dest_user_cleartext_formatted_to_send, boolean isvideo)
    {
        try
        {
            if (phone==null) return false;
            return phone.call(accountnum,dest_user_cleartext_formatted_to_send,-1,2,2,"");
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Call",e);
            return false;
        }
    }

    // A calltype of 1 is refused with a logged error pointing to VideoCall. Other types go to
    // DialogState.call unchanged. There is no try block, so exceptions reach the caller.
    @Deprecated
    public boolean CallEx(int accountnum, String dest_user_cleartext_formatted_to_send, int calltype)
    {
        if (phone==null) return false;
        if (calltype==1)
        {
            SipEngine.getInstance().log(2, "ERROR, use the API VideoCall!", false);
            return false;
        }
        return phone.call(accountnum,dest_user_cleartext_formatted_to_send,calltype,2,2,"");
    }

    // Both Bluetooth queries test the same condition: an engine bluetoothState of 8 or more, which
    // SetBluetooth(true) produces.
    public boolean CanBluetooth()
    {
        return phone!=null && phone.engine!=null && phone.engine.bluetoothState >= 8;
    }
    public boolean IsBluetooth()
    {
        return phone!=null && phone.engine!=null && phone.engine.bluetoothState >= 8;
    }
    // Enabling sets the state to 8 unless it is already 10, which is kept. Disabling lowers any
    // state of 8 or more to 4 and leaves lower states alone. Example: state 9 disabled becomes 4;
    // state 2 disabled stays 2.
    public void SetBluetooth(boolean enable)
    {
        try
        {
            if (phone!=null && phone.engine!=null)
            {
                phone.engine.log(5,"EVENT,apicall SetBluetooth "+ (enable ? "true" : "false"),false);
                if (enable)
                {
                    if (phone.engine.bluetoothState!=10) phone.engine.bluetoothState = 8;
                }
                else if (phone.engine.bluetoothState>=8) phone.engine.bluetoothState = 4;
            }
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SetBluetooth",e);
        }
    }

    // In video mode the script gets the direction and mode as text; dir true with mode 2 gives the
    // parameter true,2. Otherwise DialogState.mute takes the mode before the direction.
    public boolean Mute(int accountnum, boolean dir, int _mode)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("mute",(dir ? "true":"false")+","+Integer.toString(_mode));
        }

        if (phone==null) return false;
        return phone.mute(accountnum,_mode,dir);
    }

    // Mutes or unmutes by sending an in-call message through the CallManager instead of calling
    // DialogState.mute. In video mode the script mute is used instead.
    public boolean Mute(int accountnum, boolean dir)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("mute",(dir ? "true":"false"));
        }

        if (phone==null) return false;
        try
        {
            if (phone.engine!=null && phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_Mute "+Integer.toString(accountnum)+" "+(dir ? "true":"false"));

            // A missing CallManager is logged as not initialized and gives false.
            CallManager calls = phone.callManager;
            if (calls==null)
            {
                phone.putToLog(2,"ERROR,Not initialized");
                return false;
            }

            // Line -2 also silences ringing. The ring is disabled, and stop reason 359 is recorded
            // unless an earlier reason of 1 or more is already set.
            if (accountnum==-2)
            {
                phone.engine.ringDisabled = true;
                if (phone.engine.ringStopReason<1) phone.engine.ringStopReason = 359;
            }

            if (calls.hasCallInProgress())
            {
                int line = accountnum;
                if (accountnum<1 && accountnum!=-2 && phone.activeLine>0) line = phone.activeLine;
                String flag = dir ? "1" : "0";

                // Line -2 uses in-call message 13 and any other line uses message 7. Both carry
                // flag 1 to mute or 0 to unmute, plus the raw dir value.
                if (line==-2)
                {
                    if (phone.callManager!=null) phone.callManager.sendInCallMessage(13,null,line,"-1",flag,"","","",dir);
                }
                else
                {
                    if (phone.callManager!=null) phone.callManager.sendInCallMessage(7,null,line,"-1",flag,"","","",dir);
                }

                if (dir)
                {
                    phone.putToLog(1,"EVENT,Mute");
                    return true;
                }
                phone.putToLog(1,"EVENT,UnMute");
                return true;
            }

            // With no call in progress the result is false. The error is logged when the log level
            // is 1 or more.
            int loglevel = phone.engine.logLevel;
            if (loglevel >= 1)
            {
                phone.putToLog(1,"ERROR,No call in progress");
                return false;
            }
            if (loglevel >= 5)
            {
                phone.putToLog(1,"ERROR,No call in progress 635");
                return false;
            }
        }
        catch (Throwable e)
        {
            // Relies on the engine existing here, since the logger is reached through
            // phone.engine.
            phone.engine.logException(1,"API_Mute",e);
        }
        return false;
    }

    // In video mode the on/off flag is sent to the script as true or false; otherwise
    // DialogState.hold handles it.
    public boolean Hold(int accountnum, boolean onOff)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("hold",(onOff ? "true":"false"));
        }

        if (phone==null) return false;
        return phone.hold(accountnum,onOff);
    }

    // No video branch; always calls DialogState.holdChange.
    public boolean HoldChange(int accountnum)
    {
        if (phone==null) return false;
        return phone.holdChange(accountnum);
    }

    // Video mode calls the script ignore with no argument; the account number is used only on the
    // SIP path.
    public boolean Ignore(int accountnum)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("ignore");
        }

        if (phone==null) return false;
        return phone.ignore(accountnum);
    }

    // Uses -2 as account number. In video mode the destination is JSON-quoted, so 1001 becomes the
    // parameter "1001",true.
    public boolean Conf(String accountnum_or_ipaddress)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("conference",JSONObject.quote(accountnum_or_ipaddress)+",true");
        }

        if (phone==null) return false;
        return phone.conference(-2,accountnum_or_ipaddress,true,-1);
    }

    // Same as Conf(String) but with a caller-chosen account number on the SIP path; the script
    // call is built the same way.
    public boolean Conf(int accountnum, String accountnum_or_ipaddress)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("conference",JSONObject.quote(accountnum_or_ipaddress)+",true");
        }

        if (phone==null) return false;
        return phone.conference(accountnum,accountnum_or_ipaddress,true,-1);
    }

    // In video mode the destination list is empty, so the script receives "",true.
    public boolean Conf(int accountnum)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("conference","\"\",true");
        }

        if (phone==null) return false;
        return phone.conference(accountnum,"",true,-1);
    }

    // The flag goes to both paths; in the script call it follows the quoted destination as true or
    // false.
    public boolean ConfEx(int accountnum, String accountnum_or_ipaddress, boolean _insertOneIsSrvSpec)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("conference",JSONObject.quote(accountnum_or_ipaddress)+","+(_insertOneIsSrvSpec ? "true":"false"));
        }

        if (phone==null) return false;
        return phone.conference(accountnum,accountnum_or_ipaddress,_insertOneIsSrvSpec,-1);
    }

    // Only the SIP path receives accounttype; the script call is the same as in the shorter
    // ConfEx.
    public boolean ConfEx(int accountnum, String accountnum_or_ipaddress, boolean _insertOneIsSrvSpec, int accounttype)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("conference",JSONObject.quote(accountnum_or_ipaddress)+","+(_insertOneIsSrvSpec ? "true":"false"));
        }

        if (phone==null) return false;
        return phone.conference(accountnum,accountnum_or_ipaddress,_insertOneIsSrvSpec,accounttype);
    }

    // Note the argument order changes: DialogState.setUui takes _where before _value.
    public boolean SetUUI(int accountnum, String _value, int _where)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setUui(accountnum,_where,_value);
    }

    // Video mode sends the JSON-quoted target to the script. Otherwise -2 is passed as the second
    // DialogState.transfer argument.
    public boolean Transfer(int accountnum, String remote_user_at_domain_formatted)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("transfer",JSONObject.quote(remote_user_at_domain_formatted));
        }

        if (phone==null) return false;
        return phone.transfer(accountnum,-2,remote_user_at_domain_formatted);
    }

    // The shorter overloads fill the missing text, content type and timeout with empty strings.
    public boolean SendSIPMessage(int accountnum, String address)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.sendSipMessage(accountnum,address,"","","");
    }
    public boolean SendSIPMessage(int accountnum, String address, String sip_text)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.sendSipMessage(accountnum,address,sip_text,"","");
    }
    public boolean SendSIPMessage(int accountnum, String address, String sip_text, String _ctype)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.sendSipMessage(accountnum,address,sip_text,_ctype,"");
    }
    public boolean SendSIPMessage(int accountnum, String address, String sip_text, String _ctype, String _timeout)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.sendSipMessage(accountnum,address,sip_text,_ctype,_timeout);
    }

    // The engine's chatTimestamp is reset to 0 before the support check, so it is reset even when
    // chat is refused. A chatSupport of 0 or 2 gives false. Any other value sends with account -1,
    // an empty content type and notification level -1.
    public boolean SendChat(String address, String text)
    {
        if (phone==null) return false;
        if (phone.engine!=null) phone.engine.chatTimestamp = 0;
        if (SipEngine.chatSupport==0 || SipEngine.chatSupport==2)
        {
            return false;
        }
        if (phone.engine!=null) phone.engine.chatTimestamp = 0;
        if (SipEngine.chatSupport==0 || SipEngine.chatSupport==2)
        {
            return false;
        }
        return phone.sendChat(-1,address,"",text,-1);
    }

    // Same as SendChat(address, text) but with the given account number.
    public boolean SendChat(int accountnum, String address, String text)
    {
        if (phone==null) return false;
        if (phone.engine!=null) phone.engine.chatTimestamp = 0;
        if (SipEngine.chatSupport==0 || SipEngine.chatSupport==2)
        {
            return false;
        }
        if (phone.engine!=null) phone.engine.chatTimestamp = 0;
        if (SipEngine.chatSupport==0 || SipEngine.chatSupport==2)
        {
            return false;
        }
        return phone.sendChat(accountnum,address,"",text,-1);
    }

    // Passes the content type through; the notification level stays -1.
    public boolean SendChat(int accountnum, String address, String ctype, String text)
    {
        if (phone==null) return false;
        if (phone.engine!=null) phone.engine.chatTimestamp = 0;
        if (SipEngine.chatSupport==0 || SipEngine.chatSupport==2)
        {
            return false;
        }
        return phone.sendChat(accountnum,address,ctype,text,-1);
    }

    // Full form: the caller also picks the notification level.
    public boolean SendChat(int accountnum, String address, String ctype, String text, int _notificationlevel)
    {
        if (phone==null) return false;
        if (phone.engine!=null) phone.engine.chatTimestamp = 0;
        if (SipEngine.chatSupport==0 || SipEngine.chatSupport==2)
        {
            return false;
        }
        return phone.sendChat(accountnum,address,ctype,text,_notificationlevel);
    }

    public boolean SendChatIsComposing(int accountnum, String address)
    {
        if (phone==null) return false;
        return phone.sendChatIsComposing(accountnum,address);
    }

    // Sends with an empty content type and notification level -1.
    public boolean SendSMS(int accountnum, String phonenumber, String text)
    {
        if (phone==null) return false;
        return phone.sendSms(accountnum,phonenumber,"",text,-1);
    }

    public boolean SendSMS(int accountnum, String phonenumber, String ctype, String text, int _notificationlevel)
    {
        if (phone==null) return false;
        return phone.sendSms(accountnum,phonenumber,ctype,text,_notificationlevel);
    }

    // Returns -1 both when not initialized and when the lookup throws.
    public int CallIDToLine(String callid) {
        try
        {
            if (phone==null) return -1;
            return phone.callIdToLine(callid);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"API_CallIDToLine",e);
            return -1;
        }
    }
    // Returns an empty string when not initialized or on error.
    public String LineToCallID(int linenum) {
        try
        {
            if (phone==null) return "";
            return phone.lineToCallId(linenum);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"API_LineToCallID",e);
            return "";
        }
    }
    // Passes the previous call id to DialogState.nextCallId; an empty string when not initialized
    // or on error.
    public String NextCallID(String prev_callid) {
        try
        {
            if (phone==null) return "";
            return phone.nextCallId(prev_callid);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"API_NextCallID",e);
            return "";
        }
    }
    // Passes 3000 to DialogState.waitFor, the same value CheckPreviousInstance uses.
    public boolean WaitFor() {
        try
        {
            if (phone==null) return false;
            return phone.waitFor(3000);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack WaitFor",e);
            return false;
        }
    }
    // The argument goes to DialogState.waitFor unchanged.
    public boolean WaitFor(int min_callcount_to_exit) {
        try
        {
            if (phone==null) return false;
            return phone.waitFor(min_callcount_to_exit);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack WaitFor",e);
            return false;
        }
    }
    @Deprecated
    public boolean Record(int accountnum)
    {
        if (phone==null || phone.engine==null) return false;
        phone.record(accountnum);
        return false;
    }

    // The engine's registered state as a number; 0 when not initialized.
    public int IsRegisteredEx()
    {
        if (phone==null || phone.engine==null) return 0;
        return phone.engine.getRegisteredState();
    }

    // Errors are logged at level 2 and never reach the caller.
    public void CheckConnection()
    {
        try
        {
            if (phone==null) return;
            phone.checkConnection();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack API_CheckConnection",e);
        }
    }

    // Errors are logged at level 2 and never reach the caller.
    public void MightStop()
    {
        try
        {
            if (phone!=null) phone.mightStop();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack API_MightStop",e);
        }
    }

    // The contact methods require the engine as well as the DialogState and return false or an
    // empty string until both exist.
    public boolean SetContacts(String ccontacts)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setContacts(ccontacts);
    }

    public boolean AddContact(String ccontact)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.addContact(ccontact);
    }

    public boolean DelContact(String cnumber)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.delContact(cnumber);
    }

    public String GetContacts()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContacts();
    }
    public String GetContact(String cnumber)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContact(cnumber);
    }
    public String GetContactPhone(String cnumber)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContactPhone(cnumber);
    }
    public String GetContactName(String cnumber)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContactName(cnumber);
    }
    public String GetContactSIP(String cnumber)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContactSip(cnumber);
    }
    public String GetContactPresence(String cnumber)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContactPresence(cnumber);
    }
    public String GetContactPresenceStr(String cnumber)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContactPresenceStr(cnumber);
    }
    public String GetContactSpeedDial(String cnumber)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getContactSpeedDial(cnumber);
    }
    public boolean SetContact(String cnumber, String ccontactwpmight)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setContact(cnumber, ccontactwpmight);
    }
    public boolean SetContactPhone(String cnumber, String ccpnum)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setContactPhone(cnumber, ccpnum);
    }
    public boolean SetContactName(String cnumber, String cname)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setContactName(cnumber, cname);
    }
    public boolean SetContactSIP(String cnumber, String csip)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setContactSip(cnumber, csip);
    }
    public boolean SetContactSpeedDial(String cnumber, String _speeddial)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setContactSpeedDial(cnumber, _speeddial);
    }
    // Unlike the other contact setters, it works on the engine's ContactEntry directly: it writes
    // the status field and calls update. False when the number is not found or on error.
    public boolean SetContactStatus(String cnumber, String _value)
    {
        if (phone==null || phone.engine==null) return false;
        try
        {
            ContactEntry elem = phone.engine.findContact(cnumber); if (elem!=null) { elem.status = _value; elem.update(); return true;}
        }
        catch (Throwable e)
        {
            phone.engine.logException(3,"API_SetContactStus", e);
        }
        return false;
    }

    // Requires the engine; the new user text goes to DialogState.newUser.
    public boolean NewUser(String newuser)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.newUser(newuser);
    }

    // Does not play anything itself. It records a play request on the DialogState and raises
    // playSoundPending. Streaming requires SipEngine.streamingLicensed of 1 or more; otherwise an
    // error message is shown and false returned.
    public boolean PlaySound(int mode, String filename, boolean looping, boolean streaming, int lineid)
    {
        if (phone==null) return false;
        try
        {
            if (phone.engine==null) return false;

            if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_PlaySound "+Integer.toString(mode)+" "+Integer.toString(lineid)+" "+filename+", "+Integer.toString(0)+" false "+(looping ? "true" : "false")+" "+(streaming ? "true" : "false")+" false");

            if (streaming && SipEngine.streamingLicensed < 1)
            {
                phone.engine.showMessage(2, "ERROR, streaming "+phone.engine.streamingInfo);
                return false;
            }

            // wait up to 30 x 10 ms for a previous request to be taken
            if (phone.playSoundPending)
            {
                if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_PlaySound already in progress. waiting a bit for the previous...");
                for (int i = 0; i < 30; i++)
                {
                    SipEngine.sleep(10L);
                    if (!phone.playSoundPending) break;
                }
                // If the earlier request is still pending after about 300 ms, a warning is logged,
                // but the new request overwrites it anyway.
                if (phone.playSoundPending && phone.engine.logLevel >= 5) phone.putToLog(5,"WARNING,apicall API_PlaySound already in progress not resolved.");
            }

            // All request fields are written first and the pending flag is raised last.
            phone.playSoundMode = mode;
            phone.playSoundFile = filename;
            phone.playSoundLoop = looping;
            phone.playSoundStream = streaming;
            phone.playSoundLine = lineid;
            phone.playSoundPending = true;
            return true;
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_PlaySoundInit", e );
        }
        return false;
    }

    // Plays an app resource through Android MediaPlayer. Any earlier player is stopped and
    // released first, each step in its own try, so a failing stop still lets release run and the
    // field is cleared.
    public boolean PlaySound(int mode, int soundresid, int playcount)
    {
        if (phone==null) return false;
        try
        {
            if (phone.mediaPlayer!=null)
            {
                try
                {
                    phone.mediaPlayer.stop();
                }
                catch (Throwable e)
                {}

                try
                {
                    phone.mediaPlayer.release();
                }
                catch (Throwable e)
                {}

                phone.mediaPlayer = null;
            }

            // MediaPlayer.create returns null when the resource cannot be loaded, and that leads
            // to false.
            phone.mediaPlayer = MediaPlayer.create(phone.getAppContext(),soundresid);
            if (phone.mediaPlayer!=null)
            {
                // Mode 1 plays on the music stream. Any playcount above 0 turns on looping, so the
                // sound repeats until stopped rather than a set number of times. Mode 0 stops and
                // releases the new player at once. Other modes create it without starting it.
                // Whenever a player was created, the result is true.
                if (mode==1)
                {
                    phone.mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                    if (playcount>0) phone.mediaPlayer.setLooping(true);
                    else phone.mediaPlayer.setLooping(false);
                    phone.mediaPlayer.start();
                }
                else if (mode == 0)
                {
                    phone.mediaPlayer.stop();
                    phone.mediaPlayer.release();
                }
                return true;
            }
        }
        catch (Throwable e)
        {
            phone.engine.logException(3,"API_PlaySound", e );
        }
        return false;
    }

    // Passes -1 and null after the tone.
    public boolean PlayTone(int tone)
    {
        if (phone==null) return false;
        return phone.engine.playTone(tone,-1,null);
    }

    public String GetDiscReasonText(String notificationheader)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getDiscReasonText(notificationheader);
    }

    // The flag is passed unchanged to the engine's getRegFailReason.
    public String GetRegFailReason(boolean lineidortrunkid)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.getRegFailReason(lineidortrunkid);
    }

    public String GetLogPath()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getLogPath();
    }

    @Deprecated
    public boolean StartStack()
    {
        if (phone==null) return false;
        return phone.startStack();
    }

    // Uses getDeviceId(2); GetUDeviceID uses getDeviceId(1).
    public String GetDeviceID()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.getDeviceId(2);
    }
    public String GetUDeviceID()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.getDeviceId(1);
    }

    public void SaveSettings()
    {
        try
        {
            if (phone!=null) phone.saveSettings();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SaveSettings",e);
        }
    }

    // Both directory getters pass the engine path through SipEngine.normalizePath before returning
    // it.
    public String GetAltWorkdir()
    {
        if (phone==null || phone.engine==null) return "";
        return  SipEngine.normalizePath(phone.engine.altWorkdir);
    }
    public String GetWorkdir()
    {
        if (phone==null || phone.engine==null) return "";
        return  SipEngine.normalizePath(phone.engine.workdir);
    }
    public String GetBindir()
    {
        if (phone==null || phone.engine==null) return "";
        return  SipEngine.normalizePath("");
    }

    // Removes any video fragment, running the hangup and stop scripts, before restarting the
    // DialogState. The removal happens even when phone is null.
    public boolean ReStart()
    {
        RemoveVideo();

        if (phone==null) return false;
        return phone.restart();
    }

    public void NoUnregister()
    {
        if (phone==null) return;
        if (phone.engine!=null)
        {
            SystemClock.elapsedRealtime();
        }
    }

    // In video mode only the script hangup runs. Otherwise line -1 is hung up with the reason User
    // Hung Up.
    public boolean Hangup()
    {
        try
        {
            if (gdvideo!=null)
            {
                return VideoAPI("hangup");
            }

            if (phone==null) return false;
            return phone.hangup(-1,"User Hung Up");
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Hangup",e);
            return false;
        }
    }

    // Same as Hangup() but with a chosen line on the SIP path.
    public boolean Hangup(int accountnum)
    {
        try
        {
            if (gdvideo!=null)
            {
                return VideoAPI("hangup");
            }

            if (phone==null) return false;
            return phone.hangup(accountnum,"User Hung Up");
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Hangup",e);
            return false;
        }
    }

    // The custom reason is used only on the SIP path; the script hangup takes no argument.
    public boolean Hangup(int accountnum, String hangupreason)
    {
        try
        {
            if (gdvideo!=null)
            {
                return VideoAPI("hangup");
            }

            if (phone==null) return false;
            return phone.hangup(accountnum,hangupreason);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack Hangup",e);
            return false;
        }
    }

    // DialogState.setSdpField takes the mode before the field id.
    public boolean SetSDPField(int lineidortrunkid, String _sdpfieldid, int _mode)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setSdpField(lineidortrunkid,_mode,_sdpfieldid);
    }

    public String GetSDPField(int lineidortrunkid, String _sdpfieldid)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getSdpField(lineidortrunkid,_sdpfieldid);
    }

    // In video mode the header is also sent to the script, JSON-quoted. The SIP header is set
    // either way, and only its result is returned.
    public boolean SetSIPHeader(int lineidortrunkid, String _header)
    {
        if (gdvideo!=null)
        {
            VideoAPI("setsipheader",JSONObject.quote(_header));
        }

        if (phone==null || phone.engine==null) return false;
        return phone.setSipHeader(lineidortrunkid,_header);
    }

    public String GetSIPHeader(int lineidortrunkid, String _headername)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getSipHeader(lineidortrunkid,_headername);
    }

    public String GetSIPMessage(int lineidortrunkid, int _ismine, int _parseheaders)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getSipMessage(lineidortrunkid,_ismine,_parseheaders);
    }

    // The HTTP helpers need the engine and pass url and body to the DialogState methods of the
    // same name.
    public boolean HTTPPost(String url, String body)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.httpPost(url, body);
    }

    public String HTTPGet(String url)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.httpGet(url);
    }

    public boolean HTTPReqAsync(String url, String body)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.httpReqAsync(url, body);
    }

    public String HTTPReq(String url, String body)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.httpReq(url, body);
    }
    @Deprecated
    public boolean HTTPKeepAlive()
    {
        try
        {
            if (phone==null) return false;
            return phone.httpKeepAlive();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack HTTPKeepAlive",e);
            return false;
        }
    }

    // Uses getNotificationStrings(true), the same call as GetNotificationStrings.
    public String GetNotificationsSync()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getNotificationStrings(true);
    }

    // Builds a text status for a line. A fatal engine error comes first: it is shown and returned
    // as its text followed by the code in parentheses. Otherwise the line is resolved as in Mute,
    // the endpoint is fetched by getEndpoint with false, and its state is turned into text by
    // SipEngine.stateToString. step records how far the method got, for the exception log.
    public String GetStatus(int accountnum)
    {
        if (phone==null) return "Not Initialized";
        int step = 0;
        try
        {
            if (phone.engine==null) return "ERROR: not initialized";
            if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_GetStatus "+Integer.toString(accountnum));

            if (phone.engine.hasFatalError())
            {
                phone.engine.showMessage(2, phone.engine.fatalErrorText+" ("+Integer.toString(phone.engine.fatalErrorCode)+")");
                return phone.engine.fatalErrorText+" ("+Integer.toString(phone.engine.fatalErrorCode)+")";
            }

            // Example: accountnum 0 with activeLine 2 becomes 2. With no active line, 0 stays 0
            // and is passed to getEndpoint as it is.
            if (accountnum<1 && accountnum!=-2)
            {
                step = 1;
                if (phone.activeLine>0) accountnum = phone.activeLine;
            }

            step = 3;
            CallManager calls = phone.callManager;
            if (calls==null)
            {
                if (phone.engine.logLevel >= 8) phone.putToLog(8,"EVENT,apicall API_GetStatus retB for line "+Integer.toString(accountnum)+" is: Init");
                // No CallManager yet reads as Init and no matching endpoint as Unknown; exceptions
                // also return Unknown.
                return "Init";
            }
            SipEndpoint ep = calls.getEndpoint(accountnum,false);
            if (ep==null)
            {
                step = 4;
                if (phone.engine.logLevel >= 8) phone.putToLog(8,"EVENT,apicall API_GetStatus retC for line "+Integer.toString(accountnum)+" is: Unknown");
                return "Unknown";
            }

            step = 5;
            String status = SipEngine.stateToString(ep.state);
            if (phone.engine.logLevel >= 8) phone.putToLog(8,"EVENT,apicall API_GetStatus retE for line "+Integer.toString(accountnum)+" is: "+status);
            return status;
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_GetStatus "+Integer.toString(step),e);
            return "Unknown";
        }
    }
    // Delegates entirely to DialogState.getStatus, including the encryption flag.
    public String GetStatus(int accountnum, int _isencrypted)
    {
        if (phone==null) return "Not Initialized";
        return phone.getStatus(accountnum,_isencrypted);
    }

    // Numeric form of GetStatus: the raw endpoint state. Every failure gives 0: a fatal engine
    // error, a missing CallManager or endpoint, or an exception.
    public int GetStatusId(int accountnum)
    {
        if (phone==null) return 0;
        int step = 0;
        try
        {
            if (phone.engine==null) return 0;
            if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_GetStatus");

            if (phone.engine.hasFatalError())
            {
                phone.engine.showMessage(2, phone.engine.fatalErrorText+" ("+Integer.toString(phone.engine.fatalErrorCode)+")");
                return 0;
            }

            step = 1;
            if (accountnum<1 && accountnum!=-2 && phone.activeLine>0) accountnum = phone.activeLine;

            step = 3;
            if (phone.callManager==null) return 0;
            SipEndpoint ep = phone.callManager.getEndpoint(accountnum,false);
            if (ep==null) return 0;

            step = 5;
            return ep.state;
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_GetStatusId "+Integer.toString(step),e);
        }
        return 0;
    }

    // The fourth AsyncTaskThread argument is 0 when savestatus is true and 1 when false. The third
    // is -1 here, where Stop() passes 0.
    public boolean Stop(boolean savestatus)
    {
        try
        {
            PreStop();
            if (phone!=null  && phone.engine!=null) new AsyncTaskThread(GetCommonObjIfExists(), 10, -1, !savestatus ? 1:0, this);
            else return false;
            return true;
        }
        catch (Throwable e)
        {

        }
        return false;
    }

    // Only WaitUntilFinished=true goes through the asynchronous task; otherwise stopStack runs on
    // the calling thread. A positive WaitMilisec waits up to that long for the stop.
    public boolean Stop(boolean savestatus, boolean WaitUntilFinished, int WaitMilisec)
    {
        try
        {
            PreStop();
            if (phone!=null) {
                if (phone.engine!=null) {
                    // Both paths get -1 and the same savestatus value: 0 to save, 1 not to.
                    if (WaitUntilFinished) new AsyncTaskThread(GetCommonObjIfExists(), 10, -1, !savestatus ? 1:0, this);
                    else phone.engine.apiStop(this, -1, !savestatus ? 1:0);
                    // Video processes are stopped on both paths right after the stop begins,
                    // before any wait.
                    phone.engine.stopVideoProcesses();
                    // Without a positive WaitMilisec the method returns right away.
                    if (WaitMilisec>0) if (phone!=null) phone.waitFor(WaitMilisec);
                    return true;
                }
            }
        }
        catch (Throwable e)
        {

        }
        return false;
    }

    // Sets the static fullStopRequested before PreStop. Internal_OnStop later checks it to clear
    // push notifications, and the next constructor resets it. The asynchronous task gets 10, 1 and
    // -1.
    public boolean FullStop()
    {
        try
        {
            SipEngine.fullStopRequested = true;
            PreStop();
            if (phone!=null && phone.engine!=null) new AsyncTaskThread(GetCommonObjIfExists(), 10, 1, -1, this);
            else return false;
            return true;
        }
        catch (Throwable e)
        {

        }
        return false;
    }

    // Clears each static only if it still refers to this object, so a newer instance created
    // meanwhile keeps its slot. The video is removed, and after FullStop push notifications are
    // set with account 0, empty strings and 9. All errors are swallowed.
    public void Internal_OnStop()
    {
        try
        {
            if (this==gsipstackinstance) gsipstackinstance = null;
            if (this==anygsipstackinstance) anygsipstackinstance = null;
            Internal_RemoveVideo();
            if (phone!=null && SipEngine.fullStopRequested) phone.setPushNotifications(0,"","","", 9);
        }
        catch (Throwable e)
        {
        }
    }

    // First step of every stop and exit path. Emptying gsipstackinstance means GetObj and
    // SGetWebPhoneObj no longer return this object.
    private void PreStop()
    {
        try
        {
            if (gsipstackinstance==this) gsipstackinstance = null;
            if (phone!=null)
            {
                // Raises the static DialogState.stopFlag to at least 1; a higher value already set
                // is kept.
                if (DialogState.stopFlag < 1) DialogState.stopFlag = 1;
                //stop thread ASAP
                if (phone.engine!=null)
                {
                    // From here on IsTerminated returns true, since it tests terminating.
                    phone.engine.stopRequested = true;
                    phone.engine.terminating = true;
                }
                phone.mightStop();
            }
        }
        catch (Throwable e)
        {
        }
    }

    // Creates the task with code 12 and a final 0. Its result is false in every case; ExitEx
    // passes 1 and reports true once the task is created.
    public boolean Exit()
    {
        try
        {
            PreStop();
            if (phone!=null && phone.engine!=null) new AsyncTaskThread(GetCommonObjIfExists(), 12, this, 0);
        }
        catch (Throwable e)
        {
        }
        return false;
    }

    public boolean ExitEx()
    {
        try
        {
            PreStop();
            if (phone!=null && phone.engine!=null) {
                new AsyncTaskThread(GetCommonObjIfExists(), 12, this, 1);
                return true;
            }
        }
        catch (Throwable e)
        {
        }
        return false;
    }

    // Uses output direction 0. DialogState.setAudioDevice takes the direction before the device
    // name.
    public boolean SetAudioDevice(int lineidortrunkid, String audiodevice)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setAudioDevice(lineidortrunkid,0,audiodevice);
    }

    // Same as the two-argument form with a caller-chosen direction.
    public boolean SetAudioDevice(int lineidortrunkid, String audiodevice, int _outdir)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setAudioDevice(lineidortrunkid,_outdir,audiodevice);
    }

    public String GetAudioDevice(int lineidortrunkid)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getAudioDevice(lineidortrunkid);
    }

    public String GetAudioDeviceList(int lineidortrunkid)
    {
        return "";
    }

    // Transfers with an empty target; the no-argument form also uses line -1.
    public boolean Transfer(int accountnum)
    {
        if (phone==null) return false;
        return phone.transfer(accountnum,-2,"");
    }

    public boolean Transfer()
    {
        if (phone==null) return false;
        return phone.transfer(-1,-2,"");
    }

    // Uses account type 0; the deprecated overload lets the caller choose it.
    public String GetCallerID(int accountnum)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getCallerId(accountnum,0);
    }

    @Deprecated
    public String GetCallerID(int accountnum, int accounttype)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getCallerId(accountnum,accounttype);
    }

    public String GetMAC()
    {
        if (phone!=null && phone.engine!=null) phone.getMac();
        return "";
    }

    // Logs the call at level 5 or above and returns the engine's getAddress(0); an empty string
    // when not initialized or on error.
    public String GetAddress()
    {
        try
        {
            if (phone!=null && phone.engine!=null)
            {
                if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_GetAddress");
                return phone.engine.getAddress(0);
            }
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"ERROR,API_GetAddress", e);
        }
        return "";
    }

    // Unknown when there is no DialogState; the engine is not required.
    public String GetVersion()
    {
        if (phone!=null) return phone.getVersion();
        return "Unknown";
    }

    // Returns the engine's whitelist field as stored; the setter goes through DialogState.
    public String GetWhitelist()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.whitelist;
    }

    public boolean SetWhitelist(String number_list_with_commas)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setWhitelist(number_list_with_commas);

    }

    public String GetBlacklist()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.blacklist;
    }

    public boolean SetBlacklist(String number_list_with_commas)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setBlacklist(number_list_with_commas);
    }

    public boolean AddToWhitelist(String sipuri)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.addToWhitelist(sipuri);
    }

    public boolean AddToBlacklist(String sipuri)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.addToBlacklist(sipuri);
    }

    // Besides logging at the given level, marks user activity on the engine.
    public boolean AddLog(int _level, String text)
    {
        if (phone==null || phone.engine==null) return false;
        phone.putToLog(_level, text);
        phone.engine.userActivity = true;
        SystemClock.elapsedRealtime();
        return true;
    }

    // Same as AddLog with level 2.
    public boolean AddLog(String text)
    {
        if (phone==null || phone.engine==null) return false;
        phone.putToLog(2, text);
        phone.engine.userActivity = true;
        SystemClock.elapsedRealtime();
        return true;
    }

    public String GetLineDetails(int channel)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getLineDetails(channel);
    }

    public String GetLineParameter(int channel, String name)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getLineParameter(channel,name);
    }

    // Empty when presence is disabled, even if a status is stored.
    public String GetPresenceStatus()
    {
        if (phone==null || phone.engine==null || !phone.engine.isPresenceEnabled()) return "";
        return phone.engine.presenceStatus;
    }

    public boolean SetPresenceStatus(String text)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setPresenceStatus(text);
    }

    // Reads the engine parameter named pstxt_ plus the type; for example, away reads pstxt_away.
    public String GetProfileStatusText(String presencetype)
    {
        if (phone==null || phone.engine==null) return "";
        return  phone.engine.getParameter("pstxt_"+presencetype,"",true);
    }

    public boolean SetSpeakerMode(boolean onoff)
    {
        try
        {
            if (phone==null || phone.engine==null) return false;
            return phone.setSpeakerMode(onoff);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SetSpeakerMode", e);
        }

        return false;
    }

    // Null when not initialized; parsing is done by the engine.
    public SIPNotification ParseNotification(String _notification)
    {
        if (phone==null || phone.engine==null) return null;
        return phone.engine.parseNotification(_notification);
    }

    // Takes the pending notification text with getNotificationStrings(false) and has the engine
    // parse it. The engine is checked again between the two steps.
    public SIPNotification GetNotification()
    {
        if (phone==null || phone.engine==null) return null;
        String notification = phone.getNotificationStrings(false);
        if (phone.engine==null) return null;
        return phone.engine.parseNotification(notification);
    }

    // GetNotifications, PollNotificationStrings and Poll all return DialogState.getNotifications.
    public String GetNotifications()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getNotifications();
    }

    public String GetNotificationStrings()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getNotificationStrings(true);
    }

    public String PollNotificationStrings()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getNotifications();
    }

    // IsRegistered and Registered run the same engine check.
    public boolean IsRegistered()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.engine.isRegistered();
    }
    public boolean IsSpeaking()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.engine.isSpeaking();
    }

    // The two-argument form passes tone -1; both pass null as the last argument.
    public boolean ED137PTT(int pttflag, int direction, int tone)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.ed137Ptt(pttflag, direction, tone,null);
    }
    public boolean ED137PTT(int pttflag, int direction)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.ed137Ptt(pttflag, direction, -1,null);
    }

    public boolean Unsubscribe()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.unsubscribe();
    }

    // No engine check here, only the DialogState one.
    public boolean RegisterEx(String trunkidorleaveempty)
    {
        if (phone==null) return false;
        return phone.registerEx(trunkidorleaveempty);
    }
    public boolean Registered()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.engine.isRegistered();
    }

    @Deprecated
    public boolean SendSIP(String sippacket)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.sendSipMessage(-1,sippacket,"","","");
    }

    // With video, the script result is mapped to 1 or 0; -1 means not initialized.
    public int IsMuted(int accountnum)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("ismuted")?1:0;
        }

        if (phone==null) return -1;
        return phone.isMuted(accountnum,false);
    }

    // 0 when there is no DialogState or CallManager, or on error.
    public int IsInCall()
    {
        try
        {
            if (phone==null || phone.callManager==null) return 0;
            return phone.isInCall();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack IsInCall",e);
            return 0;
        }
    }
    public boolean HasCallInSpeaking() {
        try
        {
            if (phone==null || phone.callManager==null) return false;
            return phone.callManager.hasCallInSpeaking();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack HasCallInSpeaking",e);
            return false;
        }
    }
    public boolean HasCallInProgress() {
        try
        {
            if (phone==null || phone.callManager==null) return false;
            return phone.callManager.hasCallInProgress();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack HasCallInProgress",e);
            return false;
        }
    }
    public String GetIncomingDisplay(int accountnum) {
        try
        {
            if (phone==null) return "";
            return phone.getIncomingDisplay(accountnum);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack GetIncomingDisplay",e);
            return "";
        }
    }

    // With video, the script result is mapped to 1 or 0; -1 means not initialized.
    public int IsOnHold(int accountnum)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("isonhold")?1:0;
        }

        if (phone==null) return -1;
        return phone.isOnHold(accountnum,false);
    }

    // Passes false as the resolve flag; the six-argument overloads let the caller choose it.
    public String GetAccountRegStateString(String fromnumber_uri, String login_server_port, String proxy, String trunkid)
    {
        if (phone==null) return "SIP stack not initialized";
        return phone.getAccountRegStateString(fromnumber_uri,login_server_port,proxy,trunkid, false);
    }
    public int GetAccountRegState(String fromnumber_uri, String login_server_port, String proxy, String trunkid)
    {
        if (phone==null) return -1;
        return phone.getAccountRegState(fromnumber_uri,login_server_port,proxy,trunkid, false);
    }

    public int ShouldReset()
    {
        try
        {
            if (phone==null) return 0;
            return phone.shouldReset();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack ShouldReset",e);
            return 0;
        }
    }

    // Defaults to true when not initialized or on error.
    public boolean NeedRatingRequest()
    {
        try
        {
            if (phone==null) return true;
            return phone.needRatingRequest();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack NeedRatingRequest",e);
            return true;
        }
    }

    public boolean Test()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.test();
    }

    public String TestEcho(String param)
    {
        if (phone==null || phone.engine==null) return "Not started";
        return phone.testEcho(param);
    }

    // Direction 0 at line -2.
    @Deprecated
    public boolean SetVolumeIn(int level)
    {
        if (phone==null) return false;
        return phone.setVolume(0,level,-2);
    }

    // Direction 1 at line -2; in video mode the level goes to the script as 1,level instead.
    @Deprecated
    public boolean SetVolumeOut(int level)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("dtmf","1,"+Integer.toString(level));
        }

        if (phone==null) return false;
        return phone.setVolume(1,level,-2);
    }

    // In video mode only direction 1 goes to the script, as 1,level, so level 70 gives 1,70. Other
    // directions always go to DialogState with line -2.
    public boolean SetVolume(int direction, int level)
    {
        if (gdvideo!=null && direction==1)
        {
            return VideoAPI("dtmf","1,"+Integer.toString(level));
        }

        if (phone==null) return false;
        return phone.setVolume(direction,level,-2);
    }

    public boolean SetVolume(int direction, int level, int lineid)
    {
        if (gdvideo!=null && direction==1)
        {
            return VideoAPI("dtmf","1,"+Integer.toString(level));
        }

        if (phone==null) return false;
        return phone.setVolume(direction,level,lineid);
    }

    // Line -2; -1 when not initialized.
    public int GetVolume(int direction)
    {
        if (phone==null) return -1;
        return phone.getVolume(direction,-2);
    }

    public int GetVolume(int direction, int lineid)
    {
        if (phone==null) return -1;
        return phone.getVolume(direction,lineid);
    }

    public boolean NumExists()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.numExists();
    }

    // Reduces the engine push state to four values: 0 stays 0, 23 becomes 3, 12 or 13 become 2,
    // and anything else becomes 1. Example: state 13 returns 2. Not initialized and errors also
    // give 1.
    public int GetPushNotifications()
    {
        try
        {
            if (phone==null || phone.engine==null) return 1;
            int ret = phone.engine.getPushNotificationState(true);
            if (phone.engine.logLevel >= 5) phone.engine.log(5, "apireq2 "+SipEngine.pushStateToString(ret), false);
            if (ret==0) return 0;
            else if (ret==23) return 3;
            else if (ret==12 || ret==13) return 2;
            else return 1;
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2, "SIPStack API_GetPushNotifications", e);
            return 1;
        }
    }
    // Returns the raw engine state unchanged, with -1 when not initialized or on error.
    public int GetPushNotificationsEx(boolean calculate)
    {
        try
        {
            if (phone==null || phone.engine==null) return -1;
            int ret = phone.engine.getPushNotificationState(calculate);
            if (phone.engine.logLevel >= 5) phone.engine.log(5, "apireq1 "+(calculate ? "true": "false")+" "+SipEngine.pushStateToString(ret), false);
            return ret;
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2, "SIPStack API_GetPushNotificationsEx", e);
            return -1;
        }
    }

    // Uses 6 as the last argument. The five-argument form lets the caller choose it, and
    // Internal_OnStop passes 9.
    public boolean SetPushNotifications(int account, String notID, String lang,String ph)
    {
        try
        {
            if (phone==null) return false;
            return phone.setPushNotifications(account,notID,lang,ph, 6);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SetPushNotifications",e);
            return false;
        }
    }

    public boolean SetPushNotifications(int account, String notID, String lang,String ph, int numintdot)
    {
        try
        {
            if (phone==null) return false;
            return phone.setPushNotifications(account,notID,lang,ph, numintdot);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SetPushNotifications",e);
            return false;
        }
    }

    public boolean ServerIsMizu()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.engine.isMizuServer("","");
    }

    // Resolves the line as in Mute. If that line has no endpoint, it falls back to endpoint -1
    // before giving up. The answer comes from the endpoint's isMizuPeer.
    public boolean PeerIsMizu(int lineidortrunkid)
    {
        if (phone==null || phone.engine==null) return false;
        try
        {
            if (phone.callManager==null) return false;
            if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_PeerIsMizu "+Integer.toString(lineidortrunkid));

            int line = lineidortrunkid;
            if (phone.activeLine>0 && lineidortrunkid<1 && lineidortrunkid!=-2) line = phone.activeLine;

            SipEndpoint ep = phone.callManager.getEndpoint(line,false);
            if (ep==null)
            {
                if (phone.engine.logLevel >= 4) phone.putToLog(4,"WARNING,No such line "+Integer.toString(lineidortrunkid)+". checking the default");
                ep = phone.callManager.getEndpoint(-1,false);
                if (ep==null) {
                    if (phone.engine.logLevel >= 2) phone.putToLog(2,"WARNING,No such line "+Integer.toString(lineidortrunkid));
                    return false;
                }
            }
            return ep.isMizuPeer();
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_PeerIsMizu",e);
        }
        return false;
    }

    // Acts only on an incoming call: user activity is marked and call message 45 is sent for the
    // resolved line. Otherwise the error is logged and false returned.
    public boolean HandleCall(int lineidortrunkid)
    {
        if (phone==null) return false;
        try
        {
            if (phone.engine!=null && phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_HandleCall "+Integer.toString(lineidortrunkid));

            int line = lineidortrunkid;
            if (lineidortrunkid<1 && lineidortrunkid!=-2 && phone.activeLine>0) line = phone.activeLine;

            CallManager calls = phone.callManager;
            if (calls!=null)
            {
                phone.engine.userActivity = true;
                if (calls.hasIncomingCall())
                {
                    if (phone.callManager!=null) phone.callManager.sendCallMessage(45,null,line,"","");
                    return true;
                }
                phone.putToLog(3,"ERROR,No incoming call in progress on API_HandleCall");
            }
            return false;
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_HandleCall",e);
            return false;
        }
    }

    // Video mode sends the line number to the script instead of DialogState.setLine.
    public boolean SetLine(int lineidortrunkid)
    {
        try
        {
            if (gdvideo!=null)
            {
                return VideoAPI("setline",Integer.toString(lineidortrunkid));
            }

            if (phone==null) return false;
            return phone.setLine(lineidortrunkid);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SetLine",e);
            return false;
        }
    }

    // Video mode sends the JSON-quoted URI or trunk id to the script instead.
    public boolean SetLineEx(String fromnumber_uri_or_trunkid)
    {
        try
        {
            if (gdvideo!=null)
            {
                return VideoAPI("setline",JSONObject.quote(fromnumber_uri_or_trunkid));
            }

            if (phone==null) return false;
            return phone.setLineEx(fromnumber_uri_or_trunkid);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SetLineEx",e);
            return false;
        }
    }

    public int GetLine()
    {
        if (phone==null || phone.engine==null) return -1;
        return phone.getLine();
    }

    // 1 when not initialized or on error.
    public int GetNetworkSpeed()
    {
        try
        {
            if (phone==null || phone.engine==null) return 1;
            return phone.engine.getNetworkSpeed();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack IsOnline",e);
            return 1;
        }
    }

    public int IsEncrypted()
    {
        if (phone==null || phone.engine==null) return -1;
        return phone.isEncrypted();
    }

    public boolean IsIncomingVideo()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.hasIncomingVideo();
    }

    // True unless the engine exists and is neither terminating nor terminated; an exception also
    // gives true.
    public boolean IsTerminated()
    {
        try
        {
            if (phone!=null && phone.engine!=null && !phone.engine.terminating && !phone.engine.terminated) return false;
        }
        catch (Throwable e)
        {
        }
        return true;
    }

    public boolean NATKeepAlive(String hostip)
    {
        if (phone==null) return false;
        return phone.natKeepAlive(hostip);
    }

    public boolean IsIdle()
    {
        try
        {
            if (phone==null || phone.engine==null) return false;
            return phone.engine.isIdle();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack IsIdle",e);
            return false;
        }
    }

    // Calls the engine's setIdle with 10, the force flag and true.
    public boolean SetIdle(boolean _force)
    {
        try
        {
            if (phone==null || phone.engine==null) return false;
            return phone.engine.setIdle(10,_force,true);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack SetIdle",e);
            return false;
        }
    }

    // Engine parameter lookup with an empty default.
    public String GetParameter(String paramname)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.getParameter(paramname,"",true);
    }

    // In video mode the text also goes to the script, unquoted. The SIP result is the one
    // returned.
    public boolean SetParameters(String txtlicensekeys)
    {
        if (gdvideo!=null)
        {
            VideoAPI("setparameters",txtlicensekeys);
        }

        if (phone==null || phone.engine==null) return false;
        return phone.setParameters(txtlicensekeys);
    }

    public String GetGlobalStatus()
    {
        if (phone==null) return "SIP stack not initialized";
        return phone.getGlobalStatus();
    }

    public String GetLastCallDetails()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getLastCallDetails();
    }

    public String GetConfigHash()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getConfigHash();
    }

    // The resolve flag is passed through to DialogState.getAccountRegState.
    public int GetAccountRegState(String fromnumber_uri, String login_server_port, String proxy, String trunkid, boolean resolve, boolean isdefault)
    {
        if (phone==null) return -1;
        return phone.getAccountRegState(fromnumber_uri,login_server_port,proxy,trunkid, resolve);
    }

    public String GetAccountRegStateString(String fromnumber_uri, String login_server_port, String proxy, String trunkid, boolean resolve, boolean isdefault)
    {
        if (phone==null) return "SIP stack not initialized";
        return phone.getAccountRegStateString(fromnumber_uri,login_server_port,proxy,trunkid, resolve);
    }

    // Stores the context on the engine, replacing any earlier one.
    public boolean SetSSLContext(SSLContext ssl_context)
    {
        try
        {
            if (phone==null) return false;
            if (phone.engine==null) return false;
            phone.engine.sslContext = ssl_context;
            return true;
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack API_SetSSLContext",e);
        }
        return false;
    }

    public int GetLineStatus(int lineidortrunkid)
    {
        if (phone==null || phone.engine==null) return -1;
        return phone.getLineStatus(lineidortrunkid);
    }

    public String GetLineStatusText(int lineidortrunkid)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getLineStatusText(lineidortrunkid);
    }

    // Account type 2 and no default account when the line has none.
    public String GetAccountForLine(int lineidortrunkid)
    {
        if (phone==null) return "";
        return phone.getAccountForLine(lineidortrunkid,2,false);
    }

    public String GetAccountForLine(int lineidortrunkid, boolean default_if_not_found, int accountype)
    {
        if (phone==null) return "";
        return phone.getAccountForLine(lineidortrunkid,accountype,default_if_not_found);
    }

    public String GetAccountForLine(int lineidortrunkid, boolean default_if_not_found)
    {
        if (phone==null) return "";
        return phone.getAccountForLine(lineidortrunkid,2,default_if_not_found);
    }

    public String GetAccountForLine(int lineidortrunkid, int accountype)
    {
        if (phone==null) return "";
        return phone.getAccountForLine(lineidortrunkid,accountype,false);
    }

    // The GetMainAccount forms default to account type 2; only the type-only form and
    // GetMainAccount() ask for the default when none is found.
    public String GetMainAccount(boolean default_if_not_found, int accountype)
    {
        if (phone==null) return "";
        return phone.getMainAccount(accountype,default_if_not_found);
    }

    public String GetMainAccount(boolean default_if_not_found)
    {
        if (phone==null) return "";
        return phone.getMainAccount(2,default_if_not_found);
    }

    public String GetMainAccount(int accountype)
    {
        if (phone==null) return "";
        return phone.getMainAccount(accountype,true);
    }

    public boolean SetMainAccount(String inparam)
    {
        if (phone==null) return false;
        return phone.setMainAccount(inparam);
    }

    // The text form has no video branch; the typed forms below also send the setting to the
    // script.
    public boolean SetParameter(String key, String value)
    {
        if (phone==null) return false;
        return phone.setParameter(key,value);
    }
    // Converts the value to decimal text. In video mode it is also sent to the script with the key
    // JSON-quoted (key codec and 5 give "codec",5), and that result is ignored.
    public boolean SetParameter(String key, int value)
    {
        if (gdvideo!=null)
        {
            VideoAPI("setparameter",JSONObject.quote(key)+","+value);
        }

        if (phone==null) return false;
        return phone.setParameter(key,Integer.toString(value));
    }
    public boolean SetParameter(String key, long value)
    {
        if (gdvideo!=null)
        {
            VideoAPI("setparameter",JSONObject.quote(key)+","+value);
        }

        if (phone==null) return false;
        return phone.setParameter(key,Long.toString(value));
    }
    public boolean SetParameter(String key, boolean value)
    {
        if (gdvideo!=null)
        {
            VideoAPI("setparameter",JSONObject.quote(key)+","+(value ? "true" : "false"));
        }

        if (phone==null) return false;
        return phone.setParameter(key,(value ? "true" : "false"));
    }

    // The typed overloads all convert to text, with booleans as true or false, and need the
    // engine.
    public boolean SetLineParameter(int channel, String name, long value, int accounttype)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setLineParameter(channel,name, Long.toString(value),accounttype);
    }
    public boolean SetLineParameter(int channel, String name, String value, int accounttype)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setLineParameter(channel,name,value,accounttype);
    }
    public boolean SetLineParameter(int channel, String name, int value, int accounttype)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setLineParameter(channel,name, Integer.toString(value),accounttype);
    }
    public boolean SetLineParameter(int channel, String name, boolean value,  int accounttype)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.setLineParameter(channel,name,value ? "true" : "false",accounttype);
    }

    public boolean SendUSSD(int accountnum, String phonenumber, String ussdCode)
    {
        if (phone==null) return false;
        return phone.sendUssd(accountnum,phonenumber,ussdCode);
    }

    // In video mode the DTMF text is also sent to the script, but the SIP info is sent and
    // returned as well. Dtmf returns only the script result.
    public boolean Info(int accountnum, String dtmfchars)
    {
        if (gdvideo!=null)
        {
            VideoAPI("dtmf",JSONObject.quote(dtmfchars));
        }

        if (phone==null) return false;
        return phone.info(accountnum,dtmfchars);
    }

    // In video mode only the script receives the JSON-quoted digits.
    public boolean Dtmf(int accountnum, String dtmfchars)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("dtmf",JSONObject.quote(dtmfchars));
        }

        if (phone==null) return false;
        return phone.dtmf(accountnum,dtmfchars);
    }

    public boolean RTPHeaderExtension(int _eptype,  int _ifexists, String _uri)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.rtpHeaderExtension(_eptype, _ifexists,_uri);
    }
    // A zero value with _ifexists 0 is sent as an empty string; any other case as decimal text, so
    // 5 gives 5.
    public boolean RTPHeaderExtension(int _eptype, int _ifexists,  int _value)
    {
        if (phone==null || phone.engine==null) return false;
        if (_ifexists==0 && _value==0) return phone.rtpHeaderExtension(_eptype, _ifexists,"");
        return phone.rtpHeaderExtension(_eptype, _ifexists,Integer.toString(_value));
    }

    // Without a fragment, the SIP video path's ffmpeg reads the file or stream (a camera device through v4l2).
    public boolean SetVideoDevice(String StreamUriorFilename)
    {
        // Without a fragment, an engine and a non-null name are needed; with a fragment those
        // checks are skipped.
        if (gdvideo==null && (phone==null || phone.engine==null || StreamUriorFilename==null)) return false;
        // Stored trimmed; " cam.mp4 " is kept as cam.mp4.
        if (gdvideo==null) { phone.engine.videoDevice = StreamUriorFilename.trim(); return true; }

        // With a fragment, the JSON-quoted name is sent after a leading 3.
        return VideoAPI("setdevice","3,"+JSONObject.quote(StreamUriorFilename));
    }

    public boolean SetVideoDisplaySize(int calllineorid, int width, int height)
    {
        if (gdvideo==null) return false;

        return VideoAPI("setvideodisplaysize",Integer.toString(calllineorid)+","+Integer.toString(width)+","+Integer.toString(height));
    }

    public boolean MuteVideo(int calllineorid, int mute, int direction)
    {
        if (gdvideo==null) return false;

        return VideoAPI("mutevideo",Integer.toString(calllineorid)+","+Integer.toString(mute));
    }

    public int CanShowLicKeyUserInputEx()
    {
        if (phone==null || phone.engine==null) return -1;
        return phone.canShowLicKeyUserInput();
    }

    public boolean CheckBLF(String list)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.checkBlf(list);
    }

    // Account type 2, empty filter, no details, and semicolon as separator.
    public String ListAccounts()
    {
        if (phone==null) return "";
        return phone.listAccounts(2,"",false,";");
    }

    public String ListAccounts(int accounttype, String filter, boolean details, String separator)
    {
        if (phone==null) return "";
        return phone.listAccounts(accounttype,filter,details,separator);
    }

    public String GetMainAccount()
    {
        if (phone==null) return "";
        return phone.getMainAccount(2,true);
    }

    public boolean SetAccount(String acc)
    {
        if (phone==null) return false;
        return phone.setAccount(acc);
    }

    public boolean AddAccount(String acc)
    {
        if (phone==null) return false;
        return phone.addAccount(acc);
    }

    public boolean DelAccount(String acc)
    {
        if (phone==null) return false;
        return phone.delAccount(acc,true);
    }

    public boolean DelAccount(String acc, boolean save)
    {
        if (phone==null) return false;
        return phone.delAccount(acc,save);
    }

    public String GetAccount(String key)
    {
        if (phone==null) return "";
        return phone.getAccount(key,false);
    }

    public String GetAccount(String key, boolean default_if_not_found)
    {
        if (phone==null) return "";
        return phone.getAccount(key,default_if_not_found);
    }

    // 0 when there is no CallManager or on error.
    public int GetCurrentConnectedCallCount()
    {
        try
        {
            if (phone==null || phone.callManager==null) return 0;
            return phone.callManager.getConnectedCallCount();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack GetCurrentConnectedCallCount",e);
        }
        return 0;
    }

    // Video mode also sends delsettings with 1, as DelSettings() does; the SIP settings are
    // cleared either way.
    public void ClearSettings()
    {
        if (gdvideo!=null)
        {
            VideoAPI("delsettings",Integer.toString(1));
        }

        if (phone==null) return;
        phone.clearSettings();
    }

    // In video mode the mode is sent to the script as well as used by DialogState.delSettings.
    public boolean DelSettings(int mode)
    {
        if (gdvideo!=null)
        {
            VideoAPI("delsettings",Integer.toString(mode));
        }

        if (phone==null) return false;
        return phone.delSettings(mode);
    }

    public boolean DelSettings()
    {
        if (gdvideo!=null)
        {
            VideoAPI("delsettings",Integer.toString(1));
        }

        if (phone==null) return false;
        return phone.clearSettings();
    }

    // Channel -1 in the no-argument form.
    public String RTPStat()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.rtpStat(-1);
    }

    public String RTPStat(int channel)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.rtpStat(channel);
    }

    public boolean CapabilityRequest()
    {
        if (phone==null) return false;
        return phone.capabilityRequest("","");
    }

    public boolean CapabilityRequest(String trunkid, String address)
    {
        if (phone==null) return false;
        return phone.capabilityRequest(trunkid,address);
    }

    // The no-argument form calls vad(true); the channel form asks for one line.
    public String VAD()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.vad(true);
    }

    public String VAD(int ch)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.vadForLine(ch);
    }

    // Channel -1 in the no-argument form.
    public boolean CheckVoicemail()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.checkVoicemail(-1);
    }

    public boolean CheckVoicemail(int channel)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.checkVoicemail(channel);
    }

    // Undoes StopRing: clears the ring block, requests ringing and enables it again.
    public boolean StartRing(int lineid)
    {
        if (phone==null) return false;
        if (phone.engine==null) return false;

        phone.engine.ringBlockedUntil = 0;
        phone.engine.ringRequested=1;
        phone.engine.ringDisabled = false;

        return true;
    }

    // Blocks ringing for 6000 ms on the elapsed-realtime clock; at 100000 ms the block lasts until
    // 106000. StartRing sets it back to 0. Stop reason 254 is recorded unless a reason is already
    // set.
    public boolean StopRing(int lineid)
    {
        if (phone==null || phone.engine==null) return false;

        if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,API_StopRing");

        phone.engine.ringRequested=0;
        phone.engine.ringDisabled = true;
        if (phone.engine.ringStopReason < 1) phone.engine.ringStopReason = 254;
        phone.engine.ringBlockedUntil = SystemClock.elapsedRealtime()+6000;

        return true;
    }

    // Passes true as the second flag by default.
    public boolean PlayFile(String file_to_play)
    {
        if (phone==null) return false;
        return  phone.playFile(file_to_play,true);
    }
    public boolean PlayFile(String file_to_play, boolean iftone)
    {
        if (phone==null) return false;
        return  phone.playFile(file_to_play,iftone);
    }

    public boolean StreamSoundBuff(int mode, int lineid, byte[] buffer, int length)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.streamSoundBuff(mode,lineid,buffer,length);
    }

    // Reads the whole stream on the calling thread in chunks of up to 599000 bytes and hands each
    // non-empty chunk to DialogState.streamSoundBuff. The stream is not closed here, so the caller
    // keeps ownership. Streaming requires a licence value of 1 or more.
    public boolean StreamSoundStream(int mode, int lineid, InputStream stream)
    {
        if (phone==null || phone.engine==null) return false;
        int step = 1;
        try
        {
            if (SipEngine.streamingLicensed < 1)
            {
                phone.engine.showMessage(2, "ERROR, streaming "+phone.engine.streamingInfo);
                return false;
            }
            if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT, API_StreamSoundStream start: "+Integer.toString(mode)+" line: "+Integer.toString(lineid));

            // step names the stage reached, for the exception log.
            step = 111;
            byte[] buffer = new byte[599000];
            step = 2;
            int read = stream.read(buffer);
            int failedreads = 0;
            int total = 0;
            boolean ret = false;
            // Ends at the end of the stream (-1) or after 11 reads of 0 bytes in a row; any
            // non-empty read resets the count.
            while (read != -1)
            {
                if (read < 1)
                {
                    if (++failedreads > 10)
                    {
                        step = 302;
                        if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT, too many failed read");
                        break;
                    }
                }
                else
                {
                    step = 303;
                    boolean sent = phone.streamSoundBuff(mode,lineid,buffer,read);
                    // total counts every byte read, whether or not the chunk was accepted.
                    total += read;
                    // The result turns true once any chunk is accepted and never goes back to
                    // false.
                    if (sent && !ret) ret = sent;
                    failedreads = 0;
                }
                step = 6;
                read = stream.read(buffer);
            }

            step = 8;
            if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT, API_StreamSoundStream finished with: "+(ret ? "true" : "false")+" readed: "+Integer.toString(total));
            return ret;
        }
        catch (Throwable e)
        {
            if (phone.engine!=null) phone.engine.logException(3,"API_StreamSoundStream ("+Integer.toString(step)+")",e);
        }
        return false;
    }

    public boolean Unregister(String fromnumber_uri,String trunk_id, boolean dummy)
    {
        return false;
    }

    // teams true maps to account type 1 and false to 0; the overload without a type passes -1.
    public boolean AddAccount(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat, boolean teams)
    {
        if (phone==null) return false;
        return phone.addAccountDetails(phonenumber,password,domain,domain2,proxy,proxy2,id,nat,(teams ? 1:0));
    }
    public boolean AddAccount(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat, int accounttype)
    {
        if (phone==null) return false;
        return phone.addAccountDetails(phonenumber,password,domain,domain2,proxy,proxy2,id,nat,accounttype);
    }
    public boolean AddAccount(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat)
    {
        if (phone==null) return false;
        return phone.addAccountDetails(phonenumber,password,domain,domain2,proxy,proxy2,id,nat,-1);
    }

    // Same type mapping as AddAccount: teams true gives 1, false gives 0, and the short form gives
    // -1.
    public boolean SetAccount(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat, boolean teams)
    {
        if (phone==null) return false;
        return phone.setAccountDetails(phonenumber,password,domain,domain2,proxy,proxy2,id,nat,(teams ? 1:0));
    }
    public boolean SetAccount(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat, int accounttype)
    {
        if (phone==null) return false;
        return phone.setAccountDetails(phonenumber,password,domain,domain2,proxy,proxy2,id,nat,accounttype);
    }
    public boolean SetAccount(String phonenumber, String password, String domain, String domain2, String proxy, String proxy2, int id, long nat)
    {
        if (phone==null) return false;
        return phone.setAccountDetails(phonenumber,password,domain,domain2,proxy,proxy2,id,nat,-1);
    }

    public boolean SetCredentialsMD5(String server, String username, String md5, String realm)
    {
        if (phone==null) return false;
        return phone.setCredentialsMd5(server,username,md5,realm);
    }

    public String GetLastRecSIPMessage(String sipmsgid)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getLastRecSipMessage(sipmsgid);
    }

    // Returns the engine field as stored, with no copy or parsing.
    public String GetLastRecInvite()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.lastInvite;
    }

    public String GetLastRecFileName()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.lastRecFileName;
    }

    public String GetLastSentInvite()
    {
        if (phone==null || phone.engine==null) return "";
        return phone.engine.lastSentInvite;
    }

    // -1 when not initialized, -3 when the engine has no hidden endpoint, otherwise that
    // endpoint's counter.
    public int HiddenLine()
    {
        if (phone!=null && phone.engine!=null)
        {
            SipEndpoint ep = phone.engine.hiddenEndpoint;
            if (ep==null) return -3;
            return ep.counter;
        }
        return -1;
    }

    public boolean RecFiles_Upload()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.uploadRecFiles();
    }
    public boolean RecFiles_Del()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.deleteRecFiles();
    }
    public boolean RecFiles_Clear()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.clearRecFiles();
    }

    public byte[] GetMedia()
    {
        if (phone==null || phone.engine==null) return null;
        return phone.getMedia(0);
    }

    public byte[] GetMedia(int line)
    {
        if (phone==null || phone.engine==null) return null;
        return phone.getMedia(line);
    }

    // Adds a listener to the engine list. The first listener also creates the list and changes the
    // notification settings: mode 1 becomes 2, a negative static format becomes 2, and with no
    // type override the type becomes 4. Type 4 empties and drops any text buffer and builder.
    public boolean SetNotificationListener(/* in */ SIPNotificationListener listener)
    {
        if (phone==null || phone.engine==null) return false;

        int stage = 3;
        try
        {
            if (phone.engine.notificationListeners==null)
            {
                stage = 4;
                phone.engine.notificationListeners = new ArrayList<SIPNotificationListener>();

                int step = 42;
                try
                {
                    if (phone.engine.notificationMode==1) phone.engine.notificationMode=2;
                    if (SipEngine.notificationFormat<0) SipEngine.notificationFormat=2;
                    if (phone.engine.notificationTypeOverride<0) phone.engine.notificationType = 4;

                    step = 43;
                    if (phone.engine.notificationType==4)
                    {
                        step = 44;
                        if (phone.engine.notificationBuffer!=null)
                        {
                            step = 45;
                            phone.engine.notificationBuffer.setLength(0);
                            phone.engine.notificationBuffer = null;
                        }

                        if (phone.engine.notificationBuilder!=null)
                        {
                            step = 46;
                            phone.engine.notificationBuilder.setLength(0);
                            phone.engine.notificationBuilder = null;
                        }
                    }
                }
                catch (Throwable e)
                {
                    // An error in the settings switch is logged, but the listener is still added.
                    stage = step;
                    phone.engine.logException(1,"API_SetNotificationListener "+Integer.toString(step),e);
                }
            }

            stage = 5;
            // Later calls only append. Adding the same listener twice registers it twice, because
            // ArrayList keeps duplicates.
            phone.engine.notificationListeners.add(listener);

            return  true;
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_SetNotificationListener "+Integer.toString(stage),e);
        }

        return  false;
    }

    // In video mode the script accept runs and the SIP accept runs too; true if either succeeds.
    // DialogState.accept gets -1, 0, -2 and -2 after the line.
    public boolean Accept(int callorlineid)
    {
        boolean videoret = false;
        if (gdvideo!=null)
        {
            videoret = VideoAPI("accept");
        }

        if (phone==null) return false;
        boolean ret = phone.accept(callorlineid,-1,0,-2,-2);
        return videoret || ret;
    }
    // Carries out the accept here instead of through DialogState.accept: ring handling, a
    // fatal-error check, and an incoming-call check before call message 10 or 22 is sent. The
    // video accept still runs first, and its result is ORed in.
    public boolean AcceptStrict(int callorlineid)
    {
        boolean videoret = false;
        if (gdvideo!=null)
        {
            videoret = VideoAPI("accept");
        }

        if (phone==null) return false;
        boolean ret = false;
        try
        {
            if (phone.engine!=null)
            {
                if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_AcceptStrict "+Integer.toString(callorlineid));

                // Line -2 disables ringing, with stop reason 353 unless a reason is already set.
                if (callorlineid==-2)
                {
                    phone.engine.ringDisabled = true;
                    if (phone.engine.ringStopReason<1) phone.engine.ringStopReason = 353;
                }

                if (phone.engine.hasFatalError())
                {
                    phone.engine.showMessage(2, phone.engine.fatalErrorText+" ("+Integer.toString(phone.engine.fatalErrorCode)+")");
                }
                else if (phone.callManager!=null)
                {
                    phone.engine.userActivity = true;

                    // A default line (below 1) while an accept is already under way counts as
                    // success, without sending again.
                    if (callorlineid<1 && phone.isAcceptInProgress())
                    {
                        ret = true;
                    }
                    else if (!phone.callManager.hasIncomingCall())
                    {
                        phone.putToLog(1,"ERROR,No incoming call in progress");
                    }
                    else
                    {
                        // incomingCallTime is cleared before the message is sent.
                        phone.engine.incomingCallTime = 0;

                        // Resolves the line as in Mute; -2 sends message 10 and other lines
                        // message 22.
                        if (callorlineid<1 && callorlineid!=-2 && phone.activeLine>0) callorlineid = phone.activeLine;

                        if (callorlineid==-2)
                        {
                            if (phone.callManager!=null) phone.callManager.sendCallMessage(10,null,callorlineid,"","");
                        }
                        else
                        {
                            if (phone.callManager!=null) phone.callManager.sendCallMessage(22,null,callorlineid,"","");
                        }
                        phone.putToLog(1,"EVENT,Accepted");
                        ret = true;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_AcceptStrict",e);
            ret = false;
        }
        return videoret || ret;
    }

    // Tries three ways in order, each only if the earlier ones gave false. First a script accept
    // on an existing fragment. Then a new VideoCall to the remote address of the incoming video
    // endpoint. Last a plain SIP accept of line -1.
    public boolean AcceptVideo(int androidfrgmentlayoutresod, FragmentActivity act)
    {
        boolean ret = false;
        if (phone==null || phone.engine==null) return ret;

        if (gdvideo!=null)
        {
            ret = VideoAPI("accept");
        }

        if (!ret && phone.callManager!=null && phone.hasIncomingVideo())
        {
            SipEndpoint ep = phone.callManager.getIncomingVideoEndpoint();
            // With no endpoint, or one without an address, dest stays empty and no VideoCall is
            // tried.
            String dest = ep!=null ? ep.getRemoteAddress(true) : "";
            if (dest.length()>0) ret = VideoCall(dest,androidfrgmentlayoutresod,act);
        }

        if (!ret) return phone.accept(-1,-1,0,-2,-2);
        return ret;
    }

    @Deprecated
    public boolean AddVideo(int calllineorid, int androidfrgmentlayoutresod, int mode)
    {
        if (phone==null) return false;
        SipEngine.getInstance().log(2, "ERROR, use the API VideoCall!", false);
        return false;
    }

    // Video and SIP rejects both run; true if either succeeds.
    public boolean Reject(int callorlineid)
    {
        boolean videoret = false;
        if (gdvideo!=null)
        {
            videoret = VideoAPI("reject");
        }

        if (phone==null) return false;
        boolean ret = phone.reject(callorlineid);
        return videoret || ret;
    }

    // The reason is used only by the SIP reject; the script reject takes no argument.
    public boolean RejectEx(int callorlineid, String reason)
    {
        boolean videoret = false;
        if (gdvideo!=null)
        {
            videoret = VideoAPI("reject");
        }

        if (phone==null) return false;
        boolean ret = phone.rejectEx(callorlineid,reason);
        return videoret || ret;
    }

    // True for any engine speakerMode above 1.
    public boolean IsLoudspeaker()
    {
        if (phone==null || phone.engine==null) return false;
        return phone.engine.speakerMode>1;
    }

    public boolean IsOnline()
    {
        try
        {
            if (phone==null || phone.engine==null) return false;
            return phone.engine.isOnline(false);
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack IsOnline",e);
            return true;
        }
    }

    private String GetVideoRTPAddrForPlayback()
    {
        if (phone==null) return "";
        return phone.getVideoRtpAddrForPlayback();
    }

    // In video mode accounttype is the second script value; on the SIP path it is the mode
    // argument of DialogState.mute.
    public boolean MuteEx(int lineorcallcount, boolean flag, int accounttype)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("mute",(flag ? "true":"false")+","+Integer.toString(accounttype));
        }

        if (phone==null) return false;
        return phone.mute(lineorcallcount,accounttype,flag);
    }

    // Video mode sends the JSON-quoted number to the script instead.
    public boolean Forward(int lineid, String number)
    {
        if (gdvideo!=null)
        {
            return VideoAPI("forward",JSONObject.quote(number));
        }

        if (phone==null) return false;
        return phone.forward(lineid,number);
    }

    public boolean CheckPresence(String number)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.checkPresence(number);
    }

    // Line -1 and account type 0.
    public String GetCallerID()
    {
        if (phone!=null && phone.engine!=null) return phone.getCallerId(-1,0);
        return "";
    }

    public String GetMySIPURI(boolean full)
    {
        if (phone==null || phone.engine==null) return "";
        return phone.getMySipUri(full);
    }

    public boolean SaveFile(String filename, String content)
    {
        if (phone==null || phone.engine==null) return false;
        return phone.saveFile(filename,content);
    }

    // Writes the text through the engine's writeFile with false as the last argument; a result
    // above 0 counts as success.
    public boolean SaveFileRaw(String filename, String content)
    {
        if (phone==null || phone.engine==null) return false;
        try
        {
            // An empty name falls back to wpextern.dat.
            if (filename.length() < 1) filename = "wpextern.dat";
            // relative names go into the working directory
            String path = phone.engine.workdir.length() > 0 && filename.indexOf(phone.engine.workdir) < 0
                    && (phone.engine.rootPath.length() < 1 || filename.charAt(0) != phone.engine.rootPath.charAt(0)) ? phone.engine.workdir + filename : filename;
            // Example: workdir /data/w/, rootPath / and name a.txt give /data/w/a.txt. The name
            // /sdcard/a.txt starts with the root character and is used as it is, as is any name
            // that already contains the workdir.
            if (phone.engine.writeFile(content, path, false) > 0) return true;
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_SaveFileRaw",e);
        }
        return false;
    }

    public boolean ShouldResetBeforeCall()
    {
        try
        {
            if (phone==null) return true;
            return phone.shouldResetBeforeCall();
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack ShouldResetBeforeCall",e);
            return false;
        }
    }

    // Creates the engine when a DialogState exists without one, recording the calling thread. With
    // no DialogState it returns SipEngine.getInstance() and creates nothing here.
    public SipEngine GetCommonObj()
    {
        if (phone!=null)
        {
            if (phone.engine!=null) return phone.engine;
            phone.engine = SipEngine.create(context, this);
            phone.engine.apiThreadId = Thread.currentThread().getId();
            return phone.engine;
        }
        return SipEngine.getInstance();
    }

    // Never creates anything. The stop and exit methods pass its result to AsyncTaskThread.
    public SipEngine GetCommonObjIfExists()
    {
        if (phone!=null && phone.engine!=null) return phone.engine;
        return null;
    }

    public DialogState GetPhone()
    {
        return phone;
    }

    // Clears the video fields only when the given fragment is the current one, so a callback from
    // an older fragment leaves a newer one attached.
    public void OnVideoRemoved(VideoFragment fr) {
        if (fr==gdvideo)
        {
            gdvideo = null;
            videofragmentResId = 0;
            videofragmentactivity = null;
        }
    }

    // Starts a video call by adding a VideoFragment to the given container. The fragment gets the
    // destination as its destination argument and this SipStack as sipStack. Returns true once the
    // transaction is committed; the call itself is left to the fragment.
    @SuppressLint("NewApi")
    public boolean VideoCall(String dest_user_at_domain, int androidfrgmentlayoutresod, FragmentActivity act)
    {
        try
        {
            if (phone==null || phone.engine==null) return false;
            // A private SIP server needs SipEngine.rtcServer to be set.
            if (SipEngine.rtcServer.length()<1 && phone.engine.isPrivateServer())
            {
                SipEngine.getInstance().log( 2, "ERROR, local RTC server is required if SIP server is private", false);
                return false;
            }
            if (dest_user_at_domain==null || dest_user_at_domain.trim().length()<1)
            {
                SipEngine.getInstance().log( 2, "ERROR, API_VideoCall invalid destination number", false);
                return false;
            }
            // Internal_RemoveVideo removes only a fragment with an id of 1 or more.
            if (androidfrgmentlayoutresod<1)
            {
                SipEngine.getInstance().log( 2, "ERROR, API_VideoCall invalid <FrameLayout> resource ID: "+Integer.toString(androidfrgmentlayoutresod), false);
                return false;
            }
            // The trimmed destination is the one the fragment receives.
            dest_user_at_domain = dest_user_at_domain.trim();

            if (!cameraccesschecked && SipEngine.videoEnabled > 0)
            {
                try {
                    cameraccesschecked = true;
                    // Runtime permission checks need API level 23, where
                    // Context.checkSelfPermission was added.
                    if (context != null && SipEngine.sdkVersion >= 23) {
                        // Missing permissions are requested with request code 93, asking only for
                        // those missing: both, camera only or audio only. The fragment is still
                        // created without waiting for the answer.
                        if (PackageManager.PERMISSION_GRANTED != context.checkSelfPermission(Manifest.permission.CAMERA) || (PackageManager.PERMISSION_GRANTED != context.checkSelfPermission(Manifest.permission.RECORD_AUDIO))) {
                            SipEngine.getInstance().showMessage(2, "No permission for video recording!");
                            String[] perms;
                            if (PackageManager.PERMISSION_GRANTED != context.checkSelfPermission(Manifest.permission.CAMERA) && (PackageManager.PERMISSION_GRANTED != context.checkSelfPermission(Manifest.permission.RECORD_AUDIO))) {
                                perms = new String[]{
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.RECORD_AUDIO
                                };
                            } else if (PackageManager.PERMISSION_GRANTED != context.checkSelfPermission(Manifest.permission.CAMERA)) {
                                perms = new String[]{
                                        Manifest.permission.CAMERA,
                                };
                            } else {
                                perms = new String[]{
                                        Manifest.permission.RECORD_AUDIO,
                                };
                            }
                            ActivityCompat.requestPermissions(act, perms, 93);
                        }
                    }
                } catch (Throwable e) {
                    phone.engine.logException(3, "OnPermissionRequestForVidseo ", e);
                }
            }

            VideoFragment vidfr = new VideoFragment();

            Bundle b = new Bundle();
            b.putString ( "destination", dest_user_at_domain);
            vidfr.setArguments(b);

            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state.
            FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
            ft.add(androidfrgmentlayoutresod, vidfr);
            ft.commitAllowingStateLoss();

            // The fragment and its container are kept so VideoAPI can reach it and
            // Internal_RemoveVideo can remove it later.
            vidfr.sipStack = this;
            videofragmentResId = androidfrgmentlayoutresod;
            videofragmentactivity = act;
            gdvideo = vidfr;

            return true;
        }
        catch (Throwable e)
        {
            SipEngine.getInstance().logException(2, "API_VideoCall", e);
        }

        return false;
    }

    private boolean StopVideo(/* in */ int calllineorid, int reason)
    {
        return RemoveVideo();
    }

    public boolean RemoveVideo()
    {
        return Internal_RemoveVideo();
    }

    // Ends the video call in the script with hangup then stop, removes the fragment found by its
    // container id, and clears the three video fields. Returns true only when a fragment was
    // removed. On every other path, errors included, the fields are still cleared, so video
    // routing stops.
    private boolean Internal_RemoveVideo()
    {
        try
        {
            if (gdvideo!=null && videofragmentResId>=1 && videofragmentactivity!=null)
            {
                // Script failures are logged but do not stop the fragment from being removed.
                try
                {
                    VideoAPI("hangup");
                    VideoAPI("stop");
                }
                catch (Throwable e)
                {
                    SipEngine.getInstance().logException(2, "StopVideoInner", e);
                }

                FragmentTransaction ft = videofragmentactivity.getSupportFragmentManager().beginTransaction();
                ft.remove(videofragmentactivity.getSupportFragmentManager().findFragmentById(videofragmentResId));
                ft.commitAllowingStateLoss();

                gdvideo = null;
                videofragmentResId = 0;
                videofragmentactivity = null;

                return  true;
            }
            else
            {
                gdvideo = null;
                videofragmentResId = 0;
                videofragmentactivity = null;
            }
        }
        catch (Throwable e)
        {
            SipEngine.getInstance().logException(2, "StopVideo",e);

            gdvideo = null;
            videofragmentResId = 0;
            videofragmentactivity = null;
        }

        return false;
    }

    // True only when video support is 3 to 6, the engine video mode is 4 to 6, and there is
    // incoming video.
    private boolean VideoDisplayAccept()
    {
        if (phone==null) return false;

        try
        {
            if (phone.engine==null || phone.callManager==null) return  false;
            if (!(SipEngine.videoSupport>2 && SipEngine.videoSupport<7)) return false;
            if (!(phone.engine.videoMode>3 && phone.engine.videoMode<7)) return false;
            if (phone.hasIncomingVideo()) return true;
        }
        catch (Throwable e)
        {
            phone.engine.logException(4,"API_VideoDisplayAccept", e);
        }

        return false;
    }

    // Uses the script accept when a fragment exists, otherwise DialogState.acceptVideo.
    @Deprecated
    private void VideoAccept( /* in */ int calllineorid, int elemid, /* in */ boolean isrestart)
    {
        if (phone==null) return;

        if (gdvideo!=null)
        {
            VideoAPI("accept");
        }
        else
        {
            phone.acceptVideo();
        }
    }

    // Passes an outgoing video packet to a call endpoint. The engine's active endpoint is used
    // unless a positive accountnum names a different one or its state is 15 or more; in that case
    // findEndpoint(accountnum, 1, null) is tried.
    private boolean SendVideoRTP(int accountnum, byte[] datapacket, int mediatype)
    {
        try
        {
            if (phone!=null && phone.engine!=null && phone.callManager!=null)
            {
                SipEndpoint ep = phone.engine.activeEndpoint;

                if (ep!=null && accountnum>0 && ep.counter!=accountnum) ep = null;
                if (ep!=null && ep.state >= 15) ep = null;
                if (ep==null)
                {
                    // A found endpoint becomes the active one only when none is set, it has video
                    // streams, and its state is 7 to 14.
                    ep = phone.callManager.findEndpoint(accountnum,1,null);
                    if (ep==null) {
                        // Losing the endpoint turns videoRtpSending off and videoRtpLogPending on.
                        // The next successful send then logs once at level 5 instead of on every
                        // packet.
                        if (phone.videoRtpSending) {
                            phone.videoRtpSending=false;
                            phone.videoRtpLogPending=true;
                            if (phone.engine.logLevel >= 7) phone.putToLog(7,"WARNING,apicall API_SendVideoRTP "+ Integer.toString(mediatype)+" but no ep");
                        }
                        return false;
                    }
                    else if (phone.engine.activeEndpoint==null && ep.getVideoStreamCount()>0 && ep.state < 15 && ep.state >= 7) phone.engine.activeEndpoint = ep;
                }

                if (phone.videoRtpLogPending)
                {
                    phone.videoRtpLogPending = false;
                    phone.videoRtpSending = true;
                    phone.putToLog(5,"EVENT,apicall API_SendVideoRTP "+Integer.toString(mediatype));
                }

                // The packet is passed with the engine RTP timestamp and the fixed value 55555 as
                // first argument.
                ep.receiveVideoRtp(55555,mediatype,phone.engine.getRtpTimestamp(), datapacket);
                return true;
            }
        }
        catch (Throwable e)
        {
            phone.engine.logException(4,"API_SendVideoRTP", e);
        }

        return false;
    }

    // Starts at 126. That is replaced by the engine H.264 payload when videoCodecLevel is above 1,
    // or the H.263 payload otherwise, and finally by the first endpoint's video payload when that
    // is positive. Example: codec level 2, h264Payload 99 and an endpoint payload of 0 return 99.
    private int VideoGetPayload()
    {
        int ret = 126;
        if (phone==null) return ret;
        try
        {
            if (phone.engine==null) return ret;
            if (phone.engine.videoCodecLevel>1) ret = phone.engine.h264Payload; else ret = phone.engine.h263Payload;
            if (phone.callManager!=null)
            {
                SipEndpoint ep = phone.callManager.findEndpoint(-1,0,null);
                if (ep!=null)
                {
                    int videopayload_ = ep.getVideoPayload();
                    if (videopayload_>0) ret = videopayload_;
                    if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_VideoGetPayload ret "+Integer.toString(ret));
                }
                else
                {
                    if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_VideoGetPayload no ep ret "+Integer.toString(ret));
                }
            }
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_VideoGetPayload",e);
        }
        return ret;
    }
    // Same order as VideoGetPayload but by name: H263, then H264 for codec level above 1, then the
    // name of the endpoint's video payload if non-empty. Returns an empty string without a
    // DialogState but H263 without an engine.
    private String VideoGetCodec()
    {
        String ret = "H263";
        if (phone==null) return "";
        try
        {
            if (phone.engine==null) return ret;
            if (phone.engine.videoCodecLevel>1) ret = "H264";
            if (phone.callManager!=null )
            {
                SipEndpoint ep = phone.callManager.findEndpoint(-1,0,null);
                if (ep!=null)
                {
                    String vcodec = phone.engine.getCodecName(ep.getVideoPayload(), 0);
                    if (vcodec.length()>0) ret = vcodec;
                    if (phone.engine.logLevel >= 5) phone.putToLog(5,"EVENT,apicall API_VideoGetCodec ret "+ret);
                }
                else
                {
                    if (phone.engine.logLevel >= 5) phone.putToLog(5,"WARNING,apicall API_VideoGetCodec no ep ret "+ret);
                }
            }
        }
        catch (Throwable e)
        {
            phone.engine.logException(1,"API_VideoGetCodec",e);
        }
        return ret;
    }
    private int VideoGetQuality()
    {
        return 0;
    }
    private String VideoGetCointainer()
    {
        if (phone==null) return "";
        return  phone.getVideoContainer();
    }

    // The overloads fill defaults: mode 2, an empty file name and line -2, with 4 as the first
    // argument in the forms without accountnum.
    public boolean VoiceRecord(int accountnum, int _mode, String _filename)
    {
        if (phone ==null) return false;
        return phone.voiceRecord(accountnum, _mode,_filename,-2);
    }

    public boolean VoiceRecord(int accountnum, int _mode, String _filename, int lineid)
    {
        if (phone ==null) return false;
        return phone.voiceRecord(accountnum, _mode,_filename,lineid);
    }

    public boolean VoiceRecord(int accountnum, int _mode)
    {
        if (phone ==null) return false;
        return phone.voiceRecord(accountnum, _mode,"",-2);
    }

    public boolean VoiceRecord(int accountnum)
    {
        if (phone ==null) return false;
        return phone.voiceRecord(accountnum, 2,"",-2);
    }

    public boolean VoiceRecord(String _filename)
    {
        if (phone ==null) return false;
        return phone.voiceRecord(4, 2,_filename,-2);
    }

    public boolean VoiceRecord()
    {
        if (phone ==null) return false;
        return phone.voiceRecord(4, 2,"",-2);
    }

    // Script call with an empty argument list.
    private boolean VideoAPI(String functionname)
    {
        return VideoAPI(functionname,"");
    }

    // The parameter is inserted unquoted, so a caller quotes its text (JSONObject.quote) to keep
    // the script call valid.
    private boolean VideoAPI(String functionname, String parameter)
    {
        try
        {
            if (gdvideo==null) return false;

            // Example: Mute(1, true, 2) builds the parameter true,2, so the call string ends in
            // mute(true,2). The script's result is returned, and false when there is no fragment
            // or it throws.
            String command_ = "webphone_api."+functionname+"("+parameter+")";
            return gdvideo.runScript(command_);
        }
        catch (Throwable e)
        {
            SipEngine.getInstance().logException(2, "VideoAPI", e);
        }
        return false;
    }

    // Reused by GetLogs across calls to build the returned text.
    private StringBuilder retlogs = null;
    // Created on the first GetGUtilityObj call and then reused.
    private GUtility gutility = null;
    public GUtility GetGUtilityObj()
    {
        if (gutility!=null) return gutility;
        return gutility = new GUtility();
    }
    // Drains the engine's apiLogs list into one string, each entry followed by a newline; entries
    // a and b give a, newline, b, newline. Empty when the log mode is below 1 or the list is
    // missing or empty.
    public String GetLogs()
    {
        try
        {
            if (phone==null || phone.engine==null || phone.engine.apiLogMode<1) return "";

            if (phone.engine.apiLogs==null) return "";
            if (phone.engine.apiLogs.size() > 0){
                if (retlogs==null) retlogs = new StringBuilder();
                retlogs.setLength(0);
                // Copying and clearing share one lock on the list, so no code holding that lock
                // can add an entry between the copy and the clear.
                synchronized (phone.engine.apiLogs) {
                    for (int i = 0; i < phone.engine.apiLogs.size(); i++) {
                        retlogs.append(phone.engine.apiLogs.get(i));
                        retlogs.append('\n');
                    }
                    phone.engine.apiLogs.clear();
                }

                return retlogs.toString();
            }
        }
        catch (Throwable e)
        {
            PutToDebugLogException(2,"SIPStack GetLogs",e);
        }
        return "";
    }

    // Same result as GetNotifications.
    @Deprecated
    public String Poll() {
        if (phone==null || phone.engine==null) return "";
        return phone.getNotifications();
    }
}
