/*
 * Cleans the edition table in two passes. The first deletes editions whose issue_id matches no
 * issue. The second deletes rows that repeat a cover and region pair, and it removes an issue's
 * files once that issue has no editions left. hasEditions and deleteFolder are helpers for the
 * second pass.
 */
package uk.co.priraro.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import uk.co.priraro.io.FileManager;
import uk.co.priraro.util.Log;

public class DatabaseMigrationSanity {

    private SQLiteDatabase db;

    public DatabaseMigrationSanity(SQLiteDatabase db) {
        this.db = db;
    }

    public void migrate() {
        cleanUp();        
    }

    private void cleanUp() {
        SQLiteInstrumentation.execSQL(db,"delete from edition where issue_id not in (select _id from issue);");
        
        Cursor cur = SQLiteInstrumentation.rawQuery(db, 
                "SELECT _id, issue_id, cover, count(region) as NBCOUNT from edition group by cover, region", null);
        while (cur.moveToNext()) {           
            
            if(cur.getInt(3)>1){
                Log.w("Deleting edition with id: "+cur.getLong(0));
                SQLiteInstrumentation.delete(db, "edition", "_id=?", new String[]{String.valueOf(cur.getLong(0))});
                long issueId  = cur.getLong(1);
                // The issue's whole file folder is removed, keyed by its publication date, once no edition of it remains.
                if (!hasEditions(issueId)) {
                    deleteFolder(issueId);
                }
            }
        }
        cur.close();
    }

    private boolean hasEditions(long issueId) {
        Cursor editions = SQLiteInstrumentation.query(db, "edition", new String[] { "_id" },
                "issue_id=?", new String[] { String.valueOf(issueId) }, null, null, null);
        boolean found = editions.moveToFirst();
        editions.close();
        return found;
    }

    private void deleteFolder(long issueId) {
        Cursor dateQuery = SQLiteInstrumentation.query(db, "issue", new String[] { "publication_date"},
                "_id=?", new String[] { String.valueOf(issueId) }, null, null, null);
        
        // If the issue row is missing, no files are deleted; the date is passed as its decimal
        // string.
        if(dateQuery.moveToFirst()){
            int date = dateQuery.getInt(0);
            FileManager.deleteIssueFiles(String.valueOf(date));
        }      
        dateQuery.close();
    }

}
