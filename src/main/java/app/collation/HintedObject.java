/*
 * Stores an integer copy hint that the copy constructor carries over from its source. matches
 * accepts only a non-null context whose hint equals it, and setCopyHint returns the hint it
 * replaced.
 */
package app.collation;

public class HintedObject extends AbstractFilterRecord implements CopyHinted {
 public HintedObject()
 {
 } // HintedObject

 protected HintedObject( HintedObject src, CopyContext context )
 {
  super( src, context );
  copyHint = src.copyHint;
 }

 public int getCopyHint()
 {
  return copyHint;
 } // getCopyHint

 public int setCopyHint( int value )
 {
  int oldHint = copyHint;
  copyHint = value;
  return oldHint;
 } // setCopyHint

 @Override
 protected final boolean matches( CopyContext context )
 {
  return (context != null) && context.getHint() == copyHint;
 } // matches

 private int copyHint;
}
