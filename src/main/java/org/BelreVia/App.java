/*
 * Runs a named command, either inside this JVM or as a child java process. The first argument is a
 * working directory, used only if it exists as a directory; dash options follow, then the command
 * name and its arguments. The bundled commands.properties maps the name to a main class. With -s
 * or -S, that class's main is called by reflection; otherwise a java command line is built from
 * config files and a classpath, started with inherited IO, and the launcher exits with the child's
 * exit code. Every help printout ends the JVM with status 0.
 */
package org.BelreVia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

public class App {

	private static File currentWorkingDir = Paths.get(".").toFile();

	public static void main(String[] args) throws IOException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException,
			InterruptedException {

		Command cmd = parseArgs(args);
		if (cmd != null) {
			Properties knownCommands = getKnownCommands();
			String commandHelpFile = getCommandsHelp().getProperty(cmd.cmd);
			// Any --help among the command's arguments prints that command's help file, and
			// printHelp exits, so the command itself never runs.
			if (commandHelpFile != null && !commandHelpFile.isEmpty() && cmd.args != null && !cmd.args.isEmpty()
					&& cmd.args.contains("--help")) {
				printHelp(commandHelpFile);
			}

			String mainClass = knownCommands.getProperty(cmd.cmd);
			if (mainClass != null) {
				if (cmd.options != null && !cmd.options.isEmpty()
						&& (cmd.options.contains("-s") || cmd.options.contains("-S"))) {
					String[] params = cmd.args.toArray(new String[0]);
					if (cmd.options.contains("-v") || cmd.options.contains("-V")) {
						System.out.print(mainClass + " ");
						if (params != null && params.length > 0) {
							for (int j = 0; j < params.length; j++) {
								System.out.print(params[j] + " ");
							}
						}
						System.out.println();
					}
					// The params array is wrapped in an Object[] so that it reaches main as its
					// single String[] argument and is not spread as varargs.
					Class.forName(mainClass).getMethod("main", String[].class).invoke(null, new Object[] { params });
				} else {
					// The child's command line is the java executable, the JVM args, -cp and the
					// classpath, then the main class and the command's arguments.
					ArrayList<String> processArgs = createProcessArgs(cmd);
					processArgs.add(mainClass);
					for (String arg : cmd.args) {
						processArgs.add(arg);
					}
					if (cmd.options.contains("-v") || cmd.options.contains("-V")) {
						for (int j = 0; j < processArgs.size(); j++) {
							System.out.print(processArgs.get(j) + " ");
						}
						System.out.println();
					}
					ProcessBuilder pb = new ProcessBuilder(processArgs);
					pb.inheritIO();
					// The child runs in the directory parseArgs may have taken from the first
					// argument; the launcher itself still resolves config paths against its own
					// directory.
					pb.directory(currentWorkingDir);
					System.out.println(currentWorkingDir.getAbsolutePath());
					Process process = pb.start();
					// Blocks until the child ends and ends with its exit code.
					System.exit(process.waitFor());
				}
			} else {
				System.out.println("Unknow Command: " + cmd.cmd);
				// printHelp exits, so an unknown command ends with status 0.
				printHelp();
			}
		}
	}

	private static ArrayList<String> createProcessArgs(Command cmd) throws IOException {

		Properties p = new Properties();
		try {
			// When jobExecutor.properties exists, tools_config.properties is never read; any
			// IOException is swallowed, leaving the defaults of "java" and -Xmx2048m.
			File jobExecutorFile = new File("config/jobExecutor.properties");
			if (jobExecutorFile.exists()) {
				try (InputStream is = new FileInputStream(jobExecutorFile)) {
					p.load(is);
				}
				Object object = p.get("WORKFLOW_MGR_JVM_ARGS");
				if (object != null) {
					// WORKFLOW_MGR_JVM_ARGS is copied to jvm_args, so it is what the jvm_args
					// lookup below finds.
					p.put("jvm_args", object);
				}
			} else {
				File file = new File("config/tools_config.properties");
				try (InputStream is = new FileInputStream(file)) {
					p.load(is);
				}
			}
		} catch (IOException e) {
		}

		String heapSize = null;
		// Only the first -Xmx option counts.
		for (String s : cmd.options) {
			if (s.startsWith("-Xmx")) {
				heapSize = s;
				break;
			}
		}
		ArrayList<String> processArgs = new ArrayList<>();
		processArgs.add(p.getProperty("java") == null ? "java" : p.getProperty("java"));

		String jvmArgs = p.getProperty("jvm_args") == null ? "-Xmx2048m" : p.getProperty("jvm_args");
		String split[] = jvmArgs.split(" ");
		for (int i = 0; i < split.length; i++) {
			// An -Xmx option replaces an -Xmx entry in jvm_args: "-Xms512m -Xmx4g" with option
			// -Xmx8g gives "-Xms512m -Xmx8g". If jvm_args has no -Xmx entry, the option is not
			// added at all.
			if (heapSize != null && split[i].startsWith("-Xmx")) {
				processArgs.add(heapSize);
			} else {
				processArgs.add(split[i]);
			}
		}

		processArgs.add("-cp");
		String home = "";
		for (String s1 : cmd.options) {
			if (s1.startsWith("-home:")) {
				// With no -home: option, home stays empty and getClasspath treats the entries as
				// given.
				home = s1.substring("-home:".length());
				break;
			}
		}
		processArgs.add(getClasspath(home, cmd));

		return processArgs;
	}

