package net.garrino.emea.sap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Support for checking if a file is locked (by this application) and optionally writing information inside of this file.
 * 
 */
public final class FileLockChecker
{
    /**
     * For four-digit years, every formatted timestamp is exactly as long as this pattern (23
     * characters). readContentQuietly relies on this to know how many bytes to read back.
     */
    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss,SSS";
    
    /** The file which we use for our own locking mechanism. */
    private File lockFile;
    
    /** The file access to our lock file. */
    private RandomAccessFile randomAccessFile;
    
    /** The channel to access the lock file. */
    private FileChannel fileChannel;
    
    /** The acquired lock to our lock file. */
    private FileLock fileLock;
    
    
    /**
     * Constructor.
     * @param lockFile the file which is used as the lock file.
     */
    public FileLockChecker(File lockFile) {
        if (lockFile == null) {
            throw new NullPointerException("Please provide a lock file");
        }
        this.lockFile = lockFile;
    }
    
    
    /**
     * @return the lock file.
     */
    public File getLockFile() {
        return lockFile;
    }
    
    
    /**
     * Tries to acquire an exclusive lock under the configured lock file.
     * @return true if the lock was acquired successfully, false otherwise.
     * @throws IOException if any IO exception occured (the acquiring may NOT have been possible while running).
     */
    public boolean acquireLock() throws IOException {
        
        // "rws" opens the file for reading and writing, creates it if absent, and writes content
        // and metadata synchronously. The file and channel stay in fields so that
        // releaseLockQuietly can close them.
        randomAccessFile = new RandomAccessFile(lockFile, "rws");
        fileChannel = randomAccessFile.getChannel();
        try {
            // tryLock returns null when another process holds the lock. A lock already held inside
            // this JVM throws OverlappingFileLockException instead. Both cases report false.
            fileLock = fileChannel.tryLock();
            
            return fileLock != null;
        } catch (OverlappingFileLockException e) {
            return false;
        }
        
    }
    
    
    /**
     * Releases in order: deletes the lock file, then releases lock, channel and file. Each step is
     * guarded on its own, so one failure does not skip the rest. Null fields are skipped. Only the
     * holder deletes the file, and before it gives up the lock.
     */
    public void releaseLockQuietly() {
        if (fileLock != null) {
            try {
                // The boolean result of delete is not checked. A leftover file is simply reopened
                // and locked by the next acquireLock.
                lockFile.delete();
            } catch (SecurityException e) {
                // ignore: no other way to handle exception when the task is to release things
            }
            try {
                fileLock.release();
            } catch (ClosedChannelException e) {
                // ignore: channel is already closed
            } catch (IOException e) {
                // ignore: no other way to handle exception when the task is to release things
            }
        }
        
        if (fileChannel != null) {
            try {
                fileChannel.close();
            } catch (IOException e) {
                // ignore: no other way to handle exception when the task is to release things
            }
        }
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                // ignore: no other way to handle exception when the task is to release things
            }
        }
    }
    
    
    /**
     * Writes a content into the file.
     * @param date the date to write into the file.
     */
    public void writeContentQuietly(Date date) {
        // the lock file could not be opened, so there is nothing to write to
        if (fileChannel == null || randomAccessFile == null) {
            return;
        }
        
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe to share.
        String dateValue = new SimpleDateFormat(PATTERN).format(date);
        byte[] bytes = dateValue.getBytes();
        
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // Writes from the channel's current position, which is 0 right after acquireLock
            // opened the file.
            int bytesWritten = fileChannel.write(buffer);
            
            // Truncates the file to exactly the bytes just written, so no tail of older, longer
            // content remains.
            randomAccessFile.setLength(bytesWritten);
            
            // Force an OS level sync with the actual device
            randomAccessFile.getFD().sync();
        } catch (IOException e) {
            // things are already termined, ignore if that works
        } catch (BufferOverflowException e) {
            // things are already termined, ignore if that works
        }
    }
    
    
    /**
     * Reads the date for the content inside the file.
     * @return the date if it was readable.
     */
    public Date readContentQuietly() {
        try {
            MappedByteBuffer mappedBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
            // Reads exactly PATTERN.length() bytes, matching what writeContentQuietly writes.
            byte[] result = new byte[PATTERN.length()];
            mappedBuffer.get(result);
            String value = new String(result);
            return new SimpleDateFormat(PATTERN).parse(value);
        } catch (IOException e) {
            // No logging, we are out of the lock -> if anything goes crazy just return null
        } catch (ParseException e) {
            // No logging, we are out of the lock -> if anything goes crazy just return null
        } catch (BufferUnderflowException e) {
            // the holder has not written its date yet -> the file is shorter than the pattern
        }
        
        // Null when the file cannot be mapped, is shorter than PATTERN or does not parse with it.
        return null;
    }
    
    
    /**
     * Test method which simulates a lock and a little bit of work while the lock is acquired.
     * Can be invoked with several instances of the JVM of this class, it allows to test intra-vm and inter-vm locking.
     * @param args the command-line arguments (not used).
     * @throws IOException when file access problems occur.
     */
    public static void main(String[] args) throws IOException {
        // Start this in two JVMs. The second one finds the lock held and prints the first one's
        // start timestamp.
        FileLockChecker lockChecker = new FileLockChecker(new File(".dummy"));
        
        System.out.println("Trying exclusive lock on file: " + lockChecker.getLockFile());
        
        boolean success = lockChecker.acquireLock();
        if (success) {
            lockChecker.writeContentQuietly(new Date());
            System.out.println("File locked exclusively: " + lockChecker.getLockFile());
            
            try {
                simulateWork();
            } finally {
                // release quietly the lock
                lockChecker.releaseLockQuietly();
            }
        } else {
            Date date = lockChecker.readContentQuietly();
            System.out.println("Unable to acquire exclusive lock on file (already locked by someone else): "
                    + lockChecker.getLockFile() + " with date: " + date);
        }
    }
    
    
    private static void simulateWork() {
        try {
            System.out.println("Sleeping for 2 minutes");
            // 2 * 60 * 1000 = 120000 ms, i.e. two minutes.
            Thread.sleep(2 * 60 * 1000);
            System.out.println("Finished sleeping");
        } catch (InterruptedException e) {
            System.out.println("Finished sleeping (got interrupted)");
        }
    }
    
    
    
}
