package cz.dorvezo.forms.data;

/**
 * A plist false element.
 */
public class FalseValue extends Value {
}
