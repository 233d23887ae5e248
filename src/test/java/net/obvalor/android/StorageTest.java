package net.obvalor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Saving a download through the file picker, and the encrypted vault (jobs 6 and 7). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private org.robolectric.android.controller.ActivityController<MainActivity> app;
  private MainActivity activity;
  private Web web;

  private void launch() {
    app = Web.start();
    activity = app.get();
    web = new Web(activity.getBridge());
  }

  /** Starts a save and answers the file picker as the system would: with a document, or cancelled. */
  private Web.Reply pick(String name, long size, String document) {
    var call = web.send("saveStart", "name", name, "size", size);
    Web.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    var picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    assertEquals(name.replaceAll("[/\t]", "_"), picker.getStringExtra(Intent.EXTRA_TITLE));
    var chosen = document == null ? null : new Intent().setData(Uri.parse("content://documents.test/" + document));
    shadowOf(activity).receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
    return web.reply(call);
  }

  @Test public void savedFileHoldsExactlyTheWrittenBytes() throws Exception {
    launch();
    Robolectric.setupContentProvider(Documents.class, "documents.test");
    var id = pick("clip/one\t.mp4", 5, "clip.mp4").data().getString("id");
    assertTrue(web.call("saveChunk", "id", id, "data", "AQID").ok());
    assertTrue(web.call("saveChunk", "id", id, "data", "BAU=").ok());
    assertTrue(web.call("saveFinish", "id", id, "commit", true).ok());
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(Documents.file("clip.mp4").toPath()));
  }

  @Test public void oversizedChunksShortCommitsAbortsAndCancelledPickers() {
    launch();
    Robolectric.setupContentProvider(Documents.class, "documents.test");
    var id = pick("a", 2, "a").data().getString("id");
    assertEquals("File write failed", web.call("saveChunk", "id", id, "data", "AQID").message());
    web.call("saveChunk", "id", id, "data", "AQ==");
    assertEquals("Download could not be completed", web.call("saveFinish", "id", id, "commit", true).message());
    assertFalse(Documents.file("a").exists());
    var aborted = pick("b", 2, "b").data().getString("id");
    assertTrue(web.call("saveFinish", "id", aborted, "commit", false).ok());
    assertFalse(Documents.file("b").exists());
    assertTrue(pick("c", 2, null).data().isNull("id"));
  }

  @Test public void vaultKeepsTheLastValueAcrossStartsEncrypted() throws Exception {
    launch();
    assertFalse(web.call("loadVault").data().has("value"));
    assertTrue(web.call("saveVault", "value", "first secret").ok());
    assertTrue(web.call("saveVault", "value", "second secret").ok());
    app.pause().stop().destroy();
    launch();
    assertEquals("second secret", web.call("loadVault").data().getString("value"));
    var stored = Files.readAllBytes(new File(activity.getFilesDir(), "vault.bin").toPath());
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("second secret"));
  }

  @Test public void tamperedVaultRejects() throws Exception {
    launch();
    web.call("saveVault", "value", "secret");
    var file = new File(activity.getFilesDir(), "vault.bin");
    var stored = Files.readAllBytes(file.toPath());
    stored[stored.length - 1] ^= 1;
    Files.write(file.toPath(), stored);
    assertTrue(web.call("loadVault").message().startsWith("Your encrypted storage could not be opened"));
  }

  /** A documents provider on this machine: documents are files in a temporary folder. */
  public static final class Documents extends ContentProvider {
    static File file(String name) { return new File(System.getProperty("java.io.tmpdir"), "documents-test-" + name); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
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
}
