package com.welbebex.android.qbook.events;

/**
 * Posted on the event bus when the user finishes a recording. RecordActivity subscribes to it.
 */
public class FinishRecordingEvent {
}
