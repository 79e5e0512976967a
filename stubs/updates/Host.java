// Stand-in for a library host taking indexed updates and changes.
package updates;

public interface Host {
  void applyUpdate(int index, Update update);

  void applyChange(int index, Change change);
}
