/*
 * Compares the resource ids in the committed R.java with those in the R.java the build writes
 * under target/aapt, each reduced to a space-separated list of class names and name=hex pairs in
 * file order; any added, removed, renumbered or reordered id fails the test.
 */
package com.seldaren.update;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ResourcesTest {
    static String ids(String file) throws Exception {
        StringBuilder ids = new StringBuilder();
        Matcher found = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x\\w+)").matcher(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        while (found.find()) ids.append(found.group(1) != null ? found.group(1) : found.group(2) + "=" + found.group(3)).append(' ');
        return ids.toString();
    }

    @Test public void aaptGivesTheCommittedIds() throws Exception {
        assertEquals(ids("src/main/java/com/seldaren/mobile/premiumtest/R.java"), ids("target/aapt/R.java"));
    }
}
