/*
 * Receives the alarm broadcast scheduled by Tango.notificationCreate and turns its "message" and
 * "dbid" extras into a status-bar notification plus a long toast. The dbid is used as the
 * notification id and as the request code of the PendingIntent that reopens Tango, whose
 * HandleIntent reads the same "dbid" extra back. A broadcast without a "message" extra shows
 * nothing.
 */
package com.telnonex.heroacademy2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent )
    {
        Bundle bundle = intent.getExtras();
        
        String text = bundle.getString( "message" );
        if( text != null )
        {
        	// A missing "dbid" reads as 0, so such notifications share id 0.
        	int dbid = bundle.getInt( "dbid" );
        	
        	Context appContext = context.getApplicationContext();
        	Resources r = appContext.getResources();
        	// Icons are looked up by name at run time; getIdentifier returns 0 when a name is
        	// absent from the package.
        	int id_app 		= r.getIdentifier( "app_icon", 						"drawable" , appContext.getPackageName() );
        	int id_statIcon = r.getIdentifier( "ic_stat_tangonotificon", 	"mipmap" , 	 appContext.getPackageName() );

        	// creating notification and style
        	NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(appContext);
        		
        	// set icons
    		notifBuilder.setSmallIcon( id_statIcon );
    		notifBuilder.setLargeIcon( BitmapFactory.decodeResource( r, id_app ) );
    		
    		// set content
            notifBuilder.setAutoCancel(true);
            // The title is the app's label resource, so it follows the app name and locale.
            notifBuilder.setContentTitle( appContext.getString( appContext.getApplicationInfo().labelRes ) );
            notifBuilder.setSound( Uri.parse( "android.resource://"+appContext.getPackageName()+"/raw/notification" ) );
            notifBuilder.setContentText( text );
            notifBuilder.setTicker( text );
            notifBuilder.setWhen( System.currentTimeMillis() );
            notifBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            
            // The pattern is off/on timing in milliseconds: wait 1000 ms, then vibrate for 1000
            // ms.
            notifBuilder.setVibrate( new long[] { 1000, 1000 } );
            
            // launch
            NotificationManager manager = (NotificationManager)appContext.getSystemService( Context.NOTIFICATION_SERVICE );
            Intent newIntent = new Intent( appContext, Tango.class );
            // CLEAR_TOP with SINGLE_TOP lets a running Tango receive the intent through
            // onNewIntent rather than as a new instance.
            newIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            newIntent.putExtra( "dbid", dbid );
            // Using dbid as the request code keeps one PendingIntent per dbid; FLAG_UPDATE_CURRENT
            // replaces the extras of an existing one with the same dbid.
            PendingIntent pendIntent = PendingIntent.getActivity(appContext, dbid, newIntent , PendingIntent.FLAG_UPDATE_CURRENT );
            notifBuilder.setContentIntent( pendIntent );
            
            
            // Posting with the same dbid again replaces the earlier notification instead of adding
            // a second one.
            manager.notify( dbid, notifBuilder.build() );
            
            // also show the message as a toast
            Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
        }
    }
   

}
