/*
 * Sets the device wallpaper from an image file by decoding it to a Bitmap and passing it to
 * WallpaperManager, publishing progress before and after.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

public class WallpaperCommand extends Command {
    /**
     * Creates WallpaperCommand object
     *
     * @param builder Builder from which to create object
     */
    public WallpaperCommand(Builder builder) {
        super(builder);
    }
    
    @Override
    public void execute(ParameterCollection parameterCollection, int index, ProgressCallback progressCallback) throws CommandException {
        File path = new File(parameterCollection.getString("path"));
        
        publishProgress(progressCallback, -1, "Setting wallpaper...", path.getName());
        
        // Only checks that the path exists; whether it holds a decodable image is checked below.
        if (!path.exists()) {
            throw new CommandException("File " + path.getPath() + " not found");
        }
        
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // decodeFile returns null rather than throwing when the file cannot be decoded, for
            // instance a non-image file, so null is mapped to a CommandException.
            Bitmap bitmap = BitmapFactory.decodeFile(path.getPath());
            if (bitmap == null) {
                throw new CommandException("File " + path.getPath() + " is not an image");
            }
            // setBitmap can throw IOException, which the catch below wraps with the path and
            // cause. The completion progress is published only after it returns.
            wallpaperManager.setBitmap(bitmap);
            
            publishProgress(progressCallback, 100, "Wallpaper set", path.getName());
        } catch (IOException e) {
            throw new CommandException("Error setting " + path + " as wallpaper", e);
        }
    }
}
