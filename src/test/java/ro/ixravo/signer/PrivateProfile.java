/*
 * JUnit runner that gives each test its own copy of the profile directory and runs that single
 * test in a child JVM. In the parent JVM, runChild copies the profile and points the paths in the
 * copy's registry.txt at the copy. It then starts main in a child JVM with -Dprivate.profile and
 * the copy in DIGISIGNER_PROFILE. Because that property is set in the child, runChild there just
 * runs the test. java builds the command line for the child, and tests also use it to start the
 * application. profile gives the copy's folder inside the child.
 */
package ro.ixravo.signer;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.internal.TextListener;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

/**
 * Test runner: each test runs in a child JVM on its own copy of the stand-in profile ($DIGISIGNER_PROFILE,
 * install and start menu folders included), so it may change the registry and the installation.
 */
public class PrivateProfile extends BlockJUnit4ClassRunner {
	public PrivateProfile(Class<?> c) throws InitializationError {
		super(c);
	}

	@Override
	protected void runChild(FrameworkMethod m, RunNotifier n) {
		// Only the property's presence matters: "-Dprivate.profile" with no value sets it to the
		// empty string, which is not null.
		if (System.getProperty("private.profile") != null) {
			super.runChild(m, n);
			return;
		}
		Description d = describeChild(m);
		n.fireTestStarted(d);
		try {
			// When DIGISIGNER_PROFILE is unset, the profile is taken from .digisigner-profile in
			// the user's home folder.
			String shared = System.getenv().getOrDefault("DIGISIGNER_PROFILE", System.getProperty("user.home") + "/.digisigner-profile");
			Path copy = Files.createTempDirectory("profile");
			// Copying "shared/." copies the folder's contents, hidden files included, into the new
			// temporary folder rather than nesting a subfolder.
			new ProcessBuilder("cp", "-a", shared + "/.", copy.toString()).inheritIO().start().waitFor();
			Path reg = copy.resolve("registry.txt");
			// registry.txt holds absolute paths. Every occurrence of the shared folder's path is
			// replaced with the copy's path, so install_path and similar values point into the
			// copy.
			Files.writeString(reg, Files.readString(reg).replace(shared, copy.toString()));
			ProcessBuilder b = java("-Dprivate.profile", PrivateProfile.class.getName(), getTestClass().getName(), m.getName());
			b.environment().put("DIGISIGNER_PROFILE", copy.toString());
			// The child's output goes to stderr. Only its exit code comes back, so the failure
			// message here can only refer to that output.
			if (b.start().waitFor() != 0)
				n.fireTestFailure(new Failure(d, new AssertionError("failed in the child JVM, see its output")));
			new ProcessBuilder("rm", "-rf", copy.toString()).start().waitFor();
		} catch (Exception e) {
			n.fireTestFailure(new Failure(d, e));
		}
		// The finish event is fired in every case, including after a failure.
		n.fireTestFinished(d);
	}

	/** A java command with this JVM's class path and stand-in options; its output goes to this JVM's stderr. */
	static ProcessBuilder java(String... args) {
		List<String> c = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djava.security.properties=" + System.getProperty("java.security.properties")));
		c.addAll(Arrays.asList(args));
		// The child's stderr is merged into its stdout, and both are appended to this JVM's
		// stderr.
		return new ProcessBuilder(c).redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("/dev/stderr")));
	}

	static File profile() {
		return new File(System.getenv("DIGISIGNER_PROFILE"));
	}

	public static void main(String[] a) throws Exception {
		JUnitCore core = new JUnitCore();
		core.addListener(new TextListener(System.out));
		// Request.method runs just the named method. The exit code 0 or 1 is what runChild in the
		// parent checks.
		System.exit(core.run(Request.method(Class.forName(a[0]), a[1])).wasSuccessful() ? 0 : 1);
	}
}
