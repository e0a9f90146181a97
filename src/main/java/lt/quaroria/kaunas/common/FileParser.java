/*
 * Opens UTF-8 buffered readers over raw app resources or HTTP service endpoints and turns what
 * they return into records and typed field values. getReaderFromService and getPhotosUrl build a
 * URL from TheConstants and both go through getReaderFromUrl, which asks for gzip and unwraps it
 * only when the server reports it. readRecordLine joins continued lines into one record. getInt,
 * getFloat, getString and getText each consume tokens from a StringTokenizer, so their calls must
 * follow the field order. Missing, empty or "\N" fields yield sentinel values, and failures are
 * logged instead of thrown.
 */
package lt.quaroria.kaunas.common;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import lt.quaroria.kaunas.common.holders.ContextHolder;

/** Utility methods for file reading and parsing. */
public class FileParser {

	/** Preferable text encoding - UFT 8. */
	public static final String UTF_ENCODING = "utf8";
	public static final String LITHUANIAN_ENCODING = "cp1257";
	
	/**
	 * Size of the reader buffers and of the chunk used by copy.
	 */
	public static final int BUFFER_SIZE = 2048;
	
	/**
	 * Marks a line that ends mid-record; readRecordLine swaps it for "\n" and keeps reading.
	 */
	private static final String NEW_LINE = "<br />";
	/**
	 * A literal backslash followed by N marks a null field; it is compared ignoring case, so a
	 * backslash followed by a lowercase n matches too.
	 */
	private static final String NULL = "\\N";

