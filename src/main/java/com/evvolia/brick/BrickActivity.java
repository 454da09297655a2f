package com.evvolia.brick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvolia.payment.PaymentManager;
import com.evvolia.util.JniMethods;

/** The game's activity: starts the Play Games and billing bridge and hands it the lifecycle. */
public class BrickActivity extends Activity {
	/** Where the native layer reaches the bridge. */
	public static MxPlayGameMultiListener listener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JniMethods.setActivity(this);
		listener = new MxPlayGameMultiListener(this);
		PaymentManager.initialize(this, new Handler(Looper.getMainLooper()), 4,
				String.valueOf(MxPlayGameMultiListener.VAR_GAMEID), false, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		listener.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		listener.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		listener.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		listener.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PaymentManager.RC_REQUEST_ITEM_PRICE) {
			// GooglePayment's item prices, as JSON under "data", go on to native code.
			if (resultCode == RESULT_OK && data != null) {
				Message msgHandle = Message.obtain(listener.handler, listener.MSG_SET_ITEMPRICE);
				Bundle bundle = new Bundle();
				bundle.putString("data", data.getStringExtra("data"));
				msgHandle.setData(bundle);
				listener.handler.sendMessage(msgHandle);
			}
			return;
		}
		listener.onActivityResult(requestCode, resultCode, data);
	}
}
