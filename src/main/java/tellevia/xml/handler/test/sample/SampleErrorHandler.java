/*
 * Writes each SAX warning, error or fatal error to the given stream as one line of the form "type:
 * line N, column M: message", flushing at once. None of the methods rethrows the exception.
 */
package tellevia.xml.handler.test.sample;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class SampleErrorHandler implements ErrorHandler {
	
	private PrintWriter out;
	
	public SampleErrorHandler(OutputStream out) {
		this.out = new PrintWriter(out);
	}

	public void fatalError(SAXParseException exception) {
		printError(exception, "fatal error");
	}

	public void error(SAXParseException exception) {
		printError(exception, "error");
	}

	public void warning(SAXParseException exception) {
		printError(exception, "warning");
	}

	private void printError(SAXParseException e, String type) {
		out.println(type + ": " +
					"line " + e.getLineNumber() + ", " +
					"column " + e.getColumnNumber() + ": " +
					e.getMessage());
		out.flush();
	}
	
}
