package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	static ListaSalas listaSalas() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ListaSalas actividad = Robolectric.buildActivity(ListaSalas.class, lanzador).setup().get();
		esperar(actividad);
		return actividad;
	}

	/** Runs the main looper until the listing, prices and image tasks have finished. */
	static void esperar(ListaSalas actividad) throws InterruptedException {
		long limite = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (!(terminada(actividad.tarea) && terminada(actividad.Preciodescar) && terminada(actividad.tdi))
				&& System.currentTimeMillis() < limite);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean terminada(AsyncTask<?, ?, ?> tarea) {
		return tarea == null || tarea.getStatus() == AsyncTask.Status.FINISHED;
	}

	static void sinRed() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
