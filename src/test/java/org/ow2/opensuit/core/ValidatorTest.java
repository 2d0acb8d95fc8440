/*
 * Runs the Validator command on test models and checks its printed report; validate captures
 * standard output so other tests can reuse it.
 */
package org.ow2.opensuit.core;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.ow2.opensuit.core.impl.tools.Validator;

public class ValidatorTest {

	/** Runs the Validator command and returns what it prints. */
	public static String validate(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			Validator.main(args);
		} finally {
			// Restored in finally so later output is not lost if main throws.
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	public void cleanModelHasNoMessage() {
		// Arguments are the model, the web root and a letter; with w a clean model prints only the
		// header line.
		String out = validate("src/test/webapp/WEB-INF/app.xml", "src/test/webapp", "w");
		assertTrue(out, out.endsWith("Dumping messages (warning):\n"));
	}

	@Test
	public void reportsErrorsAndWarningsWithFileAndLine() {
		String out = validate("src/test/webapp/WEB-INF/bad.xml", "src/test/webapp", "i");
		// Matches the file URL up to the line number of each message.
		String at = "(?s).*in file:/[^ ]*/WEB-INF/bad\\.xml line ";
		assertTrue(out, out.matches(at + "13 - [\\w.]+Bean \\[Class\\]: Bean class 'org.nowhere.Ghost' not found\\..*"));
		assertTrue(out, out.matches(at + "24 - [\\w.]+Expression \\[content\\]: .*nope.*"));
		assertTrue(out, out.matches(at + "25 - [\\w.]+Expression \\[content\\]: .*Message \\[bye\\] in provider \\[main\\] not found for language fr.*"));
		assertTrue(out, out.matches(at + "27 - [\\w.]+DynamicItems \\[Icon\\]: Image '/images/none.gif' not found\\..*"));
		assertFalse(out, validate("src/test/webapp/WEB-INF/bad.xml", "src/test/webapp", "e").contains("Message [bye]"));
	}
}
