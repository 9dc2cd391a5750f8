/*
 * Shows the splash layout, gives Configuration the application context and starts the
 * notification-removal service, then waits one second in the background before opening
 * HomeActivity for a result. When Home returns, onActivityResult finishes the splash, so leaving
 * Home also closes the splash behind it.
 */
package com.nordatec.apps.android.layalina;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.nordatec.apps.android.layalina.data.Configuration;

/**
 * Splash screen of the application
 *
 */
public class SplashActivity extends Activity {
	
	/**
	 * Request code used when opening Home; onActivityResult finishes on any result without
	 * checking the code.
	 */
	private final int OPEN_HOME = 3;
	AsyncSplash asyncThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        Configuration.setAppContext(getApplicationContext());
        startService(new Intent("com.nordatec.apps.android.layalina.remove_notification").setPackage(getPackageName()));
        asyncThread = new AsyncSplash();
        asyncThread.execute(new Void[] {null});
    }
	
	@Override
	public void onBackPressed() {
		// Cancelling keeps onPostExecute from running, so pressing Back during the wait never
		// opens Home.
		asyncThread.cancel(true);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// A splash destroyed during the wait, as on rotation, opens no Home of its own.
		asyncThread.cancel(true);
		super.onDestroy();
	}
	
	class AsyncSplash extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// cancel(true) interrupts this sleep; the exception is ignored and the task ends
				// early.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void res) {
        	Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        	intent.putExtra("from_splash", true);
			startActivityForResult(intent, OPEN_HOME);
		}
		
	}

}
