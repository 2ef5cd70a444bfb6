/*
 * Sends local files to a URL as a multipart form request built from the command parameters. The
 * method parameter chooses what is sent: one file, the files directly in a folder, or a whole
 * folder tree. These go either as separate parts or packed into a single temporary ZIP in the
 * cache dir. collectFiles gathers the files, addFilesToBody or addZipFileToBody turn them into
 * parts, and getMediaType supplies each part's content type. The form fields root, count and
 * zipped describe the upload, headers come from http_headers, and any temporary ZIP is deleted
 * once the request finishes.
 */
package com.dortarix.staging.data.command.subcommand;

import android.webkit.MimeTypeMap;

import com.dortarix.staging.BuildConfig;
import com.dortarix.staging.R;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.Placeholder;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

public class UploadCommand extends Command {
    /**
     * Log tag for the cleanup messages written after the request.
     */
    private final String TAG = UploadCommand.class.getSimpleName();
    
    /**
     * Creates UploadCommand object
     *
     * @param builder Builder from which to create object
     */
    public UploadCommand(Builder builder) {
        super(builder);
        
    }
    
    @Override
    public void execute(ParameterCollection parameterCollection, int index, ProgressCallback progressCallback) throws CommandException {
        publishProgress(progressCallback, -1, "Uploading data...", "");
        
        OkHttpClient client = Helper.createHttpClient(context);
        Request.Builder requestBuilder = new Request.Builder().url(parameterCollection.getString("url"));
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        
        // numUploads becomes the count form field: the number of file parts for the plain methods,
        // 1 for the zip methods. isZip becomes the zipped field.
        ArrayList<File> toUpload;
        int numUploads = 0;
        boolean isZip = false;
        ArrayList<File> zipsToRemove = new ArrayList<>();
        File root = new File(parameterCollection.getString("path"));
        
        try {
            // Each case first checks that path is the expected kind (file or folder) and throws
            // otherwise, before any part or temporary file is created.
            switch (parameterCollection.getString("method")) {
                case "single":
                    if (root.isFile()) {
                        // With a file as root, collectFiles returns just that file, so this case
                        // yields one part.
                        toUpload = collectFiles(root, false);
                        addFilesToBody(bodyBuilder, toUpload, root);
                        numUploads = toUpload.size();
                    } else {
                        throw new CommandException("Path does not point to a file with method \"single\"");
                    }
                    break;
                case "folder":
                    if (root.isDirectory()) {
                        // Non-recursive: only regular files directly inside root are sent and
                        // subfolders are skipped. An empty folder gives zero file parts and count
                        // 0.
                        toUpload = collectFiles(root, false);
                        addFilesToBody(bodyBuilder, toUpload, root);
                        numUploads = toUpload.size();
                    } else {
                        throw new CommandException("Path does not point to a folder with method \"folder\"");
                    }
                    break;
                case "tree":
                    if (root.isDirectory()) {
                        // Recursive: files in all nested folders are sent, each part named with
                        // its path relative to root.
                        toUpload = collectFiles(root, true);
                        addFilesToBody(bodyBuilder, toUpload, root);
                        numUploads = toUpload.size();
                    } else {
                        throw new CommandException("Path does not point to a folder with method \"tree\"");
                    }
                    break;
                case "single-zip":
                    if (root.isFile()) {
                        // The temporary ZIP goes into the cache dir and is listed in zipsToRemove,
                        // which is deleted if zipping fails, else by the finally block after the
                        // request whether the upload succeeds or fails.
                        File zip = File.createTempFile("staging", ".zip", context.getCacheDir());
                        zipsToRemove.add(zip);
                        ZipFile zipFile = new ZipFile(zip);
                        zipFile.setComment("Created by " + context.getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME);
                        zipFile.addFile(root);
                        zipFile.close();
                        
                        addZipFileToBody(bodyBuilder, zip);
                        isZip = true;
                        numUploads = 1;
                    } else {
                        throw new CommandException("Path does not point to a file with method \"single-zip\"");
                    }
                    break;
                case "folder-zip":
                    if (root.isDirectory()) {
                        File zip = File.createTempFile("staging", ".zip", context.getCacheDir());
                        zipsToRemove.add(zip);
                        ZipFile zipFile = new ZipFile(zip);
                        zipFile.setComment("Created by " + context.getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME);
                        
                        ZipParameters zipParameters = new ZipParameters();
                        // setIncludeRootFolder(false) stores entries relative to root, so the
                        // archive has no top-level folder named after it. The exclude filter drops
                        // subdirectories and their contents, so only files directly in root are
                        // packed, matching the folder method.
                        zipParameters.setIncludeRootFolder(false);
                        zipParameters.setExcludeFileFilter(File::isDirectory);
                        
                        zipFile.addFolder(root, zipParameters);
                        zipFile.close();
                        
                        addZipFileToBody(bodyBuilder, zip);
                        isZip = true;
                        numUploads = 1;
                    } else {
                        throw new CommandException("Path does not point to a folder with method \"folder-zip\"");
                    }
                    break;
                case "tree-zip":
                    if (root.isDirectory()) {
                        File zip = File.createTempFile("staging", ".zip", context.getCacheDir());
                        zipsToRemove.add(zip);
                        ZipFile zipFile = new ZipFile(zip);
                        zipFile.setComment("Created by " + context.getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME);
                        
                        ZipParameters zipParameters = new ZipParameters();
                        // Without an exclude filter the whole tree below root is packed, mirroring
                        // the tree method.
                        zipParameters.setIncludeRootFolder(false);
                        
                        zipFile.addFolder(root, zipParameters);
                        zipFile.close();
                        
                        addZipFileToBody(bodyBuilder, zip);
                        isZip = true;
                        numUploads = 1;
                    } else {
                        throw new CommandException("Path does not point to a folder with method \"tree-zip\"");
                    }
                    break;
                default:
                    throw new CommandException("Unknown method \"" + parameterCollection.getString("method") + "\"");
            }
        } catch (IOException e) {
            for (File file : zipsToRemove) {
                file.delete();
            }
            throw new CommandException("Collecting files failed with " + e.getMessage());
        }
        
        // root is the absolute path; joined with the relative part names of the folder methods it
        // gives each file's full path.
        bodyBuilder.addFormDataPart("root", root.getAbsolutePath());
        bodyBuilder.addFormDataPart("count", String.valueOf(numUploads));
        bodyBuilder.addFormDataPart("zipped", String.valueOf(isZip));
        
        RequestBody requestBody = bodyBuilder.build();
        // The HTTP method is upper-cased with Locale.ROOT so locale-specific case rules cannot
        // alter the method name. The multipart body is attached whatever method is given.
        requestBuilder.method(parameterCollection.getString("http_method").toUpperCase(Locale.ROOT), requestBody);
        
        // http_headers has the form name=value;name=value. Blank entries and entries without '='
        // are skipped. Names are trimmed, and values pass untrimmed through Placeholder.replace.
        // Splitting on the first '=' keeps later ones in the value, e.g. Token=a=b gives name
        // Token and value a=b.
        String configuredHeaders = parameterCollection.getString("http_headers");
        String[] splitHeaders = configuredHeaders.split(";");
        
        Headers.Builder headersBuilder = new Headers.Builder();
        
        Placeholder placeholder = new Placeholder(context);
        for (String splitHeader : splitHeaders) {
            if (!splitHeader.trim().isEmpty()) {
                String[] split = splitHeader.split("=", 2);
                if (split.length == 2) {
                    headersBuilder.add(split[0].trim(), placeholder.replace(split[1]));
                }
            }
        }
        
        // This replaces any headers already on the request builder with the parsed set.
        requestBuilder.headers(headersBuilder.build());
        
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            // Any status outside 2xx fails the command; network IOExceptions are wrapped below
            // with their cause.
            if (!response.isSuccessful()) {
                throw new CommandException("Error uploading data!\nUnexpected status code " + response.code());
            }
            publishProgress(progressCallback, 100, "Data sent", "Done");
        } catch (IOException e) {
            throw new CommandException("Error uploading data!", e);
        } finally {
            for (File file : zipsToRemove) {
                boolean deleted = file.delete();
                Timber.tag(TAG).d("Cleanup - file " + file.getAbsolutePath() + ", deleted = " + deleted);
            }
        }
    }
    
    /**
     * Collect files for upload
     *
     * @param parent    Path where to start looking for files
     * @param recursive Whether to collect files from subdirectories
     * @return List of files to upload
     */
    private ArrayList<File> collectFiles(File parent, boolean recursive) {
        // Order follows listFiles, which is unspecified, so part numbering is not guaranteed to be
        // stable between runs.
        ArrayList<File> res = new ArrayList<>();
        
        File[] files;
        if (parent.isFile()) {
            files = new File[1];
            files[0] = parent;
        } else {
            // listFiles returns null for an unreadable folder or an I/O error, and the null check
            // turns that into an empty list instead of a failure.
            files = parent.listFiles();
        }
        
        if (files != null) {
            for (File file : files) {
                // Recursion descends into subfolders before the isFile check, and a directory is
                // never added itself, so the result holds only regular files.
                if (file.isDirectory() && recursive) {
                    ArrayList<File> filesInSubfolder = collectFiles(file, true);
                    res.addAll(filesInSubfolder);
                }
                
                if (file.isFile()) {
                    res.add(file);
                }
            }
        }
        
        return res;
    }
    
    /**
     * Add files for upload to request body
     *
     * @param bodyBuilder MultipartBody.Builder to which files are to be added
     * @param files       List of files that are to be uploaded
     * @param parent      Parent of uploaded files
     */
    private void addFilesToBody(MultipartBody.Builder bodyBuilder, ArrayList<File> files, File parent) {
        int i = 0;
        for (File file : files) {
            // Parts are named file0, file1, ... in list order. For a folder root the filename is
            // the path with the root prefix cut off, e.g. root /data/in and file /data/in/a/b.txt
            // give /a/b.txt, keeping the leading separator. For a single-file root it is the full
            // absolute path.
            bodyBuilder.addFormDataPart(
                "file" + i,
                parent.isFile() ? file.getAbsolutePath() : file.getAbsolutePath().substring(parent.getAbsolutePath().length()),
                RequestBody.create(file, getMediaType(file))
            );
            i++;
        }
    }
    
    /**
     * Add zip-file for upload to request body
     *
     * @param bodyBuilder MultipartBody.Builder to which zip-file is to be added
     * @param zip         The zip-file for upload
     */
    private void addZipFileToBody(MultipartBody.Builder bodyBuilder, File zip) {
        // The single ZIP part is named file, unlike the numbered parts, and its filename is the
        // temporary file's generated name.
        bodyBuilder.addFormDataPart("file", zip.getName(), RequestBody.create(zip, getMediaType(zip)));
    }
    
    /**
     * Get MediaType of file
     *
     * @param file The file of which the MediaType is queried
     * @return MediaType of file, null if none could be determined
     */
    private MediaType getMediaType(File file) {
        // The extension is taken from the path as if it were a URL. A missing or unknown extension
        // leaves the media type null, and OkHttp then writes no Content-Type for that part.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
        if (extension != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type != null) {
                return MediaType.parse(type);
            }
        }
        return null;
    }
    
}
