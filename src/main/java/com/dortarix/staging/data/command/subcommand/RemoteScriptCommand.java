/*
 * Loads a JSON list of command definitions from a local path or a downloaded URL, decrypting it
 * with a password when needed, and queues the resulting commands to run directly after this one.
 * execute picks the source, getStringFromFile reads the text and hands files whose name ends in
 * ".enc" to SodiumHelper, and findJsonArray accepts either a bare array or an object holding a
 * "commands" array. SodiumHelper keeps one shared LazySodium instance, created on the first
 * decryption.
 */
package com.dortarix.staging.data.command.subcommand;

import android.util.Base64;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.interfaces.MessageEncoder;
import com.goterl.lazysodium.interfaces.PwHash;
import com.goterl.lazysodium.interfaces.SecretBox;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteScriptCommand extends Command {
    private final String TAG = RemoteScriptCommand.class.getSimpleName();

    public RemoteScriptCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, Command.ProgressCallback callback) throws CommandException {
        publishProgress(callback, -1, "Running script...", "");
        try {
            File tmp;
            String payload;
            // A url beginning with "/" is read as an absolute local file path and is left in
            // place; anything else is downloaded to a temporary file in the cache directory.
            if (params.getString("url").startsWith("/")) {
                payload = getStringFromFile(new File(params.getString("url")), params.getString("password"));
            } else {
                String filename = params.getString("url");
                // The temporary name keeps an ".enc" suffix when the url has one, because
                // getStringFromFile decides whether to decrypt from the file name alone.
                tmp = Helper.generateFileName("staging", filename.endsWith(".enc") ? ".tmp.enc" : ".tmp", context.getCacheDir());
                Helper.createParentDirs(tmp);
                try {
                    DownloadHelper.downloadFile(filename, tmp, callback, context);
                } catch (IOException e) {
                    throw new CommandException("Error downloading file from " + params.getString("url"), e);
                }
                try {
                    // Only FileNotFoundException is handled here; other read or decryption errors
                    // from this call reach the outer handlers.
                    payload = getStringFromFile(tmp, params.getString("password"));
                } catch (FileNotFoundException e) {
                    throw new CommandException("Temporary file " + tmp.getPath() + " did not exist after downloading from " + params.getString("url"));
                } finally {
                    // The downloaded copy is deleted whether reading and decrypting succeeded or
                    // failed.
                    tmp.delete();
                }
            }
            JSONArray commandsArray = findJsonArray(payload);
            CommandFactory factory = new CommandFactory(context);
            ArrayList<Command> commands = new ArrayList<>();
            for (int i = 0; i < commandsArray.length(); i++) {
                try {
                    // Entries the factory cannot map to a command throw CommandNotFoundException
                    // and are skipped without any report, so the inserted list may be shorter than
                    // the array.
                    Command command = factory.createCommand(commandsArray.getJSONObject(i));
                    // The percentage is computed with integer division before Math.ceil, so with 3
                    // commands the steps are 33, 66 and 100.
                    publishProgress(callback, (int) Math.ceil((i + 1) * 100 / commandsArray.length()), "Adding commands", command.getName());
                    commands.add(command);
                } catch (CommandNotFoundException e) {
                    //ignore
                }
            }
            // Inserting at index + 1 places the script's commands immediately after this command,
            // in array order.
            callback.insertCommands(index + 1, commands);
            publishProgress(callback, 100, "Running commands", "");
        } catch (SodiumException e) {
            throw new CommandException("Error decrypting remote script from " + params.getString("url"), e);
        } catch (IOException e) {
            throw new CommandException("Error downloading remote script from " + params.getString("url"), e);
        } catch (JSONException e) {
            throw new CommandException("Error adding sub commands", e);
        }
    }

    /**
     * Tries the object form with a "commands" array first; if that parse or lookup fails, the
     * whole payload is parsed as a bare array, and if that also fails the JSONException reaches
     * execute as "Error adding sub commands".
     */
    private static JSONArray findJsonArray(String payload) throws JSONException {
        try {
            return new JSONObject(payload).getJSONArray("commands");
        } catch (JSONException e) {
            return new JSONArray(payload);
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so "\r\n" endings become "\n" and any
     * non-empty result ends with a newline; closing the reader also closes the stream.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Decryption is chosen by file name, not by content: only names ending in ".enc" are passed
     * with the password to SodiumHelper.
     */
    private static String getStringFromFile(File file, String password) throws IOException, SodiumException {
        FileInputStream inputStream = new FileInputStream(file);
        String content = convertStreamToString(inputStream);
        //Make sure you close all streams.
        inputStream.close();
        if (file.getName().endsWith(".enc")) {
            return SodiumHelper.getInstance().decryptWithPassword(content, password);
        } else {
            return content;
        }
    }

    /**
     * Wraps the libsodium calls needed to open a password-protected secretbox; the three sizes are
     * the salt, nonce and key lengths used by the encrypted layout and crypto_pwhash.
     */
    private static class SodiumHelper {
        private static final int SODIUM_CRYPTO_PWHASH_SALTBYTES = 16;
        private static final int SODIUM_CRYPTO_SECRETBOX_NONCEBYTES = 24;
        private static final int SODIUM_CRYPTO_SECRETBOX_KEYBYTES = 32;

        private final LazySodiumAndroid lazySodium;
        private static SodiumHelper instance;

        private SodiumHelper() {
            // The encoder registered here converts between strings and bytes as UTF-8.
            lazySodium = new LazySodiumAndroid(new SodiumAndroid(), new RawMessageEncoder());
        }

        /**
         * Creates the shared instance on first use and returns the same one afterwards.
         */
        public static SodiumHelper getInstance() {
            if (instance == null) {
                instance = new SodiumHelper();
            }
            return instance;
        }

        /**
         * Expects Base64 of salt, nonce and MAC-prefixed ciphertext in that order; for 100 decoded
         * bytes the salt is bytes 0 to 15, the nonce 16 to 39 and the boxed part the remaining 60,
         * giving 44 plaintext bytes.
         */
        public String decryptWithPassword(String encryptedString, String password) throws SodiumException {
            byte[] bin = Base64.decode(encryptedString, Base64.DEFAULT);
            byte[] salt = Arrays.copyOfRange(bin, 0, SODIUM_CRYPTO_PWHASH_SALTBYTES);
            byte[] nonce = Arrays.copyOfRange(bin, SODIUM_CRYPTO_PWHASH_SALTBYTES, SODIUM_CRYPTO_PWHASH_SALTBYTES + SODIUM_CRYPTO_SECRETBOX_NONCEBYTES);
            byte[] boxed = Arrays.copyOfRange(bin, SODIUM_CRYPTO_PWHASH_SALTBYTES + SODIUM_CRYPTO_SECRETBOX_NONCEBYTES, bin.length);

            // The random fill is overwritten by crypto_pwhash with a 32-byte key derived from
            // password and salt; decryption only succeeds if the data was encrypted with the same
            // password, moderate limits and default algorithm.
            byte[] key = lazySodium.randomBytesBuf(SODIUM_CRYPTO_SECRETBOX_KEYBYTES);
            byte[] passwordBytes = lazySodium.bytes(password);
            lazySodium.getSodium().crypto_pwhash(key, key.length,
                    passwordBytes, passwordBytes.length,
                    salt, PwHash.OPSLIMIT_MODERATE, PwHash.MEMLIMIT_MODERATE,
                    PwHash.Alg.getDefault().getValue());

            // The output buffer is sized to the whole boxed part, so msg.length also serves as the
            // ciphertext length argument; only the first msgLength bytes hold plaintext.
            byte[] msg = lazySodium.randomBytesBuf(boxed.length);
            // secretbox MAC is 16 bytes
            int msgLength = boxed.length - SecretBox.MACBYTES;
            int valid = lazySodium.getSodium().crypto_secretbox_open_easy(msg, boxed, msg.length, nonce, key);
            // A non-zero result means authentication failed, for example with a wrong password or
            // altered data.
            if (valid != 0) throw new SodiumException("Could not decrypt message.");
            byte[] clean = Arrays.copyOfRange(msg, 0, msgLength);
            return new String(clean, StandardCharsets.UTF_8);
        }

        /**
         * Converts raw bytes to and from strings as UTF-8 with no further encoding.
         */
        private static class RawMessageEncoder implements MessageEncoder {

            @Override
            public String encode(byte[] raw) {
                return new String(raw, StandardCharsets.UTF_8);
            }

            @Override
            public byte[] decode(String encoded) {
                return encoded.getBytes(StandardCharsets.UTF_8);
            }
        }
    }
}
