// Stand-in for android.app.wallpaper.WallpaperDescription (Android 16): Robolectric 4.18.1's
// WallpaperManager shadow names this class in its fields and methods, and the SDK 35 framework jar
// that hosts the app lacks it, so WallpaperManager cannot load without it. Nothing else uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
