/*
 * Stand-in for outside code that no package registry serves: only the member that this project
 * calls, warning(), whose println writes the message as a warning on standard error.
 */
package com.arjuna.ArjunaCommon.Common;

import java.io.PrintStream;

public class ErrorStream
{
    private static final PrintStream warningStream = new PrintStream(System.err, true) {
        public void println (String message) {
            super.println("WARNING: " + message);
        }
    };

    public static PrintStream warning () {
        return warningStream;
    }
}
