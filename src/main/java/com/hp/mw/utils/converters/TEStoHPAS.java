/*
 * Reads an INI-style configuration file named on the command line, plus an optional text file that
 * lists web application directories, and writes a series of XML service configuration files into
 * an output directory. main drives the whole run in a fixed order: find an install root with
 * getSapphire, read options with parseArgs, check the inputs, scan the optional file for .war
 * archives and unpacked web directories, then build each Xerces DOM tree, back up any earlier
 * output with backupFile and serialize it. Static fields hold the parsed options and the loaded
 * IniFile that getProp reads, so parseArgs and the IniFile load must come before any getProp call.
 * Two more files are produced by passing properties files under the install root to
 * PropertyFile2XML, but only when a root was found. Failed checks, backups, file opens and
 * serializations print a message and exit with status 1.
 */
package com.hp.mw.utils.converters;

import com.alsalia.resource.deployment.IniFile;
import com.hp.mw.common.lang.Environ;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.TextImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import unnamed.PropertyFile2XML;

/**
 * Converts a Total-e-Server sajava.ini (and optionally an apserver.txt)
 * into the XML HPAS configuration files:
 * servlet-service, j2ee-partition-service, ejb-service, jms-service,
 * connector-service, and the arjuna / transaction-recovery service files.
 */

public class TEStoHPAS
{

  /**
   * Printed to standard error by parseArgs, both for -h and when the number of positional
   * arguments is not exactly one.
   */
  private final static String USAGE =
    "Usage: tes2hpas [-v] [-a path_to_apserver.txt_file] [-d output_dir] path_to_sajava.ini_file";

  private static final char    SLASH                = File.separatorChar;
  /**
   * The platform is judged from the file separator alone: '/' selects the Unix install
   * directories, the Unix home path and the Unix URL form, and any other separator selects the
   * Windows ones.
   */
  private static final boolean OS_IS_UNIX           = (SLASH == '/');
  /**
   * Used as the default JSP work directory when jspCompilePath is blank in the ini, and always as
   * the servlet container's temp-directory value.
   */
  private static final String  TMPDIR               = System.getProperty("java.io.tmpdir");
  /**
   * Handed to the shared OutputFormat, so every serialized XML file ends its lines with the
   * running platform's line separator.
   */
  private static final String  EOL                  = System.getProperty("line.separator");
  /**
   * Suffix added by backupFile; an existing "jms-service-config.xml.ubs" is renamed to
   * "jms-service-config.xml.ubs.prev", replacing any older backup of that name.
   */
  private static final String  BACKUP_EXT           = ".prev";
  private static final String  SAJAVA_INI           = "sajava.ini";
  /**
   * Joined by main onto the root from getSapphire to form the input of the first PropertyFile2XML
   * conversion; nothing checks that the resulting file exists.
   */
  private static final String  TRANSACTION_SERVICE_PROPERTIES = "TransactionService_2_1.properties";
  /**
   * Input of the second PropertyFile2XML conversion, built from the same root in the same way as
   * the one above.
   */
  private static final String  RECOVERY_MANAGER_PROPERTIES = "RecoveryManager_2_1.properties";
  /**
   * Each output name below is joined onto outputDir in main, and each existing file of that name
   * is renamed by backupFile before being rewritten.
   */
  private static final String  SERVLET_SERVICE_CONFIG_XML     = "servlet-service-config.xml.ubs";
  private static final String  SERVLET_SERVICE_XSD            = "servlet-service-2_0.xsd";
  private static final String  EJB_SERVICE_CONFIG_CORBA_XML   = "ejb-service-config-corba.xml.ubs";
  private static final String  EJB_SERVICE_XSD                = "ejb-service-1_0.xsd";
  private static final String  J2EE_PARTITION_CONFIG_XML      = "j2ee-partition-service-config.xml.ubs";
  private static final String  J2EE_PARTITION_SERVICE_XSD     = "j2ee-partition-service-1_0.xsd";
  private static final String  JMS_SERVICE_CONFIG_XML         = "jms-service-config.xml.ubs";
  private static final String  JMS_SERVICE_XSD                = "jms-service-1_0.xsd";
  private static final String  CONNECTOR_SERVICE_CONFIG_XML   = "connector-service-config.xml.ubs";
  private static final String  CONNECTOR_SERVICE_XSD          = "connector-service-1_0.xsd";
  private static final String  ARJUNA_SERVICE_CONFIG_XML      = "arjuna-service-config.xml.ubs";
  private static final String  ARJUNA_SERVICE_XSD             = "arjuna-service-1_0.xsd";
  private static final String  TRANSACTION_RECOVERY_SERVICE_CONFIG_XML = "transaction-recovery-service-config.xml.ubs";
  private static final String  TRANSACTION_RECOVERY_SERVICE_XSD = "arjuna-service-1_0.xsd";


  /**
   * Fixed home written into generated paths and URLs, chosen only by OS_IS_UNIX; neither the
   * environment nor the arguments can change it.
   */
  private static final String  UNIX_HPAS_HOME       = "/opt/hpmw/hpas";
  private static final String  WIN_HPAS_HOME        = "c:\\hpmw\\hpas";
  /**
   * Base that main joins with "/" and an XSD name to form the xsi:noNamespaceSchemaLocation
   * attribute of each root element.
   */
  private static final String  SCHEMAS_LOC          = "http://schemas.example/xml/schemas";

  /**
   * Relative to the home chosen in main; SLASH is embedded when the class is initialized, so these
   * paths carry the running platform's separator.
   */
  private static final String  JDBC_XA_RAR          = "deployment" + SLASH + "hp-jdbc-xa.rar";
  private static final String  JDBC_TX_RAR          = "deployment" + SLASH + "hp-jdbc-tx.rar";
  private static final String  JDBC_NOTX_RAR        = "deployment" + SLASH + "hp-jdbc-notx.rar";
  /**
   * Appended to the home and prefixed with "jdbc:hsqldb:" to form the connection URL of the third
   * fixed datasource.
   */
  private static final String  ESTORE_DB            = "db" + SLASH + "hsql" + SLASH + "estore";


  /**
   * These three settings go onto the single OutputFormat that every XMLSerializer in main shares:
   * 3 spaces per indent level and lines wrapped at 74 columns.
   */
  private static final String XML_ENCODING = null;
  private static final int    XML_INDENT    = 3;
  private static final int    XML_LINEWIDTH = 74;

  /**
   * Initial capacity and growth step of the warFiles and webDirs vectors; they size storage only
   * and put no limit on how many entries are kept.
   */
  private static final int    VECTOR_INIT_SIZE = 3;
  private static final int    VECTOR_SIZE_INCR = 3;

  /**
   * Searched in this order by getSapphire when SAPPHIRE is unset or blank, and the first existing
   * directory wins, so the final entry, a parent of several earlier ones, is used only when none
   * of the others exists.
   */
  private final static String[] tesInstallDirsUnix =
  { "/opt/TeS",
    "/opt/bluestone/ubs", "/opt/bluestone/ubs71", "/opt/bluestone/ubs72", "/opt/bluestone/ubs73",
    "/opt/bluestone/tes", "/opt/bluestone/tes73",
    "/opt/ubs", "/opt/ubs71", "/opt/ubs72", "/opt/ubs73",
    "/opt/tes", "/opt/tes73",
    "/opt/bluestone"
  };

  /**
   * Windows list, tried in the same first-match order as the Unix one.
   */
  private final static String[] tesInstallDirsWin =
  { "C:\\TeS",
    "C:\\bluestone\\ubs", "C:\\bluestone\\ubs71", "C:\\bluestone\\ubs72", "C:\\bluestone\\ubs73",
    "C:\\bluestone\\tes", "C:\\bluestone\\tes73",
    "C:\\ubs", "C:\\ubs71", "C:\\ubs72", "C:\\ubs73",
    "C:\\tes", "C:\\tes73",
    "C:\\bluestone"
  };

  // runtime state, partly set by command line params
  private static IniFile configIn      = null;
  /**
   * Set to "." by main just before parseArgs, so a -d value replaces that default.
   */
  private static String  outputDir     = null;
  /**
   * Set by -i or --is-only; main then exits with status 0 once the servlet and partition files are
   * written and produces no further files.
   */
  private static boolean isOnly        = false;
  /**
   * Set by -v or --verbose; it only adds messages about the install root and about backups.
   */
  private static boolean verbose       = false;
  /**
   * Holds the single required positional argument; main checks that it exists and is a regular
   * file before loading it into configIn.
   */
  private static String  ubsPropsFile  = null;
  /**
   * Set by -a or --apserv; when it stays null, the directory scan and the extra war entries in the
   * partition file are skipped.
   */
  private static String  apServerFile  = null;
  /**
   * Both properties paths stay null unless getSapphire finds a root, and a null value makes main
   * skip the matching conversion at the end.
   */
  private static String  transactionServiceProperties = null;
  private static String  recoveryManagerProperties = null;


