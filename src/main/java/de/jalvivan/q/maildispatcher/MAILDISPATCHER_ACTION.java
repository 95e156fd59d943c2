package de.jalvivan.q.maildispatcher;

/**
 * Actions of the mail dispatcher API (request parameter action, matched in lower case).
 */
public enum MAILDISPATCHER_ACTION {
    getidstates,
    getsurveylist
}
