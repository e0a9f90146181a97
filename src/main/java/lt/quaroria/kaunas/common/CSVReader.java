package lt.quaroria.kaunas.common;

import java.io.BufferedReader;
import java.util.ArrayList;

/**
 * Splits the comma separated records of the data tables. A field in double quotes may hold commas;
 * a quote inside it is doubled or escaped with a backslash. Other text, \N included, is kept as
 * it is.
 */
public class CSVReader {

	private static final char SEPARATOR = ',';
	private static final char QUOTE = '"';
	private static final char ESCAPE = '\\';

	private BufferedReader reader;

	/** The reader is the record source; FileParser.readRecordLine takes the records from it. */
	public CSVReader(BufferedReader reader) {
		this.reader = reader;
	}

	/** Returns the fields of one record, without their enclosing quotes. */
	public String[] parseLine(String line) {
		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (inQuotes && (ch == ESCAPE || ch == QUOTE) && i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
				// an escaped or doubled quote inside a quoted field
				field.append(QUOTE);
				i++;
			} else if (ch == QUOTE) {
				inQuotes = !inQuotes;
			} else if (ch == SEPARATOR && !inQuotes) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(ch);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
}
