/*
 * Application subclass whose instance methods read the installed package's version name and
 * version code, and whose static helpers report locale, language, a currency code, memory use, and
 * can move the current Unity activity to the background. Tango reads the version strings through
 * getApplication().
 */
package com.telnonex.heroacademy2;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class TangoApplication extends Application
{
	@Override
    public void onCreate()
    {
        super.onCreate();

        Log.d("Tango","Tango init");
    }
	
	public String GetVersionString() 
	{
		// Kept when the package lookup fails; otherwise the result takes the form "versionName
		// (versionCode)", such as "1.2 (34)".
		String sVersionName = "(unknown)";
		
	    try {
	    	sVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	    	sVersionName += " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
	    } 
	    catch (PackageManager.NameNotFoundException e) { }
	    
	    return sVersionName;
	}

	public String GetBuildNumberString()
	{
		// "-1" is the text returned when the package lookup fails.
		String sBuildNumber = "-1";

		try {
			int buildNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			sBuildNumber = Integer.toString(buildNumber);
			Log.d("Tango","java get build number str: "+sBuildNumber);

		} catch (PackageManager.NameNotFoundException e) {
			Log.d("Tango","java get build number str failed");
		}

		return sBuildNumber;
	}

	// Moves the app to the background instead of finishing it
	public static void GoToBackground() {
	
		//Lets shove the activity to the back.
    	UnityPlayer.currentActivity.moveTaskToBack(true);
	}

	public static String GetDefaultLocale()
	{
		// Locale.toString joins language and country, such as "en_US".
		String str = java.util.Locale.getDefault().toString(); 
  		Log.d("Unity","Default locale: "+ str);

		return str;
	}

	public static String GetDefaultLanguage()
	{
		// Only the language code, such as "en" for the en_US locale.
		String str = java.util.Locale.getDefault().getLanguage(); 
  		Log.d("Unity","Default language: "+ str);

		return str;
	}

    public static String GetCurrencyGuess() {
        // For en_US this gives "USD"; Currency.getInstance throws IllegalArgumentException for a
        // locale with no country.
        return java.util.Currency.getInstance(java.util.Locale.getDefault()).toString();
    }

	public static int GetMemUsage()
    {
       // Fills the MemoryInfo for the current process.
       Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
       Debug.getMemoryInfo(memInfo);

       // PSS is reported in KB. For example, 200000 KB becomes 204800000 bytes; 2 GB and more
       // read as Integer.MAX_VALUE.
       return (int)Math.min(memInfo.getTotalPss() * 1024L, Integer.MAX_VALUE); //total PSS, converted from KB to bytes
    }

}
