/*
 * Decides whether a file name matches a glob pattern, for use as a FilenameFilter when listing a
 * directory. accept starts the match at the beginning of both the name and the pattern. match then
 * walks the pattern one character at a time: literals, '?' and bracket sets consume name
 * characters, and '*' recurses once for each possible split.
 */
package PelveZo;

import java.io.File;
import java.io.FilenameFilter;

public class FileMatchingFilter implements FilenameFilter 
{
    /**
     * Package-visible so that FileMatchingPattern can rebuild the literal segment text when a
     * directory cannot be listed.
     */
    char[] patt;
    private int pl;
    public FileMatchingFilter(String pattern) 
    {
		patt= pattern.toCharArray();
		pl= patt.length;
    }
    @Override
    public boolean accept(File dir, String candidate) 
    {
		return match(candidate.toCharArray(), 0, 0);
    }
    // glob-style match supporting '*', '?' and '[...]' sets (with '^' negation and ranges)
    private boolean match(char[] arr, int arrIdx, int pattIdx) 
    {
		// Prints the unmatched rest of the name and of the pattern on every call, including each
		// recursive attempt made for '*'.
		System.out.println("Matching ("+
						new String(arr, arrIdx, arr.length-arrIdx)+
						") & ("+
						new String(patt, pattIdx, patt.length-pattIdx)+
						")");
		for(;;) 
                {
            // When the pattern is used up, the match succeeds only if the name is used up too, so
            // 'ab' does not match 'abc'.
            if (pattIdx>=pl) 
                {
                return arrIdx==arr.length;
                }
            char pc, ac;
            pc=  patt[pattIdx++];
            switch (pc) 
            {
                case '?':
                    if (arrIdx>=arr.length) 
                        {
                        return false;
                        }
                    arrIdx++;
                    break;
                // Tries the rest of the pattern against every suffix, from the current position
                // through the empty suffix; for '*.txt' and 'a.txt' the attempts are 'a.txt', then
                // '.txt', which matches.
                case '*':
                    do 
                    {
                    if (match(arr, arrIdx++, pattIdx)) 
                        {
			    return true;
                        }
                    } 
                    while (arrIdx<=arr.length);
                    return false;
                case '[':
                    if (arrIdx>=arr.length) 
                        {
                        return false;
                        }
                    ac= arr[arrIdx++];
                    // sc holds a range start once '-' is seen, and pot_sc holds the previous
                    // literal that could start a range; first stays true until a member is
                    // compared, so a ']' that comes first, even after '^', is taken literally.
                    int sc= -1, pot_sc= -1;
                    boolean first= true, negate= false;
                    for(;;) 
                        {
                        if (pattIdx>=pl) 
                            {
				return false;
                            }
			   pc= patt[pattIdx++];
                        if (pc=='^' && first && !negate) 
                        {
				negate= true;
                        } 
                            else if (pc==']' && !first) 
                            {
                            if (!negate) 
                                {
                                return false;
                                }
                            // A negated set with no member matched succeeds; stepping back lets
                            // the skip loop below land on this ']'.
                            pattIdx--;//--Deshaciendo salto de un caracter
                            break;
                            } 
                            else if (pc=='-' && pot_sc>0) 
                                {
                                sc= pot_sc;
				} 
                                        else 
                                        {
                                        // Tests a single character or a range; for '[b-d]' and
                                        // 'c', 'b' becomes pot_sc, '-' moves it into sc, and
                                        // 'b'<='c'<='d' holds.
                                        if (sc<0? pc==ac: (sc<=ac && ac<=pc)) 
                                            {
                                            if (!negate) 
                                                {
                                                break;
                                                }
                                            return false;
                                            }
                                        first= false;
                                            if (sc>=0) 
                                            {
                                            sc= pot_sc= -1;
                                            } 
                                                else 
                                                {
                                                pot_sc= pc;
                                                }
                                        }
                            }
                                    // After a successful set, skips the remaining members and the
                                    // closing ']' so matching resumes after the set.
                                    while (pattIdx<pl && patt[pattIdx]!=']') 
                                    {
                                    pattIdx++;
                                    }
					pattIdx++;
					break;
				default:
					if (arrIdx>= arr.length || arr[arrIdx++]!=pc) 
                                        {
						return false;
                                        }
                }
            }
    }
}
