/*
 * Mirrors the app's default shared preferences in public static fields, so the rest of the program
 * can read settings without a Context. loadPreferences copies every stored value into those fields
 * and uses a default for each missing key. The commit and set methods write one value
 * synchronously and then call loadPreferences again, so the fields match what was just stored.
 * getAsText, touchLogoModeIs and commitComposeFields read the fields directly, so loadPreferences
 * must have run first. getBooleanValue and getStringValue skip the fields and read a key through a
 * cached preferences instance.
 */
package com.caldalia.arseblog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * Utility class to store global values loaded from the shared preferences.
 */
public class ArseblogAppPreferences {

    /**
     * Used only by getBooleanValue and getStringValue. It is filled on first use from whichever
     * Context is passed then, and later calls reuse it.
     */
    private static SharedPreferences mSharedPrefs = null;

    //CORE SETTINGS
    public static String registrationId;
    /**
     * Single-character widget style codes. widgetStyle is kept as a String, and its default "R"
     * matches the red code.
     */
    public static char WIDGET_STYLE_BLACK = 'B';
    public static char WIDGET_STYLE_RED = 'R';
    /**
     * getAsText indexes AppInfo.title with this value, so a stored value outside that array's
     * range makes getAsText throw. The default is 1.
     */
    public static int widgetTarget; // index into AppInfo.title

    /**
     * Keys for the highlighted and hidden user names. The matching fields are null when a key was
     * never stored.
     */
    public static final String HIGHLIGHT_USER1 = "highlightUser1";
    public static final String HIGHLIGHT_USER2 = "highlightUser2";
    public static final String HIGHLIGHT_USER3 = "highlightUser3";
    public static final String HIGHLIGHT_USER4 = "highlightUser4";
    public static final String HIDE_USER = "hideUser";
    public static String highlightUser1; 
    public static String highlightUser2; 
    public static String highlightUser3;
    public static String highlightUser4;
    public static String hideUser; 

    /**
     * loadPreferences never sets this flag, so it keeps whatever value other code assigns.
     */
    public static boolean performClearCache = false;

    public static boolean swearWordFilter = false;

    //VISUAL SETTINGS
    private final static String FONT_SIZE_KEY = "fontSize";
    /**
     * Loaded from FONT_SIZE_KEY with default "M". setFontSize updates both this field and the
     * stored value.
     */
    public static String fontSize;
    public static boolean refreshOnScreenEntry;             // refresh the content of a screen when you move to it from another screen
    public static boolean colourCodeComments;     // colour code the comment headers
    public static boolean highlightMenu;           // highlight the main menu button for the displayed content
    public static String rotateMode;                 // allow rotation into landscape mode ('L', 'P' or 'A')
    /**
     * Stored as a String with default "T". touchLogoModeIs compares only its first character with
     * the TOUCH_LOGO_ACTION codes below.
     */
    public static String touchLogo;                  // what does touching the logo do?    ('D'isabled, 'H'ome, 'B'ack, 'T'op)
    public static boolean normalTheme;                   // use the normal Android theme
    public static boolean relativeTime;                  // show relative dates
    public static final String ROTATE_MODE_AUTO = "A";
    public static final String ROTATE_MODE_LANDSCAPE_ONLY = "L";
    public static final String ROTATE_MODE_PORTRAIT_ONLY = "P";
    public static final char SWIPE_ACTION_LEFT = 'L';
    public static final char SWIPE_ACTION_RIGHT = 'R';
    public static final char SWIPE_ACTION_DISABLED = 'D';
    public static final char TOUCH_LOGO_ACTION_HOME = 'H';
    public static final char TOUCH_LOGO_ACTION_BACK = 'B';
    public static final char TOUCH_LOGO_ACTION_TOP = 'T';
    public static final char TOUCH_LOGO_ACTION_DISABLED = 'D';


    //STORAGE OPTIONS
    public static boolean cacheToSD;               // Are images cached on the SD card?

    //USER DETAILS FOR POSTING COMMENTS
    public static String yourName;                      // name used when posting comments
    /**
     * The three posting details default to the empty string rather than null after a load.
     * commitComposeFields relies on this when it calls equals on them.
     */
    public static String yourEmail;                     // email used when posting comments
    public static String yourWebsite;                   // website used when posting comments
    public static boolean idAndroid;               // send your comments as posted by Android device 

    //DOWNLOAD LIMITS
    public static int maxArses;                      // max 'arse' count
    /**
     * The limits are stored as strings and converted with Integer.parseInt during loading. A
     * stored non-numeric value makes loadPreferences throw NumberFormatException.
     */
    public static int maxTweets;                     // constrain no. tweets downloaded
    public static int maxArticles;                   // constrain no. articles downloaded
    public static int maxArsecasts;             // constrain no. arsecasts downloaded

