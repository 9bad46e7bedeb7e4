/*
 * Removes duplicate cover images from the library folders. It walks issues in ascending
 * publication date, hashes each region's COVER.jpg and deletes any file whose MD5 matches an
 * earlier cover of the same region. The earliest copy of each image is kept because dates are
 * visited in ascending order.
 */
package uk.co.priraro.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.Economist;
import uk.co.priraro.io.FileManager;
import uk.co.priraro.util.Log;
import uk.co.priraro.util.md5.MD5Checksum;
import uk.co.priraro.xml.model.Edition;
import uk.co.priraro.xml.model.Region;

public class CoverManagerSanity {

    private final SQLiteDatabase db;

    public CoverManagerSanity(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Any exception is printed and dropped, so a failure partway through leaves the deletions
     * already made in place.
     */
    public void migrate() {
        try {
            cleanCovers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void cleanCovers() throws Exception {
        Cursor query = SQLiteInstrumentation.query(db, Economist.Issue.NAME, new String[] { "publication_date"},
                null, null, null, null, "publication_date ASC");
        // Pairs compare by both region and hash, so identical images in different regions are all
        // kept. Example: issues A then B have the same hash for one region; A's pair is recorded
        // and B's file is deleted.
        List<Pair<Region, String>> md5s = new ArrayList<Pair<Region, String>>();
        try {
        while (query.moveToNext()) {
            int date = query.getInt(0);
            for (Region r : Region.values()) {
                Edition edition = new Edition(date, r);
                File folder = getCoverFor(edition);
                File file = new File(folder, "COVER.jpg");
                if(file.exists()){
                    String md5 = MD5Checksum.getMD5Checksum(file.getAbsolutePath());
                    Pair<Region, String> pair = Pair.create(r, md5);
                    
                    if(md5s.contains(pair)){
                        Log.w("Deleting "+file.getAbsolutePath());
                        file.delete();
                    }else{
                        md5s.add(pair);
                    }
                }                    
            }
        }        
        } finally {
            query.close();
        }
    }

    public File getCoverFor(Edition e) {
        // The path has the form library path, then date, then "edition", then the region name.
        return new File(FileManager.getLibraryPath(), e.date + "/edition/" + e.region.toString());
    }

}
