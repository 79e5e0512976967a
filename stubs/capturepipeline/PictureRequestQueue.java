// Stand-in for CameraX's TakePictureManager: queued picture requests, issued one at a time
// while not paused; a retried request goes to the front.
package capturepipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class PictureRequestQueue {
  public boolean paused;
  public PendingPictureRequest currentRequest;
  public final Deque<Object> requests = new ArrayDeque<>();
  public final List<Object> issuedRequests = new ArrayList<>();

  public void retry(Object pictureRequest) {
    requests.addFirst(pictureRequest);
  }

  public void issueNextRequest() {
    if (!paused && !requests.isEmpty()) issuedRequests.add(requests.poll());
  }
}
