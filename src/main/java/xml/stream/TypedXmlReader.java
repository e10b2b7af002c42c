/*
 * Implements XmlReader by delegating to a StreamElementReader, pairing it with an element token
 * map and an attribute token map so iteration yields enum constants. Sub-readers share the same
 * underlying stream but use token maps built from other classes and a merged namespace map, and
 * only the reader built from an InputStream closes it. Typed getters read the current element's
 * text, or the current attribute's value, and convert it to ints, doubles, booleans, GUIDs or
 * calendar dates.
 */
package xml.stream;

import xml.XlsxParseException;
import xml.XmlNamespaceMap;
import xml.XmlReader;
import xml.XmlReaderFactory;
import xml.XmlToken;

import app.collation.EngineContext;
import app.collation.Escaper;
import app.collation.BiffString;
import app.collation.StringParser;
import app.collation.Guid;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;

/**
 * Implementation of the XmlReader interface using the StAX (StreamElementReader) API
 */
public final class TypedXmlReader implements XmlReader {
	/**
	 * Supplies the token maps for sub-readers.
	 */
	private final XmlReaderFactory typeTable;
	private final XmlToken elementToken, attributeToken;
	private final StreamElementReader reader;
	/**
	 * True only for the reader built on an InputStream; sub-readers share its stream and leave
	 * closing to it.
	 */
	private final boolean closeReader;
	/**
	 * Scratch text reused by the int, boolean, GUID and date getters.
	 */
	private final BiffString buffer;
	private StringParser parser;
	private EngineContext context;
	private XmlNamespaceMap namespaceMap;
	private final Escaper escaper = new Escaper();	
	
	public TypedXmlReader(XmlReaderFactory typeTable, XmlToken elementToken, XmlToken attributeToken, InputStream input, XMLInputFactory factory, XmlNamespaceMap namespaceMap, EngineContext context) throws XlsxParseException {
		this(typeTable, elementToken, attributeToken, new StreamElementReader(input, factory), true, namespaceMap, context);
	}
	
	private TypedXmlReader(XmlReaderFactory typeTable, XmlToken elementToken, XmlToken attributeToken, StreamElementReader reader, boolean closeReader, XmlNamespaceMap namespaceMap, EngineContext context) {
		this.buffer = new BiffString();
		this.parser = new StringParser(context);
		this.context = context;
		// Every reader, including each sub-reader, checks here that the attribute map is an
		// attribute token map and the element map is not.
		if(!attributeToken.isAttributeToken() || elementToken.isAttributeToken())
			throw new AssertionError();
		this.typeTable = typeTable;
		this.elementToken = elementToken;
		this.attributeToken = attributeToken;
		this.reader = reader;
		this.closeReader = closeReader;
		this.namespaceMap = namespaceMap;
	}
	
	public XmlReader getSubReader(XmlNamespaceMap namespaceMap, Class tokenClass, Class attributeClass) throws XlsxParseException {
		// Merges the sub-reader's namespace map with this reader's map before its token maps are
		// built.
		namespaceMap = this.namespaceMap.merge(namespaceMap);
		return new TypedXmlReader(typeTable, typeTable.getTokenMap(tokenClass, namespaceMap, false), typeTable.getTokenMap(attributeClass, namespaceMap, true), reader, false, namespaceMap, context);
	}
	
	public void close() throws XlsxParseException {
		if(closeReader)
			reader.close();
	}
	
	public Iterable<Enum> childElements() {
		return reader.childElements(elementToken);
	}
	
	public Iterable<String> rawChildElements() {
		return reader.rawChildElements();
	}
	
	public Iterable<Enum> childElements(Enum kind) {
		return reader.childElements(elementToken, kind);
	}
	
	public Iterable<Enum> attributes() {
		return reader.attributes(attributeToken);
	}
	
	public Iterable<Enum> attributes(Enum kind) {
		return reader.attributes(attributeToken, kind);
	}
	public Iterable<String> rawAttributes() {
		return reader.rawAttributes();
	}
	
	public String getText() throws XlsxParseException {
		 // getText unescapes its result; getRawText returns the text as read.
		 return Escaper.unescapeString(reader.getText());
	}
	
	public String getRawText() throws XlsxParseException {
		return reader.getRawText();
	}
	
