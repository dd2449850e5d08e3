/*
 * Robolectric tests for the Main activity, driving its WebView, banners, menu and lifecycle
 * through Robolectric shadows. A local HTTP server answers Main's layout-code request, and the
 * last query it saw is kept for the tests to check. The static fields reply and query are shared
 * between that server thread and the test thread. Work that Main hands to background threads is
 * awaited by polling while idling the main looper. Most tests build a fresh activity with setup(),
 * and the layout test sets reply before each build.
 */
package com.welroria.game.Android132maddnalaboratoryc0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Asset URL that startGame expects the WebView to finish on.
	 */
	private static final String GAME_URL = "file:///android_asset/game.html";
	/**
	 * Body the portal sends back; volatile because the server thread reads it while a test writes
	 * it. It stays empty unless the layout test sets it.
	 */
	private static volatile String reply = "";
	/**
	 * Query string of the latest portal request, written on the server thread and read by the
	 * layout test.
	 */
	private static volatile String query;

	/** Stands in for the game portal: the JVM's HTTP proxy points at it. */
	@BeforeClass
	public static void startPortal() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back below for the proxy setting; a
		// backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game/getLayoutCode.php", exchange -> {
			query = exchange.getRequestURI().getQuery();
			byte[] body = reply.getBytes("UTF-8");
			// An empty reply gives length 0, which HttpServer treats as chunked, and close then
			// ends the body with no data.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// These properties only affect plain http URLs opened through HttpURLConnection, so every
		// such request reaches this server whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/**
	 * Tries up to 300 times with 20 ms sleeps, about 6 s, idling the main looper each round so
	 * Runnables posted from background threads run. The final assert fails the test on timeout.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static Main startGame() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowWebView web = shadowOf(main.mWebView);
		// After 2.5 s with no looper idle, no URL has been loaded, which shows the load is posted
		// to the main looper rather than run directly.
		Thread.sleep(2500);
		assertNull("the game page loads on the UI thread", web.getLastLoadedUrl());
		await(() -> GAME_URL.equals(web.getLastLoadedUrl()));
		return main;
	}

	@Test
	public void opensTheGameScreenWithBanners() throws Exception {
		Main main = startGame();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		WebView web = main.mWebView;
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(web.getSettings().getAllowFileAccess());
		assertTrue(main.getAssets().open("game.html").read() > 0);

		View loading = main.findViewById(R.id.fullscreen_loading_indicator);
		// Progress below 100 keeps the loading indicator up and the WebView hidden; 100 swaps
		// them.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(View.INVISIBLE, web.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());

		RelativeLayout base = main.findViewById(R.id.base);
		int count = base.getChildCount();
		// The banners are the last two children of base, top before bottom. In the stub they are
		// TextViews showing their placement word, hence the casts.
		TextView top = (TextView) base.getChildAt(count - 2), bottom = (TextView) base.getChildAt(count - 1);
		assertEquals("main_top", top.getText().toString());
		assertEquals("main_bottom", bottom.getText().toString());
		float scale = main.getResources().getDisplayMetrics().density;
		// 320 dp converted to pixels and truncated: density 1.5 gives 480.
		assertEquals((int) (320 * scale), top.getLayoutParams().width);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) top.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) bottom.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
	}

	@Test
	public void reloadButtonReloadsTheGame() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.btnReload).performClick();
		// No startGame here; the click is checked right after setup.
		assertEquals(1, shadowOf(main.mWebView).getReloadInvocations());
	}

	@Test
	public void linksLoadOnlyWebAndAssetUrls() throws Exception {
		Main main = startGame();
		ShadowWebView web = shadowOf(main.mWebView);
		String[] loaded = {"https://www.example.com/next", "file:///android_asset/level2.html"};
		for (String url : loaded) {
			// Both kinds of URL return true and become the last loaded URL, so the client does the
			// loading itself.
			assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(main.mWebView, url));
			assertEquals(url, web.getLastLoadedUrl());
		}
		String[] refused = {"file:///data/data/secret.db", "file:///android_asset/../../etc/passwd", null};
		for (String url : refused) {
			assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(main.mWebView, url));
			// Refused URLs also return true but leave the previous asset URL in place.
			assertEquals(loaded[1], web.getLastLoadedUrl());
		}
	}

	@Test
	public void layoutCodeFromThePortalPlacesTheGame() throws Exception {
		// Each pair is a portal reply and the expected top margin in dp, or null when the WebView
		// should keep its full-size layout. The first reply's trailing space and newline must
		// still yield layout 1.
		String[][] cases = {{"layoutCode=1&ad=on \n", "0"}, {"layoutCode=2&ad=off", "50"},
				{"layoutCode=none&ad=on", null}, {"maintenance", null}};
		for (String[] c : cases) {
			reply = c[0];
			ShadowLog.clear();
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			RelativeLayout.LayoutParams lp;
			if (c[1] != null) {
				// A width of WRAP_CONTENT marks that the reply has been applied.
				await(() -> main.mWebView.getLayoutParams().width == RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp = (RelativeLayout.LayoutParams) main.mWebView.getLayoutParams();
				// For example, "50" at density 1.5 gives 75 px, and "0" gives 0.
				int px = (int) (Integer.parseInt(c[1]) * main.getResources().getDisplayMetrics().density);
				assertEquals(px, lp.topMargin);
			} else {
				// With no layout change to observe, the test waits for the number of "Nowis" log
				// entries instead: 2 for replies starting with layoutCode, 1 otherwise. It then
				// idles once more so posted work finishes.
				int logs = c[0].startsWith("layoutCode") ? 2 : 1;
				await(() -> ShadowLog.getLogsForTag("Nowis").size() == logs);
				shadowOf(Looper.getMainLooper()).idle();
				lp = (RelativeLayout.LayoutParams) main.mWebView.getLayoutParams();
				assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, lp.width);
				assertEquals(0, lp.topMargin);
			}
			// The query is passed as the message so a failure shows it. The trailing & means more
			// parameters follow.
			assertTrue(query, query.startsWith("game_id=game132&ad_id=publisher&channel_id=channel&version=1.0&"));
		}
	}

	@Test
	public void menuShowsHelpAndExits() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());

		assertTrue(main.onOptionsItemSelected(menu.findMenuItem("Help")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ShadowAlertDialog help = shadowOf(dialog);
		assertEquals("Help", help.getTitle().toString());
		assertEquals(main.getString(R.string.help_text), help.getMessage().toString());
		assertEquals(R.drawable.icon, help.getIconId());
		// Idling lets the dismissal posted by the click run before isShowing is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		assertTrue(main.onOptionsItemSelected(menu.findMenuItem("Exit")));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheWebView() {
		// Only create has run, so the WebView's onResume must not have been called yet.
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
		ShadowWebView web = shadowOf(controller.get().mWebView);
		assertFalse(web.wasOnResumeCalled());
		controller.start().resume();
		// Main.isRunning is a static flag that follows resume and pause.
		assertTrue(Main.isRunning);
		assertTrue(web.wasOnResumeCalled());
		controller.pause();
		assertFalse(Main.isRunning);
		assertTrue(web.wasOnPauseCalled());
		controller.resume();
		assertTrue(Main.isRunning);
	}
}
