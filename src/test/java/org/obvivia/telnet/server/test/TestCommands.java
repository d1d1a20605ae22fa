/*
 * Supplies a sample "test" command for the server test to register. It prints a marker line and
 * then each argument it receives.
 */
package org.obvivia.telnet.server.test;

import org.obvivia.telnet.server.TelnetCommand;

public class TestCommands {
    @TelnetCommand(command="test", 
            usage="test usage", 
            help="helpful help message")
    public static void testCommand(Object... objects) {
        System.out.println("test command executed");
        for(Object o : objects) {
            System.out.println("obj: " + o);
        }
    }
}
