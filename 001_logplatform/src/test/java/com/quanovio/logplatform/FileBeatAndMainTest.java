/*
 * Tests two entry points that sit outside the web layer: rendering the filebeat config into the
 * user's home folder, and the date lines printed by the search service's main method. Each test
 * swaps a JVM-wide setting, the user.home property or System.out, and restores it in a finally
 * block so later tests in the same JVM see the original.
 */
package com.quanovio.logplatform;

import static org.assertj.core.api.Assertions.assertThat;

import com.quanovio.logplatform.config.init.FileBeatConfig;
import com.quanovio.logplatform.service.impl.LogSearchServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class FileBeatAndMainTest extends ApplicationTestBase {

    @Autowired
    private FileBeatConfig fileBeatConfig;

    @Test
    void initConfigFileRendersFilebeatYmlIntoTheHomeFolder(@TempDir Path home) throws Exception {
        // The filebeat folder is made under the temporary home before rendering, and the test then
        // reads filebeat.yml from it.
        Files.createDirectory(home.resolve("filebeat"));
        String userHome = System.getProperty("user.home");
        // Points user.home at the temporary folder so the config is written there and not into the
        // real home folder; the finally block puts it back even if rendering throws.
        System.setProperty("user.home", home.toString());
        try {
            fileBeatConfig.initConfigFile();
        } finally {
            System.setProperty("user.home", userHome);
        }
        String rendered = Files.readString(home.resolve("filebeat/filebeat.yml"));
        assertThat(rendered).contains("# this is my first freemarker test.").contains("filebeat.inputs:");
    }

    @Test
    void mainPrintsTodayAndTheDayAWeekBefore() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured as UTF-8 and read back with the same charset.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            LogSearchServiceImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // lines() splits the captured text at line breaks, so containsExactly needs exactly two
        // lines in this order: today, then the date seven days earlier.
        assertThat(printed.toString(StandardCharsets.UTF_8).lines())
                .containsExactly(LocalDate.now().toString(), LocalDate.now().minusDays(7).toString());
    }
}
