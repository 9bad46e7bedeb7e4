/*
 * Animates a ProgressBar across a queue of sections, giving each section 80 units. onUpdate
 * records the finished and queued counts and restarts a 500 ms loop. Each tick, evaluateProgress
 * moves the bar up to the current section's floor or creeps it up by one. Subclasses supply the
 * bar and the start, stop and restore hooks. saveState and restoreState carry the counts and bar
 * position across recreation.
 */
package uk.co.priraro.service.progressbar;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

public abstract class AudioProgressController implements OnProgressCallback {
  private static final String MAX_PROGRESS_STATE_KEY = "currentMaxProgress";

  private static final String PROGRESS_STATE_KEY = "currentProgress";

  private static final String PROGRESS_BAR_PROGRESS_STATE_KEY = "currentProgressUI";

  private static final String THRESHOLD_REACH_OCCURENCES_KEY = "thresholdReachOccurencesReach";

  private static final long DELAY = 500;

  private Handler handler = new Handler();

  private static final int SINGLE_SECTION_THRESHOLD = 10;
  private static final int PROGRESS_PER_SECTION = 80;

  private int sectionsFinished;
  private int sectionsInQueue;
  private int thresholdReachOccurencesReach;

  private Runnable updateProgress =  new Runnable() {

    @Override
    public void run() {
      evaluateProgress();
      handler.postDelayed(this, DELAY);
    }

  };

  protected abstract void onStart();



  protected abstract void onStop();


  protected abstract void onUpdateProgress(int finished, int max);

  protected abstract ProgressBar getProgressBar();

  protected abstract void onRestore();


  public void stop(){
    handler.removeCallbacks(updateProgress);
  }

  public void start(){
    // Removing first keeps only one update loop pending.
    handler.removeCallbacks(updateProgress);
    handler.post(updateProgress);
  }

  public void onStartDownloading(int max) {
    setProgress(0);
    onStart();
    onUpdate(0, max);
  }

  @Override
  public void onUpdate(int sectionsFinished, int sectionsInQueue) {
    this.sectionsFinished = sectionsFinished;
    this.sectionsInQueue = sectionsInQueue;
    onUpdateProgress(sectionsFinished,sectionsInQueue);
    start();
  }

  @Override
  public void onFinished(){
    stop();
    onStop();
  }

  public void saveState(Bundle savedInstanceState) {
    savedInstanceState.putInt(PROGRESS_STATE_KEY , sectionsFinished);
    savedInstanceState.putInt(MAX_PROGRESS_STATE_KEY , sectionsInQueue);
    savedInstanceState.putInt(THRESHOLD_REACH_OCCURENCES_KEY, thresholdReachOccurencesReach);
    savedInstanceState.putInt(PROGRESS_BAR_PROGRESS_STATE_KEY, getProgress() );
    stop();
  }

  public void restoreState(Bundle state) {
    sectionsFinished = state.getInt(PROGRESS_STATE_KEY);
    sectionsInQueue = state.getInt(MAX_PROGRESS_STATE_KEY);
    thresholdReachOccurencesReach = state.getInt(THRESHOLD_REACH_OCCURENCES_KEY);
    int currentProgress = state.getInt(PROGRESS_BAR_PROGRESS_STATE_KEY);
    // The loop resumes only when sections remain; progress is set right away, before the first
    // posted tick.
    if (sectionsFinished < sectionsInQueue) {
      onRestore();
      start();
      setProgress(currentProgress);
    }
  }


  private void evaluateProgress() {
    int current = getProgress();
    // Stops once every queued section is done; with zero queued the loop keeps running.
    if(sectionsFinished == sectionsInQueue && sectionsFinished > 0){
      stop();
    } else{
      // Example with 2 finished and no overshoots: the band is 160 to 240. 150 jumps to 160, and
      // 241 drops to 230 and counts one overshoot, then ticks to 231.
      int minProgress = (sectionsFinished) * PROGRESS_PER_SECTION;
      int maxProgress = (sectionsFinished+1) * PROGRESS_PER_SECTION + thresholdReachOccurencesReach;

      if (current < minProgress) {
        setProgress(minProgress);
      } else {
        if (current > maxProgress) {
          current = maxProgress - SINGLE_SECTION_THRESHOLD;
          // Each overshoot raises both the band top and the bar max by one.
          thresholdReachOccurencesReach += 1;
        }
        current++;
        setProgress(current);
      }
    }
  }

  private int getProgress() {
    ProgressBar pb = getProgressBar();
    // With no bar, progress reads as 0 and setProgress does nothing.
    return pb == null ? 0 : pb.getProgress();
  }

  private void setProgress(int newProgress){
    ProgressBar pb = getProgressBar();
    if (pb != null) {
      // For example, 5 queued with no overshoots gives a max of 400.
      pb.setMax( (sectionsInQueue*PROGRESS_PER_SECTION + thresholdReachOccurencesReach));
      pb.setProgress(newProgress);
    }
  }
}
