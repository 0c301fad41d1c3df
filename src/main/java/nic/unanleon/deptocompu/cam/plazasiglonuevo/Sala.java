package nic.unanleon.deptocompu.cam.plazasiglonuevo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * One film of the feed. contenido keeps the feed's own HTML, which the offline cache writes back.
 */
public class Sala {
	private String titulo;
	private String fecha;
	private String tipo;
	private String link;
	private String linkImagen;
	private String contenido;
	private Spanned descripcion;
	private Spanned descripcioncorta;
	private Drawable imagen;

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLinkImagen() {
		return linkImagen;
	}

	public void setLinkImagen(String linkImagen) {
		this.linkImagen = linkImagen;
	}

	public String getContenido() {
		return contenido;
	}

	public void setContenido(String contenido) {
		this.contenido = contenido;
	}

	public Spanned getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(Spanned descripcion) {
		this.descripcion = descripcion;
	}

	public Spanned getDescripcioncorta() {
		return descripcioncorta;
	}

	public void setDescripcioncorta(Spanned descripcioncorta) {
		this.descripcioncorta = descripcioncorta;
	}

	public Drawable getImagen() {
		return imagen;
	}

	public void setImagen(Drawable imagen) {
		this.imagen = imagen;
	}

	/**
	 * Downloads the image at link into app_Imagenes, the folder that ListaSalas reads offline, under
	 * the link's own file name, and shows it from there. Any failure, an unreadable image included,
	 * throws to the caller.
	 */
	public void loadImagen(String link, int numero, Context contexto, String tipo) throws IOException {
		File carpeta = new File("/data/data/" + contexto.getPackageName() + "/app_Imagenes");
		carpeta.mkdirs();
		File archivo = new File(carpeta, link.substring(link.lastIndexOf('/') + 1));
		try (InputStream in = new URL(link).openStream(); OutputStream out = new FileOutputStream(archivo)) {
			byte[] buffer = new byte[8192];
			int leidos;
			while ((leidos = in.read(buffer)) != -1) {
				out.write(buffer, 0, leidos);
			}
		}
		imagen = Drawable.createFromPath(archivo.getPath());
		if (imagen == null) {
			throw new IOException("Imagen ilegible: " + link);
		}
	}
}
