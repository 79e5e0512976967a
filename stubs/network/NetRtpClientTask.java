// Stand-in for a library network task.
package network;

public class NetRtpClientTask {
    public void start() {
    }
}
