package com.lanmelio.mizudroid.sipstack;

/**
 * In-band DTMF: the two sine tones of one digit, one sample at a time.
 */
public final class DtmfTone
{
    public SipEngine engine;
    public String digit;
    private double low = 0;
    private double high = 0;
    private long position = 0;

    public DtmfTone(SipEngine engine, String digit)
    {
        this.engine = engine;
        this.digit = digit;
        String keys = "123A456B789C*0#D";
        int pos = digit == null || digit.length() < 1 ? -1 : keys.indexOf(Character.toUpperCase(digit.charAt(0)));
        if (pos < 0) return;
        double[] rows = {697, 770, 852, 941};
        double[] cols = {1209, 1336, 1477, 1633};
        this.low = rows[pos / 4];
        this.high = cols[pos % 4];
    }

    // The next 16-bit sample at the given rate; each tone at about -15 dBFS.
    public int nextSample(float rate)
    {
        double t = (double) this.position++ / rate;
        return((int) (5500 * (Math.sin(2 * Math.PI * this.low * t) + Math.sin(2 * Math.PI * this.high * t))));
    }
}
