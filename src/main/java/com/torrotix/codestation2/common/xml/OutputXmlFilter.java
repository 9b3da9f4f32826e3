/*
 * Runs XML through one of two XSLT stylesheets, wrap.xsl and format.xsl, which are loaded from the
 * classpath and compiled once when the class loads. The String overloads read the input from a
 * StringReader, buffer the output in a StringWriter and delegate to the Source/Result overloads.
 * Every path ends in transform, which guards the chosen Transformer. Instances hold no state of
 * their own, so any number of them share the same two compiled stylesheets.
 */
package com.torrotix.codestation2.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class OutputXmlFilter {
   /**
    * Static and shared by every instance, which is why transform must lock each one before use.
    */
   private static final Transformer wrapTransformer;
   private static final Transformer formatTransformer;
   
   static {
      // A missing or invalid stylesheet becomes an ExceptionInInitializerError, so the class fails
      // to load instead of failing on the first wrap or format.
      try {
         TransformerFactory transformerFactory = TransformerFactory.newInstance();

         wrapTransformer = newTransformer(transformerFactory, "wrap.xsl");
         formatTransformer = newTransformer(transformerFactory, "format.xsl");
      }
      catch (Exception e) {
         throw new ExceptionInInitializerError(e);
      }
   }
   
   private static Transformer newTransformer(
         TransformerFactory factory, String styleSheetName)
      throws IOException, TransformerConfigurationException {
      // Once the Transformer is compiled it no longer needs the stream, so the finally block
      // closes it on success and on a compile error alike.
      InputStream formatIn = openStyleSheet(styleSheetName);
      try {
         StreamSource stylesheetSource = new StreamSource(formatIn);

         return factory.newTransformer(stylesheetSource);
      }
      finally {
         formatIn.close();
      }
   }

   private static InputStream openStyleSheet(String styleSheetName)
      throws IOException {
      Class<OutputXmlFilter> thisClass = OutputXmlFilter.class;
      String packageName = thisClass.getPackage().getName();
      // For "wrap.xsl" this yields "com/torrotix/codestation2/common/xml/wrap.xsl", resolved from
      // the class loader root, which is why there is no leading slash.
      String xsltName = packageName.replace('.', '/') + "/" + styleSheetName;
      InputStream result = thisClass.getClassLoader().getResourceAsStream(
            xsltName);

      // getResourceAsStream returns null when the resource is absent; this turns that into an
      // IOException naming the full path.
      if (result == null) {
         throw new IOException("Stylesheet \"" + xsltName + "\" not found");
      }
      return result;
   }

   /**
    * The whole result is held in memory and returned as one string.
    */
   public String wrap(String xml) throws TransformerException {
      StreamSource source = new StreamSource(new StringReader(xml));
      StringWriter writer = new StringWriter();
      StreamResult result = new StreamResult(writer);

      wrap(source, result);
      return writer.toString();
   }

   public void wrap(Source source, Result result)
      throws TransformerException {
      transform(wrapTransformer, source, result);
   }

   public String format(String xml) throws TransformerException {
      StreamSource source = new StreamSource(new StringReader(xml));
      StringWriter writer = new StringWriter();
      StreamResult result = new StreamResult(writer);

      format(source, result);
      return writer.toString();
   }

   public void format(Source source, Result result)
      throws TransformerException {
      transform(formatTransformer, source, result);
   }

   protected void transform(Transformer transformer, Source source,
         Result result) throws TransformerException {
      // transform is protected, so it checks its own arguments rather than relying on the public
      // overloads.
      if (transformer == null) {
         throw new NullPointerException("transformer");
      }
      if (source == null) {
         throw new NullPointerException("source");
      }
      if (result == null) {
         throw new NullPointerException("result");
      }
      // A Transformer is not thread-safe, so concurrent calls on the same stylesheet run one at a
      // time. Wrap and format lock different objects and can overlap.
      synchronized (transformer) {
         transformer.transform(source, result);
      }
   }
}
