package PelveZo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Representation of a virtual object, which may be a directory or a file.
 */
public class VirtualObject {
    protected VirtualObject() {
    }

    /**
     * @return true if this object can be listed
     */
    public boolean canList() {
	return false;
    }

    /**
     * List contents of a path.
     * @param out the stream to receive the listing
     * @param patt the file name pattern, or null to list all entries
     * @param verbose Whether to use a verbose listing or not
     */

    public void list(PrintWriter out, String patt, boolean verbose)
	throws FileServerDException
    {
	throw new FileServerDException("list: not implemented");
    }

    /**
     * @return true if this object is readable
     */
    public boolean canRead() {
	return false;
    }

    /**
     * Write the object contents to a stream
     */
    public void read(OutputStream out, int mode, long offset)
	throws IOException, FileServerDException
    {
    }

    /**
     * @return true if this object is writable
     */
    public boolean canWrite() {
	return false;
    }

    /**
     * Set the object contents from a stream
     */
    public void write(InputStream in, int mode, long offset)
	throws IOException, FileServerDException
    {
    }

    /**
     * Get the size of the object
     */
    public long size()
	throws FileServerDException
    {
	return 0;
    }

    /**
     * Get the date the object was last modified
     */
    public long lastModified()
	throws FileServerDException
    {
	return System.currentTimeMillis();
    }

    /**
     * Get the mime type of the data. Default is
     * <b>unknown/unknown</b>
     */
    public String getMimeType() {
	return "unknown/unknown";
    }


    /**
     * Get a reader for the object annotations. If
     * annotations are not present, return null.
     */
    public Reader getAnnotationReader()
    {
	return null;
    }

    /**
     * Create a directory.
     */
    public void mkdir() throws FileServerDException {
	throw new FileServerDException(
		       getClass().getName() + ": mkdir not implemented");
    }

    /**
     * Delete an object
     */
    public void delete()
	throws FileServerDException
    {
	throw new FileServerDException(
		       getClass().getName() + ": delete not implemented");
    }

    /**
     * Rename a file
     */
    public void renameTo(VirtualObject dest)
	throws FileServerDException
    {
	throw new FileServerDException(
		       getClass().getName() + ": rename not implemented");
    }

    /**
      * Month abbreviations used in listing strings
      */
     static String[] uniformMonth = { "Jan",
				      "Feb",
				      "Mar",
				      "Apr",
				      "May",
				      "Jun",
				      "Jul",
				      "Aug",
				      "Sep",
				      "Oct",
				      "Nov",
				      "Dec"
				    };

    /**
      * A Helper function for formatting an ls style listing string
      */
    public static String formatLsString( boolean dir,
		                         String rw,
					 String user,
					 Object date,
					 long size,
					 String name
				       ) {
	StringBuffer userBuf = new StringBuffer();
	if (user == null) {
	    user = "unknown";
	}
	int padding = 20 - user.length();
	for (int i = 0; i < padding; ++i) {
	    userBuf.append(' ');
	}
	userBuf.append(user);

	StringBuffer sizeBuf = new StringBuffer();
	String sz = Long.toString(size);
	padding = 14 - sz.length();
	for (int i = 0; i < padding; ++i) {
	    sizeBuf.append(' ');
	}
	sizeBuf.append(sz);

	// format the date
	Calendar cal = Calendar.getInstance();
	NumberFormat f02 = NumberFormat.getInstance();
	f02.setGroupingUsed(false);
	f02.setMinimumIntegerDigits(2);

	if (!(date instanceof Date)) {
	    if (date instanceof Long) {
		date = new Date(((Long)date).longValue());
	    }
	    else {
		date = new Date();
	    }
	}
	cal.setTime((Date)date);
	long diff = System.currentTimeMillis() - ((Date)date).getTime();

	String dateBuf;
	if (diff > 330L * 24L * 3600L * 1000L) {
	    dateBuf = uniformMonth[cal.get(Calendar.MONTH)]
		      + " "
		      + f02.format(cal.get(Calendar.DAY_OF_MONTH))
		      + "  "
		      + cal.get(Calendar.YEAR);
	}
	else {
	    dateBuf = uniformMonth[cal.get(Calendar.MONTH)]
		      + " "
		      + f02.format(cal.get(Calendar.DAY_OF_MONTH))
		      + " "
		      + f02.format(cal.get(Calendar.HOUR_OF_DAY))
		      + ":"
		      + f02.format(cal.get(Calendar.MINUTE));
	}

	String res = (dir ? "d" : "-")
		     + rw
		     + rw
		     + rw
		     + "  "
		     + (dir ? "3 " : "1 ")
		     + userBuf
		     + " "
		     + sizeBuf
		     + " "
		     + dateBuf
		     + " "
		     + name;
	return res;
    }

    /**
      * Guesses the mime type from the file name extension
      */
    public static String getMimeType( String name) {
	name = name.toLowerCase();
	if (name.endsWith(".ps")) {
	    return "application/postscript";
	}
	if (name.endsWith(".pcl")) {
	    return "application/x-pcl";
	}
	if (name.endsWith(".tif") || name.endsWith(".tiff")
		|| name.endsWith(".etx")) {
	    return "image/tiff";
	}
	if (name.endsWith(".gif")) {
	    return "image/gif";
	}
	if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
	    return "image/jpeg";
	}
	if (name.endsWith(".htm") || name.endsWith(".html")) {
	    return "text/html";
	}
	if (name.endsWith(".txt") || name.indexOf('.') < 0) {
	    return "text/plain";
	}
	return "application/octet-stream";
    }
}
