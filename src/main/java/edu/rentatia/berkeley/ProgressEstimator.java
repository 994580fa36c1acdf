package edu.rentatia.berkeley;

import ij.IJ;
import ij.Prefs;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the estimated time left of a read that reports no progress of its own, from the rate
 * that earlier reads of the same task reached.
 *
 * <p>The rate is kept in the ImageJ preferences per parallel worker, so it lasts across
 * sessions and holds for reads of fewer pieces than there are cores.
 */
public final class ProgressEstimator {
  private final String key;
  private final long bytes;
  private final int workers;
  private final String what;
  private final long start = System.nanoTime();
  /** Bytes per second of each worker in earlier reads; 0 before any has finished. */
  private final double rate;
  private final Timer timer = new Timer("pfv progress", true);
  private boolean done;

  private ProgressEstimator(String task, long bytes, long units, String what) {
    this.key = "pfv." + task;
    this.bytes = bytes;
    this.workers = (int) Math.max(1, Math.min(units, Runtime.getRuntime().availableProcessors()));
    this.what = what;
    this.rate = Prefs.get(key, 0.0);
  }

  /**
   * Starts showing the estimate for reading `bytes` in `units` pieces that run in parallel.
   */
  public static ProgressEstimator begin(String task, long bytes, long units, String what) {
    final ProgressEstimator p = new ProgressEstimator(task, bytes, units, what);
    p.show();
    p.timer.schedule(new TimerTask() {
      @Override
      public void run() {
        p.show();
      }
    }, 250, 250);
    return p;
  }

  private double seconds() {
    return (System.nanoTime() - start) / 1e9;
  }

  private synchronized void show() {
    if (done) return;
    final double elapsed = seconds();
    if (rate <= 0) {
      IJ.showStatus(what + " (" + Math.round(elapsed) + " s)");
      return;
    }
    final double total = bytes / (rate * workers);
    IJ.showStatus(what + " (" + Math.round(Math.max(0, total - elapsed)) + " s left)");
    IJ.showProgress(Math.min(0.99, elapsed / total));
  }

  /** Records the rate of this read for its task and ends the display. */
  public void finish() {
    Prefs.set(key, bytes / Math.max(1e-3, seconds()) / workers);
    abort();
  }

  /** Ends the display without recording anything. */
  public synchronized void abort() {
    done = true;
    timer.cancel();
    IJ.showStatus("");
    IJ.showProgress(1.0);
  }
}
