package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.apache.commons.text.similarity.LevenshteinDistance;
import org.junit.jupiter.api.Test;

class TextSimilarityTest {
    private static final LevenshteinDistance L = LevenshteinDistance.getDefaultInstance();
    private static final String MORE = "alpha1\nbravo2\ncharlie3\ndelta4";

    @Test
    void ratioAndChunks() {
        assertEquals(0.1, TextSimilarity.distanceRatio("x".repeat(30), 3));
        // Chunks aaaa and wxyz: the second matches, the last one too; one letter off in four is over a tenth.
        assertTrue(TextSimilarity.matchesInChunks("wxyz", "aaaawxyzbb", L));
        assertTrue(TextSimilarity.matchesInChunks("wxyz", "aaaawxyz", L));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertFalse(TextSimilarity.matchesInChunks("", "abc", L)));
        assertFalse(TextSimilarity.matchesInChunks("wxyz", "aaaawxyabb", L));
    }

    @Test
    void linesNeedTheLengthRuleAndMoreThanHalfInOrder() {
        // Blanks are ignored in lines, so these match once the second is at least 0.8 of the first.
        assertTrue(TextSimilarity.matchesLines("abcdef  gh", "abcdefgh", L));
        assertFalse(TextSimilarity.matchesLines("abcdef   gh", "abcdefgh", L));
        // A line of five characters is not counted; one of six is, and one of two is not more than half.
        assertTrue(TextSimilarity.matchesLines("alpha1\nzzzzz", MORE, L));
        assertFalse(TextSimilarity.matchesLines("alpha1\nzzzzzz", MORE, L));
        assertTrue(TextSimilarity.matchesLines("alpha1\ncharlie3\nzzzzzz", MORE, L));
        assertFalse(TextSimilarity.matchesLines("charlie3\nalpha1", MORE, L));
    }
}
