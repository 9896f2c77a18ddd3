/*
 * Turns a comma-separated load script into table data loads on a SQLStmtStructureChanges, in line
 * order: each statement id is looked up in the dictionary, then the table, statement, file path,
 * header line count and blob format go to loadTableData.
 */
package vn.zenderix.dbtools.structure;

import java.io.BufferedReader;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtDict;

public class SQLStmtDataLoad {

    private final static Logger logger = Logger.getLogger(SQLStmtDataLoad.class.getName());

    /**
     * Each line is table,stmtId[,file[,header[,blobFormat]]]; lines with fewer than two fields or
     * starting with '#' are skipped. Returns false at the first unknown statement id, leaving
     * earlier lines already added.
     */
    public static boolean populateLoadScript(String dataDirectory, BufferedReader reader, ESIStmtDict dict, SQLStmtStructureChanges changes) {
        // A non-empty directory gets a trailing slash so concatenation forms the path: "data" and
        // "a.csv" give "data/a.csv".
        if (!dataDirectory.isEmpty() && !dataDirectory.endsWith("/"))
            dataDirectory = dataDirectory + "/";
        // Splits at every comma with no quoting, so no field can hold a comma.
        List<String[]> stmtAndFiles = reader.lines().map(line -> line.split(",")).collect(Collectors.toList());
        for (var stmtAndFile : stmtAndFiles) {
            if (stmtAndFile.length < 2)
                continue;
            // Tested before trimming, so " #t" is not skipped.
            if (stmtAndFile[0].startsWith("#")) {
                continue;
            }
            ESIStmt stmt = dict.getSQLStmt(stmtAndFile[1].trim());
            var id = stmtAndFile.length >= 3 ? stmtAndFile[2].trim() : "dummy";
            var fileKey = stmtAndFile.length >= 3 ? stmtAndFile[2].trim() : "";
            var fileName = !fileKey.isEmpty()?dataDirectory + fileKey:"dummy://file";
            if (stmt == null) {
                logger.warning("No stmtId=" + stmtAndFile[1]);
                return false;
            }
            logger.info("Adding data load by " + stmt.getStmtID() + " into table " + stmtAndFile[0] + " from file " + fileName);
            // Header counts as one line only for "1" or a case-insensitive "true".
            var header = (stmtAndFile.length >= 4 &&
                    (stmtAndFile[3].trim().equals("1") || stmtAndFile[3].trim().equalsIgnoreCase("true")));
            var blobFormat = stmtAndFile.length >= 5 ? stmtAndFile[4].trim() : null;
            changes.loadTableData(stmtAndFile[0].trim(), stmt, id, fileName, header ? 1 : 0,blobFormat);
        }
        return true;
    }
}
