package soltenix.workbench.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Copies examples/weather-report into a folder, so tests work on the sample the README runs. */
public final class SampleApplication {

    private SampleApplication() {
    }

    public static Path copyTo(Path folder) throws IOException {
        Path source = Path.of("examples/weather-report");
        Path target = folder.resolve("weather-report");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.toList()) {
                Files.copy(file, target.resolve(source.relativize(file).toString()));
            }
        }
        return target;
    }
}
