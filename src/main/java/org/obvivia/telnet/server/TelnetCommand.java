/*
 * Marks a static command method. Runtime retention lets TelnetServer find it by reflection, and
 * admin limits the command to admin mode.
 */
package org.obvivia.telnet.server;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TelnetCommand {

    String command();
    String usage() default "";
    String help() default "";
    boolean admin() default false;
}
