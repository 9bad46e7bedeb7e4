/*
 * Hosts a WebView built in code inside a retained fragment, loading whatever URL subclasses set
 * with setUrl before the view is created. A progress dialog is shown from page start until the
 * page finishes. A load error falls back to the asset page in info_pages with the same file name.
 * The WebView is destroyed when the view is rebuilt and in onDestroy.
 */
package uk.co.priraro.activity.fragment;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import uk.co.priraro.R;

public class WebViewFragment extends EconomistFragment {
   private WebView webView;
   private ProgressDialog progressBar;
   private String url;

   public WebViewFragment() {
      // Retained, so url and webView survive configuration changes; onCreateView then replaces the
      // old WebView.
      setRetainInstance(true);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Destroys the previous WebView before a new one is built for the current activity.
      if(webView != null) {
         webView.destroy();
      }

      buildWebView();
      // A null or empty url leaves a blank view; the url must be set before this runs, as the
      // subclasses do in onAttach.
      if(!TextUtils.isEmpty(url)) {
         webView.loadUrl(url);
      }

      return webView;
   }

   private void buildWebView() {
      webView = new WebView(getActivity());
      ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      webView.setLayoutParams(params);

      // Paired with the software layer below to draw with a transparent background.
      webView.setBackgroundColor(Color.TRANSPARENT);
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      configureWebViewSettings();
      webView.setWebChromeClient(webChromeClient);
      webView.setWebViewClient(webViewClient);
   }

   private void configureWebViewSettings() {
      final WebSettings settings = webView.getSettings();
      settings.setDomStorageEnabled(true);
      // Caps the app cache at 8 × 1024 × 1024 = 8,388,608 bytes; the chrome client raises the
      // quota when it is reached.
      settings.setAppCacheMaxSize(8 * 1024 * 1024);
      settings.setAppCacheEnabled(true);
      settings.setAllowFileAccess(true);
      settings.setJavaScriptEnabled(true);
      settings.setPluginState(WebSettings.PluginState.ON);
   }

   @Override
   public void onResume() {
      // The WebView exists here because onCreateView runs before onResume.
      webView.onResume();
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
      webView.onPause();
   }

   @Override
   public void onDestroyView() {
      // Dismisses a dialog left open by a load that had not finished, before the view goes away.
      if (progressBar != null) {
         progressBar.dismiss();
         progressBar = null;
      }
      super.onDestroyView();
   }

   @Override
   public void onDestroy() {
      // The WebView is kept across view rebuilds and destroyed only when the fragment itself is
      // destroyed.
      if(webView != null) {
         webView.destroy();
         webView = null;
      }
      super.onDestroy();
   }

   private final WebChromeClient webChromeClient = new WebChromeClient(){
      @Override
      public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the requested space; for example, 1 MB needed gives a 2 MB quota.
         quotaUpdater.updateQuota(spaceNeeded * 2);
      }
   };

   private final WebViewClient webViewClient = new WebViewClient() {
      @Override
      public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
         super.onReceivedError(webView, errorCode, description, failingUrl);
         // Falls back using failingUrl. For example,
         // ".../pages/terms.html" gives "terms.html", which is loaded from assets/info_pages if
         // bundled.
         String backupFile = Uri.parse(failingUrl).getLastPathSegment();

         // If no bundled file matches, nothing more is loaded and the error stays visible.
         if(fileExistsInTheAssetsInfoPages(backupFile)) {
            String assetsFile = "file:///android_asset/info_pages/" + backupFile;
            webView.loadUrl(assetsFile);
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         // Only one dialog at a time; further page starts before onPageFinished reuse the one
         // already shown.
         if (progressBar == null) {
            progressBar = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.loading));
            progressBar.setCancelable(true);
            progressBar.setIndeterminate(true);
         }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // Keeps every link inside this WebView instead of passing it to another app; returning
         // true marks the URL as handled.
         view.loadUrl(url);
         return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         if (progressBar != null) {
            progressBar.dismiss();
            progressBar = null;
         }
      }

      private boolean fileExistsInTheAssetsInfoPages(String backupFile) {
         String[] fileList = getInfoPagesFileList();
         boolean fileExists = false;

         // Exact, case-sensitive name match; a null backupFile never matches, so no fallback
         // happens.
         for(String file:fileList){
            if(file.equals(backupFile)){
               fileExists = true;
               break;
            }
         }
         return fileExists;
      }

      private String[] getInfoPagesFileList() {
         AssetManager assets = getActivity().getAssets();
         String[] fileList;
         try {
            fileList = assets.list("info_pages");
         } catch (IOException e) {
            // If the asset folder cannot be listed, the empty array disables the fallback.
            fileList = new String[0];
         }
         return fileList;
      }
   };

   /**
    * Only stores the value; it takes effect the next time onCreateView builds the WebView.
    */
   public void setUrl(String url) {
      this.url = url;
   }
}
