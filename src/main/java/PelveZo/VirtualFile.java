/*
 * Maps a slash-separated virtual path onto a java.io.File and carries out the VirtualObject
 * operations on disk: listing, streamed reads and writes, mkdir, delete and rename. Each
 * permission check combines the file's own state with the owning user's verifyReadAccess or
 * verifyWriteAccess on the virtual path. The daemon is consulted only to expand ~user prefixes in
 * listing patterns.
 */
package PelveZo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.Date;
import java.util.Vector;

/**
 * A VirtualObject which points to a real file system.
 */
public class VirtualFile extends VirtualObject {
    File file;
    String path;
    boolean readOnly;
    FileServerDUser user;

    FileServerDaemon server;

    VirtualFile(String _path, FileServerDUser _user, boolean _readOnly,
	                                                   FileServerDaemon daemon) {
	path = _path;
	// assume a  disk file system regardless of O/S
	String fname = path.replace('/', File.separatorChar);

	// On Windows a bare drive such as "C:" gets "\." and "C:\" gets ".", so both spellings become
	// "C:\.".
	if (File.separatorChar == '\\') {
	    if (fname.length() == 2
		    && Character.isLetter(fname.charAt(0))
		    && fname.charAt(1) == ':') {
		fname += "\\.";
	    }
	    else if (fname.length() == 3
		    && Character.isLetter(fname.charAt(0))
		    && fname.charAt(1) == ':' && fname.charAt(2) == '\\') {
		fname += ".";
	    }
	}
	file = new File(fname);

	readOnly = _readOnly;
	user = _user;
	server = daemon;
    }

    public boolean canList() {
	return file.isDirectory() && user.verifyReadAccess(path);
    }


    public void list(PrintWriter out, String patt, boolean verbose)
	throws FileServerDException
    {
	// create a list of all filenames
	String[] list;
	// file.list() yields null when the file is not a directory or cannot be read, which the null
	// check below turns into an empty listing.
	if (patt == null) {
	    list = file.list();
	}
	else {
	    Vector vector = new Vector();
	    // The pattern is expanded into several alternatives; each has a leading ~name replaced by
	    // that user's home (a bare ~ means the current user), and all matches collect into one
	    // vector.
	    String[] pat_list = FileMatchingPattern.expand(patt);
	    for (int i = 0; i < pat_list.length; ++i)
	    {
		String pattstr = server.homeSubstitution(pat_list[i], user.getName());
		new FileMatchingPattern(pattstr).list(file, vector);
	    }

	    list = new String[vector.size()];
	    vector.copyInto(list);
	}


	if (list == null) {
	    return;
	}
	for (int i = 0; i < list.length; ++i) {
	    if (verbose) {
		File ent;
		// Matches that are absolute, with a leading slash or a drive letter as in "C:x", are used
		// as they stand; the rest are resolved against this directory.
		if (list[i].startsWith("/")
		    || (list[i].length() >= 2 && list[i].charAt(1) == ':')) {
		    ent = new File(list[i].replace('/', File.separatorChar));
		}
		else {
		    ent = new File(file,
				   list[i].replace('/', File.separatorChar)
				  );
		}

		// A readable, unwritable entry gives "r--", which formatLsString repeats for all three
		// permission groups.
		String rw;
		if (ent.canRead()) {
		    rw = "r";
		}
		else {
		    rw = "-";
		}
		if (ent.canWrite()) {
		    rw += "w-";
		}
		else {
		    rw += "--";
		}
		out.write(VirtualObject.
			  formatLsString( ent.isDirectory(),
			  	          rw,
				          "generic",
				          new Date(ent.lastModified()),
				          ent.length(),
				          list[i]
				        )
			 );
		// Each listing line ends in CR LF.
		out.write("\r\n");

	    }
	    else {
		out.write(list[i]);
		out.write("\r\n");
	    }
	}
	out.flush();
    }

    public boolean canRead() {
	return !file.isDirectory() && file.canRead() && user.verifyReadAccess(path);
    }
    
