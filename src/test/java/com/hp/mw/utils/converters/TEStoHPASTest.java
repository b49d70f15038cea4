/*
 * Tests a converter that reads sajava.ini and writes service configuration files ending in .ubs.
 * Each run happens in a child JVM inside a temporary folder. Optional inputs are an apserver file,
 * given with -a or --apserv, whose file_path line names a folder of applications, and property
 * files under the install root that the SAPPHIRE variable names. Each test writes its inputs,
 * calls convert with options such as -d for the output folder and -i, then checks files in out by
 * substring or regex. Runs without an install root remove SAPPHIRE, which leaves out the
 * transaction files.
 */
package com.hp.mw.utils.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.mw.test.ChildJvm;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TEStoHPASTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set before each test to the temporary root, which is both the child's working directory and
     * the base for input and output paths.
     */
    private File dir;

    @Before
    public void setUp() {
        dir = tmp.getRoot();
    }

    /** Writes sajava.ini and runs the converter in the folder, with SAPPHIRE set to sapphire, or removed. */
    private ChildJvm convert(String sapphire, String ini, String... args) throws Exception {
        ChildJvm.write(new File(dir, "sajava.ini"), ini);
        // singletonMap allows a null value, and ChildJvm.run removes a null entry from the child's
        // environment, so convert(null, ...) runs with no SAPPHIRE.
        return ChildJvm.run(dir, Collections.singletonMap("SAPPHIRE", sapphire),
                "com.hp.mw.utils.converters.TEStoHPAS", args);
    }

    private String output(String name) throws Exception {
        return ChildJvm.read(new File(dir, "out/" + name));
    }

    private String[] outputFiles() {
        // The names are sorted so the comparisons do not depend on the order the file system lists
        // them in.
        String[] names = new File(dir, "out").list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void convertsIniAndApserverIntoTheSevenFiles() throws Exception {
        File etc = new File(dir, "root/JTSArjuna/etc");
        ChildJvm.write(new File(etc, "TransactionService_2_1.properties"), "com.arjuna.ts.timeout=90\n");
        ChildJvm.write(new File(etc, "RecoveryManager_2_1.properties"), "com.arjuna.rm.period=120\n");
        ChildJvm.write(new File(dir, "apps/shop.war"), "");
        ChildJvm.write(new File(dir, "apserver.txt"), "file_path=" + new File(dir, "apps") + "\n");

        ChildJvm run = convert(new File(dir, "root").getPath(),
                "[JSP]\njspCompilePath=/var/jsp\n[SaEjbJars]\nbank=/apps/bank.jar\n",
                "-a", "apserver.txt", "-d", "out", "sajava.ini");

        assertEquals(run.err, 0, run.exitCode);
        // With an install root, an apserver file and no -i, all seven files appear.
        assertEquals(Arrays.asList("arjuna-service-config.xml.ubs", "connector-service-config.xml.ubs",
                "ejb-service-config-corba.xml.ubs", "j2ee-partition-service-config.xml.ubs",
                "jms-service-config.xml.ubs", "servlet-service-config.xml.ubs",
                "transaction-recovery-service-config.xml.ubs"), Arrays.asList(outputFiles()));
        assertTrue(output("servlet-service-config.xml.ubs").contains("<param-value>/var/jsp</param-value>"));
        String partition = output("j2ee-partition-service-config.xml.ubs");
        assertTrue(partition.contains("url=\"file://" + new File(dir, "apps/shop.war") + "\""));
        assertTrue(partition.contains("url=\"file:///apps/bank.jar\""));
        assertTrue(output("arjuna-service-config.xml.ubs")
                .contains("<property name=\"com.arjuna.ts.timeout\" value=\"90\"/>"));
        assertTrue(output("transaction-recovery-service-config.xml.ubs")
                .contains("<property name=\"com.arjuna.rm.period\" value=\"120\"/>"));
    }

    private String recompilePolicy(String jspSettings) throws Exception {
        // SAPPHIRE is removed and -i is set. The regex takes the word in the param-value that
        // follows the recompile.policy param-name.
        convert(null, "[JSP]\n" + jspSettings, "-i", "-d", "out", "sajava.ini");
        Matcher policy = Pattern.compile("recompile.policy</param-name>\\s*<param-value>(\\w+)<")
                .matcher(output("servlet-service-config.xml.ubs"));
        assertTrue(policy.find());
        return policy.group(1);
    }

    @Test
    public void jspRecompilePolicyFollowsAutoReloadAndReload() throws Exception {
        // autoReload=false with reload=false gives never, and reload=true gives
        // firstRequestAlways. False with a capital F does not count as false and gives
        // whenChanged.
        assertEquals("never", recompilePolicy("autoReload=false\nreload=false\n"));
        assertEquals("firstRequestAlways", recompilePolicy("autoReload=false\nreload=true\n"));
        assertEquals("whenChanged", recompilePolicy("autoReload=False\nreload=false\n"));
    }

    @Test
    public void ejbSecurityNeedsBothSettingsAndMdbMinusOneIsUnlimited() throws Exception {
        // Both security settings are true, so container security is enabled. fastRetryAttempts=-1
        // becomes initial-attempts unlimited, and maxRetryAttempts gives secondary-attempts.
        convert(null, "[ejb]\nremoteSecurityEnabled=true\nappSecurityEnabled=true\n"
                + "[mdb]\nfastRetryAttempts=-1\nmaxRetryAttempts=7\n", "-d", "out", "sajava.ini");
        String ejb = output("ejb-service-config-corba.xml.ubs");
        assertTrue(ejb.contains("<container-security default-user-role-name=\"guest\" enabled=\"true\"/>"));
        assertTrue(ejb.contains("initial-attempts=\"unlimited\""));
        assertTrue(ejb.contains("secondary-attempts=\"7\""));

        // appSecurityEnabled=yes is not true, so security is disabled. This time -1 is on
        // maxRetryAttempts, so secondary-attempts is unlimited.
        convert(null, "[ejb]\nremoteSecurityEnabled=true\nappSecurityEnabled=yes\n"
                + "[mdb]\nfastRetryAttempts=3\nmaxRetryAttempts=-1\n", "-d", "out", "sajava.ini");
        ejb = output("ejb-service-config-corba.xml.ubs");
        assertTrue(ejb.contains("<container-security default-user-role-name=\"guest\" enabled=\"false\"/>"));
        assertTrue(ejb.contains("initial-attempts=\"3\""));
        assertTrue(ejb.contains("secondary-attempts=\"unlimited\""));
    }

    @Test
    public void iniSectionsBecomeDataSourcesAndFirstJmsDestinations() throws Exception {
        // [DataSources] lists section names, and each section's type decides its use. The jdbc/
        // prefix is stripped for datasource-name, while advertised-name keeps the full name.
        // jdbc/Mail, a javax.mail.Session, is left out. The jms sections become a topic and a
        // queue by their type.
        convert(null, "[DataSources]\na=jdbc/Orders\nb=Stock\nc=jdbc/Mail\n"
                + "[jdbc/Orders]\ntype=javax.sql.DataSource\ndriver=org.example.Driver\n"
                + "[Stock]\ntype=javax.sql.DataSource\n[jdbc/Mail]\ntype=javax.mail.Session\n"
                + "[jms/Prices]\ntype=javax.jms.Topic\ndestination=prices\n"
                + "[jms/Orders]\ntype=javax.jms.Queue\ndestination=orders\n", "-d", "out", "sajava.ini");

        String connector = output("connector-service-config.xml.ubs");
        assertTrue(connector.contains("<datasource-name>Orders</datasource-name>"));
        assertTrue(connector.contains("<advertised-name>jdbc/Orders</advertised-name>"));
        assertTrue(connector.contains("<driver>org.example.Driver</driver>"));
        assertTrue(connector.contains("<datasource-name>Stock</datasource-name>"));
        assertFalse(connector.contains("Mail"));

        String jms = output("jms-service-config.xml.ubs");
        int topic = jms.indexOf("<topic destination=\"prices\" jndi-name=\"jms/Prices\"/>");
        int queue = jms.indexOf("<queue destination=\"orders\" jndi-name=\"jms/Orders\"/>");
        // The check against -1 is needed because indexOf returns -1 when the text is absent. Each
        // destination must come before the matching built-in test entry.
        assertTrue(topic >= 0 && topic < jms.indexOf("jms/testTopic"));
        assertTrue(queue >= 0 && queue < jms.indexOf("jms/testQueue"));
    }

    @Test
    public void apservLongOptionWritesAWebDirectoryThatIsAlsoAWarOnlyAsTheWar() throws Exception {
        // shop is both a war and a folder with WEB-INF, blog is only a folder with WEB-INF, and
        // notes lacks WEB-INF. The file_path line starts with spaces, and the converter still
        // reads it.
        ChildJvm.write(new File(dir, "apps/shop.war"), "");
        ChildJvm.write(new File(dir, "apps/shop/WEB-INF/web.xml"), "<web-app/>");
        ChildJvm.write(new File(dir, "apps/blog/WEB-INF/web.xml"), "<web-app/>");
        ChildJvm.write(new File(dir, "apps/notes/readme.txt"), "");
        ChildJvm.write(new File(dir, "apserver.txt"), "  file_path=" + new File(dir, "apps") + "\n");

        convert(null, "", "--apserv", "apserver.txt", "-i", "-d", "out", "sajava.ini");

        String partition = output("j2ee-partition-service-config.xml.ubs");
        assertEquals(partition.indexOf("context-path=\"/shop\""), partition.lastIndexOf("context-path=\"/shop\""));
        assertTrue(partition.contains("context-path=\"/shop\" mime-type=\"application/zip\""));
        assertTrue(partition.contains("context-path=\"/blog\" mime-type=\"application/x-java-directory\""));
        assertFalse(partition.contains("/notes"));
    }

    @Test
    public void isOnlyWritesTheFirstTwoFilesAndKeepsTheEarlierOnesAsPrev() throws Exception {
        // The first run writes never, and the second, with an empty ini, writes the default
        // whenChanged. The second run's listing shows the earlier files kept with .prev added.
        convert(null, "[JSP]\nautoReload=false\nreload=false\n", "-i", "-d", "out", "sajava.ini");
        ChildJvm second = convert(null, "", "-i", "-d", "out", "sajava.ini");

        assertEquals(0, second.exitCode);
        assertEquals(Arrays.asList("j2ee-partition-service-config.xml.ubs",
                "j2ee-partition-service-config.xml.ubs.prev", "servlet-service-config.xml.ubs",
                "servlet-service-config.xml.ubs.prev"), Arrays.asList(outputFiles()));
        assertTrue(output("servlet-service-config.xml.ubs.prev").contains(">never<"));
        assertTrue(output("servlet-service-config.xml.ubs").contains(">whenChanged<"));
    }

    @Test
    public void withoutAnInstallRootTheTransactionFilesAreNotWritten() throws Exception {
        // Without SAPPHIRE and without -i, five files are written and the arjuna file is absent.
        ChildJvm run = convert(null, "", "-d", "out", "sajava.ini");

        assertEquals(0, run.exitCode);
        assertEquals(5, outputFiles().length);
        assertFalse(new File(dir, "out/arjuna-service-config.xml.ubs").exists());
    }

    /**
     * A refused run exits with 1 and names the problem on standard error, which is also the
     * assertion message.
     */
    private void assertRefused(String message, String... args) throws Exception {
        ChildJvm run = convert(null, "", args);
        assertEquals(1, run.exitCode);
        assertTrue(run.err, run.err.contains(message));
    }

    @Test
    public void badArgumentsExitWithOneAndAMessage() throws Exception {
        // folder.ini is a directory, so the check for a regular file fails on it.
        new File(dir, "folder.ini").mkdir();
        assertRefused("Required argument 'path_to_sajava.ini_file' missing", "-d", "out");
        assertRefused("Too many arguments", "sajava.ini", "other.ini");
        assertRefused("missing.ini does not exist", "missing.ini");
        assertRefused("folder.ini is not a regular file", "folder.ini");
        assertRefused("apserver.txt does not exist", "-a", "apserver.txt", "sajava.ini");
        // -d names an existing file, which the converter refuses as an output folder.
        assertRefused("'sajava.ini' exists but is not a directory", "-d", "sajava.ini", "sajava.ini");
    }
}
