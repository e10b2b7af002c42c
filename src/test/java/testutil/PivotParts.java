package testutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Adds pivot parts to an .xlsx package the writer wrote, as a spreadsheet application writes them:
 * the cache (cacheId 5) on the workbook and the table on the first sheet.
 */
public final class PivotParts {

	private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
	private static final String RELS = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";
	private static final String SHEET_REL = "<Relationship Id=\"rId90\" Type=\"" + R + "pivotTable\" Target=\"../pivotTables/pivotTable1.xml\"/>";

	private PivotParts() {
	}

	/** The package with the parts given as { name, content } pairs added and tied in. */
	public static byte[] withPivotParts(byte[] xlsx, String[][] parts) throws Exception {
		ByteArrayOutputStream patched = new ByteArrayOutputStream();
		boolean sheetRels = false;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx)); ZipOutputStream out = new ZipOutputStream(patched)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				String part = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				if (e.getName().equals("xl/workbook.xml"))
					part = part.replace("</sheets>", "</sheets><pivotCaches><pivotCache cacheId=\"5\" r:id=\"rId90\"/></pivotCaches>");
				else if (e.getName().equals("xl/_rels/workbook.xml.rels"))
					part = part.replace("</Relationships>", "<Relationship Id=\"rId90\" Type=\"" + R
						+ "pivotCacheDefinition\" Target=\"pivotCache/pivotCacheDefinition1.xml\"/></Relationships>");
				else if (e.getName().equals("xl/worksheets/_rels/sheet1.xml.rels")) {
					part = part.replace("</Relationships>", SHEET_REL + "</Relationships>");
					sheetRels = true;
				}
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(part.getBytes(StandardCharsets.UTF_8));
			}
			if (!sheetRels) {
				out.putNextEntry(new ZipEntry("xl/worksheets/_rels/sheet1.xml.rels"));
				out.write((RELS + SHEET_REL + "</Relationships>").getBytes(StandardCharsets.UTF_8));
			}
			for (String[] p : parts) {
				out.putNextEntry(new ZipEntry(p[0]));
				out.write(p[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return patched.toByteArray();
	}
}
