package com.google.mlkit.vision.barcode;

/** Stand-in for ML Kit's zoom suggestion options: the app's zoom callback and its largest ratio. */
public final class ZoomSuggestionOptions {
  public interface ZoomCallback { boolean setZoom(float zoomRatio); }

  /**
   * These public fields are this stub's own, read by its scanner; ML Kit's class exposes no
   * fields.
   */
  public final ZoomCallback callback;
  public final float maxSupportedZoomRatio;

  private ZoomSuggestionOptions(ZoomCallback callback, float maxSupportedZoomRatio) {
    this.callback = callback; this.maxSupportedZoomRatio = maxSupportedZoomRatio;
  }

  public static final class Builder {
    private final ZoomCallback callback;
    private float max = 1f;

    public Builder(ZoomCallback callback) { this.callback = callback; }

    public Builder setMaxSupportedZoomRatio(float max) { this.max = max; return this; }

    public ZoomSuggestionOptions build() { return new ZoomSuggestionOptions(callback, max); }
  }
}
