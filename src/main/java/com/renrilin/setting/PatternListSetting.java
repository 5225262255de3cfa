/*
 * Parses a setting value written as JSON into an OsPatternList. The expected value is an object
 * whose "windows", "macintosh" and "linux" arrays add patterns tied to that OS, and whose "all"
 * array adds patterns without an OS. Keys that are absent or are not arrays are skipped. Malformed
 * JSON, or a top-level value that is not an object, surfaces as a SettingsValidationException
 * naming the setting.
 */
package com.renrilin.setting;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Optional;

public class PatternListSetting extends SettingDefinition<OsPatternList> {
    private static final Logger log = LoggerFactory.getLogger(PatternListSetting.class);

    private static final String WINDOWS_JSON_ELEMENT_NAME = "windows";
    private static final String MAC_JSON_ELEMENT_NAME = "macintosh";
    private static final String LINUX_JSON_ELEMENT_NAME = "linux";
    private static final String ALL_OS_JSON_ELEMENT_NAME = "all";

    public PatternListSetting(final String name) {
        super(name);
    }

    public PatternListSetting(final String name, final OsPatternList defaultValue) {
        // The default is wrapped in a supplier that hands back the same OsPatternList instance on
        // each call.
        super(name, () -> defaultValue);
    }

    @Override
    protected OsPatternList parseValue(final String value) {
        if (value == null) {
            // A null value stays null rather than becoming an empty list, unlike an empty string,
            // which gives an empty list.
            return null;
        }
        return stringToOsPatternList(value);
    }

    private OsPatternList stringToOsPatternList(String patternsJson) {
        final OsPatternList osPatternList = new OsPatternList();

        // If patternsJson is empty then return an empty OsPatternList rather than exception
        if (patternsJson.isEmpty()) {
            return osPatternList;
        }

        final JsonParser parser = new JsonParser();

        try {
            final JsonElement patternListJson = parser.parse(patternsJson);
            // getAsJsonObject throws for a top-level array or primitive, such as ["a"], and the
            // catch below turns that into a validation error.
            final JsonObject osPatterns = patternListJson.getAsJsonObject();

            parsePatternArray(osPatternList, osPatterns.get(WINDOWS_JSON_ELEMENT_NAME), Optional.of(Os.Windows));
            parsePatternArray(osPatternList, osPatterns.get(MAC_JSON_ELEMENT_NAME), Optional.of(Os.Macintosh));
            parsePatternArray(osPatternList, osPatterns.get(LINUX_JSON_ELEMENT_NAME), Optional.of(Os.Linux));
            parsePatternArray(osPatternList, osPatterns.get(ALL_OS_JSON_ELEMENT_NAME), Optional.empty());

            log.debug("Parsed JSON into osPatternList={}", osPatternList);
        } catch (final Exception e) {
            log.info("Provided JSON string is invalid: {}", e.getMessage());
            // The caught exception is passed along after the two message arguments, the setting
            // name and the raw JSON.
            throw new SettingsValidationException("Setting {} unable to parse patternlist value {}",
                                                  this.getName(),
                                                  patternsJson,
                                                  e);
        }
        return osPatternList;
    }

    private void parsePatternArray(final OsPatternList osPatternList,
                                   final JsonElement patternArray,
                                   final Optional<Os> os) {

        // nothing to parse
        if (patternArray == null || !patternArray.isJsonArray()) {
            return;
        }

        // parse the pattern array
        final JsonArray patterns = patternArray.getAsJsonArray();
        for (JsonElement pattern : patterns) {
            // Only primitive elements are taken, and nested arrays, objects and JSON nulls are
            // skipped silently. Numbers and booleans become their string form, so 5 becomes "5".
            if (pattern.isJsonPrimitive()) {
                if (os.isPresent()) {
                    osPatternList.addPattern(pattern.getAsString(), os.get());
                } else {
                    osPatternList.addPattern(pattern.getAsString());
                }
            }
        }
    }
}
