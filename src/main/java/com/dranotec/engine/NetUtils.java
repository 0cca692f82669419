package com.dranotec.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Enumeration;

/**
 * Utility methods for working with a network.
 */
public final class NetUtils {
    /**
     * Attempts to determine this computer's local IP address.
     * 
     * @return If successful, the IPv4 address of this computer on the network.
     *         Otherwise, the local loop back 127.0.0.1.
     */
    public static String getLocalAddress() {
        try {
            // Resolves the machine's own host name. The result may be a loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch(UnknownHostException ex) {
            Logger.log("Net: Unable to get local IP address (UnknownHostException)");
            Logger.log(ex.getMessage());
        }
        
        return "127.0.0.1";
    }
    
    /**
     * Attempts to determine the network address of this computer.
     * 
     * This method returns the first non-reserved IP address that it finds.
     * 
     * @return The IP address of this computer on the network, or the local
     *         address if it could not be determined.
     */
    public static String getNetworkAddress() {
        Enumeration<NetworkInterface> ne;
        
        try {
            ne = NetworkInterface.getNetworkInterfaces();
        } catch(SocketException ex) {
            Logger.log("Net: Unable to get IP address (SocketException)");
            Logger.log(ex.getMessage());
            return getLocalAddress();
        }
        
        while(ne.hasMoreElements()) {
            NetworkInterface nic = ne.nextElement();
            Enumeration<InetAddress> ee = nic.getInetAddresses();
            
            while(ee.hasMoreElements()) {
                InetAddress ia = ee.nextElement();
                String address = ia.getHostAddress();
                
                if(ia instanceof Inet6Address
                || ia.isSiteLocalAddress() || ia.isMulticastAddress()
                || address.startsWith("127") 
                || address.startsWith("192") 
                || address.startsWith("10.") 
                || address.startsWith("172.16.") 
                || address.startsWith("172.31") 
                || address.startsWith("224") 
                || address.startsWith("239") 
                || address.equals("255.255.255.255")) {
                    continue;
                }
                
                // The first address that passes the filter wins, in the order the interfaces are
                // enumerated.
                return address;
            }
        }
        
        Logger.log("Net: Unable to determine IP address. Returning local IP.");
        return getLocalAddress();
    }
    
    /**
     * Sets the authenticator that will handle HTTP requests that give an error
     * 401 (Unauthorized). Only the most recently-set authenticator will be
     * kept.
     * 
     * @param authenticator The authenticator that will handle the request.
     */
    public static void setAuthenticator(HttpAuthenticator authenticator) {
        // Authenticator.setDefault is JVM-wide, so this replaces the handler for every connection
        // in the process.
        Authenticator.setDefault(authenticator);
    }
    
