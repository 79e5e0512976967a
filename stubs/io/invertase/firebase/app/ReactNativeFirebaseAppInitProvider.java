// Stand-in for React Native Firebase's init provider: Android creates it as the app starts, and
// it hands React Native Firebase the application context. It serves no data.
package io.invertase.firebase.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ReactNativeFirebaseAppInitProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    ReactNativeFirebaseApp.setApplicationContext(getContext().getApplicationContext());
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
