package app.notice;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

import app.prefs2.ProviderPreferences;

/**
 * DataWorker's "raw" job: uploads the raw track logs (the .zip files TrackLogWriter leaves in the
 * external files directory) to the backend's /v1/raw and deletes the ones it accepted.
 */
public final class RawDataUploader {

  public static void sendRawData(Context ctx, ProviderPreferences store, String instId) throws Exception {
    String beu = store.getString("beu", "");
    File dir = ctx.getExternalFilesDir(null);
    if (beu.isEmpty() || instId == null || instId.isEmpty() || dir == null) { return; }

    File[] files = dir.listFiles(new ZipFileFilter());
    if (files == null) { return; }
    for (File file : files) {
      JSONObject content = new JSONObject();
      content.put("instid", instId);
      content.put("name", file.getName());
      content.put("data", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
      if (ParameterSync.postJson(beu + "/v1/raw", instId, content.toString()) != null) {
        file.delete();
      }
    }
  }
}
