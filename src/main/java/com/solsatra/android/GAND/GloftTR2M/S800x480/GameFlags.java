package com.solsatra.android.GAND.GloftTR2M.S800x480;

final class GameFlags
{
    /**
     * A text id is part << textIdShift | index, so a part holds at most 1024 strings.
     */
    static int textIdShift = 10;
    /**
     * A sound is queued while fewer than queueDepth commands wait on its channel.
     */
    static int queueDepth = 3;
}
