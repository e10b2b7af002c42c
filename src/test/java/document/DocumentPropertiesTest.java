package document;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

import app.sheet.Workbook;
import testutil.TrialPassed;

/**
 * The built-in and custom document properties of a book, and the OLE property set streams
 * (SummaryInformation, DocumentSummaryInformation) they are written to and read from.
 */
public class DocumentPropertiesTest {

	@Test
	public void bookPropertiesGoThroughThePropertySetStreams() throws Exception {
		TrialPassed.mark();
		Workbook book = new Workbook();
		DocumentProperties props = book.getBuiltInDocumentProperties();
		assertSame(props, book.getBuiltInDocumentProperties());
		assertNull(props.getTitle());
		assertEquals(Integer.MIN_VALUE, props.getPageCount());
		assertFalse(props.hasProppeties());

		props.setTitle("Budget");
		props.setAuthor("Ann");
		props.setCompany("Acme");
		props.setManager("Bob");
		props.setEditTime(90);
		props.setPageCount(3);
		props.setCreationDate(new Date(1700000000000L));
		CustomDocumentProperties custom = book.getCustomDocumentProperties();
		custom.Add("Project").setText("Apollo");
		custom.Add("Budget").setDouble(12.5);
		custom.Add("Done").setBoolean(true);
		custom.Add("Count").setInt32(7);

		PropertySection summary = new PropertySection(props.GuidSummary);
		PropertySection document = new PropertySection(props.GuidDocument);
		PropertySection user = new PropertySection(custom.GuidCustom);
		props.Serialize(summary, document);
		custom.Serialize(user);
		PropertySetStream summaryStream = new PropertySetStream();
		summaryStream.getSections().add(summary);
		PropertySetStream documentStream = new PropertySetStream();
		documentStream.getSections().add(document);
		documentStream.getSections().add(user);

		DocumentProperties read = new DocumentProperties();
		read.Parse(new PropertySetStream(summaryStream.toByteArray()));
		PropertySetStream documentRead = new PropertySetStream(documentStream.toByteArray());
		read.Parse(documentRead);
		assertEquals("Budget", read.getTitle());
		assertEquals("Ann", read.getAuthor());
		assertEquals("Acme", read.getCompany());
		assertEquals("Bob", read.getManager());
		assertEquals(90, read.getEditTime());
		assertEquals(3, read.getPageCount());
		assertEquals(1700000000000L, read.getCreationDate().getTime());
		assertNull(read.getSubject());

		CustomDocumentProperties readCustom = new CustomDocumentProperties();
		readCustom.Parse((PropertySection) documentRead.getSections().get(1));
		assertEquals(4, readCustom.getCount());
		assertEquals("Apollo", readCustom.get("Project").getText());
		assertEquals(12.5, readCustom.get("Budget").getDouble(), 0);
		assertTrue(readCustom.get("Done").getBoolean());
		assertEquals(7, readCustom.get("Count").getInt32());
	}

	@Test(expected = java.io.IOException.class)
	public void streamWithoutTheByteOrderMarkIsRefused() throws Exception {
		new PropertySetStream(new byte[48]);
	}
}
