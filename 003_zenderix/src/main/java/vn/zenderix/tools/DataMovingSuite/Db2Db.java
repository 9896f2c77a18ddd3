/*
 * Reads the command line and a properties config file, registers the listed JDBC drivers, and
 * finds the source and destination dictionary files. It then builds SourceData, DestData and
 * MoveData and runs each script name given on the command line, in order, through MoveData.move.
 * The exit code tells where a run stopped: 99 for the command line or config file, 98 for a
 * driver, 97 for dictionaries or source/destination setup, 96 for script setup, and 90 for a
 * script that failed. The sample option skips all of this and only copies bundled resources into
 * the working directory.
 */
package vn.zenderix.tools.DataMovingSuite;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import vn.zenderix.DBTools.ESIException;

/** Moving data from db-2-db via callable => query => insert/update
 */
public final class Db2Db {
	static final String PROG_HEADER = "\nAcme-DBMovingSuite - Db2Db V1.1 (re-written) - Release 2021.05.31";
	static final String PROG_FOOTER = "\nIf any problem, please contact Acme Support by email <support@acme.example>";

	static final String OPT_HELP = "help";
	static final String OPT_DEBUG = "debug";
	static final String OPT_VERBOSE = "verbose";
	static final String OPT_NOCOMMIT = "nocommit";
	static final String OPT_CONFIG = "config";
	static final String OPT_SOURCE_DICT = "source";
	static final String OPT_DEST_DICT = "dest";
	static final boolean TEST_MODE = false;

