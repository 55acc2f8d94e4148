/*
 * Static accessors that keep reader settings, flags and timestamps in the app's default
 * SharedPreferences, each under one of the key strings declared below. Every other method reaches
 * the store through getPrefs. Each write takes a fresh editor from getEditor and ends with commit,
 * which writes synchronously on the calling thread; its boolean result is ignored. Most methods do
 * nothing, or return a fixed default, when handed a null context, but the remind-me, update-later,
 * tooltip and isSettingSet methods have no such guard. Per-title and per-issue values append an id
 * or Guid to a key prefix, so each title or issue gets its own entry.
 */
package com.dorvavo.magclonerreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.storage.CacheDirectory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class AppPrefs {
    /**
     * Per-title key prefix: getLastUpdate and setLastUpdate append the title id, so title 15 is
     * stored under "lastupdate_215".
     */
    private static final String lastUpdate2 = "lastupdate_2";
    private static final String downloadVideos = "downloadvideos";
    /**
     * Kept as a string rather than a float; getMaxZoom parses it on every read.
     */
    private static final String maxZoom = "maxzoom";
    private static final String seenHowToRead = "seenhowtoread";
    private static final String seenHowToReadCustom = "seenhowtoreadcustom";
    private static final String seenCustomInfo = "seencustominfo";
    /**
     * Per-issue prefixes for the page position, with the issue Guid appended; custom and regular
     * reading use separate keys, so one never overwrites the other.
     */
    private static final String lastPageRead = "lastpageread_";
    private static final String lastPageReadCustom = "lastpagereadcustom_";
    private static final String returnToLast = "returnlast";
    private static final String doublePageLandscape = "doublepageland";
    private static final String registrationId = "registrationid";
    private static final String gcmLastAppVersion = "gcmlastappversion";
    private static final String gcmExpiry = "gcmexpiry";
    private static final String lastTitlesUpdate = "lasttitlesupdate";
    private static final String pmSignupDismissed = "pmdismissedsignupscreen";
    private static final String pmReadIssuesList = "pmreadissueslist";
    /**
     * The only public key, so other classes can pass it to the generic isSettingSet and
     * setSetting.
     */
    public static final String seenWelcomeScreen = "prefsseenwelcomescreen";
    private static final String welcomeEnabled = "prefsenablewelcome";
    private static final String remindMePressed = "prefspressedremindme";
    private static final String updateLaterPressed = "prefspressedupdatelater";
    private static final String hasRestored = "prefshasrestored2";
    private static final String storageLocation = "prefsstoragelocation";
    private static final String analyticsEnabled = "prefsenableanalytics";
    private static final String tooltipPreviewSeen = "prefsshowtooltippreview";
    private static final String developerMode = "prefsdevelopermode";
    private static final String showDeveloperOptions = "prefsshowdeveloperoptions";

    /**
     * Seven days in milliseconds: 86,400,000 × 7 = 604,800,000, which still fits in an int, so the
     * int product does not overflow before it widens to long. isRemindMeExpired and
     * isUpdateLaterExpired both use it.
     */
    private static long remindInterval = 86400000 * 7;

    /**
     * Returns 0 both for a null context and for a title that has never been stored.
     */
    public static long getLastUpdate(Context context, int titleId) {
        long update = 0;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            update = prefs.getLong(lastUpdate2 + titleId, 0);
        }

        return update;
    }

    public static void setLastUpdate(Context context, long updateTime, int titleId) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putLong(lastUpdate2 + titleId, updateTime);

            edit.commit();
        }
    }

    public static long getLastTitlesUpdate(Context context) {
        long update = 0;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            update = prefs.getLong(lastTitlesUpdate, 0);
        }

        return update;
    }

    public static void setLastTitlesUpdate(Context context, long updateTime) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putLong(lastTitlesUpdate, updateTime);

            edit.commit();
        }
    }

    public static boolean isDownloadVideos(Context context) {
        boolean downloadVideos = false;
        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            downloadVideos = prefs.getBoolean(AppPrefs.downloadVideos, false);
        }

        return downloadVideos;
    }

    /**
     * The stored string is parsed with Float.valueOf, so "2.5" gives 2.5f; the default "3" and the
     * null-context result 3f agree. A stored string that isn't a number makes Float.valueOf throw
     * NumberFormatException.
     */
    public static Float getMaxZoom(Context context) {
        if (context == null) return 3f;

        SharedPreferences prefs = getPrefs(context);
        return Float.valueOf(prefs.getString(AppPrefs.maxZoom, "3"));
    }

    /**
     * The custom flag picks one of two independent keys, so marking the help seen for custom
     * issues leaves it unseen for regular ones.
     */
    public static boolean isHowToReadSeen(Context context, boolean isCustomIssue) {
        boolean seenHelp = false;
        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            seenHelp = prefs.getBoolean(isCustomIssue ? seenHowToReadCustom : seenHowToRead, false);
        }

        return seenHelp;
    }

    public static void setHowToReadSeen(Context context, boolean hasSeen, boolean isCustomIssue) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(isCustomIssue ? seenHowToReadCustom : seenHowToRead, hasSeen);

            edit.commit();
        }
    }

    public static boolean isCustomInfoSeen(Context context) {
        boolean seenHelp = false;
        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            seenHelp = prefs.getBoolean(seenCustomInfo, false);
        }

        return seenHelp;
    }

    public static void setCustomInfoSeen(Context context, boolean hasSeen) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(seenCustomInfo, hasSeen);

            edit.commit();
        }
    }

    /**
     * Defaults to true, both when unset and for a null context.
     */
    public static boolean isReturnToLast(Context context) {
        boolean returnLast = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            returnLast = prefs.getBoolean(returnToLast, true);
        }

        return returnLast;
    }

    /**
     * Reads prefix + issue.Guid. An issue that was never read falls back to whatever
     * issue.getPageNumber(0) gives, not a literal 0. Returns 0 when the context or the issue is
     * null.
     */
    public static int getLastPageRead(Context context, Issue issue, boolean isCustom) {
        int lastPage = 0;

        if (context != null && issue != null) {
            SharedPreferences prefs = getPrefs(context);
            lastPage = prefs.getInt((isCustom ? lastPageReadCustom : lastPageRead) + issue.Guid, issue.getPageNumber(0));
        }

        return lastPage;
    }

    /**
     * Writes the same key getLastPageRead reads, so isCustom must match between the two calls;
     * IssueFiles.deleteIssue resets it to 0.
     */
    public static void setLastPageRead(Context context, Issue issue, int lastPageRead, boolean isCustom) {
        if (context != null && issue != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putInt((isCustom ? AppPrefs.lastPageReadCustom : AppPrefs.lastPageRead) + issue.Guid, lastPageRead);

            edit.commit();
        }
    }

    public static boolean isDoublePageLandscape(Context context) {
        boolean doublePage = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            doublePage = prefs.getBoolean(doublePageLandscape, true);
        }

        return doublePage;
    }

    public static void setDoublePageLandscape(Context context, boolean isDoublePage) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(doublePageLandscape, isDoublePage);

            edit.commit();
        }
    }

    /**
     * Opt-ins default to true; the literal keys must stay identical to those in setOptIn.
     */
    public static boolean isOptInPublishers(Context context) {
        boolean optedIn = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            optedIn = prefs.getBoolean("optinpublishers", true);
        }

        return optedIn;
    }

    public static boolean isOptInPartner(Context context) {
        boolean optedIn = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            optedIn = prefs.getBoolean("optinpartner", true);
        }

        return optedIn;
    }

    /**
     * Both flags go into one editor and one commit, so they are stored together.
     */
    public static void setOptIn(Context context, boolean optInPub, boolean optInPartner) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean("optinpublishers", optInPub);
            edit.putBoolean("optinpartner", optInPartner);

            edit.commit();
        }
    }

    /**
     * The empty string stands both for nothing stored and for a null context.
     */
    public static String getRegistrationId(Context context) {
        String lastRegistrationId = "";

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            lastRegistrationId = prefs.getString(registrationId, "");
        }

        return lastRegistrationId;
    }

    public static void setRegistrationId(Context context, String regId) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putString(registrationId, regId);

            edit.commit();
        }
    }

    /**
     * Integer.MIN_VALUE marks that no app version was stored, so any real version compares unequal
     * to it.
     */
    public static int getGcmLastAppVersion(Context context) {
        int appVersion = Integer.MIN_VALUE;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            appVersion = prefs.getInt(gcmLastAppVersion, Integer.MIN_VALUE);
        }

        return appVersion;
    }

    public static void setGcmLastAppVersion(Context context, int gcmAppVersion) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putInt(gcmLastAppVersion, gcmAppVersion);

            edit.commit();
        }
    }

    /**
     * A null context gives -1, while an unset key gives Integer.MIN_VALUE widened to long, so the
     * two cases are distinguishable.
     */
    public static long getGcmExpiry(Context context) {
        if (context == null) return -1;

        SharedPreferences prefs = getPrefs(context);
        return prefs.getLong(AppPrefs.gcmExpiry, Integer.MIN_VALUE);
    }

    public static void setGcmExpiry(Context context, long expiryTime) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putLong(AppPrefs.gcmExpiry, expiryTime);

            edit.commit();
        }
    }

    public static boolean isPmSignupDismissed(Context context) {
        boolean dismissed = false;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            dismissed = prefs.getBoolean(pmSignupDismissed, false);
        }

        return dismissed;
    }

    /**
     * Only ever writes true.
     */
    public static void dismissPmSignupScreen(Context context) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(pmSignupDismissed, true);

            edit.commit();
        }
    }

    /**
     * Copies the stored id set, adds issueId as a string and writes the whole set back; an id
     * already present leaves the contents unchanged but still rewrites it.
     */
    public static void addPmReadIssue(Context context, int issueId) {
        if (context != null) {
            Set<String> issueIds = getPrefs(context).getStringSet(pmReadIssuesList, null);

            if (issueIds == null) {
                issueIds = new HashSet<String>();
            } else {
                issueIds = new HashSet<String>(issueIds); // the stored set must not be modified in place
            }

            if (!issueIds.contains(String.valueOf(issueId))) {
                issueIds.add(String.valueOf(issueId));
            }

            SharedPreferences.Editor edit = getEditor(context);
            edit.putStringSet(pmReadIssuesList, issueIds);
            edit.commit();
        }
    }

    /**
     * Same as addPmReadIssue for every Issue.Id in the list, with one commit. An empty list
     * rewrites the stored set unchanged, or stores an empty set if none existed.
     */
    public static void addPmReadIssues(Context context, ArrayList<Issue> issuesList) {
        if (context != null) {
            Set<String> issueIds = getPrefs(context).getStringSet(pmReadIssuesList, null);

            if (issueIds == null) {
                issueIds = new HashSet<String>();
            } else {
                issueIds = new HashSet<String>(issueIds); // the stored set must not be modified in place
            }

            for (Issue issue : issuesList) {
                if (!issueIds.contains(String.valueOf(issue.Id))) {
                    issueIds.add(String.valueOf(issue.Id));
                }
            }

            SharedPreferences.Editor edit = getEditor(context);
            edit.putStringSet(pmReadIssuesList, issueIds);
            edit.commit();
        }
    }

    // Marks preview as shown, returning whether it had already been shown
    public static boolean markTooltipPreviewShown(Context context) {
        // The flag is read before it is set, so the first call returns false and every later call
        // returns true. There is no null-context check, so context must be non-null.
        SharedPreferences prefs = getPrefs(context);
        boolean hasShown = prefs.getBoolean(AppPrefs.tooltipPreviewSeen, false);

        SharedPreferences.Editor edit = getEditor(context);
        edit.putBoolean(AppPrefs.tooltipPreviewSeen, true);
        edit.commit();

        return hasShown;
    }

    /**
     * True once more than seven days have passed since setRemindMePressed stored its time; if it
     * was never pressed, the default 0 makes it true at once. Example: pressed at time T, it stays
     * false until now exceeds T + 604,800,000. Context must be non-null.
     */
    public static boolean isRemindMeExpired(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long previousPressedTime = prefs.getLong(AppPrefs.remindMePressed, 0);

        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();

        return (nowTime - remindInterval > previousPressedTime);
    }

    /**
     * Stores the current wall-clock time in milliseconds, which isRemindMeExpired compares
     * against.
     */
    public static void setRemindMePressed(Context context) {
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();

        SharedPreferences.Editor edit = getEditor(context);
        edit.putLong(AppPrefs.remindMePressed, nowTime);
        edit.commit();
    }

    /**
     * Unlike the other getters, a null context reports true here, while an unset key reports
     * false.
     */
    public static boolean isRestored(Context context) {
        if (context == null) return true;

        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(AppPrefs.hasRestored, false);
    }

    public static void setRestored(Context context, boolean hasRestored) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(AppPrefs.hasRestored, hasRestored);
            edit.commit();
        }
    }

    /**
     * The default path argument is computed on every call, even when a location is stored, because
     * Java evaluates it before getString runs. A null context returns the empty string.
     */
    public static String getStorageLocation(Context context) {
        if (context == null) return "";

        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(AppPrefs.storageLocation, CacheDirectory.getDefaultStorageDir(context).getPath());
    }

    public static void setStorageLocation(Context context, String path) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putString(AppPrefs.storageLocation, path);
            edit.commit();
        }
    }

    /**
     * Same seven-day rule as isRemindMeExpired, applied to its own timestamp, which
     * setUpdateLaterPressed writes.
     */
    public static boolean isUpdateLaterExpired(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long previousPressedTime = prefs.getLong(AppPrefs.updateLaterPressed, 0);

        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();

        return (nowTime - remindInterval > previousPressedTime);
    }

    public static void setUpdateLaterPressed(Context context) {
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();

        SharedPreferences.Editor edit = getEditor(context);
        edit.putLong(AppPrefs.updateLaterPressed, nowTime);
        edit.commit();
    }

    /**
     * Analytics default to on, including for a null context.
     */
    public static boolean isAnalyticsEnabled(Context context) {
        boolean analyticsEnabled = true;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            analyticsEnabled = prefs.getBoolean(AppPrefs.analyticsEnabled, true);
        }

        return analyticsEnabled;
    }

    public static void setAnalyticsEnabled(Context context, boolean analyticsEnabled) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(AppPrefs.analyticsEnabled, analyticsEnabled);
            edit.commit();
        }
    }

    public static boolean isDeveloperMode(Context context) {
        // A null context reports the stored default, off.
        if (context == null) return false;

        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(AppPrefs.developerMode, false);
    }

    /**
     * Whether partner apps show the start-up welcome; off unless set.
     */
    public static boolean isWelcomeEnabled(Context context) {
        boolean enabled = false;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            enabled = prefs.getBoolean(welcomeEnabled, false);
        }

        return enabled;
    }

    public static boolean isShowDeveloperOptions(Context context) {
        boolean showDev = false;

        if (context != null) {
            SharedPreferences prefs = getPrefs(context);
            showDev = prefs.getBoolean(showDeveloperOptions, false);
        }

        return showDev;
    }

    public static void setShowDeveloperOptions(Context context, boolean showDev) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(showDeveloperOptions, showDev);
            edit.commit();
        }
    }

    /**
     * Generic boolean read for any key, defaulting to false. Unlike setSetting, it does not check
     * for a null context.
     */
    public static boolean isSettingSet(Context context, String settingPrefId) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(settingPrefId, false);
    }

    public static void setSetting(Context context, String settingPrefId, boolean settingEnabled) {
        if (context != null) {
            SharedPreferences.Editor edit = getEditor(context);
            edit.putBoolean(settingPrefId, settingEnabled);
            edit.commit();
        }
    }

    /**
     * All accessors share this one default preferences file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns a new editor on each call, and its edits persist only when commit is called on that
     * same editor, which is why each setter fills and commits a single editor.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }
}
