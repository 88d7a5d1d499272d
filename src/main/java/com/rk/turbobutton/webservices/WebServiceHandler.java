/*
 * Posts JSON to paths under serverUrl on a new thread per request, and passes each reply's text to
 * a listener on the main thread. A single shared instance exists. Creating it installs a
 * process-wide cookie store, so a cookie set by one reply goes out with later requests. A failed
 * request gives an empty string instead of an exception.
 */
package com.rk.turbobutton.webservices;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends requests to the server in the background and hands each reply to its listener.
 */
public class WebServiceHandler {

	// The server's address, which each request's path follows.
	public static String serverUrl = "http://localhost:8080/";

	private static WebServiceHandler instance;

	public enum RequestType {
		POST
	}

	public interface WebServiceCallBackListener {
		void onWebRequestDone(String response);
	}

	private WebServiceHandler() {
		// Keeps the session cookie, so that sign-out ends the session that sign-in opened.
		CookieHandler.setDefault(new CookieManager());
	}

	public static synchronized WebServiceHandler getInstance() {
		if (null == instance) {
			instance = new WebServiceHandler();
		}
		return instance;
	}

	/**
	 * Sends the body as JSON to the server's address + path, and hands the reply's text to the
	 * listener on the main thread.
	 */
	public void init(final String path, final WebServiceCallBackListener listener,
			final RequestType type, final JSONObject body) {
		// The handler is made on the caller's thread but bound to the main looper, so the listener
		// runs on the main thread whichever thread calls init.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String response = request(path, type, body);
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onWebRequestDone(response);
					}
				});
			}
		}).start();
	}

	private String request(String path, RequestType type, JSONObject body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl
					+ path).openConnection();
			// The method string is the constant's name, so POST is sent as "POST".
			connection.setRequestMethod(type.name());
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream throws for status 400 and up, so those bodies are read from the error
			// stream, and a 404's body still reaches the listener.
			InputStream in = connection.getResponseCode() < 400 ? connection
					.getInputStream() : connection.getErrorStream();
			// The \A delimiter matches only at the start of the input, so the one token is the
			// whole body; an empty body has no token and gives "".
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			// An empty reply is not JSON, so the listener shows the network error.
			return "";
		}
	}
}
