package app.printing;

import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * One print job shared by the sheets printed in it: the printer job the caller hands in and
 * its request attributes.
 */
public class PrintSession
{
	private final PrinterJob printerJob;
	private final PrintRequestAttributeSet attributes;

	public PrintSession(PrinterJob printerJob, PrintRequestAttributeSet attributes)
	{
		this.printerJob = printerJob;
		this.attributes = attributes;
	}

	public PrinterJob getPrinterJob()
	{
		return printerJob;
	}

	public PrintRequestAttributeSet getAttributes()
	{
		return attributes;
	}
}
