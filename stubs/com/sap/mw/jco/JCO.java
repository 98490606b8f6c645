/*
 * Stand-in for SAP's JCo connector (see README): not SAP's code. Against a real SAP system,
 * SAP's own connector jar takes the place of this folder.
 *
 * Its SAP system is the local folder named by mshost. A function is a sub-folder of that name,
 * and each <TABLE>.csv in it is one of its table parameters: the field names on the first line,
 * ';' between fields.
 */
package com.sap.mw.jco;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Entry point of the connector: clients, repositories, functions and their parameters.
 */
public final class JCO {

    private JCO() {
    }

    /**
     * Creates a client for the system named by mshost; connect() logs it on.
     */
    public static Client createClient(String client, String user, String passwd, String lang, String mshost,
            String r3name, String group) {
        Properties properties = new Properties();
        String[] names = { "client", "user", "passwd", "lang", "mshost", "r3name", "group" };
        String[] values = { client, user, passwd, lang, mshost, r3name, group };
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                properties.setProperty(names[i], values[i]);
            }
        }
        return new Client(properties);
    }

    /**
     * Logs the client off.
     */
    public static void releaseClient(Client client) {
        if (client != null) {
            client.connected = false;
        }
    }

    /**
     * A connection to the SAP system.
     */
    public static class Client {
        private final Properties properties;
        private boolean connected;

        Client(Properties properties) {
            this.properties = properties;
        }

        public void connect() {
            File system = getSystem();
            if (!system.isDirectory()) {
                throw new Exception("SAP system not found (no folder " + system.getAbsolutePath() + ")");
            }
            connected = true;
        }

        public String getAttributes() {
            return "system " + properties.getProperty("mshost") + ", client " + properties.getProperty("client")
                    + ", user " + properties.getProperty("user") + ", language " + properties.getProperty("lang");
        }

        /**
         * @return a copy of the logon values.
         */
        public Properties getProperties() {
            return (Properties) properties.clone();
        }

        public void execute(Function function) {
            checkConnected();
            function.execute();
        }

        void checkConnected() {
            if (!connected) {
                throw new Exception("Client is not connected");
            }
        }

        File getSystem() {
            String mshost = properties.getProperty("mshost");
            if (mshost == null) {
                throw new Exception("No mshost among the logon values");
            }
            return new File(mshost);
        }
    }

    /**
     * The functions of the client's system, looked up through that client.
     */
    public static class Repository {
        private final Client client;

        /**
         * The name argument is ignored in this stub; in JCo it names the repository.
         */
        public Repository(String name, Client client) {
            this.client = client;
        }

        /**
         * @return the template of the function, or null if the system has no such function.
         */
        public IFunctionTemplate getFunctionTemplate(final String functionName) {
            client.checkConnected();
            final File folder = new File(client.getSystem(), functionName);
            if (!folder.isDirectory()) {
                return null;
            }
            return new IFunctionTemplate() {
                @Override
                public Function getFunction() {
                    return new Function(functionName, folder);
                }

                @Override
                public String toString() {
                    return "Function template " + functionName;
                }
            };
        }
    }

    /**
     * A function with its import, export and table parameters.
     */
    public static class Function {
        private final String name;
        private final File folder;
        private final ParameterList importParameterList = new ParameterList();
        private final ParameterList exportParameterList = new ParameterList();
        private final ParameterList tableParameterList = new ParameterList();

        Function(String name, File folder) {
            this.name = name;
            this.folder = folder;
        }

        public ParameterList getImportParameterList() {
            return importParameterList;
        }

        public ParameterList getExportParameterList() {
            return exportParameterList;
        }

        public ParameterList getTableParameterList() {
            return tableParameterList;
        }

        /**
         * Fills each table parameter with the rows that SO_IDRANGE (1-based positions) selects,
         * at most MAXROWS of them, and reports in the structure RETURN.
         */
        void execute() {
            Structure result = exportParameterList.getStructure("RETURN");
            File[] files = folder.listFiles((dir, fileName) -> fileName.endsWith(".csv"));
            if (files == null) {
                throw new AbapException("Function " + name + " cannot list its folder " + folder);
            }
            Arrays.sort(files);
            Map<String, Table> tables = new LinkedHashMap<String, Table>();
            for (File file : files) {
                String tableName = file.getName().substring(0, file.getName().length() - 4);
                try {
                    tables.put(tableName, readTable(tableName, file));
                } catch (IOException | IllegalArgumentException e) {
                    result.setValue("E", "TYPE");
                    result.setValue("Function " + name + " cannot read " + file.getName() + ": " + e.getMessage(), "MESSAGE");
                    return;
                }
            }
            Object idrange = importParameterList.values.get("SO_IDRANGE");
            Structure range = idrange instanceof Structure ? (Structure) idrange : new Structure();
            long low = toNumber(range.getString("LOW"), 1);
            long high = toNumber(range.getString("HIGH"), Long.MAX_VALUE);
            long maxRows = toNumber(importParameterList.getString("MAXROWS"), Long.MAX_VALUE);
            StringBuilder message = new StringBuilder();
            for (Table table : tables.values()) {
                List<String[]> selected = new ArrayList<String[]>();
                for (long position = Math.max(1, low); position <= Math.min(high, table.rows.size())
                        && selected.size() < maxRows; position++) {
                    selected.add(table.rows.get((int) position - 1));
                }
                table.rows = selected;
                tableParameterList.values.put(table.getName(), table);
                message.append(message.length() == 0 ? "" : ", ").append(selected.size()).append(" rows of ").append(table.getName());
            }
            result.setValue("S", "TYPE");
            result.setValue("Selected " + message + " with import parameters " + importParameterList, "MESSAGE");
        }

        private static Table readTable(String tableName, File file) throws IOException {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            String[] fieldNames = lines.isEmpty() ? new String[0] : lines.get(0).split(";", -1);
            List<String[]> rows = new ArrayList<String[]>();
            for (int i = 1; i < lines.size(); i++) {
                if (lines.get(i).isEmpty()) {
                    continue;
                }
                String[] fields = lines.get(i).split(";", -1);
                if (fields.length != fieldNames.length) {
                    throw new IllegalArgumentException("line " + (i + 1) + " has " + fields.length
                            + " fields where its header line has " + fieldNames.length);
                }
                rows.add(fields);
            }
            return new Table(tableName, fieldNames, rows);
        }

        private static long toNumber(String value, long empty) {
            if (value == null || value.trim().isEmpty()) {
                return empty;
            }
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new ConversionException("Import parameter is not a number: " + value);
            }
        }

        @Override
        public String toString() {
            return "Function " + name;
        }
    }

    /**
     * Named parameters: plain values, structures and tables.
     */
    public static class ParameterList {
        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        /**
         * Any name is accepted and stored in this stub, even one the function does not declare,
         * whereas JCo throws a JCO.Exception for a name that is not a field of the parameter list.
         */
        public void setValue(String value, String name) {
            values.put(name, value);
        }

        public void setValue(int value, String name) {
            values.put(name, String.valueOf(value));
        }

        /**
         * A name that is not yet present gives a new empty structure, which is stored under that
         * name, whereas JCo throws for a name the function does not declare; execute relies on
         * this stub behaviour to create RETURN.
         */
        public Structure getStructure(String name) {
            Object value = values.get(name);
            if (value == null) {
                value = new Structure();
                values.put(name, value);
            }
            if (!(value instanceof Structure)) {
                throw new Exception("Parameter " + name + " is not a structure");
            }
            return (Structure) value;
        }

        /**
         * @return the table, or null if there is none of that name.
         */
        public Table getTable(String name) {
            // A name that is not a table parameter gives null in this stub, unlike JCo, which
            // throws; before execute has run, every name gives null here.
            Object value = values.get(name);
            return value instanceof Table ? (Table) value : null;
        }

        String getString(String name) {
            Object value = values.get(name);
            return value instanceof String ? (String) value : null;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    /**
     * A structure: named fields holding text.
     */
    public static class Structure {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public void setValue(String value, String name) {
            fields.put(name, value);
        }

        /**
         * Any field name that was never set gives an empty string in this stub, whereas JCo throws
         * for a name that is not a field of the structure.
         */
        public String getString(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        @Override
        public String toString() {
            return fields.toString();
        }
    }

    /**
     * A table: rows of named fields, read at the current row.
     */
    public static class Table {
        private final String name;
        private final String[] fieldNames;
        private List<String[]> rows;
        private int row;

        Table(String name, String[] fieldNames, List<String[]> rows) {
            this.name = name;
            this.fieldNames = fieldNames;
            this.rows = rows;
        }

        public String getName() {
            return name;
        }

        public int getNumRows() {
            return rows.size();
        }

        public int getNumFields() {
            return fieldNames.length;
        }

        public void setRow(int row) {
            if (row < 0 || row >= rows.size()) {
                throw new Exception("Row " + row + " is out of range of table " + name);
            }
            this.row = row;
        }

        public String getString(String field) {
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldNames[i].equals(field)) {
                    return rows.get(row)[i];
                }
            }
            throw new Exception("Field " + field + " not found in table " + name);
        }

        /**
         * @return the field's number, or null when it is empty.
         */
        public BigDecimal getBigDecimal(String field) {
            String value = getString(field).trim();
            if (value.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(value);
            } catch (NumberFormatException e) {
                throw new ConversionException("Cannot convert \"" + value + "\" of field " + field + " to a number");
            }
        }

        /**
         * @return the field's date (yyyyMMdd), or null when it is empty.
         */
        public Date getDate(String field) {
            String value = getString(field).trim();
            if (value.isEmpty()) {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date == null || position.getIndex() != value.length()) {
                throw new ConversionException("Cannot convert \"" + value + "\" of field " + field + " to a date");
            }
            return date;
        }
    }

    /**
     * Any failure of the connector.
     */
    public static class Exception extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Exception(String message) {
            super(message);
        }
    }

    /**
     * An exception raised by the ABAP function.
     */
    public static class AbapException extends Exception {
        private static final long serialVersionUID = 1L;

        public AbapException(String message) {
            super(message);
        }
    }

    /**
     * A field or parameter value that does not convert to the type asked for.
     */
    public static class ConversionException extends Exception {
        private static final long serialVersionUID = 1L;

        public ConversionException(String message) {
            super(message);
        }
    }
}
