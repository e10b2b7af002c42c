/*
 * Keeps a list of Name entries, each pairing a string with a LocalizedName token built from the
 * scope's CharTable, and tells registered NameListener objects about additions and removals.
 * insertName validates a candidate (it must not be blank and its token must not already be
 * present), optionally retrying with a numeric suffix, then stores and broadcasts it. Copying runs
 * through sharedNewInstance and sharedCopy with a CopyContext. The scope's copy constructor maps
 * its name list to the copy, and each Name rebuilds its token and, outside undo, renames itself to
 * avoid case-insensitive clashes.
 */
package app.collation;

import java.util.EventListener;
import java.util.EventObject;

public class NameScope extends AbstractFilterRecord implements EventSource {

 /*virtual*/ protected ContextInstance sharedNewInstance( CopyContext context )
 {
  return new NameScope( this, context );
 }

 /*virtual*/ protected void sharedCopy( CopyTarget from, CopyContext context )
 {
  NameScope src = (NameScope) from;
  names.copy( src.names, context );
  listeners.copy( src.listeners, context );
  super.sharedCopy( from, context );
 } // sharedCopy

 private LocalizedName newToken( String value )
 {
  return new LocalizedName( stringTable, value );
 } // newToken

 /**
  * Aliases go first. Listeners are notified while the name is still set, and only then is it
  * cleared, which also nulls its token.
  */
 public void remove( Name name )
 {
  name.removeAliases();
  names.remove( name );
  listeners.fireRemoved( name );
  name.setName( null );
 } // remove

 /**
  * Suffixes are always built from the unchanged original, since setName runs only on success. If
  * "Total" exists, it tries "Total_1", then "Total_2". Any InvalidNameException other than a
  * duplicate escapes immediately.
  */
 private void insertName( Name name, boolean autoIncrementName, boolean broadcast )
  throws InvalidNameException
 {
  int nameSuffix = 0;
  String newName = name.get();
  for( ; ; )
  {
   try
   {
    validate( newName );
    name.setName( newName );
    break;
   }
   catch( DuplicateNameException exception )
   {
    if( autoIncrementName )
    {
     nameSuffix++;
     newName = name.get() + "_" + nameSuffix;
    }
    else throw exception;
   }
  } // for
  names.add( name );
  if( broadcast ) listeners.fireAdded( name );
 } // insertName

 /**
  * Linear scan that returns the first entry whose token equals the argument, or null.
  */
 public Name find( LocalizedName str )
 {
  for( java.util.Iterator item = names.iterator(); item.hasNext(); )
  {
   Name name = (Name) item.next();
   if( name.getStringToken().equals( str ) ) return name;
  }
  return null;
 } // find

 /**
  * Builds the token against this scope's table so it compares like the stored tokens.
  */
 public Name find( String value )
 {
  return find( newToken( value ) );
 } // find

 public void validate( String value )
  throws InvalidNameException
 {
  if( StringUtil.isNullOrEmpty( value, true ) )
   throw new InvalidNameException();
  if( find( value ) != null )
   throw new DuplicateNameException();
 } // validate

 public java.util.Iterator iterator()
 {
  return names.iterator();
 } // iterator

 /*virtual*/ public EventListenerList getListenerList()
 {
  return listeners;
 } // getListenerList

 /**
  * Each Event carries its own notify, which picks the matching callback, so one list can dispatch
  * all three kinds.
  */
 public interface NameListener
  extends EventListener
 {
  public static abstract class Event
   extends EventObject
  {
   public abstract void notify( NameListener listener );
   public Event( Object source )
   {
    super( source );
   }
  } // class Event 

  public void onNameAdded( Event event, Object object );

  public void onNameRemoved( Event event, Object object );

  public void onNameChanged( Event event, Object object );
 
 } // interface NameListener

