/*
 * Tests App end to end by starting it in a child JVM, with a chosen process directory and
 * arguments, and checking the merged output and exit code. The helper run stores the exit code in
 * a static field, so a test must read exitCode right after its own run call. The helper write puts
 * property files under the per-test temp directory, which some tests then use as the process
 * directory so App finds config/ there.
 */
package org.BelreVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * printHelp ends the JVM, so each test starts App as a user does, in a child process, and reads
 * what it prints. The stand-in tool (stubs/) prints its args, working dir and JVM args.
 */
class AppTest {

	/**
	 * This is the java binary of the JVM running the tests, so each child starts on the same
	 * runtime.
	 */
	private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	private static final File STUBS = new File("stubs").getAbsoluteFile();
	/**
	 * Putting App's classes and the echo tool jar on one classpath lets "echo" run inside App's
	 * own JVM in the -s tests.
	 */
	private static final String CLASSPATH = new File("target/classes").getAbsolutePath() + File.pathSeparator
			+ new File(STUBS, "lib/echotool-1.0.jar");

	@TempDir
	Path dir;

	/**
	 * This is overwritten by every run call and holds the code of the latest child process only.
	 */
	private static int exitCode;

	private static String run(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA, "-cp", CLASSPATH, "org.BelreVia.App"));
		command.addAll(List.of(args));
		// Merging stderr into stdout makes JVM launch errors, such as a missing main class, show
		// up in the returned text.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe cannot stall waiting
		// for a reader.
		String out = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return out;
	}

	private void write(String name, String text) throws Exception {
		// Only config/ is created, so a name passed here must start with "config/".
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve(name), text);
	}

	@Test
	void printsGeneralHelp() throws Exception {
		String out = run(STUBS, "--help");
		assertTrue(out.startsWith("Usage: <working dir> [options] <command> [args]"), out);
		assertTrue(out.contains("-home:<dir>"), out);
	}

	@Test
	void reportsMissingCommand() throws Exception {
		String out = run(STUBS, ".", "-s");
		assertTrue(out.startsWith("No Command specified.\nUsage:"), out);
	}

	@Test
	void reportsUnknownCommand() throws Exception {
		String out = run(STUBS, ".", "nope", "a");
		assertTrue(out.startsWith("Unknow Command: nope\nUsage:"), out);
	}

	@Test
	void reportsUnknownOptionAndDoesNotRun() throws Exception {
		// A bare "-home" without ":<dir>" is rejected as an unknown option.
		String out = run(STUBS, ".", "-s", "-home", "echo", "a");
		assertTrue(out.startsWith("Unknown Option: -home\nUsage:"), out);
		assertFalse(out.contains("args: ["), out);
	}

	@Test
	void printsCommandHelpInsteadOfRunning() throws Exception {
		String out = run(STUBS, ".", "-s", "echo", "a", "--help");
		assertTrue(out.startsWith("Usage: <working dir> [options] echo [args]"), out);
		assertFalse(out.contains("args: ["), out);
	}

	@Test
	void runsInThisJvmVerbosely() throws Exception {
		String out = run(STUBS, ".", "-s", "-v", "echo", "a", "b");
		assertTrue(out.startsWith("stub.EchoTool a b \nargs: [a, b]\n"), out);
	}

	@Test
	void runsInChildJvmWithOptionHeapInPlaceOfConfig() throws Exception {
		write("config/tools_config.properties", "java=" + JAVA + "\njvm_args=-Xms16m -Xmx64m\n");
		File work = Files.createDirectory(dir.resolve("work")).toFile();
		// The temp dir holds the config and the work dir becomes the child's working dir. The
		// -Xmx96m option replaces the config's -Xmx64m, while -Xms16m is kept.
		String out = run(dir.toFile(), work.getPath(), "-home:" + STUBS, "-Xmx96m", "echo", "a", "b");
		assertTrue(out.contains("args: [a, b]\nworking dir: " + work + "\njvm args: -Xms16m -Xmx96m\n"), out);
	}

	@Test
	void jobExecutorJvmArgsWinOverToolsConfig() throws Exception {
		write("config/tools_config.properties", "java=" + JAVA + "\njvm_args=-Xmx64m -Dfrom=tools\n");
		write("config/jobExecutor.properties", "java=" + JAVA + "\nWORKFLOW_MGR_JVM_ARGS=-Xmx80m -Dfrom=job\n");
		String out = run(dir.toFile(), ".", "-home:" + STUBS, "echo");
		assertTrue(out.contains("jvm args: -Xmx80m -Dfrom=job\n"), out);
	}

	@Test
	void endsWithTheExitCodeOfAFailedChildJvm() throws Exception {
		write("config/tools_config.properties", "java=" + JAVA + "\n");
		// The -home path points at a dir without the tool jar, so the child JVM fails with exit
		// code 1, and App exits with that same code.
		String out = run(dir.toFile(), ".", "-home:" + dir, "echo");
		assertTrue(out.contains("Could not find or load main class stub.EchoTool"), out);
		assertEquals(1, exitCode, out);
	}

	@Test
	void runsCommandWithClasspathFromLaxFile() throws Exception {
		String out = run(STUBS, ".", "-home:" + STUBS, "echo-lax", "a", "b");
		assertTrue(out.contains("args: [a, b]\n"), out);
	}

	@Test
	void stripsWrappingQuotesAndPassesTokensAfterCommandAsArgs() throws Exception {
		// The expected output shows that "a b" loses its wrapping quotes, while "a"b" and a lone
		// quote pass through unchanged. The -x after the command is taken as a plain arg.
		String out = run(STUBS, ".", "\"-s\"", "\"echo\"", "\"a b\"", "-x", "\"a\"b\"", "\"");
		assertTrue(out.contains("args: [a b, -x, \"a\"b\", \"]\n"), out);
	}
}
