/*
 * Helpers that build, compare and interpret Android Uris for files, packaged resources and assets.
 * fromResource produces android.resource Uris of the form package/type/name, which getResourceId
 * reverses by looking the identifier back up. isFile is the scheme check that isExist and
 * uriToFile rely on. Failures come back as null from the builders and as IllegalArgumentException
 * from the converters.
 */
package com.utils;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;

import com.utils.runnable.ValueCallable;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class UriUtils {
	public static final String URI_ASSET_AUTHORITY = "android_asset";

  public static boolean isExist(Uri uri) {
    if (isFile(uri)) {
      return (new File(uri.getPath())).exists();
    } else {
      // A non-file Uri counts as existing only when the opened stream reports bytes available; any
      // exception while opening or reading yields false.
      try (InputStream in = PackageUtils.openStream(uri)) {
        return in.available() > 0;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  public static Uri fromResource(int resId) {
    if(!ResourceUtils.isValidResId(resId)) return null;

    Resources r = PackageUtils.getResources();
    return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(r.getResourcePackageName(resId))
            .appendPath(r.getResourceTypeName(resId))
            .appendPath(r.getResourceEntryName(resId)).build();
  }

  public static Uri fromAsset(String assetPath) {
    if (!StringUtils.isNotEmpty(assetPath)) {
      return null;
    }

    return new Uri.Builder().scheme(ContentResolver.SCHEME_FILE).authority(URI_ASSET_AUTHORITY)
            .appendPath(assetPath).build();
  }

  public static boolean equals(Uri  uri1, Uri uri2) {
    // Both Uris are compared by their full string forms.
    return ObjectUtils.equals(uri1, uri2,
            (Uri a, Uri b) -> StringUtils.equals(a.toString(), b.toString()));
  }

  //<target>://<authority>/<path>
  public static Uri createUri(String target, String authority, String path) {
    return (new Uri.Builder()).scheme(target)
            .authority(authority)
            .path(path).build();
  }

  public static boolean isFile(Uri uri) {
    return StringUtils.equals(uri.getScheme(), ContentResolver.SCHEME_FILE);
  }

  public static File uriToFile(Uri uri) {
    if(isFile(uri)) {
      String path = uri.getPath();
      if(StringUtils.isNotEmpty(path)) return new File(path);
    }
    throw new IllegalArgumentException("Is not file uri: " + uri.toString());
  }

  public static int getResourceId(Uri uri) {
    if (StringUtils.equals(uri.getScheme(), (ContentResolver.SCHEME_ANDROID_RESOURCE))) {
      List<String> path = uri.getPathSegments();
      // Exactly two segments, type then name, matches the layout fromResource produces; a zero
      // identifier means the lookup failed, and control falls through to the exception.
      if (path != null  && path.size() == 2) {
        String type = path.get(0);
        String name = path.get(1);
        String packageName = uri.getAuthority();
        int id = PackageUtils.getResources().getIdentifier(name, type, packageName);
        if(id != 0) return id;
      }
    }
    throw new IllegalArgumentException("Bad resource Uri: " + uri);
  }

  public static Uri addQueryUri(Uri uri, String name, String value) {
    return addQueryUri(uri, name, value, null);
  }

  public static Uri addQueryUri(Uri uri, String name, String value, ValueCallable<Boolean> cond) {
    // A null condition means the parameter is always appended; otherwise cond is evaluated once
    // per call, and the original Uri is returned when it is false.
    if (cond == null || cond.call()) {
      return uri.buildUpon().appendQueryParameter(name, value).build();
    } else {
      return uri;
    }
  }

}
