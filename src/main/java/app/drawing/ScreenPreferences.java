/*
 * Keeps the screen resolution for one engine context, starting at 96 on both axes. getPreferences
 * fetches the instance from the ContextLocal, whose initialValue creates one for an engine
 * context. hasBeenSet stays false until setScreenResolution runs.
 */
package app.drawing;

import app.collation.ContextLocal;
import app.collation.ContextObject;
import app.collation.EngineContext;

/**
 * Holds the screen's preferences.  Right now is to store the DPI of the screen
 *
 */

public class ScreenPreferences extends ContextObject
{
	private int m_resolutionX;
	private int m_resolutionY = 96; // default resolution is 96
	private boolean m_resolutionSet = false;

	private ScreenPreferences(EngineContext ec)
	{
		super(ec);
		m_resolutionX = 96;
		m_resolutionSet = false;
	}

	public int getScreenResolutionX()
	{
		return m_resolutionX;
	}

	public int getScreenResolutionY()
	{
		return m_resolutionY;
	}

	public void setScreenResolution(int x, int y)
	{
		m_resolutionX = x;
		m_resolutionY = y;
		// The flag records an explicit call even when the values passed equal the defaults.
		m_resolutionSet = true;
	}

	public boolean hasBeenSet()
	{
		return m_resolutionSet;
	}

	public static ScreenPreferences getPreferences(EngineContext ec)
	{
		return (ScreenPreferences)s_instance.get(ec);
	}

	/**
	 * initialValue builds the per-context instance, and the private constructor is reached only
	 * from here.
	 */
	private static ContextLocal s_instance = new ContextLocal()
	{
		@Override
		protected Object initialValue(EngineContext ec)
		{
			return new ScreenPreferences(ec);
		}
	};

	public class API extends ContextObject.API
	{

	}
}
