/*
 * Builds a list of command templates, each created through Command.Builder with a numeric id, a
 * command name and its parameters. Every parameter has a default value and a bit mask of flags
 * marking it required, numeric or boolean. Command.Builder.build creates the given class
 * reflectively, so each listed class needs a public constructor taking a Builder. An entry whose
 * construction fails is added as null. The list is rebuilt on each call, and its order follows the
 * code below.
 */
package com.dortarix.staging.data.command;

import android.content.Context;

import com.dortarix.staging.data.command.subcommand.ApnCommand;
import com.dortarix.staging.data.command.subcommand.AppConfigCommand;
import com.dortarix.staging.data.command.subcommand.AppOpsCommand;
import com.dortarix.staging.data.command.subcommand.AppPermissionCommand;
import com.dortarix.staging.data.command.subcommand.CopyCommand;
import com.dortarix.staging.data.command.subcommand.DeleteCommand;
import com.dortarix.staging.data.command.subcommand.DownloadCommand;
import com.dortarix.staging.data.command.subcommand.InstallCaCertCommand;
import com.dortarix.staging.data.command.subcommand.InstallCommand;
import com.dortarix.staging.data.command.subcommand.IntentCommand;
import com.dortarix.staging.data.command.subcommand.InternalAppCommand;
import com.dortarix.staging.data.command.subcommand.InternalScriptCommand;
import com.dortarix.staging.data.command.subcommand.LanguageCommand;
import com.dortarix.staging.data.command.subcommand.LockscreenCommand;
import com.dortarix.staging.data.command.subcommand.OverlayCommand;
import com.dortarix.staging.data.command.subcommand.PackageCommand;
import com.dortarix.staging.data.command.subcommand.PreferredActivityCommand;
import com.dortarix.staging.data.command.subcommand.RemoteScriptCommand;
import com.dortarix.staging.data.command.subcommand.SelfUpdateCommand;
import com.dortarix.staging.data.command.subcommand.SendMetaCommand;
import com.dortarix.staging.data.command.subcommand.SetHomeCommand;
import com.dortarix.staging.data.command.subcommand.SetpropCommand;
import com.dortarix.staging.data.command.subcommand.SettingCommand;
import com.dortarix.staging.data.command.subcommand.ShortcutCommand;
import com.dortarix.staging.data.command.subcommand.SideKeyCommand;
import com.dortarix.staging.data.command.subcommand.UnpackCommand;
import com.dortarix.staging.data.command.subcommand.UploadCommand;
import com.dortarix.staging.data.command.subcommand.UserRestrictionCommand;
import com.dortarix.staging.data.command.subcommand.WallpaperCommand;
import com.dortarix.staging.data.command.subcommand.WiFiCommand;

import java.util.ArrayList;

public class AnnotationCommandFactory {

