/*
 * Checks that CommandFactory turns one script entry into a Command, whether the entry is a JSON
 * object with a "cmd" key or the short form built by CommandBuilder, where values are separated by
 * "~". Each test works with a factory that setUp builds against the Robolectric application after
 * fixing the device model, so every case runs on the same device. The tests cover positional
 * filling with defaults, type conversion, placeholder expansion, the exception type for each kind
 * of bad entry, and the option to tolerate missing parameters.
 */
package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandBuilder;
import com.dortarix.stagingsdk.service.CommandException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Parsing of script entries: JSON and the short form, flags, defaults and errors. */
@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {
    private CommandFactory factory;

    @Before
    public void setUp() {
        ShadowBuild.setModel("NAUTIZ_X2");
        factory = new CommandFactory(RuntimeEnvironment.getApplication());
    }

    @Test
    public void shortFormFillsParametersInOrderWithDefaultsAndUnescapesTildes() throws Exception {
        // Positional values fill ssid, security and the password in order. "\\~" escapes a tilde,
        // so "my\~net" stays one value and reads back as "my~net". The connect and proxy values
        // are not given, so they take their defaults of true and false.
        Command command = factory.createCommand(CommandBuilder.create("wifi", "my\\~net", "2", "secret"));
        ParameterCollection parameters = command.getParameters();
        assertEquals("wifi", command.getName());
        assertEquals("my~net", parameters.getString("ssid"));
        assertEquals(2, parameters.getInt("security"));
        assertTrue(parameters.getBoolean("connect"));
        assertFalse(parameters.getBoolean("proxy"));
        // getRaw keeps the parameter text as it was written, escapes included, with the values
        // joined by "~".
        assertEquals("my\\~net~2~secret", parameters.getRaw());
    }

    @Test
    public void jsonConvertsByFlagsAndExpandsPlaceholders() throws Exception {
        // JSON values arrive as strings. "overwrite":"1" reads back as boolean true, and "%temp%"
        // is replaced by the application's cache directory.
        Command command = factory.createCommand("{\"cmd\":\"copy\",\"src\":\"%temp%/a\",\"dest\":\"b\",\"overwrite\":\"1\"}");
        ParameterCollection parameters = command.getParameters();
        assertEquals(RuntimeEnvironment.getApplication().getCacheDir() + "/a", parameters.getString("src"));
        assertTrue(parameters.getBoolean("overwrite"));
    }

    @Test
    public void badEntriesFailEachInTheirOwnWay() {
        // An unknown name fails with CommandNotFoundException in both forms. Truncated JSON fails
        // with CommandException. A short-form "5" entry with only one value fails with
        // IllegalArgumentException naming "dest". "3net~two" also fails with
        // IllegalArgumentException.
        assertThrows(CommandNotFoundException.class, () -> factory.createCommand("{\"cmd\":\"nope\"}"));
        assertThrows(CommandNotFoundException.class, () -> factory.createCommand("~x"));
        assertThrows(CommandException.class, () -> factory.createCommand("{\"cmd\":"));
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> factory.createCommand("5/only-src"));
        assertEquals("Missing required parameter \"dest\"", missing.getMessage());
        assertThrows(IllegalArgumentException.class, () -> factory.createCommand("3net~two"));
    }

    @Test
    public void missingParametersCanBeIgnored() throws Exception {
        // Passing true as the second constructor argument makes a missing required parameter read
        // back as an empty string instead of throwing.
        Command command = new CommandFactory(RuntimeEnvironment.getApplication(), true).createCommand("5/only-src");
        assertEquals("", command.getParameters().getString("dest"));
    }
}
