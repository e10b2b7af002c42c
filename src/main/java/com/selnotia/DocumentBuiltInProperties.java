/*
 * Declares get/set pairs for the standard workbook properties: text as String, dates as
 * java.util.Date, and counts and edit time as int. Each setter pairs with the getter of the same
 * name. The names match the BuiltInProperty constants of the document package, which carry the
 * property IDs of the two OLE property sets.
 */
package com.selnotia;

import java.util.Date;

/**
 * The built-in document properties of a workbook: title, author, dates, counts and the like.
 * A count that is not set reads as Integer.MIN_VALUE.
 */
public interface DocumentBuiltInProperties {
	public String getApplicationName();

	public void setApplicationName(String value);

	public String getAuthor();

	public void setAuthor(String value);

	/**
	 * Counts are plain ints, so a caller must compare against Integer.MIN_VALUE rather than 0 to
	 * tell an unset count from a count of zero.
	 */
	public int getByteCount();

	public void setByteCount(int value);

	public String getCategory();

	public void setCategory(String value);

	public int getCharCount();

	public void setCharCount(int value);

	public String getComments();

	public void setComments(String value);

	public String getCompany();

	public void setCompany(String value);

	public Date getCreationDate();

	public void setCreationDate(Date value);

	public int getEditTime();

	public void setEditTime(int value);

	public int getHiddenCount();

	public void setHiddenCount(int value);

	public String getKeywords();

	public void setKeywords(String value);

	public String getLastAuthor();

	public void setLastAuthor(String value);

	public Date getLastPrinted();

	public void setLastPrinted(Date value);

	public Date getLastSaveDate();

	public void setLastSaveDate(Date value);

	public int getLineCount();

	public void setLineCount(int value);

	public String getManager();

	public void setManager(String value);

	public int getMultimediaClipCount();

	public void setMultimediaClipCount(int value);

	public int getPageCount();

	public void setPageCount(int value);

	public int getParagraphCount();

	public void setParagraphCount(int value);

	public String getPresentationTarget();

	public void setPresentationTarget(String value);

	public int getSlideCount();

	public void setSlideCount(int value);

	public String getSubject();

	public void setSubject(String value);

	public String getTemplate();

	public void setTemplate(String value);

	public String getTitle();

	public void setTitle(String value);

	public int getWordCount();

	public void setWordCount(int value);
}
