package com.ralvolor;

import android.app.Activity;
import android.os.Bundle;

import com.ralvolor.escapethetitanic.AccelerometerBridge;
import com.ralvolor.escapethetitanic.BillingBridge;
import com.ralvolor.escapethetitanic.DialogBridge;
import com.ralvolor.escapethetitanic.NativeBridge;
import com.ralvolor.escapethetitanic.ads.AdsBridge;
import com.ralvolor.escapethetitanic.audio.AudioService;
import com.ralvolor.escapethetitanic.databinding.ActivityMainBinding;

/**
 * The game's screen: shows the game surface and hands the activity and its lifecycle to the
 * engine and the bridges.
 */
public class CustomActivity extends Activity {
	private ActivityMainBinding binding;
	private AccelerometerBridge accelerometerBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No-op while the engine runs; bootstraps it again after a finished activity shut it down.
		NativeBridge.INSTANCE.initialize(getApplication());
		binding = ActivityMainBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		DialogBridge.setActivity(this);
		BillingBridge.setActivity(this);
		AdsBridge.INSTANCE.setActivity(this);
		accelerometerBridge = new AccelerometerBridge(this, () -> getWindowManager().getDefaultDisplay());
	}

	@Override
	protected void onResume() {
		super.onResume();
		binding.gameSurface.onResume();
		NativeBridge.INSTANCE.onResume();
		accelerometerBridge.onResume();
		AudioService.onResume();
	}

	@Override
	protected void onPause() {
		AudioService.onPause();
		accelerometerBridge.onPause();
		NativeBridge.INSTANCE.onPause();
		binding.gameSurface.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DialogBridge.clearActivity(this);
		BillingBridge.clearActivity(this);
		AdsBridge.INSTANCE.clearActivity(this);
		if (isFinishing()) {
			NativeBridge.INSTANCE.shutdown();
		}
		super.onDestroy();
	}
}
