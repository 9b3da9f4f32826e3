package com.torrotix.codestation2.common.xml;

import com.torrotix.codestation2.common.error.WithErrorCode;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.util.JAXBSource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds the JAXB objects for command output and turns them into XML. It keeps no state, so one
 * instance can serve any number of calls.
 */
public class XmlObjectFactory {
    /**
     * Constructs a document that contains a generic fatal error.
     * <p>
     * This method returns a hard coded string, instead of creating a
     * {@link CommandOutput} object and using the standard marshaling mechanism.
     * </p>
     * @return The XML to output.
     */
    public String fatalErrorOutput() {
        // Note: This XML must match what would be output by marshal(CommandOutput).
        //
        return "<?xml version='1.0' encoding='US-ASCII'?>\n"
             + "<command-output xmlns='http://www.torrotix.com/schema/cs/command-output/1.0'>\n"
             + "  <command-error xmlns='http://www.torrotix.com/schema/cs/command-error/1.0'>\n"
             + "    <message>Unknown fatal error</message>\n"
             + "  </command-error>\n"
             + "</command-output>\n";
    }

    /**
     * Constructs a new item object.
     * @param key The key.
     * @param value The value.
     * @return The newly allocated object.
     */
    public Item newItem(String key, String value) {
        // Both key and value are required. A null fails here, before any item is built.
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (value == null) {
            throw new NullPointerException("value");
        }

        // Create the object.
        //
        Item result = new Item();
        result.setKey(key);
        result.setValue(value);
        return result;
    }

    /**
     * Constructs a new command error object.
     * @param throwable The exception.
     * @return The newly allocated object.
     */
    public CommandError newCommandError(Throwable throwable) {
        CommandError result = new CommandError();
        // throwable must not be null: getMessage is called on it before addExceptionProperties
        // gets to check it.
        result.setMessage(throwable.getMessage());
        // Start with an empty list; addItem would also create one on demand if it were missing.
        result.setProperties(new ItemList());

        addExceptionProperties(result, throwable);

        return result;
    }

    /**
     * Constructs a new command message object.
     * @param type The type.
     * @param message The message text.
     * @param throwable The exception.
     * @return The newly allocated object.
     */
    public CommandMessage newCommandMessage(String type,
                                            String message,
                                            Throwable throwable) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        if (message == null) {
            throw new NullPointerException("message");
        }

        CommandMessage result = new CommandMessage();
        result.setType(type);
        result.setMessage(message);
        // The timestamp is taken in GMT when the message is constructed, not when it is marshaled.
        result.setTime(now());
        result.setProperties(new ItemList());

        // Unlike newCommandError, the throwable is optional here. With null, only type, message,
        // time and an empty list are set.
        if (throwable != null) {
            addExceptionProperties(result, throwable);
        }

