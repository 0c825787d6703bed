/*
 * Shows the splash layout for two seconds, then opens the next screen based on a stored login
 * flag. onCreate creates the Preferences holder and a 2000 ms CountDownTimer whose onFinish calls
 * mainpage. mainpage reads "isLogin" and starts IconPageIndicator or MainActivity, finishing the
 * splash in both cases so Back does not return to it.
 */
package com.zalmenix.swipeme.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.utils.Preferences;

public class SplashActivity extends Activity {
	private class SelectDataTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(final String... params) {

			return null;

		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final String sResponse) {

			Thread splashThread = new Thread() {
				@Override
				public void run() {
					synchronized (this) {
						try {

							wait(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					mainpage();
				}
			};
			splashThread.start();

		}
	}

	protected void onDestroy() {

		// Leaving before the two seconds are up stops the timer, so no next screen opens.
		timer.cancel();
		finish();

		super.onDestroy();
	}

	protected void mainpage() {

		// A missing isLogin key counts as logged out, which leads to MainActivity.
		if (pf.getBoolean("isLogin", false)) {
			Intent i = new Intent(SplashActivity.this, IconPageIndicator.class);

			startActivity(i);

			finish();
		} else {
			Intent i = new Intent(SplashActivity.this, MainActivity.class);

			startActivity(i);

			finish();
		}

	}

	Preferences pf;
	CountDownTimer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen);
		
		pf=new Preferences(getApplicationContext());
		
		

		// The 1000 ms interval only drives the empty onTick; navigation waits for onFinish after
		// the full 2000 ms.
		timer = new CountDownTimer(2000, 1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {

				mainpage();
			}
		}.start();

	}
}
