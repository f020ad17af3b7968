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

    // SDP parsing comes with the calls issue.
    public String getFmtpParam(int payload, String name)
    {
        return("");
    }

    // The payload's SDP values as one text; comes with the video issue.
    public String describe(int payload)
    {
        return("");
    }
}