    /**
     * These flag bits are combined with bitwise OR, so FLAG_REQUIRED | FLAG_NUMBER has the value
     * 3. They carry the same values as the FLAG_ constants in Command, so either set gives the
     * same mask.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_REQUIRED = 1 << 0;
    public static final int FLAG_NUMBER = 1 << 1;
    public static final int FLAG_BOOLEAN = 1 << 2;

    /**
     * A fresh Builder is created for each entry because addParameter appends to the builder's own
     * collection and command() does not reset it. Reusing one builder would carry parameters over
     * into the next command.
     */
    public static ArrayList<Command> get(Context context) {
        ArrayList<Command> list = new ArrayList<>();

        Command.Builder builder = new Command.Builder(context);
        // Parameters added through the two-argument addParameter get FLAG_NONE. Here that makes
        // format and password optional strings, with url the only required value.
        builder.command(RemoteScriptCommand.class, 1, "run-remote");
        builder.addParameter("url", "", FLAG_REQUIRED);
        builder.addParameter("format", "json");
        builder.addParameter("password", "");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // All three of type, key and value are required. list is a boolean that defaults to false,
        // and delimiter is an optional string with ":" as its default.
        builder.command(SettingCommand.class, 2, "setting");
        builder.addParameter("type", "", FLAG_REQUIRED);
        builder.addParameter("key", "", FLAG_REQUIRED);
        builder.addParameter("value", "", FLAG_REQUIRED);
        builder.addParameter("list", false, FLAG_BOOLEAN);
        builder.addParameter("delimiter", ":");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Only ssid and security are required, and security also carries FLAG_NUMBER (mask 3) with
        // default 0. connect is the only boolean defaulting to true. proxy_port stays a plain
        // string, unlike the numeric static_network_prefix.
        builder.command(WiFiCommand.class, 3, "wifi");
        builder.addParameter("ssid", "", FLAG_REQUIRED);
        builder.addParameter("security", 0, FLAG_REQUIRED | FLAG_NUMBER);
        builder.addParameter("password", "");
        builder.addParameter("proxy", false, FLAG_BOOLEAN);
        builder.addParameter("proxy_server", "");
        builder.addParameter("proxy_port", "");
        builder.addParameter("connect", true, FLAG_BOOLEAN);
        builder.addParameter("delete", false, FLAG_BOOLEAN);
        builder.addParameter("ip_config", 0, FLAG_NUMBER);
        builder.addParameter("static_ip", "");
        builder.addParameter("static_gateway", "");
        builder.addParameter("static_network_prefix", 0, FLAG_NUMBER);
        builder.addParameter("static_dns_1", "");
        builder.addParameter("static_dns_2", "");
        builder.addParameter("ssid_hidden", false, FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // LocalOrDownloadFile builds this command from JSON keys cmd "download", url, dest and
        // overwrite. These parameter names must therefore stay in step with that JSON.
        builder.command(DownloadCommand.class, 4, "download");
        builder.addParameter("url", "", FLAG_REQUIRED);
        builder.addParameter("dest", "", FLAG_REQUIRED);
        builder.addParameter("overwrite", false, FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Has the same shape as download: two required paths and an overwrite boolean defaulting
        // to false.
        builder.command(CopyCommand.class, 5, "copy");
        builder.addParameter("src", "", FLAG_REQUIRED);
        builder.addParameter("dest", "", FLAG_REQUIRED);
        builder.addParameter("overwrite", false, FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Its single path parameter matches the key that LocalOrDownloadFile puts into its cleanup
        // command.
        builder.command(DeleteCommand.class, 6, "delete");
        builder.addParameter("path", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // path is the only required parameter. version is numeric with default -1, while package
        // and url are optional strings.
        builder.command(InstallCommand.class, 7, "install");
        builder.addParameter("path", "", FLAG_REQUIRED);
        builder.addParameter("delete-on-error", false, FLAG_BOOLEAN);
        builder.addParameter("package", "");
        builder.addParameter("version", -1, FLAG_NUMBER);
        builder.addParameter("url", "");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Three required strings plus a reset boolean that defaults to false.
        builder.command(AppOpsCommand.class, 8, "appops");
        builder.addParameter("package", "", FLAG_REQUIRED);
        builder.addParameter("permission", "", FLAG_REQUIRED);
        builder.addParameter("mode", "", FLAG_REQUIRED);
        builder.addParameter("reset", false, FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // A single required class string.
        builder.command(SetHomeCommand.class, 9, "set-home");
        builder.addParameter("class", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // A single required path.
        builder.command(WallpaperCommand.class, 10, "wallpaper");
        builder.addParameter("path", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Only name and apn are required. mcc and mnc default to the string "0" rather than a
        // number. authtype defaults to -1, while the other numeric fields default to 0.
        builder.command(ApnCommand.class, 11, "apn");
        builder.addParameter("name", "", FLAG_REQUIRED);
        builder.addParameter("apn", "", FLAG_REQUIRED);
        builder.addParameter("type", "default");
        builder.addParameter("use", false, FLAG_BOOLEAN);
        builder.addParameter("proxy", "");
        builder.addParameter("port", "");
        builder.addParameter("user", "");
        builder.addParameter("password", "");
        builder.addParameter("server", "");
        builder.addParameter("mmsc", "");
        builder.addParameter("mms_proxy", "");
        builder.addParameter("mms_port", "");
        builder.addParameter("mcc", "0");
        builder.addParameter("mnc", "0");
        builder.addParameter("authtype", -1, FLAG_NUMBER);
        builder.addParameter("apn_protocol", 0, FLAG_NUMBER);
        builder.addParameter("apn_roaming_protocol", 0, FLAG_NUMBER);
        builder.addParameter("apn_sim_slot", 0, FLAG_NUMBER);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Ids need not be consecutive: this entry uses 15 after apn's 11, and shortcut uses 17.
        // extras is numeric with default 0.
        builder.command(IntentCommand.class, 15, "intent");
        builder.addParameter("type", "", FLAG_REQUIRED);
        builder.addParameter("value", "", FLAG_REQUIRED);
        builder.addParameter("extras", 0, FLAG_NUMBER);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Only class is required. screen, x and y are numbers defaulting to 0, and duplicate is a
        // boolean defaulting to false.
        builder.command(ShortcutCommand.class, 17, "shortcut");
        builder.addParameter("class", "", FLAG_REQUIRED);
        builder.addParameter("screen", 0, FLAG_NUMBER);
        builder.addParameter("x", 0, FLAG_NUMBER);
        builder.addParameter("y", 0, FLAG_NUMBER);
        builder.addParameter("duplicate", false, FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Needs only a name.
        builder.command(InternalScriptCommand.class, 18, "run-internal");
        builder.addParameter("name", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Needs only a package.
        builder.command(InternalAppCommand.class, 19, "app-internal");
        builder.addParameter("package", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // mode defaults to "grant", so only package and permission have to be supplied.
        builder.command(AppPermissionCommand.class, 20, "appperm");
        builder.addParameter("package", "", FLAG_REQUIRED);
        builder.addParameter("permission", "", FLAG_REQUIRED);
        builder.addParameter("mode", "grant");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // mode and package are both required; overlay below uses the same pair.
        builder.command(PackageCommand.class, 21, "pm");
        builder.addParameter("mode", "", FLAG_REQUIRED);
        builder.addParameter("package", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Needs only the language value.
        builder.command(LanguageCommand.class, 22, "language");
        builder.addParameter("language", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // This is the only entry with no required parameter; version falls back to "latest".
        builder.command(SelfUpdateCommand.class, 23, "self-update");
        builder.addParameter("version", "latest");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // code is required and numeric (mask 3). The default for function is the four-letter
        // string "null", not a null reference.
        builder.command(SideKeyCommand.class, 24, "sidekey");
        builder.addParameter("name", "", FLAG_REQUIRED);
        builder.addParameter("code", 0, FLAG_REQUIRED | FLAG_NUMBER);
        builder.addParameter("function", "null");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // type is required, while value is an optional string.
        builder.command(LockscreenCommand.class, 25, "lockscreen");
        builder.addParameter("type", "", FLAG_REQUIRED);
        builder.addParameter("value", "");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Both key and value are required strings.
        builder.command(SetpropCommand.class, 26, "setprop");
        builder.addParameter("key", "", FLAG_REQUIRED);
        builder.addParameter("value", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        builder.command(UserRestrictionCommand.class, 27, "user-restriction");
        builder.addParameter("key", "", FLAG_REQUIRED);
        // Command.FLAG_REQUIRED | Command.FLAG_BOOLEAN gives 1 | 4 = 5, the same mask the local
        // constants would produce.
        builder.addParameter("value", "", Command.FLAG_REQUIRED | Command.FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // path is required, and uninstall is a boolean that defaults to false.
        builder.command(InstallCaCertCommand.class, 28, "install-cert");
        builder.addParameter("path", "", FLAG_REQUIRED);
        builder.addParameter("uninstall", false, FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // url and values are required. method and format default to the lower-case strings "post"
        // and "form".
        builder.command(SendMetaCommand.class, 29, "meta");
        builder.addParameter("url", "", FLAG_REQUIRED);
        builder.addParameter("values", "", FLAG_REQUIRED);
        builder.addParameter("method", "post");
        builder.addParameter("format", "form");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // url, path and method are all required. http_method is a separate optional string that
        // defaults to upper-case "POST".
        builder.command(UploadCommand.class, 30, "upload");
        builder.addParameter("url", "", FLAG_REQUIRED);
        builder.addParameter("path", "", FLAG_REQUIRED);
        builder.addParameter("method", "", FLAG_REQUIRED);
        builder.addParameter("http_method", "POST");
        builder.addParameter("http_headers", "");
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Both package and value are required.
        builder.command(AppConfigCommand.class, 31, "appconfig");
        builder.addParameter("package", "", FLAG_REQUIRED);
        builder.addParameter("value", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // src and dest are required. password is optional, and clear_folder defaults to false.
        builder.command(UnpackCommand.class, 32, "unpack");
        builder.addParameter("src", "", FLAG_REQUIRED);
        builder.addParameter("dest", "", FLAG_REQUIRED);
        builder.addParameter("password", "");
        builder.addParameter("clear_folder", false, FLAG_BOOLEAN);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Takes the same required mode and package pair as pm.
        builder.command(OverlayCommand.class, 33, "overlay");
        builder.addParameter("mode", "", FLAG_REQUIRED);
        builder.addParameter("package", "", FLAG_REQUIRED);
        list.add(builder.build());

        builder = new Command.Builder(context);
        // Both intent and package are required.
        builder.command(PreferredActivityCommand.class, 34, "preferred-activity");
        builder.addParameter("intent", "", FLAG_REQUIRED);
        builder.addParameter("package", "", FLAG_REQUIRED);
        list.add(builder.build());

        // Returns 30 templates in ascending id order; any of them may be null if its build failed.
        return list;
    }
}
