// Stand-in for a library result listener interface.
package requests;

public interface ResultListener {}
