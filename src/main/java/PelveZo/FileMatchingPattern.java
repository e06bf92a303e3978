/*
 * Matches a slash-separated path pattern against the file system, with one glob segment per
 * directory level, and separately expands brace alternatives into plain patterns. The constructor
 * records any root or drive prefix and builds one FileMatchingFilter per segment. list then
 * descends from the root or the given directory, filters each level with the next segment, and
 * adds the matched paths, joined with '/', to the caller's Vector. list treats '{' literally, so
 * expand has to run first.
 */
package PelveZo;

import java.io.File;
import java.util.Vector;

public class FileMatchingPattern 
{
    private String absolute;
    private FileMatchingFilter[] patt;
    public FileMatchingPattern(String pattern) 
    {
		int start= 0;
		Vector vec= new Vector();
		if (pattern.startsWith("/")) 
                {
			absolute= File.separator;
                } 
                    else 
                    {
			if (pattern.length()>=2 && pattern.charAt(1)==':') 
                            {
                            absolute= pattern.substring(0, 2)+File.separator;
			    pattern= pattern.substring(2);
                            }
                    }
                if (absolute!=null) start=1;
                    int next;
                    do 
                    {
                    next= pattern.indexOf("/", start);
                    int last= next;
			if (next<0) last= pattern.length();
			   vec.addElement(new FileMatchingFilter(pattern.substring(start, last)));
			   start= next+1;
                    } 
                    while (next>=0);
                    patt= new FileMatchingFilter[vec.size()];
			vec.copyInto(patt);
    }
    public void list(File dir, Vector flist)
    {
		if (absolute!=null) 
                    {
			dir= new File(absolute);
			// Result paths begin with the root, written with '/' separators.
			list(dir, 0, flist, absolute.replace(File.separatorChar, '/'));
                    }
                        else 
                            {
                            list(dir, 0, flist, "");
                            }
    }
    private void list(File dir, int offset, Vector flist, String acc) 
    {
		String[] dirlist= dir.list(patt[offset]);
		// File.list returns null when dir cannot be listed as a directory; the segment's raw
		// pattern text is then tried as a literal name and kept only if that file exists.
		if (dirlist==null) 
                {
			String name= new String(patt[offset].patt);
			File test= new File(dir, name);
			if (!test.exists()) return;
			dirlist= new String[] { name };
                }
		offset++;
		// At the last segment, full paths are recorded; otherwise the walk descends into each
		// match with the path extended by the name and '/'.
		if (offset==patt.length) 
                    {
			for (int i= 0; i<dirlist.length; i++) 
                            flist.addElement(acc+dirlist[i]);
                        }
                            else 
                            {
			for (int i= 0; i<dirlist.length; i++) 
                            list(new File(dir, dirlist[i]), offset, flist, acc+dirlist[i]+"/");
                            }
    }
    public static String[] expand(String patt) 
    {
		if (patt.indexOf('{')<0) 
                {
			return new String[] { patt };
                }
		Vector acc= new Vector();
		expandAcc(patt, acc);
		String[] result= new String[acc.size()];
		acc.copyInto(result);
		return result;
    }
    private static void expandAcc(String patt, Vector acc) 
    {
		int index= patt.indexOf('{');
		char[] arr=patt.toCharArray();
		int counter=0;
		String startString= new String(arr, 0, index);
		Vector ins= new Vector();
		int start= index+1, i;
		// Finds the end of the first brace group: at depth 0, a ',' ends an alternative and '}'
		// ends the last one, which drives counter to -1 and stops the loop with i just past it;
		// inner braces stay whole inside their alternative.
		for (i= start; i<arr.length && counter>=0; i++) 
                {
			if (counter>0) 
                        {
				if (arr[i]=='}') 
                                {
                                counter--;
                                }
			}
                            else 
                            {
                            switch (arr[i]) 
                                {
                                case '}':
                                    counter--;
                                    ins.addElement(new String(arr, start, i-start));
                                    continue;
                                case '{':
                                    counter++;
                                    continue;
                                case ',':
                                    ins.addElement(new String(arr, start, i-start));
                                    start= i+1;
                                    continue;
                                }
				}
                }
		String finishString=new String(arr, i, arr.length-i);
		for (i= 0; i<ins.size(); i++) 
                {
			String exp= startString+ins.elementAt(i)+finishString;
			// Alternatives that still contain braces are expanded recursively; 'x{y,{p,q}}' yields
			// 'xy' directly, and 'x{p,q}' expands again into 'xp' and 'xq'.
			if (exp.indexOf('{')>=0) 
                        {
                        expandAcc(exp, acc);
                        } 
                            else 
                            {
                            acc.addElement(exp);
                            }
		}
    }
}
