package app.codec;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * A script of command APDUs for the applet, as the endpoint server sends it (hex strings).
 */
public final class OfflineScript {
    private final List<ApduCommand> commands;

    public OfflineScript(List<ApduCommand> commands) {
        // The list given is kept, not copied, so later changes to it show in the script.
        this.commands = commands;
    }

    /**
     * Keeps the hex strings' order: the n-th string becomes the n-th command.
     */
    public static OfflineScript parse(List<String> hexApdus) {
        List<ApduCommand> commands = new ArrayList<>();
        for (String hex : hexApdus) {
            commands.add(ApduCommand.parseHexString(hex));
        }
        return new OfflineScript(commands);
    }

    public List<ApduCommand> getCommands() {
        return commands;
    }
}