    public void read(OutputStream out, int mode, long offset)
      throws IOException, FileServerDException
    {
      byte[] buffer = new byte[8192];
      if (offset == 0) {
	  FileInputStream in = new FileInputStream(file);
	  // mode 0: ASCII transfer, bare LF becomes CR LF
	  if (mode == 0) {
	      // flagCR outlives each buffer, so a CR at the end of one read still protects an LF at
	      // the start of the next.
	      boolean flagCR = false;
	      // Buffering keeps the single-byte CR writes cheap; the flush below is needed to push out
	      // what is still held.
	      out = new BufferedOutputStream(out);
	      int r;
	      while ((r = in.read( buffer)) > 0) {
		  int start = 0;
		  for (int i = 0; i < r; ++i) {
		      int c = buffer[i];
		      
		      // For "a\nb", "a" is written, then '\r', and start stays on the LF, so the LF goes
		      // out with "b" as "a\r\nb"; an LF already after CR is left as is.
		      if (c == '\n' && !flagCR) {
			  out.write(buffer, start, i - start);
			  out.write('\r');
			  start = i;
		      }
		      flagCR = (c == '\r');
		  }
		  if (start < r) {
		      out.write(buffer, start, r - start);
		  }
	      }
	  } 
	  else {
	      int r;
	      while ((r = in.read( buffer)) > 0) {
		  out.write( buffer, 0, r);
	      }
	  }
	  out.flush();
	  in.close();
      }
      else {
	  // A nonzero offset resumes from that byte and copies raw bytes, with no line-ending
	  // conversion.
	  try (RandomAccessFile in = new RandomAccessFile( file, "r")) {
	      in.seek( offset);
	      int r;
	      while ((r = in.read( buffer)) > 0) {
		  out.write( buffer, 0, r);
	      }
	      out.flush();
	  }
      }
  }


    public boolean canWrite() {
	// A file that does not exist yet can only be written if its parent directory exists.
	if (!file.isDirectory()) {
	    File parent = new File(file.getParent());
	    if (!parent.exists()) {
		return false;
	    }
	}
	return !readOnly
		&& ( !file.exists() || file.canWrite())
		&& user.verifyWriteAccess(path);
    }

    public void write(InputStream in, int mode, long offset)
	throws IOException, FileServerDException
    {
	byte[] buffer = new byte[8192];
	// A negative offset appends, zero truncates and rewrites, and a positive offset overwrites
	// from that byte while keeping the rest of the file.
	boolean append = offset < 0;
	if (offset <= 0) {
	    try (FileOutputStream out = new FileOutputStream(file.getAbsolutePath(),
		                                             append)) {
		int r;
		while ((r = in.read( buffer)) > 0) {
		    out.write( buffer, 0, r);
		}
	    }
	}
	else {
	    try (RandomAccessFile out = new RandomAccessFile( file, "rw")) {
		out.seek( offset);
		int r;
		while ((r = in.read( buffer)) > 0) {
		    out.write( buffer, 0, r);
		}
	    }
	}
    }

    public Reader getAnnotationReader() {
	// Annotations come from a ".annot" file inside this directory; if opening fails, the caller
	// gets null as if none existed.
	File annot = new File( file, ".annot");
	if (annot.canRead()) {
	    try {
		return new FileReader(annot);
	    }
	    catch (Exception e) {
	    }
	}
	return null;
    }

    public long size()
	throws FileServerDException
    {
	return file.length();
    }

    public long lastModified()
	throws FileServerDException
    {
	return file.lastModified();
    }

    public String getMimeType() {
	return VirtualObject.getMimeType( file.getName());
    }

    public void mkdir()
	throws FileServerDException
    {
	if (!file.mkdir()) {
	    throw new FileServerDException("'" + file.getName() + "': cannot create.");
	}
    }

    public void delete()
	throws FileServerDException
    {
	if (!file.delete()) {
	    throw new FileServerDException(
					   "'" + file.getName() + "': cannot delete."
					  );
	}
    }

    public void renameTo(VirtualObject dest)
	throws FileServerDException
    {
	// Renaming works only between two disk-backed objects; any other destination type throws.
	if (dest instanceof VirtualFile)
	{
	    if (!file.renameTo(((VirtualFile)dest).file)) {
		throw new FileServerDException(
					       "'"
					       + file.getName()
					       + "': cannot rename."
					      );
	    }
	    return;
	}
	throw new FileServerDException(
				       "Cannot rename File to "
				       + dest.getClass().getName()
				       + "."
				      );
    }

}