    //NOTIFICATIONS
    public static boolean notifyOnNew;             // pop a notification when there's something new
    public static boolean notifySound;                 // play a notification sound

    //ScreenVisibilitySettings
    public static boolean menuLiveBlog;
    /**
     * Section visibility flags, each defaulting to true. getAsText reports every one of them
     * except menuArseblog and menuAbout.
     */
    public static boolean menuArseblog;
    public static boolean menuColumnist;
    public static boolean menuAnr;
    public static boolean menuTwitter;
    public static boolean menuSettings;
    public static boolean menuBlogroll;
    public static boolean menuAbout;
    public static boolean menuArsecast;
    public static boolean menuNews;
    public static boolean menuTumblr;
    public static boolean menuFacebook;

    // keys for shared prefs
    public static final String KEY_DISABLE_ADS = "disableAds";
    public static boolean disableAds;

    // feature announcement flags
    public static final String PREFERENCES_FEATURE_ANNOUNCE_PUSH = "announce_push";
    /**
     * loadPreferences does not read these announcement keys. Their values are reached only through
     * the key-based getters and commit methods.
     */
    public static final String PREFERENCES_FEATURE_ANNOUNCE_TITLE_TOUCH = "announce_title_touch";
    public static final String PREFERENCES_FEATURE_ANNOUNCE_MENU_SWIPE = "announce_menu_swipe";

    /**
     * Private key, so setRegistrationId is the only writer of this key in this class.
     */
    private static String REGISTRATION_ID = "registrationId";
    public static String PUSH_ENABLED = "pushEnabled";
    public static String UPDATE_INTERVAL_MINS = "updateIntervalMins";

    /**
     * pushEnabled decides updateIntervalMins during loading. When it is true, the stored interval
     * is ignored.
     */
    public static boolean pushEnabled;
    public static int updateIntervalMins;

    public static String widgetStyle;
    public static boolean showSummary;

    //BACKGROUND REFRESH OPTIONS
    public static boolean bgRefreshNews;
    /**
     * The Arseblog, Arsecast and News refresh flags default to true. The Twitter, ANR and
     * Columnist flags default to false.
     */
    public static boolean bgRefreshArseblog;
    public static boolean bgRefreshTwitter;
    public static boolean bgRefreshAnr;
    public static boolean bgRefreshColumnist;
    public static boolean bgRefreshArsecast;

    //HIDDEN SECTIONS
    public static final String menuHiddenGunnerblogKey = "menuHiddenGunnerblog";
    /**
     * Each hidden-section flag has a public key constant and defaults to false. Other code can
     * call commitBoolean with the key, and the reload that follows refreshes the field.
     */
    public static boolean menuHiddenGunnerblog;
    public static final String menuHiddenEastLowerKey = "menuHiddenEastLower";
    public static boolean menuHiddenEastLower;
    public static final String menuHiddenGoonerholicKey = "menuHiddenGoonerholic";
    public static boolean menuHiddenGoonerholic;
    public static final String menuHiddenGoodplayaKey = "menuHiddenGoodplaya";
    public static boolean menuHiddenGoodplaya;
    public static final String menuHiddenLadyArseKey = "menuHiddenLadyArse";
    public static boolean menuHiddenLadyArse;
    public static boolean refreshOnBlogsSaySo;


    /**
     * Set only through setLoaded. loadPreferences sets it at its start.
     */
    private static boolean loaded;


