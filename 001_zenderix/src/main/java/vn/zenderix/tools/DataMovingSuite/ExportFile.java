/*
 * Gathers one script's output settings from config: the writer type, the file name template, and
 * every property under export.<script>. stored with that prefix removed. getWriterDescriptor
 * builds the writer descriptor from those settings, and generateFileName fills the template from a
 * run's parameters.
 */
package vn.zenderix.tools.DataMovingSuite;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.Writers.ESIWriterCSVDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;
import vn.zenderix.DBTools.Writers.ESIWriterFactory;

public class ExportFile {
    public static final String RIGHT_PREFIX = "export.";
    private final String nameTemplate;
    private final String type;
    private final Properties prop;

    ExportFile(final Properties config, String script) throws ESIException {
        // The type defaults to CSV. An explicit filename wins over filename.template, and with
        // neither of them, script daily of type CSV writes daily.csv.
        this.type = config.getProperty(RIGHT_PREFIX + script + ".type", "CSV");
        String name = config.getProperty(RIGHT_PREFIX + script + ".filename");
        if (name == null) {
            // fall back to the template, then to "<script>.<type>"
            name = config.getProperty(RIGHT_PREFIX + script + ".filename.template", script + "." + type.toLowerCase());
        }
        this.nameTemplate = name;
        this.prop = new Properties();
        final String prefix = RIGHT_PREFIX + script + ".";
        Enumeration<?> en = config.propertyNames();
        String n;
        while (en.hasMoreElements()) {
            n = (String) en.nextElement();
            // A key such as export.daily.writer.separator is kept as writer.separator; the bare
            // prefix itself is skipped.
            if (n.startsWith(prefix) && n.length() > prefix.length()) {
                prop.put(n.substring(prefix.length()), config.getProperty(n));
            }
        }
    }

    public ESIWriterDescriptor getWriterDescriptor(String forceType) throws ESIException {
        // forceType, when set, replaces the configured type.
        ESIWriterDescriptor desc = ESIWriterFactory.buildWriterDescriptor(Optional.ofNullable(forceType).orElse(type));
        final String prefix = "writer.";
        // A CSV mode is set first, so the separator, quote, escape or line end given with it stay.
        final String mode = prefix + ESIWriterCSVDescriptor.CONFIG_CSV_TYPE;
        if (prop.getProperty(mode) != null) {
            desc.setConfigParam(ESIWriterCSVDescriptor.CONFIG_CSV_TYPE, prop.getProperty(mode));
        }
        Enumeration<?> en = prop.propertyNames();
        String n;
        while (en.hasMoreElements()) {
            n = (String) en.nextElement();
            if (n.startsWith(prefix) && !n.equals(mode)) {
                // Each writer.<name> setting is passed to the descriptor as <name>.
                desc.setConfigParam(n.substring(prefix.length()), prop.getProperty(n));
            }
        }
        return desc;
    }

    /**
     * Each {name} that matches a parameter becomes a numbered MessageFormat argument. In its
     * value's text, every run of characters other than letters, digits, dash, underscore and dot
     * is replaced by one underscore. The template sales_{region}.csv with region text "North
     * East/2" becomes sales_{0}.csv and then sales_North_East_2.csv, and a null value is written
     * as null.
     */
    public String generateFileName(ESIVSet params) {
        List<Object> values = new ArrayList<>(params.size());
        String name = this.nameTemplate;
        int i = 0;
        String key;
        for (final String n : params.getNames()) {
            key = "{" + n + "}";
            if (name.contains(key)) {
                name = name.replace(key, "{" + i + "}");
                if (params.get(n) != null) {
                    values.add(params.get(n).toString().replaceAll("[^0-9A-Za-z\\-_.]+", "_"));
                } else {
                    values.add("null");
                }
                i++;
            }
        }
        return MessageFormat.format(name, values.toArray());
    }

}
