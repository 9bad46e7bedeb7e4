/*
 * Builds an ACTION_SEND chooser for the page currently shown by a PagedDocControl. The text comes
 * from the page's external URL, title and summary, substituted into a template. An image is
 * attached when one can be written as a PNG to FileSharingProvider's shared file, whose content
 * URI is then passed with read permission. That image comes from the page link named by
 * mainImageRel, or else from the stored page thumbnail when shareThumbnailImage is set. The shared
 * file from an earlier share is deleted first, so it cannot be read as this share's image.
 */
package com.altero.pugpig.sharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class ShareManager {
    public static void share(final Activity parent, final PagedDocControl pageControl, final String summaryRawTemplate,
                             final String mainImageRel, final boolean shareUrlInExtra, final boolean shareThumbnailImage) {
        // Clean up any previous share content

        String path = FileSharingProvider.getSharedFilePath();
        if (path != null) {
            FileManager.removeItemAtPath(path);
        }

        // Create share data

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl.dataSource();
        int pageNumber = pageControl.pageNumber();

        URL externalURL = dataSource.externalURLForPageNumber(pageNumber);
        // A missing external URL becomes an empty string, so "%url%" is still replaced.
        String s_url = (externalURL == null) ? "" : externalURL.toString();

        String title = dataSource.titleForPageNumber(pageNumber);
        title = (title == null) ? "" : title;

        String summary = dataSource.summaryForPageNumber(pageNumber);
        summary = (summary == null) ? "" : summary;

        // Example: the template "%title% - %url%" with title "Budget" and no external URL gives
        // "Budget - ".
        String textToShare = summaryRawTemplate.
                replace("%url%", s_url).
                replace("%title%", title).
                replace("%summary%", summary);

        // Create intent

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // In this mode the text holds only the URL and the filled template goes in the subject.
        if (shareUrlInExtra) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, s_url);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, textToShare);
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        }

        // Add image, if any

        Uri imageUri = sharingImageUri(pageControl, mainImageRel);
        // The thumbnail is tried only when no main image could be written.
        if ((imageUri == null) && shareThumbnailImage) {
            imageUri = sharingThumbnailUri(pageControl);
        }
        if (imageUri != null) {
            // Lets the receiving app read the content URI even though the providers are not
            // exported.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        parent.startActivity(Intent.createChooser(shareIntent, null));
    }

    private static Uri sharingImageUri(final PagedDocControl pageControl, final String mainImageRel) {
        if (mainImageRel == null) { return null; }

        String path = FileSharingProvider.getSharedFilePath();
        if (path == null) { return null; }

        if (!(pageControl.dataSource() instanceof DocumentExtendedDataSource)) { return null; }
        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl.dataSource();
        int pageNumber = pageControl.pageNumber();

        URL imageURL = dataSource.linkForPageNumber(pageNumber, mainImageRel);
        if (!URLUtils.isFileURL(imageURL)) { return null; }

        byte[] imageData = DataUtils.dataWithContentsOfURL(imageURL);
        if (imageData == null) { return null; }

        Bitmap imageBitmap = BitmapUtils.decodeByteArray(imageData);
        if (imageBitmap == null) { return null; }

        // Written at quality 100. The URI is returned only if the write succeeded, so no URI
        // points at a missing or partial file.
        if (BitmapUtils.writeToFile(imageBitmap, path, Bitmap.CompressFormat.PNG, 100)) {
            return FileSharingProvider.getSharedFileUri();
        } else {
            return null;
        }
    }

    private static Uri sharingThumbnailUri(final PagedDocControl pageControl) {
        String path = FileSharingProvider.getSharedFilePath();
        if (path == null) { return null; }

        // The orientation is worked out from the control's current width and height, then turned
        // into the string key that imageStore uses.
        String thumbOrientation = Integer.toString(pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight())));
        if (!pageControl.imageStore().hasImageForPageNumber(pageControl.pageNumber(), thumbOrientation)) { return null; }

        // A stored-image check can pass while loading still gives null, so the bitmap is checked
        // as well.
        Bitmap imageBitmap = pageControl.imageStore().imageForPageNumber(pageControl.pageNumber(), thumbOrientation);
        if (imageBitmap == null) { return null; }

        if (BitmapUtils.writeToFile(imageBitmap, path, Bitmap.CompressFormat.PNG, 100)) {
            return FileSharingProvider.getSharedFileUri();
        } else {
            return null;
        }
    }
}
