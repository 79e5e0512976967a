// Stand-in for a library result holder.
package results;

public class ResultEvent {
  public Object result;
}
