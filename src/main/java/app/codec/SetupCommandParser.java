/*
 * Turns a setup command JSON string into the matching SetupCommand subclass in two passes.
 * parseCommandType reads one string field of the top-level JSON object and converts it to a
 * SetupCommandType. parse2 then looks up the DTO class for that type and has Gson deserialize the
 * whole string into it. Only the four types registered in the static block can produce a result.
 */
package app.codec;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class SetupCommandParser {

    private static final String DEFAULT_KEY = StringDecryptor.decrypt("", (char)(XorShift128Source.getSeed() ^ 0x1006ed52), (char)(SeededLongSource.nextInt() ^ 0x10713c85), (char)(Xoroshiro128Source.getSeed() ^ 0x9482534e));
    // Maps each setup command type to the DTO class it is deserialized into
    private static final Map<SetupCommandType, Class<? extends SetupCommand>> COMMAND_CLASSES = new HashMap<>();

    static {
        COMMAND_CLASSES.put(SetupCommandType.PERSONALIZE, Personalize.class);
        COMMAND_CLASSES.put(SetupCommandType.CDM, RunCdmSession.class);
        COMMAND_CLASSES.put(SetupCommandType.POLL, PollForMoreData.class);
        COMMAND_CLASSES.put(SetupCommandType.AKE, AkeCommand.class);
    }

    private SetupCommandParser() {
    }

    public static SetupCommand parse2(String setupCommandJson) {
        SetupCommandType type = parseCommandType(setupCommandJson);
        // A type that exists in the enum but has no entry in the map gives null here, which leads
        // to the exception below with the type appended.
        Class<? extends SetupCommand> clazz = COMMAND_CLASSES.get(type);
        if (clazz == null) {
            throw new IllegalArgumentException(StringDecryptor.decryptAlt("", (char)(XorShift128Source.getSeed() ^ 0x1006ed20), (char)(Xoroshiro128Source.getSeed() ^ 0x9482534b)) + type);
        }

        return new Gson().fromJson(setupCommandJson, clazz);
    }

    private static SetupCommandType parseCommandType(String setupCommandJson) {
        // The parser throws on malformed JSON, and getAsJsonObject throws if the top level is not
        // an object.
        JsonObject json= new JsonParser().parse(setupCommandJson).getAsJsonObject();
        // Gson's get returns null for a missing field, so a missing field causes a
        // NullPointerException here; a non-primitive value makes getAsString throw.
        String commandType = json.get(StringDecryptor.decrypt("", (char)(SeededLongSource.nextInt() ^ 0x10713c93), (char)(SplitMix64Source.nextChar() ^ 0x286f93e9), (char)(SplitMix64Source.nextChar() ^ 0x286f93b5))).getAsString();

        // valueOf is case-sensitive and throws IllegalArgumentException for any unknown name,
        // before parse2 reaches its map lookup.
        return SetupCommandType.valueOf(commandType);
    }

}
