// Stands in for the push service that C2DMAndroidUtils.SendPush posts to
// (https://<serviceURL>/messages/c2dm/gllive:<username>): an HTTPS server on 127.0.0.1 with a
// throwaway certificate made at start, which records each request it receives.
package com.solsatra.android.GAND.GloftGTHF.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushService
{
	private static final char[] PASS = "throwaway".toCharArray();

	public final List<String> requests = new Vector<String>(); // "METHOD path"
	public final List<String> bodies = new Vector<String>();
	private HttpsServer server;
	private SSLContext clientContext;

	public PushService() throws Exception
	{
		File dir = File.createTempFile("push", "");
		dir.delete();
		dir.mkdirs();
		File keystore = new File(dir, "push.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "push",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "throwaway", "-keypass", "throwaway")
				.redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0)
		{
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystore);
		keys.load(in, PASS);
		in.close();
		keystore.delete();
		dir.delete();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASS);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);

		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("push", keys.getCertificate("push"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
		bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		byte[] answer = "OK".getBytes("UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	// What SendPush takes as serviceURL: host and port.
	public String address()
	{
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	// Trusts this service's certificate only; a test installs it with
	// HttpsURLConnection.setDefaultSSLSocketFactory.
	public SSLSocketFactory trustingSocketFactory()
	{
		return clientContext.getSocketFactory();
	}

	public void stop()
	{
		server.stop(0);
	}
}
