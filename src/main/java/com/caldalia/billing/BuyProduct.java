/*
 * Stand-in for the ad-free purchase screen: the billing service is not available, so the
 * purchase always goes unpaid. The screen says so and finishes with RESULT_CANCELED.
 */
package com.caldalia.billing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class BuyProduct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(getApplicationContext(), "The ad-free purchase is not available", Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
