/*
 * Receives queue-wide progress: start with total, updates, then finish.
 */
package uk.co.priraro.service.progressbar;

public interface OnProgressCallback {

  void onStartDownloading(int total);

  void onUpdate(int finished, int total);

  void onFinished();

}
