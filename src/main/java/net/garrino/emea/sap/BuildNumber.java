package net.garrino.emea.sap;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Support for reading the automatically created build number.
 * 
 */
public final class BuildNumber
{
    /**
     * Version details for generic SAP interface.
     * 
     * Meaning of version numbers: MAJOR, MINOR, PATCH.
     */
    public static final int VERSION_MAJOR = 2;
    
    public static final int VERSION_MINOR = 1;
    
    public static final int VERSION_PATCH = 0;
    
    
    
    
    /**
     * Hidden constructor.
     */
    private BuildNumber() {
    }
    
    
    /**
     * Reads the "build.number" key from the classpath resource of the same name. Any failure
     * (missing resource, missing key or non-numeric value) prints a stack trace and returns 0.
     */
    public static int getBuildNumber() {
        int n = 0;
        
        InputStream input = null;
        try {
            input = BuildNumber.class.getClassLoader().getResourceAsStream("build.number");
            
            Properties properties = new Properties();
            properties.load(input);
            
            n = Integer.parseInt(properties.getProperty("build.number"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Runs after the try block, so the stream is closed on both the success and the failure
        // path.
        IOUtils.closeQuietly(input);
        
        return n;
    }
    
    
}
