/*
 * Wraps an EventListener and adds the wrapper, not the wrapped listener, to an EventSource's
 * listener list while the add flag is set. setSource moves that registration between sources, and
 * register and unregister toggle it. copy takes source and state from another instance through a
 * CopyContext, leaving listener lists untouched during undo. newInstance always throws, so
 * instances come only from the constructors.
 */
package app.collation;

import java.util.EventListener;

public class SourceListener extends ApiBase implements CopyableResource {

 /*virtual*/ public final ContextInstance newInstance( CopyContext context )
 {
  throw new UnsupportedOperationException();
 }

 public /*virtual*/ void copy( CopyTarget from, CopyContext context )
 {
  SourceListener src = (SourceListener) from;
  super.copy( from, context );
  EventSource srcCopy = (EventSource) CopyUtil.getDstCopy( src.source, context );
  // Acts only when the mapped source or the flag differs. It detaches from the old source, takes
  // the new values, then attaches.
  if( (srcCopy != source) || (add != src.add) ){
   if( add && !context.isUndo() ) add();
   source = srcCopy;
   add = src.add;
   if( add && !context.isUndo() ) attachToSource();
  } //if
 } // copy

 public /*virtual*/ void clear()
 {
  setSource( null );
 } // clear

 public /*virtual*/ void dispose()
 {
  unregister();
 } // dispose

 public EventListener getListener()
 {
  return copy;
 } // getListener

 /**
  * Starts in the registered state, so a later setSource attaches at once.
  */
 public SourceListener( EventListener copy )
 {
  add = true;
  this.copy = copy;
 } // SourceListener

 public SourceListener( EventListener copy, EventSource listenerList )
 {
  this( copy );
  setSource( listenerList );
 } // SourceListener

 private void attachToSource()
 {
  if( source != null ) source.getListenerList().add( this );
 } // attachToSource

 // detaches this listener from the current source
 private void add()
 {
  if( source != null ) source.getListenerList().remove( this );
 } // add

 /**
  * Attaches only if not already attached, which avoids adding the wrapper twice.
  */
 public void register()
 {
  if( !add ) attachToSource();
  add = true;
 } // register

 public void unregister()
 {
  if( add ) add();
  add = false;
 } // unregister

 /**
  * Passing the current source does nothing. Otherwise the wrapper is detached from the old source
  * and, while registered, attached to the new one.
  */
 public void setSource( EventSource listenerList )
 {
  if( source != listenerList ){
   if( add ) add();
   source = listenerList;
   if( add ) attachToSource(); 
  } //if
 } // setSource

 public EventSource getSource()
 {
  return source;
 } // getSource

 public boolean hasSource()
 {
  return source != null;
 } // hasSource

 private final EventListener copy;
 private EventSource source;
 private boolean add;
} // class SourceListener
