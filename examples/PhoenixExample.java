/*
 * Reads a config file named by the first argument and builds PhoenixCore with a protector that
 * logs and accepts every socket fd and an exit callback that logs the generation. It then starts,
 * queries, reloads and stops the core only when testConfig returns ERR_OK.
 */
import com.star.PhoenixCore;
import java.nio.file.Files;
import java.nio.file.Path;

// The host's part: hands PhoenixCore a socket protector and an exit callback, then drives it.
public final class PhoenixExample {
    public static void main(String[] args) throws Exception {
        // With no arguments args[0] throws before any core is built.
        String config = Files.readString(Path.of(args[0]));
        PhoenixCore core = new PhoenixCore(fd -> {
            System.out.println("protect socket fd=" + fd);
            return true;
        }, generation -> {
            System.out.println("exited, generation=" + generation);
            return null;
        });
        int code = core.testConfig(config);
        System.out.println("testConfig=" + code);
        if (code == PhoenixCore.ERR_OK) {
            core.start(config);
            System.out.println("runtimeExists=" + core.runtimeExists());
            System.out.println("isOccupied=" + core.isOccupied());
            System.out.println("reload=" + core.reload());
            System.out.println("stop=" + core.stop());
            System.out.println("runtimeExists=" + core.runtimeExists());
        }
    }
}
