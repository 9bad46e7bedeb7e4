package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLConnectionDelegate;
import com.altero.pugpig.net.URLRequest;

/**
 * The URL connection class for downloading asset
 *
 */
public class AssetURLConnection extends URLConnection
{

    /**
     * The asset download.
     */
    protected AssetDownload newsstandAssetDownload;

    /**
     * Instantiates a new asset url connection.
     *
     * @param request        the request
     * @param delegate       the delegate
     * @param targetFilename the target filename
     * @param startImmediately whether to start the connection right away
     */
    public AssetURLConnection(final URLRequest request, final URLConnectionDelegate delegate, final String targetFilename, final boolean startImmediately)
    {
        // The delegate receives every connection callback; AssetDownload passes itself here.
        super(request, delegate, targetFilename, startImmediately);
    }

    /**
     * Instantiates a new asset url connection.
     */
    protected AssetURLConnection()
    {
    }


    /**
     * Newsstand asset download.
     *
     * @return the asset download
     */
    public AssetDownload newsstandAssetDownload()
    {
        // The owning download, set when queued and cleared to null on release.
        return newsstandAssetDownload;
    }

    /**
     * Sets the newsstand asset download.
     *
     * @param assetDownload the new newsstand asset download
     */
    void setNewsstandAssetDownload(AssetDownload assetDownload)
    {
        // Package-private so only newsstand classes link or unlink the owner.
        newsstandAssetDownload = assetDownload;
    }
}
