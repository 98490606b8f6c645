package net.garrino.emea.sap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;

import net.garrino.emea.sap.business.Worker;
import net.garrino.emea.sap.persistence.metadata.Table;
import net.garrino.emea.sap.pojo.TableRowData;

import org.apache.commons.io.IOUtils;

/**
 * The viewer for Data Container files.
 * 
 */
public final class ImportFileViewer
{
    private File file;
    
    
    /**
     * @param args the command line parameters: first parameter is required, it must identify the import file which should be viewed.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Please provide the filename as parameter");
            System.exit(-1);
        }
        ImportFileViewer viewer = new ImportFileViewer(args[0]);
        viewer.printContent(System.out);
    }
    
    
    /**
     * Constructor.
     * @param filename the name of the file which should be viewed/analyzed.
     */
    public ImportFileViewer(String filename) {
        this(new File(filename));
    }
    
    
    /**
     * Constructor.
     * @param file the file which should be viewed/analyzed.
     */
    public ImportFileViewer(File file) {
        if (file == null) {
            throw new NullPointerException("File must not be null");
        }
        this.file = file;
    }
    
    
    /**
     * Checks existence, file type and readability first, so these problems are reported as a line
     * on out rather than as an exception.
     */
    public void printContent(PrintStream out) {
        if (!file.exists()) {
            out.println("File does not exist: " + file.getAbsolutePath());
            return;
        }
        if (!file.isFile()) {
            out.println("File is not a real file (maybe a directory): " + file.getAbsolutePath());
            return;
        }
        if (!file.canRead()) {
            out.println("File can not be read: " + file.getAbsolutePath());
            return;
        }
        
        out.println("Content of file: " + file.getAbsolutePath());
        
        print(out);
    }
    
    
    /** Prints the data inside of the data container file to the given print stream. */
    private void print(PrintStream out) {
        DataInputStream input = null;
        
        // Reads in this order: a gzip stream holding an int magic number and a byte format
        // version, then table metadata, then rows each preceded by ROW_HEADER, then a long
        // row count and a long checksum. The read order must match the file's layout.
        try {
            
            // getting ready
            input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))));
            long rowsLoaded = 0;
            
            // print header
            printHeader(input, out);
            
            // print metadata
            Table tableMetaData = Table.read(input);
            out.println("Table metadata stored in file: " + tableMetaData);
            
            // print rows (each row is preceded by ROW_HEADER)
            out.println("############# begin of rows (in type=value notation) #############");
            // Any byte other than ROW_HEADER ends the loop. That byte is consumed and the footer is read
            // right after it. Reaching the end of the stream here throws EOFException, which is
            // caught below.
            while (input.readByte() == Worker.ROW_HEADER) {
                ++rowsLoaded;
                
                TableRowData tableRowData = TableRowData.read(input);
                // Only checked when assertions are enabled with -ea.
                assert tableRowData != null;
                
                printRow(out, tableRowData);
            }
            out.println("############# end of rows (" + rowsLoaded + ") #############");
            
            // print footer
            printFooter(input, out);
        } catch (Exception e) {
            // This is nested so that a failure while reporting cannot skip closing the stream. The
            // stack trace goes to System.err, not to out.
            try {
                out.println("Caught exception: " + e.getMessage());
                e.printStackTrace();
            } catch (Throwable t) {
                // ignore
            }
        }
        
        // no matter if error or not, close the input stream if it was open
        IOUtils.closeQuietly(input);
    }
    
    
    private void printRow(PrintStream out, TableRowData tableRowData) {
        for (Object cell : tableRowData.getCells()) {
            // A null cell prints as "null=null".
            out.print(cell == null ? null : cell.getClass().getName());
            out.print("=");
            out.print(cell);
            out.print(" \t");
        }
        out.println();
    }
    
    
    private void printHeader(DataInputStream input, PrintStream out) throws IOException {
        // Read as a 4-byte int and widened to long, so negative values stay negative.
        long magicNumber = input.readInt();
        out.println("Header magic number: " + magicNumber);
        
        byte formatVersion = input.readByte();
        out.println("Header format version: " + formatVersion);
    }
    
    
    /**
     * Footer values are only printed. They are never compared with rowsLoaded or with a computed
     * checksum.
     */
    private void printFooter(DataInputStream input, PrintStream out) throws IOException {
        // print stored number of rows
        long rowCountRead = input.readLong();
        out.println("Footer stored row count: " + rowCountRead);
        
        // print stored checksum
        long checksum = input.readLong();
        out.println("Footer stored checksum: " + checksum);
    }
    
}
