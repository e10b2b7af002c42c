/*
 * Supplies the item list of an autofilter column's combo box and maps between combo selections and
 * value indexes. Indexes 0 and 1 show labelOne, 2 shows labelTwo and 3 labelThree, then come one
 * entry per filter value, then labelFour and labelFive. The labels are loaded from resources when
 * a model is attached, and AutoFilterComboListener decodes selections using this same layout.
 */
package R;

import app.sheet.AnchoredRange;
import app.sheet.ControlHost;
import app.sheet.RecordBase;
import app.sheet.SheetResources;

import app.collation.BiffString;
import app.collation.ContextInstance;
import app.collation.CopyContext;
import app.collation.CopyTarget;
import app.collation.CopyUtil;
import app.collation.TextBuffer;

public class AutoFilterRecord extends RecordBase
{
   /**
    * Column the filter reads from. It starts as the form control anchor's first column, and
    * AutoFilterManager overwrites it when filters are rebuilt.
    */
   private int sourceCol;
   private BiffString labelOne;
   private BiffString labelTwo;
   private BiffString labelThree;
   private BiffString labelFour;
   private BiffString labelFive;
   /**
    * Shared buffer for value texts: each getItemText call for a value overwrites the text returned
    * by the previous one.
    */
   private final TextBuffer buffer = new TextBuffer();
   private AutoFilter autoFilter;

   protected int getSourceCol()
   {
      return sourceCol;
   }

   protected void setSourceCol(int col)
   {
      sourceCol = col;
   }

   protected AutoFilterRecord( AutoFilterRecord source, CopyContext copyContext )
   {
      super( source, copyContext );
   }

   public AutoFilterRecord( ControlHost.Model book )
   {
      super( book, (short)3 );
      autoFilter = null;
   }

   @Override
   protected void setModel( ControlHost.Model model )
   {
      super.setModel( model );
      if( model != null )
      {
         sourceCol = ((AnchoredRange)getModel().getFormControl()
            .getClientAnchorReadOnly()).getCol1();
         labelOne = resourceText( 1073741904 );
         labelTwo = resourceText( 1073741905 );
         labelThree = resourceText( 1073741906 );
         labelFour = resourceText( 1073741907 );
         labelFive = resourceText( 1073741908 );
      }
   }

   @Override
   public ContextInstance sharedNewInstance( CopyContext copyContext )
   {
      return new AutoFilterRecord( this, copyContext );
   }

   private BiffString resourceText( int labelResourceId )
   {
      return new BiffString( SheetResources.getResources(
         getModel().getGroup() ).getString( labelResourceId ) );
   }

   @Override
   public void sharedCopy( CopyTarget t, CopyContext copyContext )
   {
      // Labels are shared by reference with the source, and autoFilter is mapped to its copy in
      // the destination.
      AutoFilterRecord src = (AutoFilterRecord)t;
      sourceCol = src.sourceCol;
      labelOne = src.labelOne;
      labelTwo = src.labelTwo;
      labelThree = src.labelThree;
      labelFour = src.labelFour;
      labelFive = src.labelFive;
      super.sharedCopy( t, copyContext );
      autoFilter = (AutoFilter)CopyUtil.getDstCopy(
         src.autoFilter, copyContext );
   }

   protected void setAutoFilter( AutoFilter autoFilter )
   {
      this.autoFilter = autoFilter;
   }

   @Override
   protected BiffString getItemText( int index,
      boolean formatForEditing )
   {
      BiffString text;
      switch( index )
      {
         case 0 :
         case 1 :
            text = labelOne;
            break;
         case 2 :
            text = labelTwo;
            break;
         case 3 :
            text = labelThree;
            break;
         default :
            // Value entries run from index 4 to 3 + valueCount, and index i shows value i - 4.
            // Example: with 5 values, indexes 4–8 are values, 9 is labelFour and anything higher
            // is labelFive.
            int firstStandardItem = 3 + autoFilter.getValueCount();
            if( index <= firstStandardItem )
            {
                  autoFilter.getValue( index - 3 - 1 ).getFormattedText(
                     buffer, getModel().getGroup() );
               if( formatForEditing )
               {
                  // Line breaks are stripped only when the text is meant for editing.
                  buffer.removeCRLFs();
               }
               text = buffer;
               break;
            }
            if( index == firstStandardItem + 1 )
            {
               text = labelFour;
               break;
            }
            text = labelFive;
      }
      return text;
   }

   @Override
   protected int getHelpContextId()
   {
      return 87;
   }

   @Override
   protected int getDropDownLines()
   {
      return 20;
   }

   @Override
   protected int getItemCount()
   {
      // Without an attached filter only two entries are offered. Otherwise there are 3 fixed
      // entries plus the values, and two more (labelFour and labelFive) only when the filter has
      // blanks.
      if( autoFilter == null )
      {
         return 2;
      }
      int itemCount = 3 + autoFilter.getValueCount();
      if( autoFilter.hasBlanks() )
      {
         itemCount += 2;
      }
      return itemCount;
   }

   @Override
   protected int getSelectedIndex()
   {
      if( autoFilter == null )
      {
         return 0;
      }
      int selection = getModel().superGetSelection();
      // Non-positive selections are treated as entry 1.
      if( selection <= 0 )
      {
         selection = 1;
      }
      return selection;
   }

   protected int getItemIndex()
   {
      int index;
      int selection = getSelectedIndex();
      switch( selection )
      {
         case 0 :
         case 1 :
         case 2 :
         case 3 :
            index = -1;
            break;
         default :
            // Selections 0–3 are fixed entries and map to -1. From 4 on, the value index is
            // selection - 4, the inverse of the mapping in selectItem.
            index = selection - 3 - 1;
      }
      return index;
   }

   protected void selectItem( int index )
   {
      if( index == -1 )
      {
         setSelectedIndex( 3, false );
      }
      setSelectedIndex( 3 + index + 1, false );
   }

   /**
    * Entry 1 is the one the listener treats as clearing the column's criteria.
    */
   protected boolean isAllSelected()
   {
      return ( getSelectedIndex() == 1 );
   }
}
