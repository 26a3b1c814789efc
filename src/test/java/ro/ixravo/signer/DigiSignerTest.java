/*
 * Starts the program as a user would and checks how it starts. One test calls DigiSigner.main in
 * this JVM with a file argument and polls until the DigiSigner window shows. It then checks the
 * window's six buttons and a per-user registry value written at start. The other test runs main
 * without arguments in a child JVM and expects exit status 1.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import org.junit.Test;

import ro.dalrofen.jnitools.Registry;

public class DigiSignerTest {

	/**
	 * Walks the whole component tree depth-first, because the buttons sit in nested panels.
	 */
	static List<String> buttonTexts(Container c, List<String> texts) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && ((AbstractButton) child).getText() != null) {
				texts.add(((AbstractButton) child).getText());
			}
			if (child instanceof Container) {
				buttonTexts((Container) child, texts);
			}
		}
		return texts;
	}

	@Test
	public void startOpensTheMainWindow() throws Exception {
		File file = File.createTempFile("start", ".txt");
		DigiSigner.main(new String[] { file.getPath() });
		JFrame main = null;
		// Waits up to 100 rounds of 100 ms, ten seconds in all, for the window to show.
		for (int i = 0; i < 100 && main == null; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && f.getTitle().equals("DigiSigner")) {
					main = (JFrame) f;
				}
			}
		}
		assertNotNull(main);
		List<String> texts = buttonTexts(main.getContentPane(), new ArrayList<String>());
		for (String t : new String[] { "Semnează un fişier", "Verifică un fişier semnat", "Criptează un fişier",
				"Decriptează un fişier", "Semnează un fişier PDF", "Ieşire" }) {
			assertTrue(t, texts.contains(t));
		}
		assertNotNull(Registry.getValue("HKCU", "Software\\DigiSigner", "update_interval"));
		// Disposed so the window does not stay open for later tests.
		main.dispose();
	}

	@Test
	public void noArgumentExitsWithOne() throws Exception {
		// Uses the same Java and classpath as the test run, so the child runs the same build.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DigiSigner.class.getName()).inheritIO().start();
		assertEquals(1, p.waitFor());
	}
}
