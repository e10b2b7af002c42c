/*
 * Three encryption choices for saving; AUTO decides from the book's existing state instead of
 * naming one.
 */
package app.sheet;

/**
 * How a password protected book is encrypted when it is saved. AUTO keeps the encryption the
 * book was read with, and uses strong (RC4) encryption for a book that had none.
 */
public enum EncryptionMode
{
	AUTO,
	// the weak XOR obfuscation of older files
	XOR,
	// RC4 encryption
	RC4
}
