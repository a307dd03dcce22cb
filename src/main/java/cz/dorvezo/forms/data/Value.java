package cz.dorvezo.forms.data;

/**
 * Base of every value read from a plist.
 */
public abstract class Value {
}
