package com.lanmelio.mizudroid.sipstack;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact of the engine's contact list. A contact reads "number,name,phone,sip,speeddial"; the
 * list, one contact a line, is kept in the engine's settings ("contacts") so that it outlives a restart.
 */
public final class ContactEntry
{
    public SipEngine engine = null;
    public String number = "";
    public String name = "";
    public String phone = "";
    public String sip = "";
    public String speedDial = "";
    // the last presence reported for it: its SIPNotification.Presence value and text
    public String presence = "";
    public String presenceText = "";
    public String status = "";

    // Keeps the list with this entry's change.
    public void update()
    {
        if (this.engine != null) ContactEntry.save(this.engine);
    }

    // Takes the fields the line gives; an empty number keeps the one it has.
    public void set(String line)
    {
        String[] f = line.split(",", -1);
        if (f[0].trim().length() > 0) this.number = f[0].trim();
        if (f.length > 1) this.name = f[1].trim();
        if (f.length > 2) this.phone = f[2].trim();
        if (f.length > 3) this.sip = f[3].trim();
        if (f.length > 4) this.speedDial = f[4].trim();
        if (f.length > 7) this.status = f[7].trim();
    }

    public String toString()
    {
        return(this.number + "," + this.name + "," + this.phone + "," + this.sip + "," + this.speedDial);
    }

    // The engine's list, read from its settings on first use.
    public static List<ContactEntry> list(SipEngine engine)
    {
        synchronized (ContactEntry.class)
        {
            if (engine.contacts == null)
            {
                engine.contacts = new ArrayList<ContactEntry>();
                for (String line : engine.getSetting("contacts", "", false).split("\r?\n")) ContactEntry.put(engine, line, false);
            }
            return(engine.contacts);
        }
    }

    public static void save(SipEngine engine)
    {
        StringBuilder sb = new StringBuilder();
        synchronized (ContactEntry.class)
        {
            for (ContactEntry c : ContactEntry.list(engine)) sb.append(c.toString()).append(",,,").append(c.status).append("\n");
        }
        engine.setSetting("contacts", sb.toString(), 0, true, false);
    }

    // The contact with the number, or whose phone or sip address is it (a sip uri counts by its user).
    public static ContactEntry find(SipEngine engine, String number)
    {
        if (number == null || number.trim().length() < 1) return(null);
        String user = SipEndpoint.userOf(number.trim());
        synchronized (ContactEntry.class)
        {
            for (ContactEntry c : ContactEntry.list(engine)) if (c.number.equalsIgnoreCase(number.trim()) || c.number.equalsIgnoreCase(user)) return(c);
            for (ContactEntry c : ContactEntry.list(engine)) if (c.phone.equalsIgnoreCase(user) || (c.sip.length() > 0 && SipEndpoint.userOf(c.sip).equalsIgnoreCase(user))) return(c);
        }
        return(null);
    }

    // Adds the contact, or changes the one with its number.
    public static boolean put(SipEngine engine, String line, boolean save)
    {
        if (line == null || line.split(",", -1)[0].trim().length() < 1) return(false);
        synchronized (ContactEntry.class)
        {
            ContactEntry c = ContactEntry.find(engine, line.split(",", -1)[0]);
            if (c == null)
            {
                c = new ContactEntry();
                c.engine = engine;
                ContactEntry.list(engine).add(c);
            }
            c.set(line);
        }
        if (save) ContactEntry.save(engine);
        return(true);
    }

    public static boolean setAll(SipEngine engine, String text)
    {
        synchronized (ContactEntry.class)
        {
            ContactEntry.list(engine).clear();
            for (String line : text.split("\r?\n|;")) ContactEntry.put(engine, line, false);
        }
        ContactEntry.save(engine);
        return(true);
    }

    public static boolean remove(SipEngine engine, String number)
    {
        synchronized (ContactEntry.class)
        {
            ContactEntry c = ContactEntry.find(engine, number);
            if (c == null || !ContactEntry.list(engine).remove(c)) return(false);
        }
        ContactEntry.save(engine);
        return(true);
    }

    public static String text(SipEngine engine)
    {
        StringBuilder sb = new StringBuilder();
        synchronized (ContactEntry.class)
        {
            for (ContactEntry c : ContactEntry.list(engine)) sb.append(c.toString()).append("\r\n");
        }
        return(sb.toString());
    }
}
