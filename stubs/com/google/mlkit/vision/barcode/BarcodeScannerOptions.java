package com.google.mlkit.vision.barcode;

/** Stand-in for ML Kit's barcode scanner options: the formats and the zoom suggestion options. */
public final class BarcodeScannerOptions {
  public final int formats;
  public final ZoomSuggestionOptions zoom;

  private BarcodeScannerOptions(int formats, ZoomSuggestionOptions zoom) { this.formats = formats; this.zoom = zoom; }

  public static final class Builder {
    /**
     * Stays zero if never set, so nothing is found; ML Kit's default scans every format.
     */
    private int formats;
    private ZoomSuggestionOptions zoom;

    public Builder setBarcodeFormats(int format, int... more) {
      formats = format;
      for (int other : more) formats |= other;
      return this;
    }

    public Builder setZoomSuggestionOptions(ZoomSuggestionOptions zoom) { this.zoom = zoom; return this; }

    public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats, zoom); }
  }
}
