/*
 * Carries the caller's settings into a read and carries results back out. The setters chain by
 * returning this. requestPassword tries the open password first, then whatever a subclass's
 * getPassword returns, and records in passwordUsed the first one the Password check accepts.
 * getEncryptionProperties and getPassword only forward to overridable hooks that return null here,
 * so the base class supplies neither a password nor properties.
 */
package app.sheet;

import java.util.Properties;

import app.collation.RecoverableFileHandler;

/**
 * The settings of one read: the code page of text input, the open password, the handler that
 * decides whether reading goes on after damage, and the way a password is asked for when the
 * file is encrypted. Subclasses (FileOpenOptions.createSession) supply the password callback and
 * the properties. The reader leaves in it the password that opened the file and the damage it
 * went on after.
 */
public class ReadOptions
{
	/**
	 * A password check of an encrypted file. checkPassword throws for a wrong password;
	 * submitPassword keeps the password that passed.
	 */
	public abstract static class Password
	{
		private String password;

		/**
		 * Throws PasswordException unless pw opens the file.
		 */
		abstract void checkPassword(String pw) throws PasswordException;

		/**
		 * Checks pw and keeps it when it passes.
		 */
		public void submitPassword(String pw) throws PasswordException
		{
			// Null is refused before checkPassword, so implementations never see it.
			if (pw == null)
				throw new PasswordException();
			checkPassword(pw);
			// The password is kept only after checkPassword returns; a thrown PasswordException
			// leaves the earlier password in place.
			password = pw;
		}

		/**
		 * The password that passed, or null.
		 */
		public String getPassword()
		{
			return password;
		}
	}

	private int codePage;
	private String openPassword;
	private RecoverableFileHandler recoverableHandler;
	private Exception recoveredException;
	private String passwordUsed;

	public ReadOptions()
	{
	}

	/**
	 * Sets the code page of text input; 0 for the default. Returns this for chaining.
	 */
	public ReadOptions setCodePage(int codePage)
	{
		this.codePage = codePage;
		return this;
	}

	public int getCodePage()
	{
		return codePage;
	}

	public ReadOptions setOpenPassword(String password)
	{
		this.openPassword = password;
		return this;
	}

	public String getOpenPassword()
	{
		return openPassword;
	}

	public ReadOptions setRecoverableFileException(RecoverableFileHandler handler)
	{
		this.recoverableHandler = handler;
		return this;
	}

	/**
	 * The first damage reading went on after, or null.
	 */
	public Exception getRecoverableFileException()
	{
		return recoveredException;
	}

	/**
	 * The password that opened the file when one was asked for, or null.
	 */
	public String getPasswordUsed()
	{
		return passwordUsed;
	}

	/**
	 * The properties of an encryption the read could not open, as the caller supplies them;
	 * null when there are none.
	 */
	public Properties getEncryptionProperties()
	{
		return getProperties();
	}

	/**
	 * The password the caller supplies when asked; the base has none.
	 */
	String getPassword()
	{
		return null;
	}

	/**
	 * Properties of the read, such as the encryption settings found; the base has none.
	 */
	protected Properties getProperties()
	{
		return null;
	}

	/**
	 * Asks for the password of an encrypted file. The open password is tried first, then the one
	 * the caller supplies. When neither passes, password keeps no password. The prompt names
	 * what is opened and may be empty.
	 */
	public void requestPassword(String prompt, Password password)
	{
		// The order matters: when both passwords are set and both are correct, the caller's open
		// password is the one kept.
		String[] candidates = { openPassword, getPassword() };
		for (int i = 0; i < candidates.length; i++)
		{
			// A missing candidate is skipped rather than submitted, since submitPassword would
			// refuse it.
			if (candidates[i] == null)
				continue;
			try
			{
				password.submitPassword(candidates[i]);
				// passwordUsed changes only on success; when every candidate fails, it keeps what
				// it held and the method returns normally.
				passwordUsed = candidates[i];
				return;
			}
			catch (PasswordException e)
			{
				// try the next one
			}
		}
	}
}