    /**
     * Downloads a file from the specified URL. This assumes that the specified
     * URL is an address to various bytes (such as an image file).
     * 
     * @param address The URL of the file to download.
     * @param filename The filename to save the file to.
     * @param mode How the file should be downloaded.
     * @return An object representing the download, or null if the URL is
     *         malformed. If mode is SYNCHRONOUS, this object will already be
     *         completed.
     */
    public static Download downloadFile(String address, String filename, DownloadMode mode) {
        Download download = null;
        File file;
        // Stays -1 when the server sends no length or Engine.javaVersion is below 1.5.
        long size = -1;
        URL url = null;
        
        try {
            Logger.log(LogLevel.VERBOSE, "Forming URL");
            url = new URL(address);
        } catch(MalformedURLException ex) {
            Logger.log(LogLevel.MAJOR, "Malformed URL while downloading file.");
            // A malformed URL returns null. Every later failure returns a Download with a null
            // file instead, so callers can tell the two cases apart.
            return null;
        }
        
        try {
            Logger.log(LogLevel.VERBOSE, "Opening connection");
            URLConnection connection = url.openConnection();
            
            Logger.log(LogLevel.VERBOSE, "Getting size");
            // getContentLengthLong exists only from Java 7. Older runtimes use the int version,
            // which cannot report lengths above Integer.MAX_VALUE.
            if(Engine.javaVersion >= 1.7) {
                size = connection.getContentLengthLong();
            } else if(Engine.javaVersion >= 1.5) {
                size = connection.getContentLength();
            }
            
            Logger.log(LogLevel.VERBOSE, "Size: " + size);
            
            Logger.log(LogLevel.VERBOSE, "Setting up for download");
            // getInputStream is where the request is actually sent, so connection errors surface
            // here and land in the catch. The channel and stream are handed to the Download.
            ReadableByteChannel channel = Channels.newChannel(connection.getInputStream());
            
            Logger.log(LogLevel.VERBOSE, "Creating file");
            file = new File(filename);
            if(file.exists()) {
                // The result of delete is not checked. The FileOutputStream below truncates any
                // file still present anyway.
                file.delete();
            }
            
            FileOutputStream stream;
            try {
                stream = new FileOutputStream(file);
            } catch(Exception e) {
                channel.close();
                throw e;
            }
            download = new Download(mode, size, file, channel, stream);
            if(mode == DownloadMode.SYNCHRONOUS) {
                // A synchronous download completes on the calling thread before returning. Other
                // modes are not started here.
                download.run();
            }
        } catch(Exception ex) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            Logger.log(LogLevel.MAJOR, "Exception while downloading file:");
            Logger.log(LogLevel.MAJOR, writer.toString());
            
            // Failure result: size -1 and null file, channel and stream.
            return new Download(mode, -1, null, null, null);
        }
        
        return download;
    }
    
    /**
     * Downloads a temporary file from the specified URL. This is for when it
     * is impractical to directly read the remote contents of the file (such as
     * with compressed archives). This assumes that the specified URL is an
     * address to various bytes (such as an archive file).
     * <p>
     * The file is created with <code>File.createTempFile</code>, so the
     * filename base must be at least three characters long.
     * 
     * @param address The URL of the file to download.
     * @param filenameBase The filename base to save the file to.
     * @param filenameExt The filename extension for the file.
     * @param mode How the file should be downloaded.
     * @return An object representing the download, or null if the URL is
     *         malformed. If mode is SYNCHRONOUS, this object will already be
     *         completed.
     */
    public static Download downloadTempFile(String address, String filenameBase, String filenameExt, DownloadMode mode) {
        Download download = null;
        File file = null;
        long size = -1;
        URL url = null;
        
        try {
            Logger.log(LogLevel.VERBOSE, "Forming URL");
            url = new URL(address);
        } catch(MalformedURLException ex) {
            Logger.log(LogLevel.MAJOR, "Malformed URL while downloading temp file.");
            return null;
        }
        
        try {
            Logger.log(LogLevel.VERBOSE, "Opening connection");
            URLConnection connection = url.openConnection();
            
            Logger.log(LogLevel.VERBOSE, "Getting size");
            if(Engine.javaVersion >= 1.7) {
                size = connection.getContentLengthLong();
            } else if(Engine.javaVersion >= 1.5) {
                size = connection.getContentLength();
            }
            
            Logger.log(LogLevel.VERBOSE, "Size: " + size);
            
            Logger.log(LogLevel.VERBOSE, "Creating temp file");
            // createTempFile throws for a prefix shorter than three characters, which ends in the
            // failure Download. The suffix is used verbatim, so pass ".zip" rather than "zip".
            file = File.createTempFile(filenameBase, filenameExt);
            
            Logger.log(LogLevel.VERBOSE, "Setting up for download");
            ReadableByteChannel channel = Channels.newChannel(connection.getInputStream());
            FileOutputStream stream = new FileOutputStream(file);
            download = new Download(mode, size, file, channel, stream);
            if(mode == DownloadMode.SYNCHRONOUS) {
                download.run();
            }
        } catch(Exception ex) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            Logger.log(LogLevel.MAJOR, "Exception while downloading temp file:");
            if(file != null) {
                file.delete();
            }
            Logger.log(LogLevel.MAJOR, writer.toString());
            
            return new Download(mode, -1, null, null, null);
        }
        
        return download;
    }
}
