/*
 * Calls UnzipAssets.releaseData with "icon.png" for this activity, then hands creation on to
 * CustomActivity's onCreate.
 */
package com.ralvolor.escapethetitanic;

import android.os.Bundle;

import com.example.utils.UnzipAssets;
import com.ralvolor.CustomActivity;

public class Main extends CustomActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		UnzipAssets.releaseData(this, "icon.png");
        super.onCreate(savedInstanceState);
	}
}
