// Stand-in for react-native-video's CMCD props.
package cmcdprops;

public class CmcdProps {
    public int mode;
}
