/*
 * Runs the platform's environment-listing command in a child process, captures its output as text,
 * and parses NAME=value lines into a Properties table that the getenv methods and toString read.
 * The constructor picks the command from os.name and passes the captured text through
 * stringToProps. Any failure along the way leaves an empty table, never a null one.
 */
package com.hp.mw.common.lang;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class Environ
{
   private static final String UNIX_ENV_CMD = "env";
   private static final String WIN_ENV_CMD = "command.com /c set";
   private static final String NEWLINE = System.getProperty("line.separator");

   /**
    * Returns null if exec or reading throws, because result is set only after the whole stream has
    * been read. Each line gets "\n" appended whatever the platform separator is, which matches the
    * "\n" the constructor splits on.
    */
   private static String execToString (String command) {
      Process p = null;
      BufferedReader in = null;
      StringBuffer b = null;
      String line = null;
      String result = null;

      /*
       * Create a process and run the command in it.
       */
      try {
         p = Runtime.getRuntime().exec(command);

         in = new BufferedReader(new InputStreamReader(p.getInputStream()));
         b = new StringBuffer();
         while ((line = in.readLine()) != null) {
            b.append(line+"\n");
         }

         result = b.toString();

      } catch (Exception x) {
         System.err.println(x);
      } finally {
         /*
          * Terminate the process, which also closes its streams, read or not.
          */
         if (p != null) p.destroy();
      }

      return result;
   }

   public static Properties stringToProps (String str, String vsep, String lfsep) {
      Properties props = null;

      if (str == null || vsep == null || lfsep == null) {
         return null;
      }

      // An empty separator gives null rather than an empty table, so callers must handle null for
      // bad arguments.
      if (vsep.length() < 1 || lfsep.length() < 1) {
         return null;
      }

      props = new Properties();

      // StringTokenizer skips empty tokens, so blank lines never reach the loop, and a string made
      // only of separators yields zero tokens and returns null.
      StringTokenizer lf = new StringTokenizer(str, lfsep);
      int nlines = lf.countTokens();

      if (nlines < 1) {
         return null;
      }

      for (int i = 0; i < nlines; i++) {
         String line = lf.nextToken();
         if (line != null && line.length() > 0) {
            StringTokenizer v = new StringTokenizer(line, vsep);
            int ntokens = v.countTokens();

            // A line needs two tokens, so "A=", "=b" or a line without "=" is dropped.
            if (ntokens >= 2) {
               String key = v.nextToken();
               // The value is the rest of the line after the separator that ends the key, so
               // "A=b=c" stores A as "b=c".
               String val = v.nextToken("").substring(1);
               if (key != null && key.length() >= 1 && val != null) {
                  props.put(key, val);
               }
            }
         }
      }

      return props;
   }

   private Properties m_vars = null;

   public Environ () {
      // must detect OS and run appropriate set/env command.
      try {
         String osName = System.getProperty("os.name");
         String cmd = null;
         // The match ignores case, so any os.name containing "windows" uses the set command and
         // every other name uses env.
         if (osName != null && osName.toUpperCase().indexOf("WINDOWS") >= 0) {
            cmd = WIN_ENV_CMD;
         } else {
            cmd = UNIX_ENV_CMD;
         }
         m_vars = stringToProps(execToString(cmd), "=", "\n");
      } catch (Exception x) {
         System.err.println(x);
      }
      // With no output from the command, the environment reads as empty.
      if (m_vars == null) m_vars = new Properties();
   }

   public String toString () {
      String s = "";
      TreeSet t = null;

      // The TreeSet sorts the keys, so with HOME and PATH set, HOME is printed first.
      t = new TreeSet();
      Enumeration e = m_vars.keys();
      while (e.hasMoreElements()) {
         t.add(e.nextElement());
      }

      for (Iterator i = t.iterator(); i.hasNext();) {
         String k = (String)i.next();
         s = s + k + "=" + m_vars.getProperty(k) + NEWLINE;
      }

      return s;
   }

   public String getenv (String name) {
      return m_vars.getProperty(name);
   }

   /**
    * Gives deflt when the name was not in the command output.
    */
   public String getenv (String name, String deflt) {
      return m_vars.getProperty(name, deflt);
   }

   public static void main (String args[]) {
      Environ e = new Environ();

      System.out.print(e);
      System.out.println();
      // Prints "PATH=null" when PATH was not captured.
      System.out.println("PATH=" + e.getenv("PATH"));
   }

}
