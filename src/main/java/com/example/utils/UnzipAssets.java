package com.example.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies assets out of the APK into the files directory, so native code can read them as files.
 */
public final class UnzipAssets {
	private static final String TAG = "UnzipAssets";

	private UnzipAssets() {
	}

	/**
	 * Releases asset name to filesDir/name; an asset already released is left alone.
	 */
	public static void releaseData(Context context, String name) {
		File target = new File(context.getFilesDir(), name);
		if (target.exists()) {
			return;
		}
		File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// A partial copy is removed, so the next start releases the asset again.
			Log.e(TAG, "Unable to release asset " + name, e);
			target.delete();
		}
	}
}
