/*
 * Drives the static rewarded-video helpers through load, show and reload under Robolectric,
 * checking their state flags and the messages logged under the WARACVSKR_FAD tag. Each test first
 * launches the game activity, so GameActivity.Instance() is set before any helper runs.
 * RewardedVideoAd.loadAd posts its result to the main looper, so tests call idle() between an
 * action and any check that depends on that load finishing.
 */
package com.nhncorp.SKWARA;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.ads.RewardedVideoAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdSupportTest {
	@Before
	public void startGame() throws Exception {
		GameActivityTest.launch();
	}

	/**
	 * Runs every task queued on the main looper, which is where the onAdLoaded or onError callback
	 * of a load is delivered.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gathers only the message texts, so tests can check with contains() and ignore the order and
	 * the log levels.
	 */
	private static List<String> adLog() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WARACVSKR_FAD")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void initLoadsTheAd() {
		FacebookAdSupport.facebookAdInit("placement_1");
		// The load is still queued at this point, so the ad cannot be loaded yet.
		assertFalse(FacebookAdSupport.facebookAd_IsLoaded());
		idle();
		assertTrue(adLog().contains("Rewarded video ad is loaded and ready to be displayed!"));
		assertTrue(FacebookAdSupport.facebookAd_IsLoaded());
		assertTrue(FacebookAdSupport.facebookAd_IsAvailable());
	}

	@Test
	public void emptyPlacementIdReportsError() {
		FacebookAdSupport.facebookAdInit("");
		idle();
		// An empty placement id makes the load report onError with this message instead of
		// onAdLoaded.
		assertTrue(adLog().contains("Rewarded video ad failed to load: Invalid placement id"));
		assertFalse(FacebookAdSupport.facebookAd_IsLoaded());
	}

	@Test
	public void showPlaysAValidAdAndLoadsAnInvalidOne() {
		FacebookAdSupport.facebookAdInit("placement_1");
		idle();
		FacebookAdSupport.facebookAd_Show();
		assertTrue(adLog().containsAll(List.of("Rewarded video ad impression logged!",
				"Rewarded video completed!", "Rewarded video ad closed!")));
		// show() clears the loaded flag, so the ad that was just played counts as used up.
		assertFalse(FacebookAdSupport.facebookAd_IsLoaded());

		// A second show on the used-up ad is expected to log adLoad instead of playing, and that
		// new load finishes only after idle().
		FacebookAdSupport.facebookAd_Show();
		assertTrue(adLog().contains("adLoad"));
		idle();
		assertTrue(FacebookAdSupport.facebookAd_IsLoaded());
	}

	@Test
	public void showBeforeInitDoesNotCrash() {
		// Clearing the shared static ad gives the state before any init, and the show call must
		// return without throwing.
		FacebookAdSupport.rewardedVideoAd = null;
		FacebookAdSupport.facebookAd_Show();
		assertFalse(FacebookAdSupport.facebookAd_IsLoaded());
	}

	@Test
	public void isAvailableReloadsAnInvalidAd() {
		FacebookAdSupport.facebookAdInit("placement_1");
		idle();
		FacebookAdSupport.facebookAd_Show();
		assertFalse(FacebookAdSupport.facebookAd_IsAvailable());
		idle();
		assertTrue(FacebookAdSupport.facebookAd_IsAvailable());
	}

	@Test
	public void loadRebuildsTheAdOnTheGLThread() throws Exception {
		FacebookAdSupport.facebookAdInit("placement_1");
		RewardedVideoAd first = FacebookAdSupport.rewardedVideoAd;
		FacebookAdSupport.facebookAd_Load();
		CountDownLatch glDone = new CountDownLatch(1);
		// The GL handler runs its posts in order, so once this latch opens, anything
		// facebookAd_Load queued there earlier has run, and idle() then delivers the new ad's load
		// callback.
		GameActivity.Instance().runOnGLThread(glDone::countDown);
		assertTrue(glDone.await(5, TimeUnit.SECONDS));
		idle();
		assertNotSame(first, FacebookAdSupport.rewardedVideoAd);
		assertTrue(FacebookAdSupport.facebookAd_IsLoaded());
	}
}
