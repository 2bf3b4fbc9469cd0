/*
 * Keeps one time window of sampled string values in the host's shared preferences, under the keys
 * prefix plus ":start", ":count" and ":value". record stamps a start time if none exists, raises
 * the count and keeps one value chosen at random among those seen. takeSnapshot hands the pair
 * back once the interval has passed, then starts a new window.
 */
package app.runtime;

import android.content.SharedPreferences;
import android.util.Pair;

import com.google.android.gms.common.internal.Preconditions;

import java.util.UUID;

public final class CounterWindow {
   private final String prefix;
   final MeasurementHost host;
   private final long intervalMillis;

   /**
    * Clears the count and sample and starts a new window at the current time; commit writes
    * synchronously, so the cleared state is stored before the caller continues.
    */
   private final void reset() {
       long currentTime = this.host.getClock().currentTimeMillis();
       SharedPreferences.Editor editor = MeasurementHost.getPreferences(this.host).edit();
       editor.remove(this.prefix + ":count");
       editor.remove(this.prefix + ":value");
       editor.putLong(this.prefix + ":start", currentTime);
       editor.commit();
   }

   public final Pair takeSnapshot() {
      long rawStartTime = MeasurementHost.getPreferences(this.host).getLong(this.prefix + ":start", 0L);
      // A missing start reads as 0 and gives elapsed 0; Math.abs means a clock that moved
      // backwards also counts as elapsed time.
      long elapsedMillis = rawStartTime == 0L ? 0L : Math.abs(rawStartTime - this.host.getClock().currentTimeMillis());
      long intervalMillis = this.intervalMillis;
      if(elapsedMillis < intervalMillis) {
         return null;
      } else if(elapsedMillis > intervalMillis + intervalMillis) {
         this.reset();
         return null;
      } else {
         String serializedValue = MeasurementHost.getPreferences(this.host).getString(this.prefix + ":value", null);
         long sampleCount = MeasurementHost.getPreferences(this.host).getLong(this.prefix + ":count", 0L);
         this.reset();
         // The window is reset even when nothing was recorded, and null is returned then.
         return serializedValue != null && sampleCount > 0L?new Pair(serializedValue, Long.valueOf(sampleCount)):null;
      }
   }

   public final void record(String value) {
      // A start of 0 means no window exists yet.
      if(MeasurementHost.getPreferences(this.host).getLong(this.prefix + ":start", 0L) == 0L) {
         this.reset();
      }
      if(value == null) {
         value = "";
      }
      synchronized(this) {
          long count = MeasurementHost.getPreferences(this.host).getLong(this.prefix + ":count", 0L);
          if(count <= 0L) {
              SharedPreferences.Editor firstEditor = MeasurementHost.getPreferences(this.host).edit();
              firstEditor.putString(this.prefix + ":value", value);
              firstEditor.putLong(this.prefix + ":count", 1L);
              firstEditor.apply();
          } else {
              // Keep the new value with probability 1 / newCount (reservoir sampling).
              long random = UUID.randomUUID().getLeastSignificantBits() & Long.MAX_VALUE;
              long newCount = count + 1L;
              // random is uniform over non-negative longs, so with count 3 the new value wins when
              // random is below Long.MAX_VALUE / 4, about one time in four.
              long threshold = Long.MAX_VALUE / newCount;
              SharedPreferences.Editor editor = MeasurementHost.getPreferences(this.host).edit();
              if(random < threshold) {

                  editor.putString(this.prefix + ":value", value);
              }

              editor.putLong(this.prefix + ":count", newCount);
              editor.apply();
          }
      }
   }

   CounterWindow(MeasurementHost host, long intervalMillis) {
      this.host = host;
      Preconditions.e("monitoring");
      boolean positive;
      if(intervalMillis > 0L) {
         positive = true;
      } else {
         positive = false;
      }

      Preconditions.b(positive);
      this.prefix = "monitoring";
      this.intervalMillis = intervalMillis;
   }
}