        return result;
    }

    /**
     * Adds exception properties.
     * @param container The item container.
     * @param throwable The throwable.
     */
    public void addExceptionProperties(PropertyContainer container,
                                       Throwable throwable) {
        // Items are appended in a fixed order: ErrorCode first, then any items the throwable
        // supplies, then ExceptionName and StackTrace.
        if (container == null) {
            throw new NullPointerException("container");
        }
        if (throwable == null) {
            throw new NullPointerException("throwable");
        }

        // Add the error code.
        //
        if (throwable instanceof WithErrorCode) {
            // A null error code makes newItem throw, since item values must not be null.
            String errorCode = ((WithErrorCode)throwable).getErrorCode();
            addItem(container, "ErrorCode", errorCode);
        }
        else {
            // Every throwable without its own error code is reported as GeneralFailure.
            addItem(container, "ErrorCode", "GeneralFailure");
        }

        // If the throwable exposes error items, then add them.
        //
        if (throwable instanceof WithErrorItems) {
            // The context hands the throwable this container and factory, so its items land after
            // ErrorCode and before ExceptionName.
            ErrorItemContext context = new ErrorItemContext(container, this);
            ((WithErrorItems)throwable).addItems(context);
        }

        // Add the other standard items.
        //
        addItem(container, "ExceptionName", throwable.getClass().getName());
        // This is the full printStackTrace text, including any chained causes.
        addItem(container, "StackTrace", getStackTrace(throwable));
    }

    /**
     * An output holds either an error or a message, depending on which overload built it.
     */
    public CommandOutput newCommandOutput(CommandError error) {
        if (error == null) {
            throw new NullPointerException("error");
        }

        CommandOutput result = new CommandOutput();
        result.setCommandError(error);
        return result;
    }

    public CommandOutput newCommandOutput(CommandMessage message) {
        if (message == null) {
            throw new NullPointerException("message");
        }

        CommandOutput result = new CommandOutput();
        result.setCommandMessage(message);
        return result;
    }

    /**
     * container must not be null. A null key or value throws from newItem before the container is
     * touched.
     */
    public void addItem(PropertyContainer container, String key, String value) {
        Item item = newItem(key, value);

        ItemList list = container.getProperties();
        if (list == null) {
                list = new ItemList();
                container.setProperties(list);
        }

        // Keys are not checked for duplicates; each call appends another item.
        list.getItem().add(item);
    }

    /**
     * Converts a command output object into an XML document.
     * @param output The command output object.
     * @return The document as a string.
     * @throws JAXBException
     * @throws TransformerException 
     */
    public String marshal(CommandOutput output)
    throws JAXBException, TransformerException {
        if (output == null) {
            throw new NullPointerException("output");
        }

        // The whole document is marshaled into memory first and then reformatted by
        // OutputXmlFilter. fatalErrorOutput must keep matching this text.
        StringWriter out = new StringWriter();
        JAXBContext context = newJAXBContext();
        Marshaller marshaller = context.createMarshaller();
        marshaller.marshal(output, out);
        
        OutputXmlFilter filter = new OutputXmlFilter();
        return filter.format(out.toString());
    }

    /**
     * Converts a command output object into an XML document.
     * @param output The command output object.
     * @param out The output stream.
     * @throws JAXBException
     * @throws TransformerException 
     */
    public void marshal(CommandOutput output, OutputStream out)
    throws JAXBException, TransformerException {
        if (output == null) {
            throw new NullPointerException("output");
        }
        if (out == null) {
            throw new NullPointerException("out");
        }

        JAXBContext context = newJAXBContext();
        // This streaming variant feeds the objects straight to the filter through JAXBSource, with
        // no intermediate string.
        JAXBSource source = new JAXBSource(context, output);
        StreamResult result = new StreamResult(out);

        OutputXmlFilter filter = new OutputXmlFilter();
        filter.format(source, result);
    }

    /**
     * Creates a JAXB context.
     * @return The created context.
     * @throws JAXBException
     */
    protected JAXBContext newJAXBContext() throws JAXBException {
        // A new context is built on every call from the runtime class's package and loader, so a
        // subclass in another package binds its own package.
        return JAXBContext.newInstance(getClass().getPackage().getName(),
                                       getClass().getClassLoader());
    }

    /**
     * Gets stack trace as string.
     * @return The stack trace.
     */
    protected String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Allocates an XMLGregorianCalendar for the current time.
     * @return The allocated calendar.
     */
    protected XMLGregorianCalendar now() {
        try {
            // Create the factory and get the current time.
            //
            DatatypeFactory factory = DatatypeFactory.newInstance();
            // A new GregorianCalendar holds the current instant. GMT and Locale.US fix the zone
            // and calendar rules whatever the host defaults are.
            final GregorianCalendar cal = new GregorianCalendar(
                    TimeZone.getTimeZone("GMT"), Locale.US);

            // Create the XML date object.
            //
            return factory.newXMLGregorianCalendar(cal);
        }
        catch (DatatypeConfigurationException exc) {
            // A missing DatatypeFactory implementation is a setup problem. It is rethrown
            // unchecked so callers need not declare it.
            throw new RuntimeException(exc);
        }
    }
}
