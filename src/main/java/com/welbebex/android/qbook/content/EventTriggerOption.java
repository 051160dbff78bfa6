/*
 * Holds one row of the event_triggers table. load runs the query either for an element's triggers
 * or for a page's own triggers (element_id IS NULL) and returns them sorted by delay and then id.
 * Instances are immutable except for the public shouldTargetViewPort flag.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts its target (an animation, button, link or viewport) after a delay in milliseconds.
 */
public class EventTriggerOption implements Serializable {
    private final String targetIdentifier;
    private final int startDelay;
    private final boolean autoStart;
    public boolean shouldTargetViewPort;

    EventTriggerOption(String targetIdentifier, int startDelay, boolean autoStart, boolean shouldTargetViewPort) {
        this.targetIdentifier = targetIdentifier;
        this.startDelay = startDelay;
        this.autoStart = autoStart;
        this.shouldTargetViewPort = shouldTargetViewPort;
    }

    /**
     * The triggers matching the condition (with one parameter) for that language, in start order.
     */
    static List<EventTriggerOption> load(SQLiteDatabase db, String condition, String arg, String language) {
        List<EventTriggerOption> triggers = new ArrayList<>();
        // The condition is pasted into the SQL and must hold exactly one "?", because the
        // arguments are bound in order as {arg, language}. Rows with a NULL language match every
        // language, and id breaks ties between equal delays.
        Cursor c = db.rawQuery("SELECT target_identifier, start_delay, auto_start, target_viewport FROM event_triggers WHERE "
                + condition + " AND (language IS NULL OR language = ?) ORDER BY start_delay, id", new String[]{arg, language});
        while (c.moveToNext()) {
            triggers.add(new EventTriggerOption(c.getString(0), c.getInt(1), c.getInt(2) != 0, c.getInt(3) != 0));
        }
        c.close();
        return triggers;
    }

    public String getTargetIdentifier() {
        return targetIdentifier;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
}
