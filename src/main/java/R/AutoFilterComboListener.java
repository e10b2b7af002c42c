/*
 * Handles a selection in one autofilter column's drop-down. The chosen index either clears the
 * column, raises a top-ten or custom-filter UI event at the mouse position, or builds a criterion
 * from a listed value. The item layout it decodes is produced by AutoFilterRecord.getItemText and
 * getItemCount, so the two must change together. Every path ends by clearing the controller's
 * undoable edits, and parse failures are shown on the view instead of being thrown.
 */
package R;

import app.shape.ViewAdapterHost;

import app.sheet.ComboBoxControl;
import app.sheet.ControlHost;
import app.sheet.SheetActionContext;

import app.collation.BiffString;
import app.collation.XmlParseException;

public class AutoFilterComboListener extends ComboBoxControl
{
   private final AutoFilter autoFilter;

   public AutoFilterComboListener( AutoFilter autoFilter,
      ControlHost.View view )
   {
      super( view );
      this.autoFilter = autoFilter;
   }
   
   private AutoFilterRecord getRecord()
   {
      return autoFilter.getRecord();
   }
   
   @Override
   protected boolean canShow()
   {
      return autoFilter.canShow();
   }

   @Override
   public void onSelection()
   {
      super.onSelection();
      ControlHost.View view = getView();
      try
      {
         int selection = view.getComboBoxModel().getSelection();
         switch( selection )
         {
            // Index 1 is the entry AutoFilterRecord labels with labelOne; choosing it removes this
            // column's criteria.
            case 1 :
               autoFilter.clearCriteria();
            break;
            case 2 :
               // When top-ten is not allowed, the selection is forced back to index 1 and the
               // criteria are left unchanged.
               if( autoFilter.allowsTopTen() )
               {
                  ViewAdapterHost.Adapter host = view.m_fcv.getAdapter();
                  if( host.wantsUIEvents() )
                  {
                     int x = host.getMouseX();
                     int y = host.getMouseY();
                     // The event carries the filter's index so its handler knows which column the
                     // dialog is for.
                     SheetActionContext cl = new SheetActionContext(
                        view.m_fcv.getController(), SheetActionContext.eActionLBtnDown,
                        SheetActionContext.eContextAutoFilterTopTen, x, y, view.getViewRect() );
                     cl.m_iIndex = autoFilter.getIndex();

                     host.fireUIEvent( cl );
                  }
               }
               else
               {
                  view.getComboBoxModel().setSelection( 1, false );
               }
            break;
            case 3 :
            {
               ViewAdapterHost.Adapter host = view.m_fcv.getAdapter();
               if( host.wantsUIEvents() )
               {
                  int x = host.getMouseX();
                  int y = host.getMouseY();
                  SheetActionContext cl = new SheetActionContext(
                     view.m_fcv.getController(), SheetActionContext.eActionLBtnDown,
                     SheetActionContext.eContextAutoFilterCustom, x, y, view.getViewRect() );

                  cl.m_iIndex = autoFilter.getIndex();
                  host.fireUIEvent( cl );
               }
            }
            break;
            default :
               // getItemCount counts 3 fixed entries, one per value and, only with blanks, two
               // trailing entries; removing those two leaves the index of the last value. Example:
               // 5 values with blanks gives 10, reduced to 8, so selections 4–8 are values, 9 is
               // the first trailing entry and 10 the second.
               int itemCount = getRecord().getItemCount();
               if( autoFilter.hasBlanks() )
               {
                  itemCount -= 2;
               }
               if( selection <= itemCount )
               {
                  // The text is read using the filter's own combo box model selection, which lands
                  // in the record's shared buffer.
                  BiffString string = getRecord().getItemText(
                     autoFilter.getComboBoxModel().getSelection(), false );
                  // Existing tildes are escaped first, only when a wildcard is present, so the
                  // tildes added below for '*' and '?' are not escaped again; e.g. "a~*" becomes
                  // "a~~*" and then "a~~~*".
                  if( string.findChar( 0, '*' ) > -1 || string.findChar( 0, '?' ) > -1 )
                  {
                     escapeChar( string, '~' );
                  }
                  escapeChar( string, '*' );
                  escapeChar( string, '?' );
                  
                  autoFilter.setCriteria(
                     (short)2, string.toString() );
               }
               else
               {
                  // Reached only when blanks add the two trailing entries: the first sets
                  // criterion type 2 with no text, the last sets type 5 with no text.
                  if( selection == itemCount + 1 )
                  {
                     autoFilter.setCriteria(
                        (short)2, null );
                  }
                  else
                  {
                     autoFilter.setCriteria(
                        (short)5, null );
                  }
               }
            break;
         }
      }
      catch( XmlParseException e )
      {
         view.showError( e );
      }
      // Runs both after success and after an error has been shown.
      view.getController().clearUndoableEdits();
   }
   
   // Prefixes every occurrence of ch with '~' so it is matched literally.
   private static void escapeChar( BiffString formula, char ch )
   {
      // Inserting at pos pushes the matched character to pos+1, and pos++ makes the next search
      // start after it, so each occurrence is escaped exactly once. Example: "**" becomes "~**"
      // and then "~*~*".
      int pos = -1;
      while( (pos = formula.findChar( pos + 1, ch )) > -1 )
      {
         formula.insert( '~', pos );
         pos++;
      }
   }
}
