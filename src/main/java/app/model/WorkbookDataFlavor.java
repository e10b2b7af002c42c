package app.model;

/**
 * Data flavor described by a representation class and a presentation name.
 */

public class WorkbookDataFlavor
{
   private String  presentationName;   //  The presentation name

   private Class  representationClass;  //  The representation class

	public WorkbookDataFlavor()
	{
      this(null);
   }

	public WorkbookDataFlavor(Class cls)
	{
		this(cls, "Workbook");
   }

	public WorkbookDataFlavor(Class cls, String prs_name)
	{
      representationClass = cls;
      presentationName = prs_name;
   }

	public static final WorkbookDataFlavor eStringFlavor = new WorkbookDataFlavor(String.class, "String");

	public static final WorkbookDataFlavor eImageFlavor = new WorkbookDataFlavor(java.awt.Image.class, "Image");

  public Class getRepresentationClass() { return representationClass; }

  public String getPresentation() { return presentationName; }
}
