/*
 * Reads the document properties of a Word file and returns them as an XML tree whose WordHeader
 * root holds Properties, Statistics and UserProperties elements. doGet checks the container type
 * of the input. OOXML packages are unzipped, their docProps parts go to a DocxExtractor, and its
 * values are mapped to elements. OLE2 files are streamed through a POIFSReader whose listener
 * decodes the SummaryInformation and DocumentSummaryInformation property sets. Both paths append
 * to three long-lived child elements that init attaches to the root, and doGet empties them first
 * and then outputs a copy of the root, so init must run before doGet and every call on one
 * instance shares that state. A parsed document, an unrecognised input and an exception set the
 * status to ok, to 0 and to error.
 */
package de.lanritro.integration.adapter.wordheaderadapter;

import com.google.common.io.ByteStreams;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.TagValidator;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hpsf.NoPropertySetStreamException;
import org.apache.poi.hpsf.Property;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.Section;
import org.apache.poi.hpsf.Variant;
import org.apache.poi.hpsf.wellknown.PropertyIDMap;
import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapter with a single Get operation. Besides the OLE2 .doc format named in the description, it
 * also reads OOXML packages. A license violation is only logged, as violationReaction Log states.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Microsoft Word Properties", category = "Office", description = "Reads metadata (document properties " +
    "like author, last saved) of a Microsoft Word document (.doc in format Office 97 \\u2013 2003) and outputs the data in an " +
    "UTF-8-encoded XML document.", configurationBeanClass = wordHeaderAdapter.Configuration.class, version = "1.0.0")
public class wordHeaderAdapter implements Adapter, Serializable {
    private static final long serialVersionUID = -4847794838180032801L;

    private static final Logger LOGGER = LoggerFactory.getLogger(wordHeaderAdapter.class);

    /**
     * Replaced by the object passed to init; this default lets getStatus and doGet work before
     * then.
     */
    private Status status = new Status();

    /**
     * These elements live as long as the adapter instance. Both parse paths append to them, and
     * doGet clears them at the start of each call.
     */
    private final Element root = DocumentHelper.createElement("WordHeader");
    /**
     * Properties receives text fields and dates, Statistics mostly counts, and UserProperties
     * custom properties, which only the OLE2 path fills.
     */
    private final Element props = DocumentHelper.createElement("Properties");
    private final Element stats = DocumentHelper.createElement("Statistics");
    private final Element user = DocumentHelper.createElement("UserProperties");

    /**
     * Returns a WordHeader tree for a parsed input, a bare WordHeader element with status 0 for an
     * unrecognised one, and a document built from the exception text when anything throws.
     */
    @AdapterOperation(name = "Get")
    public X4Document doGet(X4Document input) {
        X4Document result;
        // The three children persist across calls, so they are emptied first to keep the previous
        // document's values out of this result; root itself is not cleared, so the children stay
        // attached to it.
        props.clearContent();
        stats.clearContent();
        user.clearContent();
        try (InputStream is = input.getAsInputStream()) {
            // Type detection looks at the leading bytes, and the same stream is then handed to the
            // parser, so both parsers expect the stream to still start at its header.
            FileMagic docType = FileMagic.valueOf(is);
            boolean metadataParsed;
            if (docType == FileMagic.OOXML) {
                metadataParsed = parseDOCX(is);
            } else if (docType == FileMagic.OLE2) {
                metadataParsed = handleDoc(is);
            } else {
                // Any other detected type counts as not parsed and takes the fallback branch
                // below.
                metadataParsed = false;
            }
            Document result_doc = DocumentFactory.getInstance().createDocument();
            if (metadataParsed) {
                result_doc.add(root.createCopy());
                // On success the output root is a copy of the shared root element built up by init
                // and the parse step, so the next call can fill the shared one again.
                status.setOk();
            } else {
                LOGGER.debug("Unknown document type \n");
                // The fallback uses a fresh empty element rather than root, so no values from the
                // shared children appear in it.
                result_doc.add(DocumentHelper.createElement("WordHeader"));
                // Status 0 is set directly here, apart from setOk and setError, so callers can
                // tell this case from both.
                status.setStatus(0);
            }
            result = X4DocumentFactory.createX4Document(result_doc);
        } catch (Exception e) {
            // Any exception from detection, unzipping or property parsing ends up here, including
            // those thrown from the listener's callbacks.
            status.setError();
            LOGGER.error(e.getMessage(), e);
            // The returned document carries e.toString() in UTF-8 in place of a WordHeader tree.
            result = X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
        }
        return result;
    }

