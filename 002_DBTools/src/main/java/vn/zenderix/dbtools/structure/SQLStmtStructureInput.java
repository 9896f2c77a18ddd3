/*
 * Splits a UTF-8 stream into SQL statements at a single separator character and, while reading
 * each one, tries to recognise its DDL command, object keyword and table name. hasNext does all
 * the reading: it fills the statement buffer and sets the three DDL fields, which the getters
 * return until the next read. next hands the buffer out and clears it. Leading whitespace and line
 * or block comments are dropped only before a statement's first character, and the separator
 * itself is never returned.
 */
package vn.zenderix.dbtools.structure;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Pattern;

public class SQLStmtStructureInput implements Closeable, Iterator<String> {

    private final BufferedReader reader;
    private final char separator;
    private final StringBuilder stmtBuffer;
    /**
     * Set only once read returns -1; until then hasNext keeps reading.
     */
    private boolean endOfReader;
    /**
     * Counts whitespace appended while the command is still unknown, across the whole statement.
     */
    private int spaceCount = 0;
    /**
     * Group 1 is the command, group 2 the whole object phrase, groups 3 to 11 the object keywords,
     * 12 the name and 13 an optional parenthesised list. The name must start with a letter, which
     * under CASE_INSENSITIVE includes lower case.
     */
    private final Pattern TABLE_NAME_EXTRACT;
    /**
     * These three are reset at the start of every read in hasNext and stay null when the
     * statement's head does not match.
     */
    private String ddlCommand;
    private String ddlObject;
    private String ddlTableName;

    public SQLStmtStructureInput(InputStream inputStream, char separator) {
        endOfReader = false;
        // Always decoded as UTF-8, whatever the platform default.
        reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        this.separator = separator;
        stmtBuffer = new StringBuilder();
        // case-insensitive match of the DDL command, object and table name
        TABLE_NAME_EXTRACT = Pattern.compile("^(CREATE|ALTER|DROP|TRUNCATE|RENAME)\\s+((TABLE)|(TABLE)[\\w\\s]+|(TEMPORARY\\s+TABLE)[\\w\\s]+|(INDEX)\\s+\\w+\\s+ON|(UNIQUE)\\s+INDEX\\s+\\w+\\s+ON|(FULLTEXT)\\s+INDEX\\s+\\w+\\s+ON|(TRIGGER)[\\w\\s]+\\s+ON|[\\w\\s]+(VIEW)|[\\w\\s]+(EVENT)[\\w\\s]+)\\s+[\"`]?([A-Z]\\w*)[\"`]?(\\s*\\([^(]+\\)\\s*)?[^\\w]+",
                Pattern.CASE_INSENSITIVE);
        ddlCommand = null;
        ddlObject = null;
        ddlTableName = null;
    }

    @Override
    public void close() throws IOException {
        reader.close();

    }

