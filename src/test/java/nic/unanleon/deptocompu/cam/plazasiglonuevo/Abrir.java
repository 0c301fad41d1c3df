package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sitio.SitioWeb;

/**
 * Opens ListaSalas as the launcher does and waits for its downloads to end: used by the tests and
 * by Arranque.
 */
class Abrir {

	/** Serves the stand-in site for the length of each test. */
	static class Sitio extends ExternalResource {
		SitioWeb web;

		@Override
		protected void before() throws Exception {
			web = new SitioWeb(SitioWeb.CARPETA);
		}

		@Override
		protected void after() {
			web.detener();
		}
	}

	/** The app's background tasks, in the order that they were started. */
	private static final LinkedBlockingQueue<Runnable> TAREAS = new LinkedBlockingQueue<Runnable>();

	static ListaSalas listaSalas() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ShadowPausedAsyncTask.overrideExecutor(TAREAS::add);
		ListaSalas actividad = Robolectric.buildActivity(ListaSalas.class, lanzador).setup().get();
		esperar();
		return actividad;
	}

	/**
	 * Runs the listing, prices and image tasks one at a time on a thread of their own, as
	 * AsyncTask does, and lets the main looper catch up and lay out the screen before each: as on a
	 * device, a view that a task touches from its thread then throws.
	 */
	static void esperar() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Runnable tarea; (tarea = TAREAS.poll()) != null;) {
			Thread hilo = new Thread(tarea);
			hilo.start();
			hilo.join();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void sinRed() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