    /**
     * Verarbeite ein Microsoft-Word-Dokument (.doc in Word 97 bis 2003)
     *
     * @param is der Eingabe-Stream, der das Word-Dokument enthält
     * @return <code>true</code>, wenn die Verarbeitung erfolgreich war
     * @throws IOException if the resource could not be read
     */
    private boolean handleDoc(InputStream is) throws IOException {
        // file.encoding is switched to Cp1252 only when it reads exactly UTF-8, and the finally
        // block switches it back even when parsing throws. The property is JVM-wide for as long as
        // it is changed.
        boolean encodingChanged = false;
        if (System.getProperty("file.encoding").equals("UTF-8")) {
            System.setProperty("file.encoding", "Cp1252");
            encodingChanged = true;
        }
        try {
            LOGGER.debug("Reading document ... \n");
            parseDoc(is);
        } finally {
            if (encodingChanged) {
                System.setProperty("file.encoding", "UTF-8");
            }
        }
        // Always reports success, because parse failures surface as an IOException and go to
        // doGet's catch block.
        return true;
    }

    /**
     * Verarbeite ein Microsoft-DOCX-Dokument (Word 2007+)
     *
     * @param is der Eingabe-Stream, der das Word-Dokument im OOXML-Format enthält
     * @return <code>true</code>, wenn die Verarbeitung erfolgreich war
     * @throws IOException       if the resource could not be read
     * @throws DocumentException if the XML document could not be parsed
     */
    private boolean parseDOCX(InputStream is) throws IOException, DocumentException {
        // Collects values from the two docProps parts; mapDocxMetadata reads them after the
        // archive scan.
        DocxExtractor docxExtractor = new DocxExtractor();
        // Closing this wrapper in the finally block also closes the underlying stream, which
        // doGet's try-with-resources then closes a second time.
        ZipInputStream zis = new ZipInputStream(is);
        try {
            ZipEntry nextEntry = zis.getNextEntry();
            // An archive without a first entry returns false, so doGet emits the bare header with
            // status 0.
            if (nextEntry == null) {
                return false;
            }
            while (nextEntry != null) {
                String name = nextEntry.getName();
                // Entry names are compared ignoring case, so a part stored as DOCPROPS/CORE.XML is
                // still found.
                if ("docProps/app.xml".equalsIgnoreCase(name)) {
                    // toByteArray stops at the end of the current entry, because ZipInputStream
                    // reports end of stream at each entry boundary.
                    docxExtractor.readAppXml(ByteStreams.toByteArray(zis));
                } else if ("docProps/core.xml".equalsIgnoreCase(name)) {
                    docxExtractor.readCoreXml(ByteStreams.toByteArray(zis));
                }
                // Scanning stops as soon as the extractor reports its input complete; otherwise
                // every remaining entry is skipped over to the end of the archive.
                if (docxExtractor.allInputRead()) {
                    break;
                }
                nextEntry = zis.getNextEntry();
            }
        } finally {
            zis.close();
        }

        // Mapping runs even when neither part was found, and the method still returns true in that
        // case.
        mapDocxMetadata(docxExtractor);
        return true;
    }

