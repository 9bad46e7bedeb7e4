/*
 * Builds audio playlists from table-of-contents articles and keeps them in a static map by
 * playlist id for getPlaylist. exportPlaylist groups articles into sections, works out a remote
 * and a local URL for each track, and marks tracks as locked, downloaded or checked.
 * editionHasAudio scans an edition's Atom feed for audio links and caches the answer for the last
 * edition asked about.
 */
package com.altero.pugpig.ui.audio;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.toc.ToCArticle;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.utils.PreferenceUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioPlaylistManager {

    /**
     * A single-entry cache: only the most recent edition id and its result are kept.
     */
    private static String cachedEditionIdForHasAudio;
    private static boolean cachedHasAudio;
    /**
     * Filled only by exportPlaylist; exporting the same id again replaces the earlier playlist.
     */
    private static Map<String, AudioPlaylist> playlistMap = new HashMap<String, AudioPlaylist>();

    public static AudioPlaylist getPlaylist(String playlistId) {
        return playlistMap.get(playlistId);
    }

    public static boolean editionHasAudio(String editionId) {

        if (editionId == null) {
            return false;
        }

        // The cached answer is reset to false before the scan, so an edition with no document or a
        // non-Atom data source stays cached as false until a different id is asked for.
        if (!editionId.equals(cachedEditionIdForHasAudio)) {
            cachedEditionIdForHasAudio = editionId;
            cachedHasAudio = false;

            Document document = DocumentManager.sharedManager().documentWithUuid(editionId);
            if (document != null) {

                DocumentDataSource documentDataSource = document.dataSource();
                if (documentDataSource instanceof AtomFeedDataSource) {
                    AtomFeedDataSource feedDataSource = (AtomFeedDataSource) documentDataSource;

                    // Stops at the first page whose entry has an audio/mpeg link; one such page is
                    // enough to answer true.
                    for (int i = 0 ; i < feedDataSource .numberOfPages() ; ++i) {
                        String query = "atom:link[@type='audio/mpeg']/@href";
                        String audioUrl = feedDataSource.entryForPageNumber(i).stringFromQuery(query);

                        if (audioUrl != null) {
                            cachedHasAudio = true;
                            break;
                        }
                    }
                }
            }
        }

        return cachedHasAudio;
    }

    public static AudioPlaylist exportPlaylist(String playlistId, URL coverImageUrl, List<ToCArticle> articles, URL baseURL, String editionId, boolean isLimited) {

        AudioPlaylist exportedPlaylist = new AudioPlaylist(playlistId, coverImageUrl);

        List<AudioSection> sections = new ArrayList<AudioSection>();

        // An empty list throws IndexOutOfBoundsException here.
        ToCArticle articleZero = articles.get(0);
        AudioSection section = new AudioSection(articleZero.section);

        for (int index = 0; index < articles.size(); index ++) {

            ToCArticle article = articles.get(index);

            // Sections are built from runs of consecutive articles with equal section names. A
            // name that comes back later starts a new AudioSection, and a run with no playable
            // tracks is dropped.
            if (!section.section.equals(article.section)) {
                if (section.getArticles().size() > 0) {
                    sections.add(section);
                }
                section = new AudioSection(article.section);
            }

            URL relativePath;
            // The audio link, relative to the article's base, as the entry's audio/mpeg href gave it.
            String audioUrl = article.audioItem != null ? article.audioItem.getSourceUri().toString() : null;
            if (audioUrl != null && article.baseURL != null && audioUrl.startsWith(article.baseURL.toString())) audioUrl = audioUrl.substring(article.baseURL.toString().length());
            URL fullPath = URLUtils.URLWithString(audioUrl, article.baseURL);

            // Articles with no usable audio URL are skipped, but they can still close the current
            // section above.
            if (fullPath == null) {

                continue;

            } else if (fullPath.getProtocol().equals("file")) {

                // For a file URL the track's relative path is the audio link appended to the
                // playlist's baseURL.
                relativePath = URLUtils.URLByAppendingPathComponent(baseURL, audioUrl);

            } else {

                // For a remote URL the remote address becomes relativePath, and fullPath is
                // rebuilt from its path minus the leading slash against the article's base. For
                // example, "/a/b.mp3" becomes "a/b.mp3".
                relativePath = fullPath;
                fullPath = URLUtils.URLWithString(fullPath.getPath().substring(1), article.baseURL);
            }

            // sections grows only when a non-empty section is closed, so in limited mode the first
            // section that has tracks stays unlocked.
            boolean locked = isLimited ? sections.size() >= 1 : article.locked; // if limited, grants access only to the tracks of the first section of the edition

            String escapedPath = AudioArticle.getEscapedPath(fullPath.getPath());
            boolean downloaded = FileManager.fileExistsAtPath(escapedPath);
            // The preference key is the edition id and page joined by an underscore; for example,
            // edition "e1" and page 5 give "e1_5". A track with no stored value counts as checked,
            // but only downloaded tracks can be checked.
            boolean makeCheckbox = downloaded && isChecked(editionId, article.pageNumber);

            AudioArticle audio = new AudioArticle(article.title,
                    article.subtitle,
                    section.section,
                    article.pageNumber,
                    relativePath.toString(),
                    fullPath.toString(),
                    editionId,
                    locked,
                    downloaded,
                    makeCheckbox
            );

            section.addArticle(audio);
        }

        // The last section is never closed inside the loop, so it is added here if it has tracks.
        if (section.getArticles().size() > 0) {
            sections.add(section);
        }

        exportedPlaylist.setTracks(sections);
        playlistMap.put(playlistId, exportedPlaylist);

        return exportedPlaylist;
    }

    private static boolean isChecked(String editionId, int pageNumber) {
        return PreferenceUtils.getBoolean(String.format("%s_%s", editionId, pageNumber), true);
    }
}
