package com.lanmelio.mizudroid.sipstack;

/**
 * One SIP message: a request or a response.
 */
public final class SipMessage
{
    public SipEngine engine = null;
    public String body = "";
    // the route list, comma separated
    public String route = "";
    public String sessionTag = "";
    // the payloads the message's SDP offers, and the first one's name
    public int payloadCount = 0;
    public String payloadName = "";
    // a MESSAGE's notificationlevel: 0 sends no CHATREPORT for it
    public int notificationLevel = -1;

    // A value of the payload's a=fmtp line in the body's SDP; "" when it has none.
    public String getFmtpParam(int payload, String name)
    {
        String key = "a=fmtp:" + Integer.toString(payload) + " ";
        for (String line : this.body.split("\r?\n"))
        {
            if (!line.startsWith(key)) continue;
            for (String p : line.substring(key.length()).split(";"))
            {
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) return(p.substring(eq + 1).trim());
            }
        }
        return("");
    }

    // The payload's a=fmtp parameters as one text (the VIDEO notification's fmtp field).
    public String describe(int payload)
    {
        String key = "a=fmtp:" + Integer.toString(payload) + " ";
        for (String line : this.body.split("\r?\n")) if (line.startsWith(key)) return(line.substring(key.length()).trim().replace(',', ';'));
        return("");
    }

    // The start line: a request's method and uri, or a response's code and reason (method then is the CSeq's).
    public String method = "";
    public String requestUri = "";
    public int statusCode = 0;
    public String reason = "";
    // the header lines in their order, "Name: value" with the full names
    public final java.util.List<String> headers = new java.util.ArrayList<String>();

    // the compact header names (RFC 3261 7.3.3 and the event and refer extensions)
    private static final String[] compactNames = {"i", "Call-ID", "m", "Contact", "f", "From", "t", "To", "v", "Via", "l", "Content-Length", "c", "Content-Type", "e", "Content-Encoding", "k", "Supported", "s", "Subject", "o", "Event", "u", "Allow-Events", "r", "Refer-To", "b", "Referred-By", "x", "Session-Expires"};

    public static String fullHeaderName(String name)
    {
        for (int i = 0; i < compactNames.length; i += 2) if (compactNames[i].equalsIgnoreCase(name)) return(compactNames[i + 1]);
        return(name);
    }

    // Parses one message; null when the text is not SIP. Folded lines join the header before them.
    public static SipMessage parse(String text)
    {
        if (text == null) return(null);
        int end = text.indexOf("\r\n\r\n");
        int skip = 4;
        if (end < 0)
        {
            end = text.indexOf("\n\n");
            skip = 2;
        }
        String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r?\n");
        SipMessage msg = new SipMessage();
        String[] first = lines[0].trim().split(" ", 3);
        if (first.length < 2) return(null);
        if (first[0].equals("SIP/2.0"))
        {
            msg.statusCode = SipEngine.toInt(0, first[1]);
            msg.reason = first.length > 2 ? first[2] : "";
            if (msg.statusCode < 100) return(null);
        }
        else
        {
            if (first.length < 3 || !first[2].startsWith("SIP/")) return(null);
            msg.method = first[0];
            msg.requestUri = first[1];
        }
        for (int i = 1; i < lines.length; i++)
        {
            String line = lines[i];
            if (line.trim().length() < 1) continue;
            int last = msg.headers.size() - 1;
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last >= 0) msg.headers.set(last, msg.headers.get(last) + " " + line.trim());
            else if (line.indexOf(':') > 0) msg.headers.add(SipMessage.fullHeaderName(line.substring(0, line.indexOf(':')).trim()) + ": " + line.substring(line.indexOf(':') + 1).trim());
        }
        msg.body = end < 0 ? "" : text.substring(end + skip);
        int length = SipEngine.toInt(-1, msg.getHeader("Content-Length"));
        if (length >= 0 && length < msg.body.length()) msg.body = msg.body.substring(0, length);
        if (msg.statusCode > 0) msg.method = msg.getHeader("CSeq").replaceAll("^[0-9]+\\s*", "");
        return(msg);
    }

    // The first value of the header (full or compact name), or "".
    public String getHeader(String name)
    {
        name = SipMessage.fullHeaderName(name);
        for (String h : this.headers)
        {
            if (h.length() > name.length() && h.charAt(name.length()) == ':' && h.regionMatches(true, 0, name, 0, name.length())) return(h.substring(name.length() + 1).trim());
        }
        return("");
    }

    public void addHeader(String name, String value)
    {
        this.headers.add(name + ": " + value);
    }

    // A parameter of a header value: ";tag=x", "expires=60", or a digest field such as realm="x".
    public static String getParam(String value, String name)
    {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[;, ])" + java.util.regex.Pattern.quote(name) + "\\s*=\\s*(\"[^\"]*\"|[^;,\\s]*)").matcher(value);
        if (!m.find()) return("");
        String v = m.group(1);
        return(v.startsWith("\"") ? v.substring(1, v.length() - 1) : v);
    }

    // The message as sent, with its Content-Length.
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (this.statusCode > 0) sb.append("SIP/2.0 ").append(this.statusCode).append(' ').append(this.reason);
        else sb.append(this.method).append(' ').append(this.requestUri).append(" SIP/2.0");
        sb.append("\r\n");
        for (String h : this.headers) if (!h.startsWith("Content-Length:")) sb.append(h).append("\r\n");
        sb.append("Content-Length: ").append(SipEngine.stringToBytes(this.body).length).append("\r\n\r\n").append(this.body);
        return(sb.toString());
    }

    public static String md5Hex(String text)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
            return(sb.toString());
        }
        catch (Exception e)
        {
            return("");
        }
    }

    // The digest response of RFC 2617 from HA1 (MD5 of user:realm:password); without qop the RFC 2069 form.
    public static String digestResponse(String ha1, String nonce, String nc, String cnonce, String qop, String method, String uri)
    {
        String ha2 = SipMessage.md5Hex(method + ":" + uri);
        if (qop.length() < 1) return(SipMessage.md5Hex(ha1 + ":" + nonce + ":" + ha2));
        return(SipMessage.md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2));
    }

    // Sets the header's first value, or adds it.
    public void setHeader(String name, String value)
    {
        for (int i = 0; i < this.headers.size(); i++)
        {
            String h = this.headers.get(i);
            if (h.length() > name.length() && h.charAt(name.length()) == ':' && h.regionMatches(true, 0, name, 0, name.length()))
            {
                this.headers.set(i, name + ": " + value);
                return;
            }
        }
        this.addHeader(name, value);
    }
}
