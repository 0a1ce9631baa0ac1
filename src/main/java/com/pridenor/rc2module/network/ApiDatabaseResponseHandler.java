package com.pridenor.rc2module.network;

import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.database.RC2DatabaseHelper;

/**
 * ApiDatabaseResponseHandler is a base class for handlers that write API
 * responses to the shared sqlite database.
 * Each page is processed inside a transaction that is opened in prePage
 * and committed in postPage.
 */
public abstract class ApiDatabaseResponseHandler {
    /**
     * The database is taken when the handler is built, and every page this handler processes uses
     * it.
     */
    private final SQLiteDatabase db = RC2DatabaseHelper.getSharedDatabase();

    /**
     * Must be paired with postPage. The transaction opens before the subclass hook runs, so the
     * hook's writes belong to the page's transaction.
     */
    public void prePage(String body){
        db.beginTransaction();
        try {
            prePage(db, body);
        } catch (RuntimeException e) {
            abortPage();
            throw e;
        }
    }

    /** Ends the page's transaction without its writes, for a page that fails. */
    public void abortPage(){
        db.endTransaction();
    }

    /**
     * Opens no transaction itself. Writes are grouped only when this runs between prePage and
     * postPage.
     */
    public Object execute(String body){
        return execute(db, body);
    }

    public void postPage(String body){
        // The subclass hook runs before the commit, so anything it writes is committed with the
        // page.
        try {
            postPage(db, body);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Called after the transaction has been opened, before a page is handled.
     * By default nothing is done.
     * @param db the shared database
     * @param body the response body
     */
    public void prePage(SQLiteDatabase db, String body) {
    }

    /**
     * Handles the response for the given endpoint.
     * @param db the shared database
     * @param body the response body
     * @return the handler's result
     */
    public abstract Object execute(SQLiteDatabase db, String body);

    /**
     * Called before the transaction is committed, after a page is handled.
     * By default nothing is done.
     * @param db the shared database
     * @param body the response body
     */
    public void postPage(SQLiteDatabase db, String body) {
    }
}
