/*
 * Counts how deeply begin/end pairs nest; end asserts that a matching begin came first.
 */
package app.collation;

public class NestingCounter {
	private int		nestingDepth;
	
	public NestingCounter () {
		this.nestingDepth = 0;
	}
	
	public void begin () {
		nestingDepth++;
	}
	
	public void end () {
		assert (nestingDepth > 0);
		nestingDepth--;
	}
}
