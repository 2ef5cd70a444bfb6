/*
 * Declares an empty final class with no members or behavior.
 */
package com.dortarix.staging.helper;

public final class Placeholder$$ExternalSyntheticBackport5 {}
