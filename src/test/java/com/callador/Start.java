package com.callador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (build/start.sh), not a test: starts MainActivity under Robolectric as
 * Android's launcher would and prints the start page. Given a plugin call it hands the call to the
 * plugin as Cordova's JavaScript bridge does, prints each result the plugin sends back, starts the
 * activity the plugin opened as Android would, lets it run until idle and prints its screen.
 *
 * Arguments: [--proxy HOST:PORT] [--location LAT,LNG] [SERVICE ACTION JSON_ARGUMENTS]. The proxy
 * points the fixed hosts the app names (Wikipedia, Google) at the replacement server; the location
 * is the fix the device's GPS reports once the opened activity runs.
 */
public class Start {

	public static void main(String[] args) {
		int i = 0;
		for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
			if (args[i].equals("--proxy")) {
				System.setProperty("http.proxyHost", args[i + 1].split(":")[0]);
				System.setProperty("http.proxyPort", args[i + 1].split(":")[1]);
			} else if (args[i].equals("--location")) {
				System.setProperty("start.location", args[i + 1]);
			}
		}
		if (args.length >= i + 3) {
			System.setProperty("start.call", args[i] + "\n" + args[i + 1] + "\n"
					+ String.join(" ", Arrays.copyOfRange(args, i + 2, args.length)));
		}
		Result result = new JUnitCore().run(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("Failed: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The run itself, inside Robolectric's Android. */
	@RunWith(RobolectricTestRunner.class)
	public static class Launch {

		@Test
		public void launch() throws Exception {
			Host host = new Host();
			Host.idle();
			String page = shadowOf((WebView) host.webView().getView()).getLastLoadedUrl();
			System.out.println("Start page: " + page);
			try (InputStream html = host.main.get().getAssets().open("www/" + page.replaceFirst("^https?://localhost/", ""))) {
				System.out.println(new String(html.readAllBytes(), StandardCharsets.UTF_8));
			}

			String call = System.getProperty("start.call");
			if (call == null) {
				return;
			}
			String[] parts = call.split("\n", 3);
			System.out.println("Call: " + parts[0] + "." + parts[1] + " " + parts[2]);
			System.out.println("execute answered " + host.call(parts[0], parts[1], parts[2]));
			Host.idle();
			if (shadowOf(host.main.get()).peekNextStartedActivity() != null) {
				host.open();
				Host.idle();
				String location = System.getProperty("start.location");
				if (location != null) {
					Location fix = new Location(LocationManager.GPS_PROVIDER);
					fix.setLatitude(Double.parseDouble(location.split(",")[0]));
					fix.setLongitude(Double.parseDouble(location.split(",")[1]));
					shadowOf((LocationManager) host.opened.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
					Host.idle();
				}
				System.out.println("Screen of " + host.opened.getClass().getSimpleName() + ":");
				String screen = Host.screen(host.opened);
				System.out.print(screen.isEmpty() ? "(no text)\n" : screen);
			}
			for (String result : host.results) {
				System.out.println("Result: " + result);
			}
		}
	}
}