	public String getElementText(Iterator tok, HashMap rids) throws XlsxParseException
	{
		return reader.getElementText(tok, rids);
	}
	
	/**
	 * Fills the caller's buffer, then unescapes it in place.
	 */
	public void getText(BiffString text) throws XlsxParseException {
		reader.readText(text);
		escaper.unescapeCharBuffer(text);
	}
	
	public int getInt() throws XlsxParseException, NumberFormatException {
		reader.readText(buffer);
		parser.init(buffer);
		// A NumberFormatException follows whenever clipInt reports failure for the text.
		if(!parser.clipInt())
			throw new NumberFormatException();
		return parser.m_nInt;
	}
	
	public double getDouble() throws XlsxParseException, NumberFormatException {
		String s = reader.getText();
		// An empty element gives NaN instead of a parse failure; for example, <v/> gives NaN and
		// <v>2.5</v> gives 2.5.
		if(s.length() == 0)
			return Double.NaN;
		return Double.parseDouble(s);
	}
	
	public boolean getBoolean() throws XlsxParseException {
		reader.readText(buffer);
		// A single character is true only if it is '1', so "0" and "t" are false. "true" is true.
		// Any other text is true only when clipInt parses it to 1.
		if(buffer.length() == 1)
			return buffer.charAt(0) == '1';
		if(buffer.equals("true"))
			return true;
		parser.init(buffer);
		return parser.clipInt() && parser.m_nInt == 1;
	}
	
	public Guid getGUID() throws XlsxParseException {
		reader.readText(buffer);
		try {
			return new Guid(buffer.toString());
		}
		catch(Exception e) {
			throw new XlsxParseException(e);
		}
	}
	
	public Calendar getDate() throws XlsxParseException, IllegalArgumentException {
		//xsi:type="dateTime" format is YYYY-MM-DDThh:mm:ss
		BiffString temp = new BiffString();
		reader.readText(buffer);
		// Accepts exactly 19 characters laid out as YYYY-MM-DDThh:mm:ss. Each separator position
		// is checked, and each numeric field is parsed on its own through temp.
		if(buffer.length() != 19)
			throw new IllegalArgumentException();
		temp.init(buffer.substring(0, 4));
		parser.init(temp);
		parser.clipInt();
		int year = parser.m_nInt;
		if(year < 0)
			throw new AssertionError();
		temp.init(buffer.substring(4, 5));
		if(temp.getChar(0) != '-')
			throw new IllegalArgumentException();
		temp.init(buffer.substring(5, 7));
		parser.init(temp);
		parser.clipInt();
		if(parser.m_nInt < 1)
			throw new AssertionError();
		if(parser.m_nInt > 12)
			throw new AssertionError();
		// Calendar months are zero-based, so month text 03 becomes 2.
		int month = parser.m_nInt - 1;
		temp.init(buffer.substring(7, 8));
		if(temp.getChar(0) != '-')
			throw new IllegalArgumentException();
		temp.init(buffer.substring(8, 10));
		parser.init(temp);
		parser.clipInt();
		int day = parser.m_nInt;
		if(day < 0)
			throw new AssertionError();
		temp.init(buffer.substring(10, 11));
		if(temp.getChar(0) != 'T')
			throw new IllegalArgumentException();
		temp.init(buffer.substring(11, 13));
		parser.init(temp);
		parser.clipInt();
		int hour = parser.m_nInt;
		if(hour < 0)
			throw new AssertionError();
		temp.init(buffer.substring(13, 14));
		if(temp.getChar(0) != ':')
			throw new IllegalArgumentException();
		temp.init(buffer.substring(14, 16));
		parser.init(temp);
		parser.clipInt();
		int minute = parser.m_nInt;
		if(minute < 0)
			throw new AssertionError();
		temp.init(buffer.substring(16, 17));
		if(temp.getChar(0) != ':')
			throw new IllegalArgumentException();
		temp.init(buffer.substring(17, 19));
		parser.init(temp);
		parser.clipInt();
		int second = parser.m_nInt;
		if(second < 0)
			throw new AssertionError();
		// The text carries no zone, so the fields are set in the default time zone of
		// Calendar.getInstance. Milliseconds are zeroed because the format has none.
		Calendar date = Calendar.getInstance();
		date.set(year, month, day, hour, minute, second);
		date.set(Calendar.MILLISECOND, 0);
		return date;
	}
}
