/*
 * Declares an empty public class with no fields or methods.
 */
package co.dalrizo.common.stub;

public class Placeholder {
}
