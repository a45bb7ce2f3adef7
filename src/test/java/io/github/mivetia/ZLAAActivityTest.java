/*
 * Robolectric tests for ZLAAActivity covering its launcher entry, the all-files-access check and
 * the settings request with a fallback, folder picking that turns document-tree URIs into paths,
 * and Back-key handoff to SDL. Each test builds one activity through onCreate, and the static
 * ZLAAActivity calls then start their intents on it, which the checks on shadowOf(a) read.
 */
package io.github.mivetia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZLAAActivityTest {
	/**
	 * JUnit makes a new instance for every test, so each test gets a freshly created activity, and
	 * SDLActivity.mSingleton points at it.
	 */
	private final ZLAAActivity a = Robolectric.buildActivity(ZLAAActivity.class).setup().get();

	@Test
	public void startsFromLauncher() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("io.github.mivetia");
		assertEquals(ZLAAActivity.class.getName(), intent.getComponent().getClassName());
		// assertSame shows that launching through the launcher intent runs SDLActivity.onCreate,
		// which makes the new activity the singleton.
		assertSame(Robolectric.buildActivity(ZLAAActivity.class, intent).setup().get(),
			SDLActivity.mSingleton);
	}

	@Test
	public void filesAccessFollowsAppOp() {
		ShadowEnvironment.addExternalDir("ext");
		AppOpsManager ops = a.getSystemService(AppOpsManager.class);
		String op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, pkg = a.getPackageName();
		int uid = a.getApplicationInfo().uid;
		// MODE_ALLOWED gives true and MODE_ERRORED gives false, so the result follows the
		// MANAGE_EXTERNAL_STORAGE app op for this uid and package.
		shadowOf(ops).setMode(op, uid, pkg, AppOpsManager.MODE_ALLOWED);
		assertTrue(ZLAAActivity.hasFilesAccess());
		shadowOf(ops).setMode(op, uid, pkg, AppOpsManager.MODE_ERRORED);
		assertFalse(ZLAAActivity.hasFilesAccess());
	}

	@Test
	public void requestFilesAccessOpensAppRowElseGlobalList() {
		ZLAAActivity.requestFilesAccess();
		Intent row = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, row.getAction());
		assertEquals("package:io.github.mivetia", row.getDataString());
		// Once checkActivities is on, an intent with no registered ResolveInfo can't start, so the
		// per-app row fails and requestFilesAccess falls back to the global list registered next.
		shadowOf(a.getApplication()).checkActivities(true);
		Intent global = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(global, new ResolveInfo());
		ZLAAActivity.requestFilesAccess();
		assertEquals(global.getAction(), shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * Starts the tree picker, delivers the given result with a tree URI built from id (null id
	 * sends no data), and returns what takePickedFolder then yields.
	 */
	private String pick(int result, String id) {
		ZLAAActivity.pickFolder();
		// Null means no answer yet, which differs from "" for a cancelled or unusable pick.
		assertNull(ZLAAActivity.takePickedFolder());
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		shadowOf(a).receiveResult(picker, result, id == null ? null : new Intent().setData(
			DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id)));
		return ZLAAActivity.takePickedFolder();
	}

	@Test
	public void pickFolderGivesPathOnceElseEmpty() {
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Backups",
			pick(Activity.RESULT_OK, "primary:Backups"));
		// A second take gives null, so each picked path is handed out only once.
		assertNull(ZLAAActivity.takePickedFolder());
		// A volume id with an empty path maps to /storage/<volume>, and an id without a colon
		// gives "".
		assertEquals("/storage/1234-5678", pick(Activity.RESULT_OK, "1234-5678:"));
		assertEquals("", pick(Activity.RESULT_CANCELED, null));
		assertEquals("", pick(Activity.RESULT_OK, "Backups"));
		// With no picker resolvable, pickFolder can't start one and reports "" at once.
		shadowOf(a.getApplication()).checkActivities(true);
		ZLAAActivity.pickFolder();
		assertEquals("", ZLAAActivity.takePickedFolder());
	}

	@Test
	public void backReachesSdlAsOnePressElseFinishes() {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		assertTrue(a.dispatchKeyEvent(down));
		// The repeat (count 1) is consumed but not forwarded, so the log shows one down and one up
		// for keycode 4.
		assertTrue(a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1)));
		assertTrue(a.dispatchKeyEvent(up));
		assertFalse(a.isFinishing());
		assertEquals("[key down 4, key up 4]",
			ShadowLog.getLogsForTag("SDL").stream().map(l -> l.msg).toList().toString());
		// With the flag set, Back isn't forwarded (the log stays at 2) and the activity finishes.
		// The finally block resets the static flag for the following tests.
		SDLActivity.mBrokenLibraries = true;
		try {
			a.dispatchKeyEvent(down);
			a.dispatchKeyEvent(up);
			assertTrue(a.isFinishing());
			assertEquals(2, ShadowLog.getLogsForTag("SDL").size());
		} finally {
			SDLActivity.mBrokenLibraries = false;
		}
	}
}
