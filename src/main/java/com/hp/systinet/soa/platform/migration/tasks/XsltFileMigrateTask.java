/*
 * Replaces an XML file's content with the output of an XSLT transformer. The parsed instance is
 * serialized into the transformer and the result is parsed back. The result's content is then
 * moved into the original instance in place, so the input's parsed object now holds the
 * transformed document. Any I/O, transform or parse failure is rethrown unchecked.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * MigrateTask implementation for transforming xml file with given xslt transformer.
 * 
 * @see javax.xml.transform.Transformer
 */
public class XsltFileMigrateTask extends MigrateTaskBase {

    /**
     * The same Transformer is reused for every input; JAXP Transformer objects must not be used by
     * several threads at once.
     */
    private Transformer transformer;

    public XsltFileMigrateTask(TaskDescription taskDescription, Transformer transformer, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.transformer = transformer;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        try {
            XmlObject instance = input.parseAsXml();
            // Feeds the current in-memory instance, not the file on disk, so earlier unsaved edits
            // are included.
            StreamSource source = new StreamSource(instance.newReader());
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(bos);

            transformer.transform(source, result);

            // The transformer output is buffered in memory and parsed into a new document.
            final XmlObject transformed = XmlObject.Factory.parse(new ByteArrayInputStream(bos.toByteArray()));

            XmlCursor targetCursor = instance.newCursor();
            // Clears the existing document so the same XmlObject held by the input can receive the
            // new content instead of being replaced.
            targetCursor.removeXmlContents();
            targetCursor.toStartDoc();
            // Moves past the start-document token so that moved content lands inside the now empty
            // document.
            targetCursor.toNextToken();

            XmlCursor sourceCursor = transformed.newCursor();

            // Moves the transformed document's contents into the cleared original.
            sourceCursor.moveXmlContents(targetCursor);
            // Both cursors are disposed to release their resources.
            sourceCursor.dispose();
            targetCursor.dispose();

            input.setDirty(true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        } catch (XmlException e) {
            throw new RuntimeException(e);
        }
    }
}
