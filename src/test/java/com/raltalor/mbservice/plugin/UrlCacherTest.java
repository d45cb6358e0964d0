/*
 * Tests the URL cache against a local HTTP server that counts every request and answers the same
 * ten logo bytes. /missing.png gets a 404, and /cut.png announces 100 bytes. Files are reached
 * through App.getCache, the UrlCacher plugin and the content provider. The static
 * App.sMBServiceCache is set to null before each App is built, so nothing held there carries over
 * between tests.
 */
package com.raltalor.mbservice.plugin;

import static org.junit.Assert.*;

import android.net.Uri;

import com.raltalor.mbservice.App;
import com.raltalor.mbservice.Cache;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.JsBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UrlCacherTest {

	private static final byte[] LOGO = "logo bytes".getBytes(StandardCharsets.UTF_8);

	private final AtomicInteger downloads = new AtomicInteger();
	private HttpServer server;
	private String base;
	private ActivityController<App> controller;
	private App app;
	private JsBridge bridge;

	@Before
	public void startServerAndApp() throws Exception {
		// Port 0 lets the system pick a free port; the backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			downloads.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// /cut.png declares 100 bytes but gets only ten before the exchange closes, so the
			// client sees its body end early.
			exchange.sendResponseHeaders(path.equals("/missing.png") ? 404 : 200, path.equals("/cut.png") ? 100 : LOGO.length);
			exchange.getResponseBody().write(LOGO);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		App.sMBServiceCache = null;
		controller = Robolectric.buildActivity(App.class).setup();
		app = controller.get();
		bridge = new JsBridge(app);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private byte[] readContentUrl(String contentUrl) throws Exception {
		// The stream comes through the content resolver from CacheContentProvider.openFile, as
		// another app would read it.
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(contentUrl))) {
			return in.readAllBytes();
		}
	}

	@Test
	public void cacheUrlDownloadsOnceAndAnswersTheContentUrlThatTheProviderServes() throws Exception {
		String url = base + "/logo.png";
		Cache cache = App.getCache(app);
		String contentUrl = cache.getContentUrlForUri(url);
		assertTrue(contentUrl.startsWith("content://com.ixtatia.servicebmbs.android.urlcache/"));

		// cacheUrl answers later, so exec returns an empty string and awaitAnswer collects the
		// content URL.
		assertEquals("", bridge.exec("UrlCacher", "cacheUrl", "[\"" + url + "\"]"));
		assertEquals("S01 cb s" + contentUrl, bridge.awaitAnswer());
		assertArrayEquals(LOGO, Files.readAllBytes(cache.getCachedFileReference(url).toPath()));

		bridge.exec("UrlCacher", "cacheUrl", "[\"" + url + "\"]");
		assertEquals("S01 cb s" + contentUrl, bridge.awaitAnswer());
		assertArrayEquals(LOGO, readContentUrl(contentUrl));
		// One download in all: the second cacheUrl and the provider read are both served from the
		// cached file.
		assertEquals(1, downloads.get());
	}

	@Test
	public void providerFetchesOnDemandAndRefusesPathsOutsideTheCache() throws Exception {
		// Opening a URL that is not cached yet is expected to fetch it, and that fetch is the
		// test's one download.
		assertArrayEquals(LOGO, readContentUrl(App.getCache(app).getContentUrlForUri(base + "/new.png")));
		assertEquals(1, downloads.get());
		try {
			// A path that climbs out with .. segments must be refused with
			// IllegalArgumentException.
			readContentUrl("content://com.ixtatia.servicebmbs.android.urlcache/../../shared_prefs");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void failedDownloadsAnswerAnErrorAndCacheNothing() throws Exception {
		Cache cache = App.getCache(app);
		for (String url : new String[] {base + "/missing.png", base + "/cut.png"}) {
			bridge.exec("UrlCacher", "cacheUrl", "[\"" + url + "\"]");
			// Both the 404 and the cut body must answer F09, Cordova's error status, carrying the
			// CacheException, and must leave nothing cached.
			assertTrue(bridge.awaitAnswer().startsWith("F09 cb scom.raltalor.mbservice.CacheException"));
			assertFalse(cache.isUrlCached(url));
		}
		// With the server stopped, the connection itself fails, and that must give the same error.
		server.stop(0);
		bridge.exec("UrlCacher", "cacheUrl", "[\"" + base + "/gone.png\"]");
		assertTrue(bridge.awaitAnswer().startsWith("F09 cb scom.raltalor.mbservice.CacheException"));
	}

	@Test
	public void resumeDeletesCachedFilesOlderThanSevenDays() throws Exception {
		Cache cache = App.getCache(app);
		File old = cache.getCachedFileReference(base + "/old.png");
		File fresh = cache.getCachedFileReference(base + "/fresh.png");
		Files.write(old.toPath(), LOGO);
		Files.write(fresh.toPath(), LOGO);
		// Backdating by MAX_FILE_AGE plus one minute makes old just older than the limit, while
		// fresh keeps the current time.
		old.setLastModified(System.currentTimeMillis() - Cache.MAX_FILE_AGE - 60000);

		// Pausing and resuming is expected to start the cleanup, which the loop waits for up to
		// about five seconds.
		controller.pause().resume();
		for (int i = 0; i < 250 && old.exists(); i++) {
			Thread.sleep(20);
		}
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		// A .nomedia file in the cache folder keeps Android's media scanner from indexing the
		// cached files.
		assertTrue(new File(old.getParentFile(), ".nomedia").exists());
	}
}
