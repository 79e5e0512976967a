// Stand-in for react-native-video's CMCD request config.
package cmcdrequest;

import cmcdsource.CmcdHolder;

public class RequestConfigAdapter {
    public final int kind;
    public final CmcdHolder holder;

    public RequestConfigAdapter(int kind, CmcdHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }
}
