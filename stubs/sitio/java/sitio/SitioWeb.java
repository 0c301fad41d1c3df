// Stand-in for the cinema's web site (www.carteleraejemplo.example and www.cartelera.example, which
// stubs/hosts points at this machine): serves a folder's files by path over HTTPS on 127.0.0.1:443.
// A path that names a folder serves that folder's file "index". Its key is the build's certificate,
// the same key store that the JVM trusts (javax.net.ssl.trustStore).
package sitio;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SitioWeb {
	public static final File CARPETA = new File("stubs/sitio/www");
	private final HttpsServer servidor;

	public SitioWeb(final File carpeta) throws Exception {
		char[] clave = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			almacen.load(in, clave);
		}
		KeyManagerFactory llaves = KeyManagerFactory.getInstance("SunX509");
		llaves.init(almacen, clave);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(llaves.getKeyManagers(), null, null);
		servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servidor.createContext("/", intercambio -> {
			File archivo = new File(carpeta, intercambio.getRequestURI().getPath());
			if (archivo.isDirectory()) {
				archivo = new File(archivo, "index");
			}
			if (archivo.isFile()) {
				byte[] datos = Files.readAllBytes(archivo.toPath());
				intercambio.sendResponseHeaders(200, datos.length);
				try (OutputStream out = intercambio.getResponseBody()) {
					out.write(datos);
				}
			} else {
				intercambio.sendResponseHeaders(404, -1);
			}
			intercambio.close();
		});
		servidor.start();
	}

	public void detener() {
		servidor.stop(0);
	}
}
