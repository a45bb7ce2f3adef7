package io.github.mivetia;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import org.libsdl.app.SDLActivity;

// SDL's Activity, plus the folder-picker and file-access bridges.
public class ZLAAActivity extends SDLActivity {
	private static final String TAG = "ZLAA";
	private static final int PICK_FOLDER = 0x4C41; // arbitrary request code

	private static volatile String picked; // "" means cancelled or no usable path

	// MANAGE_EXTERNAL_STORAGE is granted/revoked from system settings,
	// not via the normal permission popup, so we send the user there.
	public static boolean hasFilesAccess() {
		return Environment.isExternalStorageManager();
	}

	public static void requestFilesAccess() {
		mSingleton.runOnUiThread(() -> {
			try {
				// Take the user straight to this app's row, if we can...
				Intent intent = new Intent(
					Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
					Uri.parse("package:" + mSingleton.getPackageName()));
				mSingleton.startActivity(intent);
			} catch (Exception e) {
				// ...otherwise just land them on the global list.
				mSingleton.startActivity(
					new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
			}
		});
	}

	// Returns immediately; poll takePickedFolder() until it's non-null.
	public static void pickFolder() {
		// Clear any earlier result first, so polling only ever sees the outcome of this pick.
		picked = null;
		mSingleton.runOnUiThread(() -> {
			try {
				mSingleton.startActivityForResult(
					new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
					PICK_FOLDER);
			} catch (Exception e) {
				Log.e(TAG, "no folder picker", e);
				picked = "";
			}
		});
	}

	// Null until the user has picked something or cancelled; "" if
	// cancelled or if no absolute path could be made from the pick.
	public static String takePickedFolder() {
		String p = picked;
		// Reading consumes the result, so each pick or cancel is returned once.
		if (p != null)
			picked = null;
		return p;
	}

	// Handle Back ourselves and pass it to SDL as a key press, instead of
	// letting the activity act on it.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
			!SDLActivity.mBrokenLibraries) {
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getRepeatCount() == 0) {
				SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_BACK);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_BACK);
			}
			// Every Back event is consumed, including the repeats that are not forwarded, so SDL
			// gets one press per hold.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PICK_FOLDER) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// Any failed or empty result still sets "" so the poller stops waiting.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			picked = "";
			return;
		}

		picked = treeToPath(data.getData());
	}

	// Picked folders come back as SAF tree URIs
	// (e.g. .../tree/primary%3ABackups). The primary volume maps to the
	// external storage directory, any other volume to /storage/<volume>.
	private static String treeToPath(Uri tree) {
		try {
			String id = DocumentsContract.getTreeDocumentId(tree);
			int colon = id.indexOf(':');
			// An id with no volume prefix can't be mapped, so it is treated like a cancel.
			if (colon < 0)
				return "";
			String volume = id.substring(0, colon);
			String rel = id.substring(colon + 1);
			String base = volume.equals("primary")
				? Environment.getExternalStorageDirectory().getPath()
				: "/storage/" + volume;
			// For example, "primary:Backups" gives the external storage directory plus "/Backups",
			// and "1234-5678:" gives just "/storage/1234-5678", with no trailing slash.
			return rel.isEmpty() ? base : base + "/" + rel;
		} catch (Exception e) {
			Log.e(TAG, "folder " + tree + " has no path", e);
			return "";
		}
	}
}