    /**
     * Populate the static fields from the shared preferences
     */
    public static void loadPreferences(Context ctx)
    {
        // The flag is set before any value is read, so a parse failure further down still leaves
        // isLoaded returning true.
        setLoaded(true);
        // Fetches the preferences directly instead of using the cached mSharedPrefs instance.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        // Stays null until setRegistrationId has stored an id.
        registrationId = prefs.getString(REGISTRATION_ID, null);
        pushEnabled =  prefs.getBoolean(PUSH_ENABLED, false);

        disableAds = prefs.getBoolean(KEY_DISABLE_ADS, false);
        showSummary = (prefs.getBoolean("showSummary", true));

        // The default "R" is the same letter as WIDGET_STYLE_RED.
        widgetStyle = (prefs.getString("widgetStyle", "R"));

        highlightUser1 = (prefs.getString(HIGHLIGHT_USER1, null));
        highlightUser2 = (prefs.getString(HIGHLIGHT_USER2, null));
        highlightUser3 = (prefs.getString(HIGHLIGHT_USER3, null));
        highlightUser4 = (prefs.getString(HIGHLIGHT_USER4, null));
        hideUser = (prefs.getString(HIDE_USER, null));

        fontSize = ( prefs.getString(FONT_SIZE_KEY, "M"));
        refreshOnScreenEntry = (prefs.getBoolean("refreshOnScreenEntry", false));
        highlightMenu = (prefs.getBoolean("highlightMenu", true));
        // Defaults to ROTATE_MODE_AUTO. Any stored letter is copied as is, without checking it
        // against the three mode constants.
        rotateMode = (prefs.getString("rotateMode", ROTATE_MODE_AUTO));
        touchLogo = (prefs.getString("touchLogo", "T"));
        normalTheme = (prefs.getBoolean("normalTheme", true));

        String state = android.os.Environment.getExternalStorageState();
        // compareTo returns 0 only when the state string equals MEDIA_MOUNTED. So a mounted card
        // makes isSDMounted true, which becomes the default for cacheToSD.
        boolean isSDMounted = ( android.os.Environment.MEDIA_MOUNTED.compareTo(state) == 0 );
        // A value explicitly stored under "cacheToSD" always overrides the mount-state default.
        cacheToSD = ( prefs.getBoolean("cacheToSD", isSDMounted)  ); //defaults to whether the SD card is mounted

        yourEmail = ( prefs.getString("youremail", ""));
        yourName = ( prefs.getString("yourname", ""));
        yourWebsite = ( prefs.getString("yourwebsite", ""));

        //DOWNLOAD LIMITS
        maxArses = ( Integer.parseInt( prefs.getString("maxArses",  "50")) );
        // When the key is missing, the default "40" is parsed, so maxTweets becomes 40.
        maxTweets = (Integer.parseInt( prefs.getString("maxTweets","40") ));
        // The default is "0", so maxArticles is 0 when nothing is stored.
        maxArticles = (Integer.parseInt( prefs.getString("maxArticles",  "0")) );
        maxArsecasts = ( Integer.parseInt( prefs.getString("maxArsecasts",  "1")) );

        //NOTIFICATION SETTINGS
        notifyOnNew = ( prefs.getBoolean("notifyOnNew", true));
        notifySound = ( prefs.getBoolean("notifySound", true));

        swearWordFilter = ( prefs.getBoolean("swearWordFilter", false));
        idAndroid = ( prefs.getBoolean("idAndroid", true));
        colourCodeComments = ( prefs.getBoolean("colourCodeComments", true));
        // Stored as a string and parsed like the download limits, so a non-numeric value throws
        // here. The default is 1.
        widgetTarget = ( Integer.parseInt( prefs.getString("widgetTarget", "1") )) ;

        menuArseblog = prefs.getBoolean("menuArseblog", true);
        menuTwitter = prefs.getBoolean("menuTwitter", true);
        menuAnr = prefs.getBoolean("menuAnr", true);
        menuColumnist = prefs.getBoolean("menuColumnist", true);
        menuSettings = prefs.getBoolean("menuSettings", true);
        menuBlogroll = prefs.getBoolean("menuBlogroll", true);
        menuAbout = prefs.getBoolean("menuAbout", true);
        menuLiveBlog = prefs.getBoolean("menuLiveBlog", true);
        menuArsecast = prefs.getBoolean("menuArsecast", true);
        menuNews = prefs.getBoolean("menuNews", true);
        menuTumblr = prefs.getBoolean("menuTumblr", true);
        menuFacebook = prefs.getBoolean("menuFacebook", true);

        //BG REFRESH SETTINGS
        bgRefreshArseblog = prefs.getBoolean("bgRefreshArseblog", true);
        bgRefreshTwitter = prefs.getBoolean("bgRefreshTwitter", false);
        bgRefreshAnr = prefs.getBoolean("bgRefreshAnr", false);
        bgRefreshColumnist = prefs.getBoolean("bgRefreshColumnist", false);
        bgRefreshArsecast = prefs.getBoolean("bgRefreshArsecast", true);
        bgRefreshNews = prefs.getBoolean("bgRefreshNews", true);

        menuHiddenGunnerblog =  prefs.getBoolean(menuHiddenGunnerblogKey, false);
        menuHiddenEastLower =  prefs.getBoolean(menuHiddenEastLowerKey, false);
        menuHiddenGoonerholic =  prefs.getBoolean(menuHiddenGoonerholicKey, false);
        menuHiddenGoodplaya =  prefs.getBoolean(menuHiddenGoodplayaKey, false);
        menuHiddenLadyArse =  prefs.getBoolean(menuHiddenLadyArseKey, false);

        relativeTime = prefs.getBoolean("relativeTime", true);
        refreshOnBlogsSaySo = prefs.getBoolean("refreshOnBlogsSaySo", true);

        // When push is enabled, the interval is forced to -1. Otherwise the stored string is
        // parsed with default "-1". For example, push off with "30" stored gives 30, and push off
        // with nothing stored gives -1.
        if(pushEnabled)
            updateIntervalMins = -1;    // no interval refresh when push is enabled
        else
            updateIntervalMins =  Integer.parseInt(prefs.getString(UPDATE_INTERVAL_MINS, "-1"));

    }

