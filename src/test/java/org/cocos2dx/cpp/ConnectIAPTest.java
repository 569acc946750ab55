/*
 * Runs ConnectIAP through whole app launches under Robolectric: each launch() creates AppActivity,
 * whose onCreate builds a fresh ConnectIAP over the files the previous launch left, then drains
 * the main looper so billing setup and the inventory query answer. Tests change state through one
 * instance and read it back from the next, so they check what reached disk. Game progress is faked
 * by writing connect.dat, and the game's native side by ShadowAppActivity, whose log under the tag
 * "game" awaitGameTold polls. The default billing helper never takes payment, so PaidStore
 * replaces it where a purchase must go through.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConnectIAPTest {
	/**
	 * Saved purchases of a fresh install: index 0 is the hint count (5), and every other slot is
	 * 0.
	 */
	private static final int[] DEFAULTS = {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	// one, two and three stars in packs 1, 10, 11 and 20: 1*1 + 10*3 + 1*2 + 10*1 = 43 (a 1 counts nothing)
	private static final int[] PROGRESS_43 = {0, 2, 1, 1, 9 * 150, 4, 10 * 150, 3, 19 * 150 + 149, 2};

	@Test
	public void firstLaunchWritesEncryptedDefaults() throws Exception {
		assertEquals(5, launch().getHints());
		// ISO-8859-1 maps each byte to one char, so any bytes decode and a plain-text marker in
		// the file would show.
		assertFalse(new String(Files.readAllBytes(file("Data.bin").toPath()), "ISO-8859-1").contains("quag"));
	}

	@Test
	public void savedStateComesBackOnNextLaunch() {
		ConnectIAP iap = launch();
		// This change is made only in memory, so it comes back next launch only if setHints writes
		// out the whole array.
		iap.purchases[7] = 1;
		iap.setHints(8);
		ConnectIAP next = launch();
		assertEquals(8, next.getHints());
		assertArrayEquals(iap.purchases, next.purchases);
	}

	@Test
	public void setGogoasaIsSavedAndProgressThatAgreesKeepsHints() throws IOException {
		// No progress file exists yet, and the one written next also counts 43, so the next launch
		// agrees and keeps the default 5 hints.
		launch().setGogoasa(43);
		writeProgress(PROGRESS_43);
		assertEquals(5, launch().getHints());
	}

	@Test
	public void progressThatDiffersDropsHintsAndSavesTheRecount() throws IOException {
		// Nothing sets a gogoasa here, so progress counting 43 disagrees with what was saved, and
		// the next launch drops the hints to 0.
		launch();
		writeProgress(PROGRESS_43);
		ConnectIAP iap = launch();
		assertEquals(0, iap.getHints());
		iap.setHints(4); // the game has no gogoasa (-1): the recount stays
		assertEquals(4, launch().getHints());
	}

	@Implements(AppActivity.class)
	public static class GameAt43 extends ShadowAppActivity {
		@Implementation
		protected static int ConnectGetGogoasa() {
			return 43;
		}
	}

	@Test
	@Config(shadows = GameAt43.class)
	public void setHintsTakesTheGamesGogoasa() throws IOException {
		// setHints saves the 43 the game reports, so the progress written afterwards agrees and
		// the 2 hints survive the next launch.
		launch().setHints(2);
		writeProgress(PROGRESS_43);
		assertEquals(2, launch().getHints());
	}

	@Test
	public void unpaidPurchasesGrantNothing() {
		ConnectIAP iap = launch();
		// Every purchase flow on the default helper ends in a failure posted to the main looper,
		// and idle() delivers those answers before the state is read back.
		for (int id = 0; id < 15; id++)
			iap.buyProduct(id);
		idle();
		assertArrayEquals(DEFAULTS, launch().purchases);
	}

	@Test
	public void paidPurchasesGrantHintsAndUnlocksAndAreSaved() throws InterruptedException {
		ConnectIAP iap = launch();
		// Swapped in after launch() has already run setup and the inventory query, so only the
		// purchases below meet PaidStore.
		iap.mHelper = new PaidStore(RuntimeEnvironment.getApplication());
		for (int id : new int[] {0, 1, 2, 3, 4, 7})
			iap.buyProduct(id);
		// PaidStore answers each purchase at once, but its inherited consumeAsync still posts, so
		// the looper must be drained.
		idle();
		awaitGameTold(3);
		// Index 0 is the 5 default hints plus 5, 20 and 60 bought, and slots 1, 2 and 5 come back
		// set.
		assertArrayEquals(new int[] {5 + 5 + 20 + 60, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, launch().purchases);
	}

	@Test
	public void ownedItemsAreRestoredAfterSetup() throws InterruptedException {
		// No idle() yet: the setup answer is still queued, so the inventory query that follows it
		// reaches the PaidStore set next.
		Robolectric.buildActivity(AppActivity.class).create();
		AppActivity.connectIAP.mHelper = new PaidStore(RuntimeEnvironment.getApplication(),
				"connect_packs_all", "connect_levels_all", "connect_pack20_premium", "connect_five_hints");
		idle();
		awaitGameTold(3);
		// Hints stay at 5 despite the owned five-hints item, and slots 1, 2 and 12 come back set.
		assertArrayEquals(new int[] {5, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, launch().purchases);
	}

	@Test
	public void setDefaultsPutsBackFiveHintsAndClearsTheRest() throws Exception {
		ConnectIAP iap = launch();
		iap.purchases[3] = 1;
		iap.setGogoasa(43);
		iap.setDefaults();
		// All-zero progress, which the next launch must find in agreement with what setDefaults
		// saved, since the 5 default hints are expected back.
		writeProgress();
		assertArrayEquals(DEFAULTS, launch().purchases);
	}

	/** Starts the app as Android does, and lets billing setup and the inventory query answer. */
	private static ConnectIAP launch() {
		// Overwrites AppActivity.connectIAP, so each call returns this launch's instance.
		Robolectric.buildActivity(AppActivity.class).create();
		idle();
		return AppActivity.connectIAP;
	}

	private static void idle() {
		// Runs every task queued on the main looper, where the default billing helper posts all
		// its answers; without this no billing callback runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/** Writes the game's progress: 20 packs x 150 levels, all 0 but the given (level, stars) pairs. */
	private static void writeProgress(int... levelStars) throws IOException {
		// Index is (pack - 1) * 150 + the level within its pack, and a slot left 0 has no stars.
		int[] levels = new int[20 * 150];
		for (int i = 0; i < levelStars.length; i += 2)
			levels[levelStars[i]] = levelStars[i + 1];
		StringBuilder text = new StringBuilder();
		for (int stars : levels)
			text.append(stars).append(' ');
		// Space-separated numbers, one per level; PROGRESS_43 begins "2 1 0 0 ...".
		Files.write(file("connect.dat").toPath(), text.toString().getBytes());
	}

	/** ConnectIAP tells the game on a thread of its own; the native stand-in logs it. */
	private static void awaitGameTold(int code) throws InterruptedException {
		// Polls at most 100 times at 20 ms, about two seconds, because the call comes from another
		// thread.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("game").isEmpty(); i++)
			Thread.sleep(20);
		// Only the first log under "game" is checked, so the first call must carry the code.
		assertEquals("ConnectNDKBridgeCpp(" + code + ")", ShadowLog.getLogsForTag("game").get(0).msg);
	}

	/** A store that has been paid, among the tests alone: it sells anything and owns the given items. */
	static class PaidStore extends OpenIabHelper {
		private final String[] owned;

		PaidStore(Context context, String... owned) {
			// No store keys, which OpenIabHelper ignores.
			super(context, new HashMap<String, String>());
			this.owned = owned;
		}

		@Override
		public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
			// Answers at once on the caller's thread, unlike the default helper, which posts; each
			// owned SKU gets an empty payload.
			Inventory inventory = new Inventory();
			for (String sku : owned)
				inventory.addPurchase(new Purchase(sku, ""));
			listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "owned"), inventory);
		}

		@Override
		public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
			// Every SKU is paid at once, and the purchase carries back the payload it was asked
			// with.
			listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "paid"), new Purchase(sku, payload));
		}
	}
}
