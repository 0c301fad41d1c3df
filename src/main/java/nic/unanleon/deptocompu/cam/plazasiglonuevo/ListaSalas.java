/*
 * Loads a list of film entries from an RSS feed, or from a cached copy when there is no network,
 * and shows them in two tabs, with a price text in a third tab. onCreate builds the tabs and
 * adapters, then starts TareaDescarga. That task parses each item into a Sala, starts
 * PrecioDescarga when online, and on completion sorts the items into the two adapters by tipo and
 * rewrites the cache file. After an error-free online load it also starts one TareaDescargaImagen
 * per list and schedules Servicio hourly. The static estado flag carries the online or offline
 * choice from parsing to these later steps.
 */
package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("NewApi")
public class ListaSalas extends ActionBarActivity implements PopupMenu.OnMenuItemClickListener {
	ListView listView;
	ListView listView02;
	/**
	 * Handed to salasAdapter in onCreate; the click handler indexes it by row id, so its order
	 * must match the adapter's rows.
	 */
	ArrayList<Sala> salas;
	ArrayList<Sala> proximamentes;
	/**
	 * Text of the feed's lastBuildDate; shown in the title, written to the cache and saved to
	 * preferences after an online load.
	 */
	private static String fechaupdate = "";
	SalaAdapter ProximaAdapter;
	SalaAdapter salasAdapter;
	Context context;
	private static boolean bConectado = true;
	TareaDescarga tarea;
	TareaDescargaImagen tdi;
	TextView titu;
	private static String URL_BASE;
	private static String URL_RSS;
	private static int i = 0;
	/**
	 * Set by TareaDescarga: true after reading the network feed, false after reading the cache or
	 * after any parse error.
	 */
	public static boolean estado = true;
	public SharedPreferences prefs;
	final String PRECIO_URL = "https://www.cartelera.example/salas/precios.txt";
	PrecioDescarga Preciodescar;
	int NEstrenos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);
		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		tabs.setup();

		// Pestaña cartelera
		tabs.setCurrentTab(0);
		TabHost.TabSpec spec = tabs.newTabSpec("mitab1");
		spec.setContent(R.id.login_tab);
		spec.setIndicator("Cartelera", getResources().getDrawable(R.drawable.pelicula));
		tabs.addTab(spec);

		// Pestaña próximamente
		spec = tabs.newTabSpec("mitab2");
		spec.setContent(R.id.proximamente);
		spec.setIndicator("Proximamente", getResources().getDrawable(R.drawable.sala));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("mitab3");
		spec.setContent(R.id.preciolayout);
		spec.setIndicator("Precios", getResources().getDrawable(R.drawable.usuario));
		tabs.addTab(spec);

		context = getApplicationContext();
		View title = getWindow().findViewById(android.R.id.title);
		URL_BASE = getString(R.string.url_base);
		URL_RSS = getString(R.string.url_rss);
		salas = new ArrayList<Sala>();
		proximamentes = new ArrayList<Sala>();
		salasAdapter = new SalaAdapter(context, R.layout.customrows, salas);
		ProximaAdapter = new SalaAdapter(context, R.layout.customrows, proximamentes);

		// execute runs onPreExecute on this thread at once, and that clears both adapters, so the
		// adapters must already exist here. titu is assigned below, which is still in time,
		// because onPostExecute runs only after onCreate returns.
		lanzaDescargaDeNoticias();

		listView = (ListView) findViewById(R.id.ListView01);
		listView02 = (ListView) findViewById(R.id.Listproxima);
		titu = (TextView) findViewById(R.id.Titulo);
		listView.setAdapter(salasAdapter);
		listView02.setAdapter(ProximaAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View vista,
					int position, long id) {
				// The row id is used as an index into salas, which relies on the adapter reporting
				// each row's position as its id.
				Sala n = salas.get((int) id);
				SalaAlertDialog nad = new SalaAlertDialog(ListaSalas.this, n);
				nad.show();
			}
		});

		listView02.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View vista,
					int position, long id) {
				Sala n = proximamentes.get((int) id);
				SalaAlertDialog nad = new SalaAlertDialog(ListaSalas.this, n);
				nad.show();
			}
		});

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/* Servicio */
	public void lanzaServicio() {
		Servicio.ACTIVIDAD = this;
		// Request code 0 and flags 0 give the same PendingIntent on every call, so a later
		// setRepeating replaces the earlier alarm rather than adding a second one.
		PendingIntent mAlarmSender = PendingIntent.getService(this, 0, new Intent(this, Servicio.class), 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Repeats every hour. Servicio.ACTIVIDAD is set above before the first run.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, mAlarmSender);			
	}

	public void finServicio() {
		// Stops a running Servicio instance; the repeating alarm registered by lanzaServicio is a
		// separate registration and is not touched here.
		Intent servicio = new Intent(this, Servicio.class);
		stopService(servicio);
	}

	/* Guardar configuraciones */
	public void guardarConfiguracion(String dato) {
		// Stores the value under one key in a private preferences file; cargarConfiguracion reads
		// it back and gives "" when nothing was saved.
		prefs = getSharedPreferences("AjpdSoftMonitorWifi", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Escribimos el dato con el identificador "GuardarSDCard"
		editor.putString("GuardarSDCard", dato);
		editor.commit();
	}

	public String cargarConfiguracion() {
		prefs = getSharedPreferences("AjpdSoftMonitorWifi", Context.MODE_PRIVATE);
		return prefs.getString("GuardarSDCard", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();

	}

	/**
	 * Walks the tree depth first, detaching each background drawable's callback. Children are
	 * handled before removeAllViews, because removing them first would leave nothing for the loop
	 * to visit.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.menu, m);
		return true;
	}

	/**
	 * A refresh while offline does nothing, with no message. Every item, including unknown ones,
	 * is reported as handled by returning true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		// Elemento seleccionado
		switch (item.getItemId()) {
		case R.id.item02:
			if (isOnline()) {
				lanzaDescargaDeNoticias();
			}

			break;

		case R.id.setting:
			Mostrarmenu();
			break;

		default:
			break;
		}
		return true;
	}

	private void Mostrarmenu() {
		// The popup is anchored to the action bar's setting item, and its clicks come back to
		// onMenuItemClick on this activity.
		PopupMenu mypopupmenu = new PopupMenu(this, findViewById(R.id.setting));
		MenuInflater inflater = mypopupmenu.getMenuInflater();
		inflater.inflate(R.menu.setting, mypopupmenu.getMenu());
		mypopupmenu.setOnMenuItemClickListener(this);
		mypopupmenu.show();
	}

	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.contacto:

			AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
			ab2.setTitle(R.string.contacto_de_camon);
			ab2.setIcon(getResources().getDrawable(R.drawable.alertdialog));
			ab2.setMessage(R.string.contactos);
			ab2.setPositiveButton(R.string.aceptar, null);
			AlertDialog contactoAlert = ab2.create();
			contactoAlert.show();
			((TextView) contactoAlert.findViewById(android.R.id.message))
					.setMovementMethod(new ScrollingMovementMethod());
			((TextView) contactoAlert.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance());
			break;

		case R.id.acercade:

			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.acerca_de_camon);
			ab.setIcon(getResources().getDrawable(R.drawable.alertdialog));
			ab.setMessage(R.string.licencia);
			ab.setPositiveButton(R.string.aceptar, null);
			ab.show();
			break;

		default:
			return super.onContextItemSelected(item);

		}
		return false;
	}

	/**
	 * Each call makes a new task and stores it in tarea, so the progress dialog's cancel listener
	 * always cancels the latest download.
	 */
	void lanzaDescargaDeNoticias() {

		try {
			tarea = new TareaDescarga();
			tarea.execute(new URL(URL_RSS));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("NewApi")
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Called from TareaDescarga's background thread. A malformed constant URL is thrown to that
	 * caller's catch.
	 */
	void LanzarDescargadePrecio() throws MalformedURLException {
		Preciodescar = new PrecioDescarga();
		Preciodescar.execute(new URL(PRECIO_URL));
	}

	// //////////////////////PRECIO DE CARTELERA /////////////////////////////

	private class PrecioDescarga extends AsyncTask<URL, String, String> {
		Boolean error = false;
		OutputStreamWriter fout;
		String str;

		@SuppressLint("NewApi")
		@Override
		protected synchronized String doInBackground(URL... params) {

			try {
				str = "";
				URL urlprecio = new URL(PRECIO_URL);
				BufferedReader in = new BufferedReader(new InputStreamReader(urlprecio.openStream(), "ISO-8859-1"));

				// La primera línea se descarta
				String linea;
				// The first line is dropped and each later line is added with a leading newline.
				// For lines "A", "B", "C" the result is "\nB\nC".
				if ((linea = in.readLine()) != null) {
					while ((linea = in.readLine()) != null) {

						str += "\n" + linea;
					}
				}
				in.close();
			} catch (Exception e) {

				Log.e("NetRed", e.getMessage().toString(), e);
				error = true;

			} catch (OutOfMemoryError e) {
				Log.e("NetPrecio", e.getMessage().toString(), e);
				error = true;
			}
			return str;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onProgressUpdate(String... progreso) {
			super.onProgressUpdate(progreso);
			salasAdapter.notifyDataSetChanged();
			ProximaAdapter.notifyDataSetChanged();

		}

		@SuppressLint("NewApi")
		@Override

		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// After a failed download the shown and saved prices stay as they were.
			if (error) {
				return;
			}
			TextView tx = (TextView) findViewById(R.id.precio);
			tx.setText(str);

			// crearFichero must come first because it assigns fout. Opening with MODE_PRIVATE
			// replaces the old file contents.
			crearFichero("precio.txt");
			try {
				fout.write(str);

				fout.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled() {

			super.onCancelled();

		}

		protected void crearFichero(String file) {
			try {
				fout = new OutputStreamWriter(openFileOutput(file, Context.MODE_PRIVATE));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Reads the feed from the network or from prueba.xml, builds Sala objects and then rebuilds
	 * prueba.xml from them. The saved copy uses the same tags the parser looks for, so it can be
	 * parsed again offline.
	 */
	private class TareaDescarga extends AsyncTask<URL, String, List<Sala>> {
		ProgressDialog progressDialog;
		boolean error = false;
		ArrayList<Sala> salasDescargadas;
		OutputStreamWriter fout;
		/**
		 * im counts items outside Proximamente and pr counts Proximamente items that carry
		 * content:encoded; the nth such item gets image number n. For the order cartelera,
		 * proximamente, cartelera the numbers are im 1, pr 1, im 2. Both start at 0 in each new
		 * task.
		 */
		int im = 0, pr = 0;
		/**
		 * Holds the cache XML being built; crearFichero replaces it with an empty builder before
		 * onPostExecute appends to it.
		 */
		StringBuilder sb = new StringBuilder();
		String imageSource = null;

		@SuppressLint("NewApi")
		@Override
		protected synchronized List<Sala> doInBackground(URL... params) {

			try {
				URL url = params[0];
				String str = "";
				salasDescargadas = new ArrayList<Sala>();
				XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
				XmlPullParser parser = parserCreator.newPullParser();
				InputStream entrada;

				if (!isOnline()) {
					entrada = openFileInput("prueba.xml");
					parser.setInput(entrada, null);
					estado = false;

					InputStream inputStream = openFileInput("precio.txt");
					BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					String linea;
					// Same first-line drop as PrecioDescarga. The saved text starts with "\n", so
					// its first line read back is empty, and dropping it returns the same text:
					// "\nB\nC" reads back as "", "B", "C" and is joined again to "\nB\nC".
					if ((linea = in.readLine()) != null) {
						while ((linea = in.readLine()) != null) {

							str += "\n" + linea;
						}
					}
					// Views are touched only on the UI thread.
					final String precios = str;
					runOnUiThread(new Runnable() {
						public void run() {
							TextView tx = (TextView) findViewById(R.id.precio);
							tx.setText(precios);
						}
					});
					in.close();
					inputStream.close();
				}

				else {
					// The price download is started as a separate task before the feed is opened.
					LanzarDescargadePrecio();
					entrada = url.openStream();
					parser.setInput(entrada, null);

					estado = true;
				}

				int parserEvent = parser.getEventType();
				// Recorremos todos los elementos del XML.

				while (parserEvent != XmlPullParser.END_DOCUMENT) {

					switch (parserEvent) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();

						// A lastBuildDate anywhere in the document overwrites fechaupdate, so the
						// last one read wins.
						if (tag.equalsIgnoreCase("lastBuildDate")) {
							fechaupdate = parser.nextText();

						}

						if (tag.equalsIgnoreCase("item")) {
							publishProgress(getString(R.string.descargandonoticia));
							Sala sala = new Sala();

							// Avanza al siguiente evento
							parserEvent = parser.next();
							boolean itemClosed = false;

							// Metemos todos los elementos del item hasta que
							// se cierre
							while (parserEvent != XmlPullParser.END_DOCUMENT && !itemClosed) {
								switch (parserEvent) {
								case XmlPullParser.START_TAG:
									// Copiamos título, fecha, categoría, enlace y contenido.
									tag = parser.getName();

									if (tag.equalsIgnoreCase("title")) {
										sala.setTitulo(parser.nextText());
									}
									// contains matches both the feed's pubDate and the lower-case
									// pubdate written to the cache.
									if (tag.toLowerCase().contains("pubdate")) {
										sala.setFecha(parser.nextText());
										
									}
									if (tag.equalsIgnoreCase("category")) {
										String cate = parser.nextText();
										// Strips all newlines and spaces, not only those at the
										// ends. This also removes the newlines the cache puts
										// around the CDATA text, so "\nProximamente\n" reads back
										// as "Proximamente".
										cate = cate.replaceAll("\n", "");
										cate = cate.replaceAll(" ", "");
										sala.setTipo(cate);
										Log.e("men", sala.getTipo());
									}
									if (tag.equalsIgnoreCase("link")) {
										sala.setLink(parser.nextText());
									}
									// This block reads the tipo set by an earlier category tag in
									// the same item, so category must come before content:encoded.
									// It drops the first "Sinopsis", "Tandas" and "Trailer", then
									// cuts from the first "<div>" up to the first "</div>",
									// keeping the "</div>". After that it cuts from the first
									// "<div class" up to the next "</div>". If a marker is absent,
									// indexOf gives -1 and substring throws, which ends the whole
									// parse in the outer catch with error set. The feed's own HTML
									// is kept in contenido, so the cache holds the same markers.
									if (tag.equalsIgnoreCase("content:encoded")) {
										String textoHtml = parser.nextText();
										sala.setContenido(textoHtml);

										textoHtml = textoHtml.replaceFirst("Sinopsis", "");
										textoHtml = textoHtml.replaceFirst("Tandas", "");
										textoHtml = textoHtml.replaceFirst("Trailer", "");
										String inicio = textoHtml.substring(0, textoHtml.indexOf("<div>"));
										String fin = textoHtml.substring(textoHtml.indexOf("</div>"),
												textoHtml.length());
										textoHtml = inicio + fin;
										inicio = textoHtml.substring(0, textoHtml.indexOf("<div class"));
										fin = textoHtml.substring(textoHtml.indexOf("</div>"), textoHtml.length());

										textoHtml = inicio + fin;
										// Removes every remaining "Ver", not only the first.
										textoHtml = textoHtml.replace("Ver", "");

										if (sala.getTipo().equalsIgnoreCase("Proximamente")) {
											// Only the first colon is removed, and only for
											// Proximamente items.
											textoHtml = textoHtml.replaceFirst(":", "");
										}

										// ImageGetter answers every img tag with an empty
										// drawable, so embedded images take no visible space;
										// their sources are not loaded.
										Spanned texto = Html.fromHtml(textoHtml, new ImageGetter(), null);
										sala.setDescripcion(texto);
										// The short form is the first 20 characters of the markup
										// plus "...", so it can end inside a tag. Markup shorter
										// than 20 characters makes substring throw, which ends the
										// parse with error set.
										textoHtml = textoHtml.substring(0, 20) + "...";
										Spanned texto2 = Html.fromHtml(textoHtml, new ImageGetter(), null);
										sala.setDescripcioncorta(texto2);
										// Online, the item gets a download link built from its
										// counter. Offline, it gets a drawable decoded from the
										// same-numbered file in the app's private image folder.
										// Drawable.createFromPath gives null when that file cannot
										// be decoded.
										if (estado) {
											if (sala.getTipo().equalsIgnoreCase("Proximamente")) {
												pr++;
												String linkImagen = "https://www.cartelera.example/salas/p" + pr + ".jpg";
												sala.setLinkImagen(linkImagen);

												} else {
												im++;
												String linkImagen = "https://www.cartelera.example/salas/" + im + "_.jpg";
												sala.setLinkImagen(linkImagen);
												}
										} else {
											if (sala.getTipo().equalsIgnoreCase("Proximamente")) {
												pr++;
												sala.setImagen(Drawable.createFromPath(
														"/data/data/nic.unanleon.deptocompu.cam.plazasiglonuevo/app_Imagenes/p"
																+ String.valueOf(pr) + ".jpg"));
												} else {
												im++;
												sala.setImagen(Drawable.createFromPath(
														"/data/data/nic.unanleon.deptocompu.cam.plazasiglonuevo/app_Imagenes/"
																+ String.valueOf(im) + "_.jpg"));
												}

										}
									}

									break;
								case XmlPullParser.END_TAG:
									// Solamente interesa cerrar el item
									// Ya solo nos interesa añadir el item al
									// list view, no los
									// tags anidados.

									String tag1 = parser.getName();
									// An item is added only when its own end tag arrives, so a
									// feed that ends inside an item drops that item.
									if (tag1.equalsIgnoreCase("item")) {
										itemClosed = true;
										salasDescargadas.add(sala);
									}
									break;
								}
								parserEvent = parser.next();
							}
						}
						break;

					default:
						break;
					}
					parserEvent = parser.next();
				}
				entrada.close();

			} catch (ConcurrentModificationException e) {
				Log.e("NetCarga", e.getMessage().toString(), e);
				error = true;
				// Setting estado false here keeps onPostExecute from starting image downloads or
				// the service. Items parsed before the failure stay in salasDescargadas and are
				// still shown.
				estado = false;

			} catch (Exception e) {
				Log.e("NetRed1", e.getMessage().toString(), e);
				error = true;

				estado = false;

			} catch (OutOfMemoryError e) {
				Log.e("NetPrecio", e.getMessage().toString(), e);
				error = true;
				estado = false;
			}
			return salasDescargadas;
		}

		class ImageGetter implements Html.ImageGetter {

			public Drawable getDrawable(String source) {
				// Only the last source seen is kept in imageSource.
				imageSource = source;

				return new BitmapDrawable();
			}
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ListaSalas.this.salasAdapter.clear();
			ListaSalas.this.ProximaAdapter.clear();

			progressDialog = ProgressDialog.show(ListaSalas.this, getString(R.string.espere),
					getString(R.string.descargandonoticias), true, true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ListaSalas.this.tarea.cancel(true);

				}
			});

		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled() {
			super.onCancelled();
			ListaSalas.this.salasAdapter.clear();
			ListaSalas.this.ProximaAdapter.clear();

			salasDescargadas = new ArrayList<Sala>();
		}

		@SuppressLint("NewApi")
		@Override
		protected void onProgressUpdate(String... progreso) {

			super.onProgressUpdate(progreso);
			progressDialog.setMessage(progreso[0]);
			ListaSalas.this.salasAdapter.notifyDataSetChanged();
			ListaSalas.this.ProximaAdapter.notifyDataSetChanged();

		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(List<Sala> result) {
			super.onPostExecute(result);
			ListaSalas.this.salasAdapter.notifyDataSetChanged();
			ListaSalas.this.ProximaAdapter.notifyDataSetChanged();
			progressDialog.dismiss();
			// After an error the saved cache stays as it was: only an error-free load rewrites it.
			if (!error) {
				crearFichero("prueba.xml");
			}
			sb.append("<rss>\n");
			sb.append("<channel>\n");

			Iterator<Sala> in = salasDescargadas.iterator();

			while (in.hasNext()) {
				Sala n = in.next();
				// Items whose tipo is not "Proximamente", ignoring case, go to the cartelera list.
				if (!n.getTipo().equalsIgnoreCase("Proximamente")) {
					ListaSalas.this.salasAdapter.add(n);

				} else {
					ListaSalas.this.ProximaAdapter.add(n);
				}
				// Set inside the loop, so an empty item list leaves the title and the cache's
				// lastBuildDate unset. The same date is written once per item; on reading back,
				// the last one wins and it has the same value.
				titu.setText("Actualización: " + formatoFecha(fechaupdate));
				sb.append("<lastBuildDate>" + fechaupdate + "</lastBuildDate>\n");
				sb.append("<item>\n");
				// Title and link are escaped because they are written as element text. The CDATA
				// sections below are written without escaping; content:encoded holds the feed's
				// own HTML with nothing around it, so it reads back as it came.
				sb.append("<title>" + escaparXml(n.getTitulo()) + "</title>\n");
				sb.append("<pubdate>" + n.getFecha() + "</pubdate>\n");
				sb.append("<link>" + escaparXml(n.getLink()) + "</link>\n");
				sb.append("<category>\n" + "<![CDATA[\n" + n.getTipo() + "\n]]>\n" + "</category>\n");
				sb.append("<content:encoded><![CDATA[" + n.getContenido() + "]]></content:encoded>\n");
				sb.append("<description>\n" + "<![CDATA[\n" + n.getDescripcioncorta() + "]]>\n</description>\n");

				sb.append("</item>\n");
			}
			sb.append("</channel>\n");
			sb.append("</rss>\n");
			try {
				if (!error) {
					fout.write(sb.toString());
					fout.close();
				}
			} catch (IOException e) {

				e.printStackTrace();
			}

			// An offline load without error shows no message and starts neither image downloads
			// nor the service.
			if (error) {

				Toast.makeText(context, R.string.errordered, Toast.LENGTH_LONG).show();
			} else {

				if (estado) {

					// Each list gets its own task. On platforms where execute runs tasks one after
					// another, the second image task waits for the first to end.
					lanzaDescargaDeImagenes(salas);
					lanzaDescargaDeImagenes(proximamentes);
				}

				if (estado) {
					guardarConfiguracion(fechaupdate);
					lanzaServicio();
					
					}

			}

		}

		// Escapa el texto para escribirlo dentro de un elemento XML
		protected String escaparXml(String texto) {
			// htmlEncode escapes characters such as &, < and >, so "A & B" is written as "A &amp;
			// B" and the parser turns it back into "A & B". A null value is passed through
			// unchanged.
			return texto == null ? null : TextUtils.htmlEncode(texto);
		}

		/**
		 * Opens the cache file, replacing its old contents, and resets sb. If opening fails, fout
		 * keeps its earlier value, which is null on this task's first open.
		 */
		protected void crearFichero(String file) {
			try {
				fout = new OutputStreamWriter(openFileOutput(file, Context.MODE_PRIVATE));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			sb = new StringBuilder();
		}

		/**
		 * The deprecated Date(String) constructor parses the feed's date text and throws
		 * IllegalArgumentException on text it cannot read. The pattern gives a two-digit day, the
		 * full month name in the default locale and a four-digit year, joined by " - ".
		 */
		protected String formatoFecha(String f) {
			String formatoFecha = "dd ' - ' MMMMM ' - ' yyyy";

			Date data = new Date(f);
			SimpleDateFormat formatter = new SimpleDateFormat(formatoFecha);
			String dateString = formatter.format(data);
			return dateString;

		}
	}

	void lanzaDescargaDeImagenes(ArrayList<Sala> des) {

		tdi = new TareaDescargaImagen();
		// The task walks its own copy: a refresh clears and refills des on the UI thread meanwhile.
		tdi.execute(new ArrayList<Sala>(des));
	}

	/**
	 * Loads each Sala's image in the background and refreshes both lists as images arrive. It
	 * keeps working until every image in the copy reports a positive height.
	 */
	private class TareaDescargaImagen extends AsyncTask<List<Sala>, String, Drawable> {
		int ij = 0;

		@SuppressLint("NewApi")
		@Override
		protected synchronized Drawable doInBackground(List<Sala>... listas) {
			List<Sala> noticias = listas[0];

			// An empty list skips the loop at once, so onPostExecute only refreshes the lists.
			int imagenesSinCargar = noticias.size();

			// Reintenta cada segundo hasta que todas las imágenes estén cargadas
			while (imagenesSinCargar > 0) {
				// Each pass starts from the full count and subtracts one per loaded image. With 3
				// items of which 1 has loaded, the count drops from 3 to 2, two loads are tried,
				// and a new pass follows after the pause.
				imagenesSinCargar = noticias.size();
				ListIterator<Sala> iterator = noticias.listIterator();
				while (iterator.hasNext()) {
					Sala n = iterator.next();
					if (n.getImagen() != null && n.getImagen().getIntrinsicHeight() > 0) {
						imagenesSinCargar--;
					} else {
						try {
							ij++;
							// ij grows with every attempt across all passes, so a retry of the
							// same item gets a new number.
							n.loadImagen(n.getLinkImagen(), ij, context, n.getTipo());
							publishProgress("");
						} catch (Exception e) {
							// A failed load puts the app icon in place of the image, so the next
							// pass can count this item as loaded.
							n.setImagen(getResources().getDrawable(R.drawable.icon));
						}
						}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			// Refreshes both lists once the loop has ended.
			ListaSalas.this.salasAdapter.notifyDataSetChanged();
			ListaSalas.this.ProximaAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(String... values) {

			super.onProgressUpdate(values);
			ListaSalas.this.salasAdapter.notifyDataSetChanged();
			ListaSalas.this.ProximaAdapter.notifyDataSetChanged();

		}
	}
	
}
