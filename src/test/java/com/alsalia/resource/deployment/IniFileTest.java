/*
 * Checks an INI-file class that reads bracketed subjects and their variable=value assignments,
 * edits them and saves them back while keeping comments and blank lines. Each test writes its text
 * into a temporary folder with iniFile. It then either builds the object on that path and reads
 * the result through its getters, or runs the class's main in a separate JVM and compares what it
 * printed. Tests that save also read the raw file back with lines.
 */
package com.alsalia.resource.deployment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.hp.mw.test.ChildJvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every call writes the same name, app.ini, so a test works with one file; the returned path
     * is what the constructor takes.
     */
    private String iniFile(String text) throws Exception {
        File file = new File(tmp.getRoot(), "app.ini");
        ChildJvm.write(file, text);
        return file.getPath();
    }

    /**
     * readAllLines decodes UTF-8, the same encoding ChildJvm.write uses, so the non-ASCII value in
     * the edit test compares equal.
     */
    private static List<String> lines(String fileName) throws Exception {
        return Files.readAllLines(new File(fileName).toPath());
    }

    @Test
    public void mainListsSubjectsWithTheirAssignments() throws Exception {
        iniFile("[db]\nhost=local\nport=5432\n[web]\nroot=/srv\n");

        // The bare name app.ini resolves because the child's working directory is the temporary
        // folder; the empty map leaves the inherited environment unchanged.
        ChildJvm run = ChildJvm.run(tmp.getRoot(), Collections.<String, String>emptyMap(),
                "com.alsalia.resource.deployment.IniFile", "app.ini");

        // %n gives the platform line separator the child prints; each subject is on its own line
        // and each assignment follows it after a tab and two spaces, with spaces around the equals
        // sign.
        assertEquals(String.format("db%n\t  host = local%n\t  port = 5432%nweb%n\t  root = /srv%n"), run.out);
    }

    @Test
    public void readsSubjectsVariablesValuesAndAssignments() throws Exception {
        IniFile ini = new IniFile(iniFile("; header\n[db]\nhost=local\nurl=jdbc:x=y\n\n[web]\nroot=/srv\n"));

        assertArrayEquals(new String[] {"db", "web"}, ini.getSubjects());
        assertArrayEquals(new String[] {"host", "url"}, ini.getVariables("db"));
        assertEquals("jdbc:x=y", ini.getValue("db", "url"));
        // A variable missing from its subject reads as an empty string.
        assertEquals("", ini.getValue("db", "user"));
        assertEquals(Arrays.asList("local", "jdbc:x=y"), ini.getValues("db"));
        assertEquals(Arrays.asList("host=local", "url=jdbc:x=y"), ini.getAssignments("db"));
        assertEquals("url", ini.getVariable("url=jdbc:x=y"));
        assertEquals("jdbc:x=y", ini.getValue("url=jdbc:x=y"));
        // getLines keeps the comment and the blank line, in file order.
        assertEquals(Arrays.asList("; header", "[db]", "host=local", "url=jdbc:x=y", "", "[web]", "root=/srv"),
                ini.getLines());
    }

    @Test
    public void editsAndSavesKeepingCommentsAndBlankLines() throws Exception {
        String fileName = iniFile("; settings\n[db]\nhost=local\nport=1\n\n[web]\nroot=/srv\n");
        IniFile ini = new IniFile(fileName);

        // Here an existing value changes in place, a new variable goes after the subject's last
        // assignment and before the blank line, and a new subject is added at the end, as the
        // lines checked below show.
        ini.setValue("db", "host", "remote");
        ini.setValue("db", "user", "Zo\u00eb \u03a9");
        ini.setValue("cache", "size", "10");
        ini.deleteValue("db", "port");
        // Removing web also drops its header and its assignment, while the blank line before it
        // stays.
        ini.deleteSubject("web");
        ini.saveFile();

        assertEquals(Arrays.asList("; settings", "[db]", "host=remote", "user=Zo\u00eb \u03a9", "", "[cache]", "size=10"),
                lines(fileName));
        assertEquals("10", new IniFile(fileName).getValue("cache", "size"));
    }

    @Test
    public void parsingKeepsTheLastAssignmentAndDropsIncompleteEntries() throws Exception {
        // orphan=1 comes before any subject, =3 has no name and empty= has no value, so all three
        // are dropped; the repeated x keeps its last value, 2.
        IniFile ini = new IniFile(iniFile("orphan=1\n[a]\nx=1\nx=2\n=3\nempty=\n"));

        assertArrayEquals(new String[] {"a"}, ini.getSubjects());
        assertArrayEquals(new String[] {"x"}, ini.getVariables("a"));
        assertEquals("2", ini.getValue("a", "x"));
    }

    @Test
    public void deletingTheLastVariableRemovesTheSubject() throws Exception {
        IniFile ini = new IniFile(iniFile("[a]\nx=1\n[b]\ny=2\n"));

        // x was the only variable of a, so the header [a] goes too and the lines begin at [b].
        ini.deleteValue("a", "x");

        assertArrayEquals(new String[] {"b"}, ini.getSubjects());
        assertEquals(Arrays.asList("[b]", "y=2"), ini.getLines());
    }

    @Test
    public void aMissingFileIsCreatedAndSaveOnChangeWritesEachSetValueAndBackupGoesToBak() throws Exception {
        String fileName = new File(tmp.getRoot(), "new.ini").getPath();
        // With true, a missing file is created at once holding a single comment line with its
        // path, and each setValue is written straight to disk.
        IniFile ini = new IniFile(fileName, true);
        assertEquals(Arrays.asList(";INI File: " + fileName), lines(fileName));

        ini.setValue("a", "x", "1");
        assertEquals(Arrays.asList(";INI File: " + fileName, "[a]", "x=1"), lines(fileName));

        ini.backupFile();
        // The backup copies the current file to the same path with .bak added.
        assertEquals(lines(fileName), lines(fileName + ".bak"));
    }

    @Test
    public void aFileThatCannotBeCreatedGivesAnEmptyIniFile() throws Exception {
        // The folder missing does not exist, so the file cannot be created; the object still
        // starts empty and keeps values in memory.
        IniFile ini = new IniFile(new File(tmp.getRoot(), "missing/app.ini").getPath());

        assertArrayEquals(new String[0], ini.getSubjects());
        ini.setValue("a", "x", "1");
        assertEquals("1", ini.getValue("a", "x"));
    }
}
