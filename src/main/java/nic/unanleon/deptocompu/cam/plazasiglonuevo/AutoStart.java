/*
 * Starts or stops the hourly run of Servicio each time the receiver fires: with a network
 * connection it sets a repeating wake-up alarm that starts the service, and without one it cancels
 * that alarm. onReceive stores its context first because isOnline reads it.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

public class AutoStart extends BroadcastReceiver {
	Context contexto;

	@Override
	public void onReceive(Context context, Intent arg1) {
		contexto=context;
		if(!isOnline()){
		Intent intent = new Intent(context, Servicio.class);
	    // Built with the same target and request code as in the online branch, so it matches the
	    // alarm set there and cancel removes it.
	    PendingIntent mAlarmSender = PendingIntent.getService(context, 0, intent, 0);
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

	    
	    // Cuando no hay Internet
	    am.cancel(mAlarmSender);
		}else{
		Intent intent = new Intent(context, Servicio.class);
	    PendingIntent mAlarmSender = PendingIntent.getService(context, 0, intent, 0);
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    long firstTime = SystemClock.elapsedRealtime();
	    // One hour in milliseconds: 1000*60*60 = 3,600,000.
	    long intervalo =1000*60*60;
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, intervalo, mAlarmSender);
		}
	}
	public boolean isOnline() {
		boolean conectado=false;
	    try{
        ConnectivityManager cm = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Any exception while querying is swallowed and reported as offline.
        if (netInfo != null && netInfo.isConnected()) {
        	conectado=true;
        }
        }catch(Exception er)
        {
        	
        }
        return conectado;
    }
}
