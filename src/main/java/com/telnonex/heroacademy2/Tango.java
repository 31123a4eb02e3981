/*
 * Hosts the Unity player and exposes public methods for local notification scheduling, e-mail
 * sharing, a config-file editor, permission checks and device queries. Start-up clears cached
 * shader files, then creates the base activity, then inspects the launch intent; later intents
 * arrive through onNewIntent and take the same HandleIntent path. A press on a notification built
 * by NotificationAlarmReceiver leaves its dbid in PressedLocalNotifDBID until it is read and
 * reset, while a URI launch is forwarded to Unity's zPluginRelay object. Immersive full-screen
 * mode is reapplied on focus gain, system bar changes and dialog close.
 */
package com.telnonex.heroacademy2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.prime31.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class Tango extends UnityPlayerNativeActivity 
{
    /**
     * Holds the dbid of the notification that launched or resumed the activity; -1 means none.
     */
    private int PressedLocalNotifDBID = -1;
    /**
     * Request code tying requestPermissions to the matching case in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_PERMISSION_WRITE_EXTERNAL_STORAGE = 123;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the shader files are deleted before the base activity's
        // own start-up.
        clearShaderDir();
    	
        super.onCreate(savedInstanceState);
        Log.d("Unity","activity onCreate");

        
        // The launch intent is checked here; intents delivered while running come through
        // onNewIntent instead.
        HandleIntent( getIntent() ); 

        initUiVisibilityChangeListener();
    }
    
    @Override 
    protected void onStart() {
        super.onStart();
    }

    @Override 
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();        	    

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns after dialogs and app switches, when the system may have shown the bars
        // again.
        if (hasFocus) {
            enableImmersiveSticky();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void enableImmersiveSticky() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // The flags hide the status and navigation bars and lay content out as if they
                    // were hidden; with IMMERSIVE_STICKY a swipe shows the bars briefly and they
                    // hide again.
                    getCurrentFocus().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    
    /**
     * Declared native with no Java body; calling them needs a loaded native library that supplies
     * them.
     */
    public native void FAppWillResignActive();
    public native void FAppDidBecomeActive();
    

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void initUiVisibilityChangeListener()
    {
    	// The listener reapplies immersive mode whenever the system changes bar visibility, so
    	// bars shown by the system are hidden again.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    	{
    		try
    		{
	    		View decorView = getWindow().getDecorView();
	    	    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
	    	    {
	    	        @Override
	    	        public void onSystemUiVisibilityChange(int visibility)
	    	        {
	    	        	enableImmersiveSticky(); 
	    	        }
	    	    });
    		}
    		catch(Exception e) {;}
    	}
    }
    
    public int GetPressedLocalNotifDBID()
    {
        return PressedLocalNotifDBID;
    }
    /**
     * Restores the -1 "no notification" value so a later read does not report the same press
     * twice.
     */
    public void ResetPressedLocalNotifDBID()
    {
        PressedLocalNotifDBID = -1;
    }

    /**
     * Sends the version text, such as "1.2 (34)", and then the bare build number to Unity's
     * zPluginRelay object.
     */
    public void UpdateVersion() {
        String sVersion = ((TangoApplication)this.getApplication()).GetVersionString();
        Log.d("Unity","version: " + sVersion);
        UnityPlayer.UnitySendMessage("zPluginRelay", "SetVersionString", sVersion);
        UnityPlayer.UnitySendMessage("zPluginRelay", "SetBuildNumber", ((TangoApplication)this.getApplication()).GetBuildNumberString());
    }

    @Override 
    public void onNewIntent( Intent intent )
    {
        super.onNewIntent(intent);
        // With a single-top launch, notification presses reach a running activity here, so the
        // dbid is refreshed.
        HandleIntent( intent );
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Manages the intent that the activity is passed to see if it was launched from
     * a notification. Intent.getData() will not return null
     * if launch with url handler.
     */
    protected void HandleIntent( Intent intent )
    {
        // A null intent leaves PressedLocalNotifDBID unchanged.
        if( intent == null ) { return; }

        Bundle bundle = intent.getExtras();

        if(bundle == null)
        {
            // An intent with no extras clears any earlier notification press.
            PressedLocalNotifDBID = -1;
        }
        else  
        {
            // Extras without "dbid", such as a URL launch's, leave -1.
            PressedLocalNotifDBID = bundle.getInt( "dbid", -1 );
        }

        // Send path data to Unity.
        Uri pathUri = intent.getData();
        if( pathUri != null ) 
        {
            Log.d("Tango","   handle intent--->URI: " + pathUri.toString() );
            // The full URI string is passed as the message argument for Unity to parse.
            UnityPlayer.UnitySendMessage("zPluginRelay", "HandleCustomURL", pathUri.toString());
        }

    }

    /**
     * Looks in the app's external files directory for exactly one entry named "shader" and deletes
     * what it contains. Any exception, including one from a missing directory, is swallowed so
     * start-up continues.
     */
    protected void clearShaderDir() {
        try{
            File filesDir = getExternalFilesDir(null);
            if (filesDir.exists() && filesDir.isDirectory()) {
                // Find the shader cache directory.
                FilenameFilter shaderFilter = new FilenameFilter()
                {
                    public boolean accept(File aDirectory, String aFileName)
                    {
                        // Only the exact name "shader" matches; case differs means no match.
                        return aDirectory.exists() && aDirectory.isDirectory() && aFileName.equals("shader");
                    }
                };

                File[] shaderCacheDirs = filesDir.listFiles(shaderFilter);
                // Exactly one match is required; with zero matches nothing is deleted.
                if (shaderCacheDirs != null && shaderCacheDirs.length == 1) {
                    File shaderCacheDir = shaderCacheDirs[0];

                    // Get all cached shader items.
                    FilenameFilter writableFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File aDirectory, String aFileName) {
                            // The check is on the containing directory, so every entry is accepted
                            // when the shader directory exists and is writable.
                            return aDirectory.exists() && aDirectory.canWrite();
                        }
                    };

                    File[] cachedShaders = shaderCacheDir.listFiles(writableFilter);
                    if (cachedShaders != null) {
                        for (int i = 0; i < cachedShaders.length; ++i) {
                            // File.delete removes files and empty directories; its result is not
                            // checked.
                            cachedShaders[i].delete();
                        }
                    }
                }
            }
        }
        catch(Exception e) {;}
    }

    public boolean IsInternetReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    	// No active network gives null and so false; a network still connecting already counts as
    	// reachable.
    	return (info != null && info.isConnectedOrConnecting()); 
    }


    /**
     * Builds one ACTION_SEND_MULTIPLE intent with the image file as the first attachment, then
     * each path in filesToAttach in order, and opens a chooser. It returns true once the chooser
     * is started, before any mail is sent.
     */
    public Boolean EmailSendWithImageAndFiles(String address, String bccAddress, String subject, String body, String imageFileName, float quality, String[] filesToAttach, String callback, String cancelledCallBack) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/html");

        // The intent extras take arrays, so each single address is wrapped in a one-element array.
        String[] recipients = {address};

        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        String[] bccs = {bccAddress};

        intent.putExtra(Intent.EXTRA_BCC, bccs);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        ArrayList<Uri> uris = new ArrayList<Uri>();

        File file = new File(imageFileName);
        uris.add( Uri.fromFile(file) );


        // add file attachments to URIs
        if (filesToAttach != null)
        {
            for (String filepath : filesToAttach)
            {
                File anotherFile = new File(filepath);
                Uri anotherUri = Uri.fromFile(anotherFile);

                uris.add(anotherUri);
            }
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(intent, "Send Email"));

    	return true;
    }

    /**
     * Posts a dialog to the UI thread and returns true at once, before the user has seen or saved
     * anything. The file's text is shown in a full-screen editor; Ok writes it back and then sends
     * savedMethod to zPluginRelay.
     */
    public Boolean EditUserConfig(final String filename, final String savedMethod ) {
        
        final Tango tango = this;
        tango.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(tango);

                alert.setTitle("Edit Config");
                alert.setMessage("Edit user configuration");

                // Set an EditText view to get user input 
                final EditText input = new EditText(tango);

                // load file and display in the edit text
                final File file = new File(filename);
                // A missing file shows an empty editor, and Ok then creates the file.
                if (file.exists()) {
                    StringBuilder text = new StringBuilder();
                    try (BufferedReader brCfgFile = new BufferedReader(new FileReader(file))) {
                        String line;
                        while ((line = brCfgFile.readLine()) != null) {
                            text.append(line);
                            // A newline is appended after every line, so a file without a final
                            // newline gains one on save.
                            text.append('\n');
                        }
                    } catch (IOException e) {
                        Log.e("rbrown", "Error loading user config from file: "+e.getMessage());
                        // No dialog, so Ok can't overwrite the config with a partial read.
                        return;
                    }
                    input.setText(text);
                }

                alert.setView(input);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.e("rbrown", "OK clicked, saving file");
                        try {
                            // Writing to a ".new" sibling first means a failed write leaves the
                            // original file unchanged.
                            File newfile = new File(filename + ".new");
                            try (BufferedWriter out = new BufferedWriter(new FileWriter(newfile))) {
                                out.write(input.getText().toString());
                            }
                            newfile.renameTo(file);

                            // savedMethod names the Unity method to call; it is only reached after
                            // the write and rename code runs without an exception.
                            UnityPlayer.UnitySendMessage("zPluginRelay", savedMethod, "");
                        } catch (Exception e) {
                            Log.e("rbrown", "Error writing user config to file: "+e.getMessage());
                        }

                        // Called after both Ok and Cancel because the dialog may have brought the
                        // system bars back.
                        enableImmersiveSticky();
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        enableImmersiveSticky();
                    }
                });

               AlertDialog alertDialog = alert.create();

                // Copies the dialog's window attributes and widens them to MATCH_PARENT; they are
                // applied after show(), making the dialog fill the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(alertDialog.getWindow().getAttributes());

                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                alertDialog.show();
                alertDialog.getWindow().setAttributes(lp);


            }
        });
    	return true;
    }

    protected boolean isRotationOn() {
    	
    	// The setting defaults to 0 when absent, so an unset value reads as rotation off.
    	return Settings.System.getInt(getContentResolver(), 
    			Settings.System.ACCELEROMETER_ROTATION,0) == 1;

    }
    
    /**
     * Schedules a broadcast to NotificationAlarmReceiver timeSeconds from now on the
     * elapsed-realtime clock, which counts through sleep and wakes the device. For example, 2.5
     * seconds adds 2500 ms to SystemClock.elapsedRealtime().
     */
    public void notificationCreate( String text, float timeSeconds, int dbid )
    {
        Intent intent = new Intent( this, NotificationAlarmReceiver.class );
        intent.putExtra( "message", text );
        intent.putExtra( "dbid", dbid );
        
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        
        // With dbid as request code, scheduling the same dbid again matches the existing
        // PendingIntent and replaces its pending alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( this, dbid, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alarmManager 	= (AlarmManager)getSystemService( ALARM_SERVICE );  
        alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, (long)( SystemClock.elapsedRealtime() + ( timeSeconds * 1000.0f ) ), pendingIntent );

    }

    public boolean AreNotificationsEnabled() {
        return NotificationManagerCompat.from( getApplicationContext() ).areNotificationsEnabled();
    }

    public void notificationClearAll()
    {
        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService( NOTIFICATION_SERVICE );
        // Removes every notification this app has posted; alarms already scheduled by
        // notificationCreate still fire and post new ones.
        notificationManager.cancelAll();
    }

    /**
     * The permission is checked through the passed activity's context, not this activity's.
     */
    public boolean HasPermission_WriteExternalStorage(Activity act) {

        int currentPermission = ActivityCompat.checkSelfPermission(act.getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (currentPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        else {
            return false;
        }
    }

    public void RequestPermission_WriteExternalStorage(Activity act, String funcName) {

        int currentPermission = ActivityCompat.checkSelfPermission(act.getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When already granted nothing happens and no result callback follows.
        if (currentPermission == PackageManager.PERMISSION_GRANTED) {
            // do permitted stuff.
        }
        else {
            // ask permission - This pops up the system permision dialog asking for permissions.
            ActivityCompat.requestPermissions(act,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_ASK_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // This message is sent for request code 123 whether the permission was granted or
                // denied; grantResults is not read.
                UnityPlayer.UnitySendMessage("zPluginRelay", "LaunchIronSourceVideoInternal", "");
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