    /**
     * Each value the extractor has becomes one child element, and absent values produce none.
     * Children appear in call order. Application and LastPrinted go under Statistics here, while
     * the OLE2 path writes Application and LastPrintedOn under Properties.
     */
    private void mapDocxMetadata(DocxExtractor docxExtractor) {
        docxExtractor.getTitle().ifPresent(e -> props.addElement("Title").setText(e));
        docxExtractor.getCreator().ifPresent(e -> props.addElement("Author").setText(e));
        docxExtractor.getSubject().ifPresent(e -> props.addElement("Subject").setText(e));
        docxExtractor.getKeywords().ifPresent(e -> props.addElement("Keywords").setText(e));
        docxExtractor.getDescription().ifPresent(e -> props.addElement("Comments").setText(e));
        docxExtractor.getTemplate().ifPresent(e -> props.addElement("Template").setText(e));
        docxExtractor.getLastModifiedBy().ifPresent(e -> props.addElement("LastSavedBy").setText(e));
        docxExtractor.getRevision().ifPresent(e -> props.addElement("Revision").setText(e));
        docxExtractor.getModified().ifPresent(e -> props.addElement("ModifiedOn").setText(e));

        // From here down to CharactersWithSpaces all values go to Statistics, in the order of
        // these calls.
        docxExtractor.getPages().ifPresent(e -> stats.addElement("Pages").setText(e));
        docxExtractor.getWords().ifPresent(e -> stats.addElement("Words").setText(e));
        docxExtractor.getCharacters().ifPresent(e -> stats.addElement("Characters").setText(e));
        docxExtractor.getApplication().ifPresent(e -> stats.addElement("Application").setText(e));
        docxExtractor.getLastPrinted().ifPresent(e -> stats.addElement("LastPrinted").setText(e));
        docxExtractor.getLines().ifPresent(e -> stats.addElement("Lines").setText(e));
        docxExtractor.getParagraphs().ifPresent(e -> stats.addElement("Paragraphs").setText(e));
        docxExtractor.getCharactersWithSpaces().ifPresent(e -> stats.addElement("CharactersWithSpaces").setText(e));

        // Company goes back under Properties, after the counts and the application data have been
        // added to Statistics.
        docxExtractor.getCompany().ifPresent(e -> props.addElement("Company").setText(e));

        // CreatedOn and EditTime are appended last, so in Properties they follow Company rather
        // than sitting with the other dates.
        docxExtractor.getCreated().ifPresent(e -> props.addElement("CreatedOn").setText(e));
        docxExtractor.getTotalTime().ifPresent(e -> props.addElement("EditTime").setText(e));
    }

    /**
     * Verarbeite das DOC-Dokument und lies dessen Eigenschaften in die Elemente
     * props, stats und user ein.
     *
     * @throws java.io.IOException
     */
    private void parseDoc(InputStream is) throws IOException {
        // Registering without a stream name subscribes the listener to every stream in the file,
        // so the listener itself filters out the streams that hold no property set.
        POIFSReader reader = new POIFSReader();
        // The listener receives the adapter's own elements, so whatever it appends lands directly
        // in the tree that doGet copies.
        MyHolePOIFSReaderListener myReader = new MyHolePOIFSReaderListener(props, stats, user);
        reader.registerListener(myReader);
        // Callbacks run during read, so all property streams have been handled when it returns.
        reader.read(is);
    }

    /**
     * Returns the live status object that doGet updates, not a snapshot.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Decodes the standard and custom document properties of an OLE2 file into the three elements
     * given to its constructor. Each decoded value is appended as a child element.
     */
    static class MyHolePOIFSReaderListener implements POIFSReaderListener {

        private final Element props;
        private final Element stats;
        private final Element user;

        /**
         * Keeps references to the caller's elements, not copies, so appends show up in the
         * adapter's tree.
         */
        public MyHolePOIFSReaderListener(Element props, Element stats, Element user) {
            this.props = props;
            this.stats = stats;
            this.user = user;
        }

