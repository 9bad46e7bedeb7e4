/*
 * Checks how exportPlaylist builds an audio playlist from table-of-contents articles. The playlist
 * is registered under its title, so getPlaylist returns the same instance. Articles are grouped
 * into one track per section. Without the access limit, each article keeps its own lock; with the
 * limit, articles in the first section are unlocked and the rest are locked, whatever their own
 * flag says.
 */
package com.altero.pugpig.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.net.Uri;

import com.altero.pugpig.ui.toc.ToCArticle;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpigaudio.domain.AudioItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AudioPlaylistRulesTest {

    /**
     * Builds an article whose page number gives its id, title and audio file name, placed in the
     * given section and carrying the given lock flag.
     */
    private static ToCArticle article(String section, int page, boolean locked) {
        URL base = URLUtils.URLWithString("http://127.0.0.1:8089/editions/2026-12-12/");
        AudioItem audio = new AudioItem(Uri.parse(base + "audio/" + page + ".wav"), new JSONObject());
        ToCArticle article = new ToCArticle("p" + page, "Article " + page, null, null, section, null, null, audio, page, null, base);
        article.locked = locked;
        return article;
    }

    @Test
    public void sectionsGroupTheArticlesAndALimitedUserGetsOnlyTheFirstSection() throws Exception {
        AppHost.start();
        List<ToCArticle> articles = new ArrayList<>();
        articles.add(article("Leaders", 0, false));
        articles.add(article("Leaders", 1, true));
        articles.add(article("Science", 2, false));
        // The playlist base is a file URL, yet the article URLs checked below keep their own http
        // audio addresses.
        URL base = URLUtils.URLWithString("file:///audio/");

        AudioPlaylist full = AudioPlaylistManager.exportPlaylist("12 December 2026", null, articles, base, "issue.2026-12-12", false);
        assertSame(full, AudioPlaylistManager.getPlaylist("12 December 2026"));
        // Three articles in two sections give two tracks, with "Science" second because it comes
        // after "Leaders".
        assertEquals(2, full.getTracks().size());
        assertEquals("Science", full.getTracks().get(1).section);
        // without the limit each article keeps its own lock
        assertEquals(1, full.getArticle(1).locked);
        assertEquals(0, full.getArticle(2).locked);
        assertEquals("http://127.0.0.1:8089/editions/2026-12-12/audio/2.wav", full.getArticle(2).url);

        // a user without access may play the first section only, whatever the articles say
        AudioPlaylist limited = AudioPlaylistManager.exportPlaylist("12 December 2026", null, articles, base, "issue.2026-12-12", true);
        // Page 1 was locked but lies in the first section, so it opens; page 2 was open but lies
        // in "Science", so it is locked.
        assertEquals(0, limited.getArticle(1).locked);
        assertEquals(1, limited.getArticle(2).locked);
    }
}
