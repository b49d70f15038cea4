/*
 * Tests an environment helper. Its main is run in a child JVM with a chosen environment, and it
 * prints the variables sorted, a blank line and then the PATH line. The other tests call getenv,
 * which falls back to a default, and stringToProps, which splits text into Properties by a key
 * separator and an entry separator.
 */
package com.hp.mw.common.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.mw.test.ChildJvm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvironTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainListsTheVariablesSortedThenPath() throws Exception {
        Map<String, String> env = new HashMap<String, String>();
        env.put("ZZ_LAST", "z");
        env.put("AA_FIRST", "a");
        env.put("MM_OPTS", "-Da=b");
        env.put("PATH", "/usr/bin:/bin");

        // The given entries are added to the inherited environment, so the listing holds other
        // variables too; that is why the test checks sort order and membership rather than the
        // exact text.
        ChildJvm run = ChildJvm.run(tmp.getRoot(), env, "com.hp.mw.common.lang.Environ");

        List<String> lines = Arrays.asList(run.out.split("\n"));
        // The listing ends at the first empty line; split drops trailing empty strings, so the
        // last element is the PATH line.
        List<String> listing = lines.subList(0, lines.indexOf(""));
        List<String> sorted = new ArrayList<String>(listing);
        Collections.sort(sorted);
        assertEquals(sorted, listing);
        assertTrue(listing.contains("AA_FIRST=a") && listing.contains("ZZ_LAST=z") && listing.contains("MM_OPTS=-Da=b"));
        assertEquals("PATH=/usr/bin:/bin", lines.get(lines.size() - 1));
    }

    @Test
    public void mainListsNothingWhenTheEnvCommandCannotRun() throws Exception {
        // PATH points at a folder that does not exist, so the env command cannot be found.
        ChildJvm run = ChildJvm.run(tmp.getRoot(), Collections.singletonMap("PATH", "/nonexistent"),
                "com.hp.mw.common.lang.Environ");

        // The child's standard error is the failure message, so it shows if the exit code is not
        // 0.
        assertEquals(run.err, 0, run.exitCode);
        // The listing is empty, and the line after the blank one reads PATH=null.
        assertEquals("\nPATH=null\n", run.out);
    }

    @Test
    public void getenvReadsTheEnvironmentAndStringToPropsSplitsText() {
        Environ environ = new Environ();
        assertEquals(System.getenv("PATH"), environ.getenv("PATH"));
        // ENVIRON_TEST_UNSET is assumed absent, so the given default comes back.
        assertEquals("none", environ.getenv("ENVIRON_TEST_UNSET", "none"));

        Properties props = Environ.stringToProps("A=1;B=two", "=", ";");
        assertEquals("1", props.getProperty("A"));
        assertEquals("two", props.getProperty("B"));
    }

    @Test
    public void stringToPropsSkipsLinesWithoutAValueAndRefusesEmptySeparators() {
        // NOVALUE has no separator and C= has an empty value, so both are skipped, and the
        // trailing newline adds nothing.
        assertEquals(Collections.singletonMap("A", "1"), Environ.stringToProps("A=1\nNOVALUE\nC=\n", "=", "\n"));
        // A null or empty separator of either kind makes the result null rather than an empty
        // Properties.
        assertNull(Environ.stringToProps("A=1", null, "\n"));
        assertNull(Environ.stringToProps("A=1", "", "\n"));
        assertNull(Environ.stringToProps("A=1", "=", ""));
    }
}
