// Stand-in for react-native-sqlite-storage's package.
package org.pgsqlite;

import com.facebook.react.librarypackage.LibraryPackage;

public class SQLitePluginPackage extends LibraryPackage {
  public SQLitePluginPackage() {
    super("SQLite");
  }
}
