package de.jalvivan.q.android;

import de.jalvivan.q.android.communication.USB_ADB_Server;
import de.jalvivan.q.android.services.Licensing;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import quabedex.base.filesystem.IDManager;

/**
 * Robolectric gives each test a new application but keeps the app's process-wide singletons, which
 * on a device live exactly as long as the application: this starts them over, as a new app process
 * would (the folders, the licence state, the ID manager, and the USB server an earlier test's app left
 * running).
 */
public final class AppProcess {

	private AppProcess() {
	}

	public static void fresh() throws Exception {
		FileStructure.INSTANCE.setInitialized(false);
		for (String name : new String[] { "isInitialized", "installationId" }) {
			Field f = Licensing.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("isInitialized") ? Boolean.FALSE : null);
		}
		Field ids = IDManager.class.getDeclaredField("instance");
		ids.setAccessible(true);
		ids.set(null, null);
		endUsbServer();
	}

	/** Ends the USB server (which ends on a message that is no command): its port is free again. */
	public static void endUsbServer() throws Exception {
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 38300)) {
				new ObjectOutputStream(s.getOutputStream()).writeObject("end");
			} catch (ConnectException free) {
				break;
			}
			Thread.sleep(100);
		}
		for (int i = 0; i < 50 && USB_ADB_Server.checkState() != Thread.State.NEW && USB_ADB_Server.checkState() != Thread.State.TERMINATED; i++)
			Thread.sleep(20);
	}
}
