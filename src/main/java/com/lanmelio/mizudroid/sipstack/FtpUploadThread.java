/*
 * Uploads one local file to an FTP URL on its own thread, then reports the result through engine
 * events and logs, and either deletes the local file or leaves it queued for another try. Each
 * constructor records the file and options; the work happens in run once the thread is started.
 * run fills a URL template with the file name and other placeholder tokens, then copies the file
 * to the connection's output stream in 2048-byte chunks. The engine's pendingUploads string is
 * shared state: a comma-separated list of name,path pairs. Constructors add a pair when
 * pendingUploadMode is above zero, a successful run removes it, and a failed run adds it back,
 * each time updating storage.lastModified.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class FtpUploadThread extends Thread {
    public SipEngine engine = null;
    public String filePath = "";
    public String fileName = "";
    /**
     * Upload mode; run replaces a value below 1 with engine.ftpUploadMode, then with
     * engine.defaultUploadMode, and only mode 2 lets a primary upload delete its local file
     * afterwards.
     */
    public int mode = 3;
    /**
     * Primary uploads may fall back to engine.primaryUploadUrl, choose the primary credential when
     * the URL is built from the server address, and are the only ones whose local file can be
     * deleted.
     */
    public boolean primary = false;
    /**
     * Explicit target URL template; when empty, run falls back to the configured URLs.
     */
    public String targetUrl = "";
    public String callId = "";
    public String userName = "";
    public String callerId = "";
    public String calledId = "";
    /**
     * Chooses the last field of the event strings: "USER" when true, "AUTO" when false.
     */
    public boolean manual = false;
    /**
     * When true, this constructor does not queue the file, and a failed run does not queue it
     * again either.
     */
    public boolean keepFile = false;

    /**
     * Queues the name and path exactly as given, without normalizing the name, and only when
     * keepFile is false.
     */
    public FtpUploadThread(String _filepath, String _filename, SipEngine _engine, int _mode, boolean _manual, boolean _keepfile) {
        try {
            setName("FTPUp7");
            primary =true;
            manual = _manual;
            keepFile = _keepfile;
            engine = _engine;
            filePath = _filepath;
            fileName = _filename;
            mode = _mode;
            engine.ftpActivityTime = SystemClock.elapsedRealtime();
            if (engine.pendingUploadMode>0) {
                if (!keepFile) {
                    engine.pendingUploads += (fileName + "," + filePath + ",");
                    engine.storage.lastModified=SystemClock.elapsedRealtime();
                }
            }
        }
        catch (Throwable e)
        {
            engine.logException(2,"FTPUpload ctor",e);
        }
    }

    /**
     * Keeps call details for the CALLID, USER, CALLER and CALLED tokens. Before queuing, the name
     * is normalized from the given name, or from the path when the name is empty.
     */
    public FtpUploadThread(String _filepath, String _filename, SipEngine _engine, int _mode, String _callid, String _userName, String _callerid, String _calledid)
    {
        try {
            setName("FTPUp4");
            primary = true;
            engine = _engine;
            filePath=_filepath;
            fileName=_filename;
            mode=_mode;
            engine.ftpActivityTime = SystemClock.elapsedRealtime();
            callId=_callid;
            userName=_userName;
            callerId=_callerid;
            calledId=_calledid;
            if (engine.pendingUploadMode>0) {
                if (fileName.length()<1) {
                    fileName = SipEngine.normalizeFileName(SipEngine.fileNameFromPath(filePath));
                } else fileName= SipEngine.normalizeFileName(SipEngine.fileNameFromPath(fileName));
                engine.pendingUploads += (fileName + "," + filePath + ",");
                engine.storage.lastModified=SystemClock.elapsedRealtime();
            }
        }
        catch (Throwable e)
        {
            engine.logException(2,"FTPUpload ctor",e);
        }
    }

    /**
     * Non-primary upload of a file always named "contacts.txt" to the given URL template. The
     * normalized name is queued with the path.
     */
    public FtpUploadThread(String _targetUrl, String _filepath, SipEngine _engine)
    {
        try {
            setName("FTPUp2");
            primary = false;
            targetUrl = _targetUrl;
            engine = _engine;
            filePath = _filepath;
            fileName = "contacts.txt";
            engine.ftpActivityTime = SystemClock.elapsedRealtime();
            if (engine.pendingUploadMode>0) {
                if (fileName.length()<1) {
                    fileName = SipEngine.normalizeFileName(SipEngine.fileNameFromPath(filePath));
                } else fileName= SipEngine.normalizeFileName(SipEngine.fileNameFromPath(fileName));
                engine.pendingUploads += (fileName + "," + filePath + ",");
                engine.storage.lastModified=SystemClock.elapsedRealtime();
            }
        }
        catch (Throwable e2)
        {
            engine.logException(2,"FTPUpload ctor2",e2);
        }
    }

    /**
     * Manual, non-primary upload with no explicit URL, so run uses engine.uploadUrl or the built
     * server URL.
     */
    public FtpUploadThread(SipEngine _engine, String _filepath, String _filename) {
        try {
            setName("FTPUp27");
            manual = true;
            primary = false;
            targetUrl = "";
            engine = _engine;
            filePath = _filepath;
            fileName = _filename;
            engine.ftpActivityTime = SystemClock.elapsedRealtime();
            if (engine.pendingUploadMode>0) {
                if (fileName.length()<1) {
                    fileName = SipEngine.normalizeFileName(SipEngine.fileNameFromPath(filePath));
                } else fileName= SipEngine.normalizeFileName(SipEngine.fileNameFromPath(fileName));
                engine.pendingUploads += (fileName + "," + filePath + ",");
                engine.storage.lastModified=SystemClock.elapsedRealtime();
            }
        }
        catch (Throwable e2)
        {
            engine.logException(2,"FTPUpload ctor2",e2);
        }
    }

    @Override
    public final void run() {
        // Event strings carry this value for manual uploads.
        String agentName = "USER";
        // The call and option fields are read into locals once. After this, run rewrites only
        // filePath, fileName and mode in the object itself.
        String myrecurl=targetUrl;
        String mycallid=callId;
        String myusrname=userName;
        String mycallerid=callerId;
        String mycalledid=calledId;
        boolean isprimary=primary;
        boolean ismanual=manual;
        int ll=engine.eventLogLevel;
        boolean upload_ok=false;
        StringBuilder strbuf = new StringBuilder();
        String targetfile = "";
        String shownTarget = "";
        OutputStream os = null;
        BufferedInputStream is = null;
        int size = 0;
        int step = 0; //progress marker reported in the error log

        try {
            engine.registerThread("FTPUpload");
            // With no path, the name is used as the path. With neither, run returns at once, with
            // no event and no delete or queue step.
            if (filePath.length() < 1) filePath = fileName;
            if (filePath.length() < 1) return;
            engine.checkpoint("ftp9");
            engine.ftpActivityTime = SipEngine.nowMillis();
            step = 3;
            try {
                // URL choice order: explicit targetUrl, then primaryUploadUrl for primary uploads
                // only, then engine.uploadUrl, then a URL built from the server address.
                if (mode < 1) mode = engine.ftpUploadMode;
                if (mode < 1) mode = engine.defaultUploadMode;
                targetfile = myrecurl;
                if (targetfile.length() < 1 && isprimary) targetfile = engine.primaryUploadUrl;
                if (targetfile.length() < 1) targetfile = engine.uploadUrl;
                // shownTarget is the URL shown in status messages and logs; it is set here so the
                // catch blocks have a value even if URL building fails.
                shownTarget = targetfile;
                // The built URL ends in "/FILENAME", so the token step below puts the file name
                // there.
                if (targetfile.length() < 1 && engine.serverConfigLevel>=2 ) {
                    String cred;
                    if (isprimary) cred = engine.decrypt("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
                    else cred = engine.decrypt("encrypted__3__FiIQWVgCExRoAw8MVFYA");
                    targetfile = engine.decrypt("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + cred + "@" + engine.formatAddress(27, engine.serverAddress) + "/FILENAME";
                }
                // The upload name comes from fileName, or from filePath when fileName is empty. If
                // toUploadFileName returns an empty string, the last path element is used.
                if (fileName.length() > 0) fileName=SipEngine.toUploadFileName(fileName);
                else fileName=SipEngine.toUploadFileName(filePath);
                if (fileName.length() < 1) fileName=SipEngine.fileNameFromPath(filePath);

                step = 4;
                int tokenLength = 8;
                int i = targetfile.indexOf("FILENAME");
                if (i < 0) {
                    i = targetfile.indexOf("THEFILE");
                    tokenLength = 7;
                }
                if (i < 0) {
                    if (targetfile.length() > 0) targetfile += "/" + fileName;
                    else {
                        if (targetfile.length() < 1) {
                            targetfile = fileName;
                        }
                    }
                } else {
                    step = 5;
                    targetfile = targetfile.substring(0, i) + fileName + targetfile.substring(i + tokenLength);
                }
                // DATETIME and DATE_TIME are replaced before DATE and TIME. Otherwise DATE and
                // TIME would each replace part of them on their own.
                i = targetfile.indexOf("DATETIME");
                if (i >= 0) targetfile = engine.replaceText(targetfile, "DATETIME", SipEngine.dateTimeString(), true);
                i = targetfile.indexOf("DATE_TIME");
                if (i >= 0) targetfile = engine.replaceText(targetfile, "DATE_TIME", SipEngine.dateTimeString(), true);
                // DATE and TIME use GMT, in the yyyyMMdd and HHmmss formats.
                i = targetfile.indexOf("DATE");
                if (i >= 0)
                    targetfile = engine.replaceText(targetfile, "DATE", new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime()), true);
                i = targetfile.indexOf("TIME");
                if (i >= 0)
                    targetfile = engine.replaceText(targetfile, "TIME", new SimpleDateFormat("HHmmss").format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime()), true);
                i = targetfile.indexOf("SERVER");
                if (i >= 0) targetfile = engine.replaceText(targetfile, "SERVER", engine.getHost(engine.getStringSetting(5343)), true);
                // The shared counter goes up for every upload that reaches this point, whether or
                // not the URL contains COUNTER.
                SipEngine.uploadCounter++;
                // COUNTER is replaced in the URL, where the name already stands.
                i = targetfile.indexOf("COUNTER");
                if (i >= 0) targetfile = engine.replaceText(targetfile, "COUNTER", SipEngine.intToString(SipEngine.uploadCounter), true);
                // Each call token is replaced only when its value is non-empty; otherwise the
                // token text stays in the URL.
                if (mycallid.length() > 0 && targetfile.indexOf("CALLID") >= 0)
                    targetfile = engine.replaceText(targetfile, "CALLID", mycallid, true);
                if (myusrname.length() > 0 && targetfile.indexOf("USER") >= 0)
                    targetfile = engine.replaceText(targetfile, "USER", myusrname, true);
                if (mycallerid.length() > 0 && targetfile.indexOf("CALLER") >= 0)
                    targetfile = engine.replaceText(targetfile, "CALLER", mycallerid, true);
                if (mycalledid.length() > 0 && targetfile.indexOf("CALLED") >= 0)
                    targetfile = engine.replaceText(targetfile, "CALLED", mycalledid, true);

                // Appends the FTP typecode for binary (image) transfer unless "type=" appears
                // after the first character.
                i = targetfile.indexOf("type=");
                if (i < 1) targetfile += ";type=i";

                shownTarget=targetfile;
                if (shownTarget.indexOf('@')>0) {
                    shownTarget = shownTarget.substring(targetfile.indexOf('@')); //dont show account and password in logs
                }
                engine.log(ll, "EVENT, ftp upload to: " + shownTarget + " from file: " + filePath +" ("+fileName+")", false);
                step = 6;
                // Called with 40000 and the path before the file is opened; a failure to open it
                // goes to the inner catch as an exception event.
                engine.waitForFile(40000L, filePath);
                is = new BufferedInputStream(new FileInputStream(filePath));
                byte data[] = new byte[2048];
                int count;
                URLConnection con;
                step = 7;
                URL url = new URL(targetfile);
                step = 88;
                con = url.openConnection();
                if (con != null) {
                    step = 99;
                    engine.ftpActivityTime=SipEngine.nowMillis();
                    step = 99001;
                    // URLConnection timeouts are in milliseconds: 10 s to connect and 30 s for
                    // each read.
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(30000);
                    con.setAllowUserInteraction(false);
                    step = 99002;
                    os = con.getOutputStream();
                    if (os != null) {
                        step = 10;
                        engine.ftpActivityTime=SipEngine.nowMillis();
                        step = 11;
                        // read returns -1 only at end of file. For a 5000-byte file the chunks are
                        // 2048, 2048 and 904, so size ends at 5000. ftpActivityTime is refreshed
                        // after each chunk.
                        while ((count = is.read(data)) != -1) {
                            step = 111;
                            os.write(data, 0, count);
                            size += count;
                            step = 112;
                            engine.ftpActivityTime=SipEngine.nowMillis();
                            step = 113;
                        }
                        os.flush();
                        // The upload is complete only once the stream is closed and the server has
                        // confirmed it.
                        os.close();
                        step = 12;
                        // An empty source file is counted as a failure (event 225), so upload_ok
                        // stays false and the file is handled as a failed upload below.
                        if (size > 0) {
                            upload_ok = true;
                            // The path is removed before the name, so removing "name," cannot cut
                            // the end of the path entry. Example: "a.wav,/x/a.wav,b.wav,/x/b.wav,"
                            // becomes "b.wav,/x/b.wav,".
                            if (engine.pendingUploadMode>0 && engine.pendingUploads.length()>0) {
                                engine.pendingUploads=engine.pendingUploads.replace(filePath+",","");
                                engine.pendingUploads=engine.pendingUploads.replace(fileName+",","");
                                engine.pendingUploads=engine.pendingUploads.replace(filePath+",","");
                                engine.pendingUploads=engine.pendingUploads.replace(fileName+",","");
                                engine.storage.lastModified=SipEngine.nowMillis();
                            }
                            // Event strings have the form VREC,-1,status,2,target,text,agent,
                            // where status is 3 on success and 4 on every failure. Events 222 to
                            // 226 tell the failure cases apart.
                            strbuf.append("VREC,-1,3,2,").append(SipEngine.escapeField(shownTarget)).append(",uploaded ").append(SipEngine.intToString(size)).append(" bytes,").append(ismanual ? agentName : "AUTO");
                            engine.notifyEvent(224, strbuf.toString());
                            engine.log(ll, "EVENT, ftp upload finished successfully " + SipEngine.intToString(size) + " bytes for ftp upload to: " + shownTarget + " from xfile: " + filePath +" ("+fileName+")", false);
                        } else { //size of document < 1
                            upload_ok = false;
                            strbuf.append("VREC,-1,4,2,").append(SipEngine.escapeField(shownTarget)).append(",no upload data,").append(ismanual ? agentName : "AUTO");
                            engine.notifyEvent(225, strbuf.toString());
                            engine.log(ll, "WARNING, ftp upload error no data uploaded " + SipEngine.intToString(size) + " bytes for ftp upload to: " + shownTarget + " from xfile: " + filePath+" ("+fileName+")", false);
                        }
                    } else { //os==null
                        step = 99003;
                        upload_ok = false;
                        strbuf.append("VREC,-1,4,2,").append(shownTarget).append(",cannot open stream,").append(ismanual ? agentName : "AUTO");
                        engine.notifyEvent(223, strbuf.toString());
                        engine.log(2, "ERROR, cannot open ftp stream for  ftp upload to: " + shownTarget + " from file: " + filePath +" ("+fileName+")", false);
                    }
                } else { //con==null
                    step = 9;
                    upload_ok = false;
                    strbuf.append("VREC,-1,4,2,").append(SipEngine.escapeField(shownTarget)).append(",cannot open connection,").append(ismanual ? agentName : "AUTO");
                    engine.notifyEvent(222, strbuf.toString());
                    engine.log(2, "ERROR, cannot open ftp connection for  ftp upload to: " + shownTarget + " from file: " + filePath+" ("+fileName+")", false);
                }
            } catch (Throwable t) { //exception
                // Any partial event text from before the exception is dropped.
                strbuf.setLength(0);
                strbuf.append("VREC,-1,4,2,").append(SipEngine.escapeField(shownTarget)).append(",").append(SipEngine.escapeField("upload error " + t.getMessage())).append(",").append(ismanual ? agentName : "AUTO");
                engine.notifyEvent(226, strbuf.toString());
                // The target URL appears in the message only at logLevel 5 or above. step shows
                // how far the upload got.
                if (engine.logLevel >= 5) engine.logException(2, "ftp upload error1 (" + fileName + " " + SipEngine.intToString(step) + ") to " + shownTarget, t);
                else engine.logException(2, "ftp upload error1 ("+fileName+" "+SipEngine.intToString(step)+")", t);
            }
            // The streams are closed on success and on failure, and a failure to close is logged
            // at level 4 only.
            try {
                engine.ftpActivityTime=SipEngine.nowMillis();
                if (is!=null) is.close();
                if (os!=null) os.close();
            } catch (Throwable t3) {
                engine.logException(4, "ftp upload error3 " + fileName, t3);
            }
        } catch (Throwable t2) {
            try {
                strbuf.setLength(0);
                strbuf.append("VREC,-1,4,2,").append(SipEngine.escapeField(shownTarget)).append(",").append(SipEngine.escapeField("upload error x "+t2.getMessage())).append(",").append(ismanual ? agentName : "AUTO");
                engine.notifyEvent(228, strbuf.toString());
                engine.logException(2,"ftp upload error4 "+fileName,t2);
            } catch (Throwable t4) {
                // If even the error report fails, run returns here and skips the delete or queue
                // step.
                SipEngine.logFatal("FATALCATCH: hv564ddsd");
                return;
            }
        }

        try {
            // Deletes only primary uploads in mode 2, and only when the upload worked or retry
            // queueing is off. Sibling recordings with the same base name in other formats are
            // deleted too.
            if (isprimary && mode == 2 && (upload_ok || engine.pendingUploadMode < 1)) {
                engine.log(5, "EVENT, removing local file " + filePath, false);
                engine.deleteFile(filePath);
                engine.deleteFile(SipEngine.changeExtension(filePath, "wav"));
                engine.deleteFile(SipEngine.changeExtension(filePath, "mp3"));
                engine.deleteFile(SipEngine.changeExtension(filePath, "ogg"));
                engine.deleteFile(SipEngine.changeExtension(filePath, "gsm"));
                // Clears the engine's last recording name once its files are deleted.
                engine.lastRecordFile = "";
            } else {
                // A failed upload with queueing on and keepFile false is queued again. The
                // contains check stops a pair that is already queued from being added a second
                // time.
                if (!upload_ok && engine.pendingUploadMode > 0 && !keepFile) {
                    engine.log(5, "EVENT, not removing local file a " + filePath, false);
                    if (!engine.pendingUploads.contains(fileName + "," + filePath + ",")) {
                        engine.pendingUploads += (fileName + "," + filePath + ",");
                        engine.storage.lastModified=SipEngine.nowMillis();
                    }
                } else
                    engine.log(5, "EVENT, not removing local file b " + filePath, false);
            }
            // Updated on both the delete path and the keep path, as the final activity time for
            // this upload.
            engine.ftpActivityTime=SipEngine.nowMillis();
        }
        catch (Throwable e)
        {
            try {
                engine.logException(2,"ftp upload error5 "+fileName,e);
            } catch (Throwable e2) {
                SipEngine.logFatal("FATALCATCH: hv564ddsd");
            }
        }

    }
}
