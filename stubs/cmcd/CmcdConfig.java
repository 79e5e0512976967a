// Stand-in for media3's CmcdConfiguration.
package cmcd;

public class CmcdConfig {
    public String sessionId;
    public String contentId;
    public Object requestConfig;
    public int transmissionMode;
}
