package com.lanmelio.mizudroid.sipstack;

/**
 * The API operations behind SipStack ("phone").
 */
public final class DialogState
{
    public SipEngine engine = null;
    public String username = "";
    public String authUsername = "";
    public String displayName = "";
    public String password = "";

    public String getServer()
    {
        return(this.engine == null ? "" : this.engine.getServerAddress(0));
    }

    public void clearCredentials()
    {
        this.username = "";
        this.authUsername = "";
        this.displayName = "";
        this.password = "";
    }

    public boolean start(int reason)
    {
        return(false);
    }
}
