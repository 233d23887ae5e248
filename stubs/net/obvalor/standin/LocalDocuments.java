package net.obvalor.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for a documents provider that the system file picker would offer: each document is a
 * file in this machine's temporary folder, opened for writing and deleted as DocumentsContract asks.
 */
public final class LocalDocuments extends ContentProvider {
  public static File file(String name) { return new File(System.getProperty("java.io.tmpdir"), "documents-" + name); }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public Bundle call(String method, String arg, Bundle extras) {
    if ("android:deleteDocument".equals(method)) file(((Uri) extras.getParcelable("uri")).getLastPathSegment()).delete();
    return null;
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
