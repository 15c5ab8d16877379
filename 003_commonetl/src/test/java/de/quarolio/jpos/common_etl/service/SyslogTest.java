/*
 * Tests that Syslog filters messages by the configured level and passes each kept one to the
 * external logger command. The build puts a test logger first on the PATH that writes its
 * arguments to target/logger.out. Level 0 keeps warn and error, level 1 adds info, and level 2
 * also keeps debug and trace. Every kept message goes out with the same priority, local1.debug.
 */
package de.quarolio.jpos.common_etl.service;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class SyslogTest {
    // Written by src/test/bin/logger, which the build puts first on the PATH; the channel tests
    // may log there too.
    private static final Path LOG = Paths.get("target/logger.out");

    @Test
    public void eachLevelPassesItsMessagesToLogger() throws Exception {
        // Deleting the file first leaves only lines from this run.
        Files.deleteIfExists(LOG);
        // At level 0 only warn and error come through.
        Syslog.configureLogging(0);
        Syslog.debug("SyslogTest debug at 0");
        Syslog.trace("SyslogTest trace at 0");
        Syslog.info("SyslogTest info at 0");
        Syslog.warn("SyslogTest warn at 0");
        Syslog.error("SyslogTest error at 0");
        // Level 1 lets info through but still drops debug.
        Syslog.configureLogging(1);
        Syslog.debug("SyslogTest debug at 1");
        Syslog.info("SyslogTest info at 1");
        Syslog.configureLogging(2);
        Syslog.debug("SyslogTest debug at 2");
        Syslog.trace("SyslogTest trace at 2");
        // out of range: level 2 stays
        Syslog.configureLogging(3);
        Syslog.debug("SyslogTest debug at 3");

        // Lines are filtered by "SyslogTest" because other tests write to the same file.
        assertEquals(Arrays.asList(
                "-p local1.debug -- SyslogTest warn at 0",
                "-p local1.debug -- SyslogTest error at 0",
                "-p local1.debug -- SyslogTest info at 1",
                "-p local1.debug -- SyslogTest debug at 2",
                "-p local1.debug -- SyslogTest trace at 2",
                "-p local1.debug -- SyslogTest debug at 3"), Files.readAllLines(LOG).stream().filter(l -> l.contains("SyslogTest")).collect(Collectors.toList()));
        // The level is static, so it is put back to 0 for tests that run later.
        Syslog.configureLogging(0);
    }
}
