/*
 * Converts a binary Word document into a plain-text document. doConvert parses the input stream
 * with HWPF, joins the text of every piece in the document's text table, and wraps the result as a
 * UTF-8 text/plain document. The platform must call init before doConvert, because init is the
 * only place status is set, and both the success path and the error path report through it.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.Serializable;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.model.TextPiece;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AdapterDescription(
        displayName = "Microsoft Word to Text Converter",
        description = "Reads a Microsoft Word document (.doc in the format Office 97 \\u2013 2003), extracts its text contents and outputs a plain text document.",
        category = "Office",
        version = "1.0.0",
        configurationBeanClass = Word2XML.Configuration.class
)
@ConverterIcon
@RequiresLicense(violationReaction = Reaction.Log)
public class Word2XML implements Adapter, Serializable {

	private static final long serialVersionUID = 7039752669040364459L;

	private static final Logger LOGGER = LoggerFactory.getLogger(Word2XML.class);

	/**
	 * Assigned only in init; doConvert marks it ok or error on every call.
	 */
	private Status status;

	private final Configuration configuration = new Configuration();

	/**
	 * Has no properties; getConfigurationBean hands out this same single instance every time.
	 */
	public static class Configuration {

	}

	@AdapterOperation(name = "Convert")
	public X4Document doConvert(X4Document input) {

		try {

			HWPFDocument doc = new HWPFDocument(input.getAsInputStream());

			// Each piece is prefixed with a newline, so the result starts with one. For example,
			// pieces "Hello" and "World" give "\nHello\nWorld", and a document with no pieces
			// gives an empty string.
			String returnData = "";
			for (TextPiece piece : doc.getTextTable().getTextPieces()) {
				returnData += "\n" + piece.getStringBuffer().toString();
			}
			// Reached only after parsing and joining succeed; an exception from either skips
			// straight to the catch block.
			status.setOk();

			return X4DocumentFactory.createX4Document(returnData, "UTF-8", "text/plain");

		} catch (Exception ex) {
			ex.printStackTrace();
			LOGGER.error(ex.getMessage(),ex);
			status.setError();
			// A failure returns a document instead of throwing. Its body is the exception's class
			// and message, and no content type is passed, unlike the text/plain success result.
			return X4DocumentFactory.createX4Document(ex.toString(), "UTF-8", null);
		}
	}

	@Override
	public void init(Status status, long adapterId) throws AdapterException {
		this.status = status;
	}

	@Override
	public Object getConfigurationBean() {
		return configuration;
	}

	@Override
	public void cleanup() throws AdapterException {

	}
}
