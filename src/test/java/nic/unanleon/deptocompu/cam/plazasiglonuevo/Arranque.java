/*
 * Walks the screen that Abrir.listaSalas leaves open and prints it: the activity title, then for
 * the tags mitab1 to mitab3 the tab's label and the Titulo and precio texts inside its content,
 * then each row of the first two tabs' lists with title, short description and image size, and
 * last the newest toast. The Sitio rule has to be serving before listaSalas runs, because the
 * listing and image downloads happen inside that call.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): opens ListaSalas in Robolectric as the launcher does, with the stand-in site
 * serving, lets its downloads end and prints what the screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Rule
	public final Abrir.Sitio sitio = new Abrir.Sitio();

	@Test
	public void abrir() throws Exception {
		ListaSalas a = Abrir.listaSalas();
		// Tabs are reached through their specs on the shadow: a spec's content view id leads to
		// the layout that the tab shows.
		ShadowTabHost pestanas = shadowOf((TabHost) a.findViewById(android.R.id.tabhost));
		System.out.println("\n" + a.getTitle());
		for (int i = 1; i <= 3; i++) {
			TabHost.TabSpec pestana = pestanas.getSpecByTag("mitab" + i);
			System.out.println("\n[" + shadowOf(pestana).getIndicatorLabel() + "]");
			View contenido = a.findViewById(shadowOf(pestana).getContentViewId());
			imprimir(contenido.findViewById(R.id.Titulo));
			imprimir(contenido.findViewById(R.id.precio));
			// Only the first two tabs hold a list, so the null for the third makes the row loop
			// below print nothing for it.
			ListView lista = i == 1 ? a.listView : i == 2 ? a.listView02 : null;
			for (int j = 0; lista != null && j < lista.getCount(); j++) {
				// Each row is built fresh from the adapter with no view to reuse, so it shows only
				// position j's film.
				View fila = lista.getAdapter().getView(j, null, lista);
				Drawable imagen = ((ImageView) fila.findViewById(R.id.FilaImagen1)).getDrawable();
				System.out.println("  " + texto(fila, R.id.FilaTexto11) + " | " + texto(fila, R.id.des1) + " | imagen "
						+ (imagen == null ? "ninguna" : imagen.getIntrinsicWidth() + "x" + imagen.getIntrinsicHeight()));
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("\nAviso: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString().trim();
	}

	private static void imprimir(View vista) {
		// A tab whose content has no view with that id gets null here and prints nothing.
		if (vista != null) {
			System.out.println(((TextView) vista).getText().toString().trim());
		}
	}
}
