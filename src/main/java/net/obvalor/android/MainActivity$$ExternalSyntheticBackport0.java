/*
 * Declares an empty final class with no fields or methods.
 */
package net.obvalor.android;

public final class MainActivity$$ExternalSyntheticBackport0 {}
