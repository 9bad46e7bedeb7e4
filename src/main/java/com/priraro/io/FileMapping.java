/*
 * Builds File and Uri locations for cached content under a com.priraro folder on external storage.
 * The fixed files (library, archive and per-year) sit directly under that root. Covers, manifests
 * and sections sit in a folder per issue number, which the getters create when missing.
 * FilePathBuilder and fromUri build paths below ROOT/library one folder at a time, creating each
 * folder as they go, so getting a path creates its directories but never the final file.
 */
package com.priraro.io;

import android.net.Uri;
import android.os.Environment;

import com.priraro.parser.model.Edition;
import com.priraro.provider.EconomistUriMatcher;

import java.io.File;

public class FileMapping {
    public static final File ROOT = new File(Environment.getExternalStorageDirectory(), "com.priraro");

    public File getLibrary() {
        return new File(ROOT, "library.gzz");
    }

    public Uri getLibraryUri() {
        return Uri.fromFile(getLibrary());
    }

    public Uri getArchiveUri() {
        return Uri.fromFile(getArchive());
    }

    public File getArchive() {
        return new File(ROOT, "archive.gzz");
    }
    
    public Uri getYearUri(int year) {
        return Uri.fromFile(getYear(year));
    }

    public File getYear(int year) {
        return new File(ROOT, year + ".gzz");
    }

    public Uri getCoverUri(int issueDate, Edition.Region region) {
        return Uri.fromFile(getCover(issueDate, region));
    }

    /**
     * Creates ROOT/<issueDate> if absent and names the file after the region, so each region's
     * cover for one issue sits side by side; the file itself is not created.
     */
    public File getCover(int issueDate, Edition.Region region) {
        File folder = new File(ROOT, "" + issueDate);
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, "cover_" + region.toString() + ".cov");
    }

    public Uri getEditionManifestUri(int issueDate, Edition.Region region) {
        return Uri.fromFile(getEditionManifest(issueDate, region));
    }

    public File getEditionManifest(int issueDate, Edition.Region region) {
        File folder = new File(ROOT, "" + issueDate);
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, "manifest_" + region.toString() + ".gzz");
    }

    public Uri getSectionUri(int issueDate, Edition.Region region, String section) {
        return Uri.fromFile(getSection(issueDate, region, section));
    }

    /**
     * Unlike covers and manifests, sections get an extra region folder,
     * ROOT/<issueDate>/<region>/<section>.gzz, and both folders are created.
     */
    public File getSection(int issueDate, Edition.Region region, String section) {
        File issue = new File(ROOT, "" + issueDate);
        File folder = new File(issue, "" + region);
        if (!folder.exists()) folder.mkdirs();
        return new File(folder, section + ".gzz");
    }
    
    ///////////////// GZZ File Mapping

    public File fromUri(Uri uri) {
        // Produces ROOT/library/<date>/edition/<region>, keeping the region exactly as extracted,
        // whereas FilePathBuilder.region upper-cases it.
        int  issue = EconomistUriMatcher.extractDate(uri);
        String region = EconomistUriMatcher.extractRegion(uri);
        return file(getRoot(), issue, "edition", region);
    }

    /**
     * Appends each argument's toString() as one more path level.
     */
    private File file(File file, Object... args) {
        File f = file;
        for (Object arg : args) {
            // Levels are made in order, and mkdirs also creates any missing parent folders.
            f = new File(f, arg.toString());
            if (!f.exists()) f.mkdirs();
        }
        return f;
    }
    
    private File getRoot() {
        return new File(ROOT, "library");
    }

    public FilePathBuilder issue(int date) {
        return new FilePathBuilder(getRoot()).issue(date);
    }

    /**
     * Mutable builder: each step replaces file with a child folder and creates it, so one instance
     * walks down a single path and cannot go back for a sibling. For example,
     * issue(5).edition().region("ab").gzz("x") gives ROOT/library/5/edition/AB/x.gzz.
     */
    public class FilePathBuilder {
        File file;
        private String section;

        public FilePathBuilder(File root) {
            this.file = root;
        }

        /**
         * Upper-cases the region, so "ab" and "AB" map to the same folder.
         */
        public FilePathBuilder region(String region) {
            return dir(region.toString().toUpperCase());
        }

        public FilePathBuilder issue(int date) {
            return dir(Integer.toString(date));
        }

        public FilePathBuilder section(String section) {
            this.section = section;
            return dir(section);
        }

        private FilePathBuilder dir(String dir) {
            file = new File(file, dir);
            if (!file.exists()) file.mkdirs();
            return this;
        }

        /**
         * zip and gzz end a path: they only name a file in the current folder and create nothing.
         */
        public File zip(String filename) {
            return new File(file, filename + ".zip");
        }

        public FilePathBuilder content() {
            return dir("content");
        }
        
        public FilePathBuilder edition() {
        	return dir("edition");
        }
        
        /**
         * Appends the edition folder followed by the given section code folder.
         */
        public FilePathBuilder edition(String sectionCode) {
        	return dir("edition").dir(sectionCode);
        }

        public FilePathBuilder ad() {
            return dir("ad");
        }

        public File gzz(String file) {
            return new File(this.file, file + ".gzz");
        }

        public FilePathBuilder audio() {
            return dir("audio");
        }
    }
}
