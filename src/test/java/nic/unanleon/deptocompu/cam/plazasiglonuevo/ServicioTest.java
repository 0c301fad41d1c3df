/*
 * Checks the hourly update check. AutoStart sets the alarm that starts Servicio when there is
 * network and clears it when there is none; Servicio compares the feed's date with the one saved
 * in preferences and posts a notification only when they differ. Each test saves a date with
 * guardarFecha, takes the alarm's intent from intentDeLaAlarma and starts Servicio with arrancar,
 * which waits until the service stops itself.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class ServicioTest {
	/**
	 * The managers come from the same application that the code under test uses, so their shadows
	 * see its alarms and notifications.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	@Rule
	public final Abrir.Sitio sitio = new Abrir.Sitio();

	@Test
	public void autoStartPoneLaAlarmaConRedYLaQuitaSinElla() {
		// A boot broadcast with network must set the hourly alarm; a connectivity broadcast once
		// the network is gone must remove it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarma = alarmas.getNextScheduledAlarm();
		assertEquals(3600000, alarma.interval);
		assertEquals(Servicio.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());

		Abrir.sinRed();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarmas.getNextScheduledAlarm());
	}

	@Test
	public void avisaCuandoCambiaLaFechaDelFeed() throws Exception {
		// A saved date different from the feed's makes Servicio post notification 1, and tapping
		// it opens ListaSalas.
		guardarFecha("Mon, 14 Dec 2026 10:00:00 +0000");
		assertTrue(arrancar(intentDeLaAlarma()).isStoppedBySelf());

		Notification aviso = shadowOf(avisos).getNotification(1);
		assertEquals("Hay actualizaciones", aviso.tickerText.toString());
		assertEquals("Cartelera Ejemplo", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.icon, aviso.icon);
		assertTrue((aviso.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		aviso.contentIntent.send();
		assertEquals(ListaSalas.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callaConLaMismaFechaSinSitioOSinRed() throws Exception {
		Intent intent = intentDeLaAlarma();
		// The same date as the feed's, an empty date with the site down, and no network must each
		// end with stopSelf and post nothing.
		guardarFecha("Wed, 16 Dec 2026 10:00:00 +0000");
		assertTrue(arrancar(intent).isStoppedBySelf());
		guardarFecha("");
		sitio.web.detener();
		assertTrue(arrancar(intent).isStoppedBySelf());
		Abrir.sinRed();
		assertTrue(arrancar(intent).isStoppedBySelf());
		assertEquals(0, shadowOf(avisos).size());
	}

	private void guardarFecha(String fecha) {
		app.getSharedPreferences("AjpdSoftMonitorWifi", Context.MODE_PRIVATE).edit().putString("GuardarSDCard", fecha).commit();
	}

	/** Sets the hourly alarm as AutoStart does, online, and returns the intent it starts Servicio with. */
	private Intent intentDeLaAlarma() {
		// Calls AutoStart directly instead of through a broadcast, so the alarm is set with no
		// looper to idle.
		new AutoStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		return shadowOf(alarmas.getNextScheduledAlarm().operation).getSavedIntent();
	}

	/** Starts Servicio and waits for its check, which runs on a thread of its own and ends with stopSelf. */
	private ShadowService arrancar(Intent intent) throws InterruptedException {
		ShadowService servicio = shadowOf(Robolectric.buildService(Servicio.class, intent).create().get());
		// Polls up to 500 times every 20 ms, about ten seconds, because the check runs on its own
		// thread; the loop stops as soon as stopSelf is seen, and returns anyway after that,
		// leaving the assertion to the caller.
		for (int i = 0; i < 500 && !servicio.isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		return servicio;
	}
}
