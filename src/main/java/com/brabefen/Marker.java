/*
 * Declares Marker, an interface with no methods or constants.
 */
package com.brabefen;

public interface Marker {}
