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

	public static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
	public static final String NS = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\""
		+ R.substring(0, R.length() - 1) + "\"";
	public static final String RELS = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";
	private static final String SHEET_REL = "<Relationship Id=\"rId90\" Type=\"" + R + "pivotTable\" Target=\"../pivotTables/pivotTable1.xml\"/>";

	private PivotParts() {
	}

	/**
	 * The parts of a table over one cache of four records (Region, Quarter, Sales from Sheet1!A1:C5),
	 * as { name, content } pairs: the cache definition, its relations, the records, the table given
	 * and its relations.
	 */
	public static String[][] parts(String tableDefinition) {
		return new String[][] {
			{ "xl/pivotCache/pivotCacheDefinition1.xml", "<pivotCacheDefinition " + NS + " r:id=\"rId1\" refreshedBy=\"Ann\" "
				+ "refreshedDate=\"45300.5\" createdVersion=\"3\" refreshedVersion=\"3\" recordCount=\"4\"><cacheSource type=\"worksheet\">"
				+ "<worksheetSource ref=\"A1:C5\" sheet=\"Sheet1\"/></cacheSource><cacheFields count=\"3\"><cacheField name=\"Region\" numFmtId=\"0\">"
				+ "<sharedItems count=\"3\"><s v=\"East\"/><s v=\"West\"/><s v=\"North\"/></sharedItems></cacheField>"
				+ "<cacheField name=\"Quarter\" numFmtId=\"0\"><sharedItems count=\"2\"><s v=\"Q1\"/><s v=\"Q2\"/></sharedItems></cacheField>"
				+ "<cacheField name=\"Sales\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\" containsString=\"0\" containsNumber=\"1\" "
				+ "minValue=\"7\" maxValue=\"30\"/></cacheField></cacheFields></pivotCacheDefinition>" },
			{ "xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels", RELS + "<Relationship Id=\"rId1\" Type=\"" + R
				+ "pivotCacheRecords\" Target=\"pivotCacheRecords1.xml\"/></Relationships>" },
			{ "xl/pivotCache/pivotCacheRecords1.xml", "<pivotCacheRecords " + NS + " count=\"4\"><r><x v=\"0\"/><x v=\"0\"/><n v=\"10\"/></r>"
				+ "<r><x v=\"1\"/><x v=\"1\"/><n v=\"20\"/></r><r><x v=\"0\"/><x v=\"1\"/><n v=\"30\"/></r>"
				+ "<r><x v=\"2\"/><x v=\"0\"/><n v=\"7\"/></r></pivotCacheRecords>" },
			{ "xl/pivotTables/pivotTable1.xml", tableDefinition },
			{ "xl/pivotTables/_rels/pivotTable1.xml.rels", RELS + "<Relationship Id=\"rId1\" Type=\"" + R
				+ "pivotCacheDefinition\" Target=\"../pivotCache/pivotCacheDefinition1.xml\"/></Relationships>" } };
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