    @Override
    public boolean hasNext() {
        // Reads only when the buffer is empty, so repeated hasNext calls consume nothing more. A
        // segment left empty (";;", or only whitespace and comments) is passed over.
        while (stmtBuffer.length() == 0 && !endOfReader) {
            try {
                ddlTableName = null;
                ddlObject = null;
                ddlCommand = null;
                int c = 0;
                // State 0 is plain text, 1 and 2 count the dashes of "--", 3 is inside a line
                // comment, 4 follows a '/', 5 is inside a block comment and 6 follows a '*' within
                // it.
                int state = 0;
                while (c >= 0) {
                    c = reader.read();
                    if (c < 0) {
                        break;
                    }
                    // Checked before any comment handling, so the separator ends the segment even
                    // inside a leading comment, and it is never appended.
                    if (c == separator) {
                        break;
                    }
                    // Comments and whitespace are dropped only while the buffer is empty; once a
                    // statement has begun, everything up to the separator is kept.
                    if (stmtBuffer.length() == 0) {
                        if (c == '-' && state <= 1) {
                            state++;
                            continue;
                        } else if (c == ' ' || c == '\t') {
                            // In states 2 to 6 a space or tab is skipped, and straight after "--"
                            // it opens the line comment.
                            if (state >= 2) {
                                if (state == 2)
                                    state = 3; // space state
                                continue;
                            }
                            // A space or tab in state 0 or 1 resets to plain text and is then
                            // skipped as whitespace below.
                            state = 0;
                        } else {
                            if (c == '/' && state == 0) {
                                state = 4;
                                continue;
                            }
                            if (state == 4 && c == '*') {
                                state = 5;
                                continue;
                            }
                            if (state == 5 && c == '*') {
                                state = 6;
                                continue;
                            }
                            if (state == 6 && c == '/') {
                                state = 0;
                                continue;
                            }
                            // Inside a line or block comment, any character other than a line
                            // break is skipped.
                            if ((state == 3 || state >= 5) && (c != '\n' && c != '\f' && c != '\r')) {
                                continue;
                            }
                        }

                        // A line break ends a line comment but not a block comment.
                        if (Character.isWhitespace(c)) {
                            state = state >= 5 ? 5 : 0;
                            continue;
                        }
                    }
                    stmtBuffer.append((char) c);
                    // Detection runs only until the command is found, and only at non-alphanumeric
                    // characters such as spaces, quotes or parentheses.
                    if (ddlCommand==null && !Character.isLetterOrDigit(c)) {
                        if(Character.isWhitespace(c))
                            spaceCount = spaceCount + 1;
                        // Matching starts at the third whitespace, or at the second when a
                        // punctuation mark follows it. Example: "CREATE TABLE t " is tried at the
                        // space after t, and "CREATE TABLE t(" at the parenthesis.
                        if(spaceCount<3 && !(spaceCount==2 && !Character.isWhitespace(c)))
                            continue;
                        var matcher = TABLE_NAME_EXTRACT.matcher(stmtBuffer.toString());
                        // matches needs the whole buffer to fit, so a failed attempt is simply
                        // repeated at the next qualifying character.
                        if (matcher.matches()) {
                            ddlCommand = matcher.group(1);
                            // The loop stops before the last group, the parenthesised list. The
                            // first non-null group without spaces becomes the object and the next
                            // different one becomes the table name. Example: "CREATE INDEX idx ON
                            // t " skips group 2 "INDEX idx ON", takes "INDEX" from group 6 and
                            // then "t" from group 12.
                            for(int j=2;j<matcher.groupCount() && ddlTableName == null;j++) {
                                var group = matcher.group(j);
                                if(group!=null && !group.isEmpty() && !group.contains(" ")) {
                                    if (ddlObject == null)
                                        ddlObject = group;
                                    else if(!ddlObject.equals(group))
                                        ddlTableName = group;
                                }
                            }
                        }
                    }
                }
                // Text after the last separator is still returned as a final statement.
                if (c < 0) endOfReader = true;
            } catch (IOException e) {
                // A read error ends iteration, keeping any partial text already buffered and
                // leaving endOfReader false.
                return false;
            }
        }
        // After the loop the buffer either holds a statement or the reader is exhausted, so this
        // is true only when a statement is waiting.
        return stmtBuffer.length() > 0 || !endOfReader;
    }

    @Override
    public String next() {
        // Returns only what hasNext buffered; calling next first, or twice in a row, finds the
        // buffer empty and throws.
        if (stmtBuffer.length() > 0) {
            String out = stmtBuffer.toString();
            stmtBuffer.setLength(0);
            // Reset here so the next statement's detection counts its whitespace from zero.
            spaceCount = 0;
            return out;
        }
        throw new IllegalStateException("Nothing to read");
    }

    /**
     * Null unless the statement's head matched; the value keeps the input's case, so compare it
     * ignoring case as Main does.
     */
    public String getDDLCommand() {
        return ddlCommand;
    }

    public String getDDLTableName() {
        return ddlTableName;
    }

    /**
     * Holds the first space-free keyword group, such as TABLE or INDEX, in the input's case.
     */
    public String getDDLObject() {
        return ddlObject;
    }
}
