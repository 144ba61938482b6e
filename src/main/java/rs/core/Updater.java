/*
 * Declares an empty Updater class with no fields or methods.
 */
package rs.core;

public class Updater {
}
