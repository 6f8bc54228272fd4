/*
 * Persists DynamicLayoutTemplates on disk as Base64-encoded JSON, one file per URL, named url plus
 * ".template", in a templates folder under the app cache directory. saveTemplate serializes with
 * asJson, encodes and writes; loadTemplate reads, decodes and rebuilds through the JSON Builder.
 * I/O, codec and JSON failures make load return null and make save a silent no-op, so a damaged
 * entry behaves like a cache miss.
 */
package com.belbelix.sdk.json2view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.utils.Base64Codec;
import com.belbelix.sdk.utils.CodecException;
import com.belbelix.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class TemplateCache {

    @Nullable
    public static DynamicLayoutTemplate loadTemplate(@NonNull Context context,
                                                     @NonNull String url) {
        final File tplFile = getTemplateFile(context, url);
        // An empty file is treated the same as no file.
        if (tplFile == null || !tplFile.exists() || tplFile.length() == 0) {
            return null;
        }

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(tplFile);
            byte[] rawTemplate = IOUtils.toByteArray(fis);

            String jsonStr = new String(Base64Codec.decode(rawTemplate), Charset.forName("UTF-8"));
            JSONObject tplJson = new JSONObject(jsonStr);
            // build can still return null here if the stored entry has an empty URL.
            return new DynamicLayoutTemplate.Builder(tplJson).build();

        } catch (IOException | CodecException e) {
            // unreadable cache entry, treated as missing
        } catch (JSONException e) {
            // corrupt cache entry, treated as missing
        } finally {
            try {
                if (fis != null) { fis.close(); }
            } catch (IOException e) {
                // ignored
            }
        }

        return null;
    }

    @Nullable
    private static File getTemplateDir(@NonNull Context context) {
        // mkdir creates only this last folder, not any missing parents.
        File dir = new File(context.getCacheDir().getAbsolutePath() + "/templates");
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                Logger.error("Failed to create template cache dir");
                return null;
            }
        }

        return dir;
    }

    public static void saveTemplate(@NonNull Context context,
                                    @NonNull String url,
                                    @NonNull DynamicLayoutTemplate template) {
        File tplFile = getTemplateFile(context, url);
        if (tplFile == null) {
            return;
        }

        try {
            InputStream tplStream = new ByteArrayInputStream(
                    Base64Codec.encode(template.asJson().toString().getBytes(Charset.forName("UTF-8")))
                            .getBytes("UTF8"));
            IOUtils.writeTo(tplFile, tplStream);
        } catch (IOException e) {
            // caching is best effort
        } catch (CodecException e) {
            // caching is best effort
        } catch (JSONException e) {
            // caching is best effort
        }
    }

    @Nullable
    private static File getTemplateFile(@NonNull Context context, @NonNull String url) {
        final File dir = getTemplateDir(context);
        if (dir != null) {
            // The URL goes into the path unchanged, so the canonical check below rejects anything
            // that resolves outside the templates folder; for example "../x" resolves to
            // x.template in the cache directory itself and yields null.
            final File file = new File(dir.getAbsolutePath() + "/" + url + ".template");
            try {
                // The trailing separator stops a sibling folder such as "templates2" from passing
                // the prefix test.
                final String dirPath = dir.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(dirPath)) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            return file;
        } else {
            return null;
        }
    }


}
