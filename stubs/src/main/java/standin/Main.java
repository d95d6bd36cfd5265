// Stand-in host: the start command — loads the mod, opens the world and reads console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.fromArgs(args);
        host.startServer();
        Host.out().println("[host] world open as " + host.playerName + "; type /commands, verbs, or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.quitRequested() && (line = in.readLine()) != null; ) {
            Host.out().println("> " + line);
            host.exec(line);
        }
        host.stopServer();
    }
}
