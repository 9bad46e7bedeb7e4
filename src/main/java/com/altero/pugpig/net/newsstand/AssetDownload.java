/*
 * Tracks one asset download for an issue and keeps its request metadata in a file beside the
 * target file, so the download can be rebuilt later. A download is built either from a request,
 * with the file named by a digest of the URL inside the issue's download path, or by reading that
 * saved metadata. downloadWithDelegate writes the metadata and queues an AssetURLConnection in the
 * shared Library. Callbacks from the current connection are forwarded to the asset delegate. On
 * finish or failure, the connection is released and the asset is removed from its issue.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLConnectionDelegate;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

public class AssetDownload implements URLConnectionDelegate {

    protected String filePath;
    protected Issue issue;
    protected Dictionary userInfo;
    protected URLRequest URLRequest;
    protected String identifier;
    protected AssetURLConnection downloadConnection;
    protected AssetURLConnectionDelegate downloadDelegate;
    protected double startTimestamp;
    /**
     * Set whenever the metadata changes and cleared after it is written, so persistToFile writes
     * once per change.
     */
    protected boolean dirty;
    protected AssetDownload() {
    }

    /**
     * The metadata file is the asset path with the plist extension appended.
     */
    static String metaFilenameForPath(String path) {

        return StringUtils.stringByAppendingPathExtension(path, "plist");

    }
    public URLRequest URLRequest() {
        return URLRequest;
    }

    public void connectionDidFailWithError(URLConnection urlconnection, Exception e) {

        // Callbacks from any other connection are ignored, so a released or replaced connection no
        // longer reaches the delegate.
        if(urlconnection == downloadConnection){
            // The delegate is told first, because releaseDownloadConnection then nulls both the
            // delegate and the connection; only after that is the asset removed from its issue.
            downloadDelegate.connectionDidFailWithError(downloadConnection, e);
            releaseDownloadConnection();
            issue.removeAsset(this);
        }
    }

    public void connectionDidFinishLoading(URLConnection urlconnection) {

        if(urlconnection == downloadConnection){

            // Reports the target path as a file URL, since the connection was created to write to
            // filePath.
            URL url = URLUtils.fileURLWithPath(filePath);
            downloadDelegate.connectionDidFinishDownloading(downloadConnection, url);
            releaseDownloadConnection();
            issue.removeAsset(this);

        }
    }

    /**
     * Raw data is not forwarded; progress arrives through the byte-count overload below.
     */
    public void connectionDidReceiveData(URLConnection urlconnection, byte[] data) {

    }

    public void connectionDidReceiveData(URLConnection urlconnection, long totalBytes, long expectedBytes) {

        if(urlconnection == downloadConnection){
            downloadDelegate.connectionDidWriteData(downloadConnection, totalBytes, expectedBytes);
        }

    }

    public void connectionDidReceiveResponse(URLConnection urlConnection, URLResponse urlResponse) {

        if(urlConnection == downloadConnection){
            downloadDelegate.connectionDidReceiveResponse(downloadConnection, urlResponse);
        }

    }

    AssetURLConnection downloadConnection() {
        return downloadConnection;
    }

    AssetURLConnectionDelegate downloadDelegate() {
        return downloadDelegate;
    }

    public AssetURLConnection downloadWithDelegate(AssetURLConnectionDelegate assetURLConnectionDelegate) {
        // Metadata is written before the check, so a repeated call still saves pending changes. If
        // a connection already exists, it is returned and the new delegate is ignored.
        persistToFile();
        if(downloadConnection != null){
            return downloadConnection;
        }

        setDownloadDelegate(assetURLConnectionDelegate);

        // false means the connection is not started here; it is handed to the shared Library queue
        // instead.
        setDownloadConnection(new AssetURLConnection(URLRequest, this, filePath, false));
        // A back-link from the connection to this download, which releaseDownloadConnection clears
        // again.
        downloadConnection.setNewsstandAssetDownload(this);
        Library library = Library.sharedLibrary();
        library.addConnectionToQueue(downloadConnection);

        return downloadConnection;
    }

    String filePath() {
        return filePath;
    }

    public String identifier() {
        return identifier;
    }

    protected void initAssetDownload(final URLRequest initRequest, final Dictionary initUserInfo, final Issue initIssue) {

        setUserInfo(initUserInfo == null ? new Dictionary() : initUserInfo);
        setURLRequest(initRequest);
        setIssue(initIssue);

        // The identifier and file name come from a digest of the URL string, so the same URL
        // within one issue maps to the same file.
        setIdentifier(StringUtils.MD5DigestString(initRequest.URL().toString()));
        setFilePath(StringUtils.stringByAppendingPathComponent(issue.downloadPath(), identifier));
        // Seconds since 1 January 2001.
        final double ntp_secs = new Date().getTime()/1000.0 - 9783072e2;
        // 9783072e2 is 978,307,200 seconds. For example, a time of 1,000,000,000 seconds since
        // 1970 gives 21,692,800.
        setStartTimestamp(ntp_secs);
        // New downloads start dirty, so the first downloadWithDelegate writes their metadata.
        dirty = true;
    }

    public Issue issue() {
        return issue;
    }



    void persistToFile() {

        // Skipped when nothing changed or no path is known.
        if(dirty && null != filePath){

            String metaFilePath = metaFilenameForPath(filePath);

            final URL url = URLRequest.URL();
            // The boolean cache policy is stored as 1 or 0, and the loading constructor reads it
            // back with != 0.
            final int cachePolicy = URLRequest.cachePolicy() ? 1 : 0;
            final float timeoutInterval = URLRequest.timeoutInterval();
            final Dictionary headerFields = URLRequest.allHTTPHeaderFields();

            final Dictionary d = new Dictionary();
            d.setURLString(url, "KGAssetDownloadURL");
            d.setInteger(cachePolicy, "KGAssetDownloadCachePolicy");
            d.setFloat(timeoutInterval, "KGAssetDownloadTimeoutInterval");
            d.setObject(headerFields, "KGAssetDownloadHeaderFields");
            d.setObject(userInfo, "KGAssetDownloadUserInfo");
            d.setObject(startTimestamp, "KGAssetDownloadStartTimestamp");

            d.writeToFile(metaFilePath);
            dirty = false;
        }

    }

    void releaseDownloadConnection() {

        // Reverses the setup in downloadWithDelegate: it unlinks the connection, takes it off the
        // Library queue, then drops the delegate and the connection.
        downloadConnection.setNewsstandAssetDownload(null);
        Library library = Library.sharedLibrary();
        library.removeConnectionFromQueue(downloadConnection);

        setDownloadDelegate(null);
        setDownloadConnection(null);

    }
    void setDownloadConnection(AssetURLConnection anURLConnection) {
        downloadConnection = anURLConnection;
    }

    void setDownloadDelegate(AssetURLConnectionDelegate assetURLConnectionDelegate) {

        downloadDelegate = assetURLConnectionDelegate;
    }

    void setFilePath(String aFilePath) {

        filePath = aFilePath;
    }

    void setIdentifier(String identifier) {

        this.identifier = identifier;
    }

    void setIssue(Issue issue) {

        this.issue = issue;
    }

    void setStartTimestamp(double startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    void setURLRequest(URLRequest request) {

        URLRequest = request;
    }

    public void setUserInfo(Dictionary dictionary) {

        // Only a different object marks the metadata dirty; passing the same dictionary instance
        // again does not, even if its contents changed.
        if(dictionary != userInfo){
            userInfo = dictionary;
            dirty = true;
        }
    }

    double startTimestamp() {
        return startTimestamp;
    }

    public Dictionary userInfo() {

        return userInfo;
    }

    /**
     * Rebuilds a download from saved metadata. If the file cannot be read, every field stays
     * unset.
     */
    AssetDownload(final URL initUrl, final Issue initIssue) {

        Dictionary d = Dictionary.withContentsOfURL(initUrl);

        if(d != null){

            final URL url = d.URLStringForKey("KGAssetDownloadURL");
            final boolean cachePolicy = (d.integerForKey("KGAssetDownloadCachePolicy") != 0);
            final float timeout = d.floatForKey("KGAssetDownloadTimeoutInterval");
            final Dictionary headerFields = (Dictionary)d.objectForKey("KGAssetDownloadHeaderFields");
            final Dictionary userInfo = (Dictionary)d.objectForKey("KGAssetDownloadUserInfo");

            final URLRequest request = new URLRequest(url, cachePolicy, timeout);
            if(headerFields != null){
                request.setAllHTTPHeaderFields(headerFields);
            }
            // initAssetDownload sets the start timestamp to now and marks the metadata dirty, so
            // the saved timestamp is restored afterwards.
            initAssetDownload(request, userInfo, initIssue);

            Number num = (Number)d.objectForKey("KGAssetDownloadStartTimestamp");
            if(num != null){
                setStartTimestamp(num.doubleValue());
            }

        }
    }



    /**
     * Builds a new download from a live request; a null user info becomes an empty dictionary.
     */
    AssetDownload(final URLRequest initRequest, final Dictionary initUserInfo, final Issue initIssue) {
        initAssetDownload(initRequest, initUserInfo, initIssue);
    }
}