	/**
	 * Returns null, after logging, when the resource is missing or the encoding is unsupported, so
	 * callers must check. ContextHolder must already hold the application context.
	 */
	public static BufferedReader getReaderFromRawFile(int res_id) {

	    Context context = ContextHolder.getAppContext();
		BufferedReader ret;
	    try {
	    	ret = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(res_id), UTF_ENCODING), BUFFER_SIZE);
	    } catch (UnsupportedEncodingException e) {
	      ret = null;
	      MsgUtil.logError(e);
	    } catch (Resources.NotFoundException e) {
		  ret = null;
		  MsgUtil.logError(e);
		}
	    return ret;
	}
	
	private static BufferedReader getReaderFromUrl(String url) throws IOException {

		// URL and connection errors are not caught here and reach the caller as IOException.
		URL urlConnect = new URL(url);
		URLConnection urlConn = urlConnect.openConnection();

		// Must be set before getInputStream, which sends the request; a server may still ignore
		// it, hence the check on the reply's encoding.
		urlConn.setRequestProperty("Accept-Encoding", "gzip");
		InputStream instream = urlConn.getInputStream();
		String contentEncoding = urlConn.getContentEncoding();
	    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
	    	instream = new GZIPInputStream(instream); 
	    }
		
		return new BufferedReader(new InputStreamReader(instream, UTF_ENCODING), BUFFER_SIZE);
	}

	public static BufferedReader getReaderFromService(String tableName) throws IOException {
		// The table name is appended as is, with no URL encoding.
		return getReaderFromUrl(TheConstants.SERVICE_URL + tableName);
	}
	
	public static String getPhotosUrl(int windowSize) throws IOException {
		BufferedReader in = getReaderFromUrl(TheConstants.SERVICE_PHOTO_DIR_URL + windowSize);
		try {
			// Only the first line is read; an empty response gives null. The finally block closes
			// the reader even if readLine throws.
			return in.readLine();
		} finally {
			closeReader(in);
		}
	}
	
	public static String readRecordLine(BufferedReader br) throws IOException {
	    // A null reader or end of stream gives "", the same as an empty line.
	    StringBuilder text = new StringBuilder();
	    try {
	    	if (br != null) {
	    		String line = br.readLine();
	    		while (line != null) {
	    			// Example: lines "a<br />", "\", "b" give "a\nb": the marker becomes a
	    			// newline, the lone backslash line is skipped and "b" ends the record.
	    			if (line.endsWith(NEW_LINE)) {
	    				text.append(line.substring(0, line.length() - NEW_LINE.length()));
	    				text.append("\n");
	    				line = br.readLine();
	    				if (line != null && line.equals("\\")) {
	    					line = br.readLine();
	    				}
	    			} else {
	    				text.append(line);
	    				break;
	    			}
	    		}
	    	}
	    } catch (IOException e) {
	    	MsgUtil.logError(e);
	    	throw e;
	    }
		return text.toString();
	}
	
	/**
	 * Accepts null; a failing close is only logged.
	 */
	public static void closeReader(BufferedReader in) {

		if (in != null) {
		    try {
		    	in.close();
		    } catch (IOException e) {
		    	MsgUtil.logError(e);
		    }
		}
	}
	
	// **** Table primitive values parse helper methods ****
	
	public static int getInt(StringTokenizer st) {
		// With no token left nothing is consumed and INT_NULL (-1) is returned, so a real -1 field
		// looks the same.
		int returnValue = TheConstants.INT_NULL;
		if (st != null && st.hasMoreTokens()) {
			String value = st.nextToken();
			returnValue = getInt(value);
		} else {
			MsgUtil.logError("Failed parse value int from stringTokenizer.");
		}
		return returnValue;
	}
	
	public static int getInt(String value) {
		int returnValue = TheConstants.INT_NULL;
		// Empty strings, "\N" and unparsable text all give INT_NULL.
		if ((value != null && value.length() > 0) && !NULL.equalsIgnoreCase(value)) {
			try {
				returnValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				MsgUtil.logError("Failed parse value \"" + value + "\" to int (" + e.getMessage() + ").");
			}
		}
		
		return returnValue;
	}
	
	public static float getFloat(StringTokenizer st) {
		// -1.0F is the float sentinel, for missing tokens as well as bad values.
		float returnValue = -1.0F;
		if (st != null && st.hasMoreTokens()) {
			String value = st.nextToken();
			returnValue = getFloat(value);
		} else {
			MsgUtil.logError("Failed parse value float from stringTokenizer.");
		}
		return returnValue;
	}
	
	public static float getFloat(String value) {
		float returnValue = -1.0F;
		if ((value != null && value.length() > 0) && !NULL.equalsIgnoreCase(value)) {
			try {
				returnValue = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				MsgUtil.logError("Failed parse value \"" + value + "\" to float (" + e.getMessage() + ").");
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Method creates {@link String} from "' '" and "\N" marks. Values containing coma must be split and
	 * related parts need to be appended after coma.
	 */
	public static String getString(StringTokenizer st) {
		// An unquoted token is returned trimmed. A quoted value split by the tokenizer is
		// rejoined: tokens `"Hello` and ` world"` become `"Hello, world"`, and the text between
		// the first and last quote, `Hello, world`, is returned.
		String returnValue = "";
		if (st != null && st.hasMoreTokens()) {

			String value = st.nextToken();
			if (!NULL.equalsIgnoreCase(value)) {
				
				int firstIndex = value.indexOf("\"");
				
				if (firstIndex == -1) {  			// No multiply words.
					returnValue = value; 
				} else {
					
					int lastIndex = value.lastIndexOf("\"");
					
					// Tokens are joined with commas, which assumes comma-delimited input, until a
					// second quote appears.
					while (firstIndex == lastIndex && st.hasMoreTokens()) { 			// while reaches last String value
						value += "," + st.nextToken();
						lastIndex = value.lastIndexOf("\"");
					}
					
					// If the tokens run out before a closing quote, lastIndex equals firstIndex,
					// substring throws, and "" is returned after logging.
					try {
						returnValue = value.substring(firstIndex + 1, lastIndex);
					} catch (Exception e) {
						MsgUtil.logError("Failed parse String value \"" + value + "\" (" + e.getMessage() + ").");
					}
				}
				
				returnValue = returnValue.trim();
			}
		} else {
			MsgUtil.logError("Failed parse value String from stringTokenizer.");
		}
		return returnValue;		
	}
	
	public static String getText(StringTokenizer st) {
		// getString never returns null, so the unescaping below is always given a string.
		String text = getString(st);
		return getText(text);
	}
	
	/**
	 * Replaces each "&...;" sequence that is a key of HTML_ESCAPING_LIST with its mapped value and
	 * leaves unknown sequences as they are. If nothing matches, the builder is never created and
	 * the same string is returned.
	 */
	public static String getText(String text) {

		int textStartIndex = 0;
		int endIndex;
		int startIndex = 0;
	
		StringBuilder unescText = null;
		
		while ((startIndex = text.indexOf("&", startIndex)) != -1) {
			// The ";" is searched from the "&", so in "&x &amp;" the candidate "&x &amp;" is tried
			// first; it is not a key, and the scan moves on one character.
			if ((endIndex = text.indexOf(";", startIndex)) != -1) {
				String esc = text.substring(startIndex, endIndex + 1);
				
				if (TheLists.HTML_ESCAPING_LIST.containsKey(esc)) {
						
					if (unescText == null) {
						unescText = new StringBuilder();
					}
					unescText.append(text.substring(textStartIndex, startIndex));
					unescText.append(TheLists.HTML_ESCAPING_LIST.get(esc));
					
					// Scanning resumes after the entity, so replaced text is not scanned again.
					textStartIndex = endIndex + 1;
					startIndex = textStartIndex;
				} else {
					startIndex += 1;
				}
			} else {
				startIndex += 1;
			}
		}
		if (unescText != null) {
			// Appends whatever follows the last replaced entity.
			unescText.append(text.substring(textStartIndex, text.length()));
			text = unescText.toString();
		}
		
		return text;
	}
	
	/**
	 * Synchronized on the class, so concurrent copies run one at a time. Neither stream is flushed
	 * or closed here; the caller does that.
	 */
	public static synchronized void copy(BufferedInputStream bis, BufferedOutputStream bos) throws IOException {
		
	    byte[] buff = new byte[BUFFER_SIZE];
	    int len;
	    while((len = bis.read(buff)) != -1) {
	    	bos.write(buff, 0, len);
	    }
	  }
}