    /**
     * Returns the six background-refresh flags, one per line, each line starting with a newline.
     * getAsText repeats the same block inline rather than calling this method.
     */
    public static String getRefreshItemsAsText(){
        String desc="";
        desc+="\nBG Refresh Items:";
        desc+="\n   ANR       " + bgRefreshAnr;
        desc+="\n   Arseblog  " + bgRefreshArseblog;
        desc+="\n   Arsecast  " + bgRefreshArsecast;
        desc+="\n   Columnist " + bgRefreshColumnist;
        desc+="\n   News      " + bgRefreshNews;
        desc+="\n   Twitter   " + bgRefreshTwitter;
        return desc;
    }

    /**
     * Builds a multi-line report from the current field values, with each bracketed section
     * followed by blank lines. Called before loadPreferences, it prints unloaded defaults. It
     * throws if widgetTarget is outside AppInfo.title's range.
     */
    public static String getAsText() {

        // build a string containing the preferences settings

        String desc="";

        //STORAGE
        desc += "\n[STORAGE OPTIONS]";
        desc += "\nCache Images To SD Card: " + cacheToSD;
        desc += "\n\n";

        //BEHAVIOUR SETTINGS
        desc += "\n[BEHAVIOUR SETTINGS]";
        desc += "\nTouch Logo Action: " + touchLogo;
        desc += "\nAuto Refresh On Open: " + refreshOnScreenEntry;
        desc += "\n\n";

        //BG REFRESH AND WIDGET
        desc += "\n[BACKGROUND UPDATE AND WIDGET]";
        // Shows -1 whenever push is enabled, because loadPreferences forces that value.
        desc += "\nBG Refresh Interval: " + updateIntervalMins;
        desc += "\nBG Refresh Items:";
        desc += "\n   ANR       " + bgRefreshAnr;
        desc += "\n   Arseblog  " + bgRefreshArseblog;
        desc += "\n   Arsecast  " + bgRefreshArsecast;
        desc += "\n   Columnist " + bgRefreshColumnist;
        desc += "\n   News      " + bgRefreshNews;
        desc += "\n   Twitter   " + bgRefreshTwitter;
        desc += "\nPlay Notification Sound: " + notifySound;
        // The only place in this class where widgetTarget is used as an array index.
        desc += "\nWidget Content: " + AppInfo.title[widgetTarget];
        // String concatenation prints "null" when no registration id has been stored.
        desc += "\nPushReg ID: " + registrationId;
        desc += "\nPush Enabled: " + pushEnabled;
        desc += "\n\n";


        //VISUAL SETTINGS
        desc += "\n[VISUAL SETTINGS]";
        desc += "\nFont Size: " + fontSize;
        desc += "\nRelative Time: " + relativeTime;
        desc += "\nSwear Word Filter: " + swearWordFilter;
        desc += "\nRotate Mode: " + rotateMode;
        desc += "\n\n";

        //DOWNLOAD LIMITS
        desc += "\n[DOWNLOAD LIMITS]";
        desc += "\nMax Articles: " + maxArticles;
        desc += "\nMax Tweets: " + maxTweets;
        desc += "\nMax Arsecasts: " + maxArsecasts;
        desc += "\n\n";


        //COMMENT SETTINGS
        desc += "\n[COMMENT SETTINGS]";
        // Only the settings listed here appear in the report. Fields such as widgetStyle,
        // showSummary, disableAds and the highlighted users are left out.
        desc += "\nAuto Refresh On Blogs Say So: " + refreshOnBlogsSaySo;
        desc += "\nyour Name: " + yourName;
        desc += "\nYour Email: " + yourEmail;
        desc += "\nYour Website: " + yourWebsite;
        desc += "\nMax 'Arse' Count: " + maxArses;
        desc += "\nId As Android: " + idAndroid;
        desc += "\nColour Code Comments: " + colourCodeComments;
        desc += "\n\n";

        // SECTIONS
        desc += "\n[SECTIONS]";
        // menuArseblog and menuAbout are not listed in this section.
        desc += "\nNews: " + menuNews;
        desc += "\nTumblr: " + menuTumblr;
        desc += "\nFacebook: " + menuFacebook;
        desc += "\nArsecast: " + menuArsecast;
        desc += "\nTwitter: " + menuTwitter;
        desc += "\nLive Blog: " + menuLiveBlog;
        desc += "\nColumnists: " + menuColumnist;
        desc += "\nANR: " + menuAnr;
        desc += "\nBlog Roll: " + menuBlogroll;
        desc += "\nSettings: " + menuSettings;
        desc += "\n\n";


        //HIDDEN STUFF
        desc += "\n[HIDDEN]";
        desc += "\nEnable GB: " + menuHiddenGunnerblog;
        desc += "\nEnable GH: " + menuHiddenGoonerholic;
        desc += "\nEnable EL: " + menuHiddenEastLower;
        desc += "\nEnable GP: " + menuHiddenGoodplaya;
        desc += "\nEnable LA: "+ menuHiddenLadyArse;
        desc += "\n\n";

        // The result starts with a newline, because every section header is prefixed by one.
        return desc;



    }

