package com.evlero.worldwar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import studio.StudioServer;

/** Runs the studio server's stand-in on a free loopback port for each test, reached through the proxy setting. */
public class Studio extends ExternalResource
{
	public Path promo;
	public HttpServer server;

	@Override
	protected void before() throws IOException {
		promo = File.createTempFile("promo", ".txt").toPath();
		server = StudioServer.start(0, new File("stubs/featured.txt").toPath(), promo);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	protected void after() {
		server.stop(0);
		promo.toFile().delete();
	}

	/** Runs the main looper until what the background threads hand it makes done true. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
