/*
 * A class with no fields or methods, so it offers nothing to call.
 */
package m1project.utils;

public class ClientUtils {
}
