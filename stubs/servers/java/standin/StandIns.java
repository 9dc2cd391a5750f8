package standin;

import java.io.IOException;

/**
 * Starts the three server stand-ins (the app's API, the CAS sign-in service and the ad server,
 * none of which can be had here) on 127.0.0.1 with ephemeral ports. Tests start them in-process
 * with {@link #start()} and point the app's settings at the base URLs; {@link #main} starts them
 * as one command, prints the base URLs and runs until killed.
 */
public final class StandIns {

	private final ApiStandIn api;
	private final CasStandIn cas;
	private final AdStandIn ad;

	private StandIns(ApiStandIn api, CasStandIn cas, AdStandIn ad) {
		this.api = api;
		this.cas = cas;
		this.ad = ad;
	}

	public static StandIns start() throws IOException {
		StandIns standIns = new StandIns(new ApiStandIn(), new CasStandIn(), new AdStandIn());
		standIns.api.start();
		standIns.cas.start();
		standIns.ad.start();
		return standIns;
	}

	public ApiStandIn api() {
		return api;
	}

	public CasStandIn cas() {
		return cas;
	}

	public AdStandIn ad() {
		return ad;
	}

	/** The API base, "http://127.0.0.1:PORT/"; the app appends "articles", "events/ID" and so on. */
	public String apiBase() {
		return api.base();
	}

	/** The CAS base, "http://127.0.0.1:PORT/"; the service is under "cas3/". */
	public String casBase() {
		return cas.base();
	}

	/** The ad server base, "http://127.0.0.1:PORT/"; the ad request is "asw/fns.json?...". */
	public String adBase() {
		return ad.base();
	}

	public void stop() {
		api.stop();
		cas.stop();
		ad.stop();
	}

	public static void main(String[] args) throws Exception {
		StandIns standIns = start();
		System.out.println("api=" + standIns.apiBase());
		System.out.println("cas=" + standIns.casBase());
		System.out.println("ad=" + standIns.adBase());
		System.out.flush();
		Thread.currentThread().join();
	}
}