	private static Properties getClassPathMap() throws IOException {
		Properties p = new Properties();
		// The resource name is relative, so it is looked up next to App in the org.BelreVia
		// package.
		p.load(App.class.getResourceAsStream("classpaths.properties"));
		return p;
	}

	private static String getClasspath(String home, Command cmd) throws IOException {
		String cp = null;
		boolean isHomeProvided = false;
		String homePath = null;
		// Home is applied only if it names an existing directory; otherwise entries stay relative
		// to the launcher's working directory.
		if (home != null && !home.isEmpty() && new File(home).exists() && new File(home).isDirectory()) {
			isHomeProvided = true;
			homePath = new File(home).getAbsolutePath();
		}

		String classPathProp = getClassPathMap().getProperty(cmd.cmd);
		if (classPathProp != null) {
			cp = "";
			// ':' and ';' both become the platform separator, so one classpaths.properties value
			// can use either style before it is split.
			classPathProp = classPathProp.replaceAll(":", File.pathSeparator);
			classPathProp = classPathProp.replaceAll(";", File.pathSeparator);
			String[] classpathSplit = classPathProp.split(File.pathSeparator);
			for (int i = 0; i < classpathSplit.length; i++) {
				String classPathProp1 = classpathSplit[i];
				if (isHomeProvided)
					classPathProp1 = homePath + File.separator + classPathProp1;
				// a wildcard entry resolves to the first matching file in its directory
				if (classPathProp1.contains("*")) {
					// Take the entry "lib/foo-*.jar". The limit of -1 keeps a trailing empty
					// piece, giving ["lib/foo-", ".jar"]. The prefix is cut to "foo-", and the
					// parent directory is listed for names that start with "foo-" and end with
					// ".jar". Only the text before the first '*' and between the first and second
					// '*' is matched.
					String[] split = classPathProp1.split("\\*", -1);
					if (split[0].contains("/"))
						split[0] = split[0].substring(split[0].lastIndexOf("/") + 1);
					else if (split[0].contains("\\"))
						split[0] = split[0].substring(split[0].lastIndexOf("\\") + 1);
					String[] list = new File(classPathProp1).getParentFile().list(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.startsWith(split[0]) && name.endsWith(split[1]);
						}
					});
					// The first match in the listing is used, and File.list gives no fixed order;
					// with no match, the entry is added unchanged.
					if (list != null && list.length > 0)
						cp += new File(classPathProp1).getParent() + File.separator + list[0] + File.pathSeparator;
					else
						cp += classPathProp1 + File.pathSeparator;
				} else
					cp += classPathProp1 + File.pathSeparator;
			}
		} else {
			// In this branch, lax.class.path only has to be present. The classpath is then built
			// from every .jar in the .lax file's directory and in its lib subdirectory, each
			// followed by a separator.
			File laxFile = getLaxFile(home);
			if (laxFile != null) {
				cp = getClassPathFromLax(laxFile);
				if (cp != null) {
					StringBuffer buffer = new StringBuffer();
					File clientDirFile = laxFile.getParentFile();
					File[] listFiles = clientDirFile.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".jar");
						}
					});
					if (listFiles != null && listFiles.length > 0) {
						Arrays.stream(listFiles).forEach(f -> buffer.append(f.getAbsolutePath() + File.pathSeparator));
					}
					File libFile = new File(clientDirFile, "lib");
					if (libFile.exists()) {
						listFiles = libFile.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								return name.endsWith(".jar");
							}
						});
						if (listFiles != null && listFiles.length > 0) {
							Arrays.stream(listFiles).forEach(f -> buffer.append(f.getAbsolutePath() + File.pathSeparator));
						}
					}
					cp = buffer.toString();
				}
			}
		}
		// cp is null when no classpath entry and no usable .lax file are found.
		System.out.println("cp " + cp);
		return cp;
	}

	/**
	 * Returns null if the file can't be read or has no lax.class.path key.
	 */
	private static String getClassPathFromLax(File laxFile) {
		String cp = null;
		Properties laxProperties = new Properties();
		try (InputStream is = new FileInputStream(laxFile)) {
			laxProperties.load(is);
			cp = laxProperties.getProperty("lax.class.path");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cp;
	}

	/**
	 * Searches home, or "." if home is blank, and returns the first .lax file whose lowercased
	 * name contains the fixed word. Directory listing order is unspecified.
	 */
	private static File getLaxFile(String home) {
		File result = null;

		if (home == null || home.trim().isEmpty()) {
			home = ".";
		}
		File currentDir = new File(home);
		File[] listFiles = currentDir.listFiles( new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().contains("surecall") && name.toLowerCase().endsWith(".lax");
			}
		 });
		
		if (listFiles != null && listFiles.length > 0) {
			result = listFiles[0];
		}
		return result;
	}

	private static Properties getKnownCommands() throws IOException {
		Properties p = new Properties();
		p.load(App.class.getResourceAsStream("commands.properties"));
		return p;
	}

	private static Properties getCommandsHelp() throws IOException {
		Properties p = new Properties();
		p.load(App.class.getResourceAsStream("command_help.properties"));
		return p;

	}

	/**
	 * For ["/work", "-v", "-Xmx4g", "run", "a"] this gives working directory /work, options [-v,
	 * -Xmx4g], cmd "run" and args [a]. args[0] is always used up as the directory slot, even when
	 * it is no directory.
	 */
	private static Command parseArgs(String[] args) {
		if (args == null || args.length == 0 || "--help".equals(args[0]) || "-h".equals(args[0])) {
			printHelp();
			return null;
		}
		Command c = new Command();
		File file = new File(args[0]);
		if(file.exists() && file.isDirectory()){
			currentWorkingDir = file;
		}

		String token;
		int i = 1;
		for (i = 1; i < args.length; i++) {
			token = args[i];
			token = stripLeadingAndTrailingQuotes(token);
			if (token.startsWith("-")) {
				c.options.add(token);
			} else {
				// The first token not starting with '-' ends the options and becomes the command
				// name.
				break;
			}
		}
		if (i < args.length) {
			c.cmd = args[i++];
			c.cmd = stripLeadingAndTrailingQuotes(c.cmd);

			while (i < args.length) {
				token = args[i++];
				token = stripLeadingAndTrailingQuotes(token);
				c.args.add(token);
			}
		} else {
			// printHelp exits here, so a Command with a null cmd is never returned.
			System.out.println("No Command specified.");
			printHelp();
		}
		
		validateOptions(args, c);

		return c;
	}

	/**
	 * The JVM exits on the first unknown option, since printHelp calls System.exit.
	 */
	private static void validateOptions(String[] args, Command c) {
		for (String option : c.options) {
			if (!Arrays.asList("-s", "-S", "-v", "-V").contains(option) && !option.startsWith("-Xmx")
					&& !option.startsWith("-home:")) {
				System.out.println("Unknown Option: " + option);
				printHelp();
			}
		}
	}

	/**
	 * "\"a b\"" becomes "a b"; "\"a\"b\"" is left as is because it has a quote inside; a lone "\""
	 * is left as is because its length is 1.
	 */
	private static String stripLeadingAndTrailingQuotes(String str) {
		int length = str.length();
		if (length > 1 && str.startsWith("\"") && str.endsWith("\"") && str.substring(1, length - 1).indexOf('"') == -1)
			str = str.substring(1, length - 1);
		return str;
	}

	private static void printHelp() {

		printHelp("help.txt");
	}

	private static void printHelp(String fileName) {
		// Reads the help text as a resource next to App, printing it line by line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(App.class.getResourceAsStream(fileName)));
		reader.lines().forEach(l -> System.out.println(l));
		System.exit(0);
	}

	/**
	 * Holds the parsed command line: the options before the command name, the name itself, and the
	 * arguments after it.
	 */
	private static class Command {
		ArrayList<String> options = new ArrayList<>();
		String cmd;
		ArrayList<String> args = new ArrayList<>();
	}

}