 public class Name
  extends CopyableNode
 {
  /*virtual*/ protected ContextInstance sharedNewInstance( CopyContext context )
  {
   // Built through the destination scope, so the copy's enclosing instance is the copied scope
   // rather than this one.
   return ((NameScope) NameScope.this.getDstCopy( context )).new Name( this, context );
  }

  /*virtual*/ protected void sharedCopy( CopyTarget from, CopyContext context )
  {
   Name src = (Name) from;
   name = src.name;
   // The source token is reused only when the name kept its value and both scopes share a string
   // table; otherwise the token is rebuilt.
   if( !context.isUndo() ) ensureUniqueName();
   if( (name == src.name) 
      && (stringTable == src.getNameSpace().stringTable) )
   {
    nameToken = src.nameToken;
   }
   else
   {
    nameToken = new LocalizedName( stringTable, name );
   }
   super.sharedCopy( from, context );
   aliases.shallowCopy( src.aliases, context );
  } // sharedCopy

  /**
   * Compares case-insensitively with every other name in the enclosing scope and repeats until no
   * clash remains. The suffix is appended to the current name, so "A" becomes "A_1" and, if that
   * also clashes, "A_1_2".
   */
  private void ensureUniqueName()
  {
   boolean clash;
   int nameSuffix = 0;
   do
   {
    clash = false;
    for( java.util.Iterator item = NameScope.this.iterator(); item.hasNext(); )
    {
     Name name = (Name) item.next();
     if( name == this ) continue;
     clash = name.get().equalsIgnoreCase( get() );
     if( clash ) break;
    } // for
    if( clash )
    {
     nameSuffix++;
     setName( get() + "_" + nameSuffix );
    }
   } while( clash );
  } // ensureUniqueName

  public int compare( CopyTarget from )
  {
   // alphabetical, ignoring case
   Name other = (Name) from;
   return get().compareToIgnoreCase( other.get() );
  } // compare

  public String get()
  {
   return name;
  } // get

  public LocalizedName getStringToken()
  {
   return nameToken;
  } // getStringToken

  /**
   * Records the prior value, which toString shows, and keeps the token in step with the name.
   */
  protected void setName( String name )
  {
   previousName = this.name;
   this.name = name;
   if( name != null )
		nameToken = new LocalizedName( stringTable, this.name );
	else
		nameToken = null;
  } // setName

  public NameScope getNameSpace()
  {
   return NameScope.this;
  } // getNameSpace

  public void remove()
  {
   getNameSpace().remove( this );
  } // remove

  /**
   * Walks from the end so removing entries never shifts an index still to be visited.
   */
  private void removeAliases()
  {
   for( int index = aliases.getSize(); --index >= 0; )
   {
    Alias alias = (Alias) aliases.getObject( index );
    alias.remove();
    aliases.remove( alias );
   }
  } // removeAliases

  public java.util.Iterator iterator()
  {
   return aliases.iterator();
  } // iterator

  /*virtual*/ public String toString()
  {
   StringBuffer buffer = new StringBuffer();
   buffer.append( name != null ? name : "<null>" );
   buffer.append( "  previous:" );
   buffer.append( previousName );
   buffer.append( "  alias count:" );
   buffer.append( aliases.getSize() );
   return buffer.toString();
  } // toString

  /**
   * Fields are filled afterwards by sharedCopy.
   */
  protected Name( Name src, CopyContext context )
  {
   super( src, context );
  }

  private String previousName;
  private String name;
  private LocalizedName nameToken;
  private ObjectList aliases = new ObjectList( Alias.class );
 
 } // class Name

 public class Alias
  extends Name
 {
  /*virtual*/ protected ContextInstance sharedNewInstance( CopyContext context )
  {
   return ((NameScope) NameScope.this.getDstCopy( context )).new Alias( this, context );
  }

  protected Alias( Alias src, CopyContext context )
  {
   super( src, context );
   // Resolves the original to its counterpart within the same copy context.
   original = (Name) CopyUtil.getDstCopy( src.original, context );
  }
  
  private final Name original;

 } // class Alias

 private class ListenerList
  extends EventListenerList
 {
  /*virtual*/ protected void notifyListener( EventListener listener, EventObject event )
   throws IllegalStateException
  {
   ((NameListener.Event) event).notify( (NameListener) listener );
  } // notifyListener

  /**
   * The three Event objects are created once and reused. currentName, set just before notifyAll,
   * is what each callback receives as its object argument. An IllegalStateException raised during
   * dispatch is swallowed.
   */
  private void fireAdded( Name name )
  {
   currentName = name;
   try
   {
    notifyAll( addedEvent );
   }
   catch( IllegalStateException exception )
   {
    // ignored
   }
  } // fireAdded

  private void fireRemoved( Name name )
  {
   currentName = name;
   try
   {
    notifyAll( removedEvent );
   }
   catch( IllegalStateException exception )
   {
    // ignored
   }
  } // fireRemoved

  private void fireChanged( Name name )
  {
   currentName = name;
   try
   {
    notifyAll( changedEvent );
   }
   catch( IllegalStateException exception )
   {
    // ignored
   }
  } // fireChanged

  public ListenerList()
  {
   super( NameListener.class );
  }

  private Name currentName;
  private final NameListener.Event addedEvent
   = new NameListener.Event( this ){
      public void notify( NameListener listener ){
       listener.onNameAdded( this, currentName );
      } //notify
     };
  private final NameListener.Event removedEvent
   = new NameListener.Event( this ){
      public void notify( NameListener listener ){
       listener.onNameRemoved( this, currentName );
      } //notify
     };
  private final NameListener.Event changedEvent
   = new NameListener.Event( this ){
      public void notify( NameListener listener ){
       listener.onNameChanged( this, currentName );
      } //notify
     };
 } // ListenerList

 protected NameScope( NameScope src, CopyContext context )
 {
  super( src, context );
  // Registers the new list as the source list's copy before anything else is copied.
  src.names.setDstCopy( names, context );
  // Without an engine context the string table is shared; otherwise it comes from the copied
  // context's weight table.
  if( src.engineContext == null ){
   engineContext = null;
   stringTable = src.stringTable;
  }
  else{
   engineContext = (EngineContext) src.engineContext.getDstCopy( context );
   stringTable = engineContext.getWeightTable();
  }
 } // <init>

 private final CharTable stringTable;
 private final ObjectArray names = new ObjectArray( NameScope.Name.class );
 private final ListenerList listeners = new ListenerList();
 private final EngineContext engineContext;

} // class NameScope
