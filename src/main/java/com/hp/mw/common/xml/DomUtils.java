package com.hp.mw.common.xml;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public class DomUtils
{
   public static Document newDocument () {
      return new DocumentImpl();
   }

   /**
    * Writes the document, with its XML declaration and indented, and closes the writer, so the
    * whole document is in the file when this returns.
    */
   public static void writeDocument (Document doc, Writer out) throws IOException {
      OutputFormat format = new OutputFormat(doc);
      format.setIndenting(true);

      try {
         new XMLSerializer(out, format).serialize(doc);
      } finally {
         out.close();
      }
   }

}
