/*
 * Defines the contract each download source implements: matches tells whether a link belongs to
 * it, getFileName names the result, and download writes the link's content to targetFile.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

public abstract class Downloader {

    public abstract boolean matches(String link);

    public abstract String getFileName(String link, Context context);

    public abstract void download(String link, File targetFile, Command.ProgressCallback callback, Context context) throws IOException, CommandException;
}
