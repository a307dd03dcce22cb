package cz.dorvezo.forms.data;

/**
 * A plist true element.
 */
public class TrueValue extends Value {
}
