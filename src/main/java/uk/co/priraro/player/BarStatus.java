/*
 * A mutable holder of five flags for the audio player bar: whether there is audio, whether it is
 * downloaded, whether it is playing, whether the current article is playing, and whether there is
 * no article. All of them start false.
 */
package uk.co.priraro.player;

public class BarStatus {

    private boolean hasAudio;
    
    private boolean isDownloaded;
    
    private boolean isPlaying = false;
    
    private boolean isCurrentArticlePlaying;
    
    private boolean noArticle;    

    public boolean hasAudio() {
        return hasAudio;
    }

    /**
     * The setters share the getter names and differ only by taking a boolean; setNoArticle is the
     * one exception.
     */
    public void hasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void isDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void isPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    public boolean isCurrentArticlePlaying() {
        return isCurrentArticlePlaying;
    }

    public void isCurrentArticlePlaying(boolean isCurrentArticlePlaying) {
        this.isCurrentArticlePlaying = isCurrentArticlePlaying;
    }

    public boolean isNoArticle() {
        return noArticle;
    }

    public void setNoArticle(boolean noArticle) {
        this.noArticle = noArticle;
    }

}
