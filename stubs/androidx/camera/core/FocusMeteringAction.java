package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/** Stand-in for CameraX's focus and metering request: a point and when it is cancelled. */
public final class FocusMeteringAction {
  public final MeteringPoint point;
  public final long autoCancelMs;

  FocusMeteringAction(MeteringPoint point, long autoCancelMs) { this.point = point; this.autoCancelMs = autoCancelMs; }

  public static final class Builder {
    private final MeteringPoint point;
    private long autoCancelMs = 5000;

    public Builder(MeteringPoint point) { this.point = point; }

    /**
     * CameraX's builder throws IllegalArgumentException for a duration under 1; this stub takes
     * any value.
     */
    public Builder setAutoCancelDuration(long duration, TimeUnit unit) { autoCancelMs = unit.toMillis(duration); return this; }

    public FocusMeteringAction build() { return new FocusMeteringAction(point, autoCancelMs); }
  }
}
