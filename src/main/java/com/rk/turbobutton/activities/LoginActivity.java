/*
 * Sends the typed email and password as JSON to users/login, and handles the reply when it comes
 * back through loginCallBackListener. A true success opens the home screen. Any other reply shows
 * the reply's error text, or the network error string, as a toast.
 */
package com.rk.turbobutton.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rk.turbobutton.R;
import com.rk.turbobutton.webservices.WebServiceHandler;

import org.json.JSONObject;

/**
 * Sign-in screen, the app's start.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					JSONObject body = new JSONObject();
					body.put("email", ((EditText) findViewById(R.id.email)).getText().toString());
					body.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
					// Returns at once, and the reply reaches loginCallBackListener later, on the
					// main thread.
					WebServiceHandler.getInstance().init("users/login", loginCallBackListener,
							WebServiceHandler.RequestType.POST, body);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Web service callback listener method.
	 */
	WebServiceHandler.WebServiceCallBackListener loginCallBackListener = new WebServiceHandler.WebServiceCallBackListener() {

		@Override
		public void onWebRequestDone(String response) {
			try {
				JSONObject data = new JSONObject(response);
				// A reply with success set to false falls through to the error text when one is
				// present.
				if (data.has("success") && data.getBoolean("success")) {
					startActivity(new Intent(LoginActivity.this, HomeActivity.class));
					// Finishing removes the sign-in screen from the back stack, so Back from the
					// home screen does not return here.
					finish();
				} else if (data.has("error")) {
					Toast.makeText(LoginActivity.this, data.getString("error"),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LoginActivity.this, R.string.error_network,
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				// A reply that is empty or not JSON lands here, and an empty reply is what a
				// failed connection gives.
				Toast.makeText(LoginActivity.this, R.string.error_network,
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
