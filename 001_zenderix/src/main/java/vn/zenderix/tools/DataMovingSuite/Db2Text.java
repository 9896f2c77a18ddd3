/*
 * Command-line entry point that exports database data to text by running named scripts. It parses
 * options with Commons CLI, loads a properties config and registers JDBC drivers. It then builds a
 * SourceData from the dictionary XML and an ExportData from the config and that source, and calls
 * export once per script argument. Failed steps end the process with distinct exit codes: 99 for
 * options, help or config, 98 for drivers, 97 for the dictionary or source, 96 for the exporter,
 * and 90 when an export returns a negative count.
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

public final class Db2Text {
	final static String PROG_HEADER	= "\nAcme-DBMovingSuite - Db2Text V1.0 - Release 2021.05.31";
	final static String PROG_FOOTER	= "\nIf any problem, please contact Acme Support by email <support@acme.example>";

	final static String OPT_HELP	= "help";
	final static String OPT_DEBUG	= "debug";
	final static String OPT_VERBOSE	= "verbose";

	final static String OPT_CONFIG		= "config";
	final static String OPT_SOURCE_DICT	= "source";
	final static String OPT_DEST_TYPE	= "type";

	final static boolean TEST_MODE	= false;

	public static void main(String[] args) {
		final Options opt	= new Options();
		opt.addOption(OPT_CONFIG.substring(0, 1), OPT_CONFIG, true, "config file (required)");
		opt.addOption(null, OPT_SOURCE_DICT, true, "source dictionary XML file (override those's in config)");
		opt.addOption(null, OPT_DEST_TYPE, true, "destination file type (default is CSV)");
		opt.addOption(null, OPT_DEBUG, false, "turn debug on");
		opt.addOption(OPT_VERBOSE.substring(0, 1), OPT_VERBOSE, false, "turn verbose on");
		opt.addOption(null, OPT_HELP, false, "print help");
		opt.addOption(null, "sample", false, "create a sample config/dictionary to file sample-export.conf and sample.source.xml");

		// OptionBuilder keeps static state, so these calls configure the next create call. Two
		// values split on '=' make -D a=b yield a and b, so getOptionValues returns names and
		// values interleaved.
		OptionBuilder.withArgName("param=value");
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("use value for given param");
		final Option optParams	= OptionBuilder.create("D");

		opt.addOption(optParams);

		final CommandLineParser cmdParse	= new PosixParser();
		final CommandLine		cmd;

		try {
			cmd	= cmdParse.parse(opt, args);
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			System.exit(99);
			// The return after System.exit lets the compiler treat the final cmd as definitely
			// assigned below.
			return;
		}

		boolean	verbose	= false;
		boolean	debug	= false;
		if (cmd.hasOption(OPT_VERBOSE)) {
			verbose	= true;
		}

		if (cmd.hasOption(OPT_DEBUG)) {
			// Debug implies verbose.
			verbose	= debug	= true;
		}

		// save sample files
		if (cmd.hasOption("sample")) {
			System.out.println("Save sample files");

			// Copies the two bundled resources into the working directory and stops; Files.copy
			// throws if a target already exists, and that error is only printed.
			String[]		names	= {"sample-export.conf", "sample.source.xml"};
			for (String n : names) {
				System.out.println("File: " + n);
				final InputStream	input	= Db2Text.class.getResourceAsStream(n);
				if (input != null)
					try {
						Files.copy(input, Paths.get(n));
						input.close();
					} catch (IOException e) {
						System.err.println(e.getClass().getName() + ": " + e.getMessage());
					}
			}

			return;
		}

		final String[]	scripts	= cmd.getArgs();
		String[]		params	= new String[0];
		if (cmd.hasOption('D')) {
			params	= cmd.getOptionValues('D');
		}

		// Verbose output comes before the help check, so it prints even when the run then stops
		// for help.
		if (verbose) {
			System.out.println(PROG_HEADER);

			System.out.print("Scripts to run: ");
			System.out.println(Arrays.toString(cmd.getArgs()));

			if (params.length > 0) {
				System.out.print("Command line params: ");
				System.out.println(Arrays.toString(params));
			}
		}

		// A missing -c option is treated like a help request.
		if (cmd.hasOption(OPT_HELP) || !cmd.hasOption(OPT_CONFIG)) {
			final HelpFormatter h	= new HelpFormatter();
			h.printHelp("java " + Db2Text.class.getCanonicalName()
							+ " -" + OPT_CONFIG.substring(0, 1) + " config-file [options] "
							+ "[-D param=value...] script-name1 script-name2...",
					PROG_HEADER, opt, PROG_FOOTER);
			System.exit(99);
		}

		// An odd count means some -D lacked its value part, e.g. -D a alone yields just [a].
		if (params.length%2 != 0) {
			System.err.println("at least one \"-D param=value\" is wrong. must be odd of value.");
			System.exit(99);
		}

		final Map<String, String>	paramMap	= new HashMap<>();
		for (int i=0; i<params.length; i+=2) {
			paramMap.put(params[i], params[i+1]);
		}

		// build configuration
		Properties	config	= new Properties();
		try {
			// FileReader uses the platform default charset; a missing or unreadable file exits
			// with 99.
			config.load(new FileReader(cmd.getOptionValue(OPT_CONFIG)));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(99);
		}

		/* ---------------------- Class.forName for JDBC drivers ------------------------*/
		final String	drivers = System.getProperty("jdbc.drivers", config.getProperty("jdbc.drivers"));

		// load drivers to DriverManager classes
		if (drivers != null) {
			if (debug) {
				System.out.println("Loading drivers: " + drivers);
			}

			// A jdbc.drivers system property overrides the config key. Entries are comma-separated
			// with optional spaces, and each is instantiated through its public no-argument
			// constructor and registered. The first failure ends the run with 98.
			for (final String d : drivers.split("\\s*,\\s*")) {
				try {
					final Class<Driver>	driverClass	= (Class<Driver>) Class.forName(d);
					DriverManager.registerDriver(driverClass.getConstructor().newInstance());
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
						| NoSuchMethodException | InvocationTargetException | SQLException e) {
					e.printStackTrace();
					System.exit(98);
					return;
				}
			}
		}

		/* ---------------------- Prepare Source Parser ------------------------*/
		File	sourceDictFile	= null;
		// --source overrides the config's source key; one of the two is required.
		if (cmd.hasOption(OPT_SOURCE_DICT))
			sourceDictFile	= new File(cmd.getOptionValue(OPT_SOURCE_DICT));
		else if (config.containsKey(OPT_SOURCE_DICT)) {
			sourceDictFile	= new File(config.getProperty(OPT_SOURCE_DICT));
		} else {
			System.err.println("No dictionary param");
			System.exit(97);
			return;
		}

		if (! sourceDictFile.exists() || !sourceDictFile.isFile()) {
			System.err.println("Dictionary file is not found " + sourceDictFile.getAbsolutePath());
			System.exit(97);
			return;
		}

		final SourceData	source;
		try {
			source	= new SourceData(config, sourceDictFile);
		} catch (ESIException e) {
			System.err.println("There are problems in config file.");
			System.err.println(e.toString());
			System.exit(97);
			return;
		}

		/* ---------------------- Prepare Dest Builder ------------------------*/
		final ExportData	exporter;

		try {
			exporter	= new ExportData(config, source);
			// forceType is null when --type is absent.
			exporter.forceType	= cmd.getOptionValue(OPT_DEST_TYPE);
		} catch (ESIException e) {
			System.err.println("There are problems in config file.");
			System.err.println(e.toString());
			System.exit(96);
			return;
		}

		/* ---------------------- Process the req ------------------------*/
		final long	startTime	= System.currentTimeMillis();

		// Scripts run in command-line order, and the first negative result stops the remaining
		// ones.
		for (final String s : scripts) {
			if (verbose) {
				System.out.println("Starting to export data of script \"" + s + "\"");
			}

			final int	rows	= exporter.export(s, paramMap, verbose, debug);
			if (rows < 0) {
				System.err.println("ERROR: code " + String.valueOf(rows));
				System.exit(90);
				return;
			}
		}

		final long	endTime	= System.currentTimeMillis();
		if (verbose) {
			// Integer division reports whole seconds, so 2500 ms prints 2.
			System.out.println("Everything finished in " + NumberFormat.getIntegerInstance().format((endTime-startTime)/1000) + "-seconds");
		}
	}
}
