package de.jalvivan.q.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import quabedex.html.localserver.LocalServer;

/**
 * Robolectric runner for app tests that talk to the web program: LocalServer (and the web program
 * it starts) is loaded outside the Android sandbox, so the test JVM keeps one shared server; so are
 * AdminBrowser and the Playwright it drives.
 */
public class LocalServerRunner extends RobolectricTestRunner {

	public LocalServerRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("quabedex.html.localserver").doNotAcquirePackage("com.microsoft.playwright").build();
	}

	/** A browser of the shared web program; its threads load the web program outside the sandbox too. */
	public static LocalServer web() throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader sandbox = thread.getContextClassLoader();
		thread.setContextClassLoader(LocalServer.class.getClassLoader());
		try {
			return new LocalServer();
		} finally {
			thread.setContextClassLoader(sandbox);
		}
	}
}
