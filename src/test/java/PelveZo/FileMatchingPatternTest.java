/*
 * Checks the pattern rules that listings use. Braces expand to every combination in order. ?
 * matches one character, * any run, and brackets take sets, ranges and ^ negation.
 */
package PelveZo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The pattern rules that LIST and NLST rest on.
 */
class FileMatchingPatternTest {
    static boolean accepts(String pattern, String name) {
	// Only the name is tested; the directory argument is null.
	return new FileMatchingFilter(pattern).accept(null, name);
    }

    @Test
    void expandsBraces() {
	// Two groups of two choices give four names, the leftmost group varying slowest.
	assertArrayEquals(new String[] { "abde", "abdf", "acde", "acdf" },
			  FileMatchingPattern.expand("a{b,c}d{e,f}"));
    }

    @Test
    void matchesWildcardsSetsRangesAndNegation() {
	assertTrue(accepts("?.t*", "a.txt"));
	assertFalse(accepts("?.t*", "ab.txt"));
	assertTrue(accepts("[abc].txt", "c.txt"));
	assertTrue(accepts("[t].txt", "t.txt"));
	assertFalse(accepts("[abc].txt", "d.txt"));
	assertTrue(accepts("[a-c]x", "bx"));
	assertFalse(accepts("[a-c]x", "dx"));
	// Negation applies to the first character only: "ba" passes and "ab" fails.
	assertTrue(accepts("[^a]*", "ba"));
	assertFalse(accepts("[^a]*", "ab"));
    }
}
