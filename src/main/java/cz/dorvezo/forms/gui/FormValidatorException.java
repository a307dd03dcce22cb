/*
 * A checked exception with no message, cause or fields of its own.
 */
package cz.dorvezo.forms.gui;

/**
 * Thrown when a form value does not validate.
 */
public class FormValidatorException extends Exception {
	private static final long serialVersionUID = 1L;
}
