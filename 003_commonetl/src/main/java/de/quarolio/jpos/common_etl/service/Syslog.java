/*
 * Writes log lines to the system log by running the logger command, with one process-wide level
 * deciding which of the five methods pass.
 */
package de.quarolio.jpos.common_etl.service;

/**
 * Each call runs the external logger command under facility local1.debug, blocks until that
 * process exits and drops any failure without notice. An interrupt stays set on the thread.
 */
public class Syslog {
    /**
     * Static, so every Syslog instance shares it. Level 0 passes only error and warn, level 1 adds
     * info, and level 2 adds debug and trace. It starts at 0.
     */
    private static int logLevel = 0;

    private static String LOGGER_FACILITY = "local1.debug";

    public static void configureLogging(int basicLogLevel) {
        // Out-of-range values are ignored and the previous level stays, so configureLogging(3)
        // changes nothing.
        if (basicLogLevel < 0 || basicLogLevel > 2 ) return;

        logLevel = basicLogLevel;
    }

    public static void debug(String message){
        if (logLevel != 2) return;

            try {
                // The argument array keeps the message as a single argument, spaces included. The
                // -- ends option parsing, so a message that starts with a dash is logged as text.
                Process p = Runtime.getRuntime().exec(new String[] {"logger", "-p", LOGGER_FACILITY, "--", message});
                // Waiting means the caller's thread pays for one process start and exit for each
                // logged line.
                p.waitFor();
                p.destroy();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared when it threw, so callers can
                // still see the interrupt.
                Thread.currentThread().interrupt();
            } catch (Exception e) {}
        }

    public static void error(String message){
        try {
            Process p = Runtime.getRuntime().exec(new String[] {"logger", "-p", LOGGER_FACILITY, "--", message});
            p.waitFor();
            p.destroy();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {}
    }

    public static void info(String message){
        if (logLevel < 1) return;
        try {
            Process p = Runtime.getRuntime().exec(new String[] {"logger", "-p", LOGGER_FACILITY, "--", message});
            p.waitFor();
            p.destroy();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {}
    }


    public static void trace(String message){
        if (logLevel != 2) return;

        try {
            Process p = Runtime.getRuntime().exec(new String[] {"logger", "-p", LOGGER_FACILITY, "--", message});
            p.waitFor();
            p.destroy();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {}
    }

    public static void warn(String message){
        try {
            Process p = Runtime.getRuntime().exec(new String[] {"logger", "-p", LOGGER_FACILITY, "--", message});
            p.waitFor();
            p.destroy();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {}
    }
}
