/*
 * Checks ListaSalas end to end against the folder that SitioWeb serves. Each test opens the
 * activity through Abrir.listaSalas, which runs its download tasks to the end, then reads the
 * activity's fields, views, saved files, preferences and alarms. The Sitio rule starts a server
 * for each test, and a test stops it or cuts the network to reach the error and offline paths. The
 * offline test opens the activity three times, and each opening relies on the images and files
 * that the earlier one saved.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListaSalasTest {
	/**
	 * The same folder that Sala.loadImagen builds from the package name.
	 */
	private static final File IMAGENES = new File("/data/data/nic.unanleon.deptocompu.cam.plazasiglonuevo/app_Imagenes");
	@Rule
	public final Abrir.Sitio sitio = new Abrir.Sitio();

	@Test
	public void abreConSusTresPestanasYListas() throws Exception {
		ListaSalas a = Abrir.listaSalas();
		// Robolectric's TabHost keeps the added specs instead of building the tab widget.
		ShadowTabHost pestanas = shadowOf((TabHost) a.findViewById(android.R.id.tabhost));
		// Labels and content layouts pair by index with the tags mitab1 to mitab3.
		String[] etiquetas = { "Cartelera", "Proximamente", "Precios" };
		int[] contenidos = { R.id.login_tab, R.id.proximamente, R.id.preciolayout };
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec pestana = pestanas.getSpecByTag("mitab" + (i + 1));
			assertEquals(etiquetas[i], shadowOf(pestana).getIndicatorLabel());
			assertEquals(contenidos[i], shadowOf(pestana).getContentViewId());
		}
		// assertSame, not assertEquals: the list views must hold the activity's own adapter
		// objects.
		assertSame(a.salasAdapter, a.listView.getAdapter());
		assertSame(a.ProximaAdapter, a.listView02.getAdapter());
	}

	@Test
	public void cargaLaCarteleraDelSitio() throws Exception {
		// listFiles gives null while the folder doesn't exist yet, hence the null check; emptying
		// it proves that the images below come from the site.
		File[] viejas = IMAGENES.listFiles();
		for (int i = 0; viejas != null && i < viejas.length; i++) {
			viejas[i].delete();
		}
		ListaSalas a = Abrir.listaSalas();

		// Split by tipo: "Proximamente" films go to the second tab.
		assertEquals(Arrays.asList("El gran viaje", "Noche de lluvia"), titulos(a.salas));
		assertEquals(Arrays.asList("La pintora de hierro", "Marea alta"), titulos(a.proximamentes));
		// Row 0 of the coming-soon list, built without a view to reuse; des1 holds the short
		// description, cut and ended with "...".
		android.view.View fila = a.ProximaAdapter.getView(0, null, a.listView02);
		assertEquals("La pintora de hierro", ((TextView) fila.findViewById(R.id.FilaTexto11)).getText().toString());
		assertEquals("Estreno 8 de ener...", ((TextView) fila.findViewById(R.id.des1)).getText().toString().trim());
		// The site's 60x80 images, not the 48x48 icon, saved where the offline load reads them.
		assertEquals(80, ((BitmapDrawable) a.proximamentes.get(0).getImagen()).getBitmap().getHeight());
		assertEquals(80, ((BitmapDrawable) a.salas.get(1).getImagen()).getBitmap().getHeight());
		// Each file is named after the last path segment of its image link, as loadImagen names
		// it.
		assertTrue(new File(IMAGENES, "p1.jpg").isFile() && new File(IMAGENES, "2_.jpg").isFile());

		assertEquals("Actualización: 16  -  December  -  2026", a.titu.getText().toString());
		// precios.txt's first line is dropped.
		assertEquals("\nLunes a jueves: C$ 80\nViernes a domingo: C$ 100\nMiércoles de 2x1", precio(a));
		// The text on screen must equal precio.txt exactly, the copy that the offline opening
		// shows again.
		assertEquals(precio(a), new String(Files.readAllBytes(a.getFileStreamPath("precio.txt").toPath()), StandardCharsets.UTF_8));
		// Set from the task's thread, the prices throw and leave the screen waiting for a layout.
		assertFalse(a.findViewById(R.id.precio).isLayoutRequested());
		// prueba.xml has to be written and non-empty.
		assertTrue(a.getFileStreamPath("prueba.xml").length() > 0);

		// This key holds the feed's date; ServicioTest's guardarFecha writes the same key to set
		// the date that Servicio compares against.
		assertEquals("Wed, 16 Dec 2026 10:00:00 +0000",
				a.getSharedPreferences("AjpdSoftMonitorWifi", 0).getString("GuardarSDCard", ""));
		ShadowAlarmManager.ScheduledAlarm alarma = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// 3600000 ms is one hour, the period at which the alarm starts Servicio again.
		assertEquals(3600000, alarma.interval);
		assertEquals(Servicio.class.getName(), shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sinRespuestaDelSitioMuestraElErrorDeRed() throws Exception {
		// With the server stopped before opening, every download fails: the toast shows errordered
		// and both lists stay empty.
		sitio.web.detener();
		ListaSalas a = Abrir.listaSalas();
		assertEquals(a.getString(R.string.errordered), ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.salas.size() + a.proximamentes.size());
	}

	@Test
	public void sinRedLeeLaUltimaCarteleraDeSuCache() throws Exception {
		// The first opening, online, saves the listing; the second, with the server stopped, must
		// leave that copy as it was; the third, with no network, must show it without any toast.
		ListaSalas enLinea = Abrir.listaSalas();
		// A failed download keeps the saved listing and prices.
		sitio.web.detener();
		Abrir.listaSalas();
		// Clears the second opening's error toast, so that the null check below only sees the
		// offline opening.
		ShadowToast.reset();
		Abrir.sinRed();
		ListaSalas sinRed = Abrir.listaSalas();

		assertNull(ShadowToast.getTextOfLatestToast());
		List<Sala> antes = new ArrayList<Sala>(enLinea.salas);
		antes.addAll(enLinea.proximamentes);
		List<Sala> despues = new ArrayList<Sala>(sinRed.salas);
		despues.addAll(sinRed.proximamentes);
		// Spanned descriptions are compared as strings, pair by pair in list order; a height of 80
		// shows each image was read back from its saved file.
		assertEquals(titulos(enLinea.proximamentes), titulos(sinRed.proximamentes));
		assertEquals(antes.size(), despues.size());
		for (int i = 0; i < antes.size(); i++) {
			assertEquals(antes.get(i).getTitulo(), despues.get(i).getTitulo());
			assertEquals(antes.get(i).getDescripcioncorta().toString(), despues.get(i).getDescripcioncorta().toString());
			assertEquals(antes.get(i).getDescripcion().toString(), despues.get(i).getDescripcion().toString());
			assertEquals(80, ((BitmapDrawable) despues.get(i).getImagen()).getBitmap().getHeight());
		}
		assertEquals(enLinea.titu.getText().toString(), sinRed.titu.getText().toString());
		assertEquals(precio(enLinea), precio(sinRed));
	}

	@Test
	public void sinRedNiCacheMuestraElErrorYSigueAbierta() throws Exception {
		Abrir.sinRed();
		ListaSalas a = Abrir.listaSalas();
		assertEquals(a.getString(R.string.errordered), ShadowToast.getTextOfLatestToast());
		// With neither network nor a saved copy, the activity shows the error and must not finish.
		assertFalse(a.isFinishing());
		assertEquals(0, a.salas.size() + a.proximamentes.size());
	}

	@Test
	public void cadaFilaAbreSuDialogoConCompartirYWeb() throws Exception {
		ListaSalas a = Abrir.listaSalas();
		AlertDialog dialogo = tocarFila(a.listView, 0);
		assertEquals("El gran viaje", shadowOf(dialogo).getTitle().toString());
		assertEquals(a.salas.get(0).getDescripcion().toString(), shadowOf(dialogo).getMessage().toString());
		assertEquals("El gran viaje https://www.carteleraejemplo.example/el-gran-viaje/ - Desde @carteleraejemplo",
				compartido(a, dialogo));

		// A new dialog is opened for the web button, since an AlertDialog's buttons dismiss it
		// after a click.
		dialogo = tocarFila(a.listView, 0);
		dialogo.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Lets the click's posted work run before reading the started activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://www.carteleraejemplo.example/el-gran-viaje/"), web.getData());

		// Only a coming-soon film's share text carries the marker.
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		dialogo = tocarFila(a.listView02, 1);
		assertEquals("Marea alta", shadowOf(dialogo).getTitle().toString());
		assertEquals("Marea alta-PROXIMAMENTE- https://www.carteleraejemplo.example/marea-alta/ - Desde @carteleraejemplo",
				compartido(a, dialogo));
	}

	@Test
	public void actualizarRecargaSoloConRed() throws Exception {
		ListaSalas a = Abrir.listaSalas();
		// The task object shows whether item02 started a download: with network a new one replaces
		// it, without network the old one stays.
		Object primera = a.tarea;
		shadowOf(a).clickMenuItem(R.id.item02);
		assertNotSame(primera, a.tarea);
		// Runs the new task so that the lists are filled again.
		Abrir.esperar();
		assertEquals(Arrays.asList("El gran viaje", "Noche de lluvia"), titulos(a.salas));

		Abrir.sinRed();
		Object segunda = a.tarea;
		shadowOf(a).clickMenuItem(R.id.item02);
		assertSame(segunda, a.tarea);
	}

	@Test
	public void opcionesAbrenContactoYAcercaDe() throws Exception {
		ListaSalas a = Abrir.listaSalas();
		AlertDialog contacto = elegirOpcion(a, 0);
		assertEquals(a.getString(R.string.contacto_de_camon), shadowOf(contacto).getTitle().toString());
		// The contact text must have working links: LinkMovementMethod as the movement method and
		// at least one URLSpan.
		TextView mensaje = (TextView) contacto.findViewById(android.R.id.message);
		assertTrue(mensaje.getMovementMethod() instanceof LinkMovementMethod);
		assertTrue(((Spanned) mensaje.getText()).getSpans(0, mensaje.length(), URLSpan.class).length > 0);

		AlertDialog acerca = elegirOpcion(a, 1);
		assertEquals(a.getString(R.string.acerca_de_camon), shadowOf(acerca).getTitle().toString());
		assertEquals(a.getString(R.string.licencia), shadowOf(acerca).getMessage().toString());
	}

	/**
	 * Titles in list order, so that whole lists compare with one assertEquals.
	 */
	private static List<String> titulos(List<Sala> salas) {
		List<String> titulos = new ArrayList<String>();
		for (Sala sala : salas) {
			titulos.add(sala.getTitulo());
		}
		return titulos;
	}

	private static String precio(ListaSalas a) {
		return ((TextView) a.findViewById(R.id.precio)).getText().toString();
	}

	private static AlertDialog tocarFila(ListView lista, int posicion) {
		// Taps a row as the user would, with a freshly built view, its position and its id; the
		// dialog it opens is taken as the newest one.
		lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, lista.getItemIdAtPosition(posicion));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the dialog's share button and returns the text it hands to the chooser. */
	private static String compartido(ListaSalas a, AlertDialog dialogo) {
		// BUTTON_NEGATIVE is the share button; the chooser carries the send intent in
		// EXTRA_INTENT.
		dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent selector = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", envio.getType());
		return envio.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Opens the options popup from the action bar and taps its item at posicion. */
	private static AlertDialog elegirOpcion(ListaSalas a, int posicion) {
		// The setting item opens a popup list, so its ListView is taken from the newest popup
		// window and clicked by position: 0 opens contact, 1 about.
		shadowOf(a).clickMenuItem(R.id.setting);
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, posicion, menu.getItemIdAtPosition(posicion));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
