/*
 * Static getters and setters that keep service settings in one private SharedPreferences file,
 * each under a one-letter key declared at the bottom. Every setter opens an editor, writes one
 * value and calls apply. apply updates the in-memory copy at once and writes to disk in the
 * background, so a getter called right after sees the new value. Getters fall back to a value from
 * Defaults when the key is absent. The preferences object comes from PoroApplication's static
 * context and is cached, so no accessor may run before the application's onCreate.
 */
package com.dorrovio.porokello;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Defaults;
import com.dorrovio.porokello.util.Utils;

public final class ServiceSettings
{
	private ServiceSettings()
	{
	}

	/**
	 * Stored as given, with no range check; the getter returns it unchanged or the default.
	 */
	public static void setsightningDurationFlag(int minutes)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(g_sightningDurationFlagKey, minutes);
		editor.apply();
	}
	public static int getSightningDurationFlag()
	{
		return getPreferences().getInt(g_sightningDurationFlagKey, Defaults.g_defSightningDurationFlag);
	}
	public static void setDisclaimerVersionAvailable(int version)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(g_disclaimerVersionAvailableKey, version);
		editor.apply();
	}
	public static int getDisclaimerVersionAvailable()
	{
		return getPreferences().getInt(g_disclaimerVersionAvailableKey, Defaults.g_defDisclaimerVersionAvailable);
	}
    /**
     * Encodes the enum as 0 for not checked, 1 for not registered and 2 for registered. Any other
     * value, null included, is stored as 0.
     */
    public static void setUserRegistrationCheck(UserRegistrationCheck check)
    {
        int checkToInt = 0;
        if(check == UserRegistrationCheck.USER_REGISTRATION_NOT_REGISTERED)
            checkToInt = 1;
        else if(check == UserRegistrationCheck.USER_REGISTRATION_REGISTERED)
            checkToInt = 2;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(g_userRegistrationOkCheckedFlagKey, checkToInt);
        editor.apply();
    }
    public static UserRegistrationCheck getUserRegistrationCheck()
    {
        UserRegistrationCheck check = UserRegistrationCheck.USER_REGISTRATION_NOT_CHECKED;
        // An absent key reads as 0, and any number other than 1 or 2 (such as 5) also decodes to
        // not checked.
        int checkToInt = getPreferences().getInt(g_userRegistrationOkCheckedFlagKey, 0);
        if(checkToInt == 1)
            check = UserRegistrationCheck.USER_REGISTRATION_NOT_REGISTERED;
        else if(checkToInt == 2)
            check = UserRegistrationCheck.USER_REGISTRATION_REGISTERED;

        return check;
    }
	public static void setKeepAppForeground(boolean isForeground)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(g_keepAppForegroundKey, isForeground);
		editor.apply();
	}
	public static boolean getKeepAppForeground()
	{
		return getPreferences().getBoolean(g_keepAppForegroundKey, Defaults.g_defKeepAppForeground);
	}
	public static void setReindeerBell(int bell)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(g_reindeerBellKey, bell);
		editor.apply();
	}
	public static int getReindeerBell()
	{
		return getPreferences().getInt(g_reindeerBellKey, Defaults.g_defReindeerBell);
	}
	//merkkaa sovelluksen uusi versio
	public static void setAppVersionAvailable(String version)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(g_appVersionAvailableKey, version);
		editor.apply();
	}
	/**
	 * Kept as a string but returned as an int through Utils.versionStringToInt, which is also
	 * applied to the default string.
	 */
	public static int getAppVersionAvailable()
	{
		return Utils.versionStringToInt(getPreferences().getString(g_appVersionAvailableKey, Defaults.g_defAppVersionAvailable));
	}
	//merkkaa tietojen uusi versio
	public static void setMessageVersionAvailable(int version)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(g_messageVersionAvailableKey, version);
		editor.apply();
	}
	public static int getMessageVersionAvailable()
	{
		return getPreferences().getInt(g_messageVersionAvailableKey, Defaults.g_defMessageVersionAvailable);
	}
	//merkkaa tietojen versio
	public static void setMessageVersionRed(int version)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(g_messageVersionRedKey, version);
		editor.apply();
	}
	public static int getMessageVersionRed()
	{
		return getPreferences().getInt(g_messageVersionRedKey, Defaults.g_defMessageVersionRed);
	}
	//merkkaa hyväksytty disclaimer versio
	public static void setDisclaimerVersionAccepted(int version)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(g_disclaimerVersionAcceptedKey, version);
		editor.apply();
	}
	public static int getDisclaimerVersionAccepted()
	{
		return getPreferences().getInt(g_disclaimerVersionAcceptedKey, Defaults.g_defDisclaimerVersionAccepted);
	}
    public static void setAppVersionReminded()
    {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Stores the current wall-clock time in milliseconds rather than a caller value, so each
        // call marks now as the last reminder.
        editor.putLong(g_appVersionRemindedKey, System.currentTimeMillis());
        editor.apply();
    }
    public static long getAppVersionReminded()
    {
        return getPreferences().getLong(g_appVersionRemindedKey, Defaults.g_defAppVersionReminded);
    }

    //palvelun syklin aikaväli; tallentaa aina 30
	public static void setRetryReadingInterval(int seconds)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(g_retryReadIntervalKey, Defaults.g_defRetryReadInterval);
		editor.apply();
	}
	/**
	 * Reads key a, which no setter in this class writes, so it yields the Defaults value unless
	 * the file already holds one.
	 */
	public static int getReadingInterval()
	{
		return getPreferences().getInt(g_readIntervalKey, Defaults.g_defReadInterval);
	}
	public static int getRetryReadingInterval()
	{
		return getPreferences().getInt(g_retryReadIntervalKey, Defaults.g_defRetryReadInterval);
	}
	//debug/release
	public static void setFileLog(boolean debug)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(g_fileLogKey, debug);
		editor.apply();
	}
	public static boolean getFileLog()
	{
		// The default false is written here directly rather than taken from Defaults;
		// PoroApplication also writes false on every start.
		return getPreferences().getBoolean(g_fileLogKey, false);
	}

	/**
	 * The MQTT broker that the push client connects to.
	 */
	public static void setMqttUrl(String url)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(g_mqttUrlKey, url);
		editor.apply();
	}
	/**
	 * Returns the stored broker URL, or the Defaults URL when none has been set.
	 */
	public static String getMqttUrl()
	{
		return getPreferences().getString(g_mqttUrlKey, Defaults.g_defMqttUrl);
	}

	/**
	 * Lazily fetched once and reused. PoroApplication.getContext is null before onCreate, so an
	 * earlier call would fail here.
	 */
	private static SharedPreferences getPreferences()
	{
		if (m_preferences == null)
			m_preferences = PoroApplication.getContext().getSharedPreferences("com.dorrovio.porokello.servicesettings", Context.MODE_PRIVATE);
		return m_preferences;
	}

    /**
     * Stored data is found by these letters, so renaming one orphans its existing value. Each key
     * must stay unique, or two settings would overwrite each other.
     */
    private static final String g_readIntervalKey = "a";
    private static final String g_retryReadIntervalKey = "b";
    private static final String g_sightningDurationFlagKey = "c";
    private static final String g_userRegistrationOkCheckedFlagKey = "d";
    private static final String g_simulateDebug = "e";
    private static final String g_fileLogKey = "f";
    private static final String g_disclaimerVersionAvailableKey = "g";
    private static final String g_keepAppForegroundKey = "h";
    private static final String g_reindeerBellKey = "i";
    private static final String g_appVersionAvailableKey = "j";
    private static final String g_messageVersionAvailableKey = "k";
    private static final String g_messageVersionRedKey = "l";
    private static final String g_disclaimerVersionAcceptedKey = "m";
    private static final String g_appVersionRemindedKey = "n";
    private static final String g_mqttUrlKey = "o";

	/**
	 * Stays null until the first accessor goes through getPreferences.
	 */
	private static SharedPreferences m_preferences = null;
}
