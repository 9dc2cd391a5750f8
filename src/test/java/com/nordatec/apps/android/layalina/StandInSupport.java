package com.nordatec.apps.android.layalina;

import com.garlalin.androidsdk.utils.AdUrlBuilder;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.login.LoginProvider;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import android.os.Looper;

import standin.StandIns;

/**
 * Starts the server stand-ins once and points the app's settings at them on loopback.
 */
public final class StandInSupport {

	private static StandIns servers;

	private StandInSupport() {
	}

	public static synchronized StandIns start() throws java.io.IOException {
		if (servers == null) {
			servers = StandIns.start();
		}
		Configuration.apiHost = servers.apiBase();
		String cas = servers.casBase() + "cas3/";
		LoginProvider.URL_LOGIN = cas + "login?service=" + LoginProvider.URL_SERVICE + "&renew=true&client=mobile";
		LoginProvider.URL_VALIDATE = cas + "serviceValidate?service=" + LoginProvider.URL_SERVICE + "&ticket=";
		AdUrlBuilder.serverBase = servers.adBase();
		return servers;
	}

	/**
	 * Runs the main looper as a device runs it, until the condition holds; false after the timeout:
	 * the due tasks one at a time, at most 50 a turn, with the clock keeping pace with real time
	 * (10 ms a turn at least), so that background work and the stand-ins can answer. Home's lists
	 * scroll by a runnable that posts itself again at once, which Robolectric's idle() would run for
	 * ever.
	 */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		long last = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now > end) {
				return false;
			}
			step(Math.max(10, now - last));
			last = now;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	private static void step(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 50 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
	}
}
