package stub;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

/**
 * Stand-in for a tool of the larger program that the launcher starts, which is not here. It
 * prints the arguments it got, its working directory and the JVM arguments it was started with.
 */
public class EchoTool {

	public static void main(String[] args) {
		System.out.println("args: " + Arrays.toString(args));
		System.out.println("working dir: " + System.getProperty("user.dir"));
		System.out.println("jvm args: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
	}
}
