package bridatia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.function.Executable;

/**
 * src/test/resources/failing-model, a model executable that writes a megabyte to its error stream
 * and exits with a non-zero code.
 */
public class FailingModel {

	public static final String PATH = Paths.get("src/test/resources/failing-model").toAbsolutePath().toString();

	// The run must neither block on the model's full error pipe nor return as if it had succeeded.
	public static void assertReported(Executable compute) {
		// The preemptive timeout aborts a compute still running after 20 seconds. A blocked read
		// then fails the test instead of hanging the suite.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(IOException.class, compute));
	}
}
