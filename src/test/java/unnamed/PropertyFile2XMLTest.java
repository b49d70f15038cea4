/*
 * Runs the property-file-to-XML converter in a child JVM in a temporary folder. It checks that the
 * output is XML with one property element per entry, and that with -include_file each source line,
 * comments included, is copied as an XML comment. It also checks that a missing input gives only a
 * warning.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.mw.test.ChildJvm;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyFile2XMLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ChildJvm run(String... args) throws Exception {
        return ChildJvm.run(tmp.getRoot(), Collections.<String, String>emptyMap(), "unnamed.PropertyFile2XML", args);
    }

    @Test
    public void writesAPropertyPerEntryAndTheOriginalLinesAsComments() throws Exception {
        ChildJvm.write(new File(tmp.getRoot(), "a.properties"), "timeout=90\n# retry settings\nretries = 3\n");

        // retries = 3 has spaces around the equals sign, and the expected element holds the plain
        // name and value, while the copied comment keeps the line as written.
        run("-file", "a.properties", "-xml", "a.xml", "-include_file");

        String xml = ChildJvm.read(new File(tmp.getRoot(), "a.xml"));
        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("<!--Created by PropertyFile2XML from a.properties on: "));
        assertTrue(xml.contains("<property name=\"timeout\" value=\"90\"/>"));
        assertTrue(xml.contains("<property name=\"retries\" value=\"3\"/>"));
        assertTrue(xml.contains("<!--# retry settings-->"));
        assertTrue(xml.contains("<!--retries = 3-->"));
    }

    @Test
    public void aMissingPropertyFileGivesAWarningAndNoXml() throws Exception {
        ChildJvm run = run("-file", "missing.properties");

        assertTrue(run.err, run.err.contains("Could not locate property file: missing.properties"));
        assertFalse(new File(tmp.getRoot(), "properties.xml").exists());
    }
}
