/*
 * Declares what a printable sheet offers: printing pages through a print session, counting its
 * pages, and exposing its print settings and sheet.
 */
package app.sheet;

import app.model.PrintInfo;
import app.printing.PrintSession;

/**
 * A sheet that can be printed.
 */
public interface PrintableSheet
{
	int print(PrintSession pj, int nTo, int nFrom);

	public void calculatePageCount(PrintSession pj);

	public int getPageCount();

	public boolean isChartSheet();

	public PrintInfo getPrintInfo();

	public NamedSheet getSheet();
}
