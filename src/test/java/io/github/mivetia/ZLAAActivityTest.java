package io.github.mivetia;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZLAAActivityTest {
	@Test
	public void startsFromLauncher() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("io.github.mivetia");
		assertEquals(ZLAAActivity.class.getName(), intent.getComponent().getClassName());
		assertSame(Robolectric.buildActivity(ZLAAActivity.class, intent).setup().get(),
			SDLActivity.mSingleton);
	}
}
