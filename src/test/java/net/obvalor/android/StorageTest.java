/*
 * Checks the save flow and the vault through plugin calls. saveStart opens a create-document
 * picker, which the test answers with a content URI served by LocalDocuments or with a cancel;
 * chunks then go to that document until saveFinish commits or aborts. The vault test restarts the
 * activity and reads the stored file to check that the last value survives, is not kept as plain
 * text, and fails to open once altered.
 */
package net.obvalor.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.obvalor.standin.LocalDocuments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Saving a download through the file picker, and the encrypted vault (jobs 6 and 7). */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private Web web;

  @Before public void start() {
    web = new Web();
    Robolectric.setupContentProvider(LocalDocuments.class, "documents.test");
  }

  /** Answers the file picker as the system would: with a document, or cancelled. */
  private Web.Reply pick(String name, long size, String document) {
    var call = web.send("saveStart", "name", name, "size", size);
    var picker = web.startedForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // Slashes and tabs become underscores in the picker title, so "clip/one\t.mp4" is offered as
    // "clip_one_.mp4".
    assertEquals(name.replaceAll("[/\t]", "_"), picker.getStringExtra(Intent.EXTRA_TITLE));
    var chosen = document == null ? null : new Intent().setData(Uri.parse("content://documents.test/" + document));
    // A null document means the user cancelled: RESULT_CANCELED with no data intent.
    shadowOf(web.activity).receiveResult(picker, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, chosen);
    return web.reply(call);
  }

  @Test public void savedFileHoldsExactlyTheWrittenBytes() throws Exception {
    var id = pick("clip/one\t.mp4", 5, "clip.mp4").data().getString("id");
    assertTrue(web.call("saveChunk", "id", id, "data", "AQID").ok());
    assertTrue(web.call("saveChunk", "id", id, "data", "BAU=").ok());
    assertTrue(web.call("saveFinish", "id", id, "commit", true).ok());
    assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Files.readAllBytes(LocalDocuments.file("clip.mp4").toPath()));
  }

  @Test public void oversizedChunksShortCommitsAbortsAndCancelledPickers() {
    var id = pick("a", 2, "a").data().getString("id");
    assertEquals("File write failed", web.call("saveChunk", "id", id, "data", "AQID").message());
    web.call("saveChunk", "id", id, "data", "AQ==");
    assertEquals("Download could not be completed", web.call("saveFinish", "id", id, "commit", true).message());
    // A failed commit must leave no document behind, just as an abort does.
    assertFalse(LocalDocuments.file("a").exists());
    var aborted = pick("b", 2, "b").data().getString("id");
    assertTrue(web.call("saveFinish", "id", aborted, "commit", false).ok());
    assertFalse(LocalDocuments.file("b").exists());
    // A cancelled picker resolves the call with a null id rather than rejecting it.
    assertTrue(pick("c", 2, null).data().isNull("id"));
  }

  @Test public void vaultKeepsTheLastValueAcrossStartsEncryptedAndRejectsTampering() throws Exception {
    assertFalse(web.call("loadVault").data().has("value"));
    assertTrue(web.call("saveVault", "value", "first secret").ok());
    assertTrue(web.call("saveVault", "value", "second secret").ok());
    web.app.pause().stop().destroy();
    web = new Web();
    assertEquals("second secret", web.call("loadVault").data().getString("value"));
    var file = new File(web.activity.getFilesDir(), "vault.bin");
    var stored = Files.readAllBytes(file.toPath());
    // ISO-8859-1 maps every byte to one character, so a plain copy of the secret anywhere in the
    // file would show up in this search.
    assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("second secret"));
    // Flipping the lowest bit of the last byte must be enough to make the load reject.
    stored[stored.length - 1] ^= 1;
    Files.write(file.toPath(), stored);
    assertTrue(web.call("loadVault").message().startsWith("Your encrypted storage could not be opened"));
  }
}
