package com.PRIDATIA.SMPos;

/**
 * Sync worker held in AppContext.dataSync, and the default worker of server type 0 (no exchange
 * server), which has nothing to sync. SyncWorker, JsonServer and TextPrefPage extend it.
 *
 * AppContext and the screens drive a worker through four stages: resume (start or resume, from
 * refreshUi), onReset (stop, on a profile or mode change), documentEnded (a goods document ended) and
 * dayClosed (the day was closed). Here they are passed on to the hooks start, stop,
 * onDocumentEvent and onSessionEvent, which a worker overrides; JsonServer overrides the stages
 * themselves.
 */
class TaskStages {
    /* set when the goods data file is there but its legacy copy is missing (Basket) */
    boolean dirtyFlag = false;
    /* read by SyncWorker: sync at once when the worker starts */
    boolean started = false;
    /* read by SyncWorker: download the goods even when goods are loaded only on request */
    boolean done = false;

    void resume() {
        start();
    }

    void onReset() {
        stop();
    }

    void documentEnded() {
        onDocumentEvent();
    }

    void dayClosed() {
        onSessionEvent();
    }

    void start() {
    }

    void stop() {
    }

    void syncNow() {
    }

    void onDocumentEvent() {
    }

    void onSessionEvent() {
    }

    void onCurrentChanged() {
    }
}