  /**
   * Steps run strictly in sequence and share the static fields; each output file is fully built
   * and written before the next is started, so an exit part way leaves the earlier files complete
   * and the later ones untouched.
   */
  public static void main(String[] args) {

    // Both vectors stay null unless -a is given; every later use of them sits behind the same
    // apServerFile test.
    Vector  warFiles = null, webDirs = null;
    String  sapphire = null;
    String  hpasHome = null;
    // hpasHome only depends on the platform; it is not derived from the install root found below.
    if (OS_IS_UNIX) hpasHome = UNIX_HPAS_HOME;
    else hpasHome = WIN_HPAS_HOME;

    // cin numbers input labels and cout output labels; pre-increment makes the first labelled file
    // print as 1.
    int cin = 0, cout = 0;                // count input/output files...

    // getSapphire runs before parseArgs, so -v cannot change the lookup; the result is only
    // reported later when -v was given.
    sapphire = getSapphire();
    if (sapphire != null) {
      // The path is the root, a fixed two-level subdirectory, then the properties file name,
      // joined with the platform separator.
      transactionServiceProperties = sapphire + SLASH + "JTSArjuna" + SLASH + "etc"
                     + SLASH + TRANSACTION_SERVICE_PROPERTIES;
      recoveryManagerProperties = sapphire + SLASH + "JTSArjuna" + SLASH + "etc"
                     + SLASH + RECOVERY_MANAGER_PROPERTIES;
    }

    // Must be set before parseArgs so that a -d value overrides it rather than being overwritten.
    outputDir     = ".";
    // parseArgs may exit the JVM for -h or a wrong argument count; on return ubsPropsFile holds
    // the positional argument.
    parseArgs(args);

    // isFile tests existence only, so a missing path is created together with its parents, while
    // an existing path that is not a directory ends the run.
    if (!isFile(outputDir)) {
      if (!new File(outputDir).mkdirs()) {
        System.err.println("ERROR: Attempt to create output directory '" + outputDir + "' failed.");
        System.exit(1);
      }
    } else if (!isDir(outputDir)) {
      System.err.println("ERROR: Specified output directory '" + outputDir + "' exists but is not a directory.");
      System.exit(1);
    }

    if (verbose && (sapphire != null)) {
      System.out.println("Total-e-Server appears to be installed under: " + sapphire);
    }


    // Existence and regular-file checks are separate so each failure gets its own message; a
    // directory passes the first test and fails the second.
    if (!isFile(ubsPropsFile)) {
      System.err.println("ERROR: " + ubsPropsFile + " does not exist.");
      System.exit(1);
    }
    if (!isRegularFile(ubsPropsFile)) {
      System.err.println("ERROR: " + ubsPropsFile + " is not a regular file.");
      System.exit(1);
    }

    // The optional second input gets the same two checks, and only when -a was supplied.
    if (apServerFile != null) {
      if (!isFile(apServerFile)) {
        System.err.println("ERROR: " + apServerFile + " does not exist.");
        System.exit(1);
      }
      if (!isRegularFile(apServerFile)) {
        System.err.println("ERROR: " + apServerFile + " is not a regular file.");
        System.exit(1);
      }
    }

    // Every output path is a fixed name under outputDir; all are computed here, but only the files
    // reached before any exit are written.
    String servletServiceFileName = outputDir + SLASH + SERVLET_SERVICE_CONFIG_XML;
    String ejbServiceFileName = outputDir + SLASH + EJB_SERVICE_CONFIG_CORBA_XML;
    String j2eePartitionFileName = outputDir + SLASH + J2EE_PARTITION_CONFIG_XML;
    String jmsServiceFileName = outputDir + SLASH + JMS_SERVICE_CONFIG_XML;
    String connectorServiceFileName = outputDir + SLASH + CONNECTOR_SERVICE_CONFIG_XML;
    String arjunaServiceFileName = outputDir + SLASH + ARJUNA_SERVICE_CONFIG_XML;
    String transactionRecoveryFileName = outputDir + SLASH + TRANSACTION_RECOVERY_SERVICE_CONFIG_XML;

    System.out.print("Input file");

    // With only one input the label has no number; with -a the ini is labelled 1 and the scanned
    // file 2.
    if (apServerFile == null) {
      System.out.println(": " + ubsPropsFile);
    } else
      System.out.println(" " + ++cin + ": " + ubsPropsFile);

    // configIn must be loaded here, before the first getProp call, because getProp reads this
    // field.
    configIn = new IniFile(ubsPropsFile);

    if (apServerFile != null) {
      System.out.println("Input file " + ++cin + ": " + apServerFile);

      // Scanning fills two lists of absolute paths: .war archives, and directories that look like
      // unpacked web applications.
      warFiles = new Vector(VECTOR_INIT_SIZE, VECTOR_SIZE_INCR);
      webDirs  = new Vector(VECTOR_INIT_SIZE, VECTOR_SIZE_INCR);
      BufferedReader br = null;
      String line = null;

      try {
        // Each line is trimmed and only lines starting with "file_path=" are used; all other lines
        // are ignored.
        br = new BufferedReader(new InputStreamReader(new FileInputStream(apServerFile)));
        String fpathName = null;
        while ((line = br.readLine()) != null) {
          fpathName = line.trim();
          if (fpathName.startsWith("file_path=")) {
            // 10 is the length of "file_path=", so the trimmed line "file_path=/srv/web" leaves
            // "/srv/web".
            fpathName = fpathName.substring(10);
            File f = new File(fpathName);
            // A listed path that is not a directory only produces a warning; scanning continues
            // with the next line.
            if (!f.isDirectory()) {
              System.err.println("WARNING: file_path '" + fpathName + "' specified in apserver.txt is not a directory.");
            } else {
              // Only the directory's immediate children are examined; nested directories are not
              // searched for further wars.
              File files[] = f.listFiles();
              for (int i = 0; i < files.length; i++) {
                String  fName = files[i].getAbsolutePath();
                // A regular file ending in ".war" is kept as an archive; any other entry counts as
                // a web directory only if it contains WEB-INF/web.xml, and is otherwise dropped.
                if (files[i].isFile() && fName.endsWith(".war")) {
                  warFiles.add(fName);
                } else {
                    File webXml = new File(fName + SLASH + "WEB-INF" + SLASH + "web.xml");
                    if (webXml.isFile()) {
                      webDirs.add(fName);
                    }
                }
              }
            }
          }
        }
        br.close();
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }
      // a web directory that also exists as a .war is only deployed once, as the war
      for (int i = 0; i < warFiles.size(); i++) {
        String warFile = (String)warFiles.get(i);
        warFile = warFile.substring(0, warFile.length() - 4);
        if (webDirs.contains(warFile)) {
          webDirs.remove(warFile);
        }
      }
    }

    // Set up XML serializer
    OutputFormat outFormat = new OutputFormat(new CoreDocumentImpl());
    outFormat.setEncoding(XML_ENCODING);
    outFormat.setIndent(XML_INDENT);
    outFormat.setLineWidth(XML_LINEWIDTH);
    outFormat.setLineSeparator(EOL);

    // Handle servlet-service-config.xml.ubs
    backupFile(servletServiceFileName, BACKUP_EXT);
    PrintWriter serviceOut = null;
    try {
      serviceOut = new PrintWriter(new FileWriter(servletServiceFileName));
    } catch (Exception e) {
      System.err.println(e);
      System.exit(1);
    }
    System.out.print("Output file");
    // With -i the servlet file is labelled without a number; later labels still use the
    // pre-incremented cout, starting at 2.
    if (isOnly) {
      System.out.println(": " + servletServiceFileName);
    } else
      System.out.println(" 1: " + servletServiceFileName);
    cout++;

      // Each getProp falls back to the given default when the ini value is blank, so these strings
      // are never blank unless the default itself is.
      String tes_auto_reload = getProp("JSP", "autoReload", "true");
      String tes_reload = getProp("JSP", "reload", "true");
      String tes_dont_delete = getProp("JSP", "dontDelete", "true");
      String tes_java_compile = getProp("JSP", "javaCompile", "javac -g");
      String tes_jsp_compile_path = getProp("JSP", "jspCompilePath", TMPDIR);
      String tes_input_encoding = getProp("SaServletEngine.class", "inputEncoding", "ISO-8859-1");

      // The tree is built in memory and serialized only once it is complete; nothing is written to
      // serviceOut until then.
      CoreDocumentImpl servletDoc = new CoreDocumentImpl(true);
      ElementImpl servletServiceElem = new ElementImpl(servletDoc, "servlet-service");
      servletDoc.appendChild(servletServiceElem);
      servletServiceElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      // Combined value is SCHEMAS_LOC, a slash and "servlet-service-2_0.xsd"; the other documents
      // repeat this pattern with their own XSD names.
      servletServiceElem.setAttribute("xsi:noNamespaceSchemaLocation", SCHEMAS_LOC + "/" + SERVLET_SERVICE_XSD);

      ElementImpl servletConfigElem = new ElementImpl(servletDoc, "service-configuration");
      servletServiceElem.appendChild(servletConfigElem);

      // Two adapters with the same class, one per HTTP protocol version, both placed under
      // service-configuration.
      ElementImpl adapterElem = new ElementImpl(servletDoc, "protocol-property-adapter");
      adapterElem.setAttribute("class-name", "com.hp.mwlabs.j2ee.containers.servlet.http.HttpPropertyAdapter");
      adapterElem.setAttribute("protocol", "HTTP/1.0");
      servletConfigElem.appendChild(adapterElem);
      adapterElem = new ElementImpl(servletDoc, "protocol-property-adapter");
      adapterElem.setAttribute("class-name", "com.hp.mwlabs.j2ee.containers.servlet.http.HttpPropertyAdapter");
      adapterElem.setAttribute("protocol", "HTTP/1.1");
      servletConfigElem.appendChild(adapterElem);

      ElementImpl localeElem = null;

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "de");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      // A deep copy is appended and localeElem is then replaced by a fresh element, so each
      // mapping stays separate; this locale list is fixed and reads nothing from the ini.
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "en");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "en");
      localeElem.setAttribute("country", "CA");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "en");
      localeElem.setAttribute("country", "GB");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "en");
      localeElem.setAttribute("country", "US");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      localeElem.setAttribute("language", "es");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "fr");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "fr");
      localeElem.setAttribute("country", "CF");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "fr");
      localeElem.setAttribute("country", "FR");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "it");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "it");
      localeElem.setAttribute("country", "IT");
      localeElem.setAttribute("encoding", "ISO-8859-1");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "ja");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "Shift_JIS");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "ja");
      localeElem.setAttribute("country", "JP");
      localeElem.setAttribute("encoding", "Shift_JIS");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "ko");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "EUC-KR");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "ko");
      localeElem.setAttribute("country", "KR");
      localeElem.setAttribute("encoding", "EUC-KR");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "zh");
      localeElem.setAttribute("country", "");
      localeElem.setAttribute("encoding", "GB2312");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "zh");
      localeElem.setAttribute("country", "CN");
      localeElem.setAttribute("encoding", "Big5");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      localeElem = new ElementImpl(servletDoc, "locale-encoding-mapping");
      localeElem.setAttribute("language", "zh");
      localeElem.setAttribute("country", "TW");
      localeElem.setAttribute("encoding", "Big5");
      servletConfigElem.appendChild(localeElem.cloneNode(true));

      // The access provider is added after every locale mapping, so it is the last child of
      // service-configuration.
      ElementImpl accessProviderElem = new ElementImpl(servletDoc, "access-provider");
      accessProviderElem.setAttribute("name", "access-provider");
      servletConfigElem.appendChild(accessProviderElem);

      ElementImpl singleSignOnElem = new ElementImpl(servletDoc, "single-sign-on");
      singleSignOnElem.setAttribute("enabled", "false");

      // single-sign-on is attached to container-runtime before web-container, which sets their
      // order in the output.
      ElementImpl containerRuntimeElem = new ElementImpl(servletDoc, "container-runtime");
      ElementImpl webContainerElem = new ElementImpl(servletDoc, "web-container");
      servletServiceElem.appendChild(containerRuntimeElem);
      containerRuntimeElem.appendChild(singleSignOnElem);
      containerRuntimeElem.appendChild(webContainerElem);

      // JSP recompile policy derived from the TeS autoReload / reload settings
      String recompilePolicy = null;
      // Only the exact text "false" counts: autoReload "true" gives whenChanged whatever reload
      // says; autoReload "false" with reload "false" gives never; autoReload "false" with reload
      // "true" gives firstRequestAlways; any other autoReload text, such as "FALSE", gives
      // whenChanged.
      if (tes_auto_reload.equals("false")) {
        if (tes_reload.equals("false")) recompilePolicy = "never";
        else recompilePolicy = "firstRequestAlways";
      } else {
        recompilePolicy = "whenChanged";
      }

      // These handles are reassigned for each servlet and parameter; nodes already appended stay
      // in the tree, so reuse does not disturb earlier entries.
      ElementImpl servletElem = null;
      ElementImpl servletNameElem = null;
      ElementImpl servletClassElem = null;
      ElementImpl initParamElem = null;
      ElementImpl paramNameElem = null;
      ElementImpl paramValueElem = null;
      ElementImpl servletMappingElem = null;
      ElementImpl urlPatternElem = null;

      // resource servlet
      servletElem = new ElementImpl(servletDoc, "servlet");
      webContainerElem.appendChild(servletElem);
      servletNameElem = new ElementImpl(servletDoc, "servlet-name");
      servletElem.appendChild(servletNameElem);
      servletNameElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.servlet.resource"));
      servletClassElem = new ElementImpl(servletDoc, "servlet-class");
      servletElem.appendChild(servletClassElem);
      servletClassElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.j2ee.containers.servlet.ResourceServlet"));
      // The resource servlet gets one fixed parameter and reads nothing from the ini.
      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "log-level"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, "1"));

      // JSP servlet
      servletElem = new ElementImpl(servletDoc, "servlet");
      webContainerElem.appendChild(servletElem);
      servletNameElem = new ElementImpl(servletDoc, "servlet-name");
      servletElem.appendChild(servletNameElem);
      servletNameElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.servlet.jsp"));
      servletClassElem = new ElementImpl(servletDoc, "servlet-class");
      servletElem.appendChild(servletClassElem);
      servletClassElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.j2ee.containers.servlet.jsp.JspServlet"));

      // Each init-param is a param-name and param-value pair appended in sequence; the JSP servlet
      // carries ten of them, some from the ini and some fixed.
      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.recompile.policy"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, recompilePolicy));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.workdir"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      // Takes the ini jspCompilePath, or TMPDIR when that is blank.
      paramValueElem.appendChild(new TextImpl(servletDoc, tes_jsp_compile_path));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.recompile.check.mode"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, "synchronous"));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.keep.xml"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      // The single dontDelete setting drives all three keep parameters for xml, java and class
      // output.
      paramValueElem.appendChild(new TextImpl(servletDoc, tes_dont_delete));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.keep.java"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, tes_dont_delete));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.keep.class"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, tes_dont_delete));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.java.compiler"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      // The compiler command line defaults to "javac -g" when javaCompile is blank.
      paramValueElem.appendChild(new TextImpl(servletDoc, tes_java_compile));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.refresh.config"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, "60"));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.java.compiler.use.sourcepath"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, "true"));

      initParamElem = new ElementImpl(servletDoc, "init-param");
      servletElem.appendChild(initParamElem);
      paramNameElem = new ElementImpl(servletDoc, "param-name");
      initParamElem.appendChild(paramNameElem);
      paramNameElem.appendChild(new TextImpl(servletDoc, "com.hp.servlet.jsp.log.level"));
      paramValueElem = new ElementImpl(servletDoc, "param-value");
      initParamElem.appendChild(paramValueElem);
      paramValueElem.appendChild(new TextImpl(servletDoc, "INFO"));

      // invoker servlet
      servletElem = new ElementImpl(servletDoc, "servlet");
      webContainerElem.appendChild(servletElem);
      servletNameElem = new ElementImpl(servletDoc, "servlet-name");
      servletElem.appendChild(servletNameElem);
      servletNameElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.servlet.invoker"));
      servletClassElem = new ElementImpl(servletDoc, "servlet-class");
      servletElem.appendChild(servletClassElem);
      servletClassElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.j2ee.containers.servlet.InvokerServlet"));

      // servlet mappings
      servletMappingElem = new ElementImpl(servletDoc, "servlet-mapping");
      webContainerElem.appendChild(servletMappingElem);
      servletNameElem = new ElementImpl(servletDoc, "servlet-name");
      servletMappingElem.appendChild(servletNameElem);
      servletNameElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.servlet.resource"));
      urlPatternElem = new ElementImpl(servletDoc, "url-pattern");
      servletMappingElem.appendChild(urlPatternElem);
      urlPatternElem.appendChild(new TextImpl(servletDoc, "/"));

      servletMappingElem = new ElementImpl(servletDoc, "servlet-mapping");
      webContainerElem.appendChild(servletMappingElem);
      servletNameElem = new ElementImpl(servletDoc, "servlet-name");
      servletMappingElem.appendChild(servletNameElem);
      servletNameElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.servlet.jsp"));
      urlPatternElem = new ElementImpl(servletDoc, "url-pattern");
      servletMappingElem.appendChild(urlPatternElem);
      urlPatternElem.appendChild(new TextImpl(servletDoc, "*.jsp"));

      servletMappingElem = new ElementImpl(servletDoc, "servlet-mapping");
      webContainerElem.appendChild(servletMappingElem);
      servletNameElem = new ElementImpl(servletDoc, "servlet-name");
      servletMappingElem.appendChild(servletNameElem);
      servletNameElem.appendChild(new TextImpl(servletDoc, "com.hp.mwlabs.servlet.invoker"));
      urlPatternElem = new ElementImpl(servletDoc, "url-pattern");
      servletMappingElem.appendChild(urlPatternElem);
      urlPatternElem.appendChild(new TextImpl(servletDoc, "/servlet/*"));

      // The temp-directory always uses TMPDIR, regardless of the JSP work directory chosen above.
      ElementImpl tempDirElem = new ElementImpl(servletDoc, "temp-directory");
      webContainerElem.appendChild(tempDirElem);
      tempDirElem.appendChild(new TextImpl(servletDoc, TMPDIR));

      ElementImpl inputEncodingElem = new ElementImpl(servletDoc, "input-character-encoding");
      webContainerElem.appendChild(inputEncodingElem);
      // The request input encoding defaults to "ISO-8859-1" when inputEncoding is blank in the
      // ini.
      inputEncodingElem.appendChild(new TextImpl(servletDoc, tes_input_encoding));

      // The serializer writes through the PrintWriter; close flushes the text to disk, and a
      // thrown exception prints and exits with status 1.
      XMLSerializer servletSerializer = new XMLSerializer(serviceOut, outFormat);
      try {
        servletSerializer.serialize(servletDoc);
        serviceOut.close();
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }


      // Handle j2ee-partition-service-config.xml.ubs
      backupFile(j2eePartitionFileName, BACKUP_EXT);
      PrintWriter j2eeOut = null;
      try {
        j2eeOut = new PrintWriter( new FileWriter(j2eePartitionFileName));
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }

      // cout becomes 2 here, since the servlet file took 1.
      System.out.println("Output file " + ++cout + ": " + j2eePartitionFileName);

      CoreDocumentImpl j2eeDoc = new CoreDocumentImpl(true);
      ElementImpl j2eeServiceElem = new ElementImpl(j2eeDoc, "j2ee-partition-service");
      j2eeDoc.appendChild(j2eeServiceElem);
      j2eeServiceElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      j2eeServiceElem.setAttribute("xsi:noNamespaceSchemaLocation",
                                    SCHEMAS_LOC + "/" + J2EE_PARTITION_SERVICE_XSD);

      ElementImpl earElem = null, webAppElem = null;
      String warDir = null;

      // 'helloworld' ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      webAppElem = new ElementImpl(j2eeDoc, "web-app");
      webAppElem.setAttribute("context-path", "/helloworld");
      webAppElem.setAttribute("uri", "helloworld.war");
      earElem.appendChild(webAppElem);
      String ear_filename = (hpasHome + SLASH + "deployment" + SLASH + "helloworld.ear" );
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // 'hpasconfigconsole' ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      // The config console ear sits one level deeper, in its own folder under deployment.
      ear_filename = (hpasHome + SLASH
                  + "deployment" + SLASH
                  + "hpasconfigconsole" + SLASH
                  + "hpasconfigconsole.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // 'petstore' ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      // The remaining sample ears sit under trailmaps/webapps; each block differs only in the
      // subfolder and the file name.
      ear_filename = (hpasHome + SLASH
                  + "trailmaps" + SLASH
                  + "webapps" + SLASH
                  + "petstore" + SLASH
                  + "petstore.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // 'petstoreadmin' ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      ear_filename = (hpasHome + SLASH
                  + "trailmaps" + SLASH
                  + "webapps" + SLASH
                  + "petstore" + SLASH
                  + "petstoreadmin.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // 'mailer' ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      ear_filename = (hpasHome + SLASH
                  + "trailmaps" + SLASH
                  + "webapps" + SLASH
                  + "petstore" + SLASH
                  + "mailerapp.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // 'helloservlet' ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      ear_filename = (hpasHome + SLASH
                  + "trailmaps" + SLASH
                  + "webapps" + SLASH
                  + "helloservlet" + SLASH
                  + "helloservlet.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // 'examples' ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      ear_filename = (hpasHome + SLASH
                  + "trailmaps" + SLASH
                  + "webapps" + SLASH
                  + "examples" + SLASH
                  + "examples.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // 'i18ntrailmap'
      earElem = new ElementImpl(j2eeDoc, "ear");
      ear_filename = (hpasHome + SLASH
                  + "trailmaps" + SLASH
                  + "webapps" + SLASH
                  + "i18n" + SLASH
                  + "i18ntrailmap.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // struts ear
      earElem = new ElementImpl(j2eeDoc, "ear");
      ear_filename = (hpasHome + SLASH
                  + "trailmaps" + SLASH
                  + "webapps" + SLASH
                  + "struts" + SLASH
                  + "struts.ear");
      earElem.setAttribute("mime-type", "application/zip");
      earElem.setAttribute("url", pathToUrl(ear_filename) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      //Default Deployment
      earElem = new ElementImpl(j2eeDoc, "war");
      // The trailing separator makes the URL end in "/", for example the default directory URL
      // ends with "deployment/default/".
      warDir = hpasHome + SLASH + "deployment" + SLASH + "default" + SLASH;
      earElem.setAttribute("context-path", "/");
      earElem.setAttribute("mime-type", "application/x-java-directory");
      earElem.setAttribute("url", pathToUrl(warDir) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      // helloxtf Trailmap
      earElem = new ElementImpl(j2eeDoc, "war");
      // A second fixed unpacked web app, mounted at "/helloxtf".
      warDir = hpasHome + SLASH + "trailmaps" + SLASH + "intermediate" + SLASH + "xtf" + SLASH + "helloxtf" + SLASH;
      earElem.setAttribute("context-path", "/helloxtf");
      earElem.setAttribute("mime-type", "application/x-java-directory");
      earElem.setAttribute("url", pathToUrl(warDir) );
      j2eeServiceElem.appendChild(earElem.cloneNode(true));

      if (apServerFile != null) {	// then output the wars and web directories found via apserver.txt
        // Context path from a war file name. For example, "/apps/web/shop.war" gives lastSep at
        // the last separator, contextStr "/shop.war" and warPath "/shop". The separator search
        // matches because getAbsolutePath uses the platform separator.
        for (int i = 0; i < warFiles.size(); i++) {
          String fNameStr = (String)warFiles.get(i);
          int lastSep = fNameStr.lastIndexOf(SLASH);
          String contextStr = "/" + fNameStr.substring(lastSep + 1);
          String warPath = contextStr.substring(0, contextStr.length() - 4);
          String urlStr = pathToUrl(fNameStr);
          earElem = new ElementImpl(j2eeDoc, "war");
          earElem.setAttribute("url", urlStr);
          earElem.setAttribute("context-path", warPath);
          earElem.setAttribute("mime-type", "application/zip");
          // A shallow copy is enough because these war elements have attributes but no children.
          j2eeServiceElem.appendChild(earElem.cloneNode(false));
        }
        // For a directory the context path is its last path segment with no extension stripped, so
        // "/srv/web/admin" gives "/admin".
        for (int i = 0; i < webDirs.size(); i++) {
          String fNameStr = (String)webDirs.get(i);
          int lastSep = fNameStr.lastIndexOf(SLASH);
          String dirPath = "/" + fNameStr.substring(lastSep + 1);
          String urlStr = pathToUrl(fNameStr);
          earElem = new ElementImpl(j2eeDoc, "war");
          earElem.setAttribute("url", urlStr);
          earElem.setAttribute("context-path", dirPath);
          earElem.setAttribute("mime-type", "application/x-java-directory");
          j2eeServiceElem.appendChild(earElem.cloneNode(false));
        }
      }

      // Each value in the SaEjbJars section is treated as a file path, turned into a URL and
      // written as a jar entry; a null result skips this step.
      Vector ejb_jar_vals = configIn.getValues("SaEjbJars");
      if (ejb_jar_vals != null) {
        ElementImpl jarElem = null;
        String jarStr = null;
        for (int i = 0; i < ejb_jar_vals.size(); i++) {
          jarStr = (String)ejb_jar_vals.get(i);
          jarStr = pathToUrl(jarStr);
          jarElem = new ElementImpl(j2eeDoc, "jar");
          jarElem.setAttribute("url", jarStr);
          jarElem.setAttribute("mime-type", "application/zip");
          j2eeServiceElem.appendChild(jarElem.cloneNode(true));
        }
      }

      // getAssignments yields the names assigned in the Connectors section; getVariable looks up
      // each name's path, which becomes the url of a rar entry.
      Vector cons = configIn.getAssignments("Connectors");
      if (cons != null) {
        ElementImpl rarElem = null;
        String consName = null, consPath = null, rarStr = null;
        for (int i = 0; i < cons.size(); i++) {
          consName = (String)cons.get(i);
          consPath = configIn.getVariable(consName);
          configIn.getValue(consName);
          rarStr = pathToUrl(consPath);
          rarElem = new ElementImpl(j2eeDoc, "rar");
          rarElem.setAttribute("url", rarStr);
          rarElem.setAttribute("mime-type", "application/zip");
          j2eeServiceElem.appendChild(rarElem.cloneNode(true));
        }
      }

      XMLSerializer j2eeSerializer = new XMLSerializer(j2eeOut, outFormat);
      try {
        j2eeSerializer.serialize(j2eeDoc);
        j2eeOut.close();
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }
      // With -i the run ends here with status 0, after the servlet and partition files, and no
      // later files are backed up or written.
      if (isOnly) System.exit(0);


      // Handle ejb-service-config-corba.xml.ubs
      backupFile(ejbServiceFileName, BACKUP_EXT);
      PrintWriter ejbOut = null;
      try {
        ejbOut = new PrintWriter(new FileWriter(ejbServiceFileName));
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }

      System.out.println("Output file " + ++cout + ": " + ejbServiceFileName);

      // Blank ini values take the defaults given here; the retry settings are then written as
      // attributes of connection-retry.
      String tes_remote_security = getProp("ejb", "remoteSecurityEnabled", "false");
      String tes_app_security = getProp("ejb", "appSecurityEnabled", "false");
      getProp("ejb", "statelessBeanCacheSize", "0");
      String tes_session_timeout = getProp("ejb", "sessionTimeout", "120");
      String tes_stateful_passivation_enabled = getProp("ejb", "passivationEnabled", "false");
      String tes_stateful_passivation_threshold = getProp("ejb", "passivationThreshold", "1000");
      String tes_mdb_retry_initial = getProp("mdb", "fastRetryAttempts", "5");
      // "-1" in the ini means no limit and is written as "unlimited"; every other value passes
      // through unchanged. The secondary count below is handled the same way.
      if (tes_mdb_retry_initial.equals("-1")) tes_mdb_retry_initial = "unlimited";
      String tes_mdb_retry_initial_delay = getProp("mdb", "fastRetryDelay", "60");
      String tes_mdb_retry_secondary = getProp("mdb", "maxRetryAttempts", "unlimited");
      if (tes_mdb_retry_secondary.equals("-1")) tes_mdb_retry_secondary = "unlimited";
      String tes_mdb_retry_secondary_delay = getProp("mdb", "longRetryDelay", "300");

      // Build the ejb-service document
      CoreDocumentImpl ejbDoc = new CoreDocumentImpl(true);
      ElementImpl ejbServiceElem = new ElementImpl( ejbDoc, "ejb-service" );

      ejbServiceElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      ejbServiceElem.setAttribute("xsi:noNamespaceSchemaLocation", SCHEMAS_LOC + "/" + EJB_SERVICE_XSD);

      //Get service configuration

      ElementImpl ejbServiceConfigurationElem = new ElementImpl(ejbDoc, "service-configuration");
      //Get container security
      ElementImpl ejbContainerSecurityElem = new ElementImpl(ejbDoc, "container-security");
      String securityEnabledStr = null;
      // Security is enabled only when both flags are exactly "true"; for example remote "true"
      // with app "false" writes "false".
      if( tes_remote_security.equals("true") &&
          tes_app_security.equals("true") )
      {
          securityEnabledStr = "true";
      }
      else
      {
          securityEnabledStr = "false";
      }
      ejbContainerSecurityElem.setAttribute("enabled", securityEnabledStr);
      ejbContainerSecurityElem.setAttribute("default-user-role-name", "guest");

      ElementImpl ejbTransportElem = new ElementImpl(ejbDoc, "transport");
      ElementImpl ejbCorbaElem = new ElementImpl(ejbDoc, "corba");
      ejbCorbaElem.setAttribute("support-lbb", "true");
      ejbCorbaElem.setAttribute("register-external-names", "false");
      ElementImpl ejbThirdPartyElem = new ElementImpl(ejbDoc, "third-party");
      ejbThirdPartyElem.setAttribute("product", "Orbix2000");
      ejbThirdPartyElem.setAttribute("version", "1.2");

      ElementImpl ejbHotRedeploySetting = new ElementImpl(ejbDoc, "hot-redeployment");
      ejbHotRedeploySetting.setAttribute("enabled", "true");

      //Get container runtime
      ElementImpl ejbContainerRuntimeElem = new ElementImpl(ejbDoc, "container-runtime");
      ElementImpl ejbServerComponentsElem = new ElementImpl(ejbDoc, "server-components");
      ElementImpl ejbEntityElem = new ElementImpl(ejbDoc, "entity");
      ElementImpl ejbEntityDefaultElem = new ElementImpl(ejbDoc, "entity-default");
      ElementImpl ejbEntityPoolElem = new ElementImpl(ejbDoc, "pool");
      ejbEntityPoolElem.setAttribute("initial-size", "0");
      ejbEntityPoolElem.setAttribute("cache-limit", "unlimited");
      ejbEntityPoolElem.setAttribute("use-reaper", "false");
      ejbEntityPoolElem.setAttribute("reap-asynch", "false");

      ElementImpl ejbCmpElem = new ElementImpl(ejbDoc, "cmp");
      ElementImpl ejbPersistenceManagerElem = new ElementImpl(ejbDoc, "persistence-manager");
      ejbPersistenceManagerElem.setAttribute("product", "VXML");
      ejbPersistenceManagerElem.setAttribute("version", "1.1");
      ejbPersistenceManagerElem.setAttribute("class", "com.hp.mwlabs.j2ee.containers.ejb.persistence.vxml.CMPPersistenceManager");
      ejbPersistenceManagerElem.setAttribute("concrete-bean-suffix", "vxml");

      ElementImpl ejbStatefulSessionElem = new ElementImpl(ejbDoc, "stateful-session");
      ElementImpl ejbStatefulSessionDefaultElem = new ElementImpl(ejbDoc, "stateful-session-default");
      ElementImpl ejbStatefulPassivationElem = new ElementImpl(ejbDoc, "stateful-session-passivation");
      ejbStatefulPassivationElem.setAttribute("enabled", tes_stateful_passivation_enabled);
      ejbStatefulPassivationElem.setAttribute("threshold", tes_stateful_passivation_threshold);
      ElementImpl ejbStatefulSessionTimeoutElem = new ElementImpl(ejbDoc, "session");
      // The ini timeout is treated as whole seconds: "120" becomes "PT120.0S", so the value must
      // be a plain number to form a valid duration.
      ejbStatefulSessionTimeoutElem.setAttribute("timeout", "PT" + tes_session_timeout + ".0S");
      ElementImpl ejbStatelessSessionElem = new ElementImpl(ejbDoc, "stateless-session");
      ElementImpl ejbStatelessSessionDefaultElem = new ElementImpl(ejbDoc, "stateless-session-default");
      ElementImpl ejbStatelessSessionPoolElem = new ElementImpl(ejbDoc, "pool");
      ejbStatelessSessionPoolElem.setAttribute("initial-size", "0");
      ejbStatelessSessionPoolElem.setAttribute("cache-limit", "unlimited");
      ejbStatelessSessionPoolElem.setAttribute("use-reaper", "false");
      ejbStatelessSessionPoolElem.setAttribute("reap-asynch", "false");

      // get message components
      ElementImpl ejbMessageComponentsElem = new ElementImpl(ejbDoc, "message-components");
      ElementImpl ejbConnectionRetryElem = new ElementImpl(ejbDoc, "connection-retry");
      ejbConnectionRetryElem.setAttribute("enabled", "true");
      ejbConnectionRetryElem.setAttribute("initial-attempts", tes_mdb_retry_initial);
      // Both delays use the same seconds pattern: the default "60" becomes "PT60.0S" and "300"
      // becomes "PT300.0S".
      ejbConnectionRetryElem.setAttribute("initial-delay", "PT" + tes_mdb_retry_initial_delay + ".0S");
      ejbConnectionRetryElem.setAttribute("secondary-attempts", tes_mdb_retry_secondary);
      ejbConnectionRetryElem.setAttribute("secondary-delay", "PT" + tes_mdb_retry_secondary_delay + ".0S");

      // Concurrent message processing and its pool use fixed values and read nothing from the ini.
      ElementImpl concurrentMsgProcElem = new ElementImpl(ejbDoc, "concurrent-message-processing");
      concurrentMsgProcElem.setAttribute("enabled", "true");
      concurrentMsgProcElem.setAttribute("maximum-server-sessions", "5");
      concurrentMsgProcElem.setAttribute("max-messages", "1");
      concurrentMsgProcElem.setAttribute("server-session-idle-timeout", "PT5M");

      ElementImpl concurrentMsgProcPoolElem = new ElementImpl(ejbDoc, "pool");
      concurrentMsgProcPoolElem.setAttribute("initial-size", "0");
      concurrentMsgProcPoolElem.setAttribute("cache-limit", "4");
      concurrentMsgProcPoolElem.setAttribute("idle-timeout", "PT5M");
      concurrentMsgProcPoolElem.setAttribute("use-reaper", "true");
      concurrentMsgProcPoolElem.setAttribute("reap-asynch", "true");

      // Linking happens here; the sequence of appendChild calls decides element order, so
      // service-configuration precedes container-runtime and the entity, stateful and stateless
      // blocks follow in that order.
      ejbDoc.appendChild(ejbServiceElem);
      ejbServiceElem.appendChild(ejbServiceConfigurationElem);
      ejbServiceElem.appendChild(ejbContainerRuntimeElem);
      ejbServiceConfigurationElem.appendChild(ejbContainerSecurityElem);
      ejbServiceConfigurationElem.appendChild(ejbTransportElem);
      ejbServiceConfigurationElem.appendChild(ejbHotRedeploySetting);
      ejbContainerRuntimeElem.appendChild(ejbServerComponentsElem);
      ejbContainerRuntimeElem.appendChild(ejbMessageComponentsElem);
      ejbTransportElem.appendChild(ejbCorbaElem);
      ejbServerComponentsElem.appendChild(ejbEntityElem);
      ejbServerComponentsElem.appendChild(ejbStatefulSessionElem);
      ejbServerComponentsElem.appendChild(ejbStatelessSessionElem);
      ejbMessageComponentsElem.appendChild(ejbConnectionRetryElem);
      ejbMessageComponentsElem.appendChild(concurrentMsgProcElem);
      ejbMessageComponentsElem.appendChild(concurrentMsgProcPoolElem);
      ejbCorbaElem.appendChild(ejbThirdPartyElem);
      ejbEntityElem.appendChild(ejbEntityDefaultElem);
      ejbStatefulSessionElem.appendChild(ejbStatefulSessionDefaultElem);
      ejbStatelessSessionElem.appendChild(ejbStatelessSessionDefaultElem);
      ejbEntityDefaultElem.appendChild(ejbEntityPoolElem);
      ejbEntityDefaultElem.appendChild(ejbCmpElem);
      ejbStatefulSessionDefaultElem.appendChild(ejbStatefulPassivationElem);
      ejbStatefulSessionDefaultElem.appendChild(ejbStatefulSessionTimeoutElem);
      ejbStatelessSessionDefaultElem.appendChild(ejbStatelessSessionPoolElem);
      ejbCmpElem.appendChild(ejbPersistenceManagerElem);

      XMLSerializer ejbSerializer = new XMLSerializer(ejbOut, outFormat);
      try {
        ejbSerializer.serialize(ejbDoc);
        ejbOut.close();
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }


      // Handle jms-service-config.xml.ubs
      backupFile(jmsServiceFileName, BACKUP_EXT);
      PrintWriter jmsOut = null;
      try {
        jmsOut = new PrintWriter( new FileWriter(jmsServiceFileName));
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }

      System.out.println("Output file " + ++cout + ": " + jmsServiceFileName);

      // The provider URL defaults to "localhost:2506"; user and password default to empty strings.
      String tes_providerUrl = getProp("default_pluggable_jms", "jmsProviderUrl", "localhost:2506");
      getProp("default_pluggable_jms", "jmsProviderContext", "");
      // the tcf/qcf factory attributes are only added when they are set
      // in the "default_pluggable_jms" section
      String tes_providerTopicFactory = getProp("default_pluggable_jms",
                              "providerTcfLookupName", null);
      // With null as the default, a blank or missing entry returns null, which the null tests
      // further down use to omit the attribute.
      String tes_providerQueueFactory= getProp("default_pluggable_jms",
                              "providerQcfLookupName", null);
      String tes_jms_user = getProp("default_pluggable_jms", "user", "");
      String tes_jms_pw = getProp("default_pluggable_jms", "password", "");

      // Every section of the ini is examined, not only the JMS one.
      String subjects[] = configIn.getSubjects();

      String tes_topic_factory = "jms/TopicConnectionFactory";
      String tes_queue_factory = "jms/QueueConnectionFactory";
      String tes_topic_subject = null;
      String tes_topic_destination = null;
      String tes_queue_subject = null;
      String tes_queue_destination = null;

      // A section is classified by its type value; a later section of the same type overwrites an
      // earlier one, so with two Queue sections the second one is written. Without a factory
      // section the preset jms/ names are kept.
      for (int i = 0; i < subjects.length; i ++) {
        if (getProp(subjects[i], "type", "").equals("javax.jms.TopicConnectionFactory")) {
          tes_topic_factory = subjects[i];
        } else if (getProp(subjects[i], "type", "").equals("javax.jms.QueueConnectionFactory")) {
          tes_queue_factory = subjects[i];
        } else if (getProp(subjects[i], "type", "").equals("javax.jms.Topic")) {
          tes_topic_subject = subjects[i];
          tes_topic_destination = getProp(subjects[i], "destination", "");
        } else if (getProp(subjects[i], "type", "").equals("javax.jms.Queue")) {
          tes_queue_subject = subjects[i];
          tes_queue_destination = getProp(subjects[i], "destination", "");
        }
      }

      CoreDocumentImpl jmsDoc = new CoreDocumentImpl(true);
      ElementImpl jmsServiceElem = new ElementImpl( jmsDoc, "jms-service" );
      jmsDoc.appendChild(jmsServiceElem);

      jmsServiceElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      jmsServiceElem.setAttribute("xsi:noNamespaceSchemaLocation", SCHEMAS_LOC + "/" + JMS_SERVICE_XSD);

      ElementImpl jmsProviderElem = new ElementImpl(jmsDoc, "jms-provider");
      jmsServiceElem.appendChild(jmsProviderElem);
      // The provider id, vendor and version are fixed; only the URL and the optional factory names
      // come from the ini.
      jmsProviderElem.setAttribute("id", "Sonic");
      jmsProviderElem.setAttribute("provider-url", tes_providerUrl);
      if( tes_providerTopicFactory != null)
          jmsProviderElem.setAttribute("tcf-jndi-name", tes_providerTopicFactory);
      if( tes_providerQueueFactory != null)
          jmsProviderElem.setAttribute("qcf-jndi-name", tes_providerQueueFactory);

      ElementImpl jmsProviderTypeElem = new ElementImpl(jmsDoc, "provider-type");
      jmsProviderTypeElem.setAttribute("vendor", "sonic");
      jmsProviderTypeElem.setAttribute("version", "3.5");
      jmsProviderElem.appendChild(jmsProviderTypeElem);

      ElementImpl jmsConnectionListElem = new ElementImpl(jmsDoc, "connection-list");
      jmsProviderElem.appendChild(jmsConnectionListElem);
      ElementImpl jmsConnectionElem = null;
      ElementImpl jmsPingElem = null;
      ElementImpl jmsFactories = null;
      ElementImpl jmsFactory = null;
      ElementImpl jmsDestinations = null;
      ElementImpl jmsDestination = null;

      // The default connection carries the ini user and password, while connection2 below always
      // has empty credentials.
      jmsConnectionElem = new ElementImpl(jmsDoc, "connection");
      jmsConnectionElem.setAttribute("id", "default");
      jmsConnectionElem.setAttribute("pooled", "true");
      jmsConnectionElem.setAttribute("max-sessions", "5");
      jmsConnectionElem.setAttribute("user", tes_jms_user);
      jmsConnectionElem.setAttribute("password", tes_jms_pw);
      jmsConnectionElem.setAttribute("use-xa", "true");

      jmsPingElem = new ElementImpl(jmsDoc, "ping");
      jmsPingElem.setAttribute("enabled", "true");
      jmsPingElem.setAttribute("ping-type", "sonic");
      jmsConnectionElem.appendChild(jmsPingElem);

      jmsFactories = new ElementImpl(jmsDoc, "factories");
      jmsFactory = new ElementImpl(jmsDoc, "topic-connection-factory");
      jmsFactory.setAttribute("jndi-name", tes_topic_factory);
      jmsFactories.appendChild(jmsFactory);
      jmsFactory = new ElementImpl(jmsDoc, "queue-connection-factory");
      jmsFactory.setAttribute("jndi-name", tes_queue_factory);
      jmsFactories.appendChild(jmsFactory);
      jmsConnectionElem.appendChild(jmsFactories);

      // A deep copy goes into the list; the variable is then rebuilt for connection2, so the two
      // connections are independent.
      jmsConnectionListElem.appendChild(jmsConnectionElem.cloneNode(true));

      jmsConnectionElem = new ElementImpl(jmsDoc, "connection");
      jmsConnectionElem.setAttribute("id", "connection2");
      jmsConnectionElem.setAttribute("pooled", "true");
      jmsConnectionElem.setAttribute("max-sessions", "5");
      jmsConnectionElem.setAttribute("user", "");
      jmsConnectionElem.setAttribute("password", "");
      jmsConnectionElem.setAttribute("use-xa", "true");

      jmsPingElem = new ElementImpl(jmsDoc, "ping");
      jmsPingElem.setAttribute("enabled", "true");
      jmsPingElem.setAttribute("ping-type", "sonic");
      jmsConnectionElem.appendChild(jmsPingElem);

      jmsFactories = new ElementImpl(jmsDoc, "factories");
      jmsFactory = new ElementImpl(jmsDoc, "topic-connection-factory");
      jmsFactory.setAttribute("jndi-name", "jms/connection2TopicFactory");
      jmsFactories.appendChild(jmsFactory);
      jmsFactory = new ElementImpl(jmsDoc, "queue-connection-factory");
      jmsFactory.setAttribute("jndi-name", "jms/connection2QueueFactory");
      jmsFactories.appendChild(jmsFactory);
      jmsConnectionElem.appendChild(jmsFactories);

      jmsConnectionListElem.appendChild(jmsConnectionElem.cloneNode(true));

      jmsDestinations = new ElementImpl(jmsDoc, "destinations");
      jmsDestination = new ElementImpl(jmsDoc, "topic");
      // When the ini names a topic it is written first, followed by the two fixed topics.
      if (tes_topic_subject != null && tes_topic_destination != null) {
        jmsDestination.setAttribute("jndi-name", tes_topic_subject);
        jmsDestination.setAttribute("destination", tes_topic_destination);
        jmsDestinations.appendChild(jmsDestination.cloneNode(true));
      }

      // The same element object is reused after cloning; setAttribute overwrites both values, and
      // the copies already appended keep their own attributes.
      jmsDestination.setAttribute("jndi-name", "jms/testTopic");
      jmsDestination.setAttribute("destination", "/quotes/zrh");
      jmsDestinations.appendChild(jmsDestination.cloneNode(true));

      jmsDestination.setAttribute("jndi-name", "jms/userTxTest");
      jmsDestination.setAttribute("destination", "userTxTest");
      jmsDestinations.appendChild(jmsDestination.cloneNode(true));

      // Queues follow the same pattern: an optional queue from the ini, then one fixed queue.
      jmsDestination = new ElementImpl(jmsDoc, "queue");
      if (tes_queue_subject != null && tes_queue_destination != null) {
        jmsDestination.setAttribute("jndi-name", tes_queue_subject);
        jmsDestination.setAttribute("destination", tes_queue_destination);
        jmsDestinations.appendChild(jmsDestination.cloneNode(true));
      }

      jmsDestination.setAttribute("jndi-name", "jms/testQueue");
      jmsDestination.setAttribute("destination", "SampleQ1");
      jmsDestinations.appendChild(jmsDestination.cloneNode(true));

      jmsProviderElem.appendChild(jmsDestinations);

      // The pool and dead-connection settings are fixed values.
      ElementImpl jmsConnectionPoolElem = new ElementImpl(jmsDoc, "connection-pool");
      jmsServiceElem.appendChild(jmsConnectionPoolElem);
      jmsConnectionPoolElem.setAttribute("max-cache-limit", "4");
      jmsConnectionPoolElem.setAttribute("idle-timeout", "PT60M");

      ElementImpl jmsDeadConnectionDetectionElem = new ElementImpl(jmsDoc, "dead-connection-detection");
      jmsServiceElem.appendChild(jmsDeadConnectionDetectionElem);
      jmsDeadConnectionDetectionElem.setAttribute("ping-interval", "PT5M");

      XMLSerializer jmsSerializer = new XMLSerializer(jmsOut, outFormat);
      try {
        jmsSerializer.serialize(jmsDoc);
        jmsOut.close();
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }


      // Handle connector-service-config.xml.ubs
      backupFile(connectorServiceFileName, BACKUP_EXT);
      PrintWriter connOut = null;
      try {
        connOut = new PrintWriter(new FileWriter(connectorServiceFileName));
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }

      System.out.println("Output file " + ++cout + ": " + connectorServiceFileName);

      CoreDocumentImpl connDoc = new CoreDocumentImpl(true);

      ElementImpl connectorServiceElem = new ElementImpl(connDoc, "connector-service");
      connDoc.appendChild(connectorServiceElem);

      connectorServiceElem.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      connectorServiceElem.setAttribute("xsi:noNamespaceSchemaLocation", SCHEMAS_LOC + "/" + CONNECTOR_SERVICE_XSD);

      ElementImpl connectorElem = null;
      ElementImpl nameElem = null;
      ElementImpl connectorCodeSourceElem = null;

      //Add HP JDBC XA connector
      connectorElem = new ElementImpl(connDoc, "connector");
      nameElem = new ElementImpl(connDoc, "name");
      connectorElem.appendChild(nameElem);
      nameElem.appendChild(new TextImpl(connDoc, "hp-jdbc-xa"));
      connectorCodeSourceElem = new ElementImpl(connDoc, "codesource");
      connectorElem.appendChild(connectorCodeSourceElem);
      connectorCodeSourceElem.appendChild(new TextImpl(connDoc, hpasHome + SLASH + JDBC_XA_RAR));
      connectorServiceElem.appendChild(connectorElem.cloneNode(true));

      //Add HP JDBC TX connector
      connectorElem = new ElementImpl(connDoc, "connector");
      nameElem = new ElementImpl(connDoc, "name");
      connectorElem.appendChild(nameElem);
      nameElem.appendChild(new TextImpl(connDoc, "hp-jdbc-tx"));
      connectorCodeSourceElem = new ElementImpl(connDoc, "codesource");
      connectorElem.appendChild(connectorCodeSourceElem);
      connectorCodeSourceElem.appendChild(new TextImpl(connDoc, hpasHome + SLASH + JDBC_TX_RAR));
      connectorServiceElem.appendChild(connectorElem.cloneNode(true));

      //Add HP JDBC NOTX connector
      connectorElem = new ElementImpl(connDoc, "connector");
      nameElem = new ElementImpl(connDoc, "name");
      connectorElem.appendChild(nameElem);
      nameElem.appendChild(new TextImpl(connDoc, "hp-jdbc-notx"));
      connectorCodeSourceElem = new ElementImpl(connDoc, "codesource");
      connectorElem.appendChild(connectorCodeSourceElem);
      connectorCodeSourceElem.appendChild(new TextImpl(connDoc, hpasHome + SLASH + JDBC_NOTX_RAR));
      connectorServiceElem.appendChild(connectorElem.cloneNode(true));

      ElementImpl dsElem = null;
      ElementImpl typeElem = null;
      ElementImpl dsNameElem = null;
      ElementImpl driverElem = null;
      ElementImpl connectionUrlElem = null;
      ElementImpl advertisedNameElem = null;
      ElementImpl containerManagedSecurityElem = null;
      ElementImpl forceContainerManagedElem = null;
      ElementImpl usernameElem = null;
      ElementImpl passwordElem = null;

      TextImpl typeT = null;
      TextImpl connectionUrlT = null;
      TextImpl passwordT = null;
      TextImpl forceContainerManagedT = null;
      TextImpl advertisedNameT = null;
      TextImpl dsNameT = null;
      TextImpl driverT = null;
      TextImpl usernameT = null;

      //Add a preconfigured DB1 DataSource
      dsElem = new ElementImpl(connDoc, "datasource");
      typeElem = new ElementImpl(connDoc, "datasource-type");
      typeT = new TextImpl(connDoc, "hp-jdbc-tx");
      dsNameElem = new ElementImpl(connDoc, "datasource-name");
      dsNameT = new TextImpl(connDoc, "DB1");
      driverElem = new ElementImpl(connDoc, "driver");
      driverT = new TextImpl(connDoc, "com.hp.mwlabs.jdbc.drivers.HPSequeLinkDriver");
      connectionUrlElem = new ElementImpl(connDoc, "connection-url");
      connectionUrlT = new TextImpl(connDoc, "jdbc:sequelink://:19996;DatabaseName=CTS");
      advertisedNameElem = new ElementImpl(connDoc, "advertised-name");
      advertisedNameT = new TextImpl(connDoc, "jdbc/DB1");
      containerManagedSecurityElem = new ElementImpl(connDoc, "container-managed-security");
      forceContainerManagedElem = new ElementImpl(connDoc, "force-container-managed");
      forceContainerManagedT = new TextImpl(connDoc, "true");
      usernameElem = new ElementImpl(connDoc, "username");
      usernameT = new TextImpl(connDoc, "cts1");
      passwordElem = new ElementImpl(connDoc, "password");
      passwordT = new TextImpl(connDoc, "cts1");

      dsElem.appendChild(typeElem);
      typeElem.appendChild(typeT);
      dsElem.appendChild(dsNameElem);
      dsNameElem.appendChild(dsNameT);
      dsElem.appendChild(driverElem);
      driverElem.appendChild(driverT);
      dsElem.appendChild(connectionUrlElem);
      connectionUrlElem.appendChild(connectionUrlT);
      dsElem.appendChild(advertisedNameElem);
      advertisedNameElem.appendChild(advertisedNameT);
      dsElem.appendChild(containerManagedSecurityElem);
      containerManagedSecurityElem.appendChild(forceContainerManagedElem);
      forceContainerManagedElem.appendChild(forceContainerManagedT);
      containerManagedSecurityElem.appendChild(usernameElem);
      usernameElem.appendChild(usernameT);
      containerManagedSecurityElem.appendChild(passwordElem);
      passwordElem.appendChild(passwordT);

      connectorServiceElem.appendChild(dsElem.cloneNode(true));

      //Add a preconfigured DB2 DataSource
      dsElem = new ElementImpl(connDoc, "datasource");
      typeElem = new ElementImpl(connDoc, "datasource-type");
      typeT = new TextImpl(connDoc, "hp-jdbc-tx");
      dsNameElem = new ElementImpl(connDoc, "datasource-name");
      dsNameT = new TextImpl(connDoc, "DB2");
      driverElem = new ElementImpl(connDoc, "driver");
      driverT = new TextImpl(connDoc, "com.hp.mwlabs.jdbc.drivers.HPSequeLinkDriver");
      connectionUrlElem = new ElementImpl(connDoc, "connection-url");
      connectionUrlT = new TextImpl(connDoc, "jdbc:sequelink://:19996;DatabaseName=CTS");
      advertisedNameElem = new ElementImpl(connDoc, "advertised-name");
      advertisedNameT = new TextImpl(connDoc, "jdbc/DB2");
      containerManagedSecurityElem = new ElementImpl(connDoc, "container-managed-security");
      forceContainerManagedElem = new ElementImpl(connDoc, "force-container-managed");
      forceContainerManagedT = new TextImpl(connDoc, "true");
      usernameElem = new ElementImpl(connDoc, "username");
      usernameT = new TextImpl(connDoc, "cts2");
      passwordElem = new ElementImpl(connDoc, "password");
      passwordT = new TextImpl(connDoc, "cts2");

      dsElem.appendChild(typeElem);
      typeElem.appendChild(typeT);
      dsElem.appendChild(dsNameElem);
      dsNameElem.appendChild(dsNameT);
      dsElem.appendChild(driverElem);
      driverElem.appendChild(driverT);
      dsElem.appendChild(connectionUrlElem);
      connectionUrlElem.appendChild(connectionUrlT);
      dsElem.appendChild(advertisedNameElem);
      advertisedNameElem.appendChild(advertisedNameT);
      dsElem.appendChild(containerManagedSecurityElem);
      containerManagedSecurityElem.appendChild(forceContainerManagedElem);
      forceContainerManagedElem.appendChild(forceContainerManagedT);
      containerManagedSecurityElem.appendChild(usernameElem);
      usernameElem.appendChild(usernameT);
      containerManagedSecurityElem.appendChild(passwordElem);
      passwordElem.appendChild(passwordT);

      connectorServiceElem.appendChild(dsElem.cloneNode(true));

      //Add a preconfigured PetStore DataSource
      dsElem = new ElementImpl(connDoc, "datasource");
      typeElem = new ElementImpl(connDoc, "datasource-type");
      typeT = new TextImpl(connDoc, "hp-jdbc-tx");
      dsNameElem = new ElementImpl(connDoc, "datasource-name");
      dsNameT = new TextImpl(connDoc, "petstore");
      driverElem = new ElementImpl(connDoc, "driver");
      driverT = new TextImpl(connDoc, "org.hsqldb.jdbcDriver");
      connectionUrlElem = new ElementImpl(connDoc, "connection-url");
      // On Unix this gives "jdbc:hsqldb:" followed by hpasHome and "/db/hsql/estore".
      connectionUrlT = new TextImpl(connDoc, "jdbc:hsqldb:" +hpasHome + SLASH + ESTORE_DB);
      advertisedNameElem = new ElementImpl(connDoc, "advertised-name");
      advertisedNameT = new TextImpl(connDoc, "jdbc/EstoreDataSource");

      // This datasource has three advertised names, so one pool serves all three lookups.
      ElementImpl advertisedNameElem2 = new ElementImpl(connDoc, "advertised-name");
      TextImpl advertisedNameT2 = new TextImpl(connDoc, "jdbc/SignOnDataSource");

      ElementImpl advertisedNameElem3 = new ElementImpl(connDoc, "advertised-name");
      TextImpl advertisedNameT3 = new TextImpl(connDoc, "jdbc/InventoryDataSource");

      containerManagedSecurityElem = new ElementImpl(connDoc, "container-managed-security");
      forceContainerManagedElem = new ElementImpl(connDoc, "force-container-managed");
      forceContainerManagedT = new TextImpl(connDoc, "true");
      usernameElem = new ElementImpl(connDoc, "username");
      usernameT = new TextImpl(connDoc, "sa");
      passwordElem = new ElementImpl(connDoc, "password");

      dsElem.appendChild(typeElem);
      typeElem.appendChild(typeT);
      dsElem.appendChild(dsNameElem);
      dsNameElem.appendChild(dsNameT);
      dsElem.appendChild(driverElem);
      driverElem.appendChild(driverT);
      dsElem.appendChild(connectionUrlElem);
      connectionUrlElem.appendChild(connectionUrlT);
      dsElem.appendChild(advertisedNameElem);
      advertisedNameElem.appendChild(advertisedNameT);
      dsElem.appendChild(advertisedNameElem2);
      advertisedNameElem2.appendChild(advertisedNameT2);
      dsElem.appendChild(advertisedNameElem3);
      advertisedNameElem3.appendChild(advertisedNameT3);
      dsElem.appendChild(containerManagedSecurityElem);
      containerManagedSecurityElem.appendChild(forceContainerManagedElem);
      forceContainerManagedElem.appendChild(forceContainerManagedT);
      containerManagedSecurityElem.appendChild(usernameElem);
      usernameElem.appendChild(usernameT);
      containerManagedSecurityElem.appendChild(passwordElem);

      connectorServiceElem.appendChild(dsElem.cloneNode(true));


      // Use connector subjects for DataSources
      Vector sections = configIn.getValues("DataSources");
      String sec_name = null;
      String tesType = null;
      String tes_driver = null;
      String tes_conn_url = null;
      String tes_user = null;
      String tes_password = null;
      if (sections != null) {
        String tesDsName = null;
        for (int i = 0; i < sections.size(); i ++) {
            sec_name = (String)sections.get(i);
            tesType = getProp(sec_name, "type", null);
            // getProp returns null for a blank type, so the null test comes first; sections of any
            // other type are skipped without a message.
            if (tesType !=null && tesType.equals("javax.sql.DataSource")) {
                // Only the name loses a leading "jdbc/" (5 characters): "jdbc/Orders" gives
                // "Orders", while advertised-name keeps "jdbc/Orders".
                if (sec_name.startsWith("jdbc/")) tesDsName = sec_name.substring(5);
                else tesDsName = sec_name;
                tes_driver = getProp(sec_name, "driver", null);
                tes_conn_url = getProp(sec_name, "vendorUrl", null);
                tes_user = getProp(sec_name, "user", null);
                tes_password = getProp(sec_name, "password", null);

                dsElem = new ElementImpl(connDoc, "datasource");

                typeElem = new ElementImpl(connDoc, "datasource-type");
                typeT = new TextImpl(connDoc, "hp-jdbc-tx");
                typeElem.appendChild(typeT);
                dsElem.appendChild(typeElem);

                dsNameElem = new ElementImpl(connDoc, "datasource-name");
                dsNameT = new TextImpl(connDoc, tesDsName);
                dsNameElem.appendChild(dsNameT);
                dsElem.appendChild(dsNameElem);

                // Blank ini values come back as null, so driver, URL, user and password elements
                // are each written only when present.
                if (tes_driver != null) {
                  driverElem = new ElementImpl(connDoc, "driver");
                  driverT = new TextImpl(connDoc, tes_driver);
                  dsElem.appendChild(driverElem);
                  driverElem.appendChild(driverT);
                }

                if (tes_conn_url != null) {
                  connectionUrlElem = new ElementImpl(connDoc, "connection-url");
                  connectionUrlT = new TextImpl(connDoc, tes_conn_url);
                  dsElem.appendChild(connectionUrlElem);
                  connectionUrlElem.appendChild(connectionUrlT);
                }

                advertisedNameElem = new ElementImpl(connDoc, "advertised-name");
                advertisedNameT = new TextImpl(connDoc, sec_name);
                advertisedNameElem.appendChild(advertisedNameT);
                dsElem.appendChild(advertisedNameElem);

                // force-container-managed is always "true", even when neither a user nor a
                // password follows.
                containerManagedSecurityElem = new ElementImpl(connDoc, "container-managed-security");
                forceContainerManagedElem = new ElementImpl(connDoc, "force-container-managed");
                forceContainerManagedT = new TextImpl(connDoc, "true");
                dsElem.appendChild(containerManagedSecurityElem);
                containerManagedSecurityElem.appendChild(forceContainerManagedElem);
                forceContainerManagedElem.appendChild(forceContainerManagedT);

                if (tes_user != null) {
                  usernameElem = new ElementImpl(connDoc, "username");
                  usernameT = new TextImpl(connDoc, tes_user);
                  containerManagedSecurityElem.appendChild(usernameElem);
                  usernameElem.appendChild(usernameT);
                }

                if (tes_password != null) {
                  passwordElem = new ElementImpl(connDoc, "password");
                  passwordT = new TextImpl(connDoc, tes_password);
                  containerManagedSecurityElem.appendChild(passwordElem);
                  passwordElem.appendChild(passwordT);
                }

                // The deep copy is appended once the datasource is complete, so the handles can be
                // rebuilt on the next pass.
                connectorServiceElem.appendChild(dsElem.cloneNode(true));
              }
        }
      }

      XMLSerializer connSerializer = new XMLSerializer(connOut, outFormat);
      try {
        connSerializer.serialize(connDoc);
        connOut.close();
      } catch (Exception e) {
        System.err.println(e);
        System.exit(1);
      }

      // One four-slot array serves both conversions; all four slots are overwritten before each
      // call.
      String[] XMLArgsArray = new String[4];

      // Handle arjuna-service-config.xml.ubs
      if(transactionServiceProperties != null)
      {
         // The backup runs before the conversion writes the output path passed after "-xml".
         backupFile(arjunaServiceFileName, BACKUP_EXT);
         System.out.println("Output file " + ++cout + ": " + arjunaServiceFileName);
         XMLArgsArray[0] = "-file";
         XMLArgsArray[1] = transactionServiceProperties;
         XMLArgsArray[2] = "-xml";
         XMLArgsArray[3] = arjunaServiceFileName;
         // Inputs follow "-file" and the output name follows "-xml".
         PropertyFile2XML.main(XMLArgsArray);
      }


     // Same pattern for the recovery properties, run only when getSapphire found a root.
     if(recoveryManagerProperties != null)
      {
      // Handle transaction-recovery-service-config.xml.ubs
         backupFile(transactionRecoveryFileName, BACKUP_EXT);
         System.out.println("Output file " + ++cout + ": " + transactionRecoveryFileName);
         XMLArgsArray[0] = "-file";
         XMLArgsArray[1] = recoveryManagerProperties;
         XMLArgsArray[2] = "-xml";
         XMLArgsArray[3] = transactionRecoveryFileName;
         PropertyFile2XML.main(XMLArgsArray);
      }

  }


  /**
   * Renames an existing file to fileName + ext (for example "x.xml.ubs" to "x.xml.ubs.prev"),
   * replacing an earlier backup, and does nothing if the file is absent. It must run before each
   * FileWriter is opened on the same name, because opening truncates the old content, so a failed
   * rename ends the run.
   */
  private static void backupFile(String fileName, String ext) {
    File oldF = new File(fileName);
    String newFileName;

    if (oldF.exists()) {
      newFileName = fileName + ext;
      if (verbose) {
        System.out.println("Backing up existing " + fileName + " to " + newFileName + " ...");
      }
      // The earlier backup is removed first so the rename target is free; the delete's result is
      // not checked, and the rename decides success.
      new File(newFileName).delete();
      if (!oldF.renameTo(new File(newFileName))) {
        System.err.println("ERROR: Attempt to back up '" + fileName + "' to '" + newFileName + "' failed.");
        System.exit(1);
      }
    }
  }


  private static String pathToUrl(String path) {
    String url = null;
    if (OS_IS_UNIX) {
      url = "file://" + path;
    } else {
      url = "file:///" + path.replace('\\', '/');
    }
    return url;
  }

  /**
   * Tests existence of any kind, so a directory counts too; a null path gives false instead of
   * throwing.
   */
  private static boolean isFile(String path) {
    if (path == null) return false;
    return new File(path).exists();
  }

  /**
   * True only for an existing regular file; null gives false.
   */
  private static boolean isRegularFile(String path) {
    if (path == null) return false;
    return new File(path).isFile();
  }

  /**
   * True only for an existing directory; null gives false.
   */
  private static boolean isDir(String path) {
    if (path == null) return false;
    return new File(path).isDirectory();
  }

  /**
   * Returns SAPPHIRE when it is set and not blank, otherwise the first existing directory from the
   * platform's list, otherwise null.
   */
  private static String getSapphire() {
    Environ env = new Environ();
    String v = env.getenv("SAPPHIRE");

    // A value of only spaces is treated as unset, so the directory search runs instead.
    if (v != null && !v.trim().equals("")) return v;
    // can't get SAPPHIRE env var, so we will go check for one of the install dirs
    if (OS_IS_UNIX) {
      for (int i = 0; i < tesInstallDirsUnix.length; i++) {
        if (isDir(tesInstallDirsUnix[i])) {
          return tesInstallDirsUnix[i];
        }
      }
    } else {
      for (int i = 0; i < tesInstallDirsWin.length; i++) {
        if (isDir(tesInstallDirsWin[i])) {
          return tesInstallDirsWin[i];
        }
      }
    }
    // finally, if we still can't find one, return null
    return null;
  }

  /**
   * The value is trimmed only for the blank test and is otherwise returned untrimmed; a blank
   * value yields dval, which may be null, so callers that pass null must test for it.
   */
  private static String getProp(String section, String key, String dval) {
    String tmpstr = configIn.getValue(section, key);
    if (tmpstr.trim().equals("")) tmpstr = dval;
    return tmpstr;
  }

  private static void parseArgs(String[] argv) {

    // With a null array no option is read and ubsPropsFile stays null, so the existence check in
    // main ends the run.
    if (argv == null) return;

    // -d has no long form; only -a, -h, -i and -v have long names.
    LongOpt[] opts = new LongOpt[4];
    opts[0] = new LongOpt("apserv", LongOpt.REQUIRED_ARGUMENT, null, 'a');
    opts[1] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
    opts[2] = new LongOpt("is-only", LongOpt.NO_ARGUMENT, null, 'i');
    opts[3] = new LongOpt("verbose", LongOpt.NO_ARGUMENT, null, 'v');

    // In "a:d:hiv" a colon after a letter marks a required argument, so -a and -d each take a
    // value.
    Getopt gstr = new Getopt( "tes2hpas", argv, "a:d:hiv", opts );

    int c;
    // Getopt returns '?' for an unknown option; no case matches it, so it is skipped and parsing
    // goes on.
    while( (c = gstr.getopt()) != -1 ) {
      switch (c) {
      case 'a':
        apServerFile = gstr.getOptarg();
        break;
      case 'd':
        outputDir = gstr.getOptarg();
        break;
      case 'h':
        System.err.println(USAGE);
        // Help exits with status 0 after printing usage to standard error.
        System.exit(0);
        break;
      case 'i':
        isOnly = true;
        break;
      case 'v':
        verbose = true;
        break;
      }
    }

    // getOptind is the index of the first non-option argument; for "-v -d out sajava.ini" it is 3
    // with length 4, leaving exactly one argument, and any other count exits with status 1.
    if (argv.length == gstr.getOptind()) {
      System.err.println("Error: Required argument 'path_to_sajava.ini_file' missing.");
      System.err.println(USAGE);
      System.exit(1);
    } else if (argv.length - gstr.getOptind() > 1) {
      System.err.println("Error: Too many arguments.");
      System.err.println(USAGE);
      System.exit(1);
    }

    // The single remaining argument becomes the ini path that main validates and loads.
    ubsPropsFile = argv[gstr.getOptind()];
  }

}
