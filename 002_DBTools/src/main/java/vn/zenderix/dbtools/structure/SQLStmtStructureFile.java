/*
 * Reads a SQL file through SQLStmtStructureInput, opening it as a stream that the reader's close
 * also closes.
 */
package vn.zenderix.dbtools.structure;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class SQLStmtStructureFile extends SQLStmtStructureInput {

    public SQLStmtStructureFile(Path sqlFile, char separator) throws IOException {
        super(Files.newInputStream(sqlFile, StandardOpenOption.READ), separator);
    }

}
