/*
 * Wraps an ObjectArray and refuses to add an object that is already there, so each member appears
 * once.
 */
package app.collation;

/**
 * The members of a lock group, each held once.
 */
public class MemberSet
{
	/**
	 * memberClass is the type every member has.
	 */
	public MemberSet (
			Class memberClass )
	{
		members = new ObjectArray( memberClass );
	}

	/**
	 * Adds member unless it is already in the set.
	 */
	public void add (
			Object member )
	{
		// find compares identity, so an equal but distinct object is still added.
		if (members.find( member ) < 0)
			members.add( member );
	}

	public void remove (
			Object member )
	{
		members.remove( member );
	}

	public int getSize ()
	{
		return members.getSize();
	}

	private final ObjectArray members;
}
