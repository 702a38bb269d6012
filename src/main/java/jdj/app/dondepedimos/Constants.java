/*
 * Declares an empty public class with no fields or methods.
 */
package jdj.app.dondepedimos;

public class Constants {
}
