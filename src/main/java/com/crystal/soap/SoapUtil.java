/*
 * Declares a public class with no fields or methods, holding no state.
 */
package com.crystal.soap;

public class SoapUtil {
}
