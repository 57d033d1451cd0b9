/*
 * Builds a chain of int constants in which each one is defined from the one before, so adding or
 * removing a step shifts every later index. The values are fixed when the interface is first
 * initialized, reading flagJy once at that point.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

interface EntryIndices {
    // The first five entries only count when flagJy is set; otherwise they all stay at -1.
    int firstEntry=FeatureFlags.flagJy?0:-1;
    int secondEntry=firstEntry+(FeatureFlags.flagJy?1:0);
    int thirdEntry=secondEntry+(FeatureFlags.flagJy?1:0);
    int fourthEntry=thirdEntry+(FeatureFlags.flagJy?1:0);
    int fifthEntry=fourthEntry+(FeatureFlags.flagJy?1:0);
    int sixthEntry=fifthEntry+1;
    int seventhEntry=sixthEntry+1;
    int eighthEntry=seventhEntry+1;
    int ninthEntry=eighthEntry+1;
    /**
     * The extra +1 leaves a gap: with flagJy true, ninthEntry is 8 and tenthEntry is 10.
     */
    int tenthEntry=ninthEntry+1+1;
    int eleventhEntry=tenthEntry+1;
    int twelfthEntry=eleventhEntry+1;
    int thirteenthEntry=twelfthEntry+1;
    int fourteenthEntry=thirteenthEntry+1;
    int fifteenthEntry=fourteenthEntry+1;
    int sixteenthEntry=fifteenthEntry+1;
    int seventeenthEntry=sixteenthEntry+1;
    int eighteenthEntry=seventeenthEntry+1;
    int nineteenthEntry=eighteenthEntry+1;
    int twentiethEntry=nineteenthEntry+1;
    int twentyFirstEntry=twentiethEntry+1+1;
    int twentySecondEntry = twentyFirstEntry + 1;
    int twentyThirdEntry = twentySecondEntry + 1;
    /**
     * Shares twentyThirdEntry's value, which is 24 with flagJy true.
     */
    int twentyFourthEntry = twentyThirdEntry;
    int twentyFifthEntry = twentyFourthEntry + 1 + 1;
    /**
     * Skips three values, so 26 becomes 30.
     */
    int twentySixthEntry = twentyFifthEntry + 1 + 1 + 1 + 1;
}
