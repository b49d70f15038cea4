package unnamed;

import com.arjuna.ArjunaCommon.Common.ErrorStream;
import com.hp.mw.common.xml.DomUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class reads in a property file (Java-style, with '=' as the
 * separator), then outputs an XML file containing its properties and,
 * optionally, the file itself in comments.
 *
 */

public class PropertyFile2XML {

    public static void main (String[] args) {

        String propertyFile = null;
        String xmlFile = "properties.xml";
        boolean add_file = false;

        /*
         * Parse the command line parameters
         */

        for (int i = 0; i < args.length; i++) {
            if (args[i].compareTo("-help") == 0) {
                usage();
                System.exit(0);
            } else if (args[i].compareTo("-xml") == 0 && i + 1 < args.length) {
                xmlFile = args[i+1];
                i++;
            } else if (args[i].compareTo("-file") == 0 && i + 1 < args.length) {
                propertyFile = args[i+1];
                i++;
            } else if (args[i].compareTo("-include_file") == 0) {
                add_file = true;
            } else {
                usage();
                System.exit(0);
            }
        }

        /*
         * must specify a name for the property file
         */

        if (propertyFile == null) {
            System.err.println("Error - no property file specified!");
            System.exit(1);
        }

        if (xmlFile == null) {
            System.err.println("Error - no xml file specified!");
            System.exit(1);
        }

        /*
         * Read in the parameters from the property file
         */

        Properties props = new Properties();

        try {
            FileInputStream in = new FileInputStream(propertyFile);
            BufferedInputStream bIn = new BufferedInputStream(in);
            props.load(bIn);
            in.close();
            bIn.close();
        } catch (FileNotFoundException e) {
            ErrorStream.warning().println("Could not locate property file: "+propertyFile);
            System.exit(1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        /*
         * Now build a XML file for the properties
         */

        if (props.size() > 0) {
            try {
                Document xmlDocument = DomUtils.newDocument();
                Element propListElement = xmlDocument.createElement("properties");
                Enumeration propertyEnumeration = props.keys();
                Calendar calendar = Calendar.getInstance();

                Comment firstComment = xmlDocument.createComment("Created by PropertyFile2XML from "+propertyFile+" on: "+calendar.getTime());
                Comment warningComment = xmlDocument.createComment("WARNING - do not edit by hand without consulting the manuals or the original property file.");

                /*
                 * For each property, get the name of the property and its value, then build the DOM as
                 * a series of 'property' elements initialised with 'name' and 'value'
                 *
                 */

                while (propertyEnumeration.hasMoreElements()) {
                    Element currentPropertyElement = xmlDocument.createElement("property");
                    String propertyName = (String)propertyEnumeration.nextElement();
                    String propertyValue = props.getProperty(propertyName);

                    currentPropertyElement.setAttribute("name", propertyName);
                    currentPropertyElement.setAttribute("value", propertyValue);

                    propListElement.appendChild(currentPropertyElement);
                }

                xmlDocument.appendChild(firstComment);
                xmlDocument.appendChild(warningComment);
                xmlDocument.appendChild(propListElement);

                if (add_file) {
                    propListElement.appendChild(xmlDocument.createComment("Original property file now follows."));
                    /*
                     * Read in the original properties file as a series of comments.
                     */
                    try {
                        LineNumberReader f = new LineNumberReader(new FileReader(propertyFile));
                        String str = null;

                        do {
                            str = f.readLine();
                            if (str != null) {
                                if (str.length() > 0) {
                                    propListElement.appendChild(xmlDocument.createComment(str));
                                }
                            }
                        } while (str != null);
                        f.close();
                    } catch (FileNotFoundException e) {
                        ErrorStream.warning().println("Could not locate property file: "+propertyFile);
                        System.exit(1);
                    } catch (IOException e) {
                        e.printStackTrace();
                        System.exit(1);
                    }
                }

                DomUtils.writeDocument(xmlDocument, new FileWriter(xmlFile));

                FileWriter file = new FileWriter(xmlFile, true);
                file.write(System.getProperty("line.separator"));
                file.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(1);
            }

        }
    }

    private static void usage () {
        System.out.println("Usage: PropertyFile2XML [-xml <property file>] [-file <property file>] [-include_file] [-help]");
    }
}
