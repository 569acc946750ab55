package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectIAPTest {
	@Test
	public void firstLaunchWritesEncryptedDefaults() throws Exception {
		assertEquals(5, launch().getHints());
		assertFalse(new String(Files.readAllBytes(file("Data.bin").toPath()), "ISO-8859-1").contains("quag"));
	}

	/** Starts the app as Android does, and lets billing setup and the inventory query answer. */
	private static ConnectIAP launch() {
		Robolectric.buildActivity(AppActivity.class).create();
		idle();
		return AppActivity.connectIAP;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}
}
