package com.nordatec.apps.android.layalina;

import com.garlalin.androidsdk.utils.AdUrlBuilder;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.login.LoginProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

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
	 * Runs the main looper, in real time so that background work and the stand-ins can answer,
	 * until the condition holds; false after the timeout.
	 */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
