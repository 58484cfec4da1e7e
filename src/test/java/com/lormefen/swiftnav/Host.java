package com.lormefen.swiftnav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The host's part: what a device gives the app, done for Robolectric. It starts the replacement
// server of stubs/ when nothing listens on this machine's ports 80 and 443, and makes the device's
// data folder /data/data/com.lormefen.aaps_2012 a link to the app's data folder, so that the
// database paths written in Utils hold as they do on a device.
public final class Host
{
	private static final Path DEVICE_DATA = Paths.get("/data/data/com.lormefen.aaps_2012");
	private static Process server;

	private Host() {}

	// Readies the device and launches the activity as the launcher does.
	public static <T extends Activity> ActivityController<T> launch(Class<T> activity)
	{
		prepare();
		return Robolectric.buildActivity(activity).setup();
	}

	public static synchronized void prepare()
	{
		try
		{
			Context ctx = RuntimeEnvironment.getApplication();
			File dataDir = ctx.getDataDir();
			new File(dataDir, "databases").mkdirs();
			Files.createDirectories(DEVICE_DATA.getParent());
			Files.deleteIfExists(DEVICE_DATA);
			Files.createSymbolicLink(DEVICE_DATA, dataDir.toPath());
			startServer();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("host not ready: " + e.getMessage(), e);
		}
	}

	private static void startServer() throws IOException
	{
		if (server != null || listening(80) && listening(443))
			return;
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		server = new ProcessBuilder(java, "stubs/Server.java").redirectErrorStream(true)
				.redirectOutput(new File("target/server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!(listening(80) && listening(443)))
		{
			if (!server.isAlive() || System.currentTimeMillis() > end)
				throw new IOException("the replacement server did not start");
			sleep(200);
		}
	}

	private static boolean listening(int port)
	{
		try (Socket s = new Socket())
		{
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	// Runs the main looper until the condition holds, as the device's UI thread would while
	// background work posts its results; fails after the time limit.
	public static void idleUntil(BooleanSupplier done, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			sleep(50);
		}
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
