/*
 * Wraps the JUnit 4 TestTelnetServer class in a JUnit 3 style suite, so runners that expect a
 * suite can execute it.
 */
package org.obvivia.telnet.server.test;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

	public static Test suite() {
		TestSuite suite = new TestSuite(
				"Test for org.obvivia.telnet.server.test");
		// $JUnit-BEGIN$
		suite.addTest(new JUnit4TestAdapter(
				TestTelnetServer.class));
		// $JUnit-END$
		return suite;
	}

}