        @Override
        public void processPOIFSReaderEvent(POIFSReaderEvent event) {
            PropertySet ps;
            try {
                // Streams that are not property sets throw NoPropertySetStreamException and are
                // skipped silently. Any other failure is logged as a warning and skips only that
                // stream, so one damaged stream does not end the parse.
                ps = PropertySetFactory.create(event.getStream());
            } catch (NoPropertySetStreamException e) {
                return;
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
                return;
            }
            // Reused for every element created below; each case assigns it before use.
            Element temp = null;

            // The stream names start with the \005 control character, as the property set format
            // prescribes.
            if (event.getName().equals("\005SummaryInformation")) {
                LOGGER.debug("Handling Summary Information...");
                // In the UTC zone used by printDate, this formatter prints the zero offset as Z.
                DateTimeFormatter outputFormat = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
                List<Section> sections = ps.getSections();
                if (!sections.isEmpty()) {
                    // Only the first section is read; SummaryInformation properties are expected
                    // there.
                    Section sec = sections.get(0);
                    Property[] properties = sec.getProperties();
                    for (Property prop : properties) {
                        switch ((int) prop.getID()) {
                            // IDs are the standard SummaryInformation property IDs, and the code
                            // page is only logged.
                            case PropertyIDMap.PID_CODEPAGE:
                                LOGGER.debug("Encoding: " + prop.getValue());
                                break;
                            // Every string case works the same way: an empty value adds no
                            // element, and a non-empty value is passed through
                            // XML10Support.filterToValidXmlString before it becomes the element
                            // text.
                            case PropertyIDMap.PID_TITLE:
                                LOGGER.debug("Title: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Title");
                                    temp.setText(XML10Support.filterToValidXmlString(
                                            (String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_SUBJECT:
                                LOGGER.debug("Subject: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Subject");
                                    temp.setText(XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_AUTHOR:
                                LOGGER.debug("Author: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Author");
                                    temp.setText(XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_KEYWORDS:
                                LOGGER.debug("Keywords: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Keywords");
                                    temp.setText(XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_COMMENTS:
                                LOGGER.debug("Comments: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Comments");
                                    temp.setText(XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_TEMPLATE:
                                LOGGER.debug("Template: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Template");
                                    temp.setText(XML10Support.filterToValidXmlString(
                                            (String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_LASTAUTHOR:
                                LOGGER.debug("Last saved by: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("LastSavedBy");
                                    temp.setText(
                                            XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_REVNUMBER:
                                LOGGER.debug("Revision: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Revision");
                                    temp.setText(XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_EDITTIME:
                                // Edit times of any other value type add nothing.
                                if (prop.getValue() instanceof Date) {
                                    Date edit_time = (Date) prop.getValue();
                                    // The edit time is a duration stored as a date, so it is split
                                    // into day-of-year, hour and minute fields. Day-of-year starts
                                    // at 1, hence the subtraction. For example "0003:05:30" gives
                                    // days 2, hours 5 and minutes 30, and (2*24+5)*60+30 = 3210
                                    // minutes. It is formatted in UTC, the zone its epoch is
                                    // counted in.
                                    SimpleDateFormat date_format = new SimpleDateFormat("DDDD:HH:mm");
                                    date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    String string_date = date_format.format(edit_time);
                                    StringTokenizer tokens = new StringTokenizer(string_date, ":");
                                    int days = Integer.parseInt(tokens.nextToken()) - 1;
                                    int hours = Integer.parseInt(tokens.nextToken());
                                    int minutes = Integer.parseInt(tokens.nextToken());
                                    LOGGER.debug("Edit Time: " + ((days * 24 + hours) * 60 + minutes) + " minutes");
                                    temp = DocumentFactory.getInstance().createElement("EditTime");
                                    temp.setText(XML10Support
                                            .filterToValidXmlString("" + ((days * 24 + hours) * 60 + minutes)));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_LASTPRINTED:
                                // printDate runs once for the log line and again below for the
                                // element text.
                                LOGGER.debug("Last printed: " + printDate(outputFormat, prop));
                                // date_format and year are declared in this case, and Java scopes
                                // them to the whole switch block, so the two date cases below
                                // reuse the names but assign them afresh before use.
                                SimpleDateFormat date_format = new SimpleDateFormat("yyyy");
                                date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                String year = date_format.format((Date) prop.getValue());
                                // The dates decode from FILETIME, whose epoch lies in the year
                                // 1601, so a zero timestamp yields that year. The year is
                                // formatted in UTC, as is the output itself.
                                if (!year.equals("1601")) {
                                    // 1601 stand fuer "nicht vorhanden"
                                    temp = DocumentFactory.getInstance().createElement("LastPrintedOn");
                                    temp.setText(XML10Support.filterToValidXmlString(printDate(outputFormat, prop)));
                                    props.add(temp);
                                }
                                break;
                            // The creation date follows the same 1601 rule as the last-printed
                            // date and is written as CreatedOn in UTC ISO form.
                            case PropertyIDMap.PID_CREATE_DTM:
                                LOGGER.debug("Created: " + printDate(outputFormat, prop));
                                date_format = new SimpleDateFormat("yyyy");
                                date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                year = date_format.format((Date) prop.getValue());
                                if (!year.equals("1601")) {
                                    // 1601 stand fuer "nicht vorhanden"
                                    temp = DocumentFactory.getInstance().createElement("CreatedOn");
                                    temp.setText(XML10Support.filterToValidXmlString(printDate(outputFormat, prop)));
                                    props.add(temp);
                                }
                                break;
                            // The last-save date follows the same rule and is written as
                            // ModifiedOn.
                            case PropertyIDMap.PID_LASTSAVE_DTM:
                                LOGGER.debug("Modified: " + printDate(outputFormat, prop));
                                date_format = new SimpleDateFormat("yyyy");
                                date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                year = date_format.format((Date) prop.getValue());
                                if (!year.equals("1601")) {
                                    // 1601 stand fuer "nicht vorhanden"
                                    temp = DocumentFactory.getInstance().createElement("ModifiedOn");
                                    temp.setText(XML10Support.filterToValidXmlString(printDate(outputFormat, prop)));
                                    props.add(temp);
                                }
                                break;
                            // Counts are not checked for emptiness: "" + value turns the number
                            // into decimal text, so a count of 0 still yields an element with text
                            // 0.
                            case PropertyIDMap.PID_PAGECOUNT:
                                LOGGER.debug("Pages: " + prop.getValue());
                                temp = DocumentFactory.getInstance().createElement("Pages");
                                temp.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                stats.add(temp);
                                break;
                            case PropertyIDMap.PID_WORDCOUNT:
                                LOGGER.debug("Words: " + prop.getValue());
                                temp = DocumentFactory.getInstance().createElement("Words");
                                temp.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                stats.add(temp);
                                break;
                            case PropertyIDMap.PID_CHARCOUNT:
                                LOGGER.debug("Characters: " + prop.getValue());
                                temp = DocumentFactory.getInstance().createElement("Characters");
                                temp.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                stats.add(temp);
                                break;
                            // Unlike the counts above, the application name goes to Properties,
                            // and an empty name is omitted.
                            case PropertyIDMap.PID_APPNAME:
                                LOGGER.debug("Application: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Application");
                                    temp.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                        }
                    }
                }
            }

            // This is a separate test rather than an else branch, but an event carries only one
            // name, so at most one of the two blocks runs per stream.
            if (event.getName().equals("\005DocumentSummaryInformation")) {
                LOGGER.debug("Handling Document Summary Information...");
                // This pattern is used only for dates among the custom properties. It has no time
                // zone set, so it formats in the JVM default zone, unlike the UTC ISO output of
                // the standard dates.
                SimpleDateFormat date_form = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                List<Section> sections = ps.getSections();
                if (!sections.isEmpty()) {
                    Section sec = sections.get(0);
                    Property[] properties = sec.getProperties();

                    for (Property prop : properties) {
                        switch ((int) prop.getID()) {
                            // As in the summary block, the code page is only logged.
                            case PropertyIDMap.PID_CODEPAGE:
                                LOGGER.debug("Encoding: " + prop.getValue());
                                break;
                            case PropertyIDMap.PID_CATEGORY:
                                LOGGER.debug("Category: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Category");
                                    temp.setText(XML10Support.filterToValidXmlString(
                                            (String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            // Lines, Paragraphs and CharactersWithSpaces go to Statistics without
                            // an emptiness check, just like the counts in the summary block.
                            case PropertyIDMap.PID_LINECOUNT:
                                LOGGER.debug("Lines: " + prop.getValue());
                                temp = DocumentFactory.getInstance().createElement("Lines");
                                temp.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                stats.add(temp);
                                break;
                            case PropertyIDMap.PID_PARCOUNT:
                                LOGGER.debug("Paragraphs: " + prop.getValue());
                                temp = DocumentFactory.getInstance().createElement("Paragraphs");
                                temp.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                stats.add(temp);
                                break;
                            // Manager and Company go to Properties, and empty strings are omitted.
                            case PropertyIDMap.PID_MANAGER:
                                LOGGER.debug("Manager: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Manager");
                                    temp.setText(
                                            XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_COMPANY:
                                LOGGER.debug("Company: " + prop.getValue());
                                if (!((String) prop.getValue()).equals("")) {
                                    temp = DocumentFactory.getInstance().createElement("Company");
                                    temp.setText(
                                            XML10Support.filterToValidXmlString((String) prop.getValue()));
                                    props.add(temp);
                                }
                                break;
                            case PropertyIDMap.PID_CCHWITHSPACES:
                                LOGGER.debug("Characters (with spaces): " + prop.getValue());
                                temp = DocumentFactory.getInstance().createElement("CharactersWithSpaces");
                                temp.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                stats.add(temp);
                                break;
                        }

                    }
                }
                // The second section holds the custom properties. The size check stands on its
                // own, so a set with only one section skips this part.
                if (sections.size() > 1) {
                    Section sec2 = sections.get(1);
                    Property[] properties2 = sec2.getProperties();
                    for (Property prop : properties2) {
                        // IDs 0 and 1 are the dictionary and code page entries of the property set
                        // format, so only actual custom properties pass.
                        if (prop.getID() > 1) {
                            // Only 32-bit integer, boolean and ANSI string types are copied here.
                            // Dates are handled below, and every other type is dropped.
                            if (prop.getType() == Variant.VT_I4
                                || prop.getType() == Variant.VT_BOOL
                                || prop.getType() == Variant.VT_LPSTR
                            ) {
                                // The display name comes from the section's dictionary. It goes
                                // through TagValidator.getValidTag before it becomes an element
                                // name.
                                String prop_name = sec2.getPIDString(prop.getID());
                                LOGGER.debug("Property name: " + prop_name + " is of type: "
                                    + prop.getType() + " and has value: " + prop.getValue());
                                Element property = DocumentFactory.getInstance()
                                        .createElement(TagValidator.getValidTag(prop_name));
                                // An empty string still adds an element, only without text; the
                                // standard properties above are omitted entirely in that case.
                                if (prop.getType() == Variant.VT_LPSTR) {
                                    if (!((String) prop.getValue()).equals("")) {
                                        property.setText(XML10Support
                                                .filterToValidXmlString((String) prop.getValue()));
                                    }

                                } else {
                                    // Integers and booleans are turned into text by string
                                    // concatenation.
                                    property.setText(XML10Support.filterToValidXmlString("" + prop.getValue()));
                                }
                                user.add(property);
                            }

                            // A separate check from the one above; a value of this type is never
                            // one of the three types copied there, so at most one element is added
                            // per property.
                            if (prop.getType() == Variant.VT_FILETIME) {
                                String prop_name = sec2.getPIDString(prop.getID());
                                // Formatted with the day-first pattern in the default zone, not
                                // with printDate.
                                String value = date_form.format((Date) prop.getValue());
                                LOGGER.debug("Property name: " + prop_name + " is of type: "
                                    + prop.getType() + " and has value: " + value);
                                Element property = DocumentFactory.getInstance()
                                    .createElement(TagValidator.getValidTag(prop_name));
                                property.setText(XML10Support.filterToValidXmlString(value));
                                user.add(property);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Turns the property's Date into an instant, places it in the UTC zone and formats it as
         * an ISO date-time with offset. The caller must ensure the value is a Date.
         */
        private String printDate(DateTimeFormatter outputFormat, Property prop) {
            return outputFormat.format(ZonedDateTime.ofInstant(((Date) prop.getValue()).toInstant(), ZoneId.of("UTC")));
        }

        /**
         * These getters return the same element instances the constructor received, which are the
         * adapter's shared children.
         */
        public Element getProps() {
            return props;
        }

        public Element getStats() {
            return stats;
        }

        public Element getUser() {
            return user;
        }
    }

    /**
     * Nothing is released; the three children stay attached to root between calls.
     */
    public void cleanup() throws AdapterException {
    }

    @Override
    public Object getConfigurationBean() {
        // The adapter declares no configuration values, so no bean is returned.
        return null;
    }

    /**
     * Attaches the three shared children to root. doGet copies root, so without this call a
     * successful parse would output an empty WordHeader element. init is meant to run once per
     * instance, before the first doGet.
     */
    public void init(Status status, long actionId) throws AdapterException {
        // From here on, status changes made in doGet are made on the object the caller supplied.
        this.status = status;
        root.add(this.props);
        root.add(this.stats);
        root.add(this.user);
    }

    /**
     * Named as configurationBeanClass in the class annotation; it has no fields, so there is
     * nothing to configure.
     */
    public static class Configuration {
    }
}