    /**
     * Creates the cached instance on the first call only. Later calls ignore pContext and return
     * the same instance.
     */
    private static SharedPreferences getSharedPreferences(Context pContext) {
        if (mSharedPrefs == null) {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        }
        return mSharedPrefs;
    }

    /**
     * touchLogo must be loaded and non-empty, otherwise charAt throws. For example, touchLogo "T"
     * and what TOUCH_LOGO_ACTION_TOP give true.
     */
    public static boolean touchLogoModeIs(char what){
        return (touchLogo.charAt(0)==what);
    }

    /**
     * Compares the arguments with the loaded fields and writes only if at least one differs. In
     * that case all three are rewritten, even the unchanged ones. A null argument never equals the
     * loaded string, so it triggers a write. The fields must be loaded first, otherwise the equals
     * calls throw.
     */
    public static void commitComposeFields(Context ctx, String name, String email, String website) {
        if (!yourName.equals(name) || !yourEmail.equals(email) || !yourWebsite.equals(website)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("yourname", name);
            editor.putString("youremail", email);
            editor.putString("yourwebsite", website);
            // commit writes synchronously, so the reload that follows reads the new values.
            editor.commit();
            // The full reload brings yourName, yourEmail and yourWebsite in line with what was
            // written.
            loadPreferences(ctx);
        }
    }

    /**
     * Reads straight from storage through the cached instance and never touches the static fields.
     * This suits keys that loadPreferences does not mirror.
     */
    public static boolean getBooleanValue(Context pContext, String key, boolean pDefaultValue) {
        return getSharedPreferences(pContext).getBoolean(key, pDefaultValue);
    }

    public static String getStringValue(Context pContext, String key, String pDefaultValue) {
        return getSharedPreferences(pContext).getString(key, pDefaultValue);
    }

    /**
     * Writes one boolean synchronously and then reloads every field. The return value of commit is
     * ignored.
     */
    public static void commitBoolean(Context pContext, String pKey, boolean pValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pKey, pValue);
        editor.commit();
        // Because of this reload, the static field mirroring pKey, if there is one, matches the
        // new value when this method returns.
        loadPreferences(pContext);
    }

    /**
     * Works like commitBoolean but for strings. Storing a non-numeric string under a limit key or
     * under widgetTarget makes this reload throw.
     */
    public static void commitString(Context pContext, String pKey, String pValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(pKey, pValue);
        editor.commit();
        loadPreferences(pContext);
    }

    /**
     * True once loadPreferences has started, or after setLoaded(true).
     */
    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean loaded) {
        ArseblogAppPreferences.loaded = loaded;
    }

    /**
     * The direct assignment is then overwritten by the reload inside commitString, which reads
     * back the same stored id.
     */
    public static void setRegistrationId(Context c, String id){
        registrationId = id;
        commitString(c, REGISTRATION_ID, id);
    }
    /**
     * Through the reload, enabling push also sets updateIntervalMins to -1. Disabling it restores
     * the stored interval.
     */
    public static void setPushEnabled(Context c, boolean b){
        pushEnabled = b;
        commitBoolean(c, PUSH_ENABLED, b);
    }
    /**
     * The reload inside commitString sets fontSize again from the value just stored.
     */
    public static void setFontSize(Context c, String what) {
        fontSize = what;
        commitString(c, FONT_SIZE_KEY, what);
    }
}
