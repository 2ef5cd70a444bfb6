/*
 * Regex separators for command and parameter strings, and the marker of uncompressed barcode
 * payloads.
 */
package com.dortarix.staging.helper;

public class Constants {
    public static final String COMMAND_SEPARATOR = "[\u001D]";
    public static final String PARAMETER_SEPARATOR = "(?<!\\\\)~";

    public static final String RAW_DATA_PREFIX = "]RAW~";
}
