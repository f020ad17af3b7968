/*
 * Keeps the engine's list of SIP accounts, reads it from and writes it back to the
 * "extraregisteraccounts" setting, and decides which entry acts as the main account, meaning
 * priority 1 or higher. Static helpers work on the SipEngine singleton's global settings:
 * getGlobalAccount builds an account from them, setGlobalAccount writes one back and may start
 * registration, and clearGlobalAccount blanks the identity fields. addOrMerge is the central path.
 * loadFromString, switchMain and verifyMainAccount all go through it, and it either merges into an
 * entry returned by find or appends a new one, then calls save. State shared across calls is
 * engine.accountManager, engine.extraAccounts, the cached secondary flag and the loading flag,
 * which holds back save during a bulk load.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AccountManager
{
    public final SipEngine engine;
    /**
     * Stays null until the first addOrMerge creates it as a synchronized list. clear() sets it
     * back to null rather than emptying it, so the next addOrMerge seeds it again from the global
     * settings.
     */
    public List<SipAccount> accounts;
    /**
     * A value of -1 makes hasSecondary rescan the list. addOrMerge and delete set -1 after a main
     * changes, addOrMerge sets 1 when it stores an enabled secondary, and clearOldMain recomputes
     * it outright.
     */
    public int secondary = 0; // 1: has secondary, 0: none, -1: not known
    /**
     * While true, save returns at once. loadFromString sets it so that each addOrMerge call in a
     * bulk load skips persisting, and the list is saved once at the end.
     */
    public boolean loading;


    /**
     * A null engine falls back to SipEngine.getInstance(). The constructor loads the stored
     * account string and installs itself as engine.accountManager in two cases: when loading
     * succeeded, or when loading was skipped or failed but the current manager is missing or holds
     * no accounts. A manager that already has entries is not replaced by an empty one.
     */
    public AccountManager(SipEngine e) {
        accounts = null;
        loading = false;

        engine = e != null ? e : SipEngine.getInstance();

        try {
            // The persisted setting is read only when the in-memory copy is empty, so a value
            // already held by the engine takes precedence over storage.
            if (engine.extraAccounts.length()<1) {
                engine.extraAccounts = engine.readSetting("extraregisteraccounts", "", true);
            }

            // "null" in any letter case is a sentinel meaning no extra accounts. It is caught here
            // before loadFromString, so this path never clears or saves anything.
            if (engine.extraAccounts.length()<=0 || engine.extraAccounts.equalsIgnoreCase("null") || !loadFromString(engine.extraAccounts)) {
                if (engine.accountManager==null || engine.accountManager.accounts==null || engine.accountManager.accounts.size()<1) {
                    engine.accountManager = this;
                }
            } else {
                engine.accountManager = this;
            }

        } catch (Throwable th) {
            if (engine!=null) {
                engine.logError(2, "(accounts) Ctor", th);
            }
        }
    }


    /**
     * Blanks server address, user name, SIP user name, display name and realm, then applies them
     * in one batch. Password, proxy, transport and register interval are left as they are. The
     * user agent's credentials are cleared after the settings are applied. delete calls this when
     * it removes a registerable main account.
     */
    public static void clearGlobalAccount() {
        if (SipEngine.instance == null) return;

        try {
            if (SipEngine.instance.logLevel>= 5) {
                SipEngine.instance.log(5, "EVENT, (accounts) clear global account", false);
            }

            SipEngine.instance.setSetting("serveraddress", "", 888, true, true);
            SipEngine.instance.setSetting("username", "", 888, true, true);
            SipEngine.instance.setSetting("sipusername", "", 888, true, true);
            SipEngine.instance.setSetting("displayname", "", 888, true, true);
            SipEngine.instance.setSetting("realm", "", 888, true, true);
            SipEngine.instance.applySettings();

            if (SipEngine.instance.userAgent!=null) {
                SipEngine.instance.userAgent.clearCredentials();
            }
        } catch (Throwable th) {
            if (SipEngine.instance!=null) {
                SipEngine.instance.logError(2, "(accounts) ClearGlobalAccount", th);
            }
        }
    }

    /**
     * Sends engine event 511 when the main account changes. index -1 means the global main
     * account, and other values are endpoint indexes. accountEventMode 0 turns the event off. Mode
     * 1 also needs accountSwitchMode to be nonzero and at least one secondary account. Mode 2 or
     * higher needs neither. For example, mode 1 with switch mode 0 returns before anything else is
     * done.
     */
    public static void onMainAccountChanged(SipAccount acc, int index) {
        SipEngine e=null;

        try {
            if (SipEngine.accountEventMode==0 || (SipEngine.accountEventMode==1 && SipEngine.accountSwitchMode==0)) {
                return;
            }

            e= SipEngine.instance;
            if (e==null) return;

            // With no account given, the one that owns the endpoint at this index is found through
            // findForEndpoint, using the highest scoreEp.
            if (acc==null && e.accountManager!=null && e.callManager!=null) {
                SipEndpoint ep = e.callManager.getEndpoint(index, false);
                if (ep != null) {
                    acc = e.accountManager.findForEndpoint(ep);
                }
            }

            if (acc!=null) {
                // Only the global path, index -1, removes duplicates. If the address is the same
                // as lastMainAccount (case ignored), no event is sent. lastMainAccount is updated
                // before the secondary check below, so an address is recorded even when its event
                // is then suppressed.
                if (index<0) {
                    String regUser=acc.getAddressFor(2);
                    if (e.lastMainAccount != null && e.lastMainAccount.length()>0 && e.lastMainAccount.equalsIgnoreCase(regUser)) {
                        return;
                    }
                    e.lastMainAccount = regUser;
                }

                if (SipEngine.accountEventMode<2 && (e.accountManager == null || e.accountManager.accounts == null || !e.accountManager.hasSecondary())) {
                    return;
                }

                // For index -1 the payload has the form "ACCOUNT,-1,1,<address 2>,<address 3>",
                // built from getAddressFor with arguments 2 and 3.
                e.notifyEvent(511, "ACCOUNT," + Integer.toString(index)+",1," + acc.getAddressFor(2)+ ","+acc.getAddressFor(3));
            }
        } catch (Throwable th) {
            if (e!=null) {
                e.logError(2, "(accounts) OnMainAccountChanged", th);
            }
        }
    }


    /**
     * Writes the account into the engine's global settings, applies them, and may start
     * registration. acc.priority is forced to 1 first. If equalsAccount(acc, true) says the
     * current global account matches, the method returns early, and onMainAccountChanged is not
     * called in that case. Invalid or null accounts are ignored.
     */
    public static void setGlobalAccount(SipAccount acc, boolean allow_reg) {
        SipEngine e=null;
        try {
            if (acc==null || !acc.isValidAccount()) {
                return;
            }

            e = SipEngine.instance;
            if (e==null) return;

            acc.priority=1;
            SipAccount old=getGlobalAccount();
            if (old!=null && old.equalsAccount(acc, true)) {
                if (acc.transport>=0 && old.transport<0) {
                    old.transport=0;
                }
                return;
            }

            if (e.logLevel >= 5) {
                e.log(5, "EVENT, (accounts) set global account (allow_reg: "+(allow_reg?"true":"false")+"): " + acc.describe(), false);
            }

            // Server, user, password, register interval and transport are written only when set,
            // so empty or non-positive values keep the previous setting. Proxy, auth user and
            // display name are always written, even when empty. Realm is written when either side
            // has one, so an empty acc.realm clears an existing engine realm.
            if (acc.server.length() > 0) {
                e.setSetting("serveraddress", acc.server, 888, true, true);
            }

            e.setSetting("proxyaddress", acc.proxy, 888, true, true);

            if (acc.getUser().length() > 0) {
                e.setSetting("username", acc.getUser(), 888, true, true);
            }

            e.setSetting("sipusername", acc.authUser, 888, true, true);

            e.setSetting("displayname", acc.displayName, 888, true, true);

            if (acc.password.length() > 0) {
                e.setSetting("password", acc.password, 888, true, true);
            }

            if (acc.realm.length() > 0 || e.realm.length()>0) {
                e.setSetting("realm", acc.realm, 888, true, true);
            }

            if (acc.expiry>0) {
                e.setSetting("registerinterval", Long.toString(acc.expiry), 888, true, true);
            }

            if (acc.transport>=0) {
                e.setSetting("transport", Integer.toString(acc.transport), 888, true, true);
            }

            e.applySettings();

	        // Registration runs in two cases. The first is a call manager with engineState 2. The
	        // second is engineState 0 with startMode 1, autoRegister on, a user agent present, and
	        // no valid previous global account. addOrMerge passes false for allow_reg when the
	        // account was already main, so plain field updates do not trigger this.
	        if (allow_reg) {
		        // register
		        if ((e.callManager != null && e.engineState == 2) ||
                    (e.engineState == 0 && SipEngine.startMode == 1 && e.autoRegister && e.userAgent!=null && (old==null || !old.isValidAccount()))) {

			        if (e.logLevel >= 3) {
				        e.log(3, "EVENT,(accounts) will register global account (started: "+Integer.toString(e.engineState)+") ("+(e.globalAccountSet?"setglobal":"firstglobal")+"): " + acc.describe(), false);
			        }

			        // When engineState is not already 2, the user agent is started with argument 9
			        // before registration is requested.
			        if (e.engineState!=2) {
				        e.userAgent.start(9);
			        }

			        e.registerGlobal = true;
                    e.registerReason = 2;

			        if (e.callManager != null) {
				        // The reason label is "setglobal" once globalAccountSet is true and
				        // "firstglobal" before that, matching the log line above.
				        e.callManager.startRegistration(5, null, -1, "", e.globalAccountSet?"setglobal":"firstglobal");
			        }
		        }
	        }

            // Reported with index -1, so a repeat call for the same address is dropped by the
            // duplicate check in onMainAccountChanged.
            onMainAccountChanged(acc, -1);

        } catch (Throwable th) {
            if (e!=null) {
                e.logError(2, "(accounts) SetGlobalAccount", th);
            }
        }
    }


    /**
     * Text that does not parse is never usable. With a list present, a stored match (found with
     * matchuser true) is usable only if its priority is 1 or more. An unknown account is rejected
     * when a main already exists, or when it has priority below 1 and is not registerable. With no
     * list, only the second rule applies. For example, new text while an enabled main exists
     * returns false.
     */
    public static boolean isAccountUsable(String acctext) {
        if (SipEngine.instance == null) return false;

        SipAccount acc = new SipAccount(SipEngine.instance);
        if (acc.loadFromString(acctext)==false) return false;

        if (SipEngine.instance!=null && SipEngine.instance.accountManager!=null && SipEngine.instance.accountManager.accounts!=null) {
            SipAccount found=SipEngine.instance.accountManager.find(acc, true);
            if (found!=null) {
                if (found.priority<1) return false;
            } else if (SipEngine.instance.accountManager.getMainIfExists()!=null || (acc.priority<1 && !acc.isRegisterable())) {
                return false;
            }
        } else if (acc.priority<1 && !acc.isRegisterable()) {
            return false;
        }

        return true;
    }


    /**
     * Returns false as soon as any enabled stored account fails to share
     * identity with the parsed one; an empty list returns true.
     */
    public static boolean matchesAllAccounts(String acctext) {
        // Without a manager list, any text of 3 or more characters counts as matching. This is the
        // same 3-character floor that loadFromString and setAccountsFromString in this class
        // apply.
        if (SipEngine.instance == null || SipEngine.instance.accountManager==null || SipEngine.instance.accountManager.accounts==null) {
            return acctext.length()>=3;
        }

        SipAccount acc = new SipAccount(SipEngine.instance);
        // Text that does not parse matches only when the stored list is empty.
        if (acc.loadFromString(acctext)==false) return SipEngine.instance.accountManager.accounts.size()<=0;

        if (SipEngine.instance==null || SipEngine.instance.accountManager==null) {
            return true;
        }

        AccountManager tmplist = SipEngine.instance.accountManager;
        if (tmplist.accounts == null) return true;

        try {
            if (tmplist.accounts.size() > 0) {
                SipAccount tmpacc;
                Iterator itr = tmplist.accounts.iterator();

                while (itr.hasNext()) {
                    tmpacc = (SipAccount) itr.next();
                    if (tmpacc != null && tmpacc.enabled) {
                        if (!acc.matchesIdentity(tmpacc)) return false;
                    }
                }
            }
        } catch (Throwable th) {
            // Any exception thrown while iterating makes the method report no match.
            tmplist.engine.logError(2, "(accounts) HasOtherAccount", th);
            return false;
        }

        return true;
    }


    /**
     * Builds a new SipAccount on every call, so changing the returned object never reaches the
     * settings; setGlobalAccount is the way back. User, auth user and display name come from the
     * user agent when there is one, and settings fill in only the empty values. The result has
     * priority 1 and fcm false. It is returned only when user or auth user is non-empty and
     * isValidServer accepts the server, otherwise the result is null.
     */
    public static SipAccount getGlobalAccount() {
        if (SipEngine.instance==null) return null;

        try {
            SipAccount acc = new SipAccount(SipEngine.instance);

            if (SipEngine.instance.userAgent != null) {
                acc.user = SipEngine.instance.userAgent.username;
                acc.authUser = SipEngine.instance.userAgent.authUsername;
                acc.displayName = SipEngine.instance.userAgent.displayName;
            }

            if (acc.user.length()<1) {
                acc.user = SipEngine.instance.getSetting("username");
            }

            if (acc.authUser.length()<1) {
                acc.authUser = SipEngine.instance.getSetting("sipusername");
            }

            acc.password = SipEngine.instance.getPassword();
            acc.server = SipEngine.instance.getServerAddress(9366);
            // Proxy is read from the static SipEngine.proxyAddress, not from an instance field
            // like the other values.
            acc.proxy = SipEngine.proxyAddress;
            acc.realm = SipEngine.instance.realm;

            acc.transport = SipEngine.instance.transport;
            acc.expiry = SipEngine.instance.registerInterval;

            acc.fcm = false;
            acc.priority = 1;

            // For example, an empty user with auth user "x" and a valid server still returns the
            // account, because one of the two names is enough.
            if ((acc.user.length()>0 || acc.authUser.length()>0) && SipEngine.isValidServer(acc.server)) {
                return acc;
            }
        } catch (Throwable th) {
            SipEngine.instance.logError(2, "(accounts) GetGlobalAccount", th);
        }

        return null;
    }

    /**
     * A null or empty argument falls back to the stored setting. Strings shorter than 3 characters
     * give false. "null" clears the list and returns true. Any other text is loaded into the
     * existing manager, or into a new one whose constructor may itself install it. True means the
     * engine's manager now holds the loaded list.
     */
    public static boolean setAccountsFromString(String extra_accounts) {
        if (SipEngine.instance==null) return false;

        if (extra_accounts==null || extra_accounts.length()<1) {
            extra_accounts = SipEngine.instance.getSetting("extraregisteraccounts");
        }

        if (extra_accounts!=null && extra_accounts.length()>=3) {
            if (extra_accounts.equalsIgnoreCase("null")) {
                SipEngine.instance.extraAccounts = "";
                // Resets the same two engine fields that clear() resets. The manager's clear()
                // then also saves, which writes an empty string.
                SipEngine.instance.extraAccountsState = 0;
                if (SipEngine.instance.accountManager!=null) {
                    SipEngine.instance.accountManager.clear();
                }
                return true;
            } else {
                AccountManager tmplist=null;
                if (SipEngine.instance.accountManager!=null) {
                    tmplist=SipEngine.instance.accountManager;
                }
                if (tmplist==null) {
                    tmplist=new AccountManager(SipEngine.instance);
                }

                if (tmplist.loadFromString(extra_accounts)) {
                    // The load counts as an exact match only when the list ends up with a single
                    // entry.
                    boolean exactmatch = (tmplist.accounts != null && tmplist.accounts.size() == 1);
                    if (exactmatch) {
                        SipAccount glob = getGlobalAccount();
                        if (glob != null) {
                            SipAccount tmpacc = tmplist.accounts.get(0);
                            // When that single entry equals the current global account, there are
                            // no accounts beyond the main one. The method returns false and does
                            // not reassign engine.accountManager. An existing manager may still
                            // have been updated by loadFromString by that point.
                            if (tmpacc.equalsAccount(glob, false)) {
                                if (SipEngine.instance.logLevel >= 5) {
                                    SipEngine.instance.log(5, "EVENT, (accounts) ignore main account only with exactmatch: " + (exactmatch ? "true" : "false"), false);
                                }
                                return false;
                            }
                        }
                    }

                    SipEngine.instance.accountManager = tmplist;
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Switches the main account automatically based on a call target. accountSwitchMode below 1
     * turns this off. Mode 1 needs a non-empty target, mode 2 also runs with an empty one, and
     * mode 3 or higher skips the time limit. There must be at least one secondary account. The
     * target's region is worked out, the current global account's rank sets a threshold, and
     * getBestAccount picks a replacement that switchMain installs.
     */
    public static void verifyMainAccount(String to) {
        SipEngine e=null;

        try {
            if (SipEngine.accountSwitchMode<1) return;

            if (to==null) {
                to="";
            }

            if (to.length()<1 && SipEngine.accountSwitchMode<2) return;

            e = SipEngine.instance;
            if (e==null || e.accountManager==null || e.accountManager.accounts==null || !e.accountManager.hasSecondary()) {
                return;
            }

            int net=0;
            String region = "";
            String natregion = "";
            if (to.length()>0) {
                // A target containing '@' is read as a URI, and its server part becomes the region
                // with net set to 1.
                if (to.contains("@")) {
                    natregion = e.serverFromUri(to, to);
                    net=1;
                } else {
                    // A bare target is looked up under the setting "d_" plus the target. A stored
                    // value starting with '#' has the '#' removed and leaves net at 0, which turns
                    // off the domain-mismatch cap below.
                    natregion = e.readSetting("d_"+to, "", true);
                    if (natregion.length()>0 && (natregion.charAt(0)=='#')) {
                        natregion=natregion.substring(1);
                    } else {
                        net=1;
                    }
                }
                region = natregion.toLowerCase();
            }

            // Minimum interval between checks, in milliseconds. A known region gives 3000. A
            // target with no region gives 12000 when longAccountCheck is set and 6000 otherwise.
            // An empty target always has no region, so it gets 6000, which is doubled to 12000.
            long mintimeout=region.length()>0 ? 3000 : (to.length()>0 && SipEngine.longAccountCheck) ? 12000 : 6000;
            if (to.length()<1) mintimeout*=2;

            // elapsedRealtime is monotonic. The non-negative test means a negative difference
            // never counts as too soon.
            if (SipEngine.accountSwitchMode<3 && e.lastAccountCheck!=0 && SystemClock.elapsedRealtime()-e.lastAccountCheck<mintimeout && SystemClock.elapsedRealtime()-e.lastAccountCheck>=0) return;

            SipAccount cur = getGlobalAccount();
            if (cur != null) {
                // For example, if cur ranks 45 and the target region "example.org" differs from
                // cur's server in both domain and base domain, with net 1, the cap below brings
                // maxrank down to 35.
                int maxrank = cur.getRank();
                // a region not matching the current main account limits its rank
                if (maxrank >= 35 && region.length()>0 && net>0 && !e.getDomain(0, region).equalsIgnoreCase(e.getDomain(0, cur.getServer())) && !e.getBaseDomain(0, e.getDomain(0, region), true, false).equalsIgnoreCase(e.getBaseDomain(0, e.getDomain(0, cur.getServer()), true, false))) {
                    maxrank = 35;
                }

                // maxrank is always below 40 here, so adding 2 gives at most 41, which the next
                // line raises to 50. The search therefore always asks for rank 50 or higher. A
                // current rank of 40 or more never searches. Ranks 10 to 19 search only with a
                // target, a register endpoint, or an empty user.
                if (maxrank < 40 && (maxrank < 10 || maxrank >= 20 || to.length() >= 1 || cur.findRegisterEp(-1)!=null || cur.getUser().length()==0)) {
                    maxrank += 2;  //make search stricter
                    if (maxrank < 50) maxrank = 50;

                    SipAccount acc = e.accountManager.getBestAccount(maxrank, "", region, "");
                    // cur is a new object from getGlobalAccount, so the reference test alone never
                    // matches. The matchesIdentity check is what stops a switch to the same
                    // account.
                    if (acc != null && acc != cur && !acc.matchesIdentity(cur)) {
                        if (e.logLevel >= 5) {
                            e.log(5, "EVENT, (accounts) auto switch main account for " + to + " / " + region + " from old: " + cur.describe(), false);
                        }

                        // switchMain goes through addOrMerge with setasmain 1. Only when it
                        // succeeds are the engine's layer fields reset. lastError 1 is turned into
                        // 3, and firstLayerChangeTime is set only the first time.
                        if (e.accountManager.switchMain(acc)) {
                            e.regLayer = 1;
                            e.layerCheckTime = 0;

                            if (e.lastError == 1) {
                                e.lastError = 3;
                            }

                            e.recalcLayer = true;
                            e.layerChanged = true;
                            e.layerChangeTime = SystemClock.elapsedRealtime();

                            if (e.firstLayerChangeTime == 0) e.firstLayerChangeTime = e.layerChangeTime;

                            if (e.layerLocked) {
                                e.layerLocked = false;
                            }

                            if (to.length() > 0) {
                                e.log(1, "EVENT, main account changed to: " + acc.getUri(), false);
                            } else {
                                e.log(1, "EVENT, account switched to: " + acc.getUri(), false);
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            if (e!=null) {
                // Exceptions are logged at level 5 and not rethrown, so a failed check leaves the
                // current main as it is.
                e.logException(5, "(accounts) VerifyMainAccount", th);
            }
        }
    }


    /**
     * Passes matchuser false, so only sameAs matches count and the looser identity match is not
     * tried.
     */
    public boolean contains(SipAccount acc) {
        if (acc==null) return false;
        return find(acc, false)!=null;
    }


    /**
     * Parses the text, then makes two passes: first for a sameAs match, and only when there is
     * none, for a matchesIdentity match. Only the first entry found is removed. If the merged
     * priority is 1 or more, the global settings are cleared when the account is registerable, and
     * another main is chosen. Otherwise secondary is set to -1 for a later recount. The list is
     * saved before returning true.
     */
    public boolean delete(String acctext) {
        if (acctext==null || acctext.length()<1) return false;
        if (accounts == null) return false;

        SipEngine e=engine;
        SipAccount acc = new SipAccount(e);
        if (acc.loadFromString(acctext)==false) return false;

        try {
            if (accounts!=null) {
                SipAccount tmpacc;
                Iterator<SipAccount> itr = accounts.iterator();

                while (itr.hasNext()) {
                    tmpacc = itr.next();

                    if (acc.sameAs(tmpacc)) {
                        // Removing through the iterator lets the loop delete during iteration
                        // without a ConcurrentModificationException.
                        itr.remove();
                        if (e.logLevel >= 5) {
                            e.log(5, "EVENT, (accounts) delete (exact match): " + tmpacc.describe(), false);
                        }
                        // acc.mergeFrom(tmpacc) runs before priority is checked, so the checks
                        // below work on the parsed text merged with the removed stored entry.
                        acc.mergeFrom(tmpacc);

                        if (acc.priority >= 1) {
                            if (acc.isRegisterable()) {
                                clearGlobalAccount();
                            }

                            // Level 2 allows every fallback in getMain, including any remaining
                            // priority 1 entry and the best-ranked account. The switch is skipped
                            // when the chosen backup is sameAs the account just deleted.
                            SipAccount backup=getMain(2);
                            if (backup != null && !backup.sameAs(acc)) {
                                switchMain(backup);
                            }
                        } else {
                            secondary = -1;
                        }

                        save();

                        return true;
                    }
                }

                itr = accounts.iterator();
                while (itr.hasNext()) {
                    tmpacc = itr.next();

                    if (acc.matchesIdentity(tmpacc)) {
                        itr.remove();
                        if (e.logLevel >= 5) {
                            e.log(5, "EVENT, (accounts) delete (partial match): " + tmpacc.describe(), false);
                        }
                        acc.mergeFrom(tmpacc);

                        if (acc.priority>=1) {
                            if (acc.isRegisterable()) {
                                clearGlobalAccount();
                            }

                            SipAccount backup=getMain(2);
                            if (backup!=null && !backup.sameAs(acc)) {
                                switchMain(backup);
                            }
                        } else {
                            secondary = -1;
                        }

                        save();

                        return true;
                    }
                }

                if (e.logLevel >= 5) {
                    e.log(5, "EVENT, (accounts) delete not found: " + acc.describe(), false);
                }
            }
        } catch(Throwable th) {
            e.logError(2, "(accounts) Del", th);
        }

        return false;
    }


    /**
     * Whether or not the probe is enabled, the first sameAs entry in list order is returned. The
     * probe's enabled flag only decides whether it comes from the first loop or from the rescan.
     * With matchuser set, a last pass accepts the first matchesIdentity entry. The result is null
     * when nothing matches or the list is null.
     */
    public SipAccount find(SipAccount acc, boolean matchuser) {
        if (acc==null || accounts==null) return null;

        try {
            Iterator itr = accounts.iterator();
            boolean dups=false;

            while(itr.hasNext()) {
                SipAccount tmpacc = (SipAccount)itr.next();
                if (acc.sameAs(tmpacc)) {
                    if (acc.enabled) {
                        return tmpacc;
                    }
                    dups=true;
                }
            }

            if (dups) {
                itr = accounts.iterator();
                while (itr.hasNext()) {
                    SipAccount tmpacc = (SipAccount) itr.next();
                    if (acc.sameAs(tmpacc)) {
                        return tmpacc;
                    }
                }
            }

            if (matchuser) {
                itr = accounts.iterator();
                while (itr.hasNext()) {
                    SipAccount tmpacc = (SipAccount) itr.next();
                    if (acc.matchesIdentity(tmpacc)) {
                        return tmpacc;
                    }
                }
            }
        } catch (Throwable th) {
            engine.logError(2, "(accounts) Find", th);
        }

        return null;
    }


    /**
     * setasmain below 0 takes the priority from the account, or from the stored entry when one
     * exists. 0 stores the account as secondary, and 1 or more makes it main. exactset replaces
     * the stored fields through copyFrom instead of merging them through updateFrom, and it turns
     * off the URI-only comparison. The result is the stored entry, or null when the account is
     * invalid or adding fails.
     */
    public SipAccount addOrMerge(SipAccount acc, int setasmain, boolean exactset) {
        SipEngine e=engine;
        try {
            if (acc.isValidAccount()==false) {
                if (e.logLevel >= 5) {
                    e.log(5, "EVENT, (accounts) add not valid "+acc.describe(), false);
                }
                return null;
            }

            // For example, an account with only a user and a server (no password, auth user,
            // proxy, display name or realm, and expiry 0) with exactset false counts as URI-only.
            // It then equals a stored entry whenever matchesIdentity agrees.
            boolean isurionly = (!exactset && acc.password.length()<=0 && acc.authUser.length()<=0 && acc.proxy.length()<=0 &&
                    acc.displayName.length()<=0 && acc.realm.length()<=0 && acc.expiry<=0);
            if (e.logLevel >= 12) {
                e.log(12, "EVENT, (accounts) add or merge try for: " + acc.describe() + " setasmain: "+Integer.toString(setasmain)+" isurionly: "+(isurionly?"true":"false")+" exactset: "+(exactset?"true":"false"), false);
            }

            // Order matters here. A disabled account drops to priority 0, so setasmain -1 resolves
            // to 0 for it. A positive setasmain then enables it again, so an explicit request to
            // make it main also turns it on.
            if (! acc.enabled) acc.priority = 0;
            if (setasmain < 0) setasmain = acc.priority;
            if (setasmain > 0) acc.enabled = true;

            boolean isnew=false;
            // On the first add, the list is created and seeded with the current global account,
            // marked originGlobal. This keeps the account configured through settings in the list
            // next to the added ones.
            if (accounts==null) {
                if (e.logLevel >= 5) {
                    e.log(5, "EVENT, (accounts) add init accounts list", false);
                }
                secondary = 0;
                accounts = Collections.synchronizedList(new ArrayList());
                isnew=true;

                SipAccount globalacc = getGlobalAccount();
                if (globalacc != null) {
                    globalacc.originGlobal = true;

                    if (e.logLevel >= 5) {
                        e.log(5, "EVENT, (accounts) add new (global): "+globalacc.describe(), false);
                    }

                    if (accounts.add(globalacc)==true) {
                        // setasmain can still be negative here when acc.priority is negative, and
                        // that case takes this branch too. When the new account equals the global
                        // one, the seeded global entry is returned. When the new account is to
                        // become main, the global entry is demoted to 0.
                        if (setasmain!=0) {
                            if ((isurionly && globalacc.matchesIdentity(acc)) || globalacc.equalsAccount(acc, isurionly)) {
                                if (e.logLevel >= 7) {
                                    e.log(7, "EVENT, (accounts) add is same as global main: "+globalacc.describe(), false);
                                }

                                if (acc.transport>=0 && globalacc.transport<0) {
                                    globalacc.transport = 0;
                                }

                                save();
                                return globalacc;
                            }

                            if (setasmain>=1) {
                                globalacc.priority = 0;
                            }
                        } else {
                            // Adding a secondary leaves the seeded global entry as main, and it is
                            // announced through onMainAccountChanged.
                            onMainAccountChanged(globalacc, -1);
                        }
                    } else if (e.logLevel >= 5) {
                        e.log(5, "WARNING, (accounts) add global failed: "+globalacc.describe(), false);
                    }
                } else {
                    if (e.logLevel >= 12) {
                        e.log(12, "EVENT, (accounts) no previous global account", false);
                    }
                    // With no global account to seed from, an account whose priority is still
                    // unresolved becomes main.
                    if (setasmain < 0) setasmain = 1;
                }
            }


            // This block only writes logs. Which branch runs does not change any state.
            if (setasmain>0 && e.logLevel >= 5) {
                SipAccount currentmain = getMainIfExists();
                if (currentmain != null) {
                    if ((isurionly && currentmain.matchesIdentity(acc)) || currentmain.equalsAccount(acc, isurionly)) {
                        e.log(5, "EVENT, (accounts) add switch main account same: "+acc.describe(), false);
                    } else {
                        if (acc.sameAs(currentmain)) {
                            e.log(5, "EVENT, (accounts) add switch main account similar: "+acc.describe()+" (from: "+currentmain.describe()+")", false);
                        } else {
                            e.log(5, "EVENT, (accounts) add switch main account: "+acc.describe()+" (from: "+currentmain.getUri()+")", false);
                        }
                    }
                } else {
                    if (isnew) {
                        e.log(5, "EVENT, (accounts) add set first main account: " + acc.describe(), false);
                    } else {
                        e.log(5, "EVENT, (accounts) add switch main account: " + acc.describe(), false);
                    }
                }
            }


            // matchuser true lets an entry with the same identity but other details receive the
            // merge.
            SipAccount oldacc = find(acc, true);
            if (oldacc!=null) {
                if (setasmain<0) setasmain = oldacc.priority;
                int oldsetasmain =  oldacc.priority;

                // Promoting a stored secondary demotes every current main through clearOldMain,
                // which also recomputes secondary. The -1 written just before it is then
                // overwritten.
                if (setasmain>=1 && oldsetasmain<1) {
                    if (e.logLevel >= 5) {
                        e.log(5, "EVENT, (accounts) add change to main account a: "+acc.describe(), false);
                    }

                    secondary = -1;
                    clearOldMain();
                }

                // When the account is the same as the stored entry, no fields are copied. Only
                // priority, the enabled flag and the register endpoint's closing flag are
                // adjusted, and setGlobalAccount is called on promotion without registration.
                if ((isurionly && oldacc.matchesIdentity(acc)) || oldacc.equalsAccount(acc, isurionly)) {
                    if (e.logLevel >= 5) {
                        e.log(5, "EVENT, (accounts) add already exists (same): " + acc.describe(), false);
                    }

                    if (acc.transport>=0 && oldacc.transport<0) {
                        oldacc.transport = 0;
                    }

                    if (setasmain>=1) {
                        if (oldsetasmain<1) {
                            secondary = -1;
                            oldacc.priority = setasmain;
                            if (e.logLevel >= 5) {
                                e.log(5, "EVENT, (accounts) add change existing to main: "+oldacc.describe(), false);
                            }
                            setGlobalAccount(oldacc, false);
                            SipEndpoint ep = oldacc.findRegisterEp(-1);
                            if (ep != null) {
                                ep.closing = false;
                            }
                            save();
                        }
                    } else {
                        // Demoting or keeping a secondary enables the stored entry only if the
                        // incoming one is enabled. A disabled incoming account never disables a
                        // stored one here.
                        if (acc.enabled) {
                            oldacc.enabled = true;
                        }
                        if (acc.enabled) secondary = 1;

                        if (oldsetasmain>0) {
                            oldacc.priority = setasmain;
                            if (e.logLevel >= 5) {
                                e.log(5, "EVENT, (accounts) add change existing to secondary: "+oldacc.describe(), false);
                            }
                            SipEndpoint ep = oldacc.findRegisterEp(-1);
                            if (ep != null) {
                                // Demotion sets the endpoint's closing flag and promotion clears
                                // it, at 702.
                                ep.closing = true;
                            }
                            save();
                        }
                    }
                    oldacc.priority = setasmain;
                    return oldacc;
                } else {
                    // When the stored main's details differ, promotion sets closing on the current
                    // main endpoint unless acc.scoreEp gives it a score of 1 or more.
                    if (setasmain>=1 && oldsetasmain<1) {
                        if (e.logLevel >= 5) {
                            e.log(5, "EVENT, (accounts) add change to main account b: "+acc.describe(), false);
                        }

                        secondary = -1;
                        if (e.callManager!=null) {
                            SipEndpoint oldep = e.callManager.getMainEndpoint();
                            if (oldep != null && acc.scoreEp(oldep)<1) {
                                oldep.closing = true;
                            }
                        }
                    }
                }

                // Measured before the update below, because after copyFrom or updateFrom the two
                // would no longer differ. The result decides between a full re-register and a
                // re-add.
                boolean changed = oldacc.differsFrom(acc);
                if (setasmain >= 0) {
                    acc.priority = setasmain;
                }

                if (e.logLevel >= 5) {
                    e.log(5, "EVENT, (accounts) add merge (changed:"+(changed?"true":"false")+") : "+acc.describe()+" (to account: "+oldacc.describe()+")", false);
                }

                if (exactset) {
                    oldacc.copyFrom(acc);
                } else {
                    oldacc.updateFrom(acc);
                }

                if (oldacc.priority>=1) {
                    // Registration is allowed only when this call turned a secondary into main. A
                    // main that already existed and is only updated does not register again
                    // through setGlobalAccount.
                    setGlobalAccount(oldacc, oldsetasmain<1);
                } else if (acc.enabled) {
                    secondary = 1;
                }

                SipEndpoint ep = oldacc.findRegisterEp(-1);
                if (ep != null) {
                    if (e.logLevel >= 5) {
                        ep.logEvent(5, "EVENT, (accounts) add apply account changes: "+acc.describe());
                    }
                    acc.setToEp(-1, ep);

                    if (changed) {
                        // A changed account always re-registers. An unchanged one re-registers
                        // only when registerState is 2 or more, which getRegStateString shows as
                        // Failed or Unregistered.
                        ep.register("account change");
                    } else if (ep.registerState>=2) {
                        ep.register("account readd");
                    }

                    if (e.delayedRegister && e.callManager!=null && acc.priority>=1) {
                        // With delayedRegister set, a main account change also schedules a
                        // registration 3500 ms later.
                        e.callManager.scheduleRegistration(3500L, "change main account");
                    }
                }
                save();

                return oldacc;
            }

            if (setasmain>=0) {
                acc.priority = setasmain;
            }
            // A new entry never keeps a negative priority: an unresolved -1 is stored as 0, a
            // secondary.
            if (acc.priority<0) {
                acc.priority = 0;
            }

            // A new main demotes the old ones and sets closing on the current main endpoint when
            // the new account scores it below 1.
            if (acc.priority>=1) {
                clearOldMain();

                if (e.callManager!=null) {
                    SipEndpoint oldep = e.callManager.getMainEndpoint();
                    if (oldep != null && acc.scoreEp(oldep)<1) {
                        oldep.closing = true;
                    }
                }
            }

            if (accounts.add(acc)) {
                if (e.logLevel >= 5) {
                    e.log(5, "EVENT, (accounts) add new: " + acc.describe(), false);
                }

                if (acc.priority>=1) {
                    setGlobalAccount(acc, true);
                } else if (acc.enabled) {
                    // An enabled new secondary sets the cached flag directly and sets
                    // engine.extraAccountsState to 2.
                    secondary = 1;
                    e.extraAccountsState=2;
                }

                if (e.delayedRegister && e.callManager!=null && acc.priority>=1) {
                    e.callManager.scheduleRegistration(3500L, "add main account");
                }

                save();

                return acc;
            }
            if (e.logLevel >= 5) {
                e.log(5, "WARNING, (accounts) add failed: "+acc.describe(), false);
            }

            // Even when the list refuses the add, a main account is still written to the global
            // settings.
            if (acc.priority>=1) setGlobalAccount(acc, true);
        } catch (Throwable th) {
            e.logError(2, "(accounts) add AddOrMerge", th);
        }
        return null;
    }


    /**
     * Returns true only when addOrMerge, called with setasmain 1 and merging, gives back a stored
     * entry.
     */
    public boolean switchMain(SipAccount acc) {
        SipEngine e=engine;
        try {
            if (e.logLevel >= 5) {
                e.log(5, "EVENT, (accounts) set main account: " + acc.describe(), false);
            }
            acc = addOrMerge(acc, 1, false);
            if (acc==null) {
                return false;
            }

            return true;
        } catch (Throwable th) {
            e.logError(2, "(accounts) SwitchMain", th);
        }
        return false;
    }


    /**
     * Returns the first enabled entry with priority 1 or more, in list order. If more than one
     * exists, later ones are ignored.
     */
    public SipAccount getMainIfExists() {
        try {
            if (accounts==null) return null;
            Iterator itr = accounts.iterator();
            while(itr.hasNext()) {
                SipAccount acc = (SipAccount)itr.next();

                if (acc!=null && acc.priority>=1 && acc.enabled) {
                    return acc;
                }
            }
        } catch (Throwable th) {
            engine.logError(2, "(accounts) GetMainIfExists", th);
        }

        return null;
    }


    /**
     * Falls back in order to find a main. An enabled main is taken first. Then come up to two
     * passes, the first over enabled entries only and the second over all: a registered and
     * connected originGlobal entry, any registered and connected entry, any originGlobal entry,
     * any registerable entry, and when level is above 0 the global settings. Level above 1 adds
     * any remaining priority 1 entry and finally the best-ranked enabled account.
     */
    public SipAccount getMain(int level) {
        try {
            SipAccount ret = getMainIfExists();
            if (ret!=null) {
                return ret;
            }

            for (int pass=0; pass<2; pass++) {
                //try to find main from sip accounts

                if (accounts!=null) {
                    Iterator itr = accounts.iterator();

                    while (itr.hasNext()) {
                        SipAccount tmpacc = (SipAccount) itr.next();
                        if (tmpacc != null && (pass!=0 || tmpacc.enabled) && tmpacc.originGlobal && tmpacc.isRegistered(-1)) {
                            if (tmpacc.isConnected(false)) {
                                return tmpacc;
                            }
                        }
                    }

                    itr = accounts.iterator();
                    while (itr.hasNext()) {
                        SipAccount tmpacc = (SipAccount) itr.next();
                        if (tmpacc != null && (pass!=0 || tmpacc.enabled) && tmpacc.isRegistered(-1)) {
                            if (tmpacc.isConnected(false)) {
                                return tmpacc;
                            }
                        }
                    }

                    itr = accounts.iterator();
                    while (itr.hasNext()) {
                        SipAccount tmpacc = (SipAccount) itr.next();
                        if (tmpacc != null && (pass!=0 || tmpacc.enabled) && tmpacc.originGlobal) {
                            return tmpacc;
                        }
                    }

                    itr = accounts.iterator();
                    while (itr.hasNext()) {
                        SipAccount tmpacc = (SipAccount) itr.next();
                        if (tmpacc != null && (pass!=0 || tmpacc.enabled) && tmpacc.isRegisterable()) {
                            return tmpacc;
                        }
                    }
                }

                if (level > 0) {
                    //try to get main from global settings
                    SipAccount globalacc = getGlobalAccount();
                    if (globalacc != null) {
                        if (pass==0) {
                            SipAccount existing = find(globalacc, true);
                            if (existing != null && !existing.enabled) {
                                // In pass 0, a global account whose stored copy is disabled is
                                // skipped, and continue moves on to pass 1. Pass 1 rescans the
                                // list without the enabled filter and then returns that same
                                // global account.
                                continue;
                            }
                        }
                        globalacc.originGlobal = true;
                        return globalacc;
                    }
                }

            }

            //retry to get secondary account as main
            if (level > 1 && accounts!=null) {
                Iterator itr = accounts.iterator();

                while (itr.hasNext()) {
                    SipAccount tmpacc = (SipAccount) itr.next();
                    if (tmpacc != null && tmpacc.priority>=1) {
                        return tmpacc;
                    }
                }

                // Minimum rank -1 with no filters means the highest-ranked enabled valid account.
                ret = getBestAccount(-1, "", "", "");
                if (ret!=null) {
                    return ret;
                }
            }

        } catch (Throwable th) {
            engine.logError(2, "(accounts) GetMain", th);
        }

        return null;
    }


    /**
     * Checks run in this order: no engine, invalid, disabled, no call manager, then the endpoint's
     * register state. Without endpoints, "Missing" means the account is not in the list. With
     * endpoints but no register endpoint, a stored account with an empty password reads "Missing
     * password".
     */
    public String getRegStateString(SipAccount acc) {
        if (engine==null) return "Not started";

        try {
            if (!acc.isValidAccount()) return "Invalid";
            if (!acc.enabled) return "Disabled";

            if (engine.callManager==null || engine.callManager.endpoints==null) {
                if (!contains(acc)) {
                    return "Missing";
                }
                return "Not started";
            }

            String status = "Unknown";
            SipEndpoint ep = acc.findRegisterEp(-1);
            if (ep!=null) {
                // registerState encodes the state: 0 connecting, 1 connected, 2 failed, 3 unregistered;
                // other values stay "Unknown".
                switch (ep.registerState) {
                    case 0 :
                        status = "Connecting...";
                        break;
                    case 1 :
                        status = "Connected";
                        break;
                    case 2 :
                        status = "Failed";
                        break;
                    case 3 :
                        status = "Unregistered";
                        break;
                }

                // The auth failure text is added for states 0, 2 and 3, never for Connected. For
                // example, registerState 2 with text "403" reads "Failed (403)".
                if (ep.registerState != 1 && ep.registerState>=0 && ep.registerState <= 3 && ep.authFailureText.length()>0) {
                    status += " (" + ep.authFailureText + ")";
                }
            } else {
                if (!contains(acc)) {
                    status = "No account";
                } else if (acc.password.length()<1) {
                    status = "Missing password";
                } else {
                    status = "Not started";
                }
            }

            return status;
        } catch (Throwable th) {
            engine.logException(2, "(accounts) GetAccountRegStateString", th);
            return "Error";
        }
    }


    /**
     * With format 1 or less, disabled entries are included; with any other format only enabled
     * ones are. Format 3 picks a field for each account through getDisplayFormat, and any other
     * format is passed to getAddressFor unchanged. Main entries are moved to the front with the
     * delimiter as a prefix. For example, [S1, M, S2] with delimiter "*" gives "S1", then "*M;S1",
     * then "*M;S1;S2".
     */
    public String formatAccounts(int format, String delimiter, boolean withstate, String accountseparator) {
        try {
            if (accounts==null) {
                return "";
            }

            if (accountseparator.length()<1) {
                accountseparator=";";
            }

            StringBuilder result = new StringBuilder();
            Iterator itr = accounts.iterator();
            int field = format;

            while(itr.hasNext()) {
                SipAccount acc = (SipAccount)itr.next();
                if (acc!=null && (format<=1 || acc.enabled)) {
                    if (format==3){
                        field = getDisplayFormat(acc);
                    }

                    if (result.length()>0) {
                        if (acc.priority>0) {
                            // Inserting at position 0 puts a main that was found later in front of
                            // earlier entries, with the separator placed between it and the rest.
                            result.insert(0, delimiter + acc.getAddressFor(field)+(withstate?(" ["+getRegStateString(acc)+"]"):"")+accountseparator);
                        } else {
                            result.append(accountseparator);

                            result.append(acc.getAddressFor(field));

                            if (withstate) {
                                result.append(" [");
                                result.append(getRegStateString(acc));
                                result.append("]");
                            }
                        }
                    } else {
                        // A main that is the first entry gets the delimiter prefix only when the
                        // delimiter is non-empty. No separator is added because nothing comes
                        // before it.
                        if (acc.priority>0 && delimiter.length()>0) {
                            result.append(delimiter);
                        }

                        result.append(acc.getAddressFor(field));

                        if (withstate) {
                            result.append(" [");
                            result.append(getRegStateString(acc));
                            result.append("]");
                        }
                    }
                }
            }

            return result.toString();
        } catch (Throwable e) {
            engine.logException(2, "(accounts) ToString", e);
        }

        return "";
    }


    /**
     * Text shorter than 3 characters is rejected, and "null" clears the list. Otherwise entries
     * are split on ';', or on '#' when there is no ';' and the text ends with '#'. Each entry is
     * parsed and merged through addOrMerge with setasmain -1. Only the first main stays main, and
     * later ones are set to priority 0. Returns true when at least one entry was stored.
     */
    public boolean loadFromString(String accounts_str) {
        if (accounts_str==null || accounts_str.length()<3) {
            return false;
        }

        try {
            if (engine.logLevel>= 7) {
                engine.log(7,"EVENT,(accounts) load from string: "+accounts_str, false);
            }

            if (accounts_str.equalsIgnoreCase("null")) {
                clear();
                return true;

            } else {
                loading = true;

                boolean saved=false;
                SipAccount acc, mainacc=null;
                int failures = 0;
                String allaccounts = accounts_str;

                String delim=";";
                if (!accounts_str.contains(";") && accounts_str.charAt(accounts_str.length()-1)=='#') {
                    delim="#";
                }

                // Adding the delimiter makes the last entry end with a delimiter like all the
                // others.
                allaccounts += delim;

                // Never more than 100 fields are read, empty ones included, so a very long string
                // is cut off after that many.
                for (int count=0; count<100 && allaccounts.length()>=1; count++) {
                    String acc_str = engine.textBefore(-1, allaccounts, false, delim);
                    allaccounts = engine.textAfter(-1, allaccounts, false, delim);
                    // Empty fields increase the failure count here, and parse failures increase it
                    // below. Once it passes 5 the loop stops. An empty field is not counted twice,
                    // because the later increment requires a non-empty field.
                    if (acc_str.length() < 1 && ++failures > 5) break;

                    // Entries starting with "[DISABLED]" are skipped completely. They are neither
                    // stored nor counted as failures.
                    if (acc_str.indexOf("[DISABLED]")!=0) {
                        acc = null;
                        if (acc_str.length()>=1) {
                            acc = new SipAccount(engine);

                            if (acc.loadFromString(acc_str)) {
                                acc = addOrMerge(acc, -1, false);
                            } else {
                                acc = null;
                            }
                        }

                        if (acc==null) {
                            if (acc_str.length()>=1 && ++failures > 5) break;
                        } else {
                            if (acc.priority>0) {
                                if (mainacc==null) {
                                    mainacc=acc;
                                } else if (mainacc!=acc) {
                                    acc.priority=0;
                                }
                            }

                            // A successful entry resets the count, so only consecutive failures
                            // end the loop. For example, six bad entries in a row stop it, while
                            // good entries in between keep it going.
                            failures = 0;
                            saved = true;
                        }
                    }
                }

                // loading is cleared before save so the one save at the end is not held back. The
                // exception path below also clears it.
                loading = false;
                if (saved) save();

                return saved;
            }
        } catch (Throwable e) {
            engine.logException(2, "(accounts) LoadFromString", e);
        }

        loading = false;
        return false;
    }


    /**
     * Returns 4 when the user name is unique among the other accounts, 5 when only the domain is
     * unique, and 2 otherwise.
     */
    public int getDisplayFormat(SipAccount acc) {
        if (acc==null) return 2;
        if (accounts==null) return 2;

        try {
            String acc_name = acc.getUser();
            String acc_domain = acc.getServer();
            boolean dupname=false, dupdomain=false;

            String other_name, other_domain;
            Iterator itr = accounts.iterator();

            while (itr.hasNext()) {
                SipAccount tmpacc = (SipAccount)itr.next();
                if (tmpacc != null && !tmpacc.sameAs(acc)) {
                    other_name=tmpacc.getUser();
                    other_domain=tmpacc.getServer();

                    if (!dupname && other_name.equalsIgnoreCase(acc_name)) {
                        dupname=true;
                        if (dupdomain) break;
                    }

                    if (!dupdomain && other_domain.equalsIgnoreCase(acc_domain)) {
                        dupdomain=true;
                        if (dupname) break;
                    }
                }
            }

            if (dupname==false && acc_name.length()>0) {
                return 4;
            }

            if (dupdomain==false && acc_domain.length()>0) {
                return 5;
            }
        } catch (Throwable e) {
            engine.logException(5, "(accounts) GetAccountDisplayFormat", e);
        }

        return 2;
    }


    /**
     * The cache value 0 answers false and 1 answers true without a scan. -1 scans for an enabled
     * entry below priority 1 that is not fcm and stores the result. An empty list stores 0.
     */
    public boolean hasSecondary() {
        if (accounts==null) return false;
        if (secondary==0) return false;
        if (secondary==1) return true;

        if (accounts.size()<1) {
            secondary=0;
        } else {
            try {
                Iterator itr = accounts.iterator();

                while (itr.hasNext()) {
                    SipAccount acc = (SipAccount) itr.next();

                    if (acc != null && acc.priority < 1 && acc.fcm == false && acc.enabled) {
                        secondary = 1;
                        return true;
                    }
                }
                secondary = 0;
            } catch (Throwable e) {
                engine.logException(2, "(accounts) HasSecondary", e);
            }
        }
        return false;
    }


    //return the best ranked enabled account, optionally matching server, region or user
    public SipAccount getBestAccount(int minrank, String server, String region, String user) {
        try {
            if (region.length()<1 && user.length()<1 && server.length()<1) {
                int rank, maxrank=-1;
                SipAccount acc;

                SipAccount ret=null;
                Iterator itr = accounts.iterator();

                while (itr.hasNext()) {
                    acc = (SipAccount)itr.next();
                    if (acc != null && acc.isValidAccount() && acc.enabled) {
                        rank=acc.getRank();
                        // Ties keep the earlier entry because the comparison is strict. Since
                        // maxrank starts at -1, a rank must be at least 0. For example, ranks 30,
                        // 50 and 50 with minrank 40 return the first 50.
                        if (rank>maxrank && rank>=minrank) {
                            ret=acc;
                            maxrank=rank;
                        }
                    }
                }

                return ret;
            } else {
                SipAccount cur = null;

                //exact matching
                for (int flags=0; flags<3; flags++) {
                    int rank, maxrank = -1;

                    for (SipAccount acc : accounts) {
                        if (acc != null && acc.isValidAccount() && acc.enabled) {
                            rank=acc.getRank();
                            if (rank>maxrank && rank>=minrank && acc.matchesFilter(flags, user, server, region)) {
                                cur=acc;
                                maxrank=rank;
                            }
                        }
                    }

                    if (cur!=null) {
                        return cur;
                    }
                }

                //matching server, or region and user
                if ((region.length()>0 || user.length()>0) && server.length()>0) {
                    for (int flags=0; flags<3; flags++) {
                        int rank, maxrank = -1;
                        SipAccount acc;
                        Iterator itr = accounts.iterator();

                        while (itr.hasNext()) {
                            acc = (SipAccount) itr.next();
                            if (acc != null && acc.isValidAccount() && acc.enabled) {
                                rank=acc.getRank();
                                if (rank>maxrank && rank>=minrank && (acc.matchesFilter(flags, "", server, "") || acc.matchesFilter(flags, user, "", region))) {
                                    cur=acc;
                                    maxrank=rank;
                                }
                            }
                        }

                        if (cur!=null) {
                            return cur;
                        }
                    }
                }
            }
        } catch(Throwable th) {
            engine.logError(2, "(accounts) GetBestAccount", th);
        }

        return null;
    }


    /**
     * Returns the non-fcm account with the highest scoreEp for the endpoint. A score must be above
     * 0 to count, and ties keep the earlier entry. The result is null when every score is 0 or
     * below.
     */
    public SipAccount findForEndpoint(SipEndpoint ep) {
        SipAccount best=null;

        try {
            if (accounts==null) {
                return null;
            }

            SipAccount tmpacc;
            int score, maxscore=0;

            Iterator itr = accounts.iterator();

            while (itr.hasNext()) {
                tmpacc= (SipAccount)itr.next();

                if (tmpacc!=null && !tmpacc.fcm) {
                    score=tmpacc.scoreEp(ep);

                    if (score>maxscore) {
                        maxscore=score;
                        best=tmpacc;
                    }
                }
            }
        } catch(Throwable th) {
            engine.logError(2, "(accounts) FindForEp", th);
        }

        return best;
    }


    /**
     * A cached secondary value of 0 gives 0 without scanning. Otherwise enabled entries below
     * priority 1 are counted, fcm entries included, whereas hasSecondary excludes them.
     */
    public int countSecondary() {
        int cnt=0;

        try {
            if (accounts!=null && secondary!=0) {
                if (accounts.size()<1) {
                    return 0;
                } else {
                    Iterator itr = accounts.iterator();

                    while (itr.hasNext()) {
                        SipAccount tmpacc = (SipAccount) itr.next();
                        if (tmpacc != null && tmpacc.priority < 1 && tmpacc.enabled) {
                            ++cnt;
                        }
                    }
                }
            }
        } catch(Throwable th) {
            engine.logException(2, "(accounts) SecondaryCount", th);
        }

        return cnt;
    }


    /**
     * Returns whether a list existed. Setting the list to null makes the next addOrMerge start
     * again from the global account. save then stores an empty string, because formatAccounts
     * returns "" for a null list.
     */
    public boolean clear() {
        boolean ret = accounts!=null;
        accounts = null;
        secondary = 0;

        engine.extraAccounts = "";
        engine.extraAccountsState = 0;

        save();

        return ret;
    }


    /**
     * Every main is set to priority 0. secondary is rebuilt only from entries that were already
     * enabled secondaries. Entries demoted in this loop are not counted, and fcm entries are not
     * excluded here.
     */
    public void clearOldMain() {
        try {
            if (accounts!=null) {
                SipAccount acc;
                secondary=0;
                Iterator itr = accounts.iterator();

                while (itr.hasNext()) {
                    acc = (SipAccount)itr.next();
                    if (acc!=null) {
                        if (acc.priority>=1) {
                            acc.priority = 0;
                        } else if (acc.enabled) {
                            secondary=1;
                        }
                    }
                }
            }
        } catch(Throwable th) {
            engine.logException(2, "(accounts) ClearOldMain", th);
        }
    }


    /**
     * Uses format -1 with an empty delimiter, so every entry is written, disabled ones included,
     * with the main first and no prefix. The same string is kept in engine.extraAccounts, which
     * the constructor reads before falling back to the setting.
     */
    public void save() {
        if (loading) return;

        try {
            engine.extraAccounts = formatAccounts(-1, "", false, ";");
            engine.saveSetting("extraregisteraccounts", engine.extraAccounts);
        } catch(Throwable th) {
            engine.logException(2, "(accounts) Save", th);
        }
    }

}