	public static void main(String[] args) {
		Options opt = new Options();
		// The short option is the first letter of the long name, so "c" for config and "v" for
		// verbose.
		opt.addOption(OPT_CONFIG.substring(0, 1), OPT_CONFIG, true, "config file (required)");
		opt.addOption(null, OPT_SOURCE_DICT, true, "source dictionary XML file (override those's in config)");
		opt.addOption(null, OPT_DEST_DICT, true, "destination dictionary XML file (default is same as source)");
		opt.addOption(null, OPT_DEBUG, false, "turn debug on");
		opt.addOption(OPT_VERBOSE.substring(0, 1), OPT_VERBOSE, false, "turn verbose on");
		opt.addOption(null, OPT_NOCOMMIT, false, "run but do not commit at the end (for transactional script only)");
		opt.addOption(null, OPT_HELP, false, "print help");
		opt.addOption(null, "sample", false, "create a sample config/dictionaries to files sample.conf, sample.destination.xml and sample.source.xml");
		
		// OptionBuilder keeps its settings in static state that create("D") uses up, so these
		// calls must stay together and in this order. Two values per option plus the value
		// separator split "param=value" into a name and a value, so "-D a=1 -D b=2" gives the flat
		// list [a, 1, b, 2].
		OptionBuilder.withArgName("param=value");
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("use value for given param");
		Option optParams = OptionBuilder.create("D");
		opt.addOption(optParams);
		
		CommandLineParser cmdParse = new PosixParser();
		CommandLine cmd;
		try {
			cmd = cmdParse.parse(opt, args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			// The return after System.exit lets the compiler treat cmd as definitely assigned
			// below.
			System.exit(99);
			return;
		}

		boolean verbose = false;
		boolean debug = false;
		boolean nocommit = false;
		if (cmd.hasOption(OPT_VERBOSE)) {
			verbose = true;
		}
		if (cmd.hasOption(OPT_DEBUG)) {
			// Debug also turns on verbose, so every debug run prints the verbose status lines as
			// well.
			debug = true;
			verbose = true;
		}
		
		if (cmd.hasOption(OPT_NOCOMMIT)) {
			nocommit = true;
		}
		
		// This check comes before the config check, so it works without -c. The resource names
		// have no leading slash, so they resolve against this class's package. A missing resource
		// is skipped without a message, and a target file that already exists makes Files.copy
		// throw an IOException, which is printed before the loop moves on.
		if (cmd.hasOption("sample")) {
			System.out.println("Save sample files");
			String[] names = { "sample.conf", "sample.destination.xml", "sample.source.xml" };
			for (String n : names) {
				System.out.println("File: " + n);
				InputStream input = Db2Db.class.getResourceAsStream(n);
				if (input != null) {
					try {
						Files.copy(input, Paths.get(n));
						input.close();
					} catch (IOException e) {
						System.err.println(e.getClass().getName() + ": " + e.getMessage());
					}
				}
			}
			return;
		}
		
		String[] scripts = cmd.getArgs();
		String[] params = new String[0];
		if (cmd.hasOption('D')) {
			params = cmd.getOptionValues('D');
		}
		if (verbose) {
			System.out.println(PROG_HEADER);
			System.out.print("Scripts to run: ");
			System.out.println(Arrays.toString(cmd.getArgs()));
			if (params.length > 0) {
				System.out.print("Command line params: ");
				System.out.println(Arrays.toString(params));
			}
		}
		
		// The process exits with 99 both for an explicit help request and for a missing -c. In
		// verbose mode the header and script list have already been printed by this point.
		if (cmd.hasOption(OPT_HELP) || !cmd.hasOption(OPT_CONFIG)) {
			HelpFormatter h = new HelpFormatter();
			h.printHelp("java " + Db2Db.class.getCanonicalName()
					+ " -c config-file [options] [-D param=value...] script-name1 script-name2...",
					PROG_HEADER, opt, PROG_FOOTER);
			System.exit(99);
		}

		// build parameters
		if (params.length % 2 != 0) {
			// Each -D adds a name and a value, so an odd count means a pair is incomplete.
			System.err.println("at least one \"-D param=value\" is wrong. must be odd of value.");
			System.exit(99);
		}
		
		Map<String, String> paramMap = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			// When the same name is given more than once, the later -D value replaces the earlier
			// one.
			paramMap.put(params[i], params[i + 1]);
		}
		
		// load config and drivers
		Properties config = new Properties();
		try {
			config.load(new FileReader(cmd.getOptionValue(OPT_CONFIG)));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(99);
		}
		
		// A JVM system property jdbc.drivers takes priority over the config entry. The list is
		// split on commas, with spaces around them trimmed, so "a.Drv , b.Drv" gives two class
		// names.
		String drivers = System.getProperty("jdbc.drivers", config.getProperty("jdbc.drivers"));
		if (drivers != null) {
			if (debug) {
				System.out.println("Loading drivers: " + drivers);
			}
			
			for (String d : drivers.split("\\s*,\\s*")) {
				try {
					@SuppressWarnings("unchecked")
					Class<Driver> driverClass = (Class<Driver>) Class.forName(d);
					// Each driver class needs a public no-argument constructor. The first driver
					// that fails ends the run with 98, and later drivers are not loaded.
					DriverManager.registerDriver(driverClass.getConstructor().newInstance());
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException | SQLException e) {
					e.printStackTrace();
					System.exit(98);
					return;
				}
			}
		}
		
		// do moving
		File sourceDictFile;
		// The command-line value takes priority over the config key, which has the same name as
		// the option ("source").
		if (cmd.hasOption(OPT_SOURCE_DICT)) {
			sourceDictFile = new File(cmd.getOptionValue(OPT_SOURCE_DICT));
		} else if (config.containsKey(OPT_SOURCE_DICT)) {
			sourceDictFile = new File(config.getProperty(OPT_SOURCE_DICT));
		} else {
			System.err.println("No dictionary param");
			System.exit(97);
			return;
		}

		if (!sourceDictFile.exists() || !sourceDictFile.isFile()) {
			System.err.println("Dictionary file is not found " + sourceDictFile.getAbsolutePath());
			System.exit(97);
			return;
		}
		
		// The destination dictionary is optional; when neither the option nor the config key is
		// set, DestData is built from the source dictionary instead.
		File destDictFile = null;
		if (cmd.hasOption(OPT_DEST_DICT)) {
			destDictFile = new File(cmd.getOptionValue(OPT_DEST_DICT));
		} else if (config.containsKey(OPT_DEST_DICT)) {
			destDictFile = new File(config.getProperty(OPT_DEST_DICT));
		}
		if (destDictFile != null) {
			if (!destDictFile.exists() || !destDictFile.isFile()) {
				System.err.println("Dictionary file is not found " + destDictFile.getAbsolutePath());
				System.exit(97);
				return;
			}
		}

		SourceData source;
		try {
			// Any ESIException thrown while building a side is reported as a config problem and
			// ends the run before any script starts.
			source = new SourceData(config, sourceDictFile);
		} catch (ESIException e) {
			System.err.println("There are problems in config file.");
			System.err.println(e.toString());
			System.exit(97);
			return;
		}
		DestData dest;
		try {
			dest = new DestData(config, destDictFile != null ? destDictFile : sourceDictFile);
		} catch (ESIException e) {
			System.err.println("There are problems in config file.");
			System.err.println(e.toString());
			System.exit(97);
			return;
		}
		
		MoveData move;
		try {
			// MoveData checks every script defined in the config here, so one broken definition
			// stops the run even if that script was not requested.
			move = new MoveData(config, source, dest);
		} catch (ESIException e) {
			System.err.println("There are problems in config file.");
			System.err.println(e.toString());
			System.exit(96);
			return;
		}
		
		long startTime = System.currentTimeMillis();
		// Scripts run one after another. The first negative result exits with 90, so later scripts
		// are never started.
		for (String s: scripts) {
			if (verbose) {
				System.out.println("Starting to move data of script \"" + s + "\"");
			}
			
			int rows = move.move(s, paramMap, nocommit, verbose, debug);
			if (rows < 0) {
				System.err.println("ERROR: code " + String.valueOf(rows));
				System.exit(90);
				return;
			}
		}

		long endTime = System.currentTimeMillis();
		
		if (verbose) {
			// Integer division truncates the elapsed time, so 1999 ms is shown as 1 second.
			System.out.println("Everything finished in " + NumberFormat.getIntegerInstance().format((endTime-startTime)/1000L) + "-seconds");
		}
	}

}
