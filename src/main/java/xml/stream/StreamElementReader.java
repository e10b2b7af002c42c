/*
 * Wraps a StAX XMLStreamReader so callers can walk an XML document as nested loops over child
 * elements and attributes, naming them as enum constants through an XmlToken or as plain strings.
 * A chain of ElementInfo records, one per nesting depth and reused from parent to child, tracks
 * where the stream is. advance pushes a record on each start tag and pops one on each end tag, and
 * an element iterator stops once its own record has been popped. readText, getText and getRawText
 * consume an element's content up to its end tag, or return the current attribute's value inside
 * an attribute loop. getElementText copies a whole subtree back out as an XML string.
 */
package xml.stream;

import xml.XlsxParseException;
import xml.XmlToken;

import app.collation.Escaper;
import app.collation.BiffString;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A class layered on top of javax.xml.stream.XMLStreamReader designed for easy navigation of structured XML
 */class StreamElementReader {
	/**
	 * State information regarding the current element
	 */
	private class ElementInfo {
		/**
		 * Enclosing element's record; null only for the root record created in the constructor.
		 */
		final ElementInfo parent;
		/**
		 * Record for the next depth down. It is created on the first push and reopened by later
		 * pushes, so sibling elements share one record and its cached iterators.
		 */
		ElementInfo child = null;
		/**
		 * The current event type
		 */
		int eventType = -1;
		/**
		 * Iterators are cached per depth and reset on reuse rather than reallocated.
		 */
		ElementIterator elementIterator = null;
		RawElementIterator rawElementIterator = null;
		boolean iterating = false;
		AttributeIterator attributeIterator = null;
		RawAttributeIterator rawAttributeIterator = null;
		/**
		 * True from an attribute iterator's reset until it runs out of attributes. While set,
		 * getText and readText return the current attribute's value instead of reading element
		 * content.
		 */
		boolean inAttributes = false;
		/**
		 * Determine if the current element exists
		 */
		boolean open = true;
		
		ElementInfo(ElementInfo parent) {
			this.parent = parent;
		}
	}
	
	/**
	 * An iterator over typed elements
	 */
	private class ElementIterator implements Iterable<Enum>, Iterator<Enum> {
		ElementIterator(ElementInfo info, XmlToken token, Enum kind) {
			this.info = info;
			reset(token, kind);
		}
		
		/**
		 * Clearing started makes the next hasNext scan forward afresh with the new token map and
		 * filter.
		 */
		void reset(XmlToken token, Enum kind) {
			started = false;
			this.token = token;
			this.kind = kind;
		}
		
		/**
		 * Scans events until a start tag at this element's own depth matches. advance returns info
		 * only for events at this depth, so deeper descendants, including any child the caller did
		 * not read, pass through the loop. The loop ends when info's own end tag pops it, and
		 * hasNext then returns false. After a match, currentElement is the child's record, so
		 * reads in the loop body apply to that child.
		 */
		public boolean hasNext() {
			try {
				if(!started) {
					Enum dummy = null;
					while(info.open) {
						if(advance() == info && info.eventType == XMLStreamConstants.START_ELEMENT) {
							// Names the token map does not know come back null and are skipped, as
							// are tokens other than kind when a filter is set. For example, with
							// no filter, children a, unknown b and c yield the tokens for a and c.
							dummy = token.getToken(reader.getNamespaceURI(), reader.getLocalName());
							if(dummy != null && (kind == null || dummy == kind))
								break;
						}
					}
					matched = dummy;
				}
				
				// started stays true until next, so repeated hasNext calls do not consume more
				// events.
				started = true;
				
				if(!info.open)
					info.iterating = false;
				return info.open;
			}
			catch(XMLStreamException e) {
				throw new UndeclaredThrowableException(new XlsxParseException(e));
			}
		}
		
		public Enum next() {
			if(!hasNext())
				throw new NoSuchElementException();
			// Clearing started makes the following hasNext read past the child just returned.
			started = false;
			return matched;
		}
		
		public Iterator<Enum> iterator() {
			return this;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		private XmlToken token;
		private boolean started;
		private Enum kind;
		private final ElementInfo info;
		
		/**
		 * holds the value returned by {@link Iterator#next()}
		 */
		Enum matched;
	}
	
	/**
	 * An iterator over untyped elements, as strings
	 */
	private class RawElementIterator implements Iterable<String>, Iterator<String> {
		
		RawElementIterator(ElementInfo info) {
			this.info = info;
			reset();
		}
		
		void reset() {
			started = false;
		}
		
		/**
		 * Runs the same scan as ElementIterator but accepts every direct child with a local name.
		 * A non-empty prefix is joined with an underscore, so w:p yields "w_p".
		 */
		public boolean hasNext() {
			try {
				if(!started) {
					while(info.open) {
						if(advance() == info && info.eventType == XMLStreamConstants.START_ELEMENT) {
							name = reader.getLocalName();
							if(name != null)
								break;
						}
					}
					String prefix = reader.getPrefix();
					if(prefix != null && prefix.length() > 0)
						name = prefix + '_' + name;
				}
				
				started = true;
				
				if(!info.open)
					info.iterating = false;
				return info.open;
			}
			catch(XMLStreamException e) {
				throw new UndeclaredThrowableException(new XlsxParseException(e));
			}
		}
		
		public String next() {
			if(!hasNext())
				throw new NoSuchElementException();
			started = false;
			return name;
		}
		
		public Iterator<String> iterator() {
			return this;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		private boolean started;
		private final ElementInfo info;
		
		/**
		 * holds the name of the element
		 */
		String name;
	}
	
	/**
	 * An iterator over typed attributes
	 */
	private class AttributeIterator implements Iterable<Enum>, Iterator<Enum> {
		AttributeIterator(ElementInfo info, XmlToken token, Enum kind) {
			this.info = info;
			reset(token, kind);
		}
		
		/**
		 * Marks the element as inside attributes and rewinds index to before the first attribute.
		 */
		void reset(XmlToken token, Enum kind) {
			info.inAttributes = true;
			started = false;
			this.token = token;
			this.kind = kind;
			index = -1;
			current = null;
		}
		
		/**
		 * Reads the attribute at index. Call it before the next hasNext, because hasNext moves
		 * index on to the following match.
		 */
		String currentValue() {
			return reader.getAttributeValue(index);
		}
		
		/**
		 * Steps index through the attributes of the reader's current start tag until one maps to a
		 * token that passes the kind filter. For example, with three attributes where only the
		 * second maps, the first call stops at index 1 and the next runs index to 3 and finds
		 * none. When the attributes run out, current becomes null and clearing inAttributes ends
		 * the loop, so getText reads element text again.
		 */
		public boolean hasNext() {
			if(!started) {
				current = null;
				while(++index < reader.getAttributeCount()) {
					current = token.getToken(reader.getAttributeNamespace(index), reader.getAttributeLocalName(index));
					if(current != null && (kind == null || current == kind))
						break;
				}
				//set current to null if the rest of the attributes aren't found
				if(index >= reader.getAttributeCount())
					current = null;
				started = true;
			}

			if(current == null)
				info.inAttributes = false;
			return info.inAttributes;
		}
		
		public Enum next() {
			if(!hasNext())
				throw new NoSuchElementException();
			started = false;
			return current;
		}
		
		public Iterator<Enum> iterator() {
			return this;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		private XmlToken token;
		private boolean started;
		private Enum kind;
		private final ElementInfo info;
		private int index;
		
		/**
		 * holds the value returned by next()
		 */
		private Enum current;
	}
	
	/**
	 * Iterates over untyped attributes, as strings
	 */
	private class RawAttributeIterator implements Iterable<String>, Iterator<String> {
		RawAttributeIterator(ElementInfo info) {
			this.info = info;
			reset();
		}
		
		void reset() {
			info.inAttributes = true;
			started = false;
			index = -1;
			name = null;
		}
		
		String currentValue() {
			return reader.getAttributeValue(index);
		}
		
		/**
		 * Takes each attribute that has a local name, in order. Once index passes the count, name
		 * stays null and the iteration ends the same way as the typed one.
		 */
		public boolean hasNext() {
			if(!started) {
				name = null;
				while(++index < reader.getAttributeCount() && (name = reader.getAttributeLocalName(index)) == null);
				started = true;
			}
			
			if(name == null)
				info.inAttributes = false;
			return info.inAttributes;
		}
		
		public String next() {
			if(!hasNext())
				throw new NoSuchElementException();
			started = false;
			return name;
		}
		
		public Iterator<String> iterator() {
			return this;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		protected boolean started;
		ElementInfo info;
		int index;
		
		/**
		 * returned via {@link #next()}
		 */
		String name;
	}
	
	private final XMLStreamReader reader;
	private ElementInfo currentElement;
	/**
	 * Scratch buffer reused by every getText and getRawText call that reads element content.
	 */
	private final BiffString textBuffer;
	
	/**
	 * Row 0 holds the entity forms and row 1 the characters at the same index; escape looks each
	 * character up in row 1.
	 */
	private String escapes[][] = new String[][]{{"&amp;","&lt;","&gt;", "&apos;", "&quot;"},
			{"&","<",">", "'", "\""}};
	
	/**
	 * Create a new element reader on the given input stream
	 */
	StreamElementReader(InputStream input, XMLInputFactory factory) throws XlsxParseException {
		// Skips every event before the first start tag, so the root record begins on
		// START_ELEMENT.
		try {
			currentElement = new ElementInfo(null);
			textBuffer = new BiffString();
			reader = factory.createXMLStreamReader(input);
			int type;
			do {
				type = reader.next();
			} while(type != XMLStreamConstants.START_ELEMENT);
			currentElement.eventType = type;
		}
		catch(XMLStreamException e) {
			throw new XlsxParseException(e);
		}
	}
	
	/**
	 * Close the underlying stream reader
	 */
	void close() throws XlsxParseException {
		try {
			reader.close();
		}
		catch(XMLStreamException e) {
			throw new XlsxParseException(e);
		}
	}
	
	/**
	 * Find the child elements of the current element, using the specified token map
	 */
	Iterable<Enum> childElements(XmlToken token) {
		return childElements(token, null);
	}
	
	/**
	 * Reuses the depth's cached iterator. A second call on the same element therefore continues
	 * from the current stream position, not from the first child.
	 */
	Iterable<Enum> childElements(XmlToken token, Enum kind) {
		if(currentElement.iterating)
			throw new AssertionError();
		if(currentElement.elementIterator == null)
			currentElement.elementIterator = new ElementIterator(currentElement, token, kind);
		else
			currentElement.elementIterator.reset(token, kind);
		return currentElement.elementIterator;
	}
	
	Iterable<String> rawChildElements() {
		if(currentElement.iterating)
			throw new AssertionError();
		if(currentElement.rawElementIterator == null)
			currentElement.rawElementIterator = new RawElementIterator(currentElement);
		else
			currentElement.rawElementIterator.reset();
		return currentElement.rawElementIterator;
	}
	
	/**
	 * Return the attributes of the current element
	 * @param token the token map containing the names of the attributes
	 */
	Iterable<Enum> attributes(XmlToken token) {
		return attributes(token, null);
	}
	
	Iterable<Enum> attributes(XmlToken token, Enum kind) {
		// Both typed and raw attribute iterators set the shared inAttributes flag, so a running
		// attribute loop on this element blocks a new one.
		if(currentElement.inAttributes)
			throw new AssertionError();
		if(currentElement.attributeIterator == null)
			currentElement.attributeIterator = new AttributeIterator(currentElement, token, kind);
		else
			currentElement.attributeIterator.reset(token, kind);
		return currentElement.attributeIterator;
	}
	
	Iterable<String> rawAttributes() {
		if(currentElement.inAttributes)
			throw new AssertionError();
		if(currentElement.rawAttributeIterator == null)
			currentElement.rawAttributeIterator = new RawAttributeIterator(currentElement);
		else
			currentElement.rawAttributeIterator.reset();
		return currentElement.rawAttributeIterator;
	}
	
	/**
	 * Inside an attribute loop this returns the current attribute's value without moving the
	 * stream. Otherwise it consumes the element's content through its end tag.
	 */
	String getText() throws XlsxParseException {
		if(currentElement.inAttributes)
			return currentElement.attributeIterator.currentValue();
		else {
			readText(textBuffer);
			return textBuffer.toString();
		}
	}
	
	String getRawText() throws XlsxParseException {
		if(currentElement.inAttributes)
			return currentElement.rawAttributeIterator.currentValue();
		else {
			readText(textBuffer);
			return textBuffer.toString();
		}
	}
	
	/**
	 * Null gives an empty string. Each of & < > ' " becomes its entity once, since the input is
	 * scanned char by char. An existing &amp; in the text therefore turns into &amp;amp;.
	 */
	private String escape(String temp) {
		if(temp == null) return "";
		StringBuffer sb = new StringBuffer();
		/* replace < with &lt;, & with &amp; etc
		 */
		for(int i = 0; i < temp.length(); i++) {
			boolean done = false;
			// The inner loop stops at the first match, so each input character emits exactly one
			// entity or itself; for example, a<b becomes a&lt;b.
			for(int j = 0; j < escapes[1].length && !done; j++) {
				if(temp.charAt(i) == escapes[1][j].charAt(0)) {
					sb.append(escapes[0][j]);
					done = true;
				}
			}
			if(!done) sb.append(temp.charAt(i));
		}
		temp = sb.toString();
		return Escaper.escapeString(temp, true);
	}

	/**
	 * Copy the current element and everything it contains to an XML string
	 */
	String getElementText(Iterator<String> tok, HashMap rids) throws XlsxParseException {
		// Collects prefix-to-URI pairs as writeStartElement and writeAttributes meet them.
		HashMap<String, String> namespaceMap = new HashMap<String, String>();
		reader.getLocalName();
		reader.getNamespaceURI();
		reader.getPrefix();

		BiffString buffer = new BiffString();
		writeStartElement(buffer, namespaceMap, rids);
		// Depth counter for the copied subtree. It starts at 1 because the current element's start
		// tag is already written; for <a><b/>x</a> it goes 1, 2, 1, 0.
		int numStartTags = 1;
		try {
			while(reader.hasNext() && numStartTags > 0) {
				int next = reader.next();
				switch(next) {
					case XMLStreamConstants.START_ELEMENT: {
						numStartTags++;
						writeStartElement(buffer, namespaceMap, rids);
						break;
					}
					case XMLStreamConstants.CHARACTERS: {
						// Text is trimmed and whitespace-only text is dropped, so the copy does
						// not keep the source's spacing.
						String s = reader.getText().trim();
						if(!s.equals("")) {
							buffer.append(escape(s));
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT: {
						numStartTags--;
						String name2 = reader.getLocalName();
						String prefix2 = reader.getPrefix();
						if(prefix2 != null && prefix2.length() > 0)
							name2 = prefix2 + ":" + name2;
						buffer.append("</" + name2 + ">");
						// At 0 the current element's own end tag has been copied. Popping its
						// record keeps the ElementInfo chain in step with the stream, so an
						// enclosing iterator continues at the next sibling.
						if(numStartTags == 0) {
							popElement(XMLStreamConstants.END_ELEMENT);
							break;
						}
					}
				}
			}

			}
        catch (XMLStreamException ee)
        {
        	throw new XlsxParseException(ee);
        }

        return buffer.toString();
	}

	/**
	 * Writes the open tag of the reader's current start element. A prefixed element gets an xmlns
	 * declaration on every tag, followed by its attributes.
	 */
	void writeStartElement(BiffString buffer, HashMap<String, String> namespaceMap, HashMap<String, String> rids) {
		String uri = reader.getNamespaceURI();
		String thisPrefix = reader.getPrefix();
		if(thisPrefix != null && thisPrefix.length() == 0)
			thisPrefix = null;

		String thisElement = reader.getLocalName();

		if(thisPrefix != null)
			thisElement = thisPrefix +":" + thisElement;
		buffer.append("<" + thisElement);
		if(thisPrefix != null) {
			namespaceMap.put(thisPrefix, uri);
			buffer.append(" xmlns:" + thisPrefix + "=\"" + uri + "\"");
		}
		writeAttributes(buffer, namespaceMap, rids);
		buffer.append(">");
	}
	void writeAttributes(BiffString buffer, HashMap<String, String> namespaceMap, HashMap<String, String> rids) {
		// Tracks the prefixes already declared on this tag, starting with the element's own, so
		// each xmlns prefix is written at most once per tag.
		HashSet<String> declared = new HashSet<String>();
		String elementPrefix = reader.getPrefix();
		if(elementPrefix != null && elementPrefix.length() > 0)
			declared.add(elementPrefix);
		for(int i = 0, l = reader.getAttributeCount(); i < l; i++) {
			String prefix = reader.getAttributePrefix(i);
			if(prefix != null && prefix.length() == 0) prefix = null;
			String name = reader.getAttributeLocalName(i);
			String value = reader.getAttributeValue(i);
			if(prefix != null) {
				String uri = reader.getAttributeNamespace(i);
				namespaceMap.put(prefix, uri);
				if(declared.add(prefix))
					buffer.append(" xmlns:" + prefix + "=\"" + uri + "\"");
				name = prefix + ":" + name;
			}
			// The value of an attribute named r:id, in any letter case, is stored in rids with
			// itself as key.
			if(name.equalsIgnoreCase("r:id"))
				rids.put(value, value);
			buffer.append(" " + name + "=\"" + escape(value) + "\"");
		}
	}

	void readText(BiffString buffer) throws XlsxParseException {
		try {
			// The reader must be on the element's start tag, which is where an element iterator
			// leaves it. Character, CDATA, whitespace and entity text are collected, comments and
			// processing instructions are skipped, and a nested element fails.
			if(!currentElement.inAttributes) {
				if(reader.getEventType() != XMLStreamConstants.START_ELEMENT)
					throw new XMLStreamException("parser must be on START_ELEMENT to read next text", reader.getLocation());
				int eventType;
				buffer.clear();
				while((eventType = reader.next()) != XMLStreamConstants.END_ELEMENT) {
					switch(eventType) {
						case XMLStreamConstants.COMMENT:
						case XMLStreamConstants.PROCESSING_INSTRUCTION: {
							break;
						}
						case XMLStreamConstants.CHARACTERS:
						case XMLStreamConstants.CDATA:
						case XMLStreamConstants.SPACE:
						case XMLStreamConstants.ENTITY_REFERENCE: {
							buffer.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
							break;
						}
						case XMLStreamConstants.START_ELEMENT: {
							throw new XMLStreamException("element text content may not contain START_ELEMENT", reader.getLocation());
						}
						case XMLStreamConstants.END_DOCUMENT: {
							throw new XMLStreamException("unexpected end of document when reading element text content", reader.getLocation());
						}
						default: {
							throw new XMLStreamException("Unexpected event type " + eventType, reader.getLocation());
						}
					}
				}
				// The end tag is consumed here, so the record must be popped. Without this, later
				// siblings would appear one level too deep and the parent's iterator would skip
				// them.
				popElement(eventType);
			}
			else
				buffer.init(currentElement.attributeIterator.currentValue());
		}
		catch(final XMLStreamException e) {
			throw new XlsxParseException(e);
		}
	}
	
	/**
	 * Reads one event and returns the record for the depth it happened at. A start tag returns the
	 * parent's record before descending, an end tag returns the record being closed, and anything
	 * else returns the current record.
	 */
	private ElementInfo advance() throws XMLStreamException {
		final int eventType = reader.next();
		switch(eventType) {
			case XMLStreamConstants.START_ELEMENT:
				return pushElement(eventType);
			case XMLStreamConstants.END_ELEMENT:
				return popElement(eventType);
			default: {
				currentElement.eventType = eventType;
				return currentElement;
			}
		}
	}
	
	/**
	 * Records the start event on the parent, then descends to the child record.
	 */
	private ElementInfo pushElement(int eventType) {
		ElementInfo result = currentElement;
		currentElement.eventType = eventType;
		if(currentElement.child == null)
			currentElement.child = new ElementInfo(currentElement);
		currentElement = currentElement.child;
		// A reused child record was left closed by its previous pop; reopening it lets an
		// iteration over this child run.
		currentElement.open = true;
		return result;
	}
	
	private ElementInfo popElement(int eventType) {
		ElementInfo result = currentElement;
		// Clearing the open and loop flags before moving up is how this depth's iterators detect
		// the end of their element.
		currentElement.open = false;
		currentElement.eventType = eventType;
		currentElement.iterating = false;
		currentElement.inAttributes = false;
		currentElement = currentElement.parent;
		return result;
	}
}
