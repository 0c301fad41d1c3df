/*
 * Checks a remote feed and posts a notification when its build date differs from the one kept in
 * preferences. onCreate starts a worker thread that runs iniciarServicio, ejecutarTarea and
 * Comparacion in turn; Comparacion reads the first lastBuildDate element into the static UltimaAct
 * and hands off to correr, which loads the stored value, compares and stops the service. Network
 * or parsing failures stop the service without notifying. The static fields are shared by every
 * instance in the process.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Servicio extends Service {
	
	public static Activity ACTIVIDAD;
	public SharedPreferences prefs;
	/**
	 * Holds the build date read from the feed; Comparacion sets it just before correr compares it.
	 */
	public static String UltimaAct="";
	public static String UltimaActReg="";
	public static int Nestrenos=0;
	
	public static void establecerActividadPrincipal(Activity actividad) {
		Servicio.ACTIVIDAD=actividad;
	} 
	
	public void onCreate(){
		
        super.onCreate();  // if you override onCreate(), make sure to call super().
		// The feed is read on a thread of its own: Android refuses network calls on the main one.
		new Thread(new Runnable() {
			public void run() {
				iniciarServicio();
			}
		}).start();
	}
	
	
	public void correr()
	 {
	     
		 UltimaActReg=cargarConfiguracion();
		 try
	     {
		     // Equal dates mean nothing new, so no notification; any other value, or an exception
		     // while comparing, posts one.
		     if (UltimaActReg.equals(UltimaAct) ){
		           
		       }else{
		       
		         LanzarNotificacion("Hay actualizaciones");
		       }
	     }catch(Exception e)
	     {
	       LanzarNotificacion("Hay actualizaciones");
	     }  
	  stopSelf();
	 }
	
	 
	 public void guardarConfiguracion(String dato)
	    {
	      // Same file name and key that cargarConfiguracion reads, so a value written here is what
	      // the next run compares against.
	      prefs = getSharedPreferences("AjpdSoftMonitorWifi",
	          Context.MODE_PRIVATE); // establecemos el modo del objeto preferences
	               
	            
	            SharedPreferences.Editor myEditor= prefs.edit(); // obtenemos un editor
	            myEditor.putString("GuardarSDCard", dato);
	           
	            myEditor.commit();
	       
	    }
	    public String cargarConfiguracion()
	    { // establecemos las preferencias para el modo normal
	     
	      prefs = getSharedPreferences("AjpdSoftMonitorWifi", Context.MODE_PRIVATE);
	     return prefs.getString("GuardarSDCard", "");
	    }

	  
	  public void LanzarNotificacion(String mensaje)
	  {
	    // Obtenemos una referencia al servicio de notificaciones
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager notManager = (NotificationManager) getSystemService(ns);

	    // Configuramos la notificación
	    int icono = R.drawable.icon;
	    CharSequence texto_notificacion = mensaje;
	    long hora = System.currentTimeMillis();

	    Notification notificacion = new Notification(icono, texto_notificacion, hora);

	    // Configuramos el Intent
	    Context contexto = getApplicationContext();
	    CharSequence titulo = "Cartelera Ejemplo";
	    CharSequence descripcion = mensaje;
	    // Tapping the notification opens ListaSalas.
	    Intent notIntent = new Intent(this, ListaSalas.class);
	    PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
	    notificacion.setLatestEventInfo(contexto, titulo, descripcion, contIntent);
	    
	   
	    
	    // Removes the notification once tapped; the fixed id 1 in the next call makes each new
	    // notification replace the previous one instead of stacking.
	    notificacion.flags |= Notification.FLAG_AUTO_CANCEL;

	    // Enviar notificación
	    notManager.notify(1, notificacion);
	  }
	  
	public void onDestroy(){
		super.onDestroy();		
		Log.i(getClass().getSimpleName(), "Servicio detenido");
	}

	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started, as the alarm set in
		// AutoStart does.
		return null;
	}
	
	public void iniciarServicio()
	{
		try {			
		   
			ejecutarTarea();

		} catch (Exception e) {
			stopSelf(); 
		}
		
	}
	private void ejecutarTarea()
	{
		  URL feed = null;
	   
		  
	      try {
	    	   feed = new URL("https://www.carteleraejemplo.example/feed/");
				Comparacion(feed);
				
	      } catch (MalformedURLException e) {
	              e.printStackTrace();
	              stopSelf(); 

	      }
		
	}	
	public boolean isOnline() {
		boolean conectado=false;
	    try{
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
        	conectado=true;
        }
        }catch(Exception er)
        {
        }
        return conectado;
    }

private void Comparacion(URL fuente) {
	// Without a connection the service stops at once and the feed is not fetched.
	if(isOnline()==false) {stopSelf();}else{
	
	// try-with-resources closes the stream on every exit, including the early return below.
	try (InputStream entrada = fuente.openStream()) {

		XmlPullParserFactory parserCreator = XmlPullParserFactory
				.newInstance();
		XmlPullParser parser = parserCreator.newPullParser();
			
		// A null encoding lets the parser detect it from the document.
		parser.setInput(entrada, null);
		
		int parserEvent = parser.getEventType();
		
		while (parserEvent != XmlPullParser.END_DOCUMENT) {
			switch (parserEvent) {

			case XmlPullParser.START_TAG:
				String Etiqueta = parser.getName();
					// Only the first lastBuildDate tag, matched in any letter case, is read; the
					// return stops parsing there. If the document has none, the loop ends at
					// END_DOCUMENT without calling correr.
					if (Etiqueta.equalsIgnoreCase("lastBuildDate")) {
					UltimaAct=parser.nextText();
					correr();
					return;
				}
				break;
			}
			parserEvent = parser.next();
		}
		
	}catch(Exception e){
			// Network and XML errors end the service with no notification.
			stopSelf();
	}
	}
}
}
