// Stand-in for react-native-video's CMCD configuration holder.
package cmcdsource;

public class CmcdHolder {
    public Object props;
}
