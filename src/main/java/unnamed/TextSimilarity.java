/*
 * Scores how alike two strings are with a supplied Levenshtein distance measured against string
 * length. matchesInChunks looks for the first string in the second, one chunk at a time, with a
 * 10% tolerance. matchesLines compares lines with whitespace removed and a 50% tolerance. Both
 * apply distanceRatio to each side of a comparison.
 */
package unnamed;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

public final class TextSimilarity
{
    /**
     * Distance 2 on a 10-character string gives 0.2; for an empty string the double division gives
     * Infinity or NaN, and neither passes the thresholds below.
     */
    public static double distanceRatio(final String firstString, final Integer distance)
    {
        return new Double(distance) / new Double(firstString.length());
    }
    
    public static boolean matchesInChunks(final String firstString, final String secondString,
        final LevenshteinDistance levenshteinDistance)
    {
        boolean isSimilar = false;
        if(firstString.length() > secondString.length()) { return false; }
        // With a first length of 4 and a second length of 10, chunks [0,4), [4,8) and [8,10) are
        // compared. An empty first string compares no chunk.
        int previousChunkIndex = 0, chunkIndex = firstString.length();
        while(previousChunkIndex < chunkIndex)
        {
            final String secondChunk = secondString.substring(previousChunkIndex, chunkIndex);
            Integer distance = levenshteinDistance.apply(firstString, secondChunk);
            // Both sides must be within 10%, e.g. a first length of 10 and a chunk of 10 allow a
            // distance of at most 1; a shorter last chunk is held to its own length too.
            if(distanceRatio(firstString, distance) <= 0.1 &&
               distanceRatio(secondChunk, distance) <= 0.1) {
                isSimilar = true;
                break;
            }
            previousChunkIndex = chunkIndex;
            chunkIndex = Math.min(chunkIndex + firstString.length(), secondString.length());
        }
        return isSimilar;
    }
    
    public static boolean matchesLines(final String firstString, final String secondString,
        final LevenshteinDistance levenshteinDistance)
    {
        // Returns false early when the second string is under 80% of the first's length, e.g. 100
        // against 79 characters.
        if (firstString.length() * 0.8 > secondString.length()) { return false; }
        boolean isSimilar = false;
        String stringWithFewerLines = secondString, stringWithMoreLines = firstString;
        // The side with fewer lines is taken to be the shorter one by character count, not by
        // counting lines.
        if (firstString.length() < secondString.length())
        {
            stringWithFewerLines = firstString;
            stringWithMoreLines = secondString;
        }
            
        int similarCount = 0, filterLineCount = 0, restartAt = 0;
        for (final String fewerLineString : stringWithFewerLines.split("\n"))
        {
            final String fewerLineStringWithoutWhiteSpace = fewerLineString.replaceAll("\r|\n|\t| ", "");
            final String[] moreLines = stringWithMoreLines.split("\n");
            // Only lines longer than five characters once spaces, tabs and line breaks are removed
            // are counted and matched.
            if (StringUtils.isNotBlank(fewerLineStringWithoutWhiteSpace) &&
                fewerLineStringWithoutWhiteSpace.length() > 5)
            {
                filterLineCount++;
                for (int lineIndex = restartAt; lineIndex < moreLines.length; lineIndex++)
                {
                    final String moreLinesString = moreLines[lineIndex];
                    if (StringUtils.isNotBlank(moreLinesString))
                    {
                        final String moreLinesStringWithoutWhiteSpace = moreLinesString.replaceAll("\r|\n|\t| ", "");
                        final Integer distance = levenshteinDistance.apply(fewerLineStringWithoutWhiteSpace, moreLinesStringWithoutWhiteSpace);
                        if (distanceRatio(fewerLineStringWithoutWhiteSpace, distance) <= 0.5 &&
                            distanceRatio(moreLinesStringWithoutWhiteSpace, distance) <= 0.5)
                        {
                            similarCount++;
                            // The next search resumes after this match, so matched lines must keep
                            // the same order in both strings and each longer-side line is used at
                            // most once.
                            restartAt = lineIndex + 1;
                            break;
                        }
                    }
                }
            }
        }
        // More than half of the counted lines must match, e.g. 3 of 4 but not 2 of 4; with no
        // counted line the result is false.
        if (similarCount > filterLineCount * 0.5) {
            isSimilar = true;
        }
        return isSimilar;
    }
}
